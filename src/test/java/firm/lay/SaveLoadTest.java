/*
 * Shows that the title's exit item destroys the MIDlet and stops the canvas, and that a save
 * written before survives: MicroEmulator starts the MIDlet again with its record store, the title
 * opens on continue, and continuing restores the saved story and turn.
 */
package firm.lay;

import static firm.lay.MenuJobsTest.CONFIRM;
import static firm.lay.MenuJobsTest.choose;
import static firm.lay.MenuJobsTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import harness.Phone;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The title's exit, and a save that outlives it: the emulator keeps its record store and starts the program anew. */
public class SaveLoadTest {

    @Test
    public void exitEndsTheProgramAndTheNextStartContinuesTheSavedStory() {
        MenuJobsTest.splashThenTitle();
        GameCanvas first = MenuJobsTest.game;
        first.gameState.storyPending = true;
        first.gameState.chapterIndex = 2;
        first.gameState.turn = 7;
        first.gameState.save();
        // Item 6 is the title's exit.
        choose(6, CONFIRM);
        Phone.waitUntil("the MIDlet destroyed", Phone::destroyed);
        assertFalse(first.running);

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.midlet = MIDletBridge.getCurrentMIDlet();
        MenuJobsTest.startScreenToTitle();
        GameCanvas game = MenuJobsTest.game;
        assertNotSame(first, game);
        // With a save present the title's cursor starts on continue (item 1), so a bare CONFIRM
        // resumes it.
        assertEquals(1, game.mainMenu.selectedItem);
        Phone.press(CONFIRM);
        waitForScreen(3);
        assertEquals(7, game.gameState.turn);
        assertEquals("这是花园，去田里看看。", game.chapterMenu.dialogText);
    }
}
