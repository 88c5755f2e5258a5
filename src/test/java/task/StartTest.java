/*
 * Starts the MIDlet on its start screen and checks its two soft keys: confirm (-6) shows the game
 * canvas on the title, screen 2, and back (-7) destroys the MIDlet.
 */
package task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Test;

public class StartTest {

    @Test
    public void confirmEntersTheTitle() {
        oath midlet = (oath) Phone.start("task.oath");
        Phone.waitUntil("the publisher's start screen", () -> Phone.current() instanceof StartScreen);
        Phone.press(-6);
        Phone.waitUntil("the game canvas on the title", () -> Phone.current() == midlet.game && midlet.game.currentScene == 2);
        // Entering the title leaves the MIDlet running.
        assertFalse(Phone.destroyed());
    }

    @Test
    public void backQuits() {
        Phone.start("task.oath");
        Phone.waitUntil("the publisher's start screen", () -> Phone.current() instanceof StartScreen);
        Phone.press(-7);
        Phone.waitUntil("the MIDlet destroyed", Phone::destroyed);
    }
}
