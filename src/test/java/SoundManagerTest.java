/*
 * Works SoundManager's players on the booted MIDlet: immediate and threaded starts, stop and
 * shutdown, the per-track file lookup and vibration. The After method undoes each test's changes
 * to owner, menuTrack and threaded, then plays the menu music again so the next test finds it
 * running.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SoundManager on the MIDlet booted headless; each test leaves the menu music playing again. */
public class SoundManagerTest {
    @Before
    public void boot() {
        Phone.boot();
    }

    @After
    public void restore() {
        SoundManager.owner = GameMidlet.game;
        GameScreen.menuTrack = 0;
        SoundManager.threaded = true;
        // Shutdown closes whatever the test loaded, so the music below is requested afresh with
        // the restored owner.
        SoundManager.shutdown();
        GameScreen.playSound(GameScreen.menuSound, true);
        Phone.waitFor("the menu music", Phone::musicPlaying);
    }

    @Test
    public void requestTrackStartsAtOnceUnthreadedAndThroughTheThreadOtherwise() {
        SoundManager.shutdown();
        SoundManager.threaded = false;
        SoundManager.requestTrack(0);
        // Unthreaded, the call loads and starts on the caller's thread, so no thread exists.
        assertNull(SoundManager.thread);
        assertTrue("started before the call returned", Phone.musicPlaying());

        SoundManager.shutdown();
        SoundManager.threaded = true;
        SoundManager.requestTrack(0);
        assertNotNull(SoundManager.thread);
        // Threaded, the start happens later, so the test waits for it.
        Phone.waitFor("the thread to start the track", Phone::musicPlaying);
    }

    @Test
    public void stopAllStopsAndShutdownClosesThePlayersUntilTheNextRequest() {
        Player menu = SoundManager.players[0];
        SoundManager.stopAll();
        // stopAll leaves the player PREFETCHED, stopped but loaded; shutdown closes it and drops
        // the array.
        assertEquals(Player.PREFETCHED, menu.getState());
        SoundManager.shutdown();
        assertNull(SoundManager.players);
        assertEquals(Player.CLOSED, menu.getState());
        SoundManager.threaded = false;
        SoundManager.requestTrack(0);
        assertNotSame("loaded again", menu, SoundManager.players[0]);
        assertTrue(Phone.musicPlaying());
    }

    @Test
    public void numberedTracksLoadNMidFallingBackToNAmr() throws Exception {
        Recorder loader = new Recorder();
        SoundManager.shutdown();
        // The cast works because Recorder defines only Owner and leaves GameScreen to the parent
        // loader.
        SoundManager.owner = (GameScreen) loader.loadClass("SoundManagerTest$Owner").newInstance();
        // With menuTrack 2 there are three slots: slots 0 and 1 look for numbered files, trying
        // N.amr only when N.mid is not found, and slot 2 loads the menu music.
        GameScreen.menuTrack = 2;
        SoundManager.threaded = false;
        SoundManager.requestTrack(0);
        assertEquals(Arrays.asList("0.mid", "1.mid", "1.amr", "mm.mid"), loader.asked);
        assertEquals(3, SoundManager.players.length);
        assertEquals(Player.STARTED, SoundManager.players[0].getState());
        assertNull("no AMR player on this phone", SoundManager.players[1]);
        assertNotNull(SoundManager.players[2]);
    }

    @Test
    public void vibrate2DropsCallsMadeDuringAVibration() {
        // Reset first so the first call is not dropped as falling inside an earlier vibration.
        SoundManager.vibrateUntil = 0;
        long before = System.currentTimeMillis();
        SoundManager.vibrate2(1000);
        long until = SoundManager.vibrateUntil;
        assertTrue(until >= before + 1007);
        SoundManager.vibrate2(5000);
        // The 5000 ms call falls inside the first vibration and leaves its end unchanged.
        assertEquals(until, SoundManager.vibrateUntil);
    }

    /** A canvas whose class notes the resources asked of it. */
    public static class Owner extends GameScreen {
    }

    /** Loads Owner itself, so that Owner's resource lookups come to it. */
    static class Recorder extends ClassLoader {
        final List<String> asked = new ArrayList<>();

        Recorder() {
            super(SoundManagerTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Every other class goes to the parent, so GameScreen and MenuScreen stay the ones the
            // booted MIDlet uses.
            if (!name.equals("SoundManagerTest$Owner"))
                return super.loadClass(name, resolve);
            // Owner's class file is read as a resource and defined here.
            byte[] code = MenuScreen.readResource("/" + name + ".class", 0, 0);
            return defineClass(name, code, 0, code.length);
        }

        public InputStream getResourceAsStream(String name) {
            asked.add(name);
            return super.getResourceAsStream(name);
        }
    }
}
