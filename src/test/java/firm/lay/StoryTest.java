/*
 * Plays chapter 1 of the story from the title with MenuJobsTest's helpers: new game through
 * creation, or continue from a save pending at a given row. turn waits until a page is fully typed
 * and keys are taken before pressing, and waitForRow follows state.chapterIndex as the story moves
 * on. The tests check the typed pages, the red skip hint and page mark, the exit question and menu
 * save, and the skip to the farm, each time reading the saved record and ending on the title.
 */
package firm.lay;

import static firm.lay.MenuJobsTest.BACK;
import static firm.lay.MenuJobsTest.CONFIRM;
import static firm.lay.MenuJobsTest.FIRE;
import static firm.lay.MenuJobsTest.RIGHT;
import static firm.lay.MenuJobsTest.UP;
import static firm.lay.MenuJobsTest.choose;
import static firm.lay.MenuJobsTest.farmToTitle;
import static firm.lay.MenuJobsTest.storyMenu;
import static firm.lay.MenuJobsTest.waitForScreen;
import static firm.lay.MenuJobsTest.waitForStoryKeys;
import static firm.lay.MenuJobsTest.waitForTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        // Shares MenuJobsTest's reset, so each test starts with no save and sound on.
        MenuJobsTest.reset();
    }

    /** A saved game whose story is pending at row 1, continued from the title. */
    static ChapterMenu pendingStory() {
        // pendingStory with storyPending alone saved resumes at row 1.
        game.gameState.storyPending = true;
        game.gameState.save();
        choose(1, CONFIRM);
        waitForScreen(3);
        return game.chapterMenu;
    }

    /** Waits until the page is typed out and the story takes keys, then presses the key. */
    static void turn(int key) {
        waitForStoryKeys();
        Phone.waitUntil("the page typed out", () -> game.chapterMenu.pageComplete && !game.chapterMenu.menuOpen);
        Phone.press(key);
    }

    static void waitForRow(int row) {
        Phone.waitUntil("row " + row, () -> game.gameState.chapterIndex == row);
    }

    /** Whether some pixel of the given part of the game's screen is red, as the story's hint and page mark are. */
    static boolean redIn(int x, int y, int w, int h) {
        // Reads the w by h area of the canvas's image into rgb with a row stride of w; a pixel
        // counts as red when its red byte is above 150 and green and blue are below 80, and one
        // such pixel is enough.
        int[] rgb = new int[w * h];
        game.img.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] >> 16 & 0xFF) > 150 && (rgb[i] >> 8 & 0xFF) < 80 && (rgb[i] & 0xFF) < 80)
                return true;
        }
        return false;
    }

    @Test
    public void newGameTypesChapterOneInPagesAndItsEndReachesTheFarm() {
        GameState state = game.gameState;
        // A name this long makes the greeting wrap to more than three lines, so it takes more than
        // one page.
        String name = "Annabel Lee of the Kingdom by the Sea and the Maiden Who Lived With No Other Thought";
        choose(0, CONFIRM);
        waitForScreen(11);
        state.characterName = name;
        Phone.press(CONFIRM);
        waitForScreen(3);
        ChapterMenu story = game.chapterMenu;
        assertEquals(1, game.soundPlayer.currentTrack);
        Phone.waitUntil("the opening fade played", () -> !state.introPending);
        assertEquals(1, state.chapterIndex);
        assertEquals("早上好，" + name + "。", story.dialogText);
        assertTrue(story.wrappedLines.size() > 3);
        assertFalse(story.pageComplete);
        // The >> mark is absent while the first page is still typing.
        assertFalse(redIn(100, 92, 14, GameConfig.fontHeight));
        Phone.waitUntil("the skip hint", () -> redIn(20, 20, 40, GameConfig.fontHeight));
        // FIRE finishes typing the page: lineIndex stops at 2, the last of its three lines, and
        // the mark appears.
        Phone.press(FIRE);
        assertTrue(story.pageComplete);
        assertEquals(2, story.lineIndex);
        Phone.waitUntil("the >> mark", () -> redIn(100, 92, 14, GameConfig.fontHeight));
        Phone.press('5');
        assertEquals(3, story.pageStart);
        assertFalse(story.pageComplete);
        assertEquals(1, state.chapterIndex);

        // RIGHT turns pages until row 1 ends and row 2's text appears.
        while (state.chapterIndex == 1)
            turn(RIGHT);
        assertEquals("这是花园，去田里看看。", story.dialogText);
        turn('6');
        waitForRow(3);
        assertEquals(2, state.sceneItem);
        // From row 3 FIRE reaches the farm, and the save now holds row 3 with no pending story.
        turn(FIRE);
        waitForScreen(6);
        GameState saved = new GameState(game);
        assertTrue(saved.hasSave);
        assertFalse(saved.storyPending);
        assertEquals(3, saved.chapterIndex);
        assertEquals(1, game.soundPlayer.currentTrack);
        farmToTitle();
    }

    @Test
    public void theExitQuestionSavesOnYesOnlyAndContinueResumesThere() {
        pendingStory();
        turn(FIRE);
        waitForRow(2);
        storyMenu(2);
        assertEquals("退出前是否存档?", game.message);
        // CONFIRM answers yes and saves row 2; the second round answers no with BACK at row 3, so
        // the record keeps row 2.
        Phone.press(CONFIRM);
        waitForTitle();
        assertEquals(2, new GameState(game).chapterIndex);

        choose(1, CONFIRM);
        waitForScreen(3);
        assertEquals(2, game.gameState.chapterIndex);
        assertEquals("这是花园，去田里看看。", game.chapterMenu.dialogText);
        turn(FIRE);
        waitForRow(3);
        storyMenu(2);
        Phone.press(BACK);
        waitForTitle();
        assertEquals(2, new GameState(game).chapterIndex);
    }

    @Test
    public void theMenuSavesAndStarSkipsToTheFarm() {
        ChapterMenu story = pendingStory();
        turn(FIRE);
        waitForRow(2);
        storyMenu(1);
        assertEquals("存档完毕", game.message);
        assertEquals(2, new GameState(game).chapterIndex);
        // CONFIRM closes the saved notice; UP moves to item 0, which closes the menu.
        Phone.press(CONFIRM);
        assertFalse(game.hasMessage);
        Phone.press(UP);
        assertEquals(0, story.selection);
        Phone.press(CONFIRM);
        Phone.waitUntil("the menu closed", () -> !story.menuOpen);

        turn(FIRE);
        waitForRow(3);
        waitForStoryKeys();
        // '*' skips from row 3 straight to the farm, saving row 3 with the story no longer
        // pending.
        Phone.press('*');
        waitForScreen(6);
        GameState saved = new GameState(game);
        assertFalse(saved.storyPending);
        assertEquals(3, saved.chapterIndex);
        farmToTitle();
    }
}
