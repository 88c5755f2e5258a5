/*
 * Runs a MIDP game's main loop on its own thread and draws each frame. On every tick of about 50
 * ms it advances an in-game clock, runs the object for the current scene code, and overlays
 * messages, captions and transition effects onto an off-screen image. It then repaints by copying
 * that image to the screen. A scene asks to change by returning a different byte from its per-tick
 * method: the loop plays a closing transition, swaps scene objects in switchScene while the screen
 * is covered, then plays an opening transition. Key events arrive on the UI thread and are folded
 * into a bitmask that scenes poll through synchronized takeKeyFlag.
 */
package task;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Off-screen frame that scenes, messages, captions and transitions draw into through
     * frameGraphics; paint only copies it to the screen.
     */
    public Image backBuffer;

    public Graphics frameGraphics;

    /**
     * Scene code whose object run ticks each frame; switchScene tears down the object for the old
     * code before this is overwritten.
     */
    public byte currentScene;

    /**
     * Scene code returned by the current scene's tick; 1 means no change requested, and
     * switchScene resets it to 1 so a finished switch does not start another transition.
     */
    public byte nextScene;

    /**
     * Transition phase: 0 idle, 1 closing (screen being covered), 2 opening (screen being
     * revealed); drawTransition advances it and run reacts to it.
     */
    public byte transitionMode;

    /**
     * Scene code waiting to be switched to; set when a closing transition starts and reset to 1
     * once switchScene has run in phase 2.
     */
    public byte pendingMode;

    public boolean gameOver;

    public boolean menuOpen;

    // The facing held when menuOpen was set; turning to another direction clears menuOpen.
    public byte pendingSceneCode;

    /**
     * Shared step counter for drawTransition; static, so only one transition can be in progress at
     * a time.
     */
    public static int frameCounter = 0;

    /**
     * When true and no transition is running, statusText is drawn as a centered wrapped message
     * each tick, and the in-game hour does not advance.
     */
    public boolean showingText;

    public String statusText;

    /**
     * Cleared by hideNotify and set by showNotify; the hour clock only advances while it is true.
     */
    public boolean active;

    public AppMidlet host;

    /**
     * One bit per key as produced by keyToMask; set on press, cleared on release or by takeKeyFlag
     * with clear set.
     */
    public int keyMask;

    /**
     * Tick number of the last accepted key press, used by keyPressed to drop repeats within one
     * tick.
     */
    public long lastKeyTime;

    public MusicPlayer pageManager;

    public GameSave gameState;

    /**
     * Counts loop iterations while the host is not paused; drives key debouncing and the 300-tick
     * hour clock.
     */
    public long tickCount;

    /**
     * The run loop continues while true; switchScene clears it for scene code 5, after which run
     * calls host.quit().
     */
    public boolean running;

    /**
     * Rebuilt on every showMenu call so the middle entry matches the current musicOn setting.
     */
    public String[] menuItems;

    public Thread gameThread;

    /**
     * Index into menuItems drawn in the highlight color; must stay within 0..2 for the three
     * entries.
     */
    public int menuIndex;

    public int cellWidth;

    public int cellHeight;

    public int gridX;

    public int gridY;

    public int stepCount;

    public int stepSize;

    public Image frameSprites;

    public Image cardSprites;

    public Image handImage;

    public Image backgroundImage;

    public Image toolsImage;

    public Image backOkImage;

    public Image arrowImage;

    public Image topBuffer;

    public Image bottomBuffer;

    public Graphics bottomGraphics;

    public Graphics bufferGraphics;

    /**
     * Grid of 7 rows by 11 columns, all set to false by the constructor.
     */
    public boolean[][] usedCells;

    public int requestArgument;

    /**
     * Mask of the last accepted press; a different mask is accepted even within the same tick.
     */
    public int lastKeyMask;

    public byte sceneChangeCode;

    public byte extraMode;

    public byte extraState;

    /**
     * Set by showNotify when the game resumes in one of scenes 6, 7, 8, 9 or 10; while true, run
     * skips the hour increment.
     */
    public boolean resumedFromPause;

    /**
     * Captions drawn by drawCaptions in the bottom corners each tick; setCaptions replaces both.
     */
    public String topCaption = "";

    public String bottomCaption = "";

    public StoryScreen loadScreen;

    public FarmScene shopScreen;

    public SummonScene upgradeScreen;

    public Harvester helpScreen;

    public TownScene resultScreen;

    public BattleScene dayScreen;

    public MenuScreen titleScreen;

    public CharacterCreateScreen dialogScreen;

    private void drawCaptions() {
        // The top caption is anchored bottom-left (36 is BOTTOM|LEFT) one pixel in from the screen
        // corner, in a light color with a black outline.
        if (this.topCaption != "")
            GraphicsUtil.drawOutlinedString(frameGraphics, 0, 16777164, this.topCaption, 1,
                    GameData.screenHeight - 1, 36);
        // The second caption is anchored bottom-right (40 is BOTTOM|RIGHT) so the two sit in
        // opposite lower corners.
        if (this.bottomCaption != "")
            GraphicsUtil.drawOutlinedString(frameGraphics, 0, 16777164, this.bottomCaption, GameData.screenWidth
                    - 1, GameData.screenHeight - 1, 40);
    }

    public final void setCaptions(String topCaption, String bottomCaption) {
        this.topCaption = topCaption;
        this.bottomCaption = bottomCaption;
    }

    /**
     * Releases the object for the current scene, creates the object for the new one if needed, and
     * records the new code. Scene 2's menu object is never discarded: leaving it calls reset, and
     * returning to it calls setMode(5) on the existing instance.
     */
    private void switchScene(byte scene) {
        switch (this.currentScene) {
            case 8:
                this.resultScreen.unload();
                this.resultScreen = null;
                break;
            case 7:
                this.dayScreen.releaseImages();
                this.dayScreen = null;
                break;
            case 6:
                this.shopScreen.releaseImages();
                this.shopScreen = null;
                break;
            case 9:
                this.upgradeScreen.releaseImages();
                this.upgradeScreen = null;
                break;
            case 11:
                this.dialogScreen.dispose();
                this.dialogScreen = null;
                break;
            case 3:
                this.loadScreen.releaseImages();
                this.loadScreen = null;
                break;
            case 2:
                this.titleScreen.reset(true, -1);
                break;
            case 10:
                this.helpScreen.releaseImages();
                this.helpScreen = null;
                break;
        }
        // Creation is guarded by a null check, so a scene object that survived teardown is reused
        // rather than rebuilt.
        switch (scene) {
            case 8:
                if (this.resultScreen == null)
                    this.resultScreen = new TownScene(this);
                break;
            case 7:
                if (this.dayScreen == null)
                    this.dayScreen = new BattleScene(this);
                break;
            case 6:
                if (this.shopScreen == null)
                    this.shopScreen = new FarmScene(this);
                break;
            case 9:
                if (this.upgradeScreen == null)
                    this.upgradeScreen = new SummonScene(this);
                break;
            // Code 5 creates no scene; it ends the run loop, which then quits the host.
            case 5:
                this.running = false;
                break;
            case 11:
                if (this.dialogScreen == null)
                    this.dialogScreen = new CharacterCreateScreen(this);
                break;
            case 3:
                if (this.loadScreen == null)
                    this.loadScreen = new StoryScreen(this);
                break;
            case 2:
                if (this.titleScreen == null) {
                    this.titleScreen = new MenuScreen(this);
                    break;
                }
                this.titleScreen.setMode((byte)5);
                break;
            case 10:
                if (this.helpScreen == null)
                    this.helpScreen = new Harvester(this);
                break;
        }
        this.currentScene = scene;
        // Clears the request so the next run tick does not immediately start another transition.
        this.nextScene = 1;
    }

    /**
     * Returns true only if every bit of flag is set in keyMask, and optionally clears those bits
     * so one press is consumed once. Example: keyMask 0b110, flag 0b100 returns true and leaves
     * 0b010. A flag of 0 always returns true. It is synchronized with the key callbacks, which run
     * on a different thread than the game loop.
     */
    public final synchronized boolean takeKeyFlag(int flag, boolean clear) {
        if ((this.keyMask & flag) == flag) {
            if (clear)
                this.keyMask &= (flag ^ 0xFFFFFFFF);
            return true;
        }
        return false;
    }

    /**
     * Tiles backgroundImage over a maxWidth by maxHeight area at posX, posY, clipping the last row
     * and column. Example: a 40-wide tile over width 100 draws at offsets 0, 40 and 80 with widths
     * 40, 40 and 20. The loops use <=, so when the width is an exact multiple a final tile of
     * width 0 is requested.
     */
    public final void tileBackground(Graphics graphics, int posX, int posY, int maxWidth, int maxHeight) {
        int i, bgW = this.backgroundImage.getWidth();
        int bgH = this.backgroundImage.getHeight();
        for (i = 0; i <= maxWidth; i += bgW) {
            for (int m = 0; m <= maxHeight; m += bgH)
                GraphicsUtil.drawClippedImage(graphics, this.backgroundImage, 0, 0, posX + i, posY + m, (bgW > maxWidth - i) ? (maxWidth - i) : bgW, (bgH > maxHeight - m) ? (maxHeight - m) : bgH);
        }
    }

    // Maps a key code to its bit in the key mask; unknown codes fall back to game actions.
    private int keyToMask(int keyCode) {
        boolean mapped = true;
        int mask = 0;
        // Codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 codes, 35 is KEY_POUND and 42 is
        // KEY_STAR; each gets its own bit, with 0 at bit 0 and 1 to 9 at bits 1 to 9.
        switch (keyCode) {
            case 21:
            case -7:
            case -21:
                mask = 262144;
                break;
            case 49:
                mask = 2;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 16;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 64;
                break;
            case 55:
                mask = 128;
                break;
            case 56:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            case 48:
                mask = 1;
                break;
            case 35:
                mask = 65536;
                break;
            case 42:
                mask = 32768;
                break;
            case -8:
                mask = 524288;
                break;
            case -22:
            case -6:
            case 22:
                mask = 131072;
                break;
            default:
                mapped = false;
                break;
        }
        // Game actions are the MIDP Canvas constants (1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE); a
        // code with neither mapping yields 0, which press and release leave without effect.
        if (!mapped) {
            switch (((Canvas)this).getGameAction(keyCode)) {
                case 6:
                    mask = 16384;
                    break;
                case 1:
                    mask = 1024;
                    break;
                case 5:
                    mask = 8192;
                    break;
                case 2:
                    mask = 2048;
                    break;
                case 8:
                    mask = 4096;
                    break;
            }
        }
        return mask;
    }

    /**
     * Called when the canvas leaves the screen. It pauses the loop through host.paused and clears
     * held keys so none stay stuck on return. It also stops music, and in scene 3 tells that scene
     * to open its menu.
     */
    public final void hideNotify() {
        this.host.paused = true;
        this.resetInput();
        this.pageManager.stopAll();
        if (this.currentScene == 3)
            this.loadScreen.toggleMenu(true);
        this.active = false;
    }

    public final synchronized void keyPressed(int keyCode) {
        int mask = this.keyToMask(keyCode);
        // Debounce: a press with the same mask as the last accepted one is ignored if it arrives
        // within the same tick; a different key or a later tick is accepted.
        if (this.tickCount - this.lastKeyTime >= 1L || mask != this.lastKeyMask) {
            this.keyMask |= mask;
            this.lastKeyMask = mask;
            this.lastKeyTime = this.tickCount;
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        this.keyMask &= (this.keyToMask(keyCode) ^ 0xFFFFFFFF);
    }

    /**
     * Pre-renders two framed panel images sized to split the screen at panelHeight, for scenes to
     * blit later. Two crops of backOkImage (12x14 at source x 14, and 14x14 at source x 0) are
     * placed in the lower-left and lower-right of the bottom panel, inset by borderSizes.
     */
    public final void initBuffers() {
        this.bottomBuffer = Image.createImage(GameData.screenWidth, GameData.screenHeight - GameData.panelHeight);
        this
                .topBuffer = Image.createImage(GameData.screenWidth, GameData.panelHeight);
        this.bottomGraphics = this.bottomBuffer.getGraphics();
        this.bufferGraphics = this.topBuffer.getGraphics();
        this.drawPanel(this.bottomGraphics, 0, 0, GameData.screenWidth, GameData.screenHeight
                - GameData.panelHeight, GameData.colors[0]);
        this
                .drawPanel(this.bufferGraphics, 0, 0, GameData.screenWidth, GameData.panelHeight, GameData.colors[0]);
        GraphicsUtil.drawClippedImage(this.bottomGraphics, this.backOkImage, 14, 0, GameData.borderSizes[2],
                this.bottomBuffer.getHeight() - GameData.borderSizes[1] - 14, 12, 14);
        GraphicsUtil.drawClippedImage(this.bottomGraphics, this.backOkImage, 0, 0,
                GameData.screenWidth - GameData.borderSizes[2] - 13,
                this.bottomBuffer.getHeight() - GameData.borderSizes[1] - 14, 14, 14);
    }

    public static String emptyLabel() {
        return null;
    }

    public final void paint(Graphics graphics) {
        // Anchor 20 is TOP|LEFT; everything visible comes from the back buffer.
        graphics.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * Draws a white box centered at the top holding the day and hour text. The box's width comes
     * from a fixed sample string plus cellSizes[2] and cellSizes[3] padding, so it does not resize
     * as numbers change; its height is fontHeight + 8. When index is not -1 it also draws one
     * quarter-width slice of frameImage at the bottom-left and an outlined hint at the bottom
     * center.
     */
    public final void drawDayHud(Graphics graphics, Image frameImage, int index) {
        int day = this.gameState.day;
        int hourIndex = this.gameState.hour;
        String text = "\u7b2c " + day + " \u5929" + "    " + hourIndex + ":00";
        int boxWidth = GameData.font.stringWidth("\u7b2c 300 \u5929    18:00");
        // Despite the names, this value is the box's width, and boxWidth is reused as its height
        // on the next line.
        int boxHeight = GameData.cellSizes[2] + GameData.cellSizes[3] + boxWidth;
        boxWidth = GameData.fontHeight + 8;
        this.drawBox(graphics, (GameData.screenWidth - boxHeight) / 2, 0, boxHeight, boxWidth, 16777215);
        graphics.setColor(0);
        graphics.drawString(text, GameData.screenWidth >> 1, 6, 17);
        if (index != -1) {
            // frameImage is treated as a strip of four equal frames; for a 64-wide image and index
            // 2 the source x is 32 and the slice is 16 wide.
            GraphicsUtil.drawClippedImage(graphics, frameImage, frameImage.getWidth() / 4 * index, 0, 0,
                    GameData.screenHeight - frameImage.getHeight(), frameImage.getWidth() / 4, frameImage.getHeight());
            GraphicsUtil.drawOutlinedString(graphics, 16711680, 16776960, " * 键切换道具", GameData.screenWidth >> 1,
                    GameData.screenHeight - 5, 33);
        }
    }

    // Draws one step of the bar (mode 0) or block (mode 1) screen transition.
    private void drawTransition(byte mode) {
        int a, width, height;
        int blockH = 0;
        width = GameData.screenWidth;
        height = GameData.screenHeight;
        this.frameGraphics.setColor(0);
        this.frameGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Phase 1 grows black shapes until they cover the screen, then switches to phase 2; a
        // white loading string is drawn on that last frame unless the target is scene 5.
        if (this.transitionMode == 1) {
            switch (mode) {
                case 0:
                    // Eight vertical bars, bar a starting a frames later; each width is
                    // (frameCounter - a) * 2, clamped to width / 8, plus 2 when width / 8 columns
                    // leave a gap. With width 176 each bar caps at 22 and the phase ends when
                    // (frameCounter - 8) * 16 > 176, at frameCounter 20.
                    for (a = 0; a < 8; a++) {
                        int barW = (frameCounter - a) * 2;
                        if (barW < 0)
                            barW = 0;
                        if (barW > width / 8)
                            if ((barW = width / 8) * 8 < width)
                                barW += 2;
                        this.frameGraphics.fillRect(a * width / 8, 0, barW, GameData.screenHeight);
                    }
                    if ((frameCounter - 8) * 2 * 8 > width) {
                        // Starting phase 2 at width / 16 (11 for width 176) makes the reverse bars
                        // begin partly shrunk.
                        frameCounter = width / 16;
                        this.transitionMode = 2;
                        if (this.pendingMode != 5) {
                            this.frameGraphics.setColor(16777215);
                            this.frameGraphics.drawString("正在加载......", GameData.screenWidth / 2,
                                    GameData.screenHeight / 2, 17);
                        }
                    }
                    break;
                case 1:
                    this.frameGraphics.setColor(0);
                    // Eleven columns of square blocks of side width / 11 (16 for width 176), each
                    // block growing by 2 per frame with a one-frame stagger; the last block in a
                    // column is clipped to the screen height.
                    for (a = 0; a < 11; a++) {
                        int barH = (frameCounter - a) * 2;
                        blockH = 0;
                        if (barH < 0)
                            barH = 0;
                        if (barH > width / 11)
                            if ((barH = width / 11) * 11 < width)
                                barH += 2;
                        while (blockH <= height) {
                            int lastBlockH = barH;
                            if (blockH + barH > height)
                                lastBlockH = height - blockH;
                            this.frameGraphics.fillRect(a * width / 11, blockH, barH, lastBlockH);
                            blockH += width / 11;
                        }
                    }
                    // With height 208, (frameCounter - 11) * 22 first exceeds 208 at frameCounter
                    // 21, ending the cover phase.
                    if ((frameCounter - 11) * 2 * 11 > height) {
                        frameCounter = 0;
                        this.transitionMode = 2;
                        if (this.pendingMode != 5) {
                            this.frameGraphics.setColor(16777215);
                            this.frameGraphics.drawString("正在加载......", GameData.screenWidth / 2,
                                    GameData.screenHeight / 2, 17);
                        }
                    }
                    break;
            }
            frameCounter++;
        } else if (this.transitionMode == 2) {
            int k;
            switch (mode) {
                case 0:
                    // Reverse bars are right-aligned in their columns and shrink as frameCounter
                    // decreases; the phase ends once frameCounter + 8 goes below 0.
                    for (a = 0; a < 8; a++) {
                        int m = (frameCounter + a) * 2;
                        if (m < 0)
                            m = 0;
                        if (m > width / 8)
                            if ((m = width / 8) * 8 < width)
                                m += 2;
                        this.frameGraphics.fillRect((a + 1) * width / 8 - m, 0, m, GameData.screenHeight);
                    }
                    if (frameCounter + 8 < 0) {
                        frameCounter = 0;
                        this.transitionMode = 0;
                    }
                    frameCounter--;
                    break;
                case 1:
                    this.frameGraphics.setColor(0);
                    // Opening blocks paint the complement of a growing square in each cell (a
                    // strip to its right and a strip below), so the black area shrinks and the new
                    // scene shows through.
                    for (a = 0; a < 11; a++) {
                        int barH = (frameCounter - a) * 2;
                        blockH = 0;
                        if (barH < 0)
                            barH = 0;
                        if (barH > width / 11)
                            if ((barH = width / 11) * 11 < width)
                                barH += 2;
                        while (blockH <= height) {
                            if (blockH + barH > height)
                                k = height - blockH;
                            else
                                k = barH;
                            this.frameGraphics.fillRect(a * width / 11 + barH, blockH, width / 11
                                    - barH, width / 11);
                            this.frameGraphics.fillRect(a * width / 11, blockH + k, width / 11,
                                    width / 11 - k);
                            blockH += width / 11;
                        }
                    }
                    // Uses the same end test as the cover phase, so the reveal takes as many
                    // frames as the cover did before returning to phase 0.
                    if ((frameCounter - 11) * 2 * 11 > height) {
                        frameCounter = 0;
                        this.transitionMode = 0;
                    }
                    frameCounter++;
                    break;
            }
        }
    }

    /**
     * Draws a 12-pixel sprite border: edge tiles are repeated ceil((size - 24) / 12) times and
     * centered, and corners are drawn last over the ends. Example: width 100 gives 7 top tiles (84
     * pixels) starting 8 pixels in. The sheet holds corners at x 0 to 36, left and right edges at
     * 48 and 60, and top and bottom edges at 72 and 84.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int a = (width - 24) % 12 != 0 ? ((width - 24) / 12 + 1) : ((width - 24) / 12);
        int k = x + (width - a * 12) / 2;
        for (int i = 0; i < a; i++) {
            GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 72, 0, k + 12 * i, y, 12, 12);
            GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 84, 0, k + 12 * i, y + height - 12,
                    12, 12);
        }
        a = (height - 24) % 12 != 0 ? ((height - 24) / 12 + 1) : ((height - 24) / 12);
        k = y + (height - a * 12) / 2;
        for (int j = 0; j < a; j++) {
            GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 48, 0, x, k + 12 * j, 12, 12);
            GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 60, 0, x + width - 12, k + 12 * j,
                    12, 12);
        }
        GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 0, 0, x, y, 12, 12);
        GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 12, 0, x + width - 12, y, 12, 12);
        GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 24, 0, x, y + height - 12, 12, 12);
        GraphicsUtil.drawClippedImage(graphics, this.frameSprites, 36, 0, x + width - 12, y + height - 12,
                12, 12);
    }

    public final void drawPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // The fill is inset 12 pixels horizontally and 8 vertically so the frame drawn afterwards
        // covers its edges.
        graphics.fillRect(x + 12, y + 8, width - 24, height - 16);
        this.drawFrame(graphics, x, y, width, height);
    }

    /**
     * Draws a layered line border in three colors, then stamps 16x14 corner sprites from a 2x2
     * sheet over the four corners.
     */
    private void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(2566202);
        graphics.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        graphics.setColor(5390848);
        graphics.fillRect(x + 1, y + 2, width - 2, 2);
        graphics.fillRect(x + 2, y + height - 3, width - 4, 3);
        graphics.fillRect(x, y + 2, 3, height - 4);
        graphics.fillRect(x + width - 3, y + 2, 3, height - 4);
        graphics.setColor(13542400);
        graphics.drawLine(x + 1, y + 2, x + width - 1, y + 2);
        graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 3);
        GraphicsUtil.drawClippedImage(graphics, this.cardSprites, 0, 0, x, y, 16, 14);
        GraphicsUtil.drawClippedImage(graphics, this.cardSprites, 16, 0, x + width - 16, y, 16, 14);
        GraphicsUtil.drawClippedImage(graphics, this.cardSprites, 0, 14, x, y + height - 14, 16, 14);
        GraphicsUtil.drawClippedImage(graphics, this.cardSprites, 16, 14, x + width - 16, y + height - 14,
                16, 14);
    }

    public final void drawBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // The fill is one pixel inside the rectangle and drawn before the border, which overlays
        // its edges.
        graphics.fillRect(x + 1, y + 1, width - 3, height - 3);
        this.drawBorder(graphics, x, y, width, height);
    }

    /**
     * Sizes a centered panel to fit message wrapped at the panel width minus cellSizes[2] and
     * cellSizes[3], so its height is lineCount * fontHeight plus cellSizes[0] and cellSizes[1]
     * padding. It then draws the wrapped text in white from the top padding.
     */
    private void drawMessage(String message, int boxWidth) {
        int textWidth = boxWidth - GameData.cellSizes[2] - GameData.cellSizes[3];
        int lineCount = GraphicsUtil.wrapLines(message, GameData.font, textWidth, ",!. ").size();
        int boxHeight = GameData.fontHeight * lineCount + GameData.cellSizes[0] + GameData.cellSizes[1];
        int x = GameData.screenWidth - boxWidth >> 1;
        int y = GameData.screenHeight - boxHeight >> 1;
        this.drawPanel(this.frameGraphics, x, y, boxWidth, boxHeight, GameData.colors[0]);
        GraphicsUtil.drawWrappedText(this.frameGraphics, message, GameData.screenWidth / 2,
                (GameData.screenHeight - boxHeight) / 2 + GameData.cellSizes[0], textWidth, 17, 16777215);
    }

    /**
     * Draws the three-item pause menu centered on the screen. Its width comes from the first label
     * plus 24, and its height is one fontHeight per item plus 16. All items are drawn in one
     * color, then the one at menuIndex is redrawn in colors[1] as the highlight.
     */
    public final void showMenu() {
        this.menuItems = new String[] { "继续游戏", this.gameState.musicOn ? "声音 开" : "声音 关", "回主菜单" };
        int menuWidth = GameData.font.stringWidth("继续游戏") + 24;
        int menuHeight = GameData.fontHeight * this.menuItems.length + 16;
        int menuX = (GameData.screenWidth - menuWidth) / 2;
        int menuY = (GameData.screenHeight - menuHeight) / 2;
        this.drawPanel(this.frameGraphics, menuX, menuY, menuWidth, menuHeight, GameData.colors[0]);
        this.frameGraphics.setColor(2955522);
        int i;
        for (i = 0; i < this.menuItems.length; i++)
            this.frameGraphics.drawString(this.menuItems[i], GameData.screenWidth >> 1, menuY + 8 + GameData.fontHeight
                    * i, 17);
        this.frameGraphics.setColor(GameData.colors[1]);
        this.frameGraphics.drawString(this.menuItems[this.menuIndex], GameData.screenWidth >> 1, menuY + 8
                + GameData.fontHeight * this.menuIndex, 17);
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * Clears held keys and debounce state so the next press is accepted regardless of tick.
     */
    public final void resetInput() {
        this.keyMask = 0;
        this.lastKeyMask = 0;
        this.lastKeyTime = 0L;
    }

    /**
     * Each iteration skips all work while host.paused is set. Otherwise, in order, it handles
     * music, advances the transition state, ticks the current scene, draws overlays, advances the
     * clock and repaints. It then sleeps out the rest of a 50 ms frame. Exceptions are printed and
     * the loop continues.
     */
    public final void run() {
        long timer = System.currentTimeMillis();
        while (this.running) {
            try {
                if (!this.host.paused) {
                    this.tickCount++;
                    // Music track 1 is started only in scenes 6, 7, 8, 9 and 10 with music on;
                    // turning music off stops everything in any scene.
                    if (this.gameState.musicOn && (this.currentScene == 6 || this.currentScene == 9 || this.currentScene == 7 || this.currentScene == 10 || this.currentScene == 8)) {
                        if (!this.pageManager.isPlaying((byte)1))
                            this.pageManager.playMusic((byte)1);
                    } else if (!this.gameState.musicOn) {
                        this.pageManager.stopAll();
                    }
                    // Scene swapping happens only once the closing transition has covered the
                    // screen (phase 2); a new request from an idle state starts phase 1 with the
                    // requested code kept in pendingMode.
                    if (this.transitionMode == 2 && this.pendingMode != 1) {
                        switchScene(this.pendingMode);
                        this.pendingMode = 1;
                    } else if (this.transitionMode == 0 && this.nextScene != 1) {
                        this.pendingMode = this.nextScene;
                        this.transitionMode = 1;
                    }

                    try {
                        if (this.currentScene == 2) {
                            // Scene 2 is not ticked while a switch to scene 2 is still pending, so
                            // its return value cannot start another transition.
                            if (this.titleScreen != null && this.pendingMode != 2)
                                this.nextScene = this.titleScreen.update();
                        } else if (this.currentScene == 11) {
                            if (this.dialogScreen != null)
                                this.nextScene = this.dialogScreen.render();

                        } else if (this.currentScene == 3) {
                            if (this.loadScreen != null)
                                this.nextScene = this.loadScreen.update();
                        } else if (this.currentScene == 6) {
                            if (this.shopScreen != null)
                            	this.nextScene = this.shopScreen.update();
                        } else if (this.currentScene == 7) {
                            if (this.dayScreen != null)
                                this.nextScene = this.dayScreen.update();
                        } else if (this.currentScene == 8) {
                            if (this.resultScreen != null) {
                                this.nextScene = this.resultScreen.tick();
                            }
                        } else if (this.currentScene == 10) {
                            if (this.helpScreen != null)
                            	this.nextScene = this.helpScreen.step();
                        } else if (this.currentScene == 9) {
                            if (this.upgradeScreen != null)
                                this.nextScene = this.upgradeScreen.tick();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Overlays are drawn after the scene so they sit on top; the message is
                    // suppressed during transitions.
                    if (this.showingText && this.transitionMode == 0)
                        this.drawMessage(this.statusText, GameData.screenWidth * 3 / 4);
                    this.drawCaptions();
                    if (this.transitionMode > 0)
                        this.drawTransition((byte)1);
                    // Every 300 ticks (about 15 s at the 50 ms target) in scenes 6, 8, 9 or 10,
                    // the hour advances unless a message is showing or the game has been resumed.
                    // From hour 18 it sets gameOver and switches straight to scene 7 without a
                    // transition, then marks that scene's movable flag false.
                    if ((this.currentScene == 6 || this.currentScene == 9 || this.currentScene == 10 || this.currentScene == 8) && this.active && this.tickCount % 300L == 0L) {
                        if (!this.showingText && !this.resumedFromPause)
                            this.gameState.hour++;
                        if (this.gameState.hour >= 18) {
                            this.gameOver = true;
                            switchScene((byte)7);
                            this.dayScreen.movable = false;
                        }
                    }
                    this.repaint();
                    this.serviceRepaints();
                    long timerEnd = System.currentTimeMillis();
                    try {
                        // Example: if this tick took 30 ms it sleeps 20 ms; ticks of 50 ms or more
                        // only yield, so the game slows rather than skipping ticks.
                        if (timerEnd - timer < 50L) {
                            Thread.sleep(50L - (timerEnd - timer));
                        } else {
                            Thread.yield();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timer = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.host.quit();
    }

    /**
     * Unpauses the loop; resuming in scene 6, 7, 8, 9 or 10 sets resumedFromPause, which stops
     * hour advancement in run.
     */
    public final void showNotify() {
        this.host.paused = false;
        if ((this.currentScene == 6 || this.currentScene == 9 || this.currentScene == 7 || this.currentScene == 10 || this.currentScene == 8) && !this.resumedFromPause)
            this.resumedFromPause = true;
        this.active = true;
    }

    public final void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void stopThread() {
        this.gameThread = null;
    }

    /**
     * Fixes the screen at 176x208 and derives cell sizes from GameData before creating the back
     * buffer. It then loads sprite images, where a failed load is printed and leaves the field
     * null, and creates the save and music objects. Last, it enters scene 2 via switchScene;
     * currentScene is still 0 then, so nothing is torn down.
     */
    public GameCanvas(AppMidlet host) {
        this.running = true;
        this.resumedFromPause = false;
        this.menuIndex = 0;
        this.gameOver = false;
        this.menuOpen = false;
        this.showingText = false;
        this.statusText = "";
        this.active = true;
        new Random(System.currentTimeMillis());
        this.usedCells = new boolean[7][11];
        ((Canvas)this).setFullScreenMode(true);
        this.host = host;
        GameData.screenWidth = 176;
        GameData.screenHeight = 208;
        this.cellHeight = GameData.screenHeight / GameData.gridSize;
        this.cellWidth = GameData.screenWidth / GameData.blockSize;
        this.stepCount = 3;
        this.stepSize = 3;
        this.sceneChangeCode = 2;
        this.gridY = 0;
        this.gridX = 0;
        this.backBuffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        this.frameGraphics = this.backBuffer.getGraphics();
        try {
            this.frameSprites = Image.createImage("/res/frame1.png");
            this.cardSprites = Image.createImage("/res/frame2.png");
            this.handImage = Image.createImage("/res/hand.png");
            this.backgroundImage = Image.createImage("/res/imgbg.png");
            Image.createImage("/res/nums.png");
            this.toolsImage = Image.createImage("/res/tools.png");
            this.backOkImage = Image.createImage("/res/backok.png");
            this.arrowImage = Image.createImage("/res/arrow1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.gameState = new GameSave(this);
        this.pageManager = new MusicPlayer(this);
        switchScene((byte)2);
        // The font is set after entering scene 2, so the back buffer only uses GameData.font from
        // this point on.
        this.frameGraphics.setFont(GameData.font);
        for (int i = 0; i < this.usedCells.length; i++) {
            for (int j = 0; j < this.usedCells[i].length; j++)
                this.usedCells[i][j] = false;
        }
    }
}
