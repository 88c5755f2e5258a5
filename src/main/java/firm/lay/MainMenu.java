/*
 * Drives the title flow as a small state machine with a splash screen (7), the main menu (5), and
 * the about (6), help (8), settings (9) and sprite gallery (11) screens. The caller runs update
 * once per frame. It applies any pending nextState through setState, loads that state's resources
 * once through the needsInit flag, then calls render, which draws into the canvas back buffer and,
 * unless a transition is running, polls keys through handleInput. handleInput returns 100 on an
 * accepted confirm and 1 otherwise. update turns 100 into a new inner screen, or into a code
 * returned to the caller, and leaving an inner screen calls reset to drop images and restore the
 * highlighted menu item.
 */
package firm.lay;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单 - 游戏标题画面和菜单系统
 */
public final class MainMenu {
    // 游戏引用
    public GameCanvas canvas;

    // 资源
    public Image backgroundImage;
    public Image titleImage;
    /**
     * Indexed by pageIndex in the gallery; render cuts each image as a sheet of 3 columns by 4
     * rows.
     */
    public Image[] spriteFrames = new Image[6]; // 6个精灵动画帧
    /**
     * Holds the about or help text; visibleLines and scrollOffset select the window of it that is
     * drawn.
     */
    public Vector lines; // 文本行向量

    // 背景颜色
    public int bgColor;

    // 菜单项
    public final String[] menuItems = { "开始游戏", "继续游戏", "神使图鉴", "关于游戏", "游戏帮助", "游戏设置", "退出游戏" };

    // 状态
    public byte state;
    /**
     * Pending state, where 1 means no change is pending; the constructor sets 7 so the first
     * update enters the splash screen.
     */
    public byte nextState;
    /**
     * Checked when entering the main menu to decide whether the current selectedItem is kept.
     */
    public byte prevState;
    /**
     * Set by setState and cleared at the end of loadResources, so each state loads its resources
     * once per entry.
     */
    private boolean needsInit;
    public int pageIndex = 0;

    // 计数器
    public int hintTimer;
    /**
     * Frames during which the main menu ignores keys after loading; loadResources sets it to 20.
     */
    public int delay;
    /**
     * Index into menuItems on the main menu; settings and gallery set it to 0 on entry, and reset
     * restores it on the way out.
     */
    public int selectedItem;
    /**
     * Frame counter modulo 72, used to shift the scrolling background of the text screens.
     */
    public byte scrollPhase;
    public int visibleLines;
    public int scrollOffset;

    /**
     * 构造函数
     */
    public MainMenu(GameCanvas canvas) {
        this.canvas = canvas;
        nextState = 7; // 开始状态
    }

    /**
     * 设置状态
     */
    public final void setState(byte newState) {
        // Runs before the new state's init; prevState must be copied before state is overwritten.
        needsInit = true;
        prevState = this.state;
        this.state = newState;
        // Clearing the pending value stops update from re-entering the same state on every frame.
        nextState = 1;
        canvas.resetKeys();
    }

    /**
     * 释放图片资源
     */
    private void releaseImages() {
        backgroundImage = null;
        titleImage = null;
        // Both images are dropped first so the collection request can reclaim them.
        System.gc();
    }

