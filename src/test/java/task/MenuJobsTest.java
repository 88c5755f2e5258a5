/*
 * Plays the title menu of one running MIDlet through the Phone harness's key presses and checks
 * each item's job: new game with or without a save, continue into the farm or a pending story, the
 * encyclopedia, about, help and settings, and the title music. splashThenTitle starts the MIDlet
 * once per class and takes it from the start screen through the splash. Before every test, reset
 * waits for the title menu, deletes the GAME_SAVE record store and resets the shared GameSave.
 * StoryTest and MusicTest also use the static helpers, and since the MIDlet is shared, a test that
 * leaves the title must return to it so the next test's reset finds it.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's jobs, played through one running MIDlet; each test starts and ends on the title. */
public class MenuJobsTest {
    /**
     * Key codes as the harness delivers them: the soft keys -6 and -7, arrows -1 to -4 and fire
     * -5; digit keys are sent as their character codes, such as '8', and the game maps them
     * itself.
     */
    static final int CONFIRM = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static oath midlet;
    static GameCanvas game;

    @BeforeClass
    public static void splashThenTitle() {
        midlet = (oath) Phone.start("task.oath");
        Phone.waitUntil("the start screen", () -> Phone.current() instanceof StartScreen);
        Phone.press(CONFIRM);
        game = midlet.game;
        // Waits for the splash in mode 7 with its image loaded and its wait timer run out, so the
        // FIRE press reaches a splash that takes keys.
        Phone.waitUntil("the splash's prompt", () -> Phone.current() == game && game.currentScene == 2
                && game.titleScreen.mode == 7 && game.titleScreen.bgImage != null && game.titleScreen.waitTimer == 0);
        Phone.press(FIRE);
        waitForTitle();
    }

    @Before
    public void noSave() {
        reset();
    }

    /** No save, sound on, the title ready for keys. */
    static void reset() {
        waitForTitle();
        try {
            // Removes the stored save; when no store exists yet the exception is ignored, so reset
            // also works before the first save is written.
            RecordStore.deleteRecordStore("GAME_SAVE");
        } catch (Exception e) {
            // none yet
        }
        // The in-memory state is reset too, with sound on and an empty name, so values a previous
        // test changed do not reach a later packData or greeting.
        game.gameState.newGame();
        game.gameState.musicOn = true;
        game.gameState.playerName = "";
    }

    static void waitForTitle() {
        // The menu takes keys only in mode 5 with its image loaded, no transition or delay timer
        // running and no text box open; a press sent earlier could land on a screen still
        // animating.
        Phone.waitUntil("the title menu", () -> game.currentScene == 2 && game.titleScreen.mode == 5
                && game.titleScreen.startImage != null && game.transitionMode == 0
                && game.titleScreen.delayTimer == 0 && !game.showingText);
    }

    /** Moves down the menu to the item, then presses the key that chooses it. */
    static void choose(int item, int key) {
        // Seven presses cover a full turn of the wrapping seven-item menu; the assert then fails
        // if the item was never reached.
        for (int i = 0; i < 7 && game.titleScreen.selectedIndex != item; i++)
            Phone.press(DOWN);
        assertEquals(item, game.titleScreen.selectedIndex);
        Phone.press(key);
    }

    static void waitForScene(int scene) {
        Phone.waitUntil("screen " + scene, () -> game.currentScene == scene && game.transitionMode == 0);
    }

    /** Leaves the story through its menu's exit question, answering no. */
    static void storyToTitle() {
        StoryScreen story = game.loadScreen;
        // Waits out the intro and any running effect, after which the story accepts keys.
        Phone.waitUntil("the story's keys", () -> !game.gameState.introPending && !story.effectStarted);
        Phone.press(BACK);
        // Back opens the story menu on item 0, and up wraps to item 3, the exit item.
        Phone.press(UP);
        assertEquals(3, story.menuIndex);
        Phone.press(CONFIRM);
        assertEquals("退出前是否存档?", game.statusText);
        // Back answers no to the save question, so the stored save stays as it was.
        Phone.press(BACK);
        waitForTitle();
    }

    /** Leaves the farm through the pause menu's last item. */
    static void farmToTitle() {
        Phone.press(BACK);
        // At most three up presses from any item reach index 2, the item that returns to the
        // title.
        for (int i = 0; i < 3 && game.menuIndex != 2; i++)
            Phone.press(UP);
        Phone.press(CONFIRM);
        waitForTitle();
    }

