import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas. Its thread sets up MenuScreen and SoundManager behind the loading bar, then
 * runs the main menu and the text panels the menu opens.
 */
public class GameScreen extends GameCanvas implements Runnable {
	/** SoundManager's menu-music slot: no numbered track ships, so slot 0 loads /mm.mid. */
	static int menuTrack = 0;
	/** The sound runMenu plays for the menu music: SoundManager's menu-music slot. */
	static int menuSound = 0;
	/** Sound on or off, as chosen with the value item at menu row 4. */
	static boolean soundEnabled = true;

	/** What paint draws: the loading bar, the menu or a text panel. */
	static final byte LOADING = 0, MENU = 1, TEXT = 2;
	/**
	 * Starts at LOADING, so the paints made while run loads show the progress bar.
	 */
	byte showing = LOADING;

	/** The record store holding the sound choice. */
	static final String SETTINGS = "settings";

	/** Entries 0 to 2 are the soft key labels, then the item labels. */
	static final String[] LABELS = { "Select", "Back", "Exit", "Help", "Options", "About", "Sound on",
			"Sound off" };

	/**
	 * The menus and their items in MenuScreen's layout. Row 0 is the root menu, rows 1 to 3 its
	 * items, row 4 the sound switch and row 5 the Options submenu that holds it.
	 */
	final byte[][] menu = {
			{ 0, -1, 3, 0, 1, 2, 3 },
			{ 1, 3, 1, 0 },
			{ 3, 4, 5, 1 },
			{ 1, 5, 1, 0 },
			{ 2, 2, 0, 1, 6, 7 },
			{ 0, 4, 1, 0, 4 } };

	/**
	 * The sprite frames, [field][frame]: x and y on the sprite sheet, the x offset the frame is
	 * drawn at, its width and its height. Frames 0 and 1 are the menu cursor, frame 2 the scroll
	 * bar cursor.
	 */
	final int[][] frameData = {
			{ 0, 0, 0 },
			{ 0, 0, 0 },
			{ 0, 1, 0 },
			{ 7, 7, 9 },
			{ 7, 7, 12 } };
	/**
	 * Frame numbers into frameData's columns: the menu cursor uses frames 0 and 1, the scroll bar
	 * cursor frame 2.
	 */
	static final byte[] MENU_CURSOR = { 0, 0, 1, 1 }, SCROLL_CURSOR = { 2 };
	Image sprites;

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		// The canvas is made current before its width and height are handed to MenuScreen below.
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		MenuScreen.initialize(this, getWidth(), getHeight());
		SoundManager.initialize(this);
		// Three segments, one for each advanceProgress(1) that follows, so the bar is full when
		// the menu starts.
		MenuScreen.setupProgressBar(3, 0xffcc00, 18, 196, 140, 10, null, null, "Loading");
		// Painted at once, as the loading below holds this thread.
		refresh();

		// The stored byte is the sound item's value: 0 for Sound on, 1 for Sound off.
		if (MenuScreen.loadRecord(SETTINGS, 1))
			menu[4][2] = MenuScreen.readByte((byte) 0);
		// Cleared whether or not a record loaded, so the buffer is free for the save at exit.
		MenuScreen.clearBuffer();
		// Read before playSound below, so a stored Sound off keeps the menu music from being asked
		// for at all.
		soundEnabled = menu[4][2] == 0;
		MenuScreen.advanceProgress(1);
		// A failed load is swallowed, leaving sprites null, and the loading goes on.
		try {
			sprites = MenuScreen.loadImage("/spr.png");
		} catch (Exception e) {
		}
		MenuScreen.advanceProgress(1);
		playSound(menuSound, true);
		MenuScreen.advanceProgress(1);

		MenuScreen.initMenu(menu, LABELS, 0, 30, getWidth(), 160, 8, 10, 0x606060, 0xff0000, MENU_CURSOR, null,
				null, false);
		// Switched before the bar is released, so a paint in between draws the menu and not a
		// released bar.
		showing = MENU;
		MenuScreen.releaseProgress();
		byte item;
		// Items 1 (Help) and 3 (About) are the plain items runMenu returns; -1 is the exit.
		while ((item = MenuScreen.runMenu()) >= 0)
			showText(item == 1 ? "/help.txt" : "/about.txt", item == 3);

		// One byte, the sound item's value, in the layout the load above reads back.
		MenuScreen.allocBuffer(1);
		MenuScreen.appendBuffer(MenuScreen.byteToBytes(menu[4][2]));
		MenuScreen.saveRecord(SETTINGS);
		MenuScreen.clearBuffer();
		// The menu, the sound and the MIDlet are let go only after the choice is saved.
		MenuScreen.releaseMenu();
		SoundManager.shutdown();
		GameMidlet.quit();
	}

	/** Runs a text panel: scrolled by the keys, or rolling by itself to its last row. */
	void showText(String resource, boolean rolling) {
		// A rolling panel gets no Back label; runTextPanel takes it to its last row whatever keys
		// are pressed.
		MenuScreen.initTextPanel(resource, 0, 4, 24, 168, 170, true, 0x404040, 0x808080, 0x202020,
				SCROLL_CURSOR, rolling ? null : LABELS[1], null);
		// runTextPanel holds this thread until the panel closes; showing goes back to MENU before
		// releaseText, so paint never reaches a released panel.
		showing = TEXT;
		MenuScreen.runTextPanel(rolling);
		showing = MENU;
		MenuScreen.releaseText();
	}

	public void paint(Graphics g) {
		if (showing == LOADING)
			MenuScreen.paintProgress(g);
		else if (showing == MENU)
			MenuScreen.paintMenuPanel(g);
		else
			MenuScreen.paintTextPanel(g);
	}

	protected void keyPressed(int keyCode) {
		// On a text panel each press and release goes straight to the panel; on the menu the key
		// is only noted for runMenu's loop to take.
		if (showing == TEXT)
			MenuScreen.onKeyPressed(MenuScreen.mapKeyCode(keyCode));
		else if (showing == MENU)
			MenuScreen.setKey(MenuScreen.mapKeyCode(keyCode));
	}

	protected void keyReleased(int keyCode) {
		if (showing == TEXT)
			MenuScreen.onKeyReleased();
		else if (showing == MENU)
			MenuScreen.markKeyPending();
	}

	/** Paints the screen now. */
	void refresh() {
		repaint();
		serviceRepaints();
	}

	/** The per-frame step of the menu loop: there is no game state to step between frames. */
	void tick() {
	}

	void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	void drawFrame(Graphics g, int frame, int x, int y, boolean flip) {
		drawFrameAnchored(g, frame, x, y, flip, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a frame's region of the sprite sheet, mirrored when flip is set. */
	void drawFrameAnchored(Graphics g, int frame, int x, int y, boolean flip, int anchor) {
		// Rows 0 and 1 give the source corner, rows 3 and 4 the size, and row 2 shifts x before
		// the anchor applies. Frame 2, for one, is the 9 by 12 region at (0, 1), drawn at x
		// unshifted. Mirroring leaves the shift as it is.
		g.drawRegion(sprites, frameData[0][frame], frameData[1][frame], frameData[3][frame],
				frameData[4][frame], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + frameData[2][frame], y,
				anchor);
	}

	static void playSound(int sound, boolean sticky) {
		// With sound off the request is dropped and SoundManager.sticky is left as it was.
		if (soundEnabled) {
			// Set before the request, so requestTrack sees this call's choice.
			SoundManager.sticky = sticky;
			SoundManager.requestTrack(sound);
		}
	}

	static void stopSound() {
		SoundManager.stopAll();
	}
}
