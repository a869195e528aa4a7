/*
 * Loads a sprite definition from a stream and draws it from the image
 * BattleScreen.images[imageIndex]. Source regions hold 4 unsigned bytes each (x, y, width,
 * height), and a frame is a list of pieces that place regions at signed offsets. A sequence's byte
 * 1 picks the frame to draw. The static buffers are shared by every instance, and drawAligned and
 * computeBounds overwrite them on each call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	int imageIndex;
	byte regions[];
	int frameCount;
	byte frames[][];
	byte anchors[];
	int sequenceCount;
	byte sequences[][];
	short motions[];
	protected static int bbBuf[] = new int[32];
	protected static int workRect[] = new int[4];
	protected static int asBuf[] = new int[6];
	protected static int bufRect[] = new int[4];
	protected static int rectOffsetBuf[] = new int[4];

	public void load(DataInputStream dataInputStream) throws IOException {
		imageIndex = dataInputStream.readShort();

		// Each count in the stream is multiplied by the record size: 4 bytes per region, 4 bytes
		// per frame piece plus a 2-byte frame header, and 4 shorts per motion.
		regions = new byte[dataInputStream.readShort() << 2];
		dataInputStream.readFully(regions);

		frameCount = dataInputStream.readShort();
		frames = new byte[frameCount][];

		for (int jj = 0; jj < frameCount; jj++) {
			int size = ((dataInputStream.readByte() & 255) << 2) + 2;

			frames[jj] = new byte[size];
			dataInputStream.readFully(frames[jj]);
		}

		anchors = new byte[(dataInputStream.readByte() & 255) << 2];
		dataInputStream.readFully(anchors);

		sequenceCount = dataInputStream.readShort();
		sequences = new byte[sequenceCount][];
		for (int jj = 0; jj < sequenceCount; jj++) {
			// A sequence has 1 header byte and 2 bytes per entry. drawSequence draws only byte 1, the
			// first entry; SpriteAnimator plays every entry.
			int size = ((dataInputStream.readByte() & 255) << 1) + 1;
			sequences[jj] = new byte[size];
			dataInputStream.readFully(sequences[jj]);
		}

		motions = new short[(dataInputStream.readByte() & 255) << 2];
		for (int jj = 0; jj < motions.length; jj++)
			motions[jj] = dataInputStream.readShort();
	}

	public void drawFrame(Graphics graphics, int frameIndex, int offX, int offY,
			boolean flip) {
		Image image = BattleScreen.images[imageIndex];
		byte frame[] = frames[frameIndex];
		int len = frame.length;
		for (int jj = 2; jj < len; jj += 4) {
			// Pieces store the tile index little-endian; its top two bits are flip flags and the
			// low 14 bits are the region index.
			int tile =
				((frame[jj] & 255) | ((frame[jj + 1] & 255) << 8));
			int transform = 0;
			// In MIDP drawRegion terms, bit 15 sets TRANS_MIRROR (2) and bit 14 sets
			// TRANS_MIRROR_ROT180 (1), which flips vertically; both together make 3, TRANS_ROT180.
			if ((tile & 32768) != 0)
				transform |= 2;
			if ((tile & 16384) != 0)
				transform |= 1;
			tile &= 0x3FFF;
			tile <<= 2;
			int srcX = regions[tile] & 255;
			int srcY = regions[tile + 1] & 255;
			int srcW = regions[tile + 2] & 255;
			int srcH = regions[tile + 3] & 255;
			int dx = frame[jj + 2];
			byte dy = frame[jj + 3];
			if (flip)
			{
				// Mirrors the piece about offX: with dx 5 and width 10 the piece spans -15 to -5
				// instead of 5 to 15.
				transform ^= 2;
				dx = -dx - srcW;
			}
			// Anchor 20 is TOP | LEFT, so dx and dy place the piece's top-left corner.
			graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, dx + offX,
					dy + offY, 20);
		}
	}

	public void drawSequence(Graphics graphics, int sequence, int x, int y,
			boolean flip) {
		int frameIndex = sequences[sequence][1] & 255;
		drawFrame(graphics, frameIndex, x, y, flip);
	}

	protected void computeBounds(int bounds[], int sequence) {
		if (sequence == -1) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
		} else {
			bounds[0] = 0;
			// A left of 0 with a right of -1 marks the box empty, so the first unionRect call
			// copies the first piece whole. Flip bits are not applied here.
			bounds[2] = -1;
			int frameIndex = sequences[sequence][1] & 255;
			byte frame[] = frames[frameIndex];
			int len = frame.length;
			for (int j = 2; j < len; j += 4) {
				int regionOffset =
					((frame[j] & 255) | ((frame[j + 1] & 255) << 8));
				regionOffset &= 0x3FFF;
				regionOffset <<= 2;
				rectOffsetBuf[0] = frame[j + 2];
				rectOffsetBuf[1] = frame[j + 3];
				rectOffsetBuf[2] = (regions[regionOffset + 2] & 255)
					+ rectOffsetBuf[0];
				rectOffsetBuf[3] = (regions[regionOffset + 3] & 255)
					+ rectOffsetBuf[1];
				MathUtil.unionRect(bounds, rectOffsetBuf);
			}

			// Turns right and bottom into width and height, so the result reads x, y, width,
			// height.
			bounds[2] -= bounds[0];
			bounds[3] -= bounds[1];
		}
	}

	public void drawAligned(Graphics graphics, int sequence,
			int rect[], int alignment, int outRect[]) {
		computeBounds(bbBuf, sequence);
		// rect holds 6 ints: x, y, width and height of the target area, then the content size
		// filled in here from the bounds.
		rect[4] = bbBuf[2];
		rect[5] = bbBuf[3];
		alignRect(rect, workRect, alignment);
		// Subtracting the bounds origin makes the sequence's bounding box, not its origin, land at
		// the aligned point; outRect receives this draw origin and the content size.
		workRect[0] -= bbBuf[0];
		workRect[1] -= bbBuf[1];
		drawSequence(graphics, sequence, workRect[0], workRect[1], false);
		if (outRect != null)
			System.arraycopy(workRect, 0, outRect, 0, 4);
	}

	public static void alignRect(int[] input, int[] output, int alignment) {
		System.arraycopy(input, 0, output, 0, 4);

		// A content size of zero or below leaves the target's own width or height in place.
		if (input[4] > 0) {
			output[2] = input[4];
		}

		if (input[5] > 0) {
			output[3] = input[5];
		}

		// Alignment bits match the Graphics constants: 1 centres and 8 right-aligns horizontally,
		// while 2 centres and 32 bottom-aligns vertically. Example: x 10, width 100, content 40
		// and bit 1 give x = 10 + 30 = 40.
		if ((alignment & 1) != 0) {
			output[0] += input[2] - output[2] >> 1;
		}
		else if ((alignment & 8) != 0) {
			output[0] += input[2] - output[2];
		}

		if ((alignment & 2) != 0) {
			output[1] += input[3] - output[3] >> 1;
		}
		else if ((alignment & 32) != 0) {
			output[1] += input[3] - output[3];
		}
	}
}
