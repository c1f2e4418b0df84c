import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shot of either side, flying by its velocity until it hits or leaves the screen. A tracking
 * missile waits turnDelay frames, then steers at a craft for lifeTime frames, speeding up; after
 * that, or when it ends sooner, it gives its slot back to the fighter. An actor whose data[9] is
 * not 0 is a missile, its image a strip of 16 headings.
 */
public final class Enemy {
	boolean active = false;

	Bullet target = null;

	short damage = 0;

	Point position = new Point();

	Point velocity = new Point();

	Actor actor = null;

	boolean hit = false;

	boolean friendly = false;

	short index = 0;

	boolean tracking = false;

	Angle speed = new Angle();

	short turnDelay = 0;

	short lifeTime = 0;

	final void update() {
		if (this.tracking) {
			if (this.turnDelay > 0) {
				this.turnDelay--;
			} else if (this.lifeTime-- > 0) {
				if (this.target == null || !this.target.active) {
					this.target = Engine.instance.findTargetBullet();
				}
				if (this.target != null) {
					// Target less own position gives the vector toward the target.
					this.velocity.copy(this.target.movement.position);
					this.velocity.offset((short) this.position.x.get(), (short) this.position.y.get());
					this.velocity.normalize();
					// Each steering frame adds a quarter pixel a frame of speed.
					this.speed.value += 64;
					// The unit direction, 256 raw long, times speed, shifted back by 8: speed 512
					// gives a 2-pixel step.
					this.velocity.x.value = this.velocity.x.value * this.speed.value >> 8;
					this.velocity.y.value = this.velocity.y.value * this.speed.value >> 8;
				}
			} else {
				// Once steering ends the missile keeps its last velocity and flies on; only the
				// slot is given back.
				release();
			}
		}
		this.position.add(this.velocity);
		int x = this.position.x.get();
		int y = this.position.y.get();
		// Shots are freed 16 pixels past the screen edges.
		if (x < -16 || x > 256 || y < -16 || y > 336) {
			destroy();
		}
	}

	final void draw(Graphics g, int anchor) {
		Image image = this.actor.image;
		if (this.actor.attributes[9] == 0) {
			g.drawImage(image, this.position.x.get(), this.position.y.get(), anchor);
			return;
		}
		// A missile's strip holds 16 headings; the clip shows the one chosen from its velocity.
		int width = image.getWidth() / 16;
		int left = this.position.x.get() - width / 2;
		// With a BOTTOM anchor the frame sits above the position.
		int top = this.position.y.get() - ((anchor & Graphics.BOTTOM) != 0 ? image.getHeight() : 0);
		g.setClip(left, top, width, image.getHeight());
		g.drawImage(image, left - Engine.directionIndex(this.velocity) * width, top, 20);
		// Back to the whole screen for later draws.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Centred on x; a player shot hangs above its position, an enemy shot below it, as drawn.
	 */
	final void fillBounds(int[] box) {
		Image image = this.actor.image;
		box[2] = this.actor.attributes[9] == 0 ? image.getWidth() : image.getWidth() / 16;
		box[3] = image.getHeight();
		box[0] = this.position.x.get() - box[2] / 2;
		box[1] = this.friendly ? this.position.y.get() - box[3] : this.position.y.get();
	}

	final void destroy() {
		release();
		this.active = false;
	}

	/**
	 * The flag is cleared before the slot is given back, so a later destroy gives nothing back
	 * twice.
	 */
	private void release() {
		if (this.tracking) {
			this.tracking = false;
			Engine.instance.player.removeMissile(this);
		}
	}
}
