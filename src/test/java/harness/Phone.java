package harness;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs one MIDlet in-process the way its host does (MicroEmulator's Headless, record store in
 * memory) and presses keys through the emulator's display, as the phone's keypad does.
 */
public final class Phone {
    public static MIDlet midlet;

    private Phone() {
    }

    public static MIDlet start(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", midletClass});
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Holds the key for a few of the game's 50 ms ticks, and at least until two more ticks have
     * begun (a slow tick, such as the first start of the music, would otherwise miss it), then
     * lets go.
     */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Object screen = current();
        long start = ticks(screen);
        display.keyPressed(keyCode);
        pause(150);
        for (int i = 0; i < 100 && start >= 0 && ticks(screen) - start < 2; i++) {
            pause(20);
        }
        display.keyReleased(keyCode);
        pause(60);
    }

    /** The game canvas's tick count (task: tickCount, firm.lay: frameCount); other screens have none. */
    private static long ticks(Object screen) {
        for (String name : new String[] {"tickCount", "frameCount"}) {
            try {
                return screen.getClass().getField(name).getLong(screen);
            } catch (ReflectiveOperationException e) {
                // not this build's name
            }
        }
        return -1;
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** The host starts its launcher in place of a MIDlet that has told it it is destroyed. */
    public static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
