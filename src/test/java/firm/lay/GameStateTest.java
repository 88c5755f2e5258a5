/*
 * Starts the MIDlet through the Phone harness and presses key -22 on the start screen to reach the
 * title, screen 2, where no save exists yet. It then changes a few fields, saves, and builds a
 * fresh GameState to check that they read back. Finally, after resetData and another save, both
 * the object and a new read must report no save.
 */
package firm.lay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Test;

public class GameStateTest {

    @Test
    public void whatIsSavedIsReadBackAndANewGameLeavesNoSave() {
        MainMidlet midlet = (MainMidlet) Phone.start("firm.lay.MainMidlet");
        Phone.waitUntil("the start screen", () -> Phone.current() instanceof MainCanvas);
        Phone.press(-22);
        Phone.waitUntil("the title", () -> midlet.game.currentScreen == 2);
        GameState state = midlet.game.gameState;
        assertFalse(state.hasSave);
        state.turn = 42;
        state.spiritStones = 77;
        state.cellState[3][3] = 3;
        state.seedCounts[5][1] = 9;
        state.playMusic = false;
        state.characterName = "Ann";
        state.storyPending = true;
        state.save();

        GameState read = new GameState(midlet.game);
        assertTrue(read.hasSave);
        assertEquals(42, read.turn);
        assertEquals(77, read.spiritStones);
        assertEquals(3, read.cellState[3][3]);
        // Only the count 9 was set; the 6 in the first cell must come through the round trip
        // unchanged.
        assertArrayEquals(new int[] {6, 9}, read.seedCounts[5]);
        assertFalse(read.playMusic);
        assertEquals("Ann", read.characterName);

        // hasSave is checked on the object itself and on a new read, so the stored record must
        // show it false as well.
        read.resetData();
        read.save();
        assertFalse(read.hasSave);
        assertFalse(new GameState(midlet.game).hasSave);
    }
}
