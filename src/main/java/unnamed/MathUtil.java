/*
 * Big-endian int packing, bit tests, rectangle tests and fixed-point trigonometry, all kept in
 * static members. Rectangles here are arrays of left, top, right and bottom. The trig methods need
 * load to run first: it sets the table size and shifts and fills both tables, and sinScaled,
 * cosScaled and atanScaled all read that state. A full turn is 4 * tableLength angle units.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class MathUtil {
    /**
     * tableLength is one quarter turn in angle units, so with tableBits 8 a quarter turn is 256
     * and a full turn is 1024.
     */
    public static int tableBits;
    public static int outputShift;
    public static int inputShift;
    public static int tableLength;
    static short sinTable[];
    static short tanTable[];
    static Random rand = new Random();

    public static int[] readBits(DataInputStream dataInputStream, int bitCount)
        throws IOException
    {
        int[] words;
        int index;

        // Rounds up to whole 32-bit words: 32 bits need 1 word and 33 bits need 2.
        words = new int[(bitCount >> 5) + ((bitCount & 31) != 0 ? 1 : 0)];

        index = 0;
        while (index < words.length)
        {
            words[index] = dataInputStream.readInt();
            index++;
        }

        return words;
    }

    public static boolean testBit(int[] words, int bit)
    {
        // Bit 37 is in word 1 under mask 1 << 5.
        return (words[bit >> 5] & 1<<(bit & 31)) != 0;
    }

    static int readInt(byte[] byteArray, int offset)
    {
        // Joins four bytes big-endian, first byte highest, the same order writeInt stores.
        return ((byteArray[offset++] & 255) << 24
                | (byteArray[offset++] & 255) << 16
                | (byteArray[offset++] & 255) << 8 | byteArray[offset++] & 255);
    }

    static void writeInt(byte[] byteArray, int offset, int value)
    {
        byteArray[offset++] = (byte)(255 & value >> 24);
        byteArray[offset++] = (byte)(255 & value >> 16);
        byteArray[offset++] = (byte)(255 & value >> 8);
        byteArray[offset++] = (byte)(255 & value);
    }

    static int wrapIndexRange(int i, int lo, int hi)
    {
        // Wraps by one step: with lo 2 and hi 5, the value 5 becomes 2 and 1 becomes 4.
        if (i >= hi)
            i = lo;
        else if (i < lo)
            i = hi - 1;  // 环绕到上界
        return i;
    }

    static int wrapIndex(int i, int size)
    {
        if(i >= size)
        {
            i = 0;
        } else
        {
            if(i < 0)
                i = size - 1;
        }
        return i;
    }

    static boolean rectsIntersect(short a1[], short a2[])
    {
        // The comparisons are strict, so rectangles that only touch at an edge do not intersect,
        // and a rectangle of zero width never does.
        return a1[0] != a1[2] && a2[0] != a2[2] && a1[0] < a2[2] && a1[2] > a2[0] && a1[1] < a2[3] && a1[3] > a2[1];
    }

    static boolean rectsOverlap(short a1[], short a2[])
    {
        boolean bOverlap = false;

        if (a1[0] != a1[2] && a2[0] != a2[2] && a1[0] != a1[2] && a2[0] != a2[2] && a1[0] < a2[2] && a1[2] > a2[0] && a1[1] < a2[3] && a1[3] > a2[1]) {
            bOverlap = true;
        }

        return bOverlap;
    }

    static void unionRect(int[] rect, int other[])
    {
        // A rectangle whose left exceeds its right counts as empty, so the other one is copied in
        // whole; Sprite.computeBounds starts with left 0 and right -1 to use this.
        if (rect[0] > rect[2]) {
            System.arraycopy(other, 0, rect, 0, 4);
        } else {
            rect[0] = rect[0] < other[0] ? rect[0] : other[0];
            rect[1] = rect[1] < other[1] ? rect[1] : other[1];
            rect[2] = rect[2] > other[2] ? rect[2] : other[2];
            rect[3] = rect[3] > other[3] ? rect[3] : other[3];
        }
    }

    static void alignRect(short rect[], int mask, boolean grow)
    {
        if (grow)
        {
            // Grow pushes the edges outward to multiples of mask + 1: with mask 7, a left of 13
            // becomes 8 and a right of 13 becomes 16. Shrink moves both edges inward instead.
            rect[0] -= rect[0] & mask;
            rect[1] -= rect[1] & mask;
            rect[2] = (short)(rect[2] + mask & ~mask);
            rect[3] = (short)(rect[3] + mask & ~mask);
        } else
        {
            rect[2] -= rect[2] & mask;
            rect[3] -= rect[3] & mask;
            rect[0] = (short)(rect[0] + mask & ~mask);
            rect[1] = (short)(rect[1] + mask & ~mask);
        }
    }

    static boolean pointInRect(short a1[], int x, int y)
    {
        // Every edge is inclusive, so a point on the border counts as inside.
        return a1[0] <= x && a1[2] >= x && a1[1] <= y && a1[3] >= y;
    }

    static boolean pointInRectAt(short a1[], int i, int x, int y)
    {
        // Reads the four edges starting at index i, so one flat array can hold many rectangles;
        // GameCanvas.hitRegion steps through its array six at a time.
        return a1[i] <= x && a1[i + 2] >= x && a1[i + 1] <= y && a1[i + 3] >= y;
    }

    static boolean rectContains(int left, int top, int right, int bottom, int x, int y)
    {
        boolean inside = false;
        if (left <= x && right >= x && top <= y && bottom >= y)
            inside = true;
        return inside;
    }

    // Approximates sqrt(i*i + j*j) as max + 3/8 * min.
    static int approxHypot(int i, int j){
        if (i < 0)
            i = -i;
        if (j < 0)
            j = -j;
        int sum;
        if (i > j)
        {
            sum = i + j;
            i = sum - i;
        } else
        {
            sum = i + j;
        }
        // Worked example: for 30 and 40, sum is 70 and min is 30, so 70 - 15 - 7 + 3 = 51.
        return sum - (i >> 1) - (i >> 2) + (i >> 3);
    }

    public static void load(DataInputStream input) throws IOException
    {
        tableBits = input.readByte() & 255;
        outputShift = input.readByte() & 255;
        inputShift = input.readByte() & 255;
        tableLength = 1 << tableBits;
        // Each table has one extra entry, so index tableLength is valid; cosScaled reads it when
        // the reduced angle is 0.
        sinTable = new short[tableLength + 1];
        tanTable = new short[tableLength + 1];
    
        int i = 0;
        while (i < sinTable.length) {
        	// The stream interleaves the two tables, one sine short and then one tangent short per
        	// index.
        	sinTable[i] = input.readShort();
            tanTable[i] = input.readShort();
            ++i;
        }
    }

    static int sinScaled(int value, int angle)
    {
        // Adds only one full turn, so the quadrant code below expects an angle from 0 up to 4 *
        // tableLength - 1. Example with tableLength 256: angle 300 is quadrant 1, its low bits
        // give 44, and the odd quadrant mirrors that to 256 - 44 = 212.
        if (angle < 0)
            angle += tableLength << 2;
        int quadrant = angle >> tableBits;
        angle &= tableLength - 1;
        if ((quadrant & 1) != 0)
            angle = tableLength - angle;
        if (quadrant >= 2)
            value = -value;
        return (value * sinTable[angle]) >> outputShift;
    }

    static int cosScaled(int value, int angle)
    {
        if (angle < 0)
            angle += tableLength << 2;
        int quadrant = angle >> tableBits;
        angle &= tableLength - 1;
        if ((quadrant & 1) != 0)
            angle = tableLength - angle;
        if ((quadrant == 1) || (quadrant == 2))
            value = -value;
        // Cosine is the sine of the quarter-turn complement; the sign is negated in quadrants 1
        // and 2.
        return (value * sinTable[tableLength - angle]) >> outputShift;
    }

    static int atanScaled(int x, int y, boolean fullCircle)
    {
        int lo, hi;
        int ratio, mid;
        if (x == 0)
        {
            if (y == 0)
                return 0;
            if ((y > 0) || !fullCircle)
                return tableLength;
            else
                return tableLength * 3;
        }
        // The ratio is |y/x| scaled up by inputShift bits, so it can be compared directly with
        // tanTable entries.
        ratio = (y << inputShift) / x;
        if (ratio < 0)
            ratio = -ratio;
        lo = 0;
        hi = tableLength;
        mid = tableLength >> 1;
        // binary search in the tangent table
        do
        {
            // The search stops once lo and hi are adjacent and mid falls back onto lo.
            if (mid == lo)
                break;
            short tanValue = tanTable[mid];
            if (tanValue > ratio)
                hi = mid;
            else
            if (tanValue < ratio)
                lo = mid;
            else
            {
                // An exact match is the answer, which the pick below takes from lo.
                lo = mid;
                break;
            }
            mid = (lo + hi) >> 1;
        } while (true);
        // Picks whichever of hi and lo has a tangent closer to the ratio, giving a first-quadrant
        // angle from 0 to tableLength.
        ratio = (tanTable[hi] - ratio) < (ratio - tanTable[mid]) ? hi : lo;
        if (fullCircle)
        {
            // Mirrors the angle by signs: x < 0 with y >= 0 gives 2L - r, x < 0 with y < 0 gives
            // 2L + r, and x > 0 with y < 0 gives 4L - r, where L is tableLength.
            if (x < 0)
                if (y >= 0)
                    ratio = (tableLength << 1) - ratio;
                else
                    ratio += tableLength << 1;
            else
            if (y < 0)
                ratio = (tableLength << 2) - ratio;
        }
        return ratio;
    }

    static int randomRange(int lo, int hi)
    {
        // The result is inclusive on both ends and needs hi >= lo. The remainder is taken before
        // Math.abs, because the absolute value of Integer.MIN_VALUE stays negative.
        return Math.abs(rand.nextInt() % (hi - lo + 1)) + lo;
    }
}
