import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Boots GameMidlet in MicroEmulator's headless phone and presses the canvas's keys. */
final class Phone {
    /**
     * The emulated phone's key codes for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The MIDlet boots once per JVM; every test class shares it and the statics it sets.
     */
    private static boolean booted;

    /** Starts the MIDlet on the first call and waits until its main menu runs. */
    static synchronized GameScreen boot() {
        if (!booted) {
            booted = true;
            // Record stores kept in memory: they last across a restart but not past the JVM.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        }
        // Waited on every call, so a call right after a restart returns only once the new menu
        // runs.
        waitFor("the main menu", () -> GameMidlet.instance != null && GameMidlet.game.showing == GameScreen.MENU);
        return GameMidlet.game;
    }

    /** Starts the MIDlet again on the same phone, as the launcher does after an exit. */
    static GameScreen restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return boot();
    }

    /** Presses and releases each key in turn, giving the menu and panel loops time to take it. */
    static void press(int... keys) {
        for (int key : keys) {
            GameMidlet.game.keyPressed(key);
            // The loops poll the keys, so each press is held and followed by a pause long enough
            // for them to see it.
            pause(30);
            GameMidlet.game.keyReleased(key);
            pause(250);
        }
    }

    /** Moves the cursor of the root menu down to the given item. */
    static void moveTo(int item) {
        // The root menu wraps, so pressing down reaches any of its items.
        while (MenuScreen.selectedItem != item)
            press(DOWN);
    }

    static boolean musicPlaying() {
        Player[] players = SoundManager.players;
        return players != null && players[GameScreen.menuTrack] != null
                && players[GameScreen.menuTrack].getState() == Player.STARTED;
    }

    /** The threads running the canvas's game loop. */
    static int gameThreads() {
        int count = 0;
        // A thread counts when GameScreen.run is on its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run"))
                    count++;
        return count;
    }

    /** The RGB of one pixel of an image. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha masked off, so black reads as 0.
        return rgb[0] & 0xffffff;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds before the wait fails.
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
            // An interrupt fails the test rather than cutting the wait short.
            throw new AssertionError(e);
        }
    }
}
