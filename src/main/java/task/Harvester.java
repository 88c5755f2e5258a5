/*
 * Runs one harvest scene, called once per frame through step(), which draws the scene and then,
 * unless a transition is running, lets update() handle key input. update() moves playerRect within
 * fixed blocking rectangles, shows a prompt when the player touches the plant tile, and drives the
 * pause menu, all by reading and writing shared fields on game. Accepting the plant switches the
 * sprite sheet to action mode, which drawSprite plays for eight frames and then restores walking
 * mode. The scene ends when step() returns 6 or 2.
 */
package task;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Harvest scene: walk the character, collect the plant tile at (screenWidth-16, 139) while
 * plantWaiting is set, and leave through collectRect. step() returns 1 to stay, 6 when leaving
 * through collectRect and 2 when quitting from the pause menu.
 */
public final class Harvester {
    public int frameWidth;
    public int frameHeight;
    public byte animState;
    public int frameCount;
    /**
     * Chosen in the constructor as abs(nextInt() % 6), which is in 0..5, so it is always a valid
     * index into plantNames and a plant image name.
     */
    public int plantIndex = 0;
    public Image backgroundImage;
    public Image spriteImage;
    public Image plantImage;
    public GameCanvas game;
    public int startY;
    public int startX;
    public String[] plantNames = new String[] {
                          "\u5e78\u798f\u4e4b\u7fbd",
                          "\u9732\u6c34\u8349",
                          "\u996d\u56e2",
                          "\u9f99\u7130",
                          "\u87e0\u6843",
                          "\u9ed1\u8461\u8404"
    };
    public Random random = new Random();
    public IntQuad playerRect;
    public IntQuad leftBound;
    public IntQuad rightBound;
    public IntQuad collectRect;
    /**
     * Selects the sprite sheet and frame layout: 1 is walking, 2 is the action played after
     * accepting the plant.
     */
    private byte mode = 0;
    /**
     * Pixels moved per frame while a direction key flag is held.
     */
    public int moveStep = 3;

