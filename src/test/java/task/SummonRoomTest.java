/*
 * Checks the summon room, screen 9, on one MIDlet that ToFarm starts with an unchanged save.
 * Before each test the game is brought back to the farm, and all six spirits' hatching, grown and
 * egg flags and both food counts are cleared. Each foodCounts row holds the stock in column 0 and
 * the food on the spirit's table in column 1, as the asserts show. A test enters from farm tile
 * row 11, column 1, places the player beside the hatch point or the food box and presses left to
 * bump into it; menuMode 1 is the egg list and 2 the food list.
 */
package task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static task.ToFarm.CONFIRM;
import static task.ToFarm.DOWN;
import static task.ToFarm.LEFT;
import static task.ToFarm.RIGHT;
import static task.ToFarm.UP;

import harness.Phone;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: the summon room's hatch point, food box and grown spirits, and the way back. */
public class SummonRoomTest {
    private static GameCanvas game;
    private static GameSave save;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        save = game.gameState;
    }

    @Before
    public void onTheFarmWithNothingHatchingOrGrown() {
        ToFarm.onFarm(game);
        for (int i = 0; i < 6; i++) {
            save.summoned[i] = false;
            save.grown[i] = false;
            save.owned[i] = false;
            save.foodCounts[i][0] = 0;
            save.foodCounts[i][1] = 0;
        }
    }

    private static SummonScene enterRoom() {
        // From farm tile (11, 1) with the map unscrolled, left steps into the room.
        ToFarm.walkOut(game, 11, 1, 0, 3, LEFT, 9);
        return game.upgradeScreen;
    }

    /** Walks left into the hatch point, which lies left of the entry. */
    private static void faceTheHatch(SummonScene room) {
        room.playerRect.x = 94;
        room.playerRect.y = 88;
        Phone.press(LEFT);
        assertTrue(game.showingText);
    }

    /** Walks left into the food box in the lower left corner. */
    private static void faceTheFoodBox(SummonScene room) {
        room.playerRect.x = 20;
        room.playerRect.y = 110;
        Phone.press(LEFT);
        assertEquals("选择合适的饲料很重要，现在打开饲料箱吗？", game.statusText);
    }

    private static void pick(SummonScene room, int index) {
        // Moves one row per press toward the index, at most six presses, then confirms that row.
        for (int i = 0; i < 6 && room.selectedIndex != index; i++) {
            Phone.press(room.selectedIndex < index ? DOWN : UP);
        }
        assertEquals(index, room.selectedIndex);
        Phone.press(CONFIRM);
    }

    @Test
    public void anOwnedEggGoesIntoHatchingAFoodGoesOnItsTableAndTheRightEdgeLeadsBackToTheFarm() {
        save.owned[1] = true;
        save.foodCounts[2][0] = 2;
        SummonScene room = enterRoom();
        // The room puts the player at its entry, x 137 and y 88, facing 3.
        assertEquals(137, room.playerRect.x);
        assertEquals(88, room.playerRect.y);
        assertEquals(3, room.facing);
        ToFarm.pauseHoldsTheHour(game);
        faceTheHatch(room);
        assertEquals("您做好召唤神怪的准备了吗？", game.statusText);
        Phone.press(CONFIRM);
        assertEquals(1, room.menuMode);
        // Row 0 has no owned egg, so choosing it closes the list without summoning anything.
        pick(room, 0);
        assertEquals("a row without an egg closes the list", 0, room.menuMode);
        assertTrue("and the clock runs again", game.active);
        assertFalse(save.summoned[0]);
        faceTheHatch(room);
        Phone.press(CONFIRM);
        // The owned egg 1 goes into hatching, which sets summoned[1] and clears owned[1].
        pick(room, 1);
        assertEquals(0, room.menuMode);
        assertTrue(save.summoned[1]);
        assertFalse(save.owned[1]);
        faceTheFoodBox(room);
        Phone.press(CONFIRM);
        assertEquals(2, room.menuMode);
        pick(room, 2);
        // One food moves from the stock of 2 onto the empty table.
        assertArrayEquals(new int[] {1, 1}, save.foodCounts[2]);
        // At the right edge, right leads back to farm tile (11, 1), facing 1.
        room.playerRect.x = 141;
        room.playerRect.y = 100;
        Phone.press(RIGHT);
        ToFarm.waitForScene(game, 6);
        FarmScene farm = game.shopScreen;
        assertEquals(11, farm.tileRow);
        assertEquals(1, farm.tileCol);
        assertEquals(0, farm.mapOffsetX);
        assertEquals(1, farm.facing);
    }

    @Test
    public void aSecondEggIsRefusedWhileOneHatchesAndATableTakesOneFoodFromTheStock() {
        save.summoned[0] = true;
        save.owned[1] = true;
        save.foodCounts[0][0] = 1;
        save.foodCounts[0][1] = 1;
        SummonScene room = enterRoom();
        faceTheHatch(room);
        // Spirit 0 is already hatching, so the hatch point refuses and confirm only closes the
        // notice.
        assertEquals("召唤空间中正有精灵在成长，现在不可使用", game.statusText);
        Phone.press(CONFIRM);
        assertEquals(0, room.menuMode);
        assertTrue(save.owned[1]);
        assertFalse(save.summoned[1]);
        faceTheFoodBox(room);
        Phone.press(CONFIRM);
        pick(room, 0);
        assertArrayEquals("its table already holds one", new int[] {1, 1}, save.foodCounts[0]);
        faceTheFoodBox(room);
        Phone.press(CONFIRM);
        pick(room, 1);
        assertArrayEquals("none in stock", new int[] {0, 0}, save.foodCounts[1]);
        ToFarm.backToTitle(game);
    }

    @Test
    public void aGrownSpiritWalksItsPenEatsFromItsTableAndGrowsCloser() {
        save.grown[0] = true;
        save.foodCounts[0][1] = 1;
        save.bondLevels[0][1] = 10;
        SummonScene room = enterRoom();
        // Every nextInt() call returns 2, so the spirit's choice of moves is fixed.
        room.random = ToFarm.dice(2);
        // The test reads the sprite's lives and coins as its x and y position.
        int startX = room.sprites[0].lives;
        Phone.waitUntil("the meal begins", () -> room.sprites[0].phase == Creature.eating);
        Image sheet = room.spriteImages[0];
        boolean[] reloaded = {false};
        Phone.waitUntil("spirit 0 eats its food", () -> {
            // Records whether the sheet image changes while the sprite is still eating, which
            // would mean it was loaded again during the meal.
            reloaded[0] |= room.spriteImages[0] != sheet && room.sprites[0].phase == Creature.eating;
            return save.foodCounts[0][1] == 0;
        });
        assertFalse("the eat sheet is loaded once a meal", reloaded[0]);
        int mealX = room.sprites[0].lives, mealY = room.sprites[0].coins;
        Phone.waitUntil("spirit 0 walks on after its meal",
                () -> room.sprites[0].lives != mealX || room.sprites[0].coins != mealY);
        assertTrue(room.sprites[0].lives > startX);
        // The meal raises spirit 0's bond level 1 from 10 to 12.
        assertEquals(12, save.bondLevels[0][1]);
        ToFarm.backToTitle(game);
    }
}
