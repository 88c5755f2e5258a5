package firm.lay;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The hill (screen 10), entered from the farm. While plantWaiting is set a wild plant waits
 * at plantRect; walking into it offers to take it, which adds one to a random food's stock. The
 * bottom edge is blocked except for a gap holding exitRect, which leads back to the farm. update
 * returns 1 to stay, 6 when leaving through exitRect and 2 from the pause menu.
 */
public final class PlantSearchScene {
    public GameCanvas game;
    public int frameWidth;
    public int frameHeight;
    // Facing and sprite row: 0 up, 1 right, 2 down, 3 left.
    public byte facing;
    // Frames drawn of the take action; it ends at 8.
    public int actionFrames;
    public int plantIndex = 0;
    public Image backgroundImage;
    public Image spriteImage;
    public Image plantImage;
    public int startX;
    public int startY;
    public String[] plantNames = new String[] {"幸福之羽", "露水草", "饭团", "龙焰", "蟠桃", "黑葡萄"};
    public Random random = new Random();
    public Rect playerRect;
    public Rect leftBound;
    public Rect rightBound;
    public Rect exitRect;
    public Rect plantRect;
    // 1 walking, 2 taking the plant.
    private byte mode = 0;
    public int moveStep = 3;

    public PlantSearchScene(GameCanvas game) {
        this.game = game;
        this.facing = this.game.initialScreen;
        this.startX = this.game.cursorX;
        this.startY = this.game.cursorY;
        // abs of a remainder by 6 gives 0..5, one index per food.
        this.plantIndex = Math.abs(this.random.nextInt() % 6);
        try {
            this.backgroundImage = Image.createImage("/res/hill.png");
            // Every plant uses the same sheet, as on the farm.
            this.plantImage = Image.createImage("/res/plant0.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Loads the walking sheet, whose frame size the player rectangle takes.
        this.setMode((byte) 1);
        this.playerRect = new Rect(this.startX, this.startY, this.frameWidth, this.frameHeight);
        // The bottom 47 px are blocked left of x 24 and right of x 67; the exit lies in the gap.
        this.leftBound = new Rect(0, GameConfig.screenHeight - 47, 24, 47);
        this.rightBound = new Rect(67, GameConfig.screenHeight - 47, GameConfig.screenWidth - 67, 47);
        this.exitRect = new Rect(30, GameConfig.screenHeight - 32, 31, 32);
        this.plantRect = new Rect(GameConfig.screenWidth - 16, GameConfig.screenHeight - 69, 16, 16);
    }

    private void setMode(byte newMode) {
        this.mode = newMode;
        this.loadSprite(this.mode);
    }

    public final void dispose() {
        this.backgroundImage = null;
        this.spriteImage = null;
        this.plantImage = null;
        System.gc();
    }

    private byte handleInput() {
        if (this.game.hasMessage) {
            if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                // Taking the plant adds one to that food's stock and plays the take action; the
                // plant is gone until the next one grows.
                this.game.gameState.foodCounts[this.plantIndex][0]++;
                this.setMode((byte) 2);
                this.game.gameState.plantWaiting = false;
                this.game.hasMessage = false;
                this.game.setSoftKeys("", "");
            }
            if (this.game.checkKey(262144, true)) {
                this.game.hasMessage = false;
                this.game.setSoftKeys("", "");
            }
        } else {
            if (this.game.checkKey(262144, true)) {
                this.game.dayFrozen = !this.game.dayFrozen;
            }
            if (!this.game.dayFrozen && this.mode == 1) {
                if (this.game.checkKey(1024, false) || this.game.checkKey(4, false)) {
                    this.facing = 0;
                    if (this.playerRect.y > this.moveStep) {
                        this.playerRect.y -= this.moveStep;
                    }
                } else if (this.game.checkKey(16384, false) || this.game.checkKey(256, false)) {
                    this.facing = 2;
                    // The plant, while there, blocks the way like the two bounds.
                    if (!DrawUtil.intersects(this.playerRect, this.leftBound) && !DrawUtil.intersects(this.playerRect, this.rightBound)
                            && !(this.game.gameState.plantWaiting && DrawUtil.intersects(this.playerRect, this.plantRect))) {
                        this.playerRect.y += this.moveStep;
                    }
                    if (DrawUtil.intersects(this.playerRect, this.exitRect)) {
                        // Back on the farm at row 5, column 7, just above the hill exit, facing up.
                        this.game.cursorX = 5;
                        this.game.cursorY = 7;
                        this.game.initialScreen = 0;
                        return 6;
                    }
                    this.findPlant();
                } else if (this.game.checkKey(2048, false) || this.game.checkKey(16, false)) {
                    this.facing = 3;
                    if (!DrawUtil.intersects(this.playerRect, this.leftBound) && this.playerRect.x > this.moveStep) {
                        this.playerRect.x -= this.moveStep;
                    }
                } else if (this.game.checkKey(8192, false) || this.game.checkKey(64, false)) {
                    this.facing = 1;
                    if (!DrawUtil.intersects(this.playerRect, this.rightBound)
                            && !(this.game.gameState.plantWaiting && DrawUtil.intersects(this.playerRect, this.plantRect))
                            && this.playerRect.x + this.playerRect.width < GameConfig.screenWidth - this.moveStep) {
                        this.playerRect.x += this.moveStep;
                    }
                    this.findPlant();
                }
            }
            if (this.game.dayFrozen) {
                if (this.game.checkKey(1024, true) || this.game.checkKey(4, true)) {
                    // Adding 2 mod 3 steps back one entry, so 0 wraps to 2.
                    this.game.menuIndex = (this.game.menuIndex + 2) % 3;
                }
                if (this.game.checkKey(16384, true) || this.game.checkKey(256, true)) {
                    this.game.menuIndex = (this.game.menuIndex + 1) % 3;
                }
                if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                    // 0 resumes, 1 turns the sound on or off, 2 leaves for the title.
                    switch (this.game.menuIndex) {
                        case 0:
                            this.game.dayFrozen = false;
                            break;
                        case 1:
                            this.game.gameState.playMusic = !this.game.gameState.playMusic;
                            break;
                        case 2:
                            this.game.dayFrozen = false;
                            this.game.menuIndex = 0;
                            return 2;
                        default:
                            break;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Touching the waiting plant opens the prompt that handleInput answers.
     */
    private void findPlant() {
        if (this.game.gameState.plantWaiting && DrawUtil.intersects(this.playerRect, this.plantRect)) {
            this.game.hasMessage = true;
            this.game.message = "发现" + this.plantNames[this.plantIndex];
            this.game.setSoftKeys("收取", "放弃");
        }
    }

    /**
     * charMove.png is 3 frames by 4 rows and act.png 2 frames by 4 rows; the row is the facing.
     */
    private void loadSprite(byte newMode) {
        this.spriteImage = null;
        try {
            if (newMode == 1) {
                this.spriteImage = Image.createImage("/res/charMove.png");
                this.frameWidth = this.spriteImage.getWidth() / 3;
                this.frameHeight = this.spriteImage.getHeight() / 4;
            }
            if (newMode == 2) {
                this.spriteImage = Image.createImage("/res/act.png");
                this.frameWidth = this.spriteImage.getWidth() / 2;
                this.frameHeight = this.spriteImage.getHeight() / 4;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void drawPlayer() {
        if (this.mode == 1) {
            DrawUtil.drawRegion(this.game.bufferGraphics, this.spriteImage, this.frameWidth * GameConfig.slotTable[this.facing][0][(int) (this.game.frameCount % 12L) / 4],
                    this.frameHeight * this.facing, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
        }
        if (this.mode == 2) {
            DrawUtil.drawRegion(this.game.bufferGraphics, this.spriteImage, this.frameWidth * GameConfig.slotTable[this.facing][0][(int) (this.game.frameCount % 8L) / 4],
                    this.frameHeight * this.facing, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
            this.actionFrames++;
            // After 8 frames the plant is gone and walking resumes.
            if (this.actionFrames == 8) {
                this.plantImage = null;
                this.setMode((byte) 1);
            }
        }
    }

    private void render() {
        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.game.bufferGraphics.drawImage(this.backgroundImage, 0, 0, 0);
        if (this.plantImage != null && this.game.gameState.plantWaiting) {
            // The second 16 px frame of the sheet, the ripe plant.
            DrawUtil.drawRegion(this.game.bufferGraphics, this.plantImage, 16, 0, this.plantRect.x, this.plantRect.y, 16, 16);
        }
        this.drawPlayer();
        this.game.drawHeader(this.game.bufferGraphics, this.game.toolsImage, -1);
        if (this.game.dayFrozen) {
            this.game.drawPauseMenu();
        }
    }

    /**
     * Draws every frame; keys are read only while no transition runs.
     */
    public final byte update() {
        this.render();
        if (this.game.transitionState == 0) {
            return this.handleInput();
        }
        return 1;
    }
}
