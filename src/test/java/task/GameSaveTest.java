/*
 * Writes chosen values into the save in memory, packs them and reads them back through a new
 * GameSave. It then checks that packing a new game leaves no save data.
 */
package task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Test;

public class GameSaveTest {

    @Test
    public void whatIsPackedIsReadBackAndANewGameLeavesNoSave() {
        oath midlet = (oath) Phone.start("task.oath");
        Phone.waitUntil("the start screen", () -> Phone.current() instanceof StartScreen);
        // Key code -6 leaves the start screen for the title (scene 2).
        Phone.press(-6);
        Phone.waitUntil("the title", () -> midlet.game.currentScene == 2);
        GameSave save = midlet.game.gameState;
        assertFalse(save.hasSaveData);
        save.day = 42;
        save.spiritStones = 77;
        save.soil[6][10] = 3;
        save.seedCounts[5][1] = 9;
        save.musicOn = false;
        save.playerName = "Ann";
        save.storyPending = true;
        save.packData();

        GameSave read = new GameSave(midlet.game);
        assertTrue(read.hasSaveData);
        assertEquals(42, read.day);
        assertEquals(77, read.spiritStones);
        assertEquals(3, read.soil[6][10]);
        // Only entry 1 is set; entry 0 is expected to read back as 6.
        assertArrayEquals(new int[] {6, 9}, read.seedCounts[5]);
        assertFalse(read.musicOn);
        assertEquals("Ann", read.playerName);

        read.newGame();
        read.packData();
        assertFalse(read.hasSaveData);
        // A fresh read confirms that the stored record, not just this object, holds no save.
        assertFalse(new GameSave(midlet.game).hasSaveData);
    }
}
