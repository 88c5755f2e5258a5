package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.Consumer;

import harness.Phone;

/**
 * Takes a freshly started 176 build to the farm the way a player does: start screen, title, then
 * 继续游戏 on a save the test has arranged (hasSaveData is set for it).
 */
final class ToFarm {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, BACK = -7, STAR = 42;

    private ToFarm() {
    }

    static oath start(Consumer<GameSave> arrange) {
        oath midlet = (oath) Phone.start("task.oath");
        Phone.waitUntil("the start screen", () -> Phone.current() instanceof StartScreen);
        Phone.press(CONFIRM);
        GameCanvas game = midlet.game;
        Phone.waitUntil("the title splash", () -> Phone.current() == game && game.titleScreen.mode == 7
                && game.transitionMode == 0);
        GameSave save = game.gameState;
        save.hasSaveData = true;
        arrange.accept(save);
        save.packData();
        // A press that comes as the canvas is shown can be lost; the splash is left once it is read.
        for (int i = 0; i < 5 && game.titleScreen.mode == 7 && game.titleScreen.screenState == 1; i++) {
            Phone.press(CONFIRM);
            Phone.pause(300);
        }
        continueGame(game);
        return midlet;
    }

    /** From the title's menu: 继续游戏 loads the save and enters the farm. */
    static void continueGame(GameCanvas game) {
        Phone.waitUntil("the menu on 继续游戏", () -> game.titleScreen.mode == 5 && game.titleScreen.delayTimer == 0
                && game.titleScreen.selectedIndex == 1 && game.transitionMode == 0);
        Phone.press(CONFIRM);
        waitForScene(game, 6);
    }

    /** Leaves a play screen through its pause menu's 回主菜单 (up from 继续游戏 wraps to it). */
    static void backToTitle(GameCanvas game) {
        Phone.press(BACK);
        assertTrue("the pause menu opens", game.resumedFromPause);
        for (int i = 0; i < 3 && game.menuIndex != 2; i++) {
            Phone.press(UP);
        }
        Phone.press(CONFIRM);
        waitForScene(game, 2);
    }

    /** Brings the game back to the farm from the title or a play screen a test left it on. */
    static void onFarm(GameCanvas game) {
        if (game.currentScene != 6) {
            if (game.currentScene != 2) {
                backToTitle(game);
            }
            continueGame(game);
        }
    }

    /** Brings the frame count just short of the next hour's frame and waits until it has passed. */
    static void passAnHourFrame(GameCanvas game) {
        long next = (game.tickCount / 300 + 1) * 300;
        while (game.tickCount < next - 10) {
            game.tickCount = next - 3;
        }
        Phone.waitUntil("the hour's frame", () -> game.tickCount > next + 1);
    }

    /** On a timed play screen: back opens the pause menu, the hour stands, 继续游戏 lets it run again. */
    static void pauseHoldsTheHour(GameCanvas game) {
        int hour = game.gameState.hour;
        Phone.press(BACK);
        assertTrue("the pause menu opens", game.resumedFromPause);
        passAnHourFrame(game);
        assertEquals(hour, game.gameState.hour);
        Phone.press(CONFIRM);
        assertFalse(game.resumedFromPause);
        passAnHourFrame(game);
        assertEquals(hour + 1, game.gameState.hour);
    }

    /** Dice that always roll the same number, so a scene's random outcome is the one a test picks. */
    static Random dice(int roll) {
        return new Random() {
            @Override
            public int nextInt() {
                return roll;
            }
        };
    }

    /** Waits until the canvas shows the scene with no transition running. */
    static void waitForScene(GameCanvas game, int scene) {
        Phone.waitUntil("scene " + scene, () -> game.currentScene == scene && game.transitionMode == 0);
    }

    /** Puts the farm's player on screen tile (row, col) with the map scrolled by offsetX tiles. */
    static void standAt(FarmScene farm, int row, int col, int offsetX, int facing) {
        farm.mapOffsetX = offsetX;
        farm.tileRow = row;
        farm.tileCol = col;
        farm.facing = (byte) facing;
    }

    /** Steps from the farm tile beside an exit zone into it and waits for the scene it leads to. */
    static void walkOut(GameCanvas game, int row, int col, int offsetX, int facing, int key, int scene) {
        standAt(game.shopScreen, row, col, offsetX, facing);
        Phone.press(key);
        waitForScene(game, scene);
    }

    /** One press, then time for the walk or tool animation it starts to finish. */
    static void step(int keyCode) {
        Phone.press(keyCode);
        Phone.pause(600);
    }
}
