package firm.lay;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.function.Consumer;

import harness.Phone;

/**
 * Takes a freshly started 128 build to the farm the way a player does: start screen, title, then
 * 继续游戏 on a save the test has arranged (hasSave is set for it).
 */
final class ToFarm {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -22, BACK = -21, STAR = 42;

    private ToFarm() {
    }

    static MainMidlet start(Consumer<GameState> arrange) {
        MainMidlet midlet = (MainMidlet) Phone.start("firm.lay.MainMidlet");
        Phone.waitUntil("the start screen", () -> Phone.current() instanceof MainCanvas);
        Phone.press(CONFIRM);
        GameCanvas game = midlet.game;
        Phone.waitUntil("the title splash", () -> Phone.current() == game && game.currentScreen == 2 && game.mainMenu.state == 7
                && game.transitionState == 0);
        GameState state = game.gameState;
        state.hasSave = true;
        arrange.accept(state);
        state.save();
        // A press that comes as the canvas is shown can be lost; the splash is left once it is read.
        for (int i = 0; i < 5 && game.mainMenu.state == 7; i++) {
            Phone.press(CONFIRM);
            Phone.pause(300);
        }
        continueGame(game);
        return midlet;
    }

    /** From the title's menu: 继续游戏 loads the save and enters the farm at cell (3, 3). */
    static void continueGame(GameCanvas game) {
        Phone.waitUntil("the menu on 继续游戏", () -> game.currentScreen == 2 && game.mainMenu.state == 5 && game.mainMenu.delay == 0
                && game.mainMenu.selectedItem == 1 && game.transitionState == 0);
        Phone.press(CONFIRM);
        waitForScreen(game, 6);
    }

    /** Leaves a play screen through its pause menu's 回主菜单 (up from 继续游戏 wraps to it). */
    static void backToTitle(GameCanvas game) {
        if (game.hasMessage) {
            // The back key first closes an open prompt.
            Phone.press(BACK);
        }
        Phone.press(BACK);
        Phone.press(UP);
        assertEquals(2, game.menuIndex);
        Phone.press(CONFIRM);
        waitForScreen(game, 2);
    }

    /** Brings the game back to the farm from the title or a play screen a test left it on. */
    static void onFarm(GameCanvas game) {
        if (game.currentScreen != 6) {
            if (game.currentScreen != 2) {
                backToTitle(game);
            }
            continueGame(game);
        }
    }

    /** Brings the frame count just short of the next hour's frame and waits until it has passed. */
    static void passAnHourFrame(GameCanvas game) {
        long next = (game.frameCount / 300 + 1) * 300;
        game.frameCount = next - 3;
        Phone.waitUntil("the hour's frame", () -> game.frameCount > next + 1);
    }

    /** Dice that always roll the same number, so a screen's random outcome is the one a test picks. */
    static Random dice(int roll) {
        return new Random() {
            @Override
            public int nextInt() {
                return roll;
            }
        };
    }

    /** Waits until the canvas shows the screen with no transition running. */
    static void waitForScreen(GameCanvas game, int screen) {
        Phone.waitUntil("screen " + screen, () -> game.currentScreen == screen && game.transitionState == 0);
    }

    /** Puts the farm's player on cell (row, col) facing the given way. */
    static void standAt(FarmScreen farm, int row, int col, int facing) {
        farm.cellY = row;
        farm.cellX = col;
        farm.facing = (byte) facing;
    }

    /** Steps from the farm cell beside an exit into it and waits for the screen it leads to. */
    static void walkOut(GameCanvas game, int row, int col, int facing, int key, int screen) {
        standAt(game.farmScreen, row, col, facing);
        Phone.press(key);
        waitForScreen(game, screen);
    }

    /** One press, then time for the walk or tool animation it starts to finish. */
    static void step(int keyCode) {
        Phone.press(keyCode);
        Phone.pause(600);
    }
}
