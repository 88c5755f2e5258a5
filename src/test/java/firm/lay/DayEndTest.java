/*
 * Checks the clock and the day end on one game, which ToFarm brings to the farm once and every
 * test shares. Each test sets GameState fields by hand, runs the clock to 18:00 through
 * toSixOClock and waits with Phone.waitUntil until home's ExerciseScene has finished the day
 * before it asserts. Because the game carries over between tests, the @Before hook first lets any
 * home sequence left on screen 7 settle, then returns to the farm and clears every spirit's
 * captured and hatching flags.
 */
package firm.lay;

import static firm.lay.ToFarm.BACK;
import static firm.lay.ToFarm.CONFIRM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: the clock (an hour per 300 frames) and the day end at home from 18:00. */
public class DayEndTest {
    private static GameCanvas game;
    private static GameState state;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        state = game.gameState;
    }

    @Before
    public void onTheFarm() {
        // Screen 7 is home, where an earlier test's day end may still be running; state 1 is
        // home's walking state, reached once that work is over.
        if (game.currentScreen == 7) {
            Phone.waitUntil("home's walking state", () -> game.exerciseScene.state == 1);
        }
        ToFarm.onFarm(game);
        // All six spirits are cleared so that a spirit set up by an earlier test cannot grow up
        // during this test's day end.
        for (int i = 0; i < 6; i++) {
            state.captured[i] = false;
            state.hatching[i] = false;
        }
    }

    /** Lets the clock reach 18:00, which switches straight to home. */
    private static ExerciseScene toSixOClock() {
        // From 17:00, passing one hour's frames is enough to reach 18:00.
        state.hour = 17;
        ToFarm.passAnHourFrame(game);
        assertEquals("18:00 switches straight to home", 7, game.currentScreen);
        return game.exerciseScene;
    }

    @Test
    public void anHourTakes300FramesAnd18OClockEndsTheDayAtHome() {
        // From day 59 with 5 stones, no plant waiting and egg slots 1 and 2 off sale, one day end
        // should give day 60, 15 stones, a waiting plant and both slots on sale, as the assertions
        // below check.
        state.turn = 59;
        state.hour = 16;
        state.spiritStones = 5;
        state.plantWaiting = false;
        state.eggOnSale[1] = false;
        state.eggOnSale[2] = false;
        ToFarm.passAnHourFrame(game);
        assertEquals(17, state.hour);
        // At 17:00 the game is still on the farm, screen 6.
        assertEquals(6, game.currentScreen);
        ExerciseScene home = toSixOClock();
        Phone.waitUntil("the day's end", () -> state.turn == 60 && home.state == 1);
        assertEquals(8, state.hour);
        assertEquals(15, state.spiritStones);
        assertTrue("every third day the hill's plant", state.plantWaiting);
        assertTrue("day 60 puts two more eggs on sale", state.eggOnSale[1] && state.eggOnSale[2]);
        // A new GameState reads what is stored, so turn 60 showing up there means the day end has
        // saved.
        Phone.waitUntil("the day's save", () -> new GameState(game).turn == 60);
        // Home's clock stands.
        ToFarm.passAnHourFrame(game);
        assertEquals(8, state.hour);
    }

    @Test
    public void wateredCropsGrowYoungOnesMayTurnToWeedsOrStonesAndHatchingSpiritsGrowUp() {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                state.cellState[r][c] = 0;
                state.cellSeed[r][c] = 0;
                state.cellTimer[r][c] = 0;
            }
        }
        // Watered; three young crops on dry soil; a picked one.
        state.cellState[0][0] = 3;
        state.cellSeed[0][0] = 1;
        for (int c = 1; c < 4; c++) {
            state.cellState[0][c] = 2;
            state.cellSeed[0][c] = 3;
        }
        state.cellState[1][0] = 2;
        state.cellSeed[1][0] = 1;
        // One day past chapterSpans[1][2], so this crop is already past ripe on dry soil.
        state.cellTimer[1][0] = GameConfig.chapterSpans[1][2] + 1;
        state.hatching[0] = true;
        // One day short of ruleTable[0][0], so this day end should turn spirit 0 from hatching to
        // captured, while spirit 2 at 0 days just goes up to 1.
        state.hatchDays[0] = GameConfig.ruleTable[0][0] - 1;
        state.hatching[2] = true;
        state.hatchDays[2] = 0;
        ExerciseScene home = toSixOClock();
        // The young crops roll 1 (weeds), 2 (stones) and 0 (stays), in plot order.
        home.random = new Random() {
            // The modulo repeats the cycle if home asks for more than three numbers.
            private final int[] rolls = {1, 2, 0};
            private int next;

            @Override
            public int nextInt() {
                return this.rolls[this.next++ % this.rolls.length];
            }
        };
        Phone.waitUntil("the day's end", () -> home.state == 1);
        assertEquals("watered: a day's growth", 1, state.cellTimer[0][0]);
        assertEquals("and the soil dries", 2, state.cellState[0][0]);
        assertEquals(1, state.cellState[0][1]);
        assertEquals(0, state.cellSeed[0][1]);
        assertEquals(4, state.cellState[0][2]);
        assertEquals(0, state.cellSeed[0][2]);
        assertEquals("dry soil: no growth", 0, state.cellTimer[0][3]);
        assertEquals(3, state.cellSeed[0][3]);
        assertEquals("past ripe it grows on dry soil", GameConfig.chapterSpans[1][2] + 2, state.cellTimer[1][0]);
        assertTrue(state.captured[0]);
        assertFalse(state.hatching[0]);
        assertEquals(1, state.hatchDays[2]);
        assertTrue(state.hatching[2]);
    }

    @Test
    public void day300ShowsTheEndingThenTheTitle() {
        state.turn = 299;
        // The ending message printed below includes this value, 110.
        state.goodEvil = 110;
        ExerciseScene home = toSixOClock();
        Phone.waitUntil("the ending", () -> home.state == 7);
        assertEquals(300, state.turn);
        assertTrue(game.hasMessage);
        assertEquals("人间的善恶度：110  天地之气平衡，守护人间的任务成功", game.message);
        // BACK must leave the ending in state 7; only CONFIRM goes on to the title, screen 2.
        Phone.press(BACK);
        assertEquals("back doesn't play on", 7, home.state);
        Phone.press(CONFIRM);
        ToFarm.waitForScreen(game, 2);
    }
}
