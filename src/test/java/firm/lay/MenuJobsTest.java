/*
 * Drives the title menu's jobs through one emulated MIDlet with the Phone harness: splashThenTitle
 * starts the program once, and before each test reset waits for the title, deletes the record
 * store and clears the in-memory state. The helpers move the cursor, wait for screens and leave
 * the story or the farm, so every test can end back on the title that the next reset waits for.
 * The static midlet and game fields, the key codes and several helpers are also used by StoryTest,
 * SaveLoadTest and MusicTest, which reach the title through the same path.
 */
package firm.lay;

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
     * Key codes as Phone.press sends them; StartTest shows that -22 enters the title from the
     * start screen and -21 quits there. Digit keys are pressed as chars such as '2', '4', '5',
     * '6', '8'.
     */
    static final int CONFIRM = -22, BACK = -21, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Set by startScreenToTitle and read by the other test classes, so they always point at the
     * most recently started MIDlet and its canvas.
     */
    static MainMidlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void splashThenTitle() {
        Phone.start("firm.lay.MainMidlet");
        startScreenToTitle();
    }

    /** Takes the MIDlet that Phone runs from the publisher's start screen through the splash to the title. */
    static void startScreenToTitle() {
        // Read from Phone here rather than in splashThenTitle because SaveLoadTest sets
        // Phone.midlet to a restarted MIDlet before calling this.
        midlet = (MainMidlet) Phone.midlet;
        Phone.waitUntil("the start screen", () -> Phone.current() instanceof MainCanvas);
        Phone.press(CONFIRM);
        // Taken only after the confirm; the next wait also checks that this canvas is the current
        // display.
        game = midlet.game;
        // The splash counts as ready for the key only at mainMenu state 7 with its background
        // loaded and its hint timer at zero.
        Phone.waitUntil("the splash's prompt", () -> Phone.current() == game && game.currentScreen == 2
                && game.mainMenu.state == 7 && game.mainMenu.backgroundImage != null && game.mainMenu.hintTimer == 0);
        Phone.press(CONFIRM);
        waitForTitle();
    }

    @Before
    public void noSave() {
        reset();
    }

    /** No save, sound on, the title ready for keys. */
    static void reset() {
        // Waits first so the previous test's way back to the title has settled before its save is
        // removed.
        waitForTitle();
        try {
            // The exception when no store exists yet is swallowed, so a missing save is the same
            // as a deleted one.
            RecordStore.deleteRecordStore("firmlay-state");
        } catch (Exception e) {
            // none yet
        }
        // The record store alone is not enough: the shared GameState still holds the last test's
        // values, and the settings test leaves the music off.
        game.gameState.resetData();
        game.gameState.playMusic = true;
    }

    static void waitForTitle() {
        // The title takes keys only at mainMenu state 5 with its image loaded, no screen
        // transition, no delay left and no message open.
        Phone.waitUntil("the title menu", () -> game.currentScreen == 2 && game.mainMenu.state == 5
                && game.mainMenu.titleImage != null && game.transitionState == 0
                && game.mainMenu.delay == 0 && !game.hasMessage);
    }

    /** Moves down the menu to the item, then presses the key that chooses it. */
    static void choose(int item, int key) {
        // Seven presses are enough because DOWN wraps round the menu's seven items (0 to 6); if
        // the item is never reached the assertion fails instead of choosing the wrong one.
        for (int i = 0; i < 7 && game.mainMenu.selectedItem != item; i++)
            Phone.press(DOWN);
        assertEquals(item, game.mainMenu.selectedItem);
        Phone.press(key);
    }

    static void waitForScreen(int screen) {
        // Screen numbers as the tests use them: 2 the title, 3 the story, 6 the farm, 11 character
        // creation.
        Phone.waitUntil("screen " + screen, () -> game.currentScreen == screen && game.transitionState == 0);
    }

    /** Waits until the story takes keys: no frame transition, no opening fade. */
    static void waitForStoryKeys() {
        // A key pressed during a frame transition, a screen transition or the opening fade could
        // be lost, so each of these must be over.
        Phone.waitUntil("the story's keys", () -> game.chapterMenu != null && !game.chapterMenu.frameTransition
                && game.transitionState == 0 && !game.gameState.introPending && game.chapterMenu.transitionStep == 0);
    }

    /** Opens the story's menu with the back key, moves up to the item and chooses it. */
    static void storyMenu(int item) {
        waitForStoryKeys();
        // BACK opens the story's menu; UP is pressed at most three times since the menu has three
        // items (0 continue, 1 save, 2 exit).
        Phone.press(BACK);
        for (int i = 0; i < 3 && game.chapterMenu.selection != item; i++)
            Phone.press(UP);
        assertEquals(item, game.chapterMenu.selection);
        Phone.press(CONFIRM);
    }

    /** Leaves the story through its menu's exit question, answering no. */
    static void storyToTitle() {
        storyMenu(2);
        assertEquals("退出前是否存档?", game.message);
        // BACK answers no, so the title is reached without writing a save.
        Phone.press(BACK);
        waitForTitle();
    }

    /** Leaves the farm through the pause menu's last item. */
    static void farmToTitle() {
        Phone.press(BACK);
        // The pause menu's item 2 is its last, the way back to the title.
        for (int i = 0; i < 3 && game.menuIndex != 2; i++)
            Phone.press(UP);
        Phone.press(CONFIRM);
        waitForTitle();
    }

    @Test
    public void titleMenuMovesWithArrowsAndDigitsAndPlaysTrackZero() {
        // The title starts with track 0 playing.
        assertEquals(0, game.soundPlayer.currentTrack);
        assertTrue(game.soundPlayer.isPlaying((byte) 0));
        MainMenu title = game.mainMenu;
        // Reaches item 0 first, so the extra UP below shows the wrap: 0 goes to 6.
        for (int i = 0; i < 7 && title.selectedItem != 0; i++)
            Phone.press(UP);
        Phone.press(UP);
        assertEquals(6, title.selectedItem);
        int[] forward = {DOWN, RIGHT, '8', '6'};
        // Starting at 6, each key moves one forward: DOWN to 0, RIGHT to 1, '8' to 2, '6' to 3,
        // which is i % 7.
        for (int i = 0; i < forward.length; i++) {
            Phone.press(forward[i]);
            assertEquals(i % 7, title.selectedItem);
        }
        int[] back = {UP, LEFT, '2', '4'};
        for (int i = 0; i < back.length; i++) {
            // From 3 each key moves one back: UP to 2, LEFT to 1, '2' to 0, '4' wraps to 6; (9 -
            // i) % 7 gives 9, 8, 7, 6 mod 7 = 2, 1, 0, 6.
            Phone.press(back[i]);
            assertEquals((9 - i) % 7, title.selectedItem);
        }
        assertEquals(2, game.currentScreen);
    }

    @Test
    public void newGameOverASaveAsksFirstThenCreationBackReturns() {
        // A save with a pending story, so new game must ask before overwriting it.
        game.gameState.storyPending = true;
        game.gameState.save();
        choose(0, CONFIRM);
        Phone.waitUntil("the overwrite question", () -> game.hasMessage);
        // BACK declines; the pause gives the title time to show it stays put, and the reloaded
        // GameState still has its save.
        Phone.press(BACK);
        Phone.waitUntil("the question closed", () -> !game.hasMessage);
        Phone.pause(300);
        assertEquals(2, game.currentScreen);
        assertTrue(new GameState(game).hasSave);

        choose(0, CONFIRM);
        Phone.waitUntil("the overwrite question", () -> game.hasMessage);
        // FIRE accepts, which deletes the save and opens creation (screen 11); BACK then leads
        // from creation to the title.
        Phone.press(FIRE);
        waitForScreen(11);
        assertFalse(new GameState(game).hasSave);
        Phone.press(BACK);
        waitForTitle();
    }

    @Test
    public void creationStoresTheChoicesAndEntersTheStory() {
        // '5' chooses the item just as CONFIRM does.
        choose(0, '5');
        waitForScreen(11);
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
        waitForScreen(3);
        // A fresh GameState reads the record store, so the asserts check what was saved rather
        // than the in-memory copy.
        GameState saved = new GameState(game);
        assertTrue(saved.hasSave);
        assertTrue(saved.storyPending);
        assertEquals(3, saved.traits[0]);
        assertEquals(4, saved.traits[1]);
        assertEquals(4, saved.traits[2]);
        storyToTitle();
    }

    @Test
    public void continueWithoutASaveShowsTheNoticeAndStartsNoGame() {
        choose(1, CONFIRM);
        Phone.waitUntil("the notice", () -> game.hasMessage);
        assertEquals("没有记录", game.message);
        Phone.press(CONFIRM);
        // After CONFIRM the title stays on screen 2 with requestedScreen at 1 and the notice still
        // open; only BACK closes it.
        Phone.pause(500);
        assertEquals(2, game.currentScreen);
        assertEquals(1, game.requestedScreen);
        assertTrue(game.hasMessage);
        assertFalse(new GameState(game).hasSave);
        Phone.press(BACK);
        Phone.waitUntil("the notice closed", () -> !game.hasMessage);
    }

    @Test
    public void continueLoadsTheSaveIntoTheFarmOrThePendingStory() {
        GameState state = game.gameState;
        // The second save overwrites the first; the in-memory stones and cursorX are then changed
        // so the asserts prove that continue loads 5 stones from the record and sets the cursor to
        // (3, 3).
        state.storyPending = true;
        state.save();
        state.storyPending = false;
        state.spiritStones = 5;
        state.save();
        state.spiritStones = 1;
        game.cursorX = 0;
        choose(1, CONFIRM);
        waitForScreen(6);
        assertEquals(5, game.gameState.spiritStones);
        assertEquals(3, game.cursorX);
        assertEquals(3, game.cursorY);
        Phone.waitUntil("track 1", () -> game.soundPlayer.currentTrack == 1);
        farmToTitle();

        // The same save with a pending story at row 2 and in-memory row 1; FIRE chooses the item
        // as CONFIRM does, and the story opens at the saved row.
        state.storyPending = true;
        state.chapterIndex = 2;
        state.save();
        state.chapterIndex = 1;
        choose(1, FIRE);
        waitForScreen(3);
        assertEquals(2, game.gameState.chapterIndex);
        assertEquals("这是花园，去田里看看。", game.chapterMenu.dialogText);
        assertEquals(1, game.soundPlayer.currentTrack);
        storyToTitle();
    }

    @Test
    public void encyclopediaPagesCycle() {
        choose(2, CONFIRM);
        MainMenu title = game.mainMenu;
        // The encyclopedia is ready at state 11 once sprite frame 5 is loaded; its six pages (0 to
        // 5) wrap, so LEFT from 0 gives 5.
        Phone.waitUntil("the encyclopedia", () -> title.state == 11 && title.spriteFrames[5] != null);
        assertEquals(0, title.pageIndex);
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
        // Leaving a sub-screen keeps the title's cursor on the item that opened it.
        assertEquals(2, title.selectedItem);
    }

    @Test
    public void aboutReturnsAndHelpScrolls() {
        MainMenu title = game.mainMenu;
        choose(3, CONFIRM);
        Phone.waitUntil("about", () -> title.state == 6);
        Phone.press(CONFIRM);
        waitForTitle();
        assertEquals(3, title.selectedItem);

        choose(4, CONFIRM);
        Phone.waitUntil("help", () -> title.state == 8 && title.lines != null);
        // More lines than fit plus two, so the next scroll steps are not clamped at the end.
        assertTrue(title.lines.size() > title.visibleLines + 2);
        // UP at the top keeps the offset at 0; DOWN gives 1, '8' gives 2 and '2' gives 1 again.
        Phone.press(UP);
        assertEquals(0, title.scrollOffset);
        Phone.press(DOWN);
        Phone.press('8');
        assertEquals(2, title.scrollOffset);
        Phone.press('2');
        assertEquals(1, title.scrollOffset);
        // last is the largest offset; from last - 1 two DOWNs stop there rather than pass it.
        int last = title.lines.size() - title.visibleLines;
        title.scrollOffset = last - 1;
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals(last, title.scrollOffset);
        Phone.press(FIRE);
        waitForTitle();
        assertEquals(4, title.selectedItem);
    }

    @Test
    public void settingsTogglesTheSoundAndTheMusicFollows() {
        MainMenu title = game.mainMenu;
        SoundManager music = game.soundPlayer;
        choose(5, CONFIRM);
        Phone.waitUntil("settings", () -> title.state == 9);
        assertTrue(music.isPlaying((byte) 0));
        // LEFT turns the sound off and, after a pause, the track is -1; '6' turns it on and track
        // 0 plays again.
        Phone.press(LEFT);
        assertFalse(game.gameState.playMusic);
        Phone.pause(300);
        assertEquals(-1, music.currentTrack);
        assertFalse(music.isPlaying((byte) 0));
        Phone.press('6');
        assertTrue(game.gameState.playMusic);
        assertTrue(music.isPlaying((byte) 0));
        // RIGHT leaves the sound off and CONFIRM returns to the title; the reloaded GameState
        // shows the setting was saved.
        Phone.press(RIGHT);
        Phone.press(CONFIRM);
        waitForTitle();
        assertFalse(new GameState(game).playMusic);
        assertEquals(-1, music.currentTrack);
    }
}
