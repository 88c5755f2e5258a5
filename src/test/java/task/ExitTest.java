/*
 * Chooses title menu item 6, then checks that the host replaces the MIDlet and that the game's
 * running flag is cleared.
 */
package task;

import static org.junit.Assert.assertFalse;

import harness.Phone;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        MenuJobsTest.splashThenTitle();
        MenuJobsTest.choose(6, MenuJobsTest.CONFIRM);
        Phone.waitUntil("the MIDlet destroyed", Phone::destroyed);
        assertFalse(MenuJobsTest.game.running);
    }
}
