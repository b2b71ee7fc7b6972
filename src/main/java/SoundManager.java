import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music. players holds the numbered MIDI tracks below menuTrack and the menu music
 * at menuTrack.
 * 
 * The single instance is the Runnable of the background thread. When threaded, requestTrack only
 * writes pendingTrack for that thread to pick up. currentTrack is the active player's index, and
 * sticky keeps a track that is playing from being restarted.
 */
public final class SoundManager implements Runnable {
	/** Array of MIDI players (index 0..menuTrack). */
	static Player[] players;
	/** If true, track requests are handled by the background thread. */
	static boolean threaded = true;
	/** Singleton instance (also Runnable). */
	static SoundManager instance;
	/** Owner GameScreen used for resource loading. */
	static GameScreen owner;

	/** Request-next-track value set by game thread (-1 = none). */
	static volatile int pendingTrack = -1;
	/** Track that the background thread wants to start (-1 = none). */
	static int requestedTrack = -1;
	/** Currently active or paused track index (-1 = none). */
	static int currentTrack = -1;

	/** Prevent restart if same track is already playing. */
	static boolean sticky = false;
	/**
	 * If true, players are not prefetched on load and the previous player is
	 * deallocated when switching tracks.
	 */
	static boolean saveMemory = false;
	/** Developer flag to force menu track to 6. */
	static boolean debugMode = false;
	/**
	 * If true, deallocate non-current players after idle (saves memory but adds
	 * latency).
	 */
	static boolean deallocateWhenIdle = false;

	/** Background players thread. */
	static Thread thread;
	/** Running flag controlling background thread loop. */
	static volatile boolean running = true;

	// Timestamp (ms) until which we ignore vibrate calls (debounce).
	static long vibrateUntil = 0;

	private SoundManager(GameScreen screen) {
		// Private constructor - call initialize()
		owner = screen;
		if (debugMode) {
			GameScreen.menuTrack = 6;
		}
	}

	/**
	 * Load a single player resource into players[index].
	 * If resource is .mid and missing, try .amr fallback.
	 */
	private static void loadPlayer(String location, int index) {
		// Cleared first so any failure below leaves the slot null, which later loads treat as not
		// yet loaded.
		players[index] = null;
		InputStream input = null;

		// try to open resource; may return null
		try {
			input = owner.getClass().getResourceAsStream(location);
		} catch (Exception ignored) {
		}

		// If missing and string ends with .mid, try fallback to .amr
		try {
			// Only a .mid path gets the .amr fallback; other extensions stay null when the
			// resource is missing.
			if (input == null && location.endsWith(".mid")) {
				location = location.substring(0, location.length() - 4) + ".amr";
				input = owner.getClass().getResourceAsStream(location);
			}
		} catch (Exception ignored) {
		}

		// mime guess
		try {
			String mime = "audio/midi";
			if (location.endsWith(".amr")) {
				mime = "audio/amr";
			}
			// With a null input createPlayer throws, the exception is swallowed, and the slot
			// stays null.
			players[index] = Manager.createPlayer(input, mime);
			players[index].realize();
			// Prefetching now trades memory for a quicker start; with saveMemory the prefetch
			// happens later in realizePlayer.
			if (saveMemory == false) {
				players[index].prefetch();
			}
		} catch (Exception ignored) {
			// swallow errors
		}
	}

	/**
	 * Ensure players[] contains a player for `index` (loads if necessary).
	 * If index == menuTrack, uses "/mm.mid".
	 */
	private static void loadTrack(int index) {

		if (debugMode) {
			GameScreen.menuTrack = 6;
		}
		// Ensure players array present.
		if (players == null) {
			// Sized from menuTrack once; changing menuTrack later does not grow the array, so a
			// larger index would fail.
			players = new Player[GameScreen.menuTrack + 1];
		}

		// If already loaded, don't reload.
		if (players[index] != null) {
			return;
		}

		// compute resource path.
		String location = "/" + index + ".mid";
		// The menu track uses its own file name, while other tracks are loaded as "/<index>.mid",
		// e.g. "/3.mid".
		if (index == GameScreen.menuTrack) {
			location = "/mm.mid";
		}
		loadPlayer(location, index);
	}

