package firm.lay;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character creation (screen 11): three rows of five choices, kept in gameState.traits. Up and
 * down pick the row, left and right change its choice; row 1 is the race, shown by name between
 * two arrows. Confirm marks the story pending and saves, then goes to the story (3); back returns
 * to the title (2).
 */
public final class RaceSelectScreen {
    public GameCanvas game;
    public Image backgroundImage;
    // Three 56x13 row labels stacked; the selected row's label is drawn.
    public Image menuImage;
    // 0 choosing, 1 confirmed: the next update leaves for the story.
    public byte state;
    public int cursor;
    // Top of each row: its label, then its choices 15 px lower.
    public int[] rowY = {0, 32, 64};
    public String[] raceNames = {"河德人", "沃尔特人", "阿布鲁人", "根特人", "特里姆人"};

    public RaceSelectScreen(GameCanvas game) {
        this.game = game;
        try {
            this.backgroundImage = Image.createImage("/res/creatBG.png");
            this.menuImage = Image.createImage("/res/creatmenu.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dispose() {
        this.backgroundImage = null;
        this.menuImage = null;
        System.gc();
    }

    private byte handleInput() {
        switch (this.state) {
            case 0:
                if (this.game.checkKey(262144, true)) {
                    return 2;
                }
                if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                    this.game.setSoftKeys("", "");
                    this.game.gameState.storyPending = true;
                    this.game.gameState.save();
                    this.state = 1;
                    return 1;
                }
                if (this.game.checkKey(1024, true) || this.game.checkKey(4, true)) {
                    // Adding 2 mod 3 steps back one row, so 0 wraps to 2.
                    this.cursor = (this.cursor + 2) % 3;
                }
                if (this.game.checkKey(16384, true) || this.game.checkKey(256, true)) {
                    this.cursor = (this.cursor + 1) % 3;
                }
                if (this.game.checkKey(2048, true) || this.game.checkKey(16, true)) {
                    this.game.gameState.traits[this.cursor] = (this.game.gameState.traits[this.cursor] + 4) % 5;
                }
                if (this.game.checkKey(8192, true) || this.game.checkKey(64, true)) {
                    this.game.gameState.traits[this.cursor] = (this.game.gameState.traits[this.cursor] + 1) % 5;
                }
                break;
            case 1:
                return 3;
            default:
                break;
        }
        return 1;
    }

    /**
     * Draws, then reads the keys, so a frame shows the choices from before this frame's input.
     */
    public final byte update() {
        if (this.state == 0) {
            Graphics g = this.game.bufferGraphics;
            this.game.setSoftKeys("确定", "返回");
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(this.backgroundImage, 0, 0, 0);
            DrawUtil.drawRegion(g, this.menuImage, 0, 13 * this.cursor, (GameConfig.screenWidth - 56) / 2, this.rowY[this.cursor], 56, 13);
            // Rows 0 and 2 frame their choice among five 16 px boxes 20 px apart: choice 2 is at
            // x 56.
            g.setColor(16570300);
            g.drawRect(this.game.gameState.traits[0] * 20 + 16, this.rowY[0] + 15, 16, 16);
            g.drawRect(this.game.gameState.traits[2] * 20 + 16, this.rowY[2] + 15, 16, 16);
            int nameY = this.rowY[1] + 15 + (16 - GameConfig.fontHeight) / 2;
            g.setColor(16777215);
            g.drawString(this.raceNames[this.game.gameState.traits[1]], GameConfig.screenWidth >> 1, nameY, 17);
            // The arrows move one pixel apart and back every three frames.
            int shift = (int) (this.game.frameCount % 6L) / 3;
            g.setColor(255, 0, 0);
            g.drawString("<", 4 + shift, nameY, 20);
            g.drawString(">", GameConfig.screenWidth - 4 - shift, nameY, 24);
        }
        return this.handleInput();
    }
}
