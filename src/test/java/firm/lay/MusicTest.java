/*
 * Checks that the music follows the canvas's visibility: it starts the title through MenuJobsTest,
 * shows a Form in place of the canvas, expects the MIDlet's paused flag and no track playing, then
 * shows the canvas again and waits for track 0.
 */
package firm.lay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The music job's last rule; the title's, the story's and the farm's tracks are checked where those jobs are tested. */
public class MusicTest {

    @Test
    public void hidingTheCanvasStopsTheMusicAndShowingItPlaysItAgain() {
        // Starts a new MIDlet even if another test class already ran one, so the shared game field
        // is refreshed.
        MenuJobsTest.splashThenTitle();
        GameCanvas game = MenuJobsTest.game;
        assertTrue(game.soundPlayer.isPlaying((byte) 0));
        Display.getDisplay(MenuJobsTest.midlet).setCurrent(new Form(""));
        Phone.waitUntil("the canvas hidden", () -> MenuJobsTest.midlet.paused);
        // The pause lets the stop take effect before the track is checked.
        Phone.pause(300);
        assertEquals(-1, game.soundPlayer.currentTrack);
        assertFalse(game.soundPlayer.isPlaying((byte) 0));
        Display.getDisplay(MenuJobsTest.midlet).setCurrent(game);
        Phone.waitUntil("the title music again", () -> game.soundPlayer.isPlaying((byte) 0));
    }
}
