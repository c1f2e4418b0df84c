import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads a sprite file of regions, cells and animations, and draws the current frame of animation 0
 * only.
 */
public final class VideoPlayer {

	/**
	 * The row is a part's own transform and the column the animation's draw mode; the value is the
	 * combined drawRegion transform. Row 0 is identity and the diagonal is 0, so TRANSFORMS[2][3]
	 * is 1.
	 */
	private static int[][] TRANSFORMS;

	private int[][] animations;

	private int animationCount;

	private int[][] cells;

	private int cellCount;

	private int[][] regions;

	private int regionCount;

	private int frameIndex;

	private Image sheet;

	private boolean loaded;

	static {
		int[][] catArrayArray = new int[8][];
		int[] cat0 = new int[8];

		cat0[1] = 1;

		cat0[2] = 2;

		cat0[3] = 3;

		cat0[4] = 4;

		cat0[5] = 5;

		cat0[6] = 6;

		cat0[7] = 7;
		catArrayArray[0] = cat0;
		int[] cat1 = new int[8];

		cat1[0] = 1;

		cat1[2] = 3;

		cat1[3] = 2;

		cat1[4] = 5;

		cat1[5] = 4;

		cat1[6] = 7;

		cat1[7] = 6;
		catArrayArray[1] = cat1;
		int[] cat2 = new int[8];

		cat2[0] = 2;

		cat2[1] = 3;

		cat2[3] = 1;

		cat2[4] = 6;

		cat2[5] = 7;

		cat2[6] = 4;

		cat2[7] = 5;
		catArrayArray[2] = cat2;
		int[] cat3 = new int[8];

		cat3[0] = 3;

		cat3[1] = 2;

		cat3[2] = 1;

		cat3[4] = 7;

		cat3[5] = 6;

		cat3[6] = 5;

		cat3[7] = 4;
		catArrayArray[3] = cat3;
		int[] cat4 = new int[8];

		cat4[0] = 4;

		cat4[1] = 6;

		cat4[2] = 5;

		cat4[3] = 7;

		cat4[5] = 2;

		cat4[6] = 1;

		cat4[7] = 3;
		catArrayArray[4] = cat4;
		int[] cat5 = new int[8];

		cat5[0] = 5;

		cat5[1] = 7;

		cat5[2] = 4;

		cat5[3] = 6;

		cat5[4] = 1;

		cat5[5] = 3;

		cat5[7] = 2;
		catArrayArray[5] = cat5;
		int[] cat6 = new int[8];

		cat6[0] = 6;

		cat6[1] = 4;

		cat6[2] = 7;

		cat6[3] = 5;

		cat6[4] = 2;

		cat6[6] = 3;

		cat6[7] = 1;
		catArrayArray[6] = cat6;
		int[] cat7 = new int[8];

		cat7[0] = 7;

		cat7[1] = 5;

		cat7[2] = 6;

		cat7[3] = 4;

		cat7[4] = 3;

		cat7[5] = 1;

		cat7[6] = 2;
		catArrayArray[7] = cat7;
		TRANSFORMS = catArrayArray;

		int[][] transformArrayArray = new int[8][];
		transformArrayArray[0] = new int[] { 6, 5, 2, 1 };
		int[] transformRow1 = new int[4];
		transformRow1[0] = 7;
		transformRow1[1] = 4;
		transformRow1[2] = 3;
		transformArrayArray[1] = transformRow1;
		int[] transformRow2 = new int[4];
		transformRow2[0] = 4;
		transformRow2[1] = 7;
		transformRow2[3] = 3;
		transformArrayArray[2] = transformRow2;
		transformArrayArray[3] = new int[] { 5, 6, 1, 2 };
		transformArrayArray[4] = new int[] { 1, 2, 5, 6 };
		int[] transformRow5 = new int[4];
		transformRow5[1] = 3;
		transformRow5[2] = 4;
		transformRow5[3] = 7;
		transformArrayArray[5] = transformRow5;
		int[] transformRow6 = new int[4];
		transformRow6[0] = 3;
		transformRow6[2] = 7;
		transformRow6[3] = 4;
		transformArrayArray[6] = transformRow6;
		transformArrayArray[7] = new int[] { 2, 1, 6, 5 };
	}

