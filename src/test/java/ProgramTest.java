/*
 * Drives the program as a user would: keys go through Phone to the canvas, and the tests read
 * MenuScreen, SoundManager and GameScreen statics to see the effect. All tests share one booted
 * MIDlet, so each starts from boot, which waits for the main menu, and puts back any state it
 * changes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** The program's jobs, driven through the canvas's keys on the MIDlet booted headless. */
public class ProgramTest {
    /**
     * The two colours GameScreen passes to initMenu; a scroll arrow is drawn in NORMAL while idle
     * and in LIT while items are hidden that way.
     */
    private static final int NORMAL = 0x606060, LIT = 0xff0000;

    @Test
    public void startLoadsBehindTheProgressBarThenRunsTheMainMenuWithItsMusic() {
        GameScreen game = Phone.boot();
        assertSame(game, MenuScreen.canvas);
        assertSame(game, SoundManager.owner);
        assertEquals("font metrics from /cf.png", 8, MenuScreen.lineHeight);
        assertNotNull(game.sprites);
        // GameScreen asks for three segments and advances by one three times, so the bar ends
        // full.
        assertEquals("the bar filled", MenuScreen.progressSegments, MenuScreen.lastProgressUnits);
        assertNull("the bar released", MenuScreen.message);
        assertEquals(0, MenuScreen.menuIndex);
        assertEquals(1, Phone.gameThreads());
        Phone.waitFor("the menu music", Phone::musicPlaying);
    }

