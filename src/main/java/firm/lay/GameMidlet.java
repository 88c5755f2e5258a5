package firm.lay;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it builds the GameCanvas, shows it and starts its thread on the first
 * start. The canvas reads paused to skip frames, and calls stopGame once its loop has ended.
 */
public class GameMidlet extends MIDlet {
    public GameCanvas game;
    public boolean firstStart = true;
    public volatile boolean paused = false;

    public GameMidlet() {
        this.game = new GameCanvas(this);
    }

    public void destroyApp(boolean unconditional) {
        this.game.stopThread();
    }

    /**
     * Called by GameCanvas.run after the loop ends (screen code 5): stops the music and ends the
     * MIDlet.
     */
    public final void stopGame() {
        if (this.game != null && this.game.soundPlayer != null) {
            this.game.soundPlayer.stop();
        }
        destroyApp(false);
        notifyDestroyed();
    }

    public void pauseApp() {
        this.game.hideNotify();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.game);
        this.paused = false;
        // Only the first start launches the thread; later starts resume the canvas instead.
        if (this.firstStart) {
            this.game.startThread();
            this.firstStart = false;
            return;
        }
        this.game.showNotify();
    }
}