    /**
     * 处理按键输入
     * 
     * @return 下一个菜单状态 (1=保持当前, 100=确认)
     */
    private byte handleInput() {
        // 对话框处理
        if (state == 5 && canvas.hasMessage) {
            // While a message is up on the main menu, input goes only to this yes/no handling and
            // the selection cannot move; confirm wipes and saves the data, then returns 100 so
            // update handles the selected item again.
            if (canvas.checkKey(131072, true) || canvas.checkKey(4096, true)
                    || canvas.checkKey(32, true)) {
                // 开始新游戏 - 清除存档
                canvas.gameState.resetData();
                canvas.gameState.save();
                canvas.hasMessage = false;
                canvas.setSoftKeys("", "");
                return 100;
            }
            // This key only closes the message and leaves the save data untouched; 1 keeps the
            // menu where it is.
            if (canvas.checkKey(262144, true)) {
                canvas.hasMessage = false;
                canvas.setSoftKeys("", "");
            }
            return 1;
        }

        switch (state) {
        case 5: // 主菜单
            // 菜单初始化延迟
            if (delay > 0) {
                // One key-free frame per update, so after the 20 set on entry input resumes on the
                // 21st frame.
                delay--;
                if (delay < 0)
                    delay = 0;
            } else {
                // 确认键
                if (canvas.checkKey(131072, true) || canvas.checkKey(4096, true)
                        || canvas.checkKey(32, true)) {
                    return 100;
                }
                // 下一项
                if (canvas.checkKey(16384, true) || canvas.checkKey(256, true)
                        || canvas.checkKey(8192, true) || canvas.checkKey(64, true)) {
                    // Wraps forward; with 7 items, index 6 goes to 0.
                    selectedItem = (selectedItem + 1) % menuItems.length;
                }
                // 上一项
                else if (canvas.checkKey(1024, true) || canvas.checkKey(4, true)
                        || canvas.checkKey(2048, true) || canvas.checkKey(16, true)) {
                    // Adding the length before subtracting keeps the value non-negative: from 0,
                    // (0 + 7 - 1) % 7 = 6.
                    selectedItem = (selectedItem + menuItems.length - 1) % menuItems.length;
                }
            }
            break;

        case 6: // 关于
        case 8: // 帮助
            // 向上滚动
            if (canvas.checkKey(1024, true) || canvas.checkKey(4, true)) {
                // scrollOffset stays between 0 and lines.size() - visibleLines, which keeps
                // render's elementAt calls in range.
                if (scrollOffset > 0)
                    scrollOffset--;
            }
            // 向下滚动
            else if (canvas.checkKey(16384, true) || canvas.checkKey(256, true)) {
                // Example: 11 lines and 7 visible allow offsets 0 to 4.
                if (scrollOffset + visibleLines < lines.size()) {
                    scrollOffset++;
                }
            }
            // 返回
            else if (canvas.checkKey(131072, true) || canvas.checkKey(4096, true)
                    || canvas.checkKey(32, true)) {
                return 100;
            }
            break;

        case 7: // 启动画面
            // Counts down the delay before the prompt appears; confirm is accepted even before it
            // reaches 0.
            if (hintTimer > 0)
                hintTimer--;
            if (canvas.checkKey(131072, true) || canvas.checkKey(4096, true)
                    || canvas.checkKey(32, true)) {
                return 100;
            }
            break;

        case 9: // 设置
            // 上下键不处理
            if (canvas.checkKey(1024, true) || canvas.checkKey(4, true)
                    || canvas.checkKey(16384, true) || canvas.checkKey(256, true)) {
                // Up or down ends handling for this frame, so neither the toggle nor the confirm
                // check runs then.
                break;
            }
            // 切换声音
            if (canvas.checkKey(2048, true) || canvas.checkKey(8192, true)
                    || canvas.checkKey(16, true) || canvas.checkKey(64, true)) {
                // The change takes effect at once on music track 0, but it is only saved when
                // leaving through confirm below.
                canvas.gameState.playMusic = !canvas.gameState.playMusic;
                if (canvas.gameState.playMusic) {
                    canvas.soundPlayer.play((byte) 0);
                } else {
                    canvas.soundPlayer.stop();
                }
            }
            // 返回
            else if (canvas.checkKey(131072, true) || canvas.checkKey(4096, true)
                    || canvas.checkKey(32, true)) {
                canvas.gameState.save();
                return 100;
            }
            break;

        case 11: // 神使图鉴
            if (canvas.checkKey(2048, true) || canvas.checkKey(16, true)) {
                // Adding 5 modulo 6 steps back one page without going negative: page 0 goes to 5.
                pageIndex = (pageIndex + 5) % 6;
            }
            if (canvas.checkKey(8192, true) || canvas.checkKey(64, true)) {
                // This check is not an else branch, so both keys in one frame cancel each other
                // out.
                pageIndex = (pageIndex + 1) % 6;
            }
            if (canvas.checkKey(131072, true) || canvas.checkKey(4096, true)
                    || canvas.checkKey(32, true)) {
                return 100;
            }
            break;
        }
        return 1;
    }

