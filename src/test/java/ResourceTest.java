/*
 * Reads test resources through MenuScreen: byte ranges, properties lines, the growing-key XOR
 * decoder and loadImage, which takes plain PNGs and ones whose header bytes are hidden.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** MenuScreen's resource calls and loadImage, on the MIDlet booted headless. */
public class ResourceTest {
    /**
     * The text of /props.txt on the test class path, 11 bytes.
     */
    private static final String PROPS = "a=1\r\nb==c\r\n";

    @Before
    public void boot() {
        Phone.boot();
    }

    @Test
    public void readResourceReadsARangeOrTheWholeResource() {
        assertEquals("=1\r", new String(MenuScreen.readResource("/props.txt", 1, 3)));
        assertEquals(PROPS, new String(MenuScreen.readResource("/props.txt", 0, 0)));
        // The file has 11 bytes, so a range of 4 from 10 reads only the final newline and leaves
        // entries 1 to 3 zero.
        assertEquals("past the end stays zero", 0, MenuScreen.readResource("/props.txt", 10, 4)[1]);
        assertNull(MenuScreen.readResource("/missing.txt", 0, 0));
    }

    @Test
    public void readPropertiesSplitsJadLinesWithEmptyFieldsNull() {
        String[][] props = MenuScreen.readProperties("/props.txt", 0);
        assertEquals(2, props.length);
        assertArrayEquals(new String[] {"a", "1"}, props[0]);
        // The empty field between the two equals signs comes back as null.
        assertArrayEquals(new String[] {"b", null, "c"}, props[1]);
        assertNull(MenuScreen.readProperties("/missing.txt", 0));
    }

    @Test
    public void decodeBytesUndoesAnXorWhoseKeyGrowsPerByte() {
        // 300 bytes need both length bytes, and the key, starting at 250, passes 255 and wraps.
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 7);
        byte[] encoded = new byte[plain.length + 3];
        encoded[0] = (byte) (plain.length >> 8);
        encoded[1] = (byte) plain.length;
        encoded[2] = (byte) 250;
        for (int i = 0; i < plain.length; i++)
            encoded[i + 3] = (byte) (plain[i] ^ (byte) (250 + i));
        assertArrayEquals(plain, MenuScreen.decodeBytes(encoded));
        assertNull(MenuScreen.decodeBytes(null));
    }

    @Test
    public void loadImageReadsPlainAndScrambledPngs() throws Exception {
        Image plain = MenuScreen.loadImage("/plain.png");
        assertEquals(5, plain.getWidth());
        assertEquals(3, plain.getHeight());

        // The header as loadImage expects it: a key and its step, the width and height bytes
        // XORed with the growing key, and the file's length where the IHDR length stands.
        byte[] png = MenuScreen.readResource("/plain.png", 0, 0);
        byte[] scrambled = png.clone();
        byte key = 0x5a, step = 0x13;
        scrambled[0] = key;
        scrambled[1] = step;
        // By the PNG layout, 18 and 19 are the width's low bytes, 22 and 23 the height's, 24 the
        // bit depth and 25 the colour type.
        int[] hidden = {18, 19, 22, 23, 24, 25};
        for (int i = 0; i < hidden.length; i++, key += step) {
            scrambled[i + 2] = (byte) (png[hidden[i]] ^ key);
            // Zeroed in place, so the image only decodes if loadImage restores them.
            scrambled[hidden[i]] = 0;
        }
        scrambled[10] = (byte) (png.length >> 8);
        scrambled[11] = (byte) png.length;
        // Written beside the test classes so /scrambled.png resolves as a resource.
        File dir = new File(ResourceTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "scrambled.png"))) {
            out.write(scrambled);
        }
        Image restored = MenuScreen.loadImage("/scrambled.png");
        assertEquals(5, restored.getWidth());
        assertEquals(3, restored.getHeight());

        assertNull(MenuScreen.loadImage("/missing.png"));
    }
}
