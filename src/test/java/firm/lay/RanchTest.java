/*
 * Plays the ranch with spirit 0 hatched: each test stands the player at fixed pixel coordinates
 * and facing, steps once to reach a spot, and answers its prompt. The tests cover the hatching
 * room's egg list, the food box and a spirit's meal, and the corner exit back to the farm. Dice
 * from ToFarm replace the ranch's random source so intimacy gains are fixed. The game and its
 * state are shared by all tests, which mostly leave the player on the ranch.
 */
package firm.lay;

import static firm.lay.ToFarm.CONFIRM;
import static firm.lay.ToFarm.DOWN;
import static firm.lay.ToFarm.LEFT;
import static firm.lay.ToFarm.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16, the ranch (RanchScreen): hatching an egg, the food box, spirits eating. */
public class RanchTest {
    private static GameCanvas game;
    private static GameState state;

    @BeforeClass
    public static void continueToTheFarm() {
        // Spirit 0 is marked captured so that it is on the ranch for the meal test.
        game = ToFarm.start(arranged -> arranged.captured[0] = true).game;
        state = game.gameState;
    }

    /** From the farm's bottom-left exit cell into the ranch. */
    @Before
    public void goToTheRanch() {
        // Only walks from the farm when the previous test did not leave the game on the ranch
        // (screen 9).
        if (game.currentScreen != 9) {
            ToFarm.onFarm(game);
            ToFarm.walkOut(game, 5, 0, 2, DOWN, 9);
        }
    }

    /** Stands the player at (x, y) facing the given way and steps once with key. */
    private static RanchScreen stepFrom(int x, int y, int facing, int key) {
        RanchScreen ranch = game.ranchScreen;
        // Clears a walk lock left by an earlier prompt, which would hold the step.
        game.loading = false;
        ranch.facing = (byte) facing;
        ranch.player.x = x;
        ranch.player.y = y;
        Phone.press(key);
        return ranch;
    }

    @Test
    public void anOwnedEggIsPutToHatchOneAtATime() {
        // Only eggs 1 and 2 are held, and none is hatching, so row 0 of the list is empty.
        for (int i = 0; i < 6; i++) {
            state.hatching[i] = false;
            state.eggHeld[i] = i == 1 || i == 2;
        }
        // One step left from (76, 42) facing 3 reaches the hatching room's prompt.
        RanchScreen ranch = stepFrom(76, 42, 3, LEFT);
        assertEquals("您做好召唤神怪的准备了吗？", game.message);
        Phone.press(CONFIRM);
        assertEquals(RanchScreen.MODE_EGGS, ranch.mode);
        // A row without an egg only closes the list, and the ranch's clock runs on.
        Phone.press(CONFIRM);
        assertEquals(RanchScreen.MODE_RUN, ranch.mode);
        assertFalse(state.hatching[0]);
        int hour = state.hour;
        ToFarm.passAnHourFrame(game);
        assertEquals(hour + 1, state.hour);
        // Reopens the list, moves to row 1 and hatches that egg, which moves it from held to
        // hatching.
        Phone.press(LEFT);
        Phone.press(CONFIRM);
        Phone.press(DOWN);
        Phone.press(CONFIRM);
        assertEquals(RanchScreen.MODE_RUN, ranch.mode);
        assertTrue(state.hatching[1]);
        assertFalse(state.eggHeld[1]);
        // While one hatches the room stays shut.
        Phone.press(LEFT);
        assertEquals("召唤空间中正有精灵在成长，现在不可使用", game.message);
        Phone.press(CONFIRM);
        assertEquals(RanchScreen.MODE_RUN, ranch.mode);
        assertFalse(state.hatching[2]);
        assertTrue(state.eggHeld[2]);
    }

    @Test
    public void theFoodBoxPutsAFoodOnItsSpiritsEmptyTroughAndTheSpiritEatsIt() {
        // Two of food 0 held and its trough (index 1) empty, with intimacy 10.
        state.foodCounts[0][0] = 2;
        state.foodCounts[0][1] = 0;
        state.bondLevels[0][1] = 10;
        RanchScreen ranch = stepFrom(5, 30, 2, DOWN);
        assertEquals("选择合适的饲料很重要，现在打开饲料箱吗？", game.message);
        Phone.press(CONFIRM);
        assertEquals(RanchScreen.MODE_FOOD, ranch.mode);
        // One food moves from the box to the trough: held 2 to 1, trough 0 to 1.
        Phone.press(CONFIRM);
        assertEquals(1, state.foodCounts[0][0]);
        assertEquals(1, state.foodCounts[0][1]);
        // A full trough takes no more food.
        Phone.press(DOWN);
        Phone.press(CONFIRM);
        Phone.press(CONFIRM);
        assertEquals(1, state.foodCounts[0][0]);
        // Out of the player's way, spirit 0 walks right along its trough's row and eats there;
        // the dice give 2 intimacy.
        ranch.player.x = 100;
        ranch.player.y = 80;
        ranch.random = ToFarm.dice(2);
        // count and kind are set on spirit 0 so that it walks to its trough's row; the test later
        // reads count and total as where it stands.
        ranch.ens[0].count = 2;
        ranch.ens[0].kind = 1;
        Phone.waitUntil("the meal begins", () -> ranch.ens[0].status == PlayerState.STATUS_EAT);
        Image sheet = ranch.sprite[0];
        // An array so the lambda can record whether the sheet object changed while the spirit was
        // eating.
        boolean[] reloaded = {false};
        Phone.waitUntil("the meal", () -> {
            reloaded[0] |= ranch.sprite[0] != sheet && ranch.ens[0].status == PlayerState.STATUS_EAT;
            // The meal ends when the trough is empty again.
            return state.foodCounts[0][1] == 0;
        });
        assertFalse("the eat sheet is loaded once a meal", reloaded[0]);
        int mealX = ranch.ens[0].count, mealY = ranch.ens[0].total;
        Phone.waitUntil("spirit 0 walks on after its meal",
                () -> ranch.ens[0].count != mealX || ranch.ens[0].total != mealY);
        // The dice's 2 added to the starting 10.
        assertEquals(12, state.bondLevels[0][1]);
    }

    @Test
    public void theHatchingCornerLeadsBackToTheFarmBesideTheRanchExit() {
        // One step right from (100, 82) facing 1 leaves by the corner and lands on farm cell (1,
        // 7).
        stepFrom(100, 82, 1, RIGHT);
        ToFarm.waitForScreen(game, 6);
        assertEquals(7, game.farmScreen.cellY);
        assertEquals(1, game.farmScreen.cellX);
    }
}
