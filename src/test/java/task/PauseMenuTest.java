/*
 * Opens the farm's pause menu with back and checks its three items. While the menu is open the
 * hour stays put. The sound item turns music off without closing the menu, and the first item
 * closes it so the hour runs again. Up from the first item wraps to the last, which returns to the
 * title.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static task.ToFarm.BACK;
import static task.ToFarm.CONFIRM;
import static task.ToFarm.DOWN;
import static task.ToFarm.UP;
import static task.ToFarm.passAnHourFrame;
import static task.ToFarm.step;

import harness.Phone;

import org.junit.Test;

/**
 * Job 12 on the farm: the back key's pause menu 继续游戏 / 声音 开/关 / 回主菜单. The other play
 * screens' menus are opened in their own tests, which leave through 回主菜单.
 */
public class PauseMenuTest {

    @Test
    public void onTheFarmTheMenuStopsTheHourTogglesSoundAndLeadsToTheTitle() {
        // The save is arranged at hour 10 so that a change of hour can be read.
        GameCanvas game = ToFarm.start(save -> save.hour = 10).game;
        Phone.press(BACK);
        assertTrue(game.resumedFromPause);
        assertEquals(0, game.menuIndex);
        passAnHourFrame(game);
        assertEquals("the hour stands while the menu is open", 10, game.gameState.hour);
        step(DOWN);
        assertEquals(1, game.menuIndex);
        step(CONFIRM);
        assertFalse(game.gameState.musicOn);
        assertTrue(game.resumedFromPause);
        step(UP);
        step(CONFIRM);
        assertFalse("继续游戏 closes it", game.resumedFromPause);
        passAnHourFrame(game);
        assertEquals(11, game.gameState.hour);
        Phone.press(BACK);
        step(UP);
        assertEquals("up wraps to 回主菜单", 2, game.menuIndex);
        Phone.press(CONFIRM);
        ToFarm.waitForScene(game, 2);
        assertFalse(game.resumedFromPause);
    }
}
