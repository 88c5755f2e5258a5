package task;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the publisher's start/billing screen, which is not part of this project. It shows
 * a line of text and two choices and always answers unpaid: its record (SaveData) never holds -1,
 * so oath always shows it. Confirm (left soft key or fire) gives state 1, start; back (right soft
 * key) gives state 2, quit. It never gives 3.
 */
public final class StartScreen extends Canvas {
    public SaveData save;
    public String platform;
    public int state;
    public int startIndex;
    private oath midlet;

    public StartScreen(oath midlet, int startIndex, String gameId, String channelId, String feeId, boolean fullScreen) {
        this.midlet = midlet;
        this.startIndex = startIndex;
        this.save = new SaveData(this);
        setFullScreenMode(fullScreen);
    }

    public void show() {
        repaint();
    }

    // Called by oath just before it leaves this screen; nothing is held.
    public void init() {
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Start screen (stand-in)", GameData.screenWidth / 2, GameData.screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Start", 2, GameData.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Exit", GameData.screenWidth - 2, GameData.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -22 || keyCode == 22 || getGameAction(keyCode) == FIRE) {
            this.state = 1;
        } else if (keyCode == -7 || keyCode == -21 || keyCode == 21) {
            this.state = 2;
        } else {
            return;
        }
        this.midlet.startGame();
    }
}
