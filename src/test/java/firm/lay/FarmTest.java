package firm.lay;

import static firm.lay.ToFarm.DOWN;
import static firm.lay.ToFarm.FIRE;
import static firm.lay.ToFarm.LEFT;
import static firm.lay.ToFarm.RIGHT;
import static firm.lay.ToFarm.STAR;
import static firm.lay.ToFarm.UP;
import static firm.lay.ToFarm.step;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11, the farm: an 8x8 map whose plot cell (r, c) lies on map cell (r + 2, c + 2). Its exits are
 * walked in the tests of the places they lead to.
 */
public class FarmTest {
    private static GameState state;
    private static FarmScreen farm;

    @BeforeClass
    public static void continueToTheFarm() {
        GameCanvas game = ToFarm.start(arranged -> { }).game;
        state = game.gameState;
        farm = game.farmScreen;
    }

    @Before
    public void clearThePlot() {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                state.cellState[r][c] = 0;
                state.cellSeed[r][c] = 0;
                state.cellTimer[r][c] = 0;
            }
        }
    }

    @Test
    public void walksCellByCellAndOnlyClearPlotCellsLetThePlayerIn() {
        ToFarm.standAt(farm, 1, 2, 1);
        // A press turns the player and walks one cell.
        step(DOWN);
        assertEquals(2, farm.cellY);
        assertEquals(2, farm.cellX);
        step(RIGHT);
        assertEquals(3, farm.cellX);
        // Weeds, stones or a growing crop on the plot cell ahead stop the step.
        state.cellState[1][1] = 1;
        step(DOWN);
        state.cellState[1][1] = 4;
        step(DOWN);
        state.cellState[1][1] = 3;
        state.cellSeed[1][1] = 1;
        state.cellTimer[1][1] = 1;
        step(DOWN);
        assertEquals(2, farm.cellY);
        state.cellTimer[1][1] = 0;
        step(DOWN);
        assertEquals(3, farm.cellY);
        // The map's edge holds the player.
        ToFarm.standAt(farm, 3, 0, 3);
        step(LEFT);
        assertEquals(0, farm.cellX);
        ToFarm.standAt(farm, 0, 3, 0);
        step(UP);
        assertEquals(0, farm.cellY);
    }

    @Test
    public void starCyclesTheToolAndFireUsesItOnTheFacedPlotCell() {
        state.cellState[2][1] = 1;
        state.tool[0] = 0;
        state.seedCounts[0][1] = 0;
        state.seedCounts[1][1] = 3;
        farm.selectedSeed = 0;
        ToFarm.standAt(farm, 3, 3, 2);
        step(FIRE);
        assertEquals("weeds cleared", 0, state.cellState[2][1]);
        step(STAR);
        assertEquals(1, state.tool[0]);
        step(FIRE);
        assertEquals("tilled", 2, state.cellState[2][1]);
        step(STAR);
        step(STAR);
        // Sowing opens the seed list; a kind out of stock sows nothing.
        step(FIRE);
        step(FIRE);
        assertEquals(0, state.cellSeed[2][1]);
        step(FIRE);
        step(DOWN);
        assertEquals(1, farm.selectedSeed);
        step(FIRE);
        assertEquals("the second kind sown", 2, state.cellSeed[2][1]);
        assertEquals(2, state.seedCounts[1][1]);
        step(STAR);
        step(STAR);
        step(STAR);
        assertEquals(2, state.tool[0]);
        step(FIRE);
        assertEquals("watered", 3, state.cellState[2][1]);
    }

    @Test
    public void aRipeCropIsHarvestedIntoTheFoodStockWhateverTheTool() {
        state.cellState[2][1] = 2;
        state.cellSeed[2][1] = 3;
        state.cellTimer[2][1] = GameConfig.chapterSpans[3][2];
        state.tool[0] = 1;
        state.foodCounts[2][0] = 0;
        ToFarm.standAt(farm, 3, 3, 2);
        step(FIRE);
        assertEquals(1, state.foodCounts[2][0]);
        assertEquals("one past ripe", GameConfig.chapterSpans[3][2] + 1, state.cellTimer[2][1]);
        assertEquals(2, state.cellState[2][1]);
    }
}
