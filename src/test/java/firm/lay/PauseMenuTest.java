package firm.lay;

import static firm.lay.ToFarm.BACK;
import static firm.lay.ToFarm.CONFIRM;
import static firm.lay.ToFarm.DOWN;
import static firm.lay.ToFarm.RIGHT;
import static firm.lay.ToFarm.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: the back key's pause menu (继续游戏 / 声音 开/关 / 回主菜单) on every play screen. */
public class PauseMenuTest {
    private static GameCanvas game;
    private static GameState state;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> arranged.hour = 9).game;
        state = game.gameState;
    }

    @Before
    public void onTheFarm() {
        ToFarm.onFarm(game);
    }

    /**
     * Back opens the menu and the hour stands (where the clock runs); 声音 turns the sound off and on;
     * 继续游戏 closes it and the hour runs again; then 回主菜单 leads to the title.
     */
    private static void pauseMenu(boolean clockRuns) {
        int hour = state.hour;
        Phone.press(BACK);
        assertTrue("the pause menu opens", game.dayFrozen);
        ToFarm.passAnHourFrame(game);
        assertEquals(hour, state.hour);
        Phone.press(DOWN);
        Phone.press(CONFIRM);
        assertFalse(state.playMusic);
        Phone.press(CONFIRM);
        assertTrue(state.playMusic);
        Phone.press(UP);
        Phone.press(CONFIRM);
        assertFalse(game.dayFrozen);
        ToFarm.passAnHourFrame(game);
        assertEquals(clockRuns ? hour + 1 : hour, state.hour);
        ToFarm.backToTitle(game);
    }

    @Test
    public void onTheFarmTheMenuHoldsTheHourAndTheWalk() {
        FarmScreen farm = game.farmScreen;
        ToFarm.standAt(farm, 3, 3, 1);
        Phone.press(BACK);
        Phone.press(RIGHT);
        ToFarm.step(BACK);
        assertEquals("no step while it is open", 3, farm.cellX);
        pauseMenu(true);
    }

    @Test
    public void inTown() {
        ToFarm.walkOut(game, 1, 7, 1, UP, 8);
        pauseMenu(true);
    }

    @Test
    public void onTheRanch() {
        ToFarm.walkOut(game, 5, 0, 1, DOWN, 9);
        pauseMenu(true);
    }

    @Test
    public void onTheHill() {
        ToFarm.walkOut(game, 5, 7, 1, DOWN, 10);
        pauseMenu(true);
    }

    @Test
    public void atHomeWhereTheClockStands() {
        ToFarm.walkOut(game, 1, 0, 1, UP, 7);
        pauseMenu(false);
    }
}
