/*
 * Calls MenuScreen's static methods straight from the test thread on the booted MIDlet: the random
 * generator, key mapping, bitmap font and text panel rows, plus one key sequence on the Help
 * panel. Drawing is checked by scanning one pixel row of an offscreen image for its first and last
 * inked column. Shared statics that a test changes are put back in a finally block.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** MenuScreen's generator, keys, bitmap font and text rows, on the MIDlet booted headless. */
public class MenuScreenTest {
    private GameScreen game;

    @Before
    public void boot() {
        game = Phone.boot();
    }

    @Test
    public void nextRandomIsThe48BitGeneratorAndStaysWithinItsBits() {
        // Seed 42 goes through the same XOR with the multiplier that java.util.Random applies, so
        // nextRandom(32) must return Random(42)'s first three nextInt values.
        MenuScreen.randomSeed = (42 ^ 0x5DEECE66DL) & ((1L << 48) - 1); // seeded as initialize does
        Random reference = new Random(42);
        for (int i = 0; i < 3; i++)
            assertEquals(reference.nextInt(), MenuScreen.nextRandom(32));
        for (int i = 0; i < 500; i++) {
            // Five bits allow only 0 to 31; anything outside means the result was not cut to the
            // requested bits.
            int value = MenuScreen.nextRandom(5);
            assertTrue(value + " within 5 bits", value >= 0 && value < 32);
        }
    }

    @Test
    public void mapKeyCodeTurnsEachHandsetsSoftKeysInto9And10() {
        for (int left : new int[] {-6, -21, -202, 21})
            assertEquals(9, MenuScreen.mapKeyCode(left));
        for (int right : new int[] {-7, -22, -203, 22})
            assertEquals(10, MenuScreen.mapKeyCode(right));
    }

    @Test
    public void mapKeyCodeKeepsArrowsAsGameActionsAndDigitsAsTheyAre() {
        // -1 and -4 are this phone's up and right arrows, whose game actions win over the table.
        assertEquals(Canvas.UP, MenuScreen.mapKeyCode(-1));
        assertEquals(Canvas.RIGHT, MenuScreen.mapKeyCode(-4));
        assertEquals(Canvas.FIRE, MenuScreen.mapKeyCode(-5));
        assertEquals(Canvas.KEY_NUM2, MenuScreen.mapKeyCode(Canvas.KEY_NUM2));
        assertEquals(Canvas.KEY_POUND, MenuScreen.mapKeyCode(Canvas.KEY_POUND));
        // With volumeControlSupported set, the codes -1 and -4 are read as the left and right soft
        // keys instead of arrows.
        MenuScreen.volumeControlSupported = true;
        try {
            assertEquals("the handset's own soft keys", 9, MenuScreen.mapKeyCode(-1));
            assertEquals(10, MenuScreen.mapKeyCode(-4));
        } finally {
            MenuScreen.volumeControlSupported = false;
        }
    }

