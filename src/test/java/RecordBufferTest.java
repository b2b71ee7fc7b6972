/*
 * Uses MenuScreen's single byte buffer: allocBuffer sizes it, appendBuffer adds a value's bytes
 * only if all of them fit, and the reads take values back from the end, last appended first.
 * saveRecord and loadRecord move the buffer to and from a record store.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MenuScreen's record-store buffer, on the MIDlet booted headless. */
public class RecordBufferTest {
    @Before
    public void boot() {
        Phone.boot();
    }

    @After
    public void free() {
        // Cleared after every test so each one allocates a fresh buffer.
        MenuScreen.clearBuffer();
    }

    @Test
    public void valuesComeBackInTheOrderTheyWereAppended() {
        assertTrue(MenuScreen.allocBuffer(8));
        // Ints take two bytes each here, as readInts(1) below shows.
        assertTrue(MenuScreen.appendBuffer(MenuScreen.intsToBytes(new int[] {-2, 300})));
        assertTrue(MenuScreen.appendBuffer(MenuScreen.booleansToBytes(new boolean[] {true, false})));
        assertTrue(MenuScreen.appendBuffer(MenuScreen.byteToBytes((byte) -7)));
        assertTrue(MenuScreen.appendBuffer(MenuScreen.boolToBytes(true)));
        assertTrue(MenuScreen.readBoolean());
        assertEquals(-7, MenuScreen.readByte((byte) 0));
        assertArrayEquals(new boolean[] {true, false}, MenuScreen.readBooleans(2));
        assertArrayEquals(new int[] {-2, 300}, MenuScreen.readInts(2));
    }

    @Test
    public void anExhaustedBufferGivesDefaultsAndNulls() {
        MenuScreen.allocBuffer(1);
        MenuScreen.appendBuffer(new byte[] {9});
        // The failed read takes nothing: the 9 is still there for readByte.
        assertNull("two bytes asked of one", MenuScreen.readInts(1));
        assertNull(MenuScreen.readBooleans(2));
        assertEquals(9, MenuScreen.readByte((byte) 5));
        // Now empty, readByte returns its default argument.
        assertEquals(5, MenuScreen.readByte((byte) 5));
        assertFalse(MenuScreen.readBoolean());
    }

    @Test
    public void anAppendThatDoesNotFitWritesNothing() {
        MenuScreen.allocBuffer(3);
        assertTrue(MenuScreen.appendBuffer(new byte[] {1, 2}));
        // 2 + 2 bytes exceed the 3 allocated, so nothing of the second append is written.
        assertFalse(MenuScreen.appendBuffer(new byte[] {3, 4}));
        assertTrue("the last byte is still free", MenuScreen.appendBuffer(new byte[] {5}));
        assertEquals(5, MenuScreen.readByte((byte) 0));
        assertEquals(2, MenuScreen.readByte((byte) 0));
    }

    @Test
    public void saveRecordReplacesTheStoresRecordThatLoadRecordReadsBack() {
        save("round trip", 4, 9);
        // The second save replaces the record, and its bytes come back last first: 7, then 6.
        save("round trip", 6, 7);
        assertTrue(MenuScreen.loadRecord("round trip", 2));
        assertEquals(7, MenuScreen.readByte((byte) 0));
        assertEquals(6, MenuScreen.readByte((byte) 0));
        assertFalse("a new store holds no record", MenuScreen.loadRecord("new store", 1));
        // save cleared the buffer, so there is nothing to save.
        assertFalse(MenuScreen.saveRecord("nothing to save"));
    }

    @Test
    public void aRecordLongerThanTheBufferIsOverwrittenWithZeros() {
        save("too long", 4, 9);
        // A two-byte record does not fit a one-byte buffer; the failed load leaves a record that
        // the next one-byte load accepts, reading back as a single 0.
        assertFalse(MenuScreen.loadRecord("too long", 1));
        assertTrue(MenuScreen.loadRecord("too long", 1));
        assertEquals(1, MenuScreen.bufferPos);
        assertEquals(0, MenuScreen.readByte((byte) 5));
    }

    private static void save(String store, int... values) {
        MenuScreen.allocBuffer(values.length);
        for (int value : values)
            MenuScreen.appendBuffer(MenuScreen.byteToBytes((byte) value));
        assertTrue(MenuScreen.saveRecord(store));
        MenuScreen.clearBuffer();
    }
}
