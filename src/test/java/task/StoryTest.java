/*
 * Plays chapter 1 of the story on the MIDlet that MenuJobsTest starts, using its helpers for the
 * title, the farm and the keys. A test reaches the story either through newStory, which goes
 * through character creation with its default choices, or through pendingStory, which packs a save
 * with the story pending and continues it. turn presses only once the page is fully typed and no
 * effect runs, nextEntry turns pages until the entry number changes, and menu opens the story menu
 * on an item. Each test leaves through the farm or the title so the next reset finds the title.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static task.MenuJobsTest.BACK;
import static task.MenuJobsTest.CONFIRM;
import static task.MenuJobsTest.DOWN;
import static task.MenuJobsTest.FIRE;
import static task.MenuJobsTest.LEFT;
import static task.MenuJobsTest.UP;
import static task.MenuJobsTest.choose;
import static task.MenuJobsTest.farmToTitle;
import static task.MenuJobsTest.storyToTitle;
import static task.MenuJobsTest.waitForScene;
import static task.MenuJobsTest.waitForTitle;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chapter 1 of the story, entered from the title as a player does; each test starts and ends on the title. */
public class StoryTest {
    static GameCanvas game;

    @BeforeClass
    public static void title() {
        MenuJobsTest.splashThenTitle();
        game = MenuJobsTest.game;
    }

    @Before
    public void noSave() {
        MenuJobsTest.reset();
    }

    /** A new game: title, character creation, then the story. */
    static StoryScreen newStory() {
        choose(0, CONFIRM);
        waitForScene(11);
        Phone.press(CONFIRM);
        waitForScene(3);
        return game.loadScreen;
    }

    /** A saved game whose story is pending at entry 1, continued from the title. */
    static StoryScreen pendingStory() {
        game.gameState.storyPending = true;
        // The intro is marked done, so menu and turn do not wait on it.
        game.gameState.introPending = false;
        game.gameState.packData();
        choose(1, CONFIRM);
        waitForScene(3);
        return game.loadScreen;
    }

    /** Waits until the page is typed out and the story takes keys, then presses the key. */
    static void turn(int key) {
        StoryScreen story = game.loadScreen;
        Phone.waitUntil("the page typed out", () -> story.lineDone && story.charPhase == 0 && !story.effectStarted);
        Phone.press(key);
    }

    /** Turns the pages of the current entry until the story moves on to the next. */
    static void nextEntry(int key) {
        StoryScreen story = game.loadScreen;
        int entry = game.gameState.entry;
        // At most ten pages; after each press the loop waits until the page or the entry has
        // moved, so no press is sent before the previous one was taken.
        for (int i = 0; i < 10 && game.gameState.entry == entry; i++) {
            int page = story.scrollOffset;
            turn(key);
            Phone.waitUntil("the key taken", () -> story.scrollOffset != page || game.gameState.entry != entry);
        }
    }

    static void waitForEntry(int entry) {
        Phone.waitUntil("entry " + entry, () -> game.gameState.entry == entry);
    }

    /** Opens the story menu, moves up to the item and chooses it. */
    static void menu(int item) {
        StoryScreen story = game.loadScreen;
        Phone.waitUntil("the story's keys", () -> !game.gameState.introPending && !story.effectStarted);
        Phone.press(BACK);
        // From item 0, up wraps to 3, then 2, then 1, so four presses reach any item.
        for (int i = 0; i < 4 && game.loadScreen.menuIndex != item; i++)
            Phone.press(UP);
        Phone.press(CONFIRM);
    }