    @Test
    public void menuCursorWrapsAndTheRightSoftKeyLeavesTheSubmenu() {
        Phone.boot();
        Phone.moveTo(0);
        Phone.press(Phone.UP);
        // The root has three items, so the cursor wraps from 0 to 2 and back again.
        assertEquals("up from the first item", 2, MenuScreen.selectedItem);
        Phone.press(Canvas.KEY_NUM6);
        assertEquals("down from the last item", 0, MenuScreen.selectedItem);
        // 8 moves down to Options and star opens it, working like the arrow and select keys.
        Phone.press(Canvas.KEY_NUM8, Canvas.KEY_STAR);
        assertEquals("Options open", 5, MenuScreen.menuIndex);
        assertEquals(0, MenuScreen.selectedItem);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, MenuScreen.menuIndex);
        // Leaving a submenu puts the root's cursor back on the item that opened it.
        assertEquals("back on Options", 1, MenuScreen.selectedItem);
        assertNotNull("the root is left only by the exit", GameMidlet.instance);
    }

    @Test
    public void scrollArrowsLightWhileItemsAreHidden() {
        Phone.boot();
        Phone.moveTo(1);
        assertArrows(NORMAL, NORMAL);
        MenuScreen.listHeight = 40; // room for one item of three
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT); // the root is laid out again on the way back
        try {
            // Only item 1 fits, so items 0 and 2 are hidden above and below and both arrows light.
            assertEquals(1, MenuScreen.visibleCount);
            assertEquals(1, MenuScreen.firstVisible);
            assertArrows(LIT, LIT);
        } finally {
            // 160 is the height GameScreen passes to initMenu; opening and leaving Options lays
            // the root out again with it.
            MenuScreen.listHeight = 160;
            Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        }
        assertArrows(NORMAL, NORMAL);
    }

    private static void assertArrows(int up, int down) {
        Image screen = Image.createImage(176, 220);
        MenuScreen.paintMenuPanel(screen.getGraphics());
        // Row 1 above the up arrow's base and 1 below the down arrow's base is inked whether or
        // not the arrow bounces.
        assertEquals("up arrow", up, Phone.pixel(screen, 90, MenuScreen.menuTop - 5));
        assertEquals("down arrow", down, Phone.pixel(screen, 90, MenuScreen.menuTop + MenuScreen.listHeight + 4));
    }

    @Test
    public void helpScrollsDownAndBackUpThenClosesOnItsItem() {
        GameScreen game = Phone.boot();
        Phone.moveTo(0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(GameScreen.TEXT, game.showing);
        int[] heading = MenuScreen.textRows[0];
        assertEquals("Help", new String(MenuScreen.textChars, heading[1], heading[2] - heading[1] + 1));
        assertEquals(1, MenuScreen.currentRow);
        // Down and 8 each move one row: 1 to 3.
        Phone.press(Phone.DOWN, Canvas.KEY_NUM8);
        assertEquals(3, MenuScreen.currentRow);
        assertTrue("the scroll bar's cursor moved down", MenuScreen.scrollOffset > 0);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(1, MenuScreen.currentRow);
        assertEquals(0, MenuScreen.scrollOffset);
        // FIRE ends the panel, and the menu's cursor stays on Help.
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.MENU, game.showing);
        assertNull("the panel released", MenuScreen.textChars);
        assertEquals(0, MenuScreen.selectedItem);
    }

    @Test
    public void aboutRollsByItselfToItsLastRowThenReturns() {
        GameScreen game = Phone.boot();
        Phone.moveTo(2);
        // FIRE on About starts the roll; the second FIRE arrives while it rolls.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("keys do not stop the roll", GameScreen.TEXT, game.showing);
        Phone.waitFor("the menu after the roll", () -> game.showing == GameScreen.MENU);
        assertTrue(MenuScreen.lastRow > 1);
        assertEquals(MenuScreen.lastRow, MenuScreen.currentRow);
        assertEquals(2, MenuScreen.selectedItem);
    }

    @Test
    public void aRollingTextOfOneBodyRowEndsOnceTheRowIsInPlace() throws InterruptedException {
        GameScreen game = Phone.boot();
        // showText blocks until the roll ends, so it runs on its own daemon thread, and join gives
        // up after 15 seconds instead of hanging the suite.
        Thread roll = new Thread(() -> game.showText("/one.txt", true));
        roll.setDaemon(true);
        roll.start();
        roll.join(15000);
        assertFalse("still rolling", roll.isAlive());
        assertEquals(GameScreen.MENU, game.showing);
        assertNull("the panel released", MenuScreen.textChars);
    }

    @Test
    public void soundSwitchStopsAndStartsTheMenuMusic() {
        Phone.boot();
        Phone.moveTo(1);
        // The first FIRE opens Options, the second flips the sound item's value from 0 to 1.
        Phone.press(Phone.FIRE, Phone.FIRE);
        try {
            assertEquals(1, MenuScreen.menuItems[4][2]);
            assertFalse(GameScreen.soundEnabled);
            assertFalse(Phone.musicPlaying());
        } finally {
            // Switches the sound back on so later tests find the music playing.
            Phone.press(Phone.FIRE);
        }
        assertTrue(GameScreen.soundEnabled);
        Phone.waitFor("the menu music", Phone::musicPlaying);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void exitSavesTheSoundChoiceThatTheNextStartReadsBack() {
        GameScreen first = Phone.boot();
        Phone.moveTo(1);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT); // Sound off, back to the root
        int[] destroyed = {0};
        // Counts MicroEmulator's notifyDestroyed log events to show the MIDlet is destroyed
        // exactly once.
        LoggerAppender counter = event -> {
            if ("notifyDestroyed".equals(event.getMessage()))
                destroyed[0]++;
        };
        Logger.addAppender(counter);
        // Right soft on the root ends runMenu's loop, so run saves the sound byte, releases the
        // menu, shuts SoundManager down and quits.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the exit", () -> GameMidlet.instance == null && Phone.gameThreads() == 0);
        Logger.removeAppender(counter);
        assertEquals("destroyed once", 1, destroyed[0]);
        assertNull("SoundManager shut down", SoundManager.players);
        assertNull(MenuScreen.menuItems);

        // Phone boots with an in-memory record store, which survives the restart and holds the
        // saved byte.
        GameScreen second = Phone.restart();
        assertNotSame(first, second);
        assertEquals("Sound off read back", 1, MenuScreen.menuItems[4][2]);
        assertFalse(GameScreen.soundEnabled);
        // With sound off, playSound skips requestTrack, so no player is ever made.
        assertNull("no music asked for", SoundManager.players);
        Phone.moveTo(1);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(GameScreen.soundEnabled);
    }

    @Test
    public void resumeAfterPauseDoesNotStartTheGameAgain() throws Exception {
        Phone.boot();
        // MIDletAccess calls the lifecycle methods as the host would; a pause and a start must
        // leave one game thread on the menu.
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        host.pauseApp();
        host.startApp();
        Phone.pause(300);
        assertEquals(1, Phone.gameThreads());
        assertEquals(GameScreen.MENU, GameMidlet.game.showing);
    }
}
