/*
 * Draws text with a sprite-based bitmap font. read builds a character table from a stream and
 * takes the glyph sprite from the table's first entry, and setGlyphSet takes the line height from
 * frame 0's bounds. measure finds each character's glyph by binary search, adds up the advances
 * and caches (glyph, advance) pairs in a static buffer; draw then replays that buffer. The
 * metrics, the glyph buffer and the last glyph and advance are static, so all instances share them
 * and nothing else may call measure between draw's measure and its drawing loop. wrapIndices is a
 * separate static helper that breaks a char array into lines using a device font's character
 * widths.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    Sprite glyphSet;
    /**
     * Scratch array filled by Sprite.computeBounds; index 2 is read as a glyph's advance and index
     * 3 as the font height.
     */
    static int[] metrics = new int[4];
    /**
     * Entry 0 picks the sprite in read, entry 1 is the count N of sorted characters stored from
     * index 2, and each character's glyph index sits N slots after it.
     */
    char[] charMap;
    int height;
    /**
     * Holds (glyph, advance) pairs from the last measure; its 64 slots fit 32 characters.
     */
    static short[] glyphData = new short[32 * 2];
    static int writeIndex;
    static int glyphIndex;
    static int advance;

    public static BitmapFont read(DataInputStream stream, Sprite[] bitmaps) throws IOException {
        int characterCount = stream.readShort() & 0xFFFF;
        // The count is read unsigned, so only zero returns null here.
        if (characterCount <= 0) {
            return null;
        }
        BitmapFont font = new BitmapFont();
        font.charMap = new char[characterCount];
        for (int i = 0; i < characterCount; i++) {
            font.charMap[i] = (char) (stream.readShort() & 0xFFFF);
        }
        // If the selected sprite is missing or out of range, the font comes back without a glyph
        // set and its height stays 0.
        if ((bitmaps != null) && (font.charMap[0] < bitmaps.length) && (bitmaps[font.charMap[0]] != null)) {
            font.setGlyphSet(bitmaps[font.charMap[0]]);
        }
        return font;
    }

    public void setGlyphSet(Sprite glyphSet) {
        this.glyphSet = glyphSet;
        this.glyphSet.computeBounds(metrics, 0);
        this.height = metrics[3];
    }

    // Binary search over the sorted character table; the glyph index sits charMap[1] entries further on
    private int findGlyph(char character) {
        // Index 2 is tested first because the loop ends when the midpoint reaches min, so it never
        // examines that slot.
        if (this.charMap[2] == character) {
            glyphIndex = this.charMap[(2 + this.charMap[1])];
        } else {
            int min = 2;
            int max = 2 + this.charMap[1];
            // Example with N=4 and characters in slots 2 to 5: min 2, max 6 and midpoint 4; a
            // larger target moves min to 4, which gives midpoint 5.
            int currentIndex = (min + max) >> 1;
            glyphIndex = 0;// NoGlyph
            while (currentIndex != min) {
                if (this.charMap[currentIndex] > character) {
                    max = currentIndex;
                } else {
                    if (this.charMap[currentIndex] >= character) {
                        glyphIndex = this.charMap[(currentIndex + this.charMap[1])];
                        break;
                    }
                    min = currentIndex;
                }
                currentIndex = (min + max) >> 1;
            }
        }
        return glyphIndex;
    }

    public int charAdvance(char character) {
        this.glyphSet.computeBounds(metrics, findGlyph(character));
        // The advance is kept statically so that measure can store it beside the glyphIndex that
        // findGlyph just set.
        advance = metrics[2];
        return advance;
    }

    public int measure(String text) {
        int width = 0;
        int i = 0;
        int length = text.length();
        writeIndex = 0;
        // Longer strings need a bigger buffer, two shorts for each character.
        if (length > 32) {
            glyphData = new short[length << 1];
        }
        while (i < length) {
            width += charAdvance(text.charAt(i));
            glyphData[writeIndex++] = (short) glyphIndex;
            glyphData[writeIndex++] = (short) advance;
            i++;
        }
        return width;
    }

    public int getHeight() {
        return this.height;
    }

    public void draw(String text, Graphics screen, int x, int y, int anchor) {
        int width = measure(text);
        int readIndex = 0;
        // Bits 1, 8, 2 and 32 are the Graphics HCENTER, RIGHT, VCENTER and BOTTOM anchors; with
        // none of them set, x and y are used as the left and top.
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 2) != 0) {
            y -= this.height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= this.height;
        }

        int length = text.length();
        // Reads the pairs written by measure above, so no glyph lookups happen while drawing.
        for (int i = 0; i < length; i++) {
            this.glyphSet.drawSequence(screen, glyphData[readIndex++], x, y, false);
            x += glyphData[readIndex++];
        }
    }

    // Writes (start, length) pairs of the wrapped lines into indexData and returns the number of lines
    public static int wrapIndices(Font font, int width, char separator, char[] text, int start, int count, char[] indexData,
                                  int indexOffset) {
        int x = 0;
        // Pairs are written from index indexOffset onward, so indexData needs room past that offset.
        int ii = indexOffset;
        int end = count + start;
        char character;
        int charWidth;
        indexData[ii] = (char) start;
        ii++;
        while (start < end) {
            character = text[start];
            if (character == separator) {
                // The separator ends the current line; the separator itself is excluded from both lines.
                indexData[ii] = (char) (start - indexData[ii - 1]);
                ii++;
                start++;
                if (start < end) {
                    indexData[ii] = (char) start;
                    ii++;
                    x = 0;
                }
            } else {
                charWidth = font.charWidth(character);
                x += charWidth;
                // The overflowing character begins the next line, and its width becomes that
                // line's running width.
                if (x > width) {
                    indexData[ii] = (char) (start - indexData[ii - 1]);
                    ii++;
                    indexData[ii] = (char) start;
                    ii++;
                    x = charWidth;
                    start++;
                } else {
                    start++;
                }
            }
        }
        // An odd count means the last line has a start but no length, so it runs to end. For
        // "ab|c" with separator '|', the entries are 0, 2, 3 and then 1.
        if ((ii - indexOffset & 1) != 0) {
            indexData[ii] = (char) (end - indexData[ii - 1]);
            ii++;
        }
        // For example, 6 entries after indexOffset gives 3 lines.
        return ii - indexOffset >> 1;
    }
}
