import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy craft of a wave, flying its pattern's path from where the wave places it; its
 * position is its centre. It fires its pattern's shot once globalTimer has run down, and is
 * freed once it leaves the screen.
 */
public final class Bullet {
	/**
	 * Set to 200 at a stage's start and lowered once a frame; no craft fires before it reaches 0.
	 */
	static short globalTimer = 0;

	boolean active = false;

	/**
	 * True while the craft is on screen, so a missile may lock on to it.
	 */
	boolean available = false;

	boolean dropsItem = false;

	Pattern type = null;

	Scene movement = new Scene();

	private short health = 0;

	private short fireTimer = 0;

	private Image image = null;

	private Point aim = new Point();

	/**
	 * A param of 1 mirrors the path; the boss body passes -2.
	 */
	final void spawn(Pattern type, short param) {
		this.type = type;
		this.active = true;
		this.available = true;
		// Health is read unsigned, so a byte of 200 gives 200 rather than -56.
		this.health = (short) (type.params[1] & 0xff);
		this.fireTimer = type.params[5];
		this.image = Engine.instance.resourceData.sprites[type.params[0]].image;
		this.movement.load(type.params);
		// The path starts at byte 8 of the pattern, after the shot fields.
		this.movement.stride = 8;
		this.movement.reset();
		// Set after load, which clears the flag.
		this.movement.mirrored = param == 1;
	}

	final void update() {
		this.movement.update();
		short x = (short) this.movement.position.x.get();
		short y = (short) this.movement.position.y.get();
		// Only inside the 240 x 320 screen may a missile lock on.
		this.available = x >= 0 && x < 240 && y >= 0 && y < 320;
		// A craft is freed only 64 pixels past an edge, so one starting within that margin is
		// kept.
		if (x < -64 || x > 304 || y < -64 || y > 384) {
			this.active = false;
			return;
		}
		// The short circuit leaves fireTimer untouched until the pattern fires at all and the
		// stage countdown is out.
		if (this.type.params[5] > 0 && Bullet.globalTimer <= 0 && --this.fireTimer <= 0) {
			this.fireTimer = this.type.params[5];
			if (this.type.params[7] == 1) {
				Fighter player = Engine.instance.player;
				this.aim.set(player.getX(), player.getY());
				// Taking the craft's position away leaves the vector from craft to player, then
				// made one unit long.
				this.aim.offset(x, y);
				this.aim.normalize();
			} else {
				this.aim.set((short) 0, (short) 1);
			}
			// A one-unit direction scaled by 3 flies 3 pixels a frame.
			this.aim.scale(this.type.params[6]);
			Engine.instance.fireEnemyShot(Engine.instance.resourceData.sprites[this.type.params[3]],
					x, y, this.type.params[4], this.aim.x, this.aim.y);
		}
	}

	final void fillBounds(int[] box) {
		// Box is left, top, width, height around the centre.
		box[0] = this.movement.position.x.get() - this.image.getWidth() / 2;
		box[1] = this.movement.position.y.get() - this.image.getHeight() / 2;
		box[2] = this.image.getWidth();
		box[3] = this.image.getHeight();
	}

	/**
	 * At zero health the craft is freed and the engine scores it.
	 */
	final void takeDamage(short amount) {
		this.health -= amount;
		if (this.health <= 0) {
			this.active = false;
			Engine.instance.handleBulletHit(this);
		}
	}

	final void draw(Graphics g) {
		// Anchor 3 is HCENTER | VCENTER, so the image is centred on the position.
		g.drawImage(this.image, this.movement.position.x.get(), this.movement.position.y.get(), 3);
	}
}
