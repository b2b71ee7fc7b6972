import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Helper routines for the bitmap font, the scrolling text panel, menus, the progress bar,
 * resources, the record store buffer and frame timing.
 */

public final class MenuScreen
{

    /**
     * Used for scroll and animation steps, whose sign gives the direction while the size is
     * compared or reused.
     */
    private static final int absInt(int number)
    {
        return number >= 0 ? number : -number;
    }

    /**
     * Writes (in order) a byte array to its internal buffer. This data can then be read out with calls to the 
     * readByte() and readBoolean() methods.
     *
     * @param data A byte array to be appended to the internal buffer.
     * @return     A true if the data has been appended, false if the data will not fit into the internal buffer.
     */
    public static final boolean appendBuffer(byte[] data)
    {
        // All-or-nothing: if the array does not fit, nothing is written and bufferPos stays
        // unchanged.
        if (recordBuffer.length - bufferPos < data.length)
            return false;
        // The buffer is filled forward from bufferPos. readByte, readShort and readBoolean take
        // values back from the end, so values come out in the reverse order of the appends.
        int nextPos = bufferPos + data.length;
        for (int srcPos = 0; bufferPos < nextPos; bufferPos++)
            recordBuffer[bufferPos] = data[srcPos++];
        return true;
    }

    private static int toUnsigned(byte data)
    {
        // Maps a signed byte to 0..255. For example, -1 becomes 255 and -128 becomes 128.
        return data >= 0 ? data : 256 + data;
    }

    static GameScreen canvas = null;
    private static byte[][] glyphMetrics;
    private static Image fontImage;
    static int lineHeight, halfLineHeight;
    static int screenHeight, centerY;
    /**
     * letterOffset is added to every glyph width. The default of -1 makes neighbouring glyphs
     * overlap by one pixel, and textWidth removes it once for the last glyph.
     */
    public static int letterOffset = -1, lineGap = 4;
    private static int charWidth(char character)
    {
        // The width includes letterOffset, so summing this over a string gives the pen advance,
        // not the inked width.
        return letterOffset + glyphMetrics[2][glyphIndex(character)];
    }

    // Called to load the font data and image.
    // If these have already been loaded, then nothing happens.
    // The font metrics are stored in a byte array with 101 characters.
    // Each of these characters have 6 pieces of font metrics
    // The start X and Y for the character in the font image
    // The width and height of the character
    // The X offset and the Y offset that the character should be placed
    private static void loadFont()
    {
        // The metrics and the image are checked separately, so a failed image load is retried on
        // the next call without re-reading the metrics.
        if (glyphMetrics == null)
        {
            int fontOffset = 0;
            // Reads the first 600 bytes: 100 glyphs of 6 metric bytes each.
            byte[] rawFont = readResource("/cf.png", 0, 600);
            // Slot 100 is never filled by the loop and keeps zero metrics. glyphIndex sends every
            // unmapped character to this slot.
            glyphMetrics = new byte[6][101];
            lineHeight = 0;
            // The six metric bytes of each glyph are stored consecutively, so fontOffset advances
            // by 6 per glyph.
            for (int charNum = 0; charNum < 100; charNum++)
            {
                // lineHeight is the largest glyph height plus Y offset. It is the distance from
                // the top of a line to its baseline. For example, height 9 with offset 2 gives 11.
                if (rawFont[fontOffset + 3] + rawFont[fontOffset + 5] > lineHeight)
                    lineHeight = rawFont[fontOffset + 3] + rawFont[fontOffset + 5];
                for (int piece = 0; piece < 6; piece++)
                    glyphMetrics[piece][charNum] = rawFont[fontOffset++];
            }
            // Used to anchor text vertically at the middle of a line.
            halfLineHeight = lineHeight >> 1;
        }
        if (fontImage == null)
            try
            {
                // A failed load is swallowed, which leaves fontImage null.
                fontImage = Image.createImage("/fnt.png");
            }
            catch (Exception ex)
            {
            }

    }
    static int screenWidth, centerX;

    /**
     * Loads an image from the resource archive. A plain PNG file is loaded directly; otherwise the
     * scrambled header of the file is restored before the image is created.
     * @param filename The path to a filename contained within the resource area.
     * @return         A new Image, or null if the resource does not exist.
     */
    public final static Image loadImage(String filename) throws Exception
    {
        // Resources are looked up relative to the canvas class, so initialize must have set canvas
        // before this is called.
        InputStream resStream = canvas.getClass().getResourceAsStream(filename);
        if (resStream == null)
            return null;
        InputStream pngData = resStream;
        try
        {
            // The stream is wrapped in a DataInputStream only when this handset class is present.
            // The bytes read are the same either way.
            Class.forName("com.nokia.mid.ui.FullCanvas");
            pngData = new DataInputStream(resStream);
        }
        catch (Exception e)
        {
        }

        // Use this buffer to read the header of the resource
        byte[] header = new byte[16];       // 8 bytes-header, 4 bytes-size, 4 bytes-image block start ('IHDR')

        // A resource shorter than 16 bytes cannot be a scrambled header, so it is passed to the
        // platform loader unchanged.
        for (int hdrPtr = 0; hdrPtr < 16; hdrPtr++)
        {
            int temp = pngData.read();
            if (temp == -1)
                return Image.createImage(filename);
            header[hdrPtr] = (byte) temp;
        }

        // A plain png file starts with 137, 80, 78, 71, 13, 10, 26, 10
        if ((header[0] == ((byte) 137)) && (header[1] == 80) && (header[2] == 78) && (header[3] == 71)
                && (header[4] == 13) && (header[5] == 10) && (header[6] == 26) && (header[7] == 10))
            return Image.createImage(filename);

        // 73 72 68 82 is the block start labeled IHDR in ascii
        if ((header[12] != 73) || (header[13] != 72) || (header[14] != 68) || (header[15] != 82))
            return Image.createImage(filename);

        // Here the first bytes hold the length of the whole file
        int size = (toUnsigned(header[8]) << 24) + (toUnsigned(header[9]) << 16)
                + (toUnsigned(header[10]) << 8) + toUnsigned(header[11]);

        // The buffer is sized from the header. The stream must not hold more bytes than the header
        // states.
        byte[] data = new byte[size];
        // The 16 header bytes already read are kept, so the rest of the stream is appended from
        // offset 16.
        System.arraycopy(header, 0, data, 0, 16);
        int i = 16;
        int b;
        while ((b = pngData.read()) >= 0)
            data[i++] = (byte) b;

        // Bytes 2 to 7 hold the scrambled image width and height;
        // byte 0 is the first key and byte 1 the step added to it for each further byte
        byte sum = data[0];
        byte step = data[1];

        // The restored bytes go to offsets 18, 19, 22, 23, 24 and 25, which lie inside the IHDR
        // width and height fields.
        data[18] = (byte) (data[2] ^ sum);
        sum += step;
        data[19] = (byte) (data[3] ^ sum);
        sum += step;
        data[22] = (byte) (data[4] ^ sum);
        sum += step;
        data[23] = (byte) (data[5] ^ sum);
        sum += step;
        data[24] = (byte) (data[6] ^ sum);
        sum += step;
        data[25] = (byte) (data[7] ^ sum);
        // The PNG signature is written back over the key bytes. This must happen after they were
        // used above.
        data[0] = (byte) 137;
        data[1] = 80;
        data[2] = 78;
        data[3] = 71;
        data[4] = 13;
        data[5] = 10;
        data[6] = 26;
        data[7] = 10;
        // The IHDR chunk length is written over the total file length read earlier. The variable
        // size still holds that total.
        data[8] = 0;     // 256^3
        data[9] = 0;     // 256^2
        data[10] = 0;    // 256^1
        data[11] = 13;   // 256^0 - The size of the IHDR chunk is FIXED

        try
        {
            resStream.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            pngData.close();
        }
        catch (Exception e1)
        {
        }
        // size bytes are passed, so a stream shorter than the header length leaves zeros at the
        // end of the array.
        return Image.createImage(data, 0, size);
    }

