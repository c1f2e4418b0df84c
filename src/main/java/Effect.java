import javax.microedition.lcdui.Graphics;

/**
 * An explosion: plays a level track once, centred on (x, y), then idles. The track's image is a
 * strip of data[0] frames, each shown for data[1] updates.
 */
public final class Effect {
	boolean idle = true;

	short x = 0;

	short y = 0;

	private Frame frame = null;

	private short tick = 0;

	final void start(Frame frame) {
		this.frame = frame;
		this.tick = 0;
		this.idle = false;
	}

	final void update() {
		// Ends after data[0] frames of data[1] updates: 4 frames of 3 updates end at tick 12.
		if (++this.tick >= this.frame.data[0] * this.frame.data[1]) {
			this.idle = true;
		}
	}

	final void draw(Graphics g) {
		int width = this.frame.image.getWidth() / this.frame.data[0];
		int height = this.frame.image.getHeight();
		int left = this.x - width / 2;
		int top = this.y - height / 2;
		g.setClip(left, top, width, height);
		// The clip shows one frame; shifting the strip left by tick / data[1] widths picks it.
		// Anchor 20 is TOP | LEFT.
		g.drawImage(this.frame.image, left - this.tick / this.frame.data[1] * width, top, 20);
		// Back to the whole screen for later draws.
		g.setClip(0, 0, 240, 320);
	}
}
