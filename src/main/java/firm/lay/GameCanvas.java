/*
 * Runs the game's fixed-size canvas. A background thread in run steps frames at about 20 a second:
 * it lets the active screen object update, draws overlays into the off-screen image img through
 * bufferGraphics, and then paint copies that image to the display. Screens are identified by byte
 * codes. A screen's update returns the code it wants next, and run then starts a closing
 * transition, swaps screens through setScreen once the display is covered, and plays the opening
 * transition. Key events become bits of keyState, which screens poll with isKeyPressed. hideNotify
 * and showNotify pause and resume the loop through the midlet's paused flag, and run also advances
 * the in-game hour on gameplay screens.
 */
package firm.lay;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public int cursorX;
    public int cursorY;
    public SoundManager soundPlayer;
    public Image img;
    // 0 = idle, 1 = closing transition, 2 = opening transition
    public byte transitionState;
    /**
     * Screen to switch to once the closing transition has covered the display; run sets it back to
     * 1 after the switch, and the value 5 suppresses the loading text.
     */
    public byte pendingScreen;
    /**
     * Frame counter for drawTransition; it is static, so it is shared by all instances and keeps
     * its value from one transition to the next.
     */
    public static int transitionStep = 0;
    public boolean hasMessage;
    public String message;
    public RaceSelectScreen raceSelectScreen;
    /**
     * Byte code of the active screen, dispatched on by setScreen and run: 2 MainMenu, 3
     * ChapterMenu, 6 FarmScreen, 7 ExerciseScene, 8 TownScene, 9 RanchScreen, 10 PlantSearchScene,
     * 11 RaceSelectScreen.
     */
    public byte currentScreen;
    public Graphics barGraphics;
    public Image bottomImage;
    public ChapterMenu chapterMenu;
    public byte initialScreen;
    public Graphics contentGraphics;
    /**
     * Frames run since start; it advances only while not paused and drives both key debouncing and
     * the 300-frame clock.
     */
    public long frameCount;
    public Image topImage;
    public String[] menuItems;
    public byte subState;
    public GameState gameState;
    public FarmScreen farmScreen;
    public RanchScreen ranchScreen;
    public PlantSearchScene plantSearchScene;
    public ExerciseScene exerciseScene;
    public TownScene townScene;
    public Graphics bufferGraphics;
    public boolean[][] grid;
    public Image backgroundTile;
    public Image toolsImage;
    public boolean loading;
    // Facing in which loading was set; walking resumes once the player faces another way.
    public byte spareFlag;
    public boolean dayOver;
    public boolean visible;
    public boolean running;
    /**
     * Bitmask of held keys built from mapKeyToCode; bits are set in keyPressed, cleared in
     * keyReleased or by isKeyPressed with consume, and all cleared by resetKeys.
     */
    public int keyState;
    public String leftSoftKey = "";
    public String rightSoftKey = "";
    public MainMenu mainMenu;
    public int menuIndex;
    // screen requested by the active screen; 1 means no change
    public byte requestedScreen;
    public int counter;
    public GameMidlet midlet;
    /**
     * Code and frame of the last accepted press, used by keyPressed to drop a repeat of the same
     * key within one frame.
     */
    public int lastKey;
    public long lastKeyFrame;
    public int tileH;
    public int tileW;
    /**
     * Set by showNotify when the display returns on a gameplay screen; while it is true, run does
     * not increment the hour.
     */
    public boolean dayFrozen;
    public byte option;
    public Thread gameThread;

    public GameCanvas(GameMidlet midlet) {
        this.running = true;
        this.dayFrozen = false;
        this.menuIndex = 0;
        this.dayOver = false;
        this.loading = false;
        this.hasMessage = false;
        this.message = "";
        this.visible = true;
        new Random(System.currentTimeMillis());
        this.grid = new boolean[7][11];

        this.setFullScreenMode(true);
        this.midlet = midlet;
        // The logical size is fixed here whatever the device reports; tileW and tileH count cells
        // across a 128-pixel span.
        GameConfig.screenWidth = 128;
        GameConfig.screenHeight = 116;
        this.tileW = 128 / GameConfig.cellHeight;
        this.tileH = 128 / GameConfig.cellWidth;
        this.cursorX = 3;
        this.cursorY = 3;
        this.initialScreen = 2;
        this.img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        this.bufferGraphics = img.getGraphics();

        // A failed load only prints a stack trace; the field of the image that failed and of those
        // after it stay null.
        try {
            this.backgroundTile = Image.createImage("/res/imgbg.png");
            Image.createImage("/res/nums.png");
            this.toolsImage = Image.createImage("/res/tools.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.gameState = new GameState(this);

        this.soundPlayer = new SoundManager(this);
        // currentScreen is still 0 here, so setScreen releases nothing and only creates the
        // MainMenu.
        this.setScreen((byte) 2);
        this.bufferGraphics.setFont(GameConfig.font);

        for (int row = 0; row < this.grid.length; row++) {
            for (int col = 0; col < this.grid[row].length; col++) {
                this.grid[row][col] = false;
            }
        }
    }

    /**
     * Draws the labels in the bottom corners of the buffer, one pixel in from the edges; anchor 36
     * is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. A label set to the empty literal is skipped.
     */
    private void drawSoftKeys() {
        if (this.leftSoftKey != "") {
            DrawUtil.drawText(this.bufferGraphics, 0, 16777164, this.leftSoftKey, 1, GameConfig.screenHeight - 1, 36);
        }

        if (this.rightSoftKey != "") {
            DrawUtil.drawText(this.bufferGraphics, 0, 16777164, this.rightSoftKey, GameConfig.screenWidth - 1, GameConfig.screenHeight - 1, 40);
        }
    }

    /**
     * Arguments come right first, then left; run draws the labels every frame until they are
     * changed.
     */
    public final void setSoftKeys(String right, String left) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    /**
     * Switches screens at once. The first switch frees the current screen's object by releasing
     * its images and dropping the reference, except MainMenu, which is only reset and kept for
     * reuse. The second switch creates the target only if no instance exists. Code 5 creates
     * nothing and clears running, so run's loop ends and calls midlet.stopGame. Finally
     * requestedScreen is reset to 1, so the request that led here does not start another
     * transition.
     */
    private void setScreen(byte screen) {
        // release the screen being left
        switch (this.currentScreen) {
            case 2:
                this.mainMenu.reset(true, -1);
                break;
            case 3:
                this.chapterMenu.dispose();
                this.chapterMenu = null;
                break;
            case 6:
                this.farmScreen.releaseImages();
                this.farmScreen = null;
                break;
            case 7:
                this.exerciseScene.releaseImages();
                this.exerciseScene = null;
                break;
            case 8:
                this.townScene.releaseImages();
                this.townScene = null;
                break;
            case 9:
                this.ranchScreen.freeze();
                this.ranchScreen = null;
                break;
            case 10:
                this.plantSearchScene.dispose();
                this.plantSearchScene = null;
                break;
            case 11:
                this.raceSelectScreen.dispose();
                this.raceSelectScreen = null;
                break;
            default:
                break;
        }

        switch (screen) {
            case 2:
                if (this.mainMenu == null) {
                    this.mainMenu = new MainMenu(this);
                } else {
                    // A kept MainMenu is reused with state 5 rather than rebuilt.
                    this.mainMenu.setState((byte) 5);
                }
                break;
            case 3:
                if (this.chapterMenu == null) {
                    this.chapterMenu = new ChapterMenu(this);
                }
                break;
            case 5:
                this.running = false;
                break;
            case 6:
                if (this.farmScreen == null) {
                    this.farmScreen = new FarmScreen(this);
                }
                break;
            case 7:
                if (this.exerciseScene == null) {
                    this.exerciseScene = new ExerciseScene(this);
                }
                break;
            case 8:
                if (this.townScene == null) {
                    this.townScene = new TownScene(this);
                }
                break;
            case 9:
                if (this.ranchScreen == null) {
                    this.ranchScreen = new RanchScreen(this);
                }
                break;
            case 10:
                if (this.plantSearchScene == null) {
                    this.plantSearchScene = new PlantSearchScene(this);
                }
                break;
            case 11:
                if (this.raceSelectScreen == null) {
                    this.raceSelectScreen = new RaceSelectScreen(this);
                }
                break;
            default:
                break;
        }

        this.currentScreen = screen;
        this.requestedScreen = 1;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Returns true only when every bit of mask is held; for example, mask 1024|4096 needs both up
     * and fire. With consume the bits are cleared, so a press is seen once even while the key
     * stays down, until keyPressed sets the bits again.
     */
    public final synchronized boolean checkKey(int mask, boolean consume) {
        if ((this.keyState & mask) == mask) {
            if (consume) {
                this.keyState &= ~mask;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills a w by h box with a black outline, then a darker inner fill inset 4 px on the left and
     * 2 px on top, ending 3 px from the right edge and 1 px from the bottom.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(221, 156, 73);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(156, 113, 58);
        g.fillRect(x + 4, y + 2, w - 7, h - 3);
    }

    /**
     * Draws an 8 by 8 map of 16-pixel cells from tiles, a sheet 8 tiles wide. Each cell is clipped
     * to its square and the sheet is shifted so the wanted tile lands in it. For entry 10 the tile
     * is column 2, row 1, so the sheet is drawn 32 px left of and 16 px above the cell. map must
     * be at least 8 by 8.
     */
    public final void drawTileMap(Graphics g, Image tiles, byte[][] map) {
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                g.setClip(col * 16, row * 16, 16, 16);
                g.drawImage(tiles, col * 16 - map[row][col] % 8 * 16, row * 16 - map[row][col] / 8 * 16, 20);
            }
        }

        // Widens the clip again afterwards, so later drawing is not confined to the last cell.
        g.setClip(0, 0, this.getWidth(), this.getWidth());
    }

    /**
     * Repeats backgroundTile across the area from (x, y) and cuts the last column and row to the
     * space left; for example, a 20 px tile over w 50 draws widths 20, 20 and 10.
     */
    public final void fillBackground(Graphics g, int x, int y, int w, int h) {
        int tileWidth = this.backgroundTile.getWidth();
        int tileHeight = this.backgroundTile.getHeight();

        for (int dx = 0; dx <= w; dx += tileWidth) {
            for (int dy = 0; dy <= h; dy += tileHeight) {
                DrawUtil.drawRegion(g, this.backgroundTile, 0, 0, x + dx, y + dy, tileWidth > w - dx ? w - dx : tileWidth
                        , tileHeight > h - dy ? h - dy : tileHeight);
            }
        }
    }

    /**
     * Turns a key code into one bit of keyState. The MIDP number keys 48 to 57 map digit n to bit
     * 1<<n (1 to 512), star 42 to 32768 and pound 35 to 65536. Codes -22/22, -21/21 and -8 get
     * 131072, 262144 and 524288. Only unmatched codes go through getGameAction, so a number key
     * that is also a direction still yields its digit bit. Codes matched by neither return 0.
     */
    private int mapKeyToCode(int keyCode) {
        boolean mapped = true;
        int code = 0;

        switch (keyCode) {
            case -22:
            case 22:
                code = 131072;
                break;
            case -21:
            case 21:
                code = 262144;
                break;
            case -8:
                code = 524288;
                break;
            case 35:
                code = 65536;
                break;
            case 42:
                code = 32768;
                break;
            case 48:
                code = 1;
                break;
            case 49:
                code = 2;
                break;
            case 50:
                code = 4;
                break;
            case 51:
                code = 8;
                break;
            case 52:
                code = 16;
                break;
            case 53:
                code = 32;
                break;
            case 54:
                code = 64;
                break;
            case 55:
                code = 128;
                break;
            case 56:
                code = 256;
                break;
            case 57:
                code = 512;
                break;
            default:
                mapped = false;
                break;
        }

        if (!mapped) {
            // game actions: UP, LEFT, RIGHT, DOWN, FIRE
            switch (this.getGameAction(keyCode)) {
                case 1:
                    code = 1024;
                    break;
                case 2:
                    code = 2048;
                    break;
                case 5:
                    code = 8192;
                    break;
                case 6:
                    code = 16384;
                    break;
                case 8:
                    code = 4096;
                    break;
                default:
                    return code;
            }
        }

        return code;
    }

    /**
     * Called when the canvas leaves the display. The paused flag makes run skip frames, held keys
     * are cleared so none stay latched while release events go unseen, and music stops. On screen
     * 3 the chapter menu is told to show its menu.
     */
    public final void hideNotify() {
        this.midlet.paused = true;
        this.resetKeys();
        this.soundPlayer.stop();
        if (this.currentScreen == 3) {
            this.chapterMenu.showMenu(true);
        }

        this.visible = false;
    }

    /**
     * Sets the key's bit unless the same code was already accepted in the current frame, which
     * drops repeats that arrive within one frame. An unmapped key yields 0, which sets no bit but
     * still becomes lastKey.
     */
    public final synchronized void keyPressed(int keyCode) {
        int code = this.mapKeyToCode(keyCode);
        if (this.frameCount - this.lastKeyFrame >= 1L || code != this.lastKey) {
            this.keyState |= code;
            this.lastKey = code;
            this.lastKeyFrame = this.frameCount;
        }
    }

    /**
     * Clears only this key's bit, so other held keys stay set.
     */
    public final synchronized void keyReleased(int keyCode) {
        this.keyState &= ~this.mapKeyToCode(keyCode);
    }

    /**
     * Splits the screen into a content image and a bar image barHeight tall, each with its own
     * Graphics, and fills both with colors[0] through fillPanel's inset.
     */
    public final void createBuffers() {
        this.topImage = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight - GameConfig.barHeight);
        this.bottomImage = Image.createImage(GameConfig.screenWidth, GameConfig.barHeight);
        this.contentGraphics = this.topImage.getGraphics();
        this.barGraphics = this.bottomImage.getGraphics();
        this.fillPanel(this.contentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - GameConfig.barHeight, GameConfig.colors[0]);
        this.fillPanel(this.barGraphics, 0, 0, GameConfig.screenWidth, GameConfig.barHeight, GameConfig.colors[0]);
    }

    public static String noText() {
        return null;
    }

    /**
     * Only copies the finished buffer, using anchor 20 (TOP|LEFT); all drawing happens on the game
     * thread in run, which calls repaint and serviceRepaints each frame.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.img, 0, 0, 20);
    }

    /**
     * Draws a centred box at the top with gameState's day and hour. Its width is measured on a
     * fixed sample with a three-digit day and a two-digit hour, plus side padding, so the box
     * keeps one size as the values change. icons is a strip of four equal frames: iconIndex picks
     * one, drawn bottom-left at x 20, along with a hint text at the bottom centre, and -1 skips
     * both.
     */
    public final void drawHeader(Graphics g, Image icons, int iconIndex) {
        int boxWidth = GameConfig.font.stringWidth("\u7b2c 300 \u5929    18:00") + GameConfig.padding[2] + GameConfig.padding[3];
        int boxHeight = GameConfig.fontHeight + 8;
        this.fillButton(g, (GameConfig.screenWidth - boxWidth) / 2, 0, boxWidth, boxHeight, 16777215);
        g.setColor(0);
        g.drawString(new StringBuffer().append("\u7b2c ").append(this.gameState.turn).append(" \u5929").append("  ")
                .append(this.gameState.hour).append(":00").toString(), GameConfig.screenWidth >> 1, 4, 17);
        if (iconIndex != -1) {
            DrawUtil.drawRegion(g, icons, icons.getWidth() / 4 * iconIndex, 0, 20, GameConfig.screenHeight - icons.getHeight(), icons.getWidth() / 4,
                    icons.getHeight());
            DrawUtil.drawText(g, 16711680, 16776960, " * \u952e\u5207\u6362", (GameConfig.screenWidth >> 1) + 15, GameConfig.screenHeight, 33);
        }
    }

    /**
     * Draws one frame of the transition over the buffer and advances transitionStep. State 1
     * closes: black blocks grow until the screen is covered, then the state becomes 2 and the
     * loading text is drawn unless pendingScreen is 5. State 2 opens by drawing the complement of
     * those blocks. State 0 draws nothing. run passes only style 1.
     */
    private void drawTransition(byte style) {
        int width = GameConfig.screenWidth;
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.transitionState == 1) {
            switch (style) {
                case 0: {
                    for (int col = 0; col < 8; col++) {
                        // There are eight vertical stripes, and column c starts c frames later,
                        // growing 2 px a frame. A full stripe is width/8, plus 2 when eight
                        // stripes would not reach the right edge.
                        int stripe = (transitionStep - col) * 2;
                        if (stripe < 0) {
                            stripe = 0;
                        }
                        if (stripe > width / 8) {
                            stripe = width / 8;
                            if (stripe * 8 < width) {
                                stripe += 2;
                            }
                        }

                        this.bufferGraphics.fillRect(col * width / 8, 0, stripe, GameConfig.screenHeight);
                    }

                    if ((transitionStep - 8) * 2 * 8 > width) {
                        // Opening style 0 counts transitionStep down from this value.
                        transitionStep = width / 16;
                        this.transitionState = 2;
                        if (this.pendingScreen != 5) {
                            this.bufferGraphics.setColor(16777215);
                            this.bufferGraphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
                        }
                    }
                    break;
                }

                case 1: {
                    int height = GameConfig.screenHeight;
                    this.bufferGraphics.setColor(0);
                    // With width 128 a cell is 128/11 = 11 px; since 11*11 falls short of 128, a
                    // full block is widened to 13 to close the gap. Column c's block is (step -
                    // c)*2, so the columns start one frame apart.
                    for (int col = 0; col < 11; col++) {
                        int block = (transitionStep - col) * 2;
                        if (block < 0) {
                            block = 0;
                        }
                        if (block > width / 11) {
                            block = width / 11;
                            if (block * 11 < width) {
                                block += 2;
                            }
                        }

                        // Each column is filled as a stack of squares spaced one cell apart, with
                        // the last square cut at the bottom edge.
                        for (int y = 0; y <= height; y += width / 11) {
                            int blockHeight = y + block > height ? height - y : block;
                            this.bufferGraphics.fillRect(col * width / 11, y, block, blockHeight);
                        }
                    }
                    // Closing ends once (step - 11)*22 exceeds the height; for 116 that is step
                    // 17, about 17 frames.
                    if ((transitionStep - 11) * 2 * 11 > height) {
                        transitionStep = 0;
                        this.transitionState = 2;
                        if (this.pendingScreen != 5) {
                            this.bufferGraphics.setColor(16777215);
                            this.bufferGraphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            // The increment runs after the reset, so after a reset to 0 the next phase starts at
            // step 1.
            transitionStep = transitionStep + 1;
        } else if (this.transitionState != 2) {
            return;
        } else {
            switch (style) {
                case 0: {
                    for (int col = 0; col < 8; col++) {
                        int stripe = (transitionStep + col) * 2;
                        if (stripe < 0) {
                            stripe = 0;
                        }
                        if (stripe > width / 8) {
                            stripe = width / 8;
                            if (stripe * 8 < width) {
                                stripe += 2;
                            }
                        }

                        // Each stripe is right-aligned in its column, so as the stripes shrink the
                        // screen shows through from the left of each column.
                        this.bufferGraphics.fillRect((col + 1) * width / 8 - stripe, 0, stripe, GameConfig.screenHeight);
                    }
                    // Finishes once transitionStep drops below -8, when every stripe has width 0.
                    if (transitionStep + 8 < 0) {
                        transitionStep = 0;
                        this.transitionState = 0;
                    }
                    transitionStep = transitionStep - 1;
                    break;
                }

                case 1: {
                    int height = GameConfig.screenHeight;
                    this.bufferGraphics.setColor(0);
                    for (int col = 0; col < 11; col++) {
                        int block = (transitionStep - col) * 2;
                        if (block < 0) {
                            block = 0;
                        }
                        if (block > width / 11) {
                            block = width / 11;
                            if (block * 11 < width) {
                                block += 2;
                            }
                        }

                        for (int y = 0; y <= height; y += width / 11) {
                            int blockHeight = y + block > height ? height - y : block;
                            // Fills what the growing block leaves uncovered in each cell, the
                            // strip to its right and the strip below it, so each cell opens from
                            // its top-left corner.
                            this.bufferGraphics.fillRect(col * width / 11 + block, y, width / 11 - block, width / 11);
                            this.bufferGraphics.fillRect(col * width / 11, y + blockHeight, width / 11, width / 11 - blockHeight);
                        }
                    }

                    // Ends on the same step count as closing; state 0 then lets run accept new
                    // screen requests.
                    if ((transitionStep - 11) * 2 * 11 > height) {
                        transitionStep = 0;
                        this.transitionState = 0;
                    }
                    transitionStep = transitionStep + 1;
                    break;
                }

                default:
                    return;
            }
        }
    }

    /**
     * Fills the rectangle inset 6 px on the left and right and 8 px on the top and bottom; for a
     * 128 by 116 area that is 116 by 100 at (6, 8).
     */
    public final void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x + 6, y + 8, w - 12, h - 16);
    }

    /**
     * Draws a bevelled border: 3 px sides, a 3 px bottom and a 2 px top band in one colour, a line
     * of another colour along the top, and a third colour for the lines just inside.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(2566202);
        g.drawLine(x + 1, y + 1, x + w - 3, y + 1);
        g.setColor(5390848);
        g.fillRect(x + 1, y + 2, w - 2, 2);
        g.fillRect(x + 2, y + h - 3, w - 4, 3);
        g.fillRect(x, y + 2, 3, h - 4);
        g.fillRect(x + w - 3, y + 2, 3, h - 4);
        g.setColor(13542400);
        g.drawLine(x + 1, y + 2, x + w - 1, y + 2);
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 3);
    }

    /**
     * Fills the interior in color, then frames it with drawFrame; the box spans x+10 to x+w-10, so
     * w includes 10 px of margin on each side.
     */
    private void fillButton(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x + 1 + 10, y + 1, w - 23, h - 3);
        GameCanvas.drawFrame(g, x + 10, y, w - 20, h);
    }

    /**
     * Sizes a centred box to the wrapped text: the number of lines from wrapText, which breaks at
     * the given characters, times fontHeight, plus top and bottom padding. For example, 3 lines
     * with fontHeight 12 and paddings of 4 and 4 give height 44, placed at y (116 - 44)/2 = 36.
     */
    private void drawTextBox(String text, int width) {
        int textWidth = width - GameConfig.padding[2] - GameConfig.padding[3];
        int textHeight = GameConfig.fontHeight * DrawUtil.wrapText(text, GameConfig.font, textWidth, ",!. ").size();
        int boxHeight = textHeight + GameConfig.padding[0] + GameConfig.padding[1];
        this.fillPanel(this.bufferGraphics, GameConfig.screenWidth - width >> 1, GameConfig.screenHeight - boxHeight >> 1, width, boxHeight, GameConfig.colors[0]);
        DrawUtil.drawWrappedText(this.bufferGraphics, text, GameConfig.screenWidth / 2, (GameConfig.screenHeight - boxHeight) / 2 + GameConfig.padding[0], textWidth, 17, 16777215);
    }

    /**
     * Rebuilds the three entries on each call, so the sound entry follows gameState.playMusic. The
     * box width is the first entry's width plus 24, and rows sit fontHeight apart starting 8 px
     * below the box top. The entry at pauseMenuIndex, which must be 0 to 2, is drawn again in
     * colors[1] over its normal text.
     */
    public final void drawPauseMenu() {
        this.menuItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", this.gameState.playMusic ? "\u58f0\u97f3 \u5f00" : "\u58f0\u97f3 \u5173", "\u56de\u4e3b\u83dc\u5355" };
        int menuWidth = GameConfig.font.stringWidth("\u7ee7\u7eed\u6e38\u620f") + 24;
        int menuHeight = GameConfig.fontHeight * this.menuItems.length + 16;

        this.fillPanel(this.bufferGraphics, (GameConfig.screenWidth - menuWidth) / 2, (GameConfig.screenHeight - menuHeight) / 2, menuWidth, menuHeight, GameConfig.colors[0]);

        this.bufferGraphics.setColor(2955522);
        for (int item = 0; item < this.menuItems.length; ++item) {
            this.bufferGraphics.drawString(this.menuItems[item], GameConfig.screenWidth >> 1, (GameConfig.screenHeight - menuHeight) / 2 + 8 + GameConfig.fontHeight * item, 17);
        }

        // highlight the selected entry
        this.bufferGraphics.setColor(GameConfig.colors[1]);
        this.bufferGraphics.drawString(this.menuItems[this.menuIndex], GameConfig.screenWidth >> 1, (GameConfig.screenHeight - menuHeight) / 2 + 8 + GameConfig.fontHeight * this.menuIndex, 17);
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * Also clears the debounce state, so the next press is accepted at once.
     */
    public final void resetKeys() {
        this.keyState = 0;
        this.lastKey = 0;
        this.lastKeyFrame = 0L;
    }

    /**
     * Game loop, one pass per frame until running is false: music, screen switching, screen
     * update, overlays, clock, repaint, then a sleep that pads the frame to 50 ms, about 20 frames
     * a second. Each pass is wrapped in a catch-all, so an exception only ends that frame.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();
        while (running) {
            try {
                // While paused, a pass does nothing else, and frameCount does not advance.
                if (this.midlet.paused) {
                    continue;
                }
                ++this.frameCount;

                // Track 1 plays on the gameplay screens 6 to 10 and is restarted if it has ended;
                // turning music off stops it on any screen.
                if (this.gameState.playMusic && (this.currentScreen == 6 || this.currentScreen == 9 || this.currentScreen == 7 || this.currentScreen == 10 || this.currentScreen == 8)) {
                    if (!this.soundPlayer.isPlaying((byte) 1)) {
                        this.soundPlayer.play((byte) 1);
                    }
                } else if (!this.gameState.playMusic) {
                    this.soundPlayer.stop();
                }

                // Switching takes two steps: a request seen while idle starts the closing
                // transition, and once the state reaches 2 the screen is swapped under the covered
                // display and pendingScreen is cleared to 1. setScreen also resets
                // requestedScreen, so the old screen's request is not replayed.
                if (this.transitionState == 2 && this.pendingScreen != 1) {
                    this.setScreen(this.pendingScreen);
                    this.pendingScreen = 1;
                } else if (this.transitionState == 0 && this.requestedScreen != 1) {
                    this.pendingScreen = this.requestedScreen;
                    this.transitionState = 1;
                }

                try {
                    if (this.currentScreen == 2) {
                        // MainMenu is not updated while a switch back to screen 2 is pending.
                        if (this.mainMenu != null && this.pendingScreen != 2) {
                            this.requestedScreen = this.mainMenu.update();
                        }
                    } else if (this.currentScreen == 11) {
                        if (this.raceSelectScreen != null) {
                            this.requestedScreen = this.raceSelectScreen.update();
                        }
                    } else if (this.currentScreen == 3) {
                        if (this.chapterMenu != null) {
                            this.requestedScreen = this.chapterMenu.update();
                        }
                    } else if (this.currentScreen == 6) {
                        if (this.farmScreen != null) {
                            this.requestedScreen = this.farmScreen.update();
                        }
                    } else if (this.currentScreen == 7) {
                        if (this.exerciseScene != null) {
                            this.requestedScreen = this.exerciseScene.update();
                        }
                    } else if (this.currentScreen == 8) {
                        if (this.townScene != null) {
                            this.requestedScreen = this.townScene.update();
                        }
                    } else if (this.currentScreen == 10) {
                        if (this.plantSearchScene != null) {
                            this.requestedScreen = this.plantSearchScene.update();
                        }
                    } else if (this.currentScreen == 9 && this.ranchScreen != null) {
                        this.requestedScreen = this.ranchScreen.update();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The message box is drawn only when no transition is running, so it never appears
                // over the black blocks.
                if (this.hasMessage && this.transitionState == 0) {
                    this.drawTextBox(this.message, GameConfig.screenWidth * 3 / 4);
                }
                this.drawSoftKeys();
                if (this.transitionState > 0) {
                    this.drawTransition((byte) 1);
                }

                // advance the in-game clock every 300 frames
                if ((this.currentScreen == 6 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 8) && this.visible && this.frameCount % 300L == 0L) {
                    // At 50 ms a frame, 300 frames is about 15 seconds per in-game hour. The hour
                    // holds still while a message shows or while resumed is set, and screen 7 does
                    // not count.
                    if (!this.hasMessage && !this.dayFrozen) {
                        ++this.gameState.hour;
                    }

                    // From hour 18 the day ends: the switch to screen 7 goes straight through
                    // setScreen with no transition, and the new ExerciseScene is marked inactive.
                    // This check runs even when the hour did not advance.
                    if (this.gameState.hour >= 18) {
                        this.dayOver = true;
                        this.setScreen((byte) 7);
                        this.exerciseScene.fightReady = false;
                    }
                }
                this.repaint();
                this.serviceRepaints();
                long now = System.currentTimeMillis();
                try {
                    // Sleeps only for what is left of the 50 ms budget; a frame that already took
                    // longer just yields.
                    if (now - frameStart < 50L) {
                        Thread.sleep(50L - (now - frameStart));
                    } else {
                        Thread.yield();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                frameStart = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after setScreen(5) clears running.
        this.midlet.stopGame();
    }

    /**
     * Resumes the loop; on gameplay screens it also sets resumed, which keeps run from advancing
     * the hour while it is set.
     */
    public final void showNotify() {
        this.midlet.paused = false;
        if ((this.currentScreen == 6 || this.currentScreen == 9 || this.currentScreen == 7 || this.currentScreen == 10 || this.currentScreen == 8) && !this.dayFrozen) {
            this.dayFrozen = true;
        }

        this.visible = true;
    }

    /**
     * Starts run on a new thread and keeps it in gameThread.
     */
    public final void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void stopThread() {
        // Only drops the reference; the loop itself ends when running is false.
        this.gameThread = null;
    }
}
