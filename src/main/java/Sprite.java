/*
 * Loads and plays a layered sprite from a binary stream: an atlas of source rectangles in one
 * Image, layers built from positioned parts plus hit boxes, and sequences listing layer indices.
 * load must run and image be set before draw. advance steps the current sequence every fifth call
 * and raises dirty when a non-looping one ends, and setSequence clears it. getPartBox and checkHit
 * place the current layer's hit boxes at x and y.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * sequenceFrames yields a layer index, and a layer's partIds index the frameX to frameHeight
 * rectangles.
 */
public final class Sprite {
	private short frameCount = 0;

	private short layerCount = 0;

	private short itemCount = 0;

	private short[] frameX = null;

	private short[] frameY = null;

	private short[] frameWidth = null;

	private short[] frameHeight = null;

	private short[] partCount = null;

	private short[][] partIds = null;

	private short[][] partOffsetX = null;

	private short[][] partOffsetY = null;

	private byte[][] partFlags = null;

	private short[] boxCounts = null;

	private short[][] boxX = null;

	private short[][] boxY = null;

	private short[][] boxWidth = null;

	private short[][] boxHeight = null;

	private short[] sequenceLengths = null;

	private short[] sequenceSpeeds = null;

	private boolean[] sequenceLoops = null;

	private byte[][] sequenceFrames = null;

	private byte currentSequence = 0;

	/**
	 * Playback position kept per sequence, though only the current one moves.
	 */
	private byte[] frameIndex = null;

	private short tick = 0;

	Image image = null;

	short x = 0;

	short y = 0;

	/**
	 * True after load and once a non-looping sequence has ended.
	 */
	boolean dirty = true;

	/**
	 * Each section follows 4 skipped bytes and counts are unsigned bytes. A layer holds at most
	 * 128 parts and 7 boxes and a sequence at most 50 frames, the array sizes. Any exception ends
	 * reading at that point.
	 */
	public final void load(InputStream stream) {
		DataInputStream in = new DataInputStream(stream);

		try {
			in.skip(4L);
			this.frameCount = (short) (in.readByte() & 0xff);
			this.layerCount = (short) (in.readByte() & 0xff);
			this.itemCount = (short) (in.readByte() & 0xff);

			in.skip(4L);
			int i = 0;
			this.frameX = new short[this.frameCount];
			this.frameY = new short[this.frameCount];
			this.frameWidth = new short[this.frameCount];
			this.frameHeight = new short[this.frameCount];

			while (i < this.frameCount) {
				this.frameX[i] = in.readShort();
				this.frameY[i] = in.readShort();
				this.frameWidth[i] = in.readShort();
				this.frameHeight[i] = in.readShort();
				i++;
			}

			in.skip(4L);
			i = 0;
			this.partCount = new short[this.layerCount];
			this.partIds = new short[this.layerCount][128];
			this.partOffsetX = new short[this.layerCount][128];
			this.partOffsetY = new short[this.layerCount][128];
			this.partFlags = new byte[this.layerCount][128];
			this.boxCounts = new short[this.layerCount];
			this.boxX = new short[this.layerCount][7];
			this.boxY = new short[this.layerCount][7];
			this.boxWidth = new short[this.layerCount][7];
			this.boxHeight = new short[this.layerCount][7];

			while (i < this.layerCount) {
				this.partCount[i] = (short) (in.readByte() & 0xff);
				for (int j = 0; j < this.partCount[i]; j++) {
					this.partIds[i][j] = in.readShort();
					this.partOffsetX[i][j] = in.readShort();
					this.partOffsetY[i][j] = in.readShort();
					// The part flag is stored as a short.
					this.partFlags[i][j] = (byte) in.readShort();
				}

				this.boxCounts[i] = (short) (in.readByte() & 0xff);
				for (int j = 0; j < this.boxCounts[i]; j++) {
					this.boxX[i][j] = in.readShort();
					this.boxY[i][j] = in.readShort();
					this.boxWidth[i][j] = in.readShort();
					this.boxHeight[i][j] = in.readShort();
				}
				i++;
			}

			in.skip(4L);
			i = 0;
			this.sequenceLengths = new short[this.itemCount];
			this.sequenceSpeeds = new short[this.itemCount];
			this.sequenceLoops = new boolean[this.itemCount];
			this.sequenceFrames = new byte[this.itemCount][50];
			this.frameIndex = new byte[this.itemCount];

			while (i < this.itemCount) {
				this.sequenceLengths[i] = (short) (in.readByte() & 0xff);
				this.sequenceSpeeds[i] = (short) (in.readByte() & 0xff);
				this.sequenceLoops[i] = in.readBoolean();
				for (int j = 0; j < this.sequenceLengths[i]; j++) {
					this.sequenceFrames[i][j] = in.readByte();
				}
				i++;
			}

			// setSequence clears dirty, but the assignment after the try sets it again, so a fresh
			// sprite stays dirty until the next setSequence.
			setSequence((byte) 0);
		} catch (Exception e) {
		}

		this.dirty = true;
	}