    /**
     * 加载资源
     */
    private void loadResources(byte stateId) {
        switch (stateId) {
        case 5: // 主菜单
            delay = 20;
            try {
                // Uses the same image file as the splash screen; an IOException leaves titleImage
                // as it was.
                titleImage = Image.createImage("/res/start.png");
            } catch (IOException e) {
            }
            break;

        case 6: // 关于
            // Rebuilt on every entry, so scroll state always starts from a fresh list.
            lines = new Vector();
            lines.addElement("");
            lines.addElement("");
            lines.addElement("");
            lines.addElement("客服电话：");
            lines.addElement("");
            lines.addElement("客服E-mail:");
            lines.addElement("");
            lines.addElement("");
            lines.addElement("游戏开发商:");
            lines.addElement("示例游戏公司");
            lines.addElement("www.game-studio.example");
            // Text rows begin at y 24 below the title; for example, a height of 160 and font
            // height 16 give (160 - 42) / 16 = 7 rows.
            visibleLines = (GameConfig.screenHeight - 42) / GameConfig.fontHeight;
            scrollOffset = 0;
            break;

        case 7: // 开始画面
            // White only while the splash is shown; reset sets the clear colour back to 0.
            bgColor = 0xFFFFFF;
            hintTimer = 15;
            try {
                backgroundImage = Image.createImage("/res/start.png");
            } catch (IOException e) {
            }
            break;

        case 8: // 帮助
            // Wrapped to the screen width minus 10; render draws at x 5, leaving a 5-pixel margin
            // on each side.
            lines = DrawUtil.wrapText(
                    "游戏简介： 宇宙生死兴亡循环往复，故事发生在宇宙再一次由一个奇点的爆炸产生后。宇宙间存在着统治万千生灵的神界，由混沌之神建造的世界，已经存在了不知道多少年。一日，命运之轮的守护神-蚀日者，预言当命运之轮停止转动，神界的末日就会到来，而人类将住在未来世界。忧心忡忡的混沌之神，在体内善恶两种神格的激烈斗争之下，迷茫中想要毁灭人类。创世神以自己的生命作为代价，与混沌之神定下了决定人类生死的赌约。如果人类在300天的发展后，能够表现出足够的能力与信念，神界就会自动消失。创世神于是开始了教化人类的工作。 游戏说明： " +
                    "进入游戏后，可以自行设定种族。 " +
                    "完成种族设定后，开始耕耘自己的土地。 " +
                    "通过耕种获得神使喜欢的道具。 " +
                    "土地周围有4个神殿可以进入，有不同的作用。 " +
                    "为了捍卫人界的安宁，需要派遣神使和敌人作战。 " +
                    "作战的结果将影响人界的善恶值。 " +
                    "保持人界善恶的平衡。 "
                    + "道具说明： 碎空铲--清理田地中的杂物。 土龙爪--开垦土地，使土地适合种植作物。 千雨叶--灌溉田地，促进作物成长。 仙果袋--播种道具，将袋中的种子撒入田地中。 操作方法： 界面操作中：数字键2、4、6、8或方向键控制光标上下左右移动，操作数字键5或确定键是确定选择。 " +
                    "游戏进行中：数字键2、4、6、8或方向键控制人物4个方向移动，*键切换使用道具，左软键调出菜单或取消。调出菜单时暂停游戏。右软键确定。 "
                    + "对话中：左软键调出菜单，确认键、向右键，继续下一个对话。按*键跳过对话框。 ",
                    GameConfig.font, GameConfig.screenWidth - 10, " ");
            visibleLines = (GameConfig.screenHeight - 42) / GameConfig.fontHeight;
            scrollOffset = 0;
            break;

        case 11: // 神使图鉴
            try {
                // Loads sprite_0 to sprite_5; an IOException ends the loop, and later slots keep
                // their earlier values.
                for (int i = 0; i < spriteFrames.length; i++) {
                    spriteFrames[i] = Image.createImage("/res/sprite_" + i + "_move.png");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            break;
        }
        // Cleared even if loading failed, so a failed load is not retried until the state is
        // entered again.
        needsInit = false;
    }

    /**
     * 重置菜单
     */
    public final void reset(boolean releaseRes, int targetItem) {
        // Music stops only if the menu is heading somewhere other than these screens; every call
        // in this class sets nextState to 5 first, so there it keeps playing.
        if (nextState != 6 && nextState != 8 && nextState != 9 && nextState != 5) {
            canvas.soundPlayer.stop();
        }
        if (releaseRes) {
            releaseImages();
        }
        // A negative target keeps the current selection; the splash screen passes -1.
        if (targetItem >= 0) {
            selectedItem = targetItem;
        }
        bgColor = 0;
    }

    /**
     * 渲染当前状态
     * 
     * @return 下一个菜单状态
     */
    private byte render() {
        // 清屏
        canvas.bufferGraphics.setColor(bgColor);
        // The whole buffer is cleared with bgColor every frame before anything is drawn.
        canvas.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // 绘制背景
        if (backgroundImage != null) {
            // Only the splash screen loads this image, and reset clears it when the splash is
            // left.
            canvas.bufferGraphics.drawImage(backgroundImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        }

        // 绘制菜单项根据状态
        switch (state) {
        case 5: // 主菜单
            // 绘制标题和按钮
            canvas.bufferGraphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // 绘制按钮边框
            for (int i = 0; i < 3; i++) {
                // Three panels at y 55, 75 and 95, each 18 high with 2 pixels between them.
                GameCanvas.drawPanel(canvas.bufferGraphics, 34, 55 + i * 20, 70, 18);
            }

            // 绘制菜单文本
            for (int i = 0; i < 3; i++) {
                if (i == 0 || i == 2) {
                    canvas.bufferGraphics.setColor(105, 76, 43);
                } else {
                    canvas.bufferGraphics.setColor(255, 204, 0);
                }
                // Shows the previous, current and next items, with the middle row in the highlight
                // colour; with selectedItem 0 the rows are items 6, 0 and 1.
                canvas.bufferGraphics.drawString(menuItems[(selectedItem + menuItems.length - 1 + i) % menuItems.length], 42,
                        57 + i * 20, Graphics.LEFT | Graphics.TOP);
            }
            break;

        case 6: // 关于
            // The horizontal shift cycles every 36 frames, and the vertical one runs from 36 down
            // to 1; the rectangle grows by the same amounts so it still covers the screen.
            scrollPhase = (byte) (canvas.frameCount % 72);
            canvas.fillBackground(canvas.bufferGraphics, -(scrollPhase % 36), -((72 - scrollPhase) / 2),
                    GameConfig.screenWidth + scrollPhase % 36,
                    GameConfig.screenHeight + (72 - scrollPhase) / 2);

            DrawUtil.drawText(canvas.bufferGraphics, 12504061, 408057, "关 于", GameConfig.screenWidth >> 1,
                    5, Graphics.HCENTER | Graphics.TOP);

            canvas.bufferGraphics.setColor(0);
            // Draws no more rows than the text has; together with the scroll bound, every index
            // read is valid.
            int maxLines = visibleLines > lines.size() ? lines.size() : visibleLines;
            for (int i = 0; i < maxLines; i++) {
                canvas.bufferGraphics.drawString((String) lines.elementAt(i + scrollOffset), 5,
                        24 + i * GameConfig.fontHeight, Graphics.LEFT | Graphics.TOP);
            }
            break;

        case 7: // 启动画面
            // The prompt appears only once hintTimer has reached 0.
            if (hintTimer <= 0) {
                DrawUtil.drawText(canvas.bufferGraphics, 0, 0xFFFFCC, "按确定键继续...",
                        GameConfig.screenWidth >> 1, GameConfig.screenHeight - 26,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;

        case 8: // 帮助
        {
            scrollPhase = (byte) (canvas.frameCount % 72);
            canvas.fillBackground(canvas.bufferGraphics, -(scrollPhase % 36), -((72 - scrollPhase) / 2),
                    GameConfig.screenWidth + scrollPhase % 36,
                    GameConfig.screenHeight + (72 - scrollPhase) / 2);

            DrawUtil.drawText(canvas.bufferGraphics, 12504061, 408057, "帮 助", GameConfig.screenWidth >> 1,
                    5, Graphics.HCENTER | Graphics.TOP);

            canvas.bufferGraphics.setColor(0);
            int lineCount = visibleLines > lines.size() ? lines.size() : visibleLines;
            for (int i = 0; i < lineCount; i++) {
                canvas.bufferGraphics.drawString((String) lines.elementAt(i + scrollOffset), 5,
                        24 + i * GameConfig.fontHeight, Graphics.LEFT | Graphics.TOP);
            }
            break;
        }

        case 9: // 设置
            scrollPhase = (byte) (canvas.frameCount % 72);
            canvas.fillBackground(canvas.bufferGraphics, -(scrollPhase % 36), -((72 - scrollPhase) / 2),
                    GameConfig.screenWidth + scrollPhase % 36,
                    GameConfig.screenHeight + (72 - scrollPhase) / 2);

            DrawUtil.drawText(canvas.bufferGraphics, 12504061, 408057, "设 置", GameConfig.screenWidth >> 1,
                    5, Graphics.HCENTER | Graphics.TOP);

            canvas.bufferGraphics.setColor(0);
            // Only row 0 exists on this screen, and selectedItem is set to 0 on entry.
            if (selectedItem == 0) {
                int soundY = 80;
                canvas.bufferGraphics
                        .drawString("声音设置: < " + (canvas.gameState.playMusic ? "开" : "关") + " > ",
                                GameConfig.screenWidth >> 1, soundY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;

        case 11: // 神使图鉴
            // The wrap width for the description is eight widths of one CJK character.
            int charWidth = GameConfig.font.stringWidth("一") * 8;
            canvas.bufferGraphics.setColor(0);
            canvas.bufferGraphics.fillRect(0, 0, 128, 160);
            canvas.bufferGraphics.setColor(210, 180, 200);
            // The sprite below uses column (frameCount % 12) / 4, so each of the 3 columns shows
            // for 4 frames; it takes row 2 of 4 and is centred in a 42-pixel box. For example,
            // frame 7 gives column 1.
            canvas.bufferGraphics.drawString("神使图鉴", 59, 5, Graphics.LEFT | Graphics.TOP);

            // 绘制精灵动画
            DrawUtil.drawRegion(canvas.bufferGraphics, spriteFrames[pageIndex],
                    (int) (canvas.frameCount % 12) / 4 * spriteFrames[pageIndex].getWidth() / 3,
                    2 * spriteFrames[pageIndex].getHeight() / 4,
                    (42 - spriteFrames[pageIndex].getWidth() / 3) / 2,
                    5 + (42 - spriteFrames[pageIndex].getHeight() / 4) / 2,
                    spriteFrames[pageIndex].getWidth() / 3, spriteFrames[pageIndex].getHeight() / 4);

            // 名字文本
            canvas.bufferGraphics.setColor(0xFFFFFF);
            // Column 0 of chapterInfo is the name and column 1 the description; the table needs at
            // least 6 rows.
            canvas.bufferGraphics.drawString(GameConfig.chapterInfo[pageIndex][0],
                    78,
                    15 + (42 - GameConfig.fontHeight) / 2,
                    Graphics.HCENTER | Graphics.TOP);

            // 描述
            DrawUtil.drawWrappedText(canvas.bufferGraphics, GameConfig.chapterInfo[pageIndex][1], GameConfig.screenWidth >> 1, 55,
                    charWidth, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);

            // pageIndex is 0-based, so 1 is added for display.
            canvas.bufferGraphics.drawString("第 " + (pageIndex + 1) + " 页", GameConfig.screenWidth >> 1,
                    112 - GameConfig.fontHeight, Graphics.HCENTER | Graphics.TOP);
            canvas.bufferGraphics.setColor(255, 0, 0);
            canvas.bufferGraphics.drawString("<              >", 35, 93,
                    Graphics.LEFT | Graphics.TOP);
            break;
        }

        // 过渡时忽略输入
        if (canvas.transitionState > 0) {
            // While a transition runs, frames are still drawn but no keys are read and the delay
            // and hint timers do not count down.
            return 1;
        }
        return handleInput();
    }

    /**
     * 主更新函数
     * 
     * @return 返回给上层的状态码 (1=保持当前)
     */
    public final byte update() {
        // 启动音乐
        if (canvas.gameState.playMusic && state != 0) {
            // Restarts track 0 whenever it has stopped, as long as music is on and state is not 0.
            if (!canvas.soundPlayer.isPlaying((byte) 0))
                canvas.soundPlayer.play((byte) 0);
        }

        // 状态转换
        if (nextState != 1) {
            // The pending state is applied before the switch, so the new state loads and draws in
            // this same frame.
            setState(nextState);
        }

        switch (state) {
        case 5: // 主菜单
            if (needsInit) {
                loadResources(state);
                canvas.setSoftKeys("", "");
                // Coming back from an inner screen keeps the item reset chose; otherwise the
                // default is the second item if a save exists and the first if not.
                if (prevState != 6 && prevState != 9 && prevState != 8 && prevState != 11) {
                    selectedItem = canvas.gameState.hasSave ? 1 : 0;
                }
            }

            // A result of 100 is consumed here and replaced by 1 or by a screen id.
            nextState = render();
            if (nextState == 100) {
                nextState = 1;
                switch (selectedItem) {
                case 0: // 开始游戏
                    nextState = 1;
                    // With a save present, a confirmation message is shown and handleInput deals
                    // with the answer.
                    if (canvas.gameState.hasSave) {
                        canvas.hasMessage = true;
                        canvas.message = "有游戏记录了，如果开始原来数据将被清除，您确认开始吗？";
                        canvas.setSoftKeys("是", "否");
                        return 1;
                    }
                    canvas.gameState.resetData();
                    // Without a save, the data is reset and 11 is passed to the caller.
                    return 11;

                case 1: // 继续游戏
                    nextState = 1;
                    if (canvas.gameState.hasSave) {
                        // After loading, storyPending decides the code returned: 3, or 6 with the
                        // cursor at 3, 3 and initialScreen set to 2.
                        canvas.gameState.loadGame();
                        if (canvas.gameState.storyPending) {
                            return 3;
                        } else {
                            canvas.cursorX = 3;
                            canvas.cursorY = 3;
                            canvas.initialScreen = 2;
                            return 6;
                        }
                    }
                    // No save exists, so a message is shown instead of leaving the menu.
                    canvas.hasMessage = true;
                    canvas.message = "没有记录";
                    canvas.setSoftKeys("", "退出");
                    return 1;

                case 2: // 神使图鉴
                    // Inner screens are reached through nextState, which setState applies on the
                    // next update.
                    nextState = 11;
                    return 1;

                case 3: // 关于
                    nextState = 6;
                    return 1;

                case 4: // 帮助
                    nextState = 8;
                    return 1;

                case 5: // 设置
                    nextState = 9;
                    return 1;

                case 6: // 退出
                    nextState = 1;
                    // Exiting is passed to the caller as code 5.
                    return 5;
                }
                return 1;
            }
            return 1;

        case 6: // 关于
            if (needsInit) {
                loadResources(state);
                canvas.setSoftKeys("确认", "");
            }
            nextState = render();
            if (nextState == 100) {
                // Returns to the menu, frees images and highlights the About item (index 3).
                nextState = 5;
                reset(true, 3);
            }
            return 1;

        case 7: // 启动画面
            if (needsInit) {
                loadResources(state);
                canvas.setSoftKeys("", "");
            }
            nextState = render();
            if (nextState == 100) {
                nextState = 5;
                // The selection stays as it is; code 2 goes to the caller once, and the next
                // update enters the main menu.
                reset(true, -1);
                return 2;
            }
            return 1;

        case 8: // 帮助
            if (needsInit) {
                loadResources(state);
                canvas.setSoftKeys("确认", "");
            }
            nextState = render();
            if (nextState == 100) {
                nextState = 5;
                reset(true, 4);
            }
            return 1;

        case 9: // 设置
            if (needsInit) {
                loadResources(state);
                canvas.setSoftKeys("确认", "");
                // Overwrites the menu selection; reset(true, 5) restores it on exit.
                selectedItem = 0;
            }
            nextState = render();
            if (nextState == 100) {
                nextState = 5;
                reset(true, 5);
            }
            return 1;

        case 11: // 神使图鉴
            if (needsInit) {
                loadResources(state);
                canvas.setSoftKeys("确认", "");
                // pageIndex is not reset here, so reopening the gallery shows the last page
                // viewed.
                selectedItem = 0;
            }
            nextState = render();
            if (nextState == 100) {
                nextState = 5;
                reset(true, 2);
            }
            return 1;
        }
        // An unrecognised state does nothing and reports 1.
        return 1;
    }
}