	/**
	 * Start background thread (instance is both Runnable & thread owner). Calling
	 * repeatedly is safe; will create thread if null.
	 */
	private static void startThread() {

		// If players not yet loaded, load all tracks.
		if (players == null) {
			// Loading every track happens here, on the calling thread, before any background
			// thread exists.
			loadAllTracks();
		}

		// If we're using threaded mode, start the background player manager.
		if (threaded == true) {
			running = true;

			if (thread == null) {
				thread = new Thread(instance);
				thread.start();
			}

			// Lowered so audio polling does not take time from game rendering.
			if (thread.getPriority() != Thread.MIN_PRIORITY) {
				thread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	/**
	 * Preload all players (MIDI).
	 */
	private static void loadAllTracks() {
		if (players == null) {
			players = new Player[GameScreen.menuTrack + 1];
		}

		for (int i = 0; i < players.length; i++) {
			if (players[i] == null) {
				loadTrack(i);
			}
		}
	}

	/**
	 * Runnable implementation for background track handling. Loop around managing
	 * pendingTrack and cleanup.
	 */
	public final void run() {
		if (players == null) {
			loadAllTracks();
		}

		int lastTrack = -1;

		while (running == true) {

			// If new request exists and is different and current finished, switch.
			if (requestedTrack >= 0 && lastTrack >= 0 && lastTrack != requestedTrack && isCurrentPlaying() == false) {

				// forceStart false realizes and selects the track without starting it.
				switchTrack(requestedTrack, false);
				lastTrack = requestedTrack;
				currentTrack = lastTrack;
			}

			// If configured to deallocate when idle, deallocate players not needed.
			if (saveMemory == true && deallocateWhenIdle == true) {
				// Frees the idle player's resources only when nothing is requested and playback
				// has ended.
				if (requestedTrack < 0 && lastTrack >= 0 && isCurrentPlaying() == false) {
					deallocatePlayer(lastTrack);
					lastTrack = -1;
				}
			}

			try {
				Thread.sleep(3);
			} catch (Exception ignored) {
			}

			// Accept pendingTrack request. It is taken before the track starts, so a request made
			// meanwhile is kept for the next pass.
			int track = pendingTrack;
			if (track >= 0) {
				pendingTrack = -1;
				startTrack(track);
				lastTrack = track;
			}

			try {
				Thread.sleep(17); // frequent-ish checking
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Public API: request a track switch. If threaded, just write to pendingTrack.
	 */
	public static final void requestTrack(int i) {

		if (players == null) {
			startThread();
		}

		if (threaded == true) {
			// The latest request overwrites any earlier one that has not been handled yet.
			pendingTrack = i;
			return;
		}

		startTrack(i);
	}

	/**
	 * Start given track immediately - honors sticky flag to avoid
	 * restart of same clip.
	 */
	private static void startTrack(int i) {
		// Ensure thread running.

		if (players == null) {
			startThread();
		}

		switchTrack(i, true);
	}

	private static void closePlayer(int index) {
		try {
			// Stopped before close so a playing clip is ended explicitly; the slot is cleared even
			// when close throws.
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}
			players[index].close();
		} catch (Exception ignored) {
		}
		players[index] = null;
	}

	public static void shutdown() {
		pendingTrack = -1;
		requestedTrack = -1;

		if (threaded == true) {
			running = false;
			try {
				// Waits for the loop, which sleeps about 20 ms per pass, to see running false and end,
				// so a later requestTrack starts the only thread.
				if (thread != null) {
					thread.join();
				}
			} catch (Exception ignored) {
			}
			thread = null;
		}

		if (players != null) {
			try {
				for (int i = 0; i < players.length; i++) {
					closePlayer(i);
				}
			} catch (Exception ignored) {
			}
		}

		// A later requestTrack sees null and loads everything again and restarts the thread.
		players = null;

	}

	private static void deallocatePlayer(int index) {
		try {
			// Only PREFETCHED players are deallocated; stopCurrent has already moved a started one
			// back to that state.
			if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
				players[index].deallocate();
			}
		} catch (Exception ignored) {
		}
	}

	private static void stopCurrent() {
		if (currentTrack >= 0) {
			stopPlayer(currentTrack);
		}
	}

	private static void realizePlayer(int index) {
		// If the requested track hasn't been loaded, load it now.

		try {

			if (players[index] == null) {
				loadTrack(index);
			}

			if (players[index] != null) {

				// loadTrack returns early on a non-null slot, so a CLOSED player is not replaced
				// here.
				if (players[index].getState() == Player.CLOSED) {
					loadTrack(index);
				}

				if (players[index].getState() == Player.UNREALIZED) {
					players[index].realize();
				}

				if (players[index].getState() == Player.REALIZED) {
					players[index].prefetch();
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static void switchTrack(int index, boolean forceStart) {
		// Avoid unneeded restart if sticky and same track already playing
		if ((sticky == true) && (isCurrentPlaying() == true) && (index == currentTrack)) {
			return;
		}

		// Stop previous player to avoid overlapping audio.
		stopCurrent();

		// Reached after stopCurrent; deallocatePlayer ignores -1 through its own catch.
		if (saveMemory == true && index != currentTrack) {
			deallocatePlayer(currentTrack);
		}

		realizePlayer(index);

		try {
			if (forceStart == true) {
				players[index].start();
			}
			// Skipped when start throws, so currentTrack keeps pointing at the previous track.
			currentTrack = index;
		} catch (Exception ignored) {
		}
	}

	public static final void initialize(GameScreen screen) {
		instance = new SoundManager(screen);
		if (debugMode == true) {
			GameScreen.menuTrack = 6;
		}
	}

	/**
	 * Returns true if currently selected player is playing. (Small wrapper to avoid
	 * thrown exceptions.)
	 */
	private static boolean isCurrentPlaying() {
		try {
			if (currentTrack < 0) {
				return false;
			}
			if (players[currentTrack] == null) {
				return false;
			}
			if (players[currentTrack].getState() == Player.STARTED) {
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;

	}

	private static void stopPlayer(int index) {
		if (index < 0) {
			return;
		}
		if (players[index] == null) {
			return;
		}

		try {
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();

			}
		} catch (Exception ignored) {
		}

	}

	public static void stopAll() {
		if (players != null) {
			try {
				for (int index = 0; index < players.length; index++) {
					stopPlayer(index);
				}
			} catch (Exception ignored) {
			}
		}
	}
	public static void vibrate2(int millis) {
		long now = System.currentTimeMillis();
		// Calls made while an earlier vibration is still running are dropped instead of queued.
		if (now < vibrateUntil) {
			return;
		}

		try {
			Display display = Display.getDisplay(GameMidlet.instance);
			display.vibrate(millis);
		} catch (Exception ignored) {
		}
		// A 7 ms margin past the vibration length; e.g. 100 ms at time t blocks calls until t+107.
		vibrateUntil = now + millis + 7;
	}
}