    static boolean fullCanvasSupported = false, volumeControlSupported = false;

    /**
     * Initialises the MenuScreen for a display with the specified canvas, width and height.
     * 
     * @param screen     The GameScreen that will be the target drawing area.
     * @param width      The width of the display in pixels.
     * @param height     The height of the display in pixels.
     * @return           true if the MenuScreen has been initialised with no errors, false otherwise.
     */
    public static boolean initialize(GameScreen screen, int width, int height)
    {
        try
        {
            canvas = screen;
            screenWidth = width;
            screenHeight = height;
            // Shifting by 1 halves the value. For example, width 176 gives centerX 88.
            centerX = width >> 1;
            centerY = height >> 1;
            // The font must be loaded here because every layout below depends on lineHeight.
            loadFont();
            // Seeds nextRandom from the clock, so each run gives a different sequence.
            seedRandom(System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            // Only font or seeding failures make initialize return false. The handset probes below
            // never do.
            return false;
        }

        try
        {
            // These probes only set the flags that mapKeyCode uses to recognise soft key codes.
            Class.forName("com.siemens.mp.media.control.VolumeControl");
            volumeControlSupported = true;
        }
        catch (Exception e)
        {
        }

        try
        {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            fullCanvasSupported = true;
        }
        catch (Exception e)
        {
        }

        try
        {
            Class.forName("com.samsung.util.AudioClip");
            fullCanvasSupported = true;
        }
        catch (Exception e)
        {
        }

        return true;
    }

    static int scrollRange, cursorWidth;
    static boolean hasScrollBar;
    static int cursorHeight, scrollOffset, barColor, barShadeDark, barShadeLight, scrollStep, speedDivisor = 1;
    static byte frameIndex, cursorFrame;
    static byte[] animFrames;
    static Image background;
    static long frameStart, frameNow;
    static String subtitle;
    static int maxRows = 200, maxPages = 1;

    /**
     * Initialises a fixed-size text panel for scrolling. In the text resource the following characters
     * have a special meaning:
     * 
     * [ - Left Align   | - Center Align   ] - Right Align    { - Line break
     * } - End of text  \r - Line break (the following character is skipped)
     * 
     * Lines that are too wide are wrapped after a space, comma, hyphen or period.
     * 
     * @param resFilename  The path to the text resource.
     * @param textLength   The length of the text resource in bytes, or 0 to measure it.
     * @param orgX         The X co-ordinate of the bounds of the text panel.
     * @param orgY         The Y co-ordinate of the bounds of the text panel.
     * @param width        The width of the bounds of the text panel.
     * @param height       The height of the bounds of the text panel.
     * @param displayScrollBar true if the scroll bar should be displayed, false otherwise.
     * @param scrollBarColour  The colour of the body of the scroll bar.
     * @param scrollBarHL1 The first colour to use for highlighting the scroll bar.
     * @param scrollBarHL2 The second colour to use for highlighting the scroll bar.
     * @param cursorFrames The frame IDs of the scroll bar cursor animation, or null.
     * @param subtitle     A text drawn in the bottom-right corner of the screen, or null.
     * @param background   An image drawn centered behind the text, or null.
     */
    public static void initTextPanel(String resFilename, int textLength, int orgX, int orgY, int width, int height,
                                     boolean displayScrollBar, int scrollBarColour, int scrollBarHL1, int scrollBarHL2,
                                     byte[] cursorFrames, String subtitle, Image background)
    {
        MenuScreen.background = background;
        MenuScreen.animFrames = cursorFrames;
        MenuScreen.subtitle = subtitle;
        // Without cursor frames, a 10 by 10 pixel cursor is assumed for the layout.
        if (animFrames != null)
        {
            frameIndex = 0;
            cursorFrame = animFrames[0];
            // frameData row 3 holds the frame width and row 4 its height.
            cursorWidth = canvas.frameData[3][cursorFrame];
            cursorHeight = canvas.frameData[4][cursorFrame];
        }
        else
            cursorWidth = cursorHeight = 10;
        hasScrollBar = displayScrollBar;
        scrollOffset = 0;
        leftPad = 8;
        rightPad = 2;
        bottomPad = 2;
        scrollBarPad = 2;

        panelX = orgX;
        panelY = orgY;
        panelWidth = width;
        viewHeight = height;
        panelCenterX = panelWidth >> 1;
        contentX = orgX + leftPad;
        contentY = panelY + scrollBarPad;
        // The cursor width is removed so the text never runs under the scroll bar cursor on the
        // right.
        contentWidth = width - leftPad - rightPad - cursorWidth;
        contentHeight = height - scrollBarPad - bottomPad;
        contentCenterX = contentWidth >> 1;

        barColor = scrollBarColour;
        barShadeLight = scrollBarHL1;
        barShadeDark = scrollBarHL2;

        scrollStep = 0;
        scrollPixels = 0;

        // The cursor can travel over the view height minus its own height.
        scrollRange = viewHeight - cursorHeight;
        atEnd = false;
        // parseText depends on contentWidth being set above, because it wraps rows at that width.
        parseText(resFilename, textLength);
        pressedSoftKeys = new boolean[]
        {
            false, false, false
        };
        // Centers the whole lines that fit. For example, contentHeight 100, lineHeight 10 and
        // lineGap 4 give 7 lines and a padding of (100 - 70 - 24) >> 1 = 3.
        int linesPerScreen = contentHeight / (lineHeight + lineGap);
        topPadding = (contentHeight - (linesPerScreen * lineHeight) - ((linesPerScreen - 1) * lineGap)) >> 1;
    }

    static int segmentStartX, barY, barHeight, segmentSize, segmentGap, progress,
            progressUnits, lastProgressUnits, segmentY, progressMax, progressSegments, color;
    static int[][] textRows;
    static int[][] pageRanges;
    static String message;
    static Image topImage, bottomImage;
    static boolean needsRedraw;

    /**
     * Sets up a progress bar made of small square segments, drawn until the progress is released.
     * 
     * @param maxProgress   The value at which the progress bar is full; 0 shows only the message.
     * @param color         The color of the segments.
     * @param startX        The left most pixel of the progress bar.
     * @param startY        The top most pixel of the progress bar area.
     * @param width         The maximum width of the progress bar, in pixels.
     * @param height        The height of the progress bar area, in pixels.
     * @param top           An image drawn at the center of the screen, or null.
     * @param bottom        An image drawn just above the progress bar, or null.
     * @param message       The message to display at the top of the screen.
     */
    public static void setupProgressBar(int maxProgress, int color, int startX, int startY,
                                        int width, int height, Image top, Image bottom, String message)
    {
        progressMax = maxProgress;
        lastProgressUnits = progressUnits = progress = 0;
        MenuScreen.message = message;
        MenuScreen.color = color;
        MenuScreen.segmentStartX = startX;
        MenuScreen.barY = startY;
        MenuScreen.barHeight = height;
        segmentSize = 4;
        segmentGap = 1;
        // One per 5 pixels fit, and paintProgress draws one more than the units reached. For
        // example, a width of 100 gives 19.
        progressSegments = width / (segmentSize + segmentGap) - 1;
        // Centers the 4-pixel segments vertically in the bar area.
        segmentY = barY + ((barHeight - segmentSize) >> 1);
        topImage = top;
        bottomImage = bottom;
        needsRedraw = true;
    }

    static String[] menuLabels;
    static byte menuIndex, selectedItem, titleIndex, visibleCount, visibleCountTemp, firstVisible,
            cursorFrameId, cursorPhase, cursorAnimIndex;
    static byte[][] menuItems;
    static byte[] cursorAnimFrames;
    static int menuX, labelX, menuWidth, itemGap, itemPadding, itemsY, listHeight,
            menuTop, animStep, animOffset, animSpeed, animating, cursorOffset;
    static boolean backExits, scrolling;
    static Image menuBackground, menuForeground;
    static int normalColor, highlightColor;

    /**
     * Replaces the internal byte array buffer with a new, empty one of the specified size.
     *
     * @param size The length (in bytes) of the new internal buffer.
     * @return     true if the allocation of the buffer was successful false otherwise.
     */
    public static final boolean allocBuffer(int size)
    {
        try
        {
            // The old array is released before the new one is allocated, so both are not held at
            // the same time. If allocation fails, recordBuffer is left null.
            recordBuffer = null;
            recordBuffer = new byte[size];
            bufferPos = 0;
            return true;
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * Initialises a menu with the specified items.
     * 
     * @param items         A byte matrix which contains the menus and their items.
     * @param labels        The texts of the menu; entries 0 to 2 are the soft key labels.
     * @param x             The X co-ordinate of the menu area.
     * @param y             The Y co-ordinate of the menu area.
     * @param menuWidth     The width of the menu area.
     * @param menuHeight    The height of the menu area.
     * @param itemSpacing   The space between two items.
     * @param itemPadding   The height taken by an item.
     * @param normalColor   The colour of an inactive scroll arrow.
     * @param highlightColor The colour of an active scroll arrow.
     * @param cursorFrames  The frame IDs of the cursor animation, or null.
     * @param background    The background image, or null.
     * @param title         An image drawn at the top of the screen, or null.
     * @param isSystemRootMenu true if the back key should not return to the root menu.
     */
    public static void initMenu(byte[][] items, String[] labels,
                                int x, int y, int menuWidth, int menuHeight,
                                int itemSpacing, int itemPadding, int normalColor, int highlightColor,
                                byte[] cursorFrames, Image background, Image title, boolean isSystemRootMenu)
    {
        // Centers the block of labels by the widest label, including the soft key labels.
        x += (menuWidth - maxWidth(labels)) >> 1;
        menuItems = items;
        menuLabels = labels;
        MenuScreen.menuX = x;
        itemsY = y;
        menuTop = y;
        MenuScreen.menuWidth = menuWidth;
        MenuScreen.listHeight = menuHeight;
        MenuScreen.itemGap = itemSpacing;
        MenuScreen.itemPadding = itemPadding;

        menuIndex = 0;
        // menuItems[m] layout: [0] type, [1] title label or -1, [2] item count or current value,
        // [3] last selected item or enabled flag, [4..] the item entries.
        selectedItem = menuItems[menuIndex][3];
        backExits = isSystemRootMenu;

        MenuScreen.menuBackground = background;
        MenuScreen.menuForeground = title;
        MenuScreen.normalColor = normalColor;
        MenuScreen.highlightColor = highlightColor;

        cursorAnimIndex = 0;
        cursorPhase = 0;
        cursorAnimFrames = cursorFrames;

        if (MenuScreen.cursorAnimFrames != null)
        {
            cursorFrameId = cursorAnimFrames[cursorAnimIndex];
            // Centers the cursor frame vertically against a text line.
            cursorOffset = (canvas.frameData[4][cursorFrameId] - lineHeight) / 2;
            int animWidth = canvas.frameData[3][cursorFrameId] + 4;
            // Room for the cursor frame plus 4 pixels is taken from the width. Half of it shifts
            // the block left, so the labels stay centered.
            MenuScreen.menuWidth -= animWidth;
            menuX -= animWidth >> 1;
            labelX = menuX + animWidth;
        }
        else
        {
            cursorFrameId = 0;
            labelX = menuX;
        }

        layoutMenu();

        int increment = itemSpacing + itemPadding;
        animSpeed = 1;
        animating = 0;
        animOffset = 0;
        scrolling = false;
        // Each step moves the list by one item slot spread over animSpeed frames. For example, a
        // slot of 20 pixels at speed 1 gives 20 pixels per step.
        animStep = increment / animSpeed;

        // At least one pixel per animation step
        if (animStep == 0)
        {
            animStep = 1;
            animSpeed = increment;
        }
    }

    /**
     * Takes all the specified string constants and returns the 
     * maximum width considering all their values based on the current font setting.
     */
    private static int maxWidth(String[] labels)
    {
        int maxWidth = 0,
                testWidth;
        for (int labelItem = labels.length - 1; labelItem >= 0; labelItem--)
            if (maxWidth < (testWidth = textWidth(labels[labelItem])))
                maxWidth = testWidth;
        return maxWidth;
    }

    /**
     * Each byte is XORed with a key that grows by one per byte, with byte overflow wrapping. For
     * example, seed 5 uses keys 5, 6, 7 and so on.
     */
    private static void xorBuffer(byte[] data, byte seed)
    {
        int end = data.length;
        for (int pos = 0; pos < end; pos++)
        {
            data[pos] ^= seed;
            seed = (byte) (seed + 1);
        }
    }
    static int scrollPixels, contentHeight, contentWidth, contentCenterX,
            contentX, contentY, panelWidth, panelCenterX, panelX, panelY, viewHeight, scrollBarPad,
            topPadding, leftPad, rightPad, bottomPad;
    static int currentRow, firstRow, rowCount, lastRow, pageIndex;
    static boolean atEnd;
    static char[] textChars;
    static long lastSoftKeyTime = 0;
    static byte keyState = 0;
    static boolean[] pressedSoftKeys;
    /**
     * Row fields: [0] height (total text height for row 0), [1] first char, [2] last char, [3]
     * align 0/1/2, [4] width, [5] link, [6] y, [7] colour.
     */
    static int rowFieldCount = 8;

    /**
     * Frees the internal buffer.
     */
    public final static void clearBuffer()
    {
        recordBuffer = null;
        bufferPos = 0;
    }

    /**
     * Discards all the resources associated with the text panel.
     */
    public static void releaseText()
    {
        textChars = null;
        textRows = null;
        pageRanges = null;
        pressedSoftKeys = null;
        background = null;
        subtitle = null;
        animFrames = null;
    }

    /**
     * Discards the resources of the progress bar.
     */
    public static void releaseProgress()
    {
        message = null;
        topImage = null;
        bottomImage = null;
        progress = 0;
        progressMax = 0;
        needsRedraw = true;
    }

    /**
     * Discards the resources of the menu.
     */
    public static void releaseMenu()
    {
        menuItems = null;
        menuLabels = null;
        menuBackground = null;
        menuForeground = null;
        cursorAnimFrames = null;
        listHeight = 0;
        menuWidth = 0;
    }

    // Separated from drawString since text can contain | and ] which mess up alignment
    private static int drawChar(Graphics g, char c, int x, int y)
    {
        int i = glyphIndex(c);
        byte h = glyphMetrics[3][i];
        g.drawRegion(fontImage, glyphMetrics[0][i],
                glyphMetrics[1][i], glyphMetrics[2][i], h,
                Sprite.TRANS_NONE, x + glyphMetrics[4][i], y - h - glyphMetrics[5][i],
                Graphics.TOP | Graphics.LEFT);
        // Returns the pen advance, which includes letterOffset.
        return letterOffset + glyphMetrics[2][i];
    }

    // Draws the characters from start to end (inclusive) of the array
    private static void drawChars(Graphics g, char[] chars, int start, int end, int x, int y, int anchor)
    {
        // The y passed in is the top of the line by default, and drawChar works from the baseline.
        // For BOTTOM, y is already the baseline.
        int baseY = y + lineHeight;
        int left = x;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            baseY = y;
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            baseY = y + halfLineHeight;
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            int width = 0;
            // start and end are inclusive, so the centered width covers end - start + 1 glyphs.
            for (int i = start; i <= end; i++)
                width += charWidth(chars[i]);
            left = x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            // Right alignment walks backwards so that the last glyph ends at x.
            int xright = x - charWidth(chars[end]);
            for (int i = end; i > start; i--)
            {
                drawChar(g, chars[i], xright, baseY);
                xright -= charWidth(chars[i - 1]);
            }
            drawChar(g, chars[start], xright, baseY);
            return;
        }
        for (int i = start; i <= end; i++)
            left += drawChar(g, chars[i], left, baseY);
    }

    private static void drawArrow(Graphics g, int x, int y, int width, int incY)
    {
        // Draws a triangle one line at a time. Each line is 2 pixels shorter and starts 1 pixel
        // further right. A negative incY points the tip up.
        while (width >= 0)
        {
            g.drawLine(x, y, x + width - 1, y);
            y += incY;
            x++;
            width -= 2;
        }
    }

    private static int textWidth(String text)
    {
        if (text == null)
            return 0;
        int width = 0;
        for (int i = 0, j = text.length(); i < j; i++)
            width += charWidth(text.charAt(i));
        // Removes the letterOffset added for the last glyph, because it is only spacing to a next
        // glyph.
        return width - letterOffset;
    }

    private static int glyphIndex(int glyphCode)
    {
        // Codes above 0x350 are shifted down by 0x350 before the same mapping is applied.
        if (glyphCode > 0x350)
            glyphCode -= 0x350;
        // Lower case letters and the accented ranges are folded onto the upper case glyphs. For
        // example, 'a' (97) becomes 65 and then index 33.
        if ((glyphCode >= 'a') & (glyphCode <= 'z'))
            glyphCode -= 32;
        else if ((glyphCode >= 0xC0) & (glyphCode <= 0xDF))
            glyphCode -= 0x60;
        else if ((glyphCode >= 0xE0) & (glyphCode <= 0xFF))
            glyphCode -= 0x80;
        glyphCode -= 32;
        // Any code outside 0..100 after the shift uses slot 100.
        return glyphCode >= 0 && glyphCode <= 100 ? glyphCode : 100;
    }
    static byte[] recordBuffer;
    static int bufferPos = 0;

    public final static byte[] booleansToBytes(boolean[] data)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = data[i] ? (byte) 1 : (byte) 0;
        return result;
    }

    public final static byte[] intsToBytes(int[] ints)
    {
        byte[] result = new byte[ints.length * 2];
        for (int i = 0, newIndex = 0; i < ints.length; i++, newIndex += 2)
        {
            byte[] parts = shortToBytes(ints[i]);
            result[newIndex] = parts[0];
            result[newIndex + 1] = parts[1];
        }
        return result;
    }

    private static byte[] shortToBytes(int value)
    {
        // Only the low 16 bits survive. For example, -2 becomes 65534, stored as bytes 254 and 255
        // with the low byte first.
        long unsigned = value < 0 ? 65536 + value : value;
        byte[] bytes = new byte[2];
        int high = (int) (unsigned / 256);
        int low = (int) (unsigned - high * 256);
        bytes[0] = (byte) low;
        bytes[1] = (byte) high;
        return bytes;
    }

    public final static byte[] boolToBytes(boolean bool)
    {
        return new byte[]
                {
                    bool ? (byte) 1 : (byte) 0
                };
    }

    public final static byte[] byteToBytes(byte value)
    {
        return new byte[]
                {
                    value
                };
    }

    // Returns the length of a resource of the current archive 
    private static int resourceLength(String resName)
    {
        int b = 0;
        int totalCount = -1;
        try
        {
            InputStream resStream = canvas.getClass().getResourceAsStream(resName);
            if (resStream == null)
                return -1;
            // The final read that returns -1 is also counted, which offsets the starting value of
            // -1. A resource of n bytes gives n.
            while (b != -1)
            {
                b = resStream.read();
                totalCount++;
            }
            resStream.close();
            return totalCount;
        }
        catch (Exception e)
        {
            totalCount = -1;
        }
        return totalCount;
    }

    public final static int[] readInts(int numberOfInts)
    {
        // Each int uses 2 bytes. The array is filled from its end because the buffer is read
        // backwards, so the values come back in the order they were appended.
        if ((numberOfInts * 2) > bufferPos)
            return null;
        int[] result = new int[numberOfInts];

        for (int i = numberOfInts - 1; i >= 0; i--)
            result[i] = readShort(0);
        return result;
    }

    public final static boolean[] readBooleans(int length)
    {
        // Filled from the end for the same reason as readInts.
        if (length > bufferPos)
            return null;
        boolean[] bools = new boolean[length];
        for (int i = length - 1; i >= 0; i--)
            bools[i] = readBoolean();
        return bools;
    }

    private static int readShort(int defaultNumber)
    {
        if (bufferPos < 2)
            return defaultNumber;
        // Reads the pair below bufferPos, low byte first. For example, 254 and 255 give 65534,
        // which becomes -2.
        bufferPos -= 2;

        int result = toUnsigned(recordBuffer[bufferPos]) + 256 * toUnsigned(recordBuffer[bufferPos + 1]);
        if (result > 32767) // sign of the 16-bit value
            result -= 65536;
        return result;
    }

    public final static byte readByte(byte defaultByte)
    {
        // An exhausted buffer returns the given default instead of failing.
        if (bufferPos == 0)
            return defaultByte;

        bufferPos--;
        return recordBuffer[bufferPos];
    }

    public final static boolean readBoolean()
    {
        return readByte((byte) 0) != 0;
    }

    // Loads the binary from the specified file (fileOffset bytes in) and length
    public final static byte[] readResource(String fileName, int fileOffset, int length)
    {
        byte[] data = null;
        try
        {
            InputStream resStream = canvas.getClass().getResourceAsStream(fileName);
            if (resStream == null)
                return null;
            InputStream istream = resStream;
            try
            {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                istream = new DataInputStream(resStream);
            }
            catch (Exception e)
            {
            }
            // A length of 0 or less means the whole resource. This opens it a second time to count
            // its bytes.
            if (length <= 0)
                length = resourceLength(fileName);
            if (length > 0)
            {
                data = new byte[length];
                // The offset is skipped byte by byte, so a large offset costs one read per byte.
                for (int i = 0; i < fileOffset; i++)
                    istream.read();
                int i = 0;
                int b;
                // A resource shorter than length leaves the rest of data as zeros.
                while (i < length && (b = istream.read()) >= 0)
                    data[i++] = (byte) b;
            }
            istream.close();
        }
        catch (Exception ex)
        {
        }
        return data;
    }

    /*
     * Loads the single record of the named record store into the data buffer.
     * If the record store cannot be read, a new buffer of the given size is
     * saved in its place.
     * @param recordStoreName The name of the record store.
     * @param size The size of the buffer.
     * @return Returns true if the record was loaded.
     */
    public final static boolean loadRecord(String recordStoreName, int size)
    {
        boolean success = false;
        recordBuffer = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // Only a store with exactly one record is loaded. Record IDs start at 1, so the single
            // record is ID 1.
            if (rs.getNumRecords() == 1)
            {
                // The buffer must be at least as long as the stored record, or getRecord throws
                // and the catch below overwrites the store.
                allocBuffer(size);
                rs.getRecord(1, recordBuffer, 0);
                // The read position is set to the end, because the values are read back from the
                // end.
                bufferPos = recordBuffer == null ? 0 : recordBuffer.length;
                success = true;
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // On any failure a zero-filled record of the given size is written, so later loads
            // find one record.
            allocBuffer(size);
            saveRecord(recordStoreName);
            clearBuffer();
        }
        return success;
    }

    // Reads a file in the jad format for the specified length.
    // Each line ends with \r\n and holds values separated by '='.
    // Note that there are no requirements for extra spaces around the '=' sign
    public final static String[][] readProperties(String fileName,
                                                  int length)
    {
        // Read the file completely
        byte[] data = readResource(fileName, 0, length);
        if (data == null)
            return null;
        int i;
        int size = data.length,
                lines = 0,
                line = 0,
                start = 0;
        // Each '\r' counts as one line, so a last line without "\r\n" is not returned.
        for (i = 0; i < size; i++)
            if (data[i] == '\r')
                lines++;
        String[][] props = new String[lines][];

        // i += 2 steps over the "\r\n" pair. A line ending in a bare '\r' would lose the first
        // character of the next line.
        for (i = 0; i < size && line < lines; i += 2, line++)
        {
            int sections = 1;
            int pos = i;
            for (; pos < size && (data[pos] != '\r'); pos++)
                if (data[pos] == '=')
                    sections++;
            String[] parts = new String[sections];
            start = i;
            pos = 0;
            for (; i < size && (data[i] != '\r'); i++)
                if (data[i] == '=')
                {
                    // Empty fields, such as "a==b", leave null entries in parts.
                    if (start != i)
                        parts[pos] = new String(data, start, i - start);
                    start = i + 1;
                    pos++;
                }
            if (start != i)
                parts[pos] = new String(data, start, i - start);
            props[line] = parts;
        }
        return props;
    }

    /**
     * Advances the progress bar <b>relative</b> to the value set by setupProgressBar() or prior
     * calls to this, and repaints the canvas when another segment becomes visible.
     * 
     * @param incrementValue The value to add to the progress. Note that this method does nothing
     *                       if the performance criteria is 0.
     * @see                  setupProgressBar
     */
    public static void advanceProgress(int incrementValue)
    {
        if (progressMax == 0)
            return;
        if ((progress += incrementValue) > progressMax)
            progress = progressMax;
        // For example, progress 50 of 100 with 20 segments gives 10 units. The canvas is repainted
        // only when this number changes, or while it is still 0.
        progressUnits = (progress * progressSegments) / progressMax;
        if (progressUnits != lastProgressUnits || progressUnits < 1)
        {
            canvas.refresh();
            lastProgressUnits = progressUnits;
        }
    }

    static boolean autoScrolling;

    /**
     * Draws the text currently being shown on a text panel and advances its scroll position.
     * 
     * @param g            The Graphics object to paint on.
     * */
    public static void paintTextPanel(Graphics g)
    {
        if (scrollPixels != 0)
        {
            // scrollPixels moves toward 0 by scrollStep, which has the opposite sign. Once it is
            // within one step, it snaps to 0.
            scrollPixels += scrollStep;
            if (absInt(scrollPixels) <= absInt(scrollStep))
                scrollPixels = 0;
        }

        MenuScreen.canvas.drawBackground(g);
        int y;
        // Row 0 of the text is drawn as a fixed heading above the panel, outside the scrolling
        // clip.
        drawChars(g, MenuScreen.textChars, textRows[firstRow][1],
                textRows[firstRow][2], panelX + panelCenterX, 5,
                Graphics.TOP | Graphics.HCENTER);

        if (MenuScreen.subtitle != null)
            drawString(g, MenuScreen.subtitle, screenWidth - 2, screenHeight - 3,
                    Graphics.BOTTOM | Graphics.RIGHT);

        g.setClip(contentX, contentY, contentWidth, contentHeight);

        if (background != null)
            g.drawImage(background, contentX + contentCenterX, contentY + (contentHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);

        int lineIndex;
        int lineIndexEnd = 0;

        y = contentY + scrollPixels + topPadding;
        int minimum = currentRow;
        int maximum = lastRow;
        int canvasBottom = contentY + contentHeight - topPadding;

        // if there is a break at the end of lastRow, then it must be drawn.
        if (textRows[maximum][5] >= 0)
            maximum++;

        int i;

        // While the text slides down, the row above currentRow is partly visible, so drawing
        // starts one row earlier.
        if (scrollPixels > 0)
        {
            minimum--;
            if (lastRow < pageRanges[pageIndex][1])
                maximum++;
            y -= textRows[minimum][0] + lineGap;
            canvasBottom += scrollPixels;
        }
        else if (scrollPixels < 0 && autoScrolling)
            canvasBottom += textRows[maximum][0];

        // Drawing stops at the first row that no longer fits, so i is the first row that was not
        // drawn.
        for (i = minimum; i <= maximum; i++)
            if (y + textRows[i][0] <= canvasBottom
                    || (textRows[i][5] >= 0 && y + lineHeight <= canvasBottom))
            {
                lineIndex = textRows[i][1];
                lineIndexEnd = textRows[i][2];
                int align = textRows[i][3];
                int x = contentX;
                int anchor = Graphics.TOP | Graphics.LEFT;
                g.setColor(textRows[i][7]);
                switch (align)
                {
                    case 1:
                        x += contentCenterX;
                        anchor = Graphics.TOP | Graphics.HCENTER;
                        break;
                    case 2:
                        x += contentWidth - 1;
                        anchor = Graphics.TOP | Graphics.RIGHT;
                        break;
                }
                if (lineIndex >= 0 && lineIndexEnd >= 0)
                    drawChars(g, textChars,
                            lineIndex, lineIndexEnd, x, y, anchor);
                y += textRows[i][0] + lineGap;
            }
            else
                break;

        // atEnd becomes true once the last row of the page has been drawn. This stops the down key
        // from scrolling further.
        atEnd = i > pageRanges[pageIndex][1];

        // Draws the scroll bar with a frame of the cursor animation
        if (hasScrollBar)
        {
            // The 5-pixel bar is centered under the cursor frame, which sits at the right edge of
            // the panel.
            int indent = (cursorWidth >> 1) - 2;
            int scrollBarX = (panelX + panelWidth - cursorWidth) + indent;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(barColor);
            g.fillRect(scrollBarX, panelY, 5, viewHeight);
            g.setColor(barShadeLight);
            g.fillRect(scrollBarX + 1, panelY + 1, 1, viewHeight - 1);
            g.setColor(barShadeDark);
            g.fillRect(scrollBarX + 2, panelY + 2, 2, viewHeight - 2);
            if (animFrames != null)
            {
                y = panelY + scrollOffset;
                canvas.drawFrame(g, cursorFrame, panelX + panelWidth - cursorWidth, y, false);
            }
            // The arrows are 9 pixels wide and start 2 pixels left of the bar, so they are
            // centered on it.
            g.setColor(0xff0000);
            drawArrow(g, scrollBarX - 2, panelY - 5, 9, -1);
            drawArrow(g, scrollBarX - 2, panelY + viewHeight + 4, 9, 1);

        }
    }

    /**
     * Draws the progress bar.
     * 
     * @param g      The Graphics object to paint on.
     */
    public static void paintProgress(Graphics g)
    {
        // With no maximum set, only the message is shown on a black band around the middle of the
        // screen.
        if (progressMax == 0 && message != null)
        {
            g.setColor(0);
            g.fillRect(0, centerY - (lineHeight), screenWidth, lineHeight * 2);
            drawString(g, message, centerX, centerY - halfLineHeight, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        else if (needsRedraw)
        {
            // clear the screen, cause data may appear on it
            g.setColor(0);
            // The full screen is cleared only on the first paint after setup. Later paints only
            // add segments.
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (topImage != null)
                g.drawImage(topImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            if (bottomImage != null)
                g.drawImage(bottomImage, centerX, barY - 1, Graphics.BOTTOM | Graphics.HCENTER);

            g.fillRect(0, barY, screenWidth, barHeight);
            g.fillRect(0, 0, screenWidth, barHeight);
            drawString(g, message, centerX, 2, Graphics.TOP | Graphics.HCENTER);

            // These are released once drawn, because the screen is never cleared again until the
            // next setup.
            topImage = null;
            bottomImage = null;
            message = null;
            needsRedraw = false;
        }

        g.setColor(color);
        int segmentCount = 0;
        int segmentX = segmentStartX;
        int spacing = segmentSize + segmentGap;
        // Uses <=, so progressUnits + 1 segments are drawn and one segment shows even at 0.
        while (segmentCount <= progressUnits)
        {
            g.fillRect(segmentX, segmentY, segmentSize, segmentSize);
            segmentCount++;
            segmentX += spacing;
        }
    }

    /**
     * Paints the current frame for a menu.
     * 
     * @param g The Graphics object to paint on.
     */
    public static void paintMenuPanel(Graphics g)
    {
        if (menuItems == null)
            return;
        int i;
        if (menuBackground != null)
            g.drawImage(menuBackground, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        else
            MenuScreen.canvas.drawBackground(g);
        if (menuForeground != null)
            g.drawImage(menuForeground, centerX, 2, Graphics.TOP | Graphics.HCENTER);

        drawString(g, menuLabels[0], 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        // The right soft key label shows entry 2 on the root menu and entry 1 in submenus.
        drawString(g, menuLabels[menuIndex == 0 ? 2 : 1], screenWidth - 2,
                screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);

        int y = menuTop - 4;
        int x = centerX;
        int h = itemGap + itemPadding;
        // The up arrow is highlighted and bounces with cursorPhase only when items are hidden
        // above.
        if (firstVisible > 0)
        {
            g.setColor(highlightColor);
            y -= cursorPhase;
        }
        else
            g.setColor(normalColor);
        drawArrow(g, x - 2, y, 9, -1);
        y = menuTop + listHeight + 3;
        // The down arrow is active while items remain below the visible window.
        if (firstVisible + visibleCount < menuItems[menuIndex][2])
        {
            g.setColor(highlightColor);
            y += cursorPhase;
        }
        else
            g.setColor(normalColor);
        drawArrow(g, x - 2, y, 9, 1);

        if (animating > 0)
        {
            animating--;
            // animOffset moves by animStep toward 0 over animSpeed frames and is reset to exactly
            // 0 on the last one.
            animOffset += animStep;
            if (animating == 0)
                animOffset = 0;
        }
        y = itemsY;
        int index = visibleCount;
        byte drawPos = firstVisible;
        if (animating != 0)
        {
            // While the list scrolls, one extra item is drawn so the item sliding in or out stays
            // visible. For a downward step, drawing starts one slot above.
            if (scrolling)
            {
                index = visibleCount + 1;
                y -= animOffset;
                if (animStep > 0)
                {
                    drawPos--;
                    y -= h;
                }
            }
        }
        if (titleIndex >= 0)
            drawString(g, menuLabels[titleIndex], centerX, 5, Graphics.TOP | Graphics.HCENTER);
        for (i = 0; i < index; i++, drawPos++, y += h)
        {
            drawMenuItem(g, menuX, y, drawPos, drawPos == selectedItem);
        }
    }

    private static void drawMenuItem(Graphics g, int x, int y, byte itemIndex, boolean highlighted)
    {
        byte labelIndex = getItemLabel(itemIndex);
        if (labelIndex >= 0)
        {
            if (highlighted)
                canvas.drawFrameAnchored(g, cursorFrameId, x, y - cursorOffset, false, Graphics.TOP | Graphics.LEFT);
            drawString(g, menuLabels[labelIndex], labelX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static byte getItemLabel(byte itemIndex)
    {
        // Menu entries hold indices into menuItems, so each item is itself a menuItems row.
        byte item = menuItems[menuIndex][itemIndex + 4];
        byte labelIndex = -1;
        switch (menuItems[item][0])
        {
            case 1: // label and text only
                labelIndex = menuItems[item][1];
                break;
            case 2: // change the number in place
                // For a value item, field 2 is the current choice, and its label is at entry 4 +
                // choice.
                labelIndex = menuItems[item][menuItems[item][2] + 4];
                break;
            case 3: // select submenu
                labelIndex = menuItems[item][1];
                break;
        }
        return labelIndex;
    }

    public static void drawString(Graphics g, String word, int x,
                                  int y, int anchor)
    {
        int len = word.length();
        int h = lineHeight;
        int baseY = y + h;
        int left = x;

        // drawChar takes the baseline, so the anchor is resolved here
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            baseY = y;
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            baseY = y + halfLineHeight;
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            left = x - (textWidth(word) >> 1);
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            // Unlike drawChars, letterOffset is added back so the inked right edge ends at x.
            int xright = x
                    - charWidth(word.charAt(len - 1))
                    + letterOffset;
            // Works from the last character back to the first, so word must not be empty.
            for (int i = len - 1; i > 0; i--)
            {
                drawChar(g, word.charAt(i), xright, baseY);
                xright -= charWidth(word.charAt(i - 1));
            }
            drawChar(g, word.charAt(0), xright, baseY);
        }
        else
            for (int i = 0; i < len; i++)
                left += drawChar(g, word.charAt(i), left, baseY);
    }
    static int keyCode;
    static boolean keyConsumed, keyPending;
    static long keyTime;

    static final int mapKeyCode(int rawCode)
    {
        // The soft keys are remapped in a copy, because getGameAction and the handset checks need
        // the raw code.
        int code = rawCode;
        // Soft key codes differ between handsets; 9 stands for the left one, 10 for the right one
        switch (code)
        {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                code = 10;
                break;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                code = 9;
                break;
        }

        if (volumeControlSupported)
        {
            // On these handsets -1 and -4 are the soft keys, while elsewhere they may be arrow
            // codes, so the flags take priority over the table above.
            if (rawCode == -1)
                return 9;
            if (rawCode == -4)
                return 10;
        }
        if (fullCanvasSupported)
        {
            if (rawCode == -6)
                return 9;
            if (rawCode == -7)
                return 10;
        }
        int gameCode;
        // Keys other than '*', '#' and the digits are converted to their game action
        if (code != Canvas.KEY_STAR && code != Canvas.KEY_POUND
                && (code < Canvas.KEY_NUM0 || code > Canvas.KEY_NUM9)
                && ((gameCode = canvas.getGameAction(rawCode)) == Canvas.UP || gameCode == Canvas.DOWN
                || gameCode == Canvas.LEFT || gameCode == Canvas.RIGHT || gameCode == Canvas.FIRE))
            return gameCode;
        return code;
    }

    public static void onKeyPressed(int keycode)
    {
        if (autoScrolling)
            return;
        keyCode = keycode;
        keyConsumed = false;

        keyTime = System.currentTimeMillis();
        // Pauses of more than one second between presses reset the sequence.
        if (keyTime - lastSoftKeyTime > 1000)
            keyState = 0;
        // '#', then up, down or 7, then select sets one of the pressedSoftKeys flags
        if (keyState == 0 && keyCode == Canvas.KEY_POUND)
        {
            lastSoftKeyTime = keyTime;
            keyState = 1;
            keyCode = 0;
        }
        else if (keyState == 1)
        {
            lastSoftKeyTime = keyTime;
            switch (keyCode)
            {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    keyState = 11;
                    keyCode = 0;
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    keyState = 10;
                    keyCode = 0;
                    break;
                case Canvas.KEY_NUM7:
                    keyState = 12;
                    keyCode = 0;
                    break;
                default:
                    keyState = 0;

            }

        }
        else if (keyState >= 10 && (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE))
        {
            // keyState 10, 11 or 12 selects pressedSoftKeys[0], [1] or [2].
            pressedSoftKeys[keyState - 10] = true;
            keyState = 0;
        }
        // keyTime is pushed 250 ms ahead. runTextPanel waits for this before a held key repeats.
        keyTime += 250;
    }

    public static void onKeyReleased()
    {
        if (autoScrolling)
            return;
        if (keyConsumed)
        {
            keyCode = 0;
            return;
        }
        keyPending = true;
    }

    public static void sleepFrame(long timeOut)
    {
        frameNow = System.currentTimeMillis();
        // Sleeps only what remains of timeOut since markFrameStart, so slow frames are not delayed
        // further.
        if (frameNow - frameStart < timeOut)
            try
            {
                Thread.sleep(timeOut - frameNow + frameStart);
            }
            catch (Exception ex)
            {
            }
        try
        {
            // These extra 7 ms always run, so other threads get time even when a frame ran late.
            Thread.sleep(7);
        }
        catch (Exception ex)
        {
        }
        frameStart = frameNow;
    }

    public static void markFrameStart()
    {
        frameStart = System.currentTimeMillis();
    }

    /**
     * Runs the text panel until it is closed.
     * 
     * @param autoScroll If true, the text scrolls by itself up to the last row
     *                 of the page; otherwise the user scrolls with the up and down keys
     *                 until a select or soft key is pressed.
     */
    public static void runTextPanel(boolean autoScroll)
    {
        if (autoScroll)
            speedDivisor = 3;
        else
            speedDivisor = 1;

        boolean panelOpen = true;

        autoScrolling = autoScroll;

        // This is the last row before a page end
        // Therefore the last row which should be fully visible
        lastRow = pageRanges[pageIndex][1];
        keyCode = 0;
        scrollPixels = 0;
        // The step is one line pitch divided by speedDivisor, and at least one pixel. For example,
        // 14 / 3 gives 4.
        scrollStep = (lineHeight + lineGap) / speedDivisor;
        long sleepTime;
        if (scrollStep == 0)
            scrollStep = 1;
        if (autoScroll)
        {
            // The row that will be displayed at the top of the screen.
            currentRow = firstRow + 1;

            lastRow = pageRanges[pageIndex][1];
            scrollStep = -scrollStep;
            // Automatic scrolling starts with the text below the view and slides it up.
            scrollPixels = contentHeight - topPadding - scrollStep;
            sleepTime = 500 / speedDivisor;
        }
        else
            sleepTime = 50;
        canvas.refresh();
        while (panelOpen)
        {
            markFrameStart();
            if (!autoScroll)
            {
                // A held key repeats only after 250 ms. A new press clears keyConsumed and is
                // handled at once.
                if (!keyConsumed || System.currentTimeMillis() > keyTime + 250)
                    switch (keyCode)
                    {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (currentRow > firstRow + 1)
                            {
                                currentRow--;

                                // the new top row slides in from above
                                scrollPixels = -textRows[currentRow][0] - lineGap;
                                scrollStep = absInt(scrollStep);
                            }
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (currentRow - firstRow < rowCount && !atEnd)
                            {
                                currentRow++;
                                scrollPixels = textRows[currentRow - 1][0] + lineGap;
                                scrollStep = -absInt(scrollStep);
                            }
                            break;
                        case Canvas.FIRE:
                        case 9:
                        case 10:
                        case Canvas.KEY_NUM5:
                            keyCode = 0;
                            panelOpen = false;
                            break;
                    }

                // Places the cursor in proportion to the row's y against the scrollable height.
                // Row 0 field 0 holds the total text height.
                scrollOffset = scrollRange * textRows[currentRow][6]
                        / (textRows[firstRow][0] - contentHeight + lineHeight);

                // Force the cursor from walking past the bottom of the scroll bar
                if (scrollOffset + cursorHeight > viewHeight)
                    scrollOffset = viewHeight - cursorHeight;
                keyConsumed = true;
                // After a key is released, it is handled once more and then cleared, so a short
                // tap still moves one row.
                if (keyPending)
                {
                    keyCode = 0;
                    keyPending = false;
                }
            }
            if (animFrames != null)
            {
                frameIndex++;
                if (frameIndex >= animFrames.length)
                    frameIndex = 0;
                cursorFrame = animFrames[frameIndex];
            }
            canvas.refresh();
            // Each time a row has slid fully into place, the next row starts. This stops at the
            // last row of the page, or just past it when the page starts on that row.
            if (autoScroll)
                if (scrollPixels == 0)
                {
                    currentRow++;
                    scrollPixels = lineHeight + lineGap;
                    if (currentRow >= lastRow)
                        panelOpen = false;
                }

            sleepFrame(sleepTime);
        }

    }

    /**
     * Sets the specified row with the specified values.
     */
    private static void setRow(int rowIndex, int height, int start, int end, int align, int width, int link,
                               int y, int color)
    {
        // Existing row arrays are reused and only missing ones are created.
        if (textRows[rowIndex] == null)
            textRows[rowIndex] = new int[rowFieldCount];
        textRows[rowIndex][0] = height;
        textRows[rowIndex][1] = start;
        textRows[rowIndex][2] = end;
        textRows[rowIndex][3] = align;
        textRows[rowIndex][4] = width;
        textRows[rowIndex][5] = link;
        textRows[rowIndex][6] = y;
        textRows[rowIndex][7] = color;
    }

    // Splits the text resource into rows that fit into the content width.
    // | means center
    // ] means right
    // [ means left (default)
    // { and \r mean line break
    // } means end of doc
    private static void parseText(String fileName, int fileLength)
    {
        int align = 0;
        int segLow = -1, segHi = -1;
        int lineWidth = 0;
        int rowHeight = 0;
        int row = 0;
        int rowY = 0;
        int endLineWidth = -1;
        int textColor = 0xffffff;
        byte[] data = readResource(fileName, 0, fileLength);

        int textEnd = 0;
        // Text stops at the first '}'. The characters after it are never read.
        for (int index = 0; index < data.length; index++)
        {
            if (toUnsigned(data[index]) == '}')
                break;
            textEnd++;
        }

        // allocate a char array for the text
        textChars = new char[textEnd];
        for (int textIndex = 0; textIndex < textEnd; textIndex++)
            textChars[textIndex] = (char) toUnsigned(data[textIndex]);

        // At most maxRows rows are available. Text that needs more rows throws.
        textRows = new int[maxRows][];
        pageRanges = new int[maxPages][];
        pageRanges[0] = new int[2];
        // Row 0 is a placeholder. Its height is replaced with the total text height at the end.
        setRow(0, 0, -1, -1, 0, 0, -1, 0, textColor);

        int breakSourceIndex = 0;

        for (int index = 0; index < textChars.length; index++)
        {
            switch (textChars[index])
            {
                case '\r':
                    setRow(row, rowHeight, segLow, segHi, align, lineWidth, -1,
                            rowY, textColor);
                    // Row 0 does not advance rowY, so the first body row starts at 0.
                    if (row != 0)
                        rowY += (rowHeight + lineGap);
                    row++;
                    rowHeight = lineHeight;
                    segLow = -1;
                    segHi = -1;
                    lineWidth = 0;
                    breakSourceIndex = -1;
                    setRow(row, rowHeight, -1, -1, align, 0, -1,
                            rowY, textColor);
                    // skip the character after the carriage return
                    index++;
                    break;

                case ' ':
                case ',':
                case '-':
                case '.':
                    // Remembers the last break character and the row width before it, then falls
                    // through so the character is also measured like any other.
                    breakSourceIndex = index;
                    endLineWidth = lineWidth;
                default:
                    if (lineWidth + charWidth(textChars[index]) > contentWidth)
                    {
                        // wrap after the last break character of the row, if there is one
                        if (breakSourceIndex > segLow)
                        {
                            // The loop's index++ moves past the character after the break, so that
                            // character starts the next row, at segLow, and is not processed
                            // again.
                            index = breakSourceIndex + 1;
                            lineWidth = endLineWidth;
                            segHi = index - 1;
                        }
                        setRow(row, rowHeight, segLow, segHi, align, lineWidth, -1,
                                rowY, textColor);
                        rowY += (rowHeight + lineGap);
                        row++;
                        rowHeight = lineHeight;
                        segLow = index;
                        segHi = index;
                        lineWidth = charWidth(textChars[index]);
                        setRow(row, rowHeight, segLow, segHi, align, lineWidth, -1,
                                rowY, textColor);
                    }
                    else
                    {
                        lineWidth += charWidth(textChars[index]);
                        if (segLow < 0)
                        {
                            // The first visible character of a row becomes both its start and a
                            // fallback break point.
                            segHi = segLow = index;
                            breakSourceIndex = index;
                            endLineWidth = 0;
                        }
                        else
                            segHi++;
                    }
                    break;

                case '[':
                    align = 0;
                    break;

                case ']':
                    align = 2;
                    break;

                case '{':
                    // Rows without characters are not written again. The empty row created at the
                    // last break stays in place.
                    if (lineWidth > 0)
                        setRow(row, rowHeight, segLow, segHi, align, lineWidth, -1,
                                rowY, textColor);

                    rowY += (rowHeight + lineGap);
                    row++;
                    rowHeight = lineHeight;
                    segLow = -1;
                    segHi = -1;
                    lineWidth = 0;
                    breakSourceIndex = -1;
                    setRow(row, rowHeight, -1, -1, align, 0, -1,
                            rowY, textColor);
                    break;

                case '|':
                    align = 1;
                    break;

                case '}':
                    if (lineWidth > 0)
                        setRow(row, rowHeight, segLow, segHi, align, lineWidth, -1,
                                rowY, textColor);
                    index = textChars.length;
                    break;
            }

        }
        // The open row is always stored, even if it is empty.
        setRow(row, rowHeight, segLow, segHi, align, lineWidth, -1,
                rowY, textColor);
        pageRanges[0][0] = 0;
        pageRanges[0][1] = row;
        // row 0 keeps the total height of the text
        textRows[0][0] = rowY;
        pageIndex = 0;
        firstRow = 0;
        currentRow = 1;
        rowCount = pageRanges[0][1] - pageRanges[0][0];

    }

    private static void layoutMenu()
    {
        titleIndex = menuItems[menuIndex][1];
        visibleCountTemp = 0;
        firstVisible = 0;
        int height = itemPadding;
        int slotHeight = itemGap + itemPadding;
        byte itemCount = menuItems[menuIndex][2];
        // A title takes one line plus 6 pixels away from the room for items.
        int visibleHeight = titleIndex >= 0 ? listHeight - lineHeight - 6 : listHeight;

        // Counts the items that fit. For example, a height of 100, padding 10 and gap 10 give 4
        // items (10 + 4 * 20 = 90).
        while (height + slotHeight <= visibleHeight && visibleCountTemp < itemCount)
        {
            height += slotHeight;
            visibleCountTemp++;
        }
        visibleCount = visibleCountTemp;

        // Center the visible items in the list area.
        itemsY = menuTop + ((visibleHeight - height) >> 1);

        if (titleIndex >= 0)
            itemsY += lineHeight + 6;

        // Make sure that the select item is within the visible range.
        if (selectedItem >= visibleCount)
            firstVisible = (byte) (selectedItem - visibleCount + 1);
    }

    public static void setKey(int key)
    {
        // Keys that arrive during an item animation are dropped.
        if (animating != 0)
            return;
        MenuScreen.keyCode = key;
        keyConsumed = false;
    }

    public static void markKeyPending()
    {
        if (keyConsumed)
        {
            keyCode = 0;
            return;
        }
        keyPending = true;
    }

    public static byte getMenuSize(int menuIndex)
    {
        return menuItems[menuIndex][2];
    }

    public static byte runMenu()
    {
        // Starts at 1 so the first frame paints without scrolling.
        animating = 1;
        while (true)
        {
            markFrameStart();

            switch (keyCode)
            {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    // Moving past the first item wraps to the last one and jumps the window there
                    // without animating.
                    selectedItem--;
                    if (selectedItem < 0)
                    {
                        selectedItem = (byte) (menuItems[menuIndex][2] - 1);
                        firstVisible = (byte) (selectedItem - visibleCount + 1);
                        if (firstVisible < 0)
                            firstVisible = 0;
                        animating = 1;
                    }
                    else
                    {
                        animating = animSpeed;
                        animStep = -absInt(animStep);
                        animOffset = itemGap + itemPadding;
                        if (selectedItem < firstVisible)
                        {
                            scrolling = true;
                            firstVisible--;
                        }
                        else
                            scrolling = false;

                    }
                    keyCode = 0;
                    break;
                case Canvas.RIGHT:
                case Canvas.DOWN:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    // Moving past the last item wraps to the first one without animating.
                    selectedItem++;
                    if (selectedItem >= menuItems[menuIndex][2])
                    {
                        selectedItem = 0;
                        firstVisible = 0;
                        animating = 1;
                    }
                    else
                    {
                        animating = animSpeed;
                        animStep = Math.abs(animStep);
                        animOffset = -(itemGap + itemPadding);
                        if (selectedItem - firstVisible >= visibleCount)
                        {
                            scrolling = true;
                            firstVisible++;
                        }
                        else
                            scrolling = false;
                    }
                    keyCode = 0;
                    break;
                case Canvas.FIRE:
                case 9:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5:
                    keyCode = 0;
                    // The selection is stored in the menu row so the menu reopens on the same
                    // item.
                    menuItems[menuIndex][3] = selectedItem;
                    byte item = menuItems[menuIndex][selectedItem + 4];
                    switch (menuItems[item][0])
                    {
                        case 1:
                            // A plain item returns its own index only when its field 2 is
                            // non-zero.
                            if (menuItems[item][2] != 0)
                                return item;
                            break;
                        case 2:
                            {
                                // Field 3 set to 0 disables the item. Otherwise field 2 cycles
                                // from 0 to field 1 minus 1.
                                if (menuItems[item][3] == 0)
                                    break;
                                if (menuItems[item][2] < menuItems[item][1] - 1)
                                    menuItems[item][2]++;
                                else
                                    menuItems[item][2] = 0;
                                // item 4 also starts or stops the menu sound
                                if (item == 4)
                                {
                                    if (menuItems[item][2] == 0)
                                    {
                                        GameScreen.soundEnabled = true;
                                        GameScreen.playSound(GameScreen.menuSound, true);
                                    }
                                    else
                                    {
                                        GameScreen.soundEnabled = false;
                                        GameScreen.stopSound();
                                    }
                                }
                            }
                            break;
                        case 3:
                            {
                                if (menuItems[item][3] == 0)
                                    break;
                                // Submenus forget their selection when left, while the root menu
                                // keeps its own.
                                if (menuIndex > 0)
                                    menuItems[menuIndex][3] = 0;
                                menuIndex = menuItems[item][2];
                                if (menuIndex != 0 && menuItems[menuIndex][3] <= 0)
                                    selectedItem = menuItems[menuIndex][3] = 0;
                                else
                                    selectedItem = menuItems[menuIndex][3];
                            }
                            layoutMenu();
                            break;
                    }
                    animating = 1;
                    break;
                case 10:
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0:
                    keyCode = 0;
                    // The back key returns to the root menu from a submenu unless backExits is
                    // set. Otherwise the menu exits with -1.
                    if (backExits == false && menuIndex != 0)
                    {
                        menuItems[menuIndex][3] = selectedItem;
                        menuIndex = 0;
                        selectedItem = menuItems[menuIndex][3];
                        layoutMenu();
                        animating = 1;
                        break;
                    }
                    return -1;
                default:
                    break;
            }

            cursorAnimIndex++;
            // cursorAnimFrames is used here without a null check, so runMenu needs cursor frames.
            if (cursorAnimIndex >= cursorAnimFrames.length)
                cursorAnimIndex = 0;
            cursorFrameId = cursorAnimFrames[cursorAnimIndex];
            // Toggles between 0 and 1 to make the scroll arrows bounce.
            cursorPhase = (byte) (1 - cursorPhase);

            canvas.tick();
            canvas.refresh();
            sleepFrame(100);
        }
    }

    public final static byte[] decodeBytes(byte[] source)
    {
        if (source == null)
            return null;
        // Layout: 2-byte big-endian length, 1 key byte, then the data. For example, 0 and 5 give a
        // length of 5.
        int length = toUnsigned(source[1]) + 256 * toUnsigned(source[0]);
        byte result[] = new byte[length];
        System.arraycopy(source, 3, result, 0, length);
        xorBuffer(result, source[2]);
        return result;
    }

    static long randomSeed;

    public final static int nextRandom(int bits)
    {
        long
                multiplier = 0x5DEECE66DL,
                add = 0xBL,
                mask = (1L << 48) - 1;
        // A 48-bit linear congruential step with the same constants as java.util.Random. bits must
        // be between 1 and 32.
        randomSeed = (randomSeed * multiplier + add) & mask;
        return (int) (randomSeed >>> (48 - bits));
    }

    private static void seedRandom(long seed)
    {
        // Scrambles the seed with the multiplier and keeps 48 bits, as java.util.Random does.
        randomSeed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    public final static boolean saveRecord(String recordStoreName)
    {
        if (recordBuffer == null)
            return false;
        boolean success = false;

        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // An existing record is replaced by deleting and recreating the store, so it always
            // holds exactly one record, as loadRecord expects.
            if (rs.getNumRecords() == 1)
            {
                rs.closeRecordStore();
                if (RecordStore.listRecordStores() != null)
                    RecordStore.deleteRecordStore(recordStoreName);
                rs = RecordStore.openRecordStore(recordStoreName, true);
            }
            rs.addRecord(recordBuffer, 0, recordBuffer.length);
            rs.closeRecordStore();
            success = true;
        }
        catch (Exception e)
        {
        }
        return success;
    }
}
