package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static task.ToFarm.BACK;
import static task.ToFarm.CONFIRM;
import static task.ToFarm.DOWN;
import static task.ToFarm.LEFT;
import static task.ToFarm.UP;
import static task.ToFarm.step;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: home, where 修炼 at the stage ends the day and grown spirits are sent to fight. */
public class HomeTest {
    private static GameCanvas game;
    private static GameSave save;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        save = game.gameState;
    }

    @Before
    public void onTheFarmWithNoGrownSpirits() {
        ToFarm.onFarm(game);
        for (int i = 0; i < 6; i++) {
            save.grown[i] = false;
        }
    }

    private static BattleScene enterHome() {
        ToFarm.walkOut(game, 2, 1, 0, 3, LEFT, 7);
        return game.dayScreen;
    }

    /** Walks up to the stage until the 修炼 prompt shows, then confirms it. */
    private static void train(BattleScene home) {
        // The canvas's walk lock outlives the screen that set it (a prompt faced upwards before
        // leaving through the pause menu); turning left first lifts it, as a player would.
        Phone.press(LEFT);
        for (int i = 0; i < 30 && !game.showingText; i++) {
            Phone.press(UP);
        }
        assertTrue(home.cursor.y < 120);
        assertTrue(game.statusText, game.statusText.contains("修炼"));
        Phone.press(CONFIRM);
    }

    private static void leaveHome() {
        for (int i = 0; i < 30 && game.currentScene == 7 && game.transitionMode == 0; i++) {
            Phone.press(DOWN);
        }
        ToFarm.waitForScene(game, 6);
    }

    @Test
    public void trainingAtTheStageEndsTheDayAndSavesAndTheDoorLeadsBackToTheFarm() {
        save.day = 5;
        save.spiritStones = 0;
        save.karma = 0;
        BattleScene home = enterHome();
        assertEquals(81, home.cursor.x);
        assertEquals(158, home.cursor.y);
        assertEquals(0, home.direction);
        train(home);
        assertEquals(2, home.state);
        Phone.waitUntil("the next day", () -> save.day == 6 && home.state == 1);
        assertEquals(10, save.spiritStones);
        assertEquals("a day without a battle is no loss", 0, save.karma);
        Phone.waitUntil("the day's save", () -> new GameSave(game).day == 6);
        leaveHome();
        FarmScene farm = game.shopScreen;
        assertEquals(1, farm.tileRow);
        assertEquals(1, farm.tileCol);
        assertEquals(0, farm.mapOffsetX);
        assertEquals(1, farm.facing);
    }

    /**
     * Lets 18:00 end the day on the farm; home trains at once and, with two grown spirits (1 and
     * 3), lists them; the second, spirit 3, is sent.
     */
    private static void fight(int roll) {
        int day = save.day;
        save.hour = 17;
        ToFarm.passAnHourFrame(game);
        ToFarm.waitForScene(game, 7);
        BattleScene home = game.dayScreen;
        home.random = ToFarm.dice(roll);
        Phone.waitUntil("the 派遣神使 list", () -> home.state == 5);
        step(DOWN);
        assertEquals(1, home.selection);
        Phone.press(CONFIRM);
        Phone.waitUntil("the battle's day end", () -> save.day == day + 1 && home.state == 1);
    }

    @Test
    public void aWinPaysStonesOrAFiveColourStoneRaisesIntimacyAndShiftsKarmaALossShiftsKarma() {
        save.grown[1] = true;
        save.grown[3] = true;
        save.bondLevels[3][0] = 50;
        save.bondLevels[3][1] = 50;
        save.bondLevels[1][1] = 20;
        save.spiritStones = 0;
        save.divineStones = 0;
        save.karma = 0;
        // Every roll 0: enemy 1, a win (roll 1 of 100); 9 of 10 wins pay |50 - 20| stones.
        fight(0);
        assertEquals("30 won and the day's 10", 40, save.spiritStones);
        assertEquals(51, save.bondLevels[3][1]);
        assertEquals("50 + 51 / 10", 55, save.karma);
        leaveHome();
        // Every roll 9: enemy 3, a win (roll 10 of 100) paying a five-colour stone instead.
        fight(9);
        assertEquals(1, save.divineStones);
        assertEquals(50, save.spiritStones);
        assertEquals(53, save.bondLevels[3][1]);
        assertEquals(110, save.karma);
        leaveHome();
        // Every roll 99: enemy 3, a loss (roll 100); the day end takes 1 intimacy of spirit 3
        // and adds that enemy's -10.
        fight(99);
        assertEquals(60, save.spiritStones);
        assertEquals(52, save.bondLevels[3][1]);
        assertEquals(100, save.karma);
        leaveHome();
        // Every roll 45: enemy 3, roll 46, a win by spirit 3's 80 though not by spirit 1's 45.
        fight(45);
        assertEquals("60 won and the day's 10", 130, save.spiritStones);
        assertEquals(54, save.bondLevels[3][1]);
        assertEquals(20, save.bondLevels[1][1]);
    }

    @Test
    public void fromDay300TheEndingShowsAndConfirmReturnsToTheTitle() {
        save.day = 299;
        // Home opened by 18:00 has rolled no battle, so the day end leaves the karma as it is.
        save.karma = 100;
        save.hour = 17;
        ToFarm.passAnHourFrame(game);
        ToFarm.waitForScene(game, 7);
        BattleScene home = game.dayScreen;
        Phone.waitUntil("the ending", () -> home.state == 7);
        assertEquals(300, save.day);
        assertTrue(game.showingText);
        assertTrue(game.statusText, game.statusText.contains("任务成功"));
        Phone.press(BACK);
        assertEquals("back doesn't play on", 7, home.state);
        Phone.press(CONFIRM);
        ToFarm.waitForScene(game, 2);
    }
}
