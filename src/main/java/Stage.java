/*
 * Loads a stage from a binary stream: resource paths, size and settings, 28-byte frameData rows,
 * 61-byte commands rows, then the main and background images and sprites. Enemy3 reads the rows by
 * index and uses isValidIndex and setFrame to step between rows and switch the main sprite's
 * sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Stage {
	/**
	 * Indexed by commands column 24; every level gives 15000.
	 */
	static final short[] healthByLevel = { 15000, 15000, 15000, 15000 };

	private byte commandCount = 2;

	short width = 0;

	short height = 0;

	byte[] header = null;

	byte mode = 0;

	short contactDamage = 0;

	byte stageKind = 0;

	byte difficulty = 0;

	short duration = 0;

	private String mainSpritePath;

	private String mainImagePath;

	Sprite mainSprites = null;

	private Image mainImage = null;

	private String backgroundSpritePath;

	private String backgroundImagePath;

	Sprite backgroundSprites = null;

	private Image backgroundImage = null;

	byte[][] frameData = null;

	byte[][] commands = null;

	/**
	 * True while a later row exists; with 2 rows only index 0 qualifies.
	 */
	final boolean isValidIndex(byte index) {
		if (this.commandCount - 1 > index) {
			return true;
		}
		return false;
	}

	/**
	 * width, height and contactDamage are read unsigned, while commandCount and frameRows are
	 * signed bytes.
	 */
	final void read(InputStream in) throws IOException {
		DataInputStream input = new DataInputStream(in);
		input.skip(4L);

		this.mainSpritePath = input.readUTF();
		this.mainImagePath = input.readUTF();
		this.backgroundSpritePath = input.readUTF();
		this.backgroundImagePath = input.readUTF();
		this.commandCount = input.readByte();

		byte frameRows = input.readByte();
		this.width = (short) (input.read() & 0xff);
		this.height = (short) (input.read() & 0xff);

		// Two bytes per commands row, x then y offset of the background effect, so these 4 bytes
		// cover rows 0 and 1.
		this.header = new byte[4];
		input.readFully(this.header);

		this.mode = (byte) input.read();
		this.contactDamage = (short) (input.read() & 0xff);
		this.stageKind = (byte) input.read();
		this.difficulty = (byte) input.read();
		this.duration = input.readShort();

		input.skip(4L);
		// Each yield lets other threads run between loading steps.
		Thread.yield();

		// Each frame row is 28 bytes.
		this.frameData = new byte[frameRows][28];
		for (int i = 0; i < frameRows; i++) {
			input.readFully(this.frameData[i]);
		}

		Thread.yield();
		input.skip(4L);
		Thread.yield();

		// Each command row is 61 bytes.
		this.commands = new byte[this.commandCount][61];
		for (int i = 0; i < this.commandCount; i++) {
			input.readFully(this.commands[i]);
		}

		Thread.yield();

		this.mainImage = Engine.instance.loadImage(this.mainImagePath);

		Thread.yield();
		this.mainSprites = new Sprite();
		// Resources are looked up through this class's getResourceAsStream.
		InputStream mainStream = getClass().getResourceAsStream(this.mainSpritePath);
		this.mainSprites.load(mainStream);
		mainStream.close();

		Thread.yield();
		this.mainSprites.image = this.mainImage;

		this.backgroundImage = Engine.instance.loadImage(this.backgroundImagePath);

		Thread.yield();
		this.backgroundSprites = new Sprite();
		InputStream backgroundStream = getClass().getResourceAsStream(this.backgroundSpritePath);
		this.backgroundSprites.load(backgroundStream);
		backgroundStream.close();

		Thread.yield();
		this.backgroundSprites.image = this.backgroundImage;
	}

	/**
	 * Column 25 + frameStep names the sequence; Enemy3 passes 0 for entry and 1 for the active
	 * phase.
	 */
	final void setFrame(byte stageIndex, byte frameStep) {
		byte commandBase = 25;
		byte spriteIndex = this.commands[stageIndex][frameStep + commandBase];
		this.mainSprites.setSequence(spriteIndex);
	}
}
