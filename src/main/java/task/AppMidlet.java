/*
 * Shows the GameCanvas as the current display and ties the MIDlet lifecycle to it: the first start
 * launches its thread, later starts and pauses become show/hide notifications.
 */
package task;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
	public GameCanvas game;
	public boolean firstStart = true; 
	public volatile boolean paused = false; 

	public AppMidlet() {
		this.game = new GameCanvas(this);
	}

	public void destroyApp(boolean unconditional) {
		this.game.stopThread();
	}

	public final void quit() {
		if (this.game != null && this.game.pageManager != null) {
			this.game.pageManager.dispose();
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
		// The thread is started only on the first call; later resumes only re-show the canvas.
		if (this.firstStart) {
			this.game.startThread();
			this.firstStart = false;
			return;
		}
		this.game.showNotify(); 
	}
}
