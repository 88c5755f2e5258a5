/*
 * Starts the MIDlet on its start screen and checks both keys: -22 leads to the game canvas on the
 * title, -21 destroys the MIDlet.
 */
package firm.lay;

import static org.junit.Assert.assertFalse;

import harness.Phone;

import org.junit.Test;

public class StartTest {

    @Test
    public void confirmEntersTheTitle() {
        MainMidlet midlet = (MainMidlet) Phone.start("firm.lay.MainMidlet");
        Phone.waitUntil("the publisher's start screen", () -> Phone.current() instanceof MainCanvas);
        Phone.press(-22);
        Phone.waitUntil("the game canvas on the title", () -> Phone.current() == midlet.game && midlet.game.currentScreen == 2);
        assertFalse(Phone.destroyed());
    }

    @Test
    public void backQuits() {
        Phone.start("firm.lay.MainMidlet");
        Phone.waitUntil("the publisher's start screen", () -> Phone.current() instanceof MainCanvas);
        Phone.press(-21);
        Phone.waitUntil("the MIDlet destroyed", Phone::destroyed);
    }
}
