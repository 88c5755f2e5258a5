/*
 * Checks the day cycle on a live game: hours advancing, the forced switch to home at 18:00, and
 * what the night changes in the save. One game is shared by the class, and each test first returns
 * to the farm. endTheDay is the common path: it sets the hour to 17 and lets one hour pass, so the
 * clock reaches 18:00.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: the clock (an hour per 300 frames) and the day end at 18:00. */
public class DayEndTest {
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

    /** Lets the clock reach 18:00 and waits until home has ended the day. */
    private static void endTheDay() {
        int day = save.day;
        save.hour = 17;
        ToFarm.passAnHourFrame(game);
        assertEquals("18:00 switches straight to home", 7, game.currentScene);
        // Waiting for both the new day and home's state 1 means the test reads the save only after
        // the day end has finished.
        Phone.waitUntil("the day's end", () -> save.day == day + 1 && game.dayScreen.state == 1);
    }

    @Test
    public void anHourTakes300FramesAnd18OClockEndsTheDayAtHome() {
        save.day = 2;
        save.hour = 16;
        save.spiritStones = 5;
        save.plantWaiting = false;
        ToFarm.passAnHourFrame(game);
        assertEquals(17, save.hour);
        // At hour 17 the game is still on the farm (scene 6); only 18:00 moves it to home.
        assertEquals(6, game.currentScene);
        endTheDay();
        assertEquals(8, save.hour);
        // 5 stones plus the day's 10 makes 15.
        assertEquals(15, save.spiritStones);
        assertTrue("day 3 brings the hill's wild plant", save.plantWaiting);
        // This is polled because the stored save may reach day 3 only after the day in memory has
        // changed.
        Phone.waitUntil("the day's save", () -> new GameSave(game).day == 3);
    }

    @Test
    public void wateredCropsGrowYoungOnesMayTurnToWeedsOrStoneAndHatchingSpiritsGrowUp() {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 11; c++) {
                // Young crops (kind 3 sprouts on day 4 of growth) on tilled soil.
                save.soil[r][c] = 2;
                save.seeds[r][c] = 3;
                save.growth[r][c] = 0;
            }
        }
        save.soil[0][0] = 3;
        save.seeds[0][0] = 1;
        save.soil[0][1] = 2;
        save.growth[0][1] = 4;
        for (int i = 0; i < 6; i++) {
            save.grown[i] = false;
        }
        save.summoned[0] = true;
        // Spirit 0 is one day short of its grow length, so this night grows it up and ends its
        // summoning.
        save.growDays[0] = GameData.dimensions[0][0] - 1;
        save.summoned[2] = true;
        save.growDays[2] = 0;
        endTheDay();
        assertEquals("watered: one day's growth", 1, save.growth[0][0]);
        assertEquals("and the soil dries", 2, save.soil[0][0]);
        assertEquals("not watered: no growth", 4, save.growth[0][1]);
        int weeds = 0, stones = 0, young = 0;
        // Row 0 holds the two set-up cells, so rows 1 to 6 give the 66 = 6 × 11 young crops
        // counted here.
        for (int r = 1; r < 7; r++) {
            for (int c = 0; c < 11; c++) {
                int soil = save.soil[r][c], seed = save.seeds[r][c], days = save.growth[r][c];
                if (soil == 1 && seed == 0 && days == 0) {
                    weeds++;
                } else if (soil == 4 && seed == 0 && days == 0) {
                    stones++;
                } else if (soil == 2 && seed == 3 && days == 0) {
                    young++;
                }
            }
        }
        assertEquals("every young crop stays, or turns to weeds or stone", 66, weeds + stones + young);
        // This relies on the random outcome giving each of the three kinds at least once over the
        // 66 cells.
        assertTrue(weeds > 0 && stones > 0 && young > 0);
        assertTrue(save.grown[0]);
        assertFalse(save.summoned[0]);
        assertEquals(1, save.growDays[2]);
        assertTrue(save.summoned[2]);
    }
}
