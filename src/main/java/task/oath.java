/*
 * Builds a StartScreen when constructed and uses its save index to choose the start path. If there
 * is no save, startApp starts the game canvas directly; otherwise it shows the start menu, and
 * startGame later acts on the menu's state.
 */
package task;

import javax.microedition.lcdui.Display;

public class oath extends AppMidlet {  
	  public static boolean demoMode;
	  public StartScreen engine;

	  public oath()
	  {
	    this.engine = new StartScreen(this, 5, "1198", "1012", "1001", true);

	    // A savedIndex of -1 sets demoMode, which sends startApp straight to the game.
	    if (this.engine.save.savedIndex == -1) {
	      demoMode = true;
	    }
	    else {
	      demoMode = false;
	    }
	    try
	    {
	      this.engine.platform = getAppProperty("microedition.platform");
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    // A null or empty platform property falls back to a fixed name.
	    if ((this.engine.platform == null) || (this.engine.platform.length() == 0)) this.engine.platform = "Nokia 7610";
	  }

	  public final void showMenu() {
	    if (this.engine != null) {
	      Display.getDisplay(this).setCurrent(this.engine);
	      this.engine.show();
	    }
	  }

	  public void startApp() {
	    try {
	      if (demoMode)
	      {
	        super.startApp();
	      }
	      else showMenu();
	    }
	    catch (Exception localException)
	    {
	    }
	  }

	  public void destroyApp(boolean paramBoolean)
	  {
	  }

	  public final void startGame()
	  {
	    // States 1 and 3 initialise the menu and start the game. State 2 initialises it and exits.
	    if ((this.engine.state == 3) || (this.engine.state == 1))
	      try {
	        this.engine.init();
	        super.startApp();
	        demoMode = true;
	      } catch (Exception e) {
	        e.printStackTrace();
	      } else if (this.engine.state == 2) {
	        this.engine.init();
	        quit2();
	      }
	  }

	  public void pauseApp()
	  {
	  }

	  /**
	   * Unlike quit, this does not dispose the page manager, and the overridden destroyApp here
	   * does nothing.
	   */
	  public final void quit2() {
	    destroyApp(false);
	    notifyDestroyed();
	  }
	}
