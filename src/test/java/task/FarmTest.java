package task;

import static org.junit.Assert.assertEquals;
import static task.ToFarm.DOWN;
import static task.ToFarm.FIRE;
import static task.ToFarm.RIGHT;
import static task.ToFarm.STAR;
import static task.ToFarm.step;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11, the farm. Plot cell (r, c) of the save's boards lies on map tile (r + 3, c + 5); map tile
 * = screen tile - map offset.
 */
public class FarmTest {
    private static oath midlet;
    private static GameSave save;
    private static FarmScene farm;

    @BeforeClass
    public static void continueToTheFarm() {
        midlet = ToFarm.start(arranged -> { });
        save = midlet.game.gameState;
        farm = midlet.game.shopScreen;
    }

    @Before
    public void clearThePlot() {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 11; c++) {
                save.soil[r][c] = 0;
                save.seeds[r][c] = 0;
                save.growth[r][c] = 0;
            }
        }
    }

    private static void standAt(int row, int col, int offsetX, int facing) {
        ToFarm.standAt(farm, row, col, offsetX, facing);
    }

    @Test
    public void walksTileByTileScrollsTheMapAndStopsAtWeeds() {
        save.soil[0][0] = 1;
        standAt(3, 3, 0, 1);
        // On the threshold column the map scrolls and the player stays put.
        step(RIGHT);
        assertEquals(3, farm.tileCol);
        assertEquals(-1, farm.mapOffsetX);
        farm.facing = 2;
        step(DOWN);
        assertEquals(4, farm.tileRow);
        // Beside the plot's left side (map columns 3 and 4) the player walks on.
        standAt(5, 2, 0, 1);
        step(RIGHT);
        assertEquals(3, farm.tileCol);
        // Weeds on the plot cell ahead block the step.
        standAt(2, 5, 0, 2);
        step(DOWN);
        assertEquals(2, farm.tileRow);
    }

    @Test
    public void starCyclesTheToolAndFireUsesItOnTheFacedPlotCell() {
        save.soil[0][0] = 1;
        save.seedCounts[1][1] = 3;
        save.tool[0] = 0;
        farm.selectedIndex = 0;
        standAt(2, 5, 0, 2);
        step(FIRE);
        assertEquals("weeds cleared", 0, save.soil[0][0]);
        step(STAR);
        assertEquals(1, save.tool[0]);
        step(FIRE);
        assertEquals("tilled", 2, save.soil[0][0]);
        step(STAR);
        step(STAR);
        assertEquals(3, save.tool[0]);
        // Sowing opens the seed panel; down picks the second kind, fire plants one.
        step(FIRE);
        step(DOWN);
        assertEquals(1, farm.selectedIndex);
        step(FIRE);
        assertEquals(2, save.seeds[0][0]);
        assertEquals(2, save.seedCounts[1][1]);
        step(STAR);
        step(STAR);
        step(STAR);
        assertEquals(2, save.tool[0]);
        step(FIRE);
        assertEquals("watered", 3, save.soil[0][0]);
    }

    @Test
    public void toolsReachTheCellsAtThePlotsEdges() {
        save.tool[0] = 1;
        // Top-left cell from above, top-right and bottom-right cells from their right (map
        // column 16, the map scrolled to its end), bottom-left cell from below.
        standAt(2, 5, 0, 2);
        step(FIRE);
        standAt(3, 8, -8, 3);
        step(FIRE);
        standAt(9, 8, -8, 3);
        step(FIRE);
        standAt(10, 5, 0, 0);
        step(FIRE);
        assertEquals(2, save.soil[0][0]);
        assertEquals(2, save.soil[0][10]);
        assertEquals(2, save.soil[6][10]);
        assertEquals(2, save.soil[6][0]);
    }

    @Test
    public void aRipeCropIsHarvestedIntoTheFoodStockWhateverTheTool() {
        save.soil[0][0] = 2;
        save.seeds[0][0] = 1;
        save.growth[0][0] = GameData.layouts[1][2];
        save.tool[0] = 2;
        save.foodCounts[0][0] = 0;
        standAt(2, 5, 0, 2);
        step(FIRE);
        assertEquals(1, save.foodCounts[0][0]);
        assertEquals("one past ripe", GameData.layouts[1][2] + 1, save.growth[0][0]);
        assertEquals(2, save.soil[0][0]);
    }
}