	public final void advance() {
		this.tick++;
		// The mask keeps tick in 0..32767, so the modulo never sees a negative value.
		this.tick = (short) (this.tick & 32767);

		if (this.tick % 5 == 0) {
			byte current = this.frameIndex[this.currentSequence];
			short next = (short) (current + 1);

			// Length 4 at frame 3 gives next 4: a looping sequence goes through Engine.wrapShort,
			// while a non-looping one stays at 3 and sets dirty on every step there.
			if (next >= this.sequenceLengths[this.currentSequence]) {
				if (this.sequenceLoops[this.currentSequence]) {
					next = Engine.wrapShort(
							(short) (0),
							next,
							(short) (this.sequenceLengths[this.currentSequence] - 1));
				} else {
					next = Engine.clampShort(
							(short) (0),
							next,
							(short) (this.sequenceLengths[this.currentSequence] - 1));
					this.dirty = true;
				}
			}

			this.frameIndex[this.currentSequence] = (byte) next;
		}
	}

	public final void setSequence(byte sequence) {
		this.currentSequence = sequence;
		this.frameIndex[this.currentSequence] = (byte) 0;
		this.dirty = false;
	}

	public final void draw(Graphics graphics) {
		byte frame = this.sequenceFrames[this.currentSequence][this.frameIndex[this.currentSequence]];
		short parts = this.partCount[frame];

		for (int i = 0; i < parts; i++) {
			short destX = this.partOffsetX[frame][i];
			short destY = this.partOffsetY[frame][i];
			short source = this.partIds[frame][i];
			short sourceX = this.frameX[source];
			short sourceY = this.frameY[source];
			short sourceW = this.frameWidth[source];
			short sourceH = this.frameHeight[source];

			// The clip is the destination rectangle, and the whole atlas is drawn shifted so the
			// source rectangle lands inside it; anchor 20 is TOP | LEFT.
			graphics.setClip(this.x + destX, this.y + destY, sourceW, sourceH);
			graphics.drawImage(
					this.image,
					this.x + destX - sourceX,
					this.y + destY - sourceY,
					20);
		}

		// Resets the clip to 240 by 320.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Writes each box of the current layer into b and tests it against a, stopping at the first
	 * overlap; a layer without boxes never hits.
	 */
	final boolean checkHit(int[] a, int[] b) {
		byte frame = this.sequenceFrames[this.currentSequence][this.frameIndex[this.currentSequence]];

		for (byte part = 0; part < this.boxCounts[frame]; part++) {
			getPartBox(b, part);
			if (Engine.intersects(a, b)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With no boxes the result is a 1 by 1 box at x, y; otherwise part must be below the layer's
	 * box count.
	 */
	final void getPartBox(int[] box, byte part) {
		byte frame = this.sequenceFrames[this.currentSequence][this.frameIndex[this.currentSequence]];

		if (this.boxCounts[frame] > 0) {
			box[0] = (short) (this.x + this.boxX[frame][part]);
		} else {
			box[0] = this.x;
		}

		if (this.boxCounts[frame] > 0) {
			box[1] = (short) (this.y + this.boxY[frame][part]);
		} else {
			box[1] = this.y;
		}

		if (this.boxCounts[frame] > 0) {
			box[2] = this.boxWidth[frame][part];
		} else {
			box[2] = 1;
		}

		if (this.boxCounts[frame] > 0) {
			box[3] = this.boxHeight[frame][part];
		} else {
			box[3] = 1;
		}
	}

	/**
	 * Returns the hit box count of the current layer.
	 */
	final short getBoxCount() {
		// The current layer is the one the current sequence shows at its frame index.
		byte frame = this.sequenceFrames[this.currentSequence][this.frameIndex[this.currentSequence]];
		return this.boxCounts[frame];
	}

	/**
	 * Leaves the current sequence at frame, so later advance calls continue from there.
	 */
	final void drawFrame(Graphics graphics, short frame) {
		this.frameIndex[this.currentSequence] = (byte) frame;
		draw(graphics);
	}

	/**
	 * Unlike setSequence, this leaves dirty unchanged.
	 */
	final void reset() {
		this.frameIndex[this.currentSequence] = 0;
	}
}
