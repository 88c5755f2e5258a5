/*
 * Tests the hill screen (screen 10) on a shared game that ToFarm brings to the farm once. Before
 * each test the player walks out of the farm at cell row 5, column 7, unless the game is already
 * on the hill. walkIntoThePlant puts the player's rectangle just left of the plant's spot and
 * presses RIGHT; whether a message appears depends only on plantWaiting. The tests check that
 * CONFIRM takes the plant into the food stock chosen by plantIndex, that BACK leaves it where it
 * is, and that the exit returns the player to the farm.
 */
package firm.lay;

import static firm.lay.ToFarm.BACK;
import static firm.lay.ToFarm.CONFIRM;
import static firm.lay.ToFarm.DOWN;
import static firm.lay.ToFarm.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17, the hill (PlantSearchScene): the wild plant of every third day. */
public class HillTest {
    private static GameCanvas game;
    private static GameState state;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        state = game.gameState;
    }

    /** From the farm's bottom-right exit cell onto the hill. */
    @Before
    public void goToTheHill() {
        // A test can leave the game on the farm, as the exit test does, so the walk is made only
        // when the hill is not already showing.
        if (game.currentScreen != 10) {
            ToFarm.onFarm(game);
            ToFarm.walkOut(game, 5, 7, 2, DOWN, 10);
        }
    }

    /** Steps right into the plant's spot from just left of it. */
    private static PlantSearchScene walkIntoThePlant() {
        PlantSearchScene hill = game.plantSearchScene;
        hill.playerRect.x = 90;
        hill.playerRect.y = 30;
        Phone.press(RIGHT);
        return hill;
    }

    @Test
    public void theWildPlantIsTakenIntoARandomFoodsStock() {
        state.plantWaiting = true;
        PlantSearchScene hill = walkIntoThePlant();
        // The scene picks the food, so the expected stock is read from plantIndex after the walk.
        int food = hill.plantIndex;
        int stock = state.foodCounts[food][0];
        assertTrue(game.hasMessage);
        assertEquals("发现" + hill.plantNames[food], game.message);
        // CONFIRM takes the plant: the stock goes up by one and plantWaiting is cleared.
        Phone.press(CONFIRM);
        assertEquals(stock + 1, state.foodCounts[food][0]);
        assertFalse("the plant is gone", state.plantWaiting);
        assertFalse(game.hasMessage);
        // Once the message is gone, actionFrames reaching 8 marks the end of the take.
        Phone.waitUntil("the take's end", () -> hill.actionFrames == 8);
    }

    @Test
    public void leftThePlantStaysAndWithoutOneTheSpotIsBare() {
        state.plantWaiting = true;
        PlantSearchScene hill = walkIntoThePlant();
        int stock = state.foodCounts[hill.plantIndex][0];
        Phone.press(BACK);
        assertFalse(game.hasMessage);
        assertTrue(state.plantWaiting);
        assertEquals(stock, state.foodCounts[hill.plantIndex][0]);
        // With no plant waiting, the same step into the spot shows no message.
        state.plantWaiting = false;
        walkIntoThePlant();
        assertFalse(game.hasMessage);
    }

    @Test
    public void theExitLeadsBackToTheFarmAboveTheHillExit() {
        PlantSearchScene hill = game.plantSearchScene;
        // Just above the hill's exit, so that one press DOWN leaves the hill.
        hill.playerRect.x = 35;
        hill.playerRect.y = 52;
        Phone.press(DOWN);
        ToFarm.waitForScreen(game, 6);
        // The player comes back on the same farm cell, row 5 and column 7, that the @Before walk
        // starts from.
        assertEquals(5, game.farmScreen.cellY);
        assertEquals(7, game.farmScreen.cellX);
    }
}
