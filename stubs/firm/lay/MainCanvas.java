package firm.lay;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the publisher's start/billing screen, which is not part of this project. It shows
 * a line of text and two choices and always answers unpaid: its config id is never -1, so
 * MainMidlet always shows it. Confirm (right soft key -22, or fire) gives state 1, start; back
 * (left soft key -21) gives state 2, quit. It never gives 3.
 */
public final class MainCanvas extends Canvas {
    public Config config;
    public String platform;
    public int state;
    private MainMidlet midlet;

    // The screen's record: id -1 would mean registered.
    public static final class Config {
        public int id;
    }

    public MainCanvas(MainMidlet midlet, int id, String gameId, String channelId, String feeId, boolean fullScreen) {
        this.midlet = midlet;
        this.config = new Config();
        this.config.id = id;
        setFullScreenMode(fullScreen);
    }

    public void show() {
        repaint();
    }

    // Called by MainMidlet just before it leaves this screen; nothing is held.
    public void resume() {
    }

    // Drawn inside the 128x116 game screen, which the game canvas later covers.
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Start screen", GameConfig.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
        g.drawString("(stand-in)", GameConfig.screenWidth / 2, 46, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Exit", 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Start", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -22 || getGameAction(keyCode) == FIRE) {
            this.state = 1;
        } else if (keyCode == -21) {
            this.state = 2;
        } else {
            return;
        }
        this.midlet.resumeApp();
    }
}
