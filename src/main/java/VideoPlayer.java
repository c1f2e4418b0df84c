/*
 * Parses a sprite resource into three tables and draws frames of its first animation onto a
 * Graphics. load reads, in order, source regions on the sheet image, cells that each list parts
 * (region, offset, transform) followed by rects and points, and animations that each list cell
 * indices per frame. loaded turns true only after every table is read and an image is given.
 * advance and isLastFrame step and test frameIndex, which currentCell uses to pick the cell of
 * animation 0 for paint. paint places each part relative to the point (144, 191), remapping it by
 * the animation's mode and combining transforms through TRANSFORMS.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoPlayer {

	/**
	 * Indexed as [part transform][animation mode], both 0 to 7; it gives the transform passed to
	 * drawRegion when paint uses a nonzero mode. Row 0 holds each column's own index, so a part
	 * with transform 0 takes the mode value unchanged.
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
		int[][] table = new int[8][];
		int[] row0 = new int[8];

		row0[1] = 1;

		row0[2] = 2;

		row0[3] = 3;

		row0[4] = 4;

		row0[5] = 5;

		row0[6] = 6;

		row0[7] = 7;
		table[0] = row0;
		int[] row1 = new int[8];

		row1[0] = 1;

		row1[2] = 3;

		row1[3] = 2;

		row1[4] = 5;

		row1[5] = 4;

		row1[6] = 7;

		row1[7] = 6;
		table[1] = row1;
		int[] row2 = new int[8];

		row2[0] = 2;

		row2[1] = 3;

		row2[3] = 1;

		row2[4] = 6;

		row2[5] = 7;

		row2[6] = 4;

		row2[7] = 5;
		table[2] = row2;
		int[] row3 = new int[8];

		row3[0] = 3;

		row3[1] = 2;

		row3[2] = 1;

		row3[4] = 7;

		row3[5] = 6;

		row3[6] = 5;

		row3[7] = 4;
		table[3] = row3;
		int[] row4 = new int[8];

		row4[0] = 4;

		row4[1] = 6;

		row4[2] = 5;

		row4[3] = 7;

		row4[5] = 2;

		row4[6] = 1;

		row4[7] = 3;
		table[4] = row4;
		int[] row5 = new int[8];

		row5[0] = 5;

		row5[1] = 7;

		row5[2] = 4;

		row5[3] = 6;

		row5[4] = 1;

		row5[5] = 3;

		row5[7] = 2;
		table[5] = row5;
		int[] row6 = new int[8];

		row6[0] = 6;

		row6[1] = 4;

		row6[2] = 7;

		row6[3] = 5;

		row6[4] = 2;

		row6[6] = 3;

		row6[7] = 1;
		table[6] = row6;
		int[] row7 = new int[8];

		row7[0] = 7;

		row7[1] = 5;

		row7[2] = 6;

		row7[3] = 4;

		row7[4] = 3;

		row7[5] = 1;

		row7[6] = 2;
		table[7] = row7;
		TRANSFORMS = table;
	}

	public VideoPlayer(String path, Image image) {
		load(path, image);
	}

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

			// Each region is four ints, which paint reads as source x, y, width and height on the
			// sheet.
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
				// Cell layout is eight header slots (size, three counts, four more ints), then 4
				// ints per part, 4 per rect and 2 per point. For example, 2 parts, 1 rect and 3
				// points give 8 + 8 + 4 + 6 = 26.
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

				// Parts are stored first, so paint can walk them from offset 8 using only the part
				// count.
				int offset = 8;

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
				// Mode 1 stores two ints per frame and any other mode one; currentCell reads the
				// first int of each pair as the cell index. For example, 3 frames in mode 1 give 4
				// + 6 = 10 slots.
				if ((mode = in.readByte()) == 1) {
					size = 4 + (frameTotal << 1);
				} else {
					size = frameTotal + 4;
				}

				animations[j] = new int[size];
				animations[j][0] = size;

				animations[j][1] = frameTotal;

				animations[j][2] = mode;

				// Slot 3 is the value paint uses to choose how parts are remapped; slot 2 only
				// sets the frame stride.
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
			// The image is checked only after parsing, so a null image still ends in the catch and
			// leaves loaded false.
			if (image == null)
				throw new NullPointerException();
			sheet = image;
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close failures are ignored, including the null resource left when the path is not
			// found.
			try {
				resource.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Steps frameIndex forward with wraparound and reports whether it landed on the last frame;
	 * with 4 frames, calls move it to 1, 2, 3 (true), then 0. A frame count of zero makes the
	 * modulo throw ArithmeticException.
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

	/**
	 * Only animation 0 is ever consulted, and its slot 2 storage mode sets the stride between
	 * frames.
	 */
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
	 * Edges are inclusive, so rectangles that only touch count as overlapping: x1 = 0 with width
	 * 10 and x2 = 10 passes.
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
		// The clip rectangle lets paint skip parts that fall wholly outside it.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int mode = 0;
		// Mode 0 draws each part at its stored offset with its own transform.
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

				// These are the part's distances from the fixed point, which are the stored
				// offsets negated.
				int offsetX = 144 - destX;
				int offsetY = 191 - destY;

				int combined = TRANSFORMS[transform][mode];
				// Each case recomputes the top-left corner so the part's span is remapped around
				// (144, 191). With mode 2, a part at destX 134 with srcW 30 gives offsetX 10 and
				// destX 144 - 20 = 124, so the span 134..164 becomes 124..154, its mirror about x
				// = 144. Modes 4 to 7 swap the axes, taking x from the y offset and y from the x
				// offset.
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

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT, so destX and destY mark the top-left corner of
	 * the drawn region.
	 */
	private static void drawPart(Graphics g, Image image, int srcX, int srcY,
			int srcW, int srcH, int transform, int destX, int destY, int anchor) {
		g.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY,
				20);
	}
}
