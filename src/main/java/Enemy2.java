import javax.microedition.lcdui.Image;

/**
 * A pick-up: kind 0 a bomb, 1 a power-up. Engine moves, bounces, draws and collects it.
 */
public final class Enemy2 {
	/**
	 * Idle pick-ups are free slots; activate takes one.
	 */
	boolean idle = true;

	Point position = new Point();

	Point velocity = new Point();

	short bounceTime = 0;

	short enterTime = 0;

	byte kind = 0;

	Image[] frames = new Image[2];

	/**
	 * Left, top, right and bottom limits of its top-left corner while it bounces.
	 */
	short[] bounds = new short[4];

	final void activate() {
		this.idle = false;
	}
}
