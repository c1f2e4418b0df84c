/**
 * A mover that follows a path read from a byte array at offset stride: start x (unsigned) and
 * start y, then up to 4 steps of vx, vy (signed, in 1/16 pixel per frame) and a frame count
 * (unsigned). A step with no frames ends the path, which then starts again at step 0. With
 * width or height above 0, x stays in 0..width and y stays at or above height.
 */
public final class Scene {
	private byte[] data = null;

	short stride = 0;

	short index = 0;

	private short timer = 0;

	short width = 0;

	short height = 0;

	boolean mirrored = false;

	Point position = new Point();

	private Point velocity = new Point();

	final void load(byte[] data) {
		this.data = data;
		this.mirrored = false;
	}

	/**
	 * Puts the mover on the path's start point, at its first step.
	 */
	final void reset() {
		// Start x is unsigned so it can reach 255; start y is signed.
		this.position.set((short) (this.data[this.stride] & 0xff), this.data[this.stride + 1]);
		this.index = 0;
		this.timer = 0;
	}

	final void update() {
		// Each step is 3 bytes after the 2-byte start: step 2 begins at stride + 8.
		int step = this.stride + 2 + this.index * 3;
		// The frame count is unsigned, up to 255 frames.
		if (this.timer >= (this.data[step + 2] & 0xff)) {
			this.timer = 0;
			this.index++;
			step += 3;
			// After step 3, or at a step with no frames, the path wraps to step 0.
			if (this.index > 3 || this.data[step + 2] == 0) {
				this.index = 0;
				step = this.stride + 2;
			}
		}
		this.timer++;
		// Shifting by 4 turns sixteenths into raw value: -127 is about 7.9 pixels left a frame.
		this.velocity.x.value = (this.mirrored ? -this.data[step] : this.data[step]) << 4;
		this.velocity.y.value = this.data[step + 1] << 4;
		this.position.add(this.velocity);
		if (this.width > 0 && (this.position.x.get() < 0 || this.position.x.get() > this.width)) {
			this.position.x.set(Engine.clampShort((short) 0, (short) this.position.x.get(), this.width));
		}
		// y is capped at height, so the mover goes no further down the screen.
		if (this.height > 0 && this.position.y.get() > this.height) {
			this.position.y.set(this.height);
		}
	}
}