    @Test
    public void titleMenuMovesWithArrowsAndDigitsAndPlaysTrackZero() {
        assertEquals(0, game.pageManager.currentTrack);
        assertTrue(game.pageManager.isPlaying((byte) 0));
        MenuScreen title = game.titleScreen;
        for (int i = 0; i < 7 && title.selectedIndex != 0; i++)
            Phone.press(UP);
        // From item 0, up wraps to item 6.
        Phone.press(UP);
        assertEquals(6, title.selectedIndex);
        int[] forward = {DOWN, RIGHT, '8', '6'};
        for (int i = 0; i < forward.length; i++) {
            Phone.press(forward[i]);
            // Starting from 6, each forward key moves one item down, giving 0, 1, 2, 3, which
            // equals i % 7.
            assertEquals(i % 7, title.selectedIndex);
        }
        int[] back = {UP, LEFT, '2', '4'};
        for (int i = 0; i < back.length; i++) {
            Phone.press(back[i]);
            // Starting from 3, each backward key moves one item up: (9 - i) % 7 gives 2, 1, 0 and
            // then, wrapping, 6.
            assertEquals((9 - i) % 7, title.selectedIndex);
        }
    }

    @Test
    public void newGameOverASaveAsksFirstThenCreationBackReturns() {
        // A pending-story save is written so that new game has to ask before overwriting it.
        game.gameState.storyPending = true;
        game.gameState.packData();
        choose(0, CONFIRM);
        Phone.waitUntil("the overwrite question", () -> game.showingText);
        Phone.press(BACK);
        Phone.waitUntil("the question closed", () -> !game.showingText);
        // Back declines; after a pause no transition has started and the stored save still reads
        // back.
        Phone.pause(300);
        assertEquals(0, game.transitionMode);
        // A fresh GameSave reads what is stored, apart from the live game.gameState.
        assertTrue(new GameSave(game).hasSaveData);

        choose(0, CONFIRM);
        Phone.waitUntil("the overwrite question", () -> game.showingText);
        // Fire accepts: the save is deleted and character creation, screen 11, opens; back from it
        // returns to the title.
        Phone.press(FIRE);
        waitForScene(11);
        assertFalse(new GameSave(game).hasSaveData);
        Phone.press(BACK);
        waitForTitle();
    }

    @Test
    public void creationStoresTheChoicesAndEntersTheStory() {
        // '5' chooses the item just as confirm does.
        choose(0, '5');
        waitForScene(11);
        // These presses move among the creation fields; the save written on confirm records where
        // they leave them: level 3, race 4, phase 4.
        Phone.press(RIGHT);
        Phone.press('6');
        Phone.press(DOWN);
        Phone.press(LEFT);
        Phone.press('8');
        Phone.press('4');
        Phone.press('2');
        Phone.press('2');
        Phone.press(RIGHT);
        Phone.press(CONFIRM);
        waitForScene(3);
        GameSave saved = new GameSave(game);
        assertTrue(saved.hasSaveData);
        // Creation writes the save before the story starts, with the story still pending.
        assertTrue(saved.storyPending);
        assertEquals(3, saved.level);
        assertEquals(4, saved.race);
        assertEquals(4, saved.phase);
        storyToTitle();
    }

    @Test
    public void continueWithoutASaveShowsTheNoticeAndStartsNoGame() {
        choose(1, CONFIRM);
        Phone.waitUntil("the notice", () -> game.showingText);
        assertEquals("没有记录", game.statusText);
        // Confirm leaves the notice open and starts no transition; only back closes it.
        Phone.press(CONFIRM);
        Phone.pause(500);
        assertEquals(0, game.transitionMode);
        assertTrue(game.showingText);
        assertFalse(new GameSave(game).hasSaveData);
        Phone.press(BACK);
        Phone.waitUntil("the notice closed", () -> !game.showingText);
    }

