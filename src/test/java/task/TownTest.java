/*
 * Checks the town, screen 8, on one MIDlet that ToFarm starts with an unchanged save, returning to
 * the farm before each test. The town is entered from farm tile row 1, column 9 with the map
 * scrolled by -8. talkTo places an NPC just above the player and presses up to start its dialogue:
 * NPC 0 sells seeds, 1 is the mirror and 2 sells eggs. Purchases build up in the town's own
 * seedStock, eggStock and stones, and reach the save only when confirmed.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static task.ToFarm.BACK;
import static task.ToFarm.CONFIRM;
import static task.ToFarm.DOWN;
import static task.ToFarm.RIGHT;
import static task.ToFarm.UP;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: the town's seed merchant, mirror and egg seller, and the way back to the farm. */
public class TownTest {
    private static GameCanvas game;
    private static GameSave save;

    @BeforeClass
    public static void continueToTheFarm() {
        game = ToFarm.start(arranged -> { }).game;
        save = game.gameState;
    }

    @Before
    public void onTheFarm() {
        ToFarm.onFarm(game);
    }

    private static TownScene enterTown() {
        // Up from that tile, facing 0, steps into the town.
        ToFarm.walkOut(game, 1, 9, -8, 0, UP, 8);
        return game.resultScreen;
    }

    /** Puts NPC i on its way just above the player, who faces up, and walks into it. */
    private static void talkTo(TownScene town, int i) {
        // Placed twelve pixels above the player, so the up press bumps into the NPC.
        town.npcs[i].y = town.playerRect.y - 12;
        town.npcs[i].x = town.playerRect.x;
        Phone.press(UP);
        assertTrue(game.showingText);
        assertTrue(town.npcs[i].talking);
    }

    @Test
    public void theSeedMerchantSellsForSpiritStonesAndTheExitStripLeadsBackToTheFarm() {
        save.spiritStones = 100;
        save.day = 1;
        save.seedCounts[0][1] = 0;
        save.firstSeedShopVisit = true;
        TownScene town = enterTown();
        // The town starts the player at x 26 and y 171, facing 0.
        assertEquals(26, town.playerRect.x);
        assertEquals(171, town.playerRect.y);
        assertEquals(0, town.direction);
        ToFarm.pauseHoldsTheHour(game);
        talkTo(town, 0);
        assertTrue(game.statusText, game.statusText.startsWith("我是种子商人"));
        Phone.press(CONFIRM);
        assertEquals(1, town.state);
        assertEquals(2, town.optionCount);
        // Each right adds one seed if the stones cover it: 100 buys two at 40 each, leaving 20,
        // and the third press adds nothing.
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals("two at 40 from 100", 2, town.seedStock[0][1]);
        assertEquals(20, town.stones);
        // Confirm writes the stock and stones into the save and closes the shop (state -1).
        Phone.press(CONFIRM);
        assertEquals(-1, town.state);
        assertEquals(20, save.spiritStones);
        assertEquals(2, save.seedCounts[0][1]);
        // Down walks to the exit strip, at most 20 presses, stopping once the scene changes or a
        // transition starts.
        for (int i = 0; i < 20 && game.currentScene == 8 && game.transitionMode == 0; i++) {
            Phone.press(DOWN);
        }
        ToFarm.waitForScene(game, 6);
        FarmScene farm = game.shopScreen;
        // The player is back on the farm tile that led out, facing 2.
        assertEquals(1, farm.tileRow);
        assertEquals(9, farm.tileCol);
        assertEquals(-8, farm.mapOffsetX);
        assertEquals(0, farm.mapOffsetY);
        assertEquals(2, farm.facing);
    }