    public Harvester(GameCanvas game) {
        this.game = game;
        // Facing, start x and start y come from game fields, which the exit branch of update()
        // writes before returning 6.
        animState = this.game.sceneChangeCode;
        startX = this.game.stepCount;
        startY = this.game.stepSize;
        if (plantImage == null) {
            plantIndex = Math.abs(random.nextInt() % 6);
        }
        try {
            backgroundImage = Image.createImage("/res/hill.png");
            plantImage = Image.createImage("/res/plant" + plantIndex +
                                           ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        mode = 1;
        // Must run before playerRect is built, because loadSprites sets frameWidth and
        // frameHeight, which become the player's size.
        setMode((byte) 1);
        playerRect = new IntQuad(startX, startY, frameWidth, frameHeight);
        leftBound = new IntQuad(0, 161, 24, 47);
        rightBound = new IntQuad(67, 161, 109, 47);
        collectRect = new IntQuad(30, GameData.screenHeight - 32, 31, 32);
    }

    /**
     * Keeps mode and the loaded sheet in step, so frameWidth and frameHeight always match the mode
     * that drawSprite uses.
     */
    private void setMode(byte newMode) {
        mode = newMode;
        this.loadSprites(mode);
    }

    /**
     * Drops the three image references and asks the VM to collect them.
     */
    public final void releaseImages() {
        backgroundImage = null;
        spriteImage = null;
        plantImage = null;
        System.gc();
    }

    /**
     * Returns 1 to stay, 6 on reaching collectRect and 2 for the last pause-menu entry. While the
     * prompt is showing, only the prompt keys are read, so the player cannot move or open the
     * pause menu.
     */
    private byte update() {
        if (game.showingText) {
            if (game.takeKeyFlag(131072, true) ||
                game.takeKeyFlag(4096, true) ||
                game.takeKeyFlag(32, true)) {
                // Accepting the plant counts it in foodCounts and switches to the two-column
                // action sprite. Clearing plantWaiting hides the plant and removes its tile as an
                // obstacle.
                game.gameState.foodCounts[plantIndex][0]++;
                setMode((byte) 2);
                game.gameState.plantWaiting = false;
                game.showingText = false;
                game.setCaptions("", "");
            }
            // Declining only closes the prompt and leaves plantWaiting set, so the prompt opens
            // again on the next down or right move that still touches the tile.
            if (game.takeKeyFlag(262144, true)) {
                game.showingText = false;
                game.setCaptions("", "");
            }
        } else {
            if (game.takeKeyFlag(262144, true)) {
                // The same key flag that declines the prompt toggles the pause menu here, and the
                // pause menu also stops movement below.
                game.resumedFromPause = !game.resumedFromPause;
            }
            if (!game.resumedFromPause && mode == 1) {
                if (game.takeKeyFlag(1024, false) ||
                    game.takeKeyFlag(4, false)) {
                    animState = 0;
                    // Upward movement checks only the top margin, not the blocking rectangles.
                    if (playerRect.y > moveStep) {
                        playerRect.y -= moveStep;
                    }
                }
                else if (game.takeKeyFlag(16384, false) ||
                           game.takeKeyFlag(256, false)) {
                    animState = 2;
                    if (game.gameState.plantWaiting == false) {
                        // The overlap test uses the current position before moving, so the last
                        // step can carry the player up to moveStep pixels into a bound, and after
                        // that every further down move is refused.
                        if (!GraphicsUtil.rectsOverlap(playerRect, leftBound) &&
                            !GraphicsUtil.rectsOverlap(playerRect, rightBound)) {
                            playerRect.y += moveStep;
                        }
                    } else {
                        // While plantWaiting is set, the plant tile also blocks movement, in addition to
                        // the two bounds.
                        if (!GraphicsUtil.rectsOverlap(playerRect, leftBound) &&
                            !GraphicsUtil.rectsOverlap(playerRect, rightBound)
                            &&
                            !GraphicsUtil.rectsOverlap(playerRect,
                                                       new IntQuad(
                                GameData.screenWidth - 16, 139, 16, 16))) {
                            playerRect.y += moveStep;
                        }
                    }
                    // Only down moves check for the exit. On overlap, the game fields for the next
                    // start position and facing are set, and 6 is returned.
                    if (GraphicsUtil.rectsOverlap(playerRect, collectRect)) {
                        game.stepCount = 11;
                        game.stepSize = 9;
                        game.gridY = 0;
                        game.gridX = -8;
                        game.sceneChangeCode = 0;
                        return 6;
                    } else {
                        // The prompt is only raised from down and right moves, and only while the
                        // plant is still waiting.
                        if (game.gameState.plantWaiting) {
                            if (GraphicsUtil.rectsOverlap(playerRect,
                                    new IntQuad(GameData.screenWidth - 16, 139,
                                            16, 16))) {
                                game.showingText = true;
                                game.statusText = "发现" + plantNames[plantIndex];
                                game.setCaptions("收取", "放弃");
                            }
                        }
                    }
                }
                else if (game.takeKeyFlag(2048, false) ||
                            game.takeKeyFlag(16, false)) {
                    animState = 3;
                    // Left moves are refused once the player overlaps leftBound, and x must stay
                    // above moveStep.
                    if (!GraphicsUtil.rectsOverlap(playerRect, leftBound)) {
                        if (playerRect.x > moveStep) {
                            playerRect.x -= moveStep;
                        }
                    }
                }
                else if (game.takeKeyFlag(8192, false) ||
                            game.takeKeyFlag(64, false)) {
                    animState = 1;
                    if (game.gameState.plantWaiting == false) {
                        if (!GraphicsUtil.rectsOverlap(playerRect, rightBound))
                        {
                            // Keeps the right edge at least moveStep pixels inside the screen; for
                            // example, with width 32 on a 240 wide screen, x can grow only while x
                            // + 32 < 237.
                            if (playerRect.x + playerRect.width <
                                GameData.screenWidth - moveStep) {
                                playerRect.x += moveStep;
                            }
                        }
                    } else {
                        if (!GraphicsUtil.rectsOverlap(playerRect, rightBound)
                            &&
                            !GraphicsUtil.rectsOverlap(playerRect,
                                                       new IntQuad(
                                GameData.screenWidth - 16, 139, 16, 16))) {
                            if (playerRect.x + playerRect.width <
                                GameData.screenWidth - moveStep) {
                                playerRect.x += moveStep;
                            }
                        }
                    }

                    if (game.gameState.plantWaiting == true) {
                        if (GraphicsUtil.rectsOverlap(playerRect,
                                new IntQuad(GameData.screenWidth - 16, 139, 16,
                                            16))) {
                            game.showingText = true;
                            game.statusText = "发现" + plantNames[plantIndex];
                            game.setCaptions("收取", "放弃");
                        }
                    }
                }
            }
            if (game.resumedFromPause) {
                if (game.takeKeyFlag(1024, true) ||
                    game.takeKeyFlag(4, true)) {
                    // Adding 2 modulo 3 moves back one entry with wraparound: 0 becomes 2, and 2
                    // becomes 1.
                    game.menuIndex = (game.menuIndex + 2) % 3;
                }
                if (game.takeKeyFlag(16384, true) ||
                    game.takeKeyFlag(256, true)) {
                    // Moves forward one entry with wraparound: 2 becomes 0.
                    game.menuIndex = (game.menuIndex + 1) % 3;
                }
                if (game.takeKeyFlag(131072, true) ||
                    game.takeKeyFlag(4096, true) ||
                    game.takeKeyFlag(32, true)) {
                    switch (game.menuIndex) {
                    case 0:
                        game.resumedFromPause = false;
                        break;
                    case 1:
                        game.gameState.musicOn = !game.gameState.musicOn;
                        break;
                    case 2:
                        game.resumedFromPause = false;
                        game.menuIndex = 0;
                        // Clears pause and resets the menu cursor so a later pause starts at the
                        // first entry, then tells the caller to quit.
                        return 2;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Sets spriteImage to null first, so a failed load leaves no sheet, and frameWidth and
     * frameHeight keep their old values. The walking sheet is cut into 3 columns by 4 rows, and
     * the action sheet into 2 columns by 4 rows, with one row per animState.
     */
    private void loadSprites(byte mode) {
        spriteImage = null;
        try {
            if (mode == 1) {
                spriteImage = Image.createImage("/res/charMove.png");
                frameWidth = spriteImage.getWidth() / 3;
                frameHeight = spriteImage.getHeight() / 4;
            }
            if (mode == 2) {
                spriteImage = Image.createImage("/res/act.png");
                frameWidth = spriteImage.getWidth() / 2;
                frameHeight = spriteImage.getHeight() / 4;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void drawSprite() {
        if (mode == 1) {
            GraphicsUtil.drawClippedImage(game.frameGraphics, spriteImage,
                                          frameWidth *
                                          GameData.animFrames[animState][0][ (int) (game.tickCount % 12) / 4],
                                          frameHeight * animState,
                                          playerRect.x, playerRect.y,
                                          frameWidth,
                                          frameHeight);
        }
        if (mode == 2) {
            GraphicsUtil.drawClippedImage(game.frameGraphics, spriteImage,
                                          frameWidth *
                                          GameData.animFrames[animState][0][ (int) (game.tickCount % 8) / 4],
                                          frameHeight * animState,
                                          playerRect.x, playerRect.y,
                                          frameWidth,
                                          frameHeight);
            // Counts action frames drawn. On the eighth draw, the plant image is released and
            // walking mode is reloaded.
            frameCount++;
            if (frameCount == 8) {
                plantImage = null;
                setMode((byte) 1);
            }
        }
    }

    /**
     * Paints in layers: black clear, background, plant tile, player, day HUD, and then the pause
     * menu on top when it is open.
     */
    private void drawScene() {
        game.frameGraphics.setColor(0);
        game.frameGraphics.fillRect(0, 0, GameData.screenWidth,
                                    GameData.screenHeight);
        game.frameGraphics.drawImage(backgroundImage, 0, 0, 0);
        // The plant is drawn only while both its image is loaded and the game still marks it as
        // waiting, so it disappears after it is accepted.
        if (plantImage != null && game.gameState.plantWaiting == true) {
            // Copies a 16 by 16 tile from x = 16 of the plant image to the same spot that update()
            // treats as the plant's obstacle and trigger.
            GraphicsUtil.drawClippedImage(game.frameGraphics, plantImage, 16, 0,
                                          GameData.screenWidth - 16, 139, 16,
                                          16);
        }
        drawSprite();
        game.drawDayHud(game.frameGraphics, game.toolsImage, -1);
        if (game.resumedFromPause) {
            game.showMenu();
        }
    }

    /**
     * Draws even during a transition, but skips input then and returns 1 so the scene stays
     * active.
     */
    public final byte step() {
        drawScene();
        if (game.transitionMode == 0) {
            return update();
        }
        return 1;
    }
}