    @Test
    public void newGameTypesChapterOneAndItsEndReachesTheFarm() {
        GameSave state = game.gameState;
        // A long name makes the greeting wrap to more than three rows, so it fills more than one
        // page.
        String name = "Annabel Lee of the Kingdom by the Sea and the Maiden Who Lived With No Other Thought";
        state.playerName = name;
        StoryScreen story = newStory();
        assertEquals(1, game.pageManager.currentTrack);
        Phone.waitUntil("the blast intro played", () -> !state.introPending);
        assertEquals(5, story.blastX);
        Phone.waitUntil("the portrait in place", () -> story.charPhase == 0);
        assertEquals(1, state.entry);
        assertEquals("早上好，" + name + "。", story.currentText);
        assertTrue(story.wrappedLines.size() > 3);
        assertFalse(story.lineDone);
        // Fire while the page is typing finishes it at once, with the row at 2.
        Phone.press(FIRE);
        assertTrue(story.lineDone);
        assertEquals(2, story.lineRow);
        // '5' then turns the page: the view starts at wrapped row 3, the text types again and the
        // entry stays 1.
        Phone.press('5');
        assertEquals(3, story.scrollOffset);
        assertFalse(story.lineDone);
        assertEquals(1, state.entry);

        nextEntry(DOWN);
        assertEquals(2, state.entry);
        assertEquals("这是花园，去田里看看。", story.currentText);
        // On entry 2 a single '8' moves on, and by entry 3 the difficulty is 2.
        turn('8');
        waitForEntry(3);
        assertEquals(2, state.difficulty);
        turn(FIRE);
        // Fire on entry 3 ends the chapter: the farm opens and the save is written at entry 3 with
        // nothing pending.
        waitForScene(6);
        GameSave saved = new GameSave(game);
        assertTrue(saved.hasSaveData);
        assertFalse(saved.storyPending);
        assertFalse(saved.introPending);
        assertEquals(3, saved.entry);
        farmToTitle();
    }

    @Test
    public void theExitQuestionSavesOnYesOnlyAndContinueResumesThere() {
        pendingStory();
        turn(FIRE);
        waitForEntry(2);
        // Item 3 asks whether to save before leaving; confirm answers yes and stores entry 2.
        menu(3);
        assertEquals("退出前是否存档?", game.statusText);
        Phone.press(CONFIRM);
        waitForTitle();
        assertEquals(2, new GameSave(game).entry);

        choose(1, CONFIRM);
        waitForScene(3);
        assertEquals(2, game.gameState.entry);
        assertEquals("这是花园，去田里看看。", game.loadScreen.currentText);
        turn(FIRE);
        waitForEntry(3);
        menu(3);
        // At entry 3, back answers no, so the stored entry is still 2.
        Phone.press(BACK);
        waitForTitle();
        assertEquals(2, new GameSave(game).entry);
    }

    @Test
    public void theMenuSetsTheSoundAndSavesAndStarSkipsToTheFarm() {
        StoryScreen story = pendingStory();
        MusicPlayer music = game.pageManager;
        turn(FIRE);
        waitForEntry(2);
        menu(1);
        // Item 1 opens the sound panel; left turns the music off and '6' turns it on again, now
        // playing the story's track 1.
        assertTrue(story.soundPanelOpen);
        Phone.press(LEFT);
        assertFalse(game.gameState.musicOn);
        Phone.pause(300);
        assertEquals(-1, music.currentTrack);
        Phone.press('6');
        assertTrue(game.gameState.musicOn);
        assertTrue(music.isPlaying((byte) 1));
        Phone.press(BACK);
        assertFalse(story.soundPanelOpen);
        // Down moves to item 2, which saves at entry 2 and shows the done message; confirm
        // dismisses it, and two up presses return to item 0, which closes the menu.
        Phone.press(DOWN);
        Phone.press(CONFIRM);
        assertEquals("存档完毕", game.statusText);
        assertEquals(2, new GameSave(game).entry);
        Phone.press(CONFIRM);
        Phone.press(UP);
        Phone.press(UP);
        Phone.press(CONFIRM);
        Phone.waitUntil("the menu closed", () -> !story.menuOpen);

        turn(FIRE);
        waitForEntry(3);
        Phone.waitUntil("the portrait in place", () -> story.charPhase == 0 && !story.effectStarted);
        // '*' skips the rest of the chapter to the farm and saves at entry 3 with the story no
        // longer pending.
        Phone.press('*');
        waitForScene(6);
        GameSave saved = new GameSave(game);
        assertFalse(saved.storyPending);
        assertEquals(3, saved.entry);
        farmToTitle();
    }
}