    @Test
    public void rightAddsOnlyWhatTheStonesCoverBackCancelsTheGreetingShowsOnceAndKindsFollowTheDay() {
        save.spiritStones = 45;
        save.day = 1;
        save.seedCounts[0][1] = 0;
        save.firstSeedShopVisit = true;
        TownScene town = enterTown();
        talkTo(town, 0);
        assertTrue(game.statusText.startsWith("我是种子商人"));
        Phone.press(CONFIRM);
        // 45 stones cover one seed at 40, leaving 5, so the second right adds nothing.
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals(1, town.seedStock[0][1]);
        assertEquals(5, town.stones);
        // Back cancels: the basket empties and the stones return to 45, and nothing is saved.
        Phone.press(BACK);
        assertEquals(-1, town.state);
        assertEquals(0, town.seedStock[0][1]);
        assertEquals(45, town.stones);
        assertEquals(45, save.spiritStones);
        assertEquals(0, save.seedCounts[0][1]);
        talkTo(town, 0);
        // The long greeting shows only on the first visit; later talks start with the short
        // question.
        assertEquals("您需要些种子吗？", game.statusText);
        Phone.press(BACK);
        // Pairs of day and number of seed kinds offered: 2 on day 59, 4 on day 60, 5 on day 100
        // and 6 on day 120.
        int[][] kindsByDay = {{59, 2}, {60, 4}, {100, 5}, {120, 6}};
        for (int[] kinds : kindsByDay) {
            save.day = kinds[0];
            talkTo(town, 0);
            Phone.press(CONFIRM);
            assertEquals("day " + kinds[0], kinds[1], town.optionCount);
            Phone.press(BACK);
        }
        ToFarm.backToTitle(game);
    }

    @Test
    public void theMirrorShowsKarmaForTenFiveColourStonesAndEachUnlockedEggSellsOnce() {
        save.divineStones = 22;
        save.karma = 42;
        save.spiritStones = 130;
        save.firstEggShopVisit = true;
        for (int i = 0; i < 5; i++) {
            save.eggUnlocked[i] = i == 0;
            save.eggOwned[i] = false;
        }
        save.owned[1] = false;
        TownScene town = enterTown();
        talkTo(town, 1);
        assertTrue(game.statusText, game.statusText.contains("神石的数量：22"));
        // Showing the karma costs 10 divine stones, taking 22 down to 12.
        Phone.press(CONFIRM);
        assertEquals(12, save.divineStones);
        assertEquals("人间当前的善恶度为：42", game.statusText);
        Phone.press(CONFIRM);
        assertEquals("closing it costs 10 more", 2, save.divineStones);
        assertFalse(game.showingText);
        assertTrue("the clock runs again", game.active);
        // Shown, then left with back: the next confirm shows it again.
        save.divineStones = 22;
        talkTo(town, 1);
        Phone.press(CONFIRM);
        Phone.press(BACK);
        talkTo(town, 1);
        Phone.press(CONFIRM);
        assertTrue(game.showingText);
        assertEquals("人间当前的善恶度为：42", game.statusText);
        assertEquals(2, save.divineStones);
        Phone.press(BACK);
        talkTo(town, 2);
        assertTrue(game.statusText, game.statusText.endsWith("想看看吗？"));
        // An egg checked, then cancelled with back, is not bought by a later confirm.
        Phone.press(CONFIRM);
        Phone.press(RIGHT);
        Phone.press(BACK);
        talkTo(town, 2);
        Phone.press(CONFIRM);
        Phone.press(CONFIRM);
        assertFalse(save.eggOwned[0]);
        assertEquals(130, save.spiritStones);
        talkTo(town, 2);
        Phone.press(CONFIRM);
        // Only egg 0 is unlocked, so the list has one entry, which is egg index 0.
        assertEquals(1, town.optionCount);
        assertEquals(0, town.seedIndexes[0]);
        Phone.press(RIGHT);
        assertEquals(1, town.eggStock[0][1]);
        // Buying it costs 100 of the 130 spirit stones and marks spirit 1 as owned.
        Phone.press(CONFIRM);
        assertTrue(save.eggOwned[0]);
        assertTrue("egg slot 0 holds spirit 1", save.owned[1]);
        assertEquals(30, save.spiritStones);
        talkTo(town, 2);
        // A bought egg is not offered again, and the seller now says there is nothing left.
        assertEquals("目前没货了，请过些时候再来吧", game.statusText);
        Phone.press(BACK);
        ToFarm.backToTitle(game);
    }
}
