package firm.lay;

import static firm.lay.ToFarm.CONFIRM;
import static firm.lay.ToFarm.DOWN;
import static firm.lay.ToFarm.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14, home (ExerciseScene): training on the stage, and with hatched spirits a battle. */
public class HomeTest {
    private static GameCanvas game;
    private static GameState state;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> arranged.practiceHint = true).game;
        state = game.gameState;
    }

    /** From the farm's top-left exit cell into home, where the player stands below the stage. */
    @Before
    public void goHome() {
        if (game.currentScreen == 7) {
            Phone.waitUntil("home's walking state", () -> game.exerciseScene.state == 1);
        }
        ToFarm.onFarm(game);
        // A walk lock left from the last prompt would hold the first step up.
        game.loading = false;
        for (int i = 0; i < 6; i++) {
            state.captured[i] = false;
            state.bondLevels[i][1] = 0;
        }
        ToFarm.walkOut(game, 1, 0, 1, UP, 7);
    }

    /** Walks up onto the stage, where the training prompt opens. */
    private static ExerciseScene toTheStage() {
        ExerciseScene home = game.exerciseScene;
        assertEquals(1, home.state);
        Phone.press(UP);
        Phone.press(UP);
        assertTrue(game.hasMessage);
        return home;
    }

    @Test
    public void confirmingOnTheStageTrainsSavesAndEndsTheDayThenTheExitLeadsToTheFarm() {
        int day = state.turn;
        state.practiceHint = true;
        state.goodEvil = 50;
        ExerciseScene home = toTheStage();
        assertEquals("修炼可以帮助您恢复精神，并记录下您的进度。现在开始修炼吗？", game.message);
        Phone.press(CONFIRM);
        assertEquals(2, home.state);
        assertFalse(new GameState(game).practiceHint);
        Phone.waitUntil("the day's end", () -> state.turn == day + 1 && home.state == 1);
        assertEquals("a day without a battle is no loss", 50, state.goodEvil);
        Phone.press(DOWN);
        ToFarm.waitForScreen(game, 6);
        assertEquals(1, game.farmScreen.cellY);
        assertEquals(0, game.farmScreen.cellX);
    }

    @Test
    public void withHatchedSpiritsOneIsPickedAndAWinPaysStonesRaisesIntimacyAndAddsThisBattlesKarma() {
        state.captured[1] = true;
        state.captured[3] = true;
        state.bondLevels[3][1] = 45;
        state.spiritStones = 0;
        state.goodEvil = 50;
        ExerciseScene home = toTheStage();
        Phone.press(CONFIRM);
        Phone.waitUntil("the pick of a spirit", () -> home.state == 5);
        assertArrayEquals(new int[] {1, 3}, home.availableIndices);
        Phone.press(DOWN);
        assertEquals(1, home.selectedIndex);
        // Rolls of 0: enemy 1, stones rather than a five-colour stone, a win, intimacy + 1.
        home.random = ToFarm.dice(0);
        Phone.press(CONFIRM);
        assertEquals(6, home.state);
        assertEquals(1, home.enemyIndex);
        assertEquals(20, state.spiritStones);
        assertEquals(46, state.bondLevels[3][1]);
        assertEquals("karma 0 + 46 / 10", 54, state.goodEvil);
        Phone.waitUntil("the day's end", () -> home.state == 1);
        assertEquals(30, state.spiritStones);
        assertEquals(54, state.goodEvil);
    }

    @Test
    public void oneWinInTenPaysAFiveColourStoneAndALossCostsIntimacyAndShiftsKarmaByTheEnemy() {
        state.captured[0] = true;
        state.bondLevels[0][1] = 30;
        state.crystals = 0;
        state.goodEvil = 50;
        ExerciseScene home = toTheStage();
        Phone.press(CONFIRM);
        Phone.waitUntil("the pick of a spirit", () -> home.state == 5);
        // Rolls of 9: enemy 3, the one-in-ten five-colour stone, win roll 10 of 65.
        home.random = ToFarm.dice(9);
        Phone.press(CONFIRM);
        assertEquals(1, state.crystals);
        assertEquals(32, state.bondLevels[0][1]);
        assertEquals(53, state.goodEvil);
        Phone.waitUntil("the day's end", () -> home.state == 1);

        Phone.press(DOWN);
        ToFarm.waitForScreen(game, 6);
        goHome();
        state.captured[0] = true;
        state.bondLevels[0][1] = 30;
        int stones = state.spiritStones;
        ExerciseScene again = toTheStage();
        Phone.press(CONFIRM);
        Phone.waitUntil("the pick of a spirit", () -> again.state == 5);
        // Rolls of 99: enemy 3 and win roll 100, a loss; the day's end takes 1 intimacy.
        again.random = ToFarm.dice(99);
        Phone.press(CONFIRM);
        assertEquals(stones, state.spiritStones);
        Phone.waitUntil("the day's end", () -> again.state == 1);
        assertEquals(29, state.bondLevels[0][1]);
        assertEquals(53 - 10, state.goodEvil);
        assertEquals(stones + 10, state.spiritStones);
    }

    /**
     * With spirits 1 and 3 hatched at intimacy 20, trains and sends the second, spirit 3, on these
     * rolls.
     */
    private static ExerciseScene sendSpirit3(int roll) {
        state.captured[1] = true;
        state.captured[3] = true;
        state.bondLevels[1][1] = 20;
        state.bondLevels[3][1] = 20;
        ExerciseScene home = toTheStage();
        Phone.press(CONFIRM);
        Phone.waitUntil("the pick of a spirit", () -> home.state == 5);
        Phone.press(DOWN);
        home.random = ToFarm.dice(roll);
        Phone.press(CONFIRM);
        return home;
    }

    @Test
    public void aSpiritBelowAnotherInTheListFightsWithItsOwnOddsAndBond() {
        state.spiritStones = 0;
        // Rolls of 45: enemy 3 and win roll 46, under spirit 3's 80 though over spirit 1's 45.
        ExerciseScene home = sendSpirit3(45);
        assertEquals(10, state.spiritStones);
        assertEquals(22, state.bondLevels[3][1]);
        Phone.waitUntil("the day's end", () -> home.state == 1);
        assertEquals(20, state.bondLevels[1][1]);

        Phone.press(DOWN);
        ToFarm.waitForScreen(game, 6);
        goHome();
        // Rolls of 81: enemy 3 and win roll 82, a loss; spirit 3 loses 1 intimacy.
        ExerciseScene again = sendSpirit3(81);
        Phone.waitUntil("the day's end", () -> again.state == 1);
        assertEquals(19, state.bondLevels[3][1]);
        assertEquals(20, state.bondLevels[1][1]);
    }
}
