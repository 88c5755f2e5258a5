/*
 * Drives the town screen of a live MIDlet with real key presses, and checks three NPC shops and
 * the bottom exit. One game is started for the whole class with an unchanged save, and each test
 * may leave the town, so the per-test setup walks back in from the farm whenever the canvas is not
 * on screen 8. Each talk starts from fixed player and NPC coordinates. Each test also sets the
 * save values it asserts on, so the tests do not depend on their order.
 */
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

/** Job 15, the town: the seed shop, the mirror and the egg shop, each an NPC. */
public class TownTest {
    /**
     * These are set once in the class setup and shared by every test, so values a test writes into
     * the save stay for the next test.
     */
    private static GameCanvas game;
    private static GameState state;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        state = game.gameState;
    }

    /** From the farm's top-right exit cell into the town, where the player stands facing up. */
    @Before
    public void goToTown() {
        if (game.currentScreen != 8) {
            ToFarm.onFarm(game);
            // The bottom-exit test ends back on this cell, so the next setup can walk out from it
            // again.
            ToFarm.walkOut(game, 1, 7, 1, UP, 8);
        }
    }

    /** Puts NPC index just above the player and steps up into it, which opens its talk. */
    private static TownScene talkTo(int index) {
        TownScene town = game.townScene;
        // These are fixed values, so each talk begins from the same layout whatever the previous
        // test left.
        town.direction = 0;
        town.playerRect.x = 26;
        town.playerRect.y = 79;
        town.npcs[index].count = 26;
        town.npcs[index].total = 69;
        Phone.press(UP);
        // Both checks fail the test early if the up press did not reach the NPC, before any
        // confirm is sent.
        assertTrue(town.npcs[index].active);
        assertTrue(game.hasMessage);
        return town;
    }

    @Test
    public void theSeedShopSellsTheDaysKindsWhileTheStonesCoverThemAndBackCancels() {
        // Turn 5 is before day 60, so only two seed kinds are offered, and 100 stones can pay for
        // two of the first kind.
        state.turn = 5;
        state.spiritStones = 100;
        state.seedCounts[0][1] = 0;
        TownScene town = talkTo(0);
        Phone.press(CONFIRM);
        assertEquals(1, town.sceneState);
        assertEquals("two kinds before day 60", 2, town.npcCount);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        // At 40 each the presses come to 40, then 80, then 120, which is more than 100, so the
        // count stops at 2 and 20 stones remain.
        assertEquals("40 each: the third is refused", 2, town.seedStock[0][1]);
        Phone.press(DOWN);
        Phone.press(RIGHT);
        assertEquals("50 > the 20 left", 0, town.seedStock[1][1]);
        Phone.press(CONFIRM);
        // Confirm closes the shop with state -1, moving the chosen 2 seeds into the save and
        // charging 80 of the 100 stones.
        assertEquals(-1, town.sceneState);
        assertEquals(2, state.seedCounts[0][1]);
        assertEquals(20, state.spiritStones);

        state.turn = 60;
        talkTo(0);
        Phone.press(CONFIRM);
        assertEquals("four kinds from day 60", 4, town.npcCount);
        Phone.press(RIGHT);
        // Back closes the shop without buying: the pending count returns to 0, and the save and
        // stones keep their values from the first purchase.
        Phone.press(BACK);
        assertEquals(-1, town.sceneState);
        assertEquals(0, town.seedStock[0][1]);
        assertEquals(2, state.seedCounts[0][1]);
        assertEquals(20, state.spiritStones);
    }

    @Test
    public void theMirrorShowsTheWorldsKarmaForTenFiveColourStones() {
        state.crystals = 25;
        state.goodEvil = 42;
        talkTo(1);
        Phone.press(CONFIRM);
        // Opening the mirror costs 10, so 25 becomes 15.
        assertEquals(15, state.crystals);
        assertEquals("人间当前的善恶度为：42", game.message);
        // Closing it takes another 10; then the town's clock runs again.
        Phone.press(CONFIRM);
        assertFalse(game.hasMessage);
        assertEquals(5, state.crystals);
        int hour = state.hour;
        ToFarm.passAnHourFrame(game);
        assertEquals(hour + 1, state.hour);
        // Short of 10 stones the mirror stays shut; back leaves.
        talkTo(1);
        Phone.press(CONFIRM);
        assertTrue(game.hasMessage);
        assertEquals(5, state.crystals);
        Phone.press(BACK);
        assertFalse(game.hasMessage);
        // Shown, then left with back: the next confirm shows it again.
        state.crystals = 25;
        talkTo(1);
        Phone.press(CONFIRM);
        Phone.press(BACK);
        talkTo(1);
        Phone.press(CONFIRM);
        // 25, minus 10 for the first showing, minus 10 for the second, leaves 5; the back in
        // between charged nothing.
        assertEquals("人间当前的善恶度为：42", game.message);
        assertEquals(5, state.crystals);
        Phone.press(BACK);
    }

    @Test
    public void theEggShopSellsTheEggsOnSaleEachOnce() {
        for (int i = 0; i < 5; i++) {
            // Only egg 0 is on sale and none is bought; egg i is tracked as held at index i + 1.
            state.eggOnSale[i] = i == 0;
            state.eggBought[i] = false;
            state.eggHeld[i + 1] = false;
        }
        state.spiritStones = 150;
        TownScene town = talkTo(2);
        // An egg checked, then cancelled with back, is not bought by a later confirm.
        Phone.press(CONFIRM);
        Phone.press(RIGHT);
        Phone.press(BACK);
        talkTo(2);
        Phone.press(CONFIRM);
        Phone.press(CONFIRM);
        assertFalse(state.eggBought[0]);
        assertEquals(150, state.spiritStones);
        talkTo(2);
        Phone.press(CONFIRM);
        // Here npcCount counts the eggs on sale, which is one.
        assertEquals(1, town.npcCount);
        Phone.press(RIGHT);
        Phone.press(CONFIRM);
        assertTrue(state.eggBought[0]);
        assertTrue("the egg of spirit 1 is held", state.eggHeld[1]);
        // 150 - 100 = 50, so the egg costs 100 stones.
        assertEquals(50, state.spiritStones);
        talkTo(2);
        // With egg 0 bought and no other egg on sale, talking again shows the out-of-stock message
        // instead of the list.
        assertEquals("目前没货了，请过些时候再来吧", game.message);
        Phone.press(BACK);
    }

    @Test
    public void theBottomExitLeadsBackToTheFarmBesideTheTownExit() {
        TownScene town = game.townScene;
        // This is the same spot talkTo uses, and pressing down from it takes the bottom exit.
        town.playerRect.x = 26;
        town.playerRect.y = 79;
        Phone.press(DOWN);
        ToFarm.waitForScreen(game, 6);
        // The player lands on cell (1, 7), the cell goToTown walks out from.
        assertEquals(1, game.farmScreen.cellY);
        assertEquals(7, game.farmScreen.cellX);
    }
}
