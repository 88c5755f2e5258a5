/*
 * Runs the hill screen with key presses: entering from the farm, finding the waiting wild plant,
 * taking it or leaving it, and walking back. Before each test the game is on the farm with a plant
 * waiting and a food stock of 0 for all six kinds, so taking the plant shows as a count of 1.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static task.ToFarm.BACK;
import static task.ToFarm.CONFIRM;
import static task.ToFarm.DOWN;
import static task.ToFarm.RIGHT;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: the hill's wild plant, 收取 or 放弃, and the way back to the farm. */
public class HillTest {
    private static GameCanvas game;
    private static GameSave save;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        save = game.gameState;
    }

    @Before
    public void onTheFarmWithAWildPlantWaiting() {
        ToFarm.onFarm(game);
        save.plantWaiting = true;
        for (int i = 0; i < 6; i++) {
            save.foodCounts[i][0] = 0;
        }
    }

    private static Harvester enterHill() {
        // The player stands on row 11, column 9 with map offset -8, facing 2; pressing down there
        // enters scene 10, the hill.
        ToFarm.walkOut(game, 11, 9, -8, 2, DOWN, 10);
        return game.helpScreen;
    }

    /** Walks right into the plant at the hill's right edge. */
    private static void walkIntoThePlant(Harvester hill) {
        hill.playerRect.x = 139;
        hill.playerRect.y = 128;
        Phone.press(RIGHT);
        assertEquals("发现" + hill.plantNames[hill.plantIndex], game.statusText);
    }

    @Test
    public void theWildPlantIsTakenIntoTheFoodStockAndTheBottomGapLeadsBackToTheFarm() {
        Harvester hill = enterHill();
        assertEquals(35, hill.playerRect.x);
        assertEquals(144, hill.playerRect.y);
        ToFarm.pauseHoldsTheHour(game);
        walkIntoThePlant(hill);
        Phone.press(CONFIRM);
        assertEquals(1, save.foodCounts[hill.plantIndex][0]);
        assertFalse(save.plantWaiting);
        // This gives the take time to finish before the walk back starts.
        Phone.pause(600);
        hill.playerRect.x = 35;
        hill.playerRect.y = 144;
        Phone.press(DOWN);
        ToFarm.waitForScene(game, 6);
        FarmScene farm = game.shopScreen;
        assertEquals(11, farm.tileRow);
        assertEquals(9, farm.tileCol);
        assertEquals(-8, farm.mapOffsetX);
        // The player returns to the cell the hill was entered from, now facing 0.
        assertEquals(0, farm.facing);
    }

    @Test
    public void leavingTheWildPlantKeepsIt() {
        Harvester hill = enterHill();
        walkIntoThePlant(hill);
        Phone.press(BACK);
        assertFalse(game.showingText);
        assertTrue(save.plantWaiting);
        assertEquals(0, save.foodCounts[hill.plantIndex][0]);
        // Leaves through the pause menu to the title, so the next setup's onFarm continues from
        // there.
        ToFarm.backToTitle(game);
    }
}
