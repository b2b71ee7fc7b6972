import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Boots GameMidlet once in MicroEmulator's headless phone and presses the canvas's keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean booted;

    /** Starts the MIDlet on the first call and waits until its main menu runs. */
    static synchronized GameScreen boot() {
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        }
        waitFor("the main menu", () -> GameMidlet.game.showing == GameScreen.MENU);
        return GameMidlet.game;
    }

    /** Presses and releases each key in turn, giving the menu and panel loops time to take it. */
    static void press(int... keys) {
        for (int key : keys) {
            GameMidlet.game.keyPressed(key);
            pause(30);
            GameMidlet.game.keyReleased(key);
            pause(250);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