	public VideoPlayer(String path, Image image) {
		load(path, image);
	}

	/**
	 * Layout: int magic, version byte 33, order byte 1, then regions, cells and animations. Any
	 * failure, including a null image, leaves loaded false so paint draws nothing.
	 */
	private void load(String path, Image image) {
		InputStream resource = null;
		try {
			resource = getClass().getResourceAsStream(
					path);
			DataInputStream in = new DataInputStream(resource);
			// header magic "SPRX"
			if (in.readInt() != 1397772888)
				throw new Exception("invalid SpriteX format\n");

			if (in.readByte() != 33)
				throw new Exception("version no matching\n");

			if (in.readByte() != 1)
				throw new Exception("byte sequence error\n");

			regionCount = in.readInt();
			regions = new int[regionCount][4];

			for (int j = 0; j < regionCount; j++) {
				regions[j][0] = in.readInt();

				regions[j][1] = in.readInt();

				regions[j][2] = in.readInt();

				regions[j][3] = in.readInt();
			}

			cellCount = in.readInt();
			cells = new int[cellCount][];

			for (int j = 0; j < cellCount; j++) {
				int partCount = in.readInt();
				int rectCount = in.readInt();
				int pointCount = in.readInt();
				// Cell layout: size, then part, rect and point counts, then four ints, then 4 ints
				// per part and per rect and 2 per point. 2 parts, 1 rect and 3 points give 26.
				int size = 8 + (partCount << 2) + (rectCount << 2) + (pointCount << 1);
				cells[j] = new int[size];
				cells[j][0] = size;
				cells[j][1] = partCount;
				cells[j][2] = rectCount;
				cells[j][3] = pointCount;

				cells[j][4] = in.readInt();

				cells[j][5] = in.readInt();

				cells[j][6] = in.readInt();

				cells[j][7] = in.readInt();

				int offset = 8;

				// Each part is a region index, x and y offsets from the anchor point, and a
				// transform, as paint reads them.
				for (int p = 0; p < partCount; p++) {
					cells[j][offset + 0] = in.readInt();

					cells[j][offset + 1] = in.readInt();

					cells[j][(offset + 2)] = in.readInt();

					cells[j][(offset + 3)] = in.readInt();

					offset += 4;
				}

				for (int p = 0; p < rectCount; p++) {
					cells[j][offset + 0] = in.readInt();

					cells[j][offset + 1] = in.readInt();

					cells[j][(offset + 2)] = in.readInt();

					cells[j][(offset + 3)] = in.readInt();

					offset += 4;
				}

				for (int p = 0; p < pointCount; p++) {
					cells[j][offset + 0] = in.readInt();

					cells[j][offset + 1] = in.readInt();

					offset += 2;
				}
			}

			animationCount = in.readInt();
			animations = new int[animationCount][];

			for (int j = 0; j < animationCount; j++) {
				int frameTotal = in.readInt();
				byte mode;
				int size;
				// Mode 1 stores two ints per frame with the cell index first, so 5 frames give
				// size 14; otherwise they give 9.
				if ((mode = in.readByte()) == 1) {
					size = 4 + (frameTotal << 1);
				} else {
					size = frameTotal + 4;
				}

				animations[j] = new int[size];
				animations[j][0] = size;

				animations[j][1] = frameTotal;

				animations[j][2] = mode;

				// Slot 3 is the draw mode that paint uses as a TRANSFORMS column, so it must be
				// 0..7.
				animations[j][3] = in.readInt();

				int offset = 4;

				if (mode == 1) {
					for (int f = 0; f < frameTotal; f++) {
						animations[j][offset] = in.readInt();

						animations[j][(offset + 1)] = in.readInt();

						offset += 2;
					}
				} else {
					for (int f = 0; f < frameTotal; f++) {
						animations[j][offset] = in.readInt();

						offset++;
					}
				}
			}
			if (image == null)
				throw new NullPointerException();
			sheet = image;
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				resource.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Wraps to 0 after the last frame and returns true on reaching it; with 3 frames the results
	 * go 1 false, 2 true, 0 false. Needs at least one frame.
	 */
	public final boolean advance() {
		frameIndex = ((frameIndex + 1) % frameCount());
		if (frameIndex == frameCount() - 1) {
			return true;
		}
		return false;
	}

	final boolean isLastFrame() {
		if (frameIndex == frameCount() - 1) {
			return true;
		}
		return false;
	}

	private int currentCell() {
		if (animations[0][2] == 1) {
			return animations[0][4 + (frameIndex << 1)];
		}

		return animations[0][4 + frameIndex];

	}

	private int frameCount() {
		return animations[0][1];
	}

	/**
	 * Edges are inclusive, so rectangles that only touch still count; parts outside the clip are
	 * skipped.
	 */
	private static boolean overlaps(int x1, int y1, int width1, int height1,
			int x2, int y2, int width2, int height2) {
		if ((y2 + height2 >= y1) && (y2 <= y1 + height1)
				&& (x2 + width2 >= x1) && (x2 <= x1 + width1)) {
			return true;
		}
		return false;
	}

	// parts are placed around the fixed point (144, 191); x and y are not used
	public final void paint(Graphics graphics, int x, int y) {
		if (graphics == null)
			throw new NullPointerException();
		if (!this.loaded)
			return;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int mode = 0;
		if ((mode = animations[0][3]) == 0) {
			int[] cell = cells[currentCell()];
			int partCount = cell[1];
			int offset = 8;
			for (int p = 0; p < partCount; p++) {
				int region = cell[offset + 0];
				int destX = cell[offset + 1] + 144;
				int destY = cell[offset + 2] + 191;
				int transform = cell[offset + 3];
				int srcX = regions[region][0];
				int srcY = regions[region][1];
				int srcW = regions[region][2];
				int srcH = regions[region][3];

				if (overlaps(destX, destY, srcW, srcH, clipX, clipY, clipWidth, clipHeight))
					drawPart(graphics, sheet, srcX, srcY, srcW, srcH, transform, destX, destY,
							20);
				offset += 4;
			}
		} else {
			int cellIndex = currentCell();
			int partCount = cells[cellIndex][1];
			int offset = 8;
			for (int p = 0; p < partCount; p++) {
				int region = cells[cellIndex][offset + 0];
				int destX = cells[cellIndex][offset + 1] + 144;
				int destY = cells[cellIndex][offset + 2] + 191;
				int transform = cells[cellIndex][offset + 3];

				int srcX = regions[region][0];
				int srcY = regions[region][1];
				int srcW = regions[region][2];
				int srcH = regions[region][3];

				// Offsets from (144, 191) are mirrored or swapped by mode. In mode 2, a part at x
				// offset -10 with width 30 moves from 134..164 to 124..154.
				int offsetX = 144 - destX;
				int offsetY = 191 - destY;

				int combined = TRANSFORMS[transform][mode];
				switch (mode) {
				case 1:
					destY = 191 - (srcH - offsetY);
					break;
				case 2:
					destX = 144 - (srcW - offsetX);
					break;
				case 3:
					destX = 144 - (srcW - offsetX);
					destY = 191 - (srcH - offsetY);
					break;
				case 4:
					destX = 144 - offsetY;
					destY = 191 - offsetX;
					break;
				case 5:
					destX = 144 - (srcH - offsetY);
					destY = 191 - offsetX;
					break;
				case 6:
					destX = 144 - offsetY;
					destY = 191 - (srcW - offsetX);
					break;
				case 7:
					destX = 144 - (srcH - offsetY);
					destY = 191 - (srcW - offsetX);
					break;
				default:
					break;
				}

				if (overlaps(destX, destY, srcW, srcH, clipX, clipY, clipWidth, clipHeight))
					drawPart(graphics, sheet, srcX, srcY, srcW, srcH, combined, destX, destY,
							20);
				offset += 4;
			}
		}
	}

	private static void drawPart(Graphics g, Image image, int srcX, int srcY,
			int srcW, int srcH, int transform, int destX, int destY, int anchor) {
		g.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY,
				20);
	}
}