    @Test
    public void continueLoadsTheSaveIntoTheFarmOrThePendingStory() {
        GameSave state = game.gameState;
        // Two saves are packed and the second overwrites the first, so continue loads storyPending
        // false and day 5; the live day is then set to 1 so the asserted day must come from the
        // save.
        state.storyPending = true;
        state.packData();
        state.storyPending = false;
        state.day = 5;
        state.packData();
        state.day = 1;
        choose(1, CONFIRM);
        // Without a pending story, continue enters the farm, screen 6, and switches to track 1.
        waitForScene(6);
        assertEquals(5, game.gameState.day);
        Phone.waitUntil("track 1", () -> game.pageManager.currentTrack == 1);
        farmToTitle();

        state.storyPending = true;
        // Now the save holds a pending story at entry 2, and fire chooses the item like confirm.
        state.entry = 2;
        state.packData();
        state.entry = 1;
        choose(1, FIRE);
        waitForScene(3);
        // The story resumes at the stored entry with that entry's text, keeping track 1.
        assertEquals(2, game.gameState.entry);
        assertEquals("这是花园，去田里看看。", game.loadScreen.currentText);
        assertEquals(1, game.pageManager.currentTrack);
        storyToTitle();
    }

    @Test
    public void encyclopediaPagesCycle() {
        choose(2, CONFIRM);
        MenuScreen title = game.titleScreen;
        // The encyclopedia is mode 11; the wait also needs sprites[5] loaded before pages are
        // turned.
        Phone.waitUntil("the encyclopedia", () -> title.mode == 11 && title.sprites[5] != null);
        assertEquals(0, title.pageIndex);
        // The six pages wrap: left from page 0 gives page 5, right from 5 gives 0, and '6' and '4'
        // step forward and back.
        Phone.press(LEFT);
        assertEquals(5, title.pageIndex);
        Phone.press(RIGHT);
        assertEquals(0, title.pageIndex);
        Phone.press('6');
        assertEquals(1, title.pageIndex);
        Phone.press('4');
        assertEquals(0, title.pageIndex);
        Phone.press(CONFIRM);
        waitForTitle();
        // Returning keeps the encyclopedia item selected.
        assertEquals(2, title.selectedIndex);
    }

    @Test
    public void aboutReturnsAndHelpScrolls() {
        MenuScreen title = game.titleScreen;
        choose(3, CONFIRM);
        // About is mode 6; confirm returns to the title with item 3 still selected.
        Phone.waitUntil("about", () -> title.mode == 6 && game.transitionMode == 0);
        Phone.press(CONFIRM);
        waitForTitle();
        assertEquals(3, title.selectedIndex);

        choose(4, CONFIRM);
        Phone.waitUntil("help", () -> title.mode == 8 && game.transitionMode == 0);
        // Help must have more lines than fit on screen plus two, so the scroll checks below have
        // room.
        assertTrue(title.lines.size() > title.visibleRows + 2);
        Phone.press(UP);
        // Up at the top stays at offset 0.
        assertEquals(0, title.scrollOffset);
        Phone.press(DOWN);
        Phone.press('8');
        assertEquals(2, title.scrollOffset);
        Phone.press('2');
        assertEquals(1, title.scrollOffset);
        // The last offset shows the final visibleRows lines; starting one before it, the second
        // down press stops there.
        int last = title.lines.size() - title.visibleRows;
        title.scrollOffset = last - 1;
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals(last, title.scrollOffset);
        Phone.press(FIRE);
        waitForTitle();
        assertEquals(4, title.selectedIndex);
    }

    @Test
    public void settingsTogglesTheSoundAndTheMusicFollows() {
        MenuScreen title = game.titleScreen;
        MusicPlayer music = game.pageManager;
        choose(5, CONFIRM);
        Phone.waitUntil("settings", () -> title.mode == 9 && game.transitionMode == 0);
        assertTrue(music.isPlaying((byte) 0));
        // Each left or right press flips the sound: left turns it off, '6' back on, right off
        // again.
        Phone.press(LEFT);
        assertFalse(game.gameState.musicOn);
        Phone.pause(300);
        // Turning the sound off stops the music and leaves no current track (-1).
        assertEquals(-1, music.currentTrack);
        assertFalse(music.isPlaying((byte) 0));
        Phone.press('6');
        assertTrue(game.gameState.musicOn);
        assertTrue(music.isPlaying((byte) 0));
        Phone.press(RIGHT);
        Phone.press(CONFIRM);
        waitForTitle();
        // Leaving settings stores musicOn, which is read back here, and the title music stays off.
        assertFalse(new GameSave(game).musicOn);
        assertEquals(-1, music.currentTrack);
    }
}
