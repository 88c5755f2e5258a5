/*
 * Builds a MainCanvas, fills in the device platform name, and routes lifecycle calls either to
 * GameMidlet or to the canvas. The static running flag decides whether startApp defers to the
 * superclass or shows the canvas, and resumeApp sets it after resuming the canvas.
 */
package firm.lay;

import javax.microedition.lcdui.Display;

public class MainMidlet extends GameMidlet {
    public static boolean running = false;
    public MainCanvas canvas;

    public MainMidlet() {
        this.canvas = new MainCanvas(this, 5, "1188", "1012", "1001", true);
        // running starts true only when the canvas config id is -1, so the first startApp then
        // skips showCanvas.
        if (this.canvas.config.id == -1) {
            running = true;
        } else {
            running = false;
        }
        try {
            this.canvas.platform = getAppProperty("microedition.platform");
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
        }
        // Fall back to a default platform name when none is provided
        if (this.canvas.platform == null || "".equals(this.canvas.platform)) {
            this.canvas.platform = "Nokia 7610";
        }
    }

    public final void showCanvas() {
        if (this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.show();
        }
    }

    public final void resumeApp() {
        // States 3 and 1 resume the canvas and restart the app, state 2 resumes the canvas and
        // then exits, and any other state does nothing.
        if (this.canvas.state == 3 || this.canvas.state == 1) {
            try {
                this.canvas.resume();
                super.startApp();
                running = true;
                return;
            } catch (Exception e) {
                Exception e2 = e;
                e.printStackTrace();
                return;
            }
        } else if (this.canvas.state == 2) {
            this.canvas.resume();
            exitApp();
        }
    }

    public void pauseApp() {
    }

    public void startApp() {
        try {
            if (running) {
                super.startApp();
                return;
            }
            showCanvas();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        // destroyApp is empty here, so exiting amounts to notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