    @Test
    public void poundUpSelectOnATextPanelSetsTheSecondSoftKey() {
        Phone.moveTo(0);
        Phone.press(Phone.FIRE);
        // The array is taken while the panel is open, and the assertion later reads this same
        // array after the panel has closed.
        boolean[] softKeys = MenuScreen.pressedSoftKeys;
        Phone.press(Canvas.KEY_POUND, Phone.UP);
        assertEquals(GameScreen.TEXT, game.showing);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new boolean[] {false, true, false}, softKeys);
        assertEquals("select also closes the panel", GameScreen.MENU, game.showing);
    }

    @Test
    public void drawStringAnchorsLeftCentreAndRight() {
        // The shipped grid: glyphs 6 pixels wide, 5 apart, so "AB" inks 11 pixels.
        assertArrayEquals(new int[] {10, 20}, ink("AB", 10, Graphics.LEFT));
        // 11 inked pixels centred on 50 start at 50 - 5 = 45; anchored right at 100 they end at
        // 99.
        assertArrayEquals(new int[] {45, 55}, ink("AB", 50, Graphics.HCENTER));
        assertArrayEquals(new int[] {89, 99}, ink("AB", 100, Graphics.RIGHT));
    }

    @Test
    public void lowerCaseAndAccentedLettersUseTheUpperCaseGlyphs() throws Exception {
        // The private glyph table is swapped for one in which every glyph has 2 in row 2 and 8 in
        // row 3, except the two glyphs set below.
        Field field = MenuScreen.class.getDeclaredField("glyphMetrics");
        field.setAccessible(true);
        byte[][] shipped = (byte[][]) field.get(null);
        byte[][] metrics = new byte[6][101];
        for (int i = 0; i < 101; i++) {
            metrics[2][i] = 2;
            metrics[3][i] = 8;
        }
        metrics[2]['A' - 32] = 7;
        // 0xC1 is 193; minus 0x60 and 32 gives index 65.
        metrics[2]['\u00c1' - 0x60 - 32] = 4; // the glyph of the accented capital A
        field.set(null, metrics);
        try {
            assertEquals(7, width(ink("a", 10, Graphics.LEFT)));
            assertEquals(4, width(ink("\u00c1", 10, Graphics.LEFT)));
            // The small a with acute, 0xE1, lands on the same glyph as its capital, just as plain
            // a did on A.
            assertEquals(4, width(ink("\u00e1", 10, Graphics.LEFT)));
            // 0x411 minus 0x350 is 0xC1, the accented capital's glyph again.
            assertEquals("shifted down by 0x350", 4, width(ink("\u0411", 10, Graphics.LEFT)));
        } finally {
            field.set(null, shipped);
        }
    }

    @Test
    public void textPanelRowsFollowTheirAlignmentMarksAndWrapAfterASpace() {
        // contentWidth is 60 - 8 - 2 - 10 = 40: eight glyphs of the shipped grid.
        MenuScreen.initTextPanel("/rows.txt", 0, 0, 20, 60, 100, false, 0, 0, 0, null, null, null);
        try {
            int[][] rows = MenuScreen.textRows;
            assertEquals("Rows", row(0));
            assertEquals("Left", row(1));
            assertEquals("Mid", row(2));
            assertEquals("Right", row(3));
            assertEquals("Wrap ", row(4));
            assertEquals("wrap", row(5));
            assertEquals("the open row after the last line end", 6, MenuScreen.pageRanges[0][1]);
            // Entry 3 of each row is its alignment: 0 left, 1 centre, 2 right; both wrapped rows
            // stay left.
            assertArrayEquals(new int[] {0, 1, 2, 0, 0}, new int[] {rows[1][3], rows[2][3], rows[3][3], rows[4][3], rows[5][3]});
            assertEquals(20, rows[4][4]);
            // Row 0 is the heading row, yet its entry 0 holds the total height: five body rows,
            // each the line height 8 plus 4, give 60.
            assertEquals("total text height", 5 * (8 + 4), rows[0][0]);

            MenuScreen.lastRow = MenuScreen.pageRanges[0][1]; // as runTextPanel sets it
            Image screen = Image.createImage(176, 220);
            MenuScreen.paintTextPanel(screen.getGraphics());
            // y samples the Left row four pixels below its top, the same depth ink uses; Mid and
            // Right follow 12 pixels further down each.
            int left = MenuScreen.contentX, y = MenuScreen.contentY + MenuScreen.topPadding + 4;
            assertEquals(left, span(screen, y)[0]);
            // Mid's three glyphs ink 5 + 5 + 6 = 16 columns, here 13 to 28 past the content's left
            // edge.
            assertArrayEquals(new int[] {left + 13, left + 28}, span(screen, y + 12));
            assertEquals(left + MenuScreen.contentWidth - 1, span(screen, y + 24)[1]);
        } finally {
            MenuScreen.releaseText();
        }
    }

    private static String row(int index) {
        int[] row = MenuScreen.textRows[index];
        // Entries 1 and 2 are the first and last char index, inclusive, hence the + 1.
        return new String(MenuScreen.textChars, row[1], row[2] - row[1] + 1);
    }

    /** The first and last inked column of a string drawn on black at x. */
    private static int[] ink(String text, int x, int anchor) {
        Image image = Image.createImage(176, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 20);
        MenuScreen.drawString(g, text, x, 2, Graphics.TOP | anchor);
        return span(image, 6);
    }

    private static int[] span(Image image, int y) {
        // Both stay -1 when no pixel in the row is inked.
        int first = -1, last = -1;
        for (int x = 0; x < image.getWidth(); x++)
            if (Phone.pixel(image, x, y) != 0) {
                if (first < 0)
                    first = x;
                last = x;
            }
        return new int[] {first, last};
    }

    private static int width(int[] span) {
        return span[1] - span[0] + 1;
    }
}
