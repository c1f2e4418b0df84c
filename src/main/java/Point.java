/**
 * A vector of two fixed-point numbers. Screen y grows downward, so BASE, straight up the screen,
 * is (0, -1).
 */
public final class Point {
	/**
	 * Straight up the screen, one unit long.
	 */
	static final Point BASE = new Point((short) 0, (short) -1);

	Angle x = new Angle();

	Angle y = new Angle();

	public Point() {
	}

	public Point(short x, short y) {
		set(x, y);
	}

	final void set(short x, short y) {
		this.x.set(x);
		this.y.set(y);
	}

	final void set(Angle x, Angle y) {
		this.x.copy(x);
		this.y.copy(y);
	}

	final void copy(Point other) {
		set(other.x, other.y);
	}

	final void add(Point other) {
		this.x.add(other.x);
		this.y.add(other.y);
	}

	/**
	 * Takes the point (x, y) away, so a target's position less an origin gives the vector from
	 * the origin to the target.
	 */
	final void offset(short x, short y) {
		// A target at (100, 50) less an origin at (40, 80) gives (60, -30).
		this.x.offset((short) -x);
		this.y.offset((short) -y);
	}

	/**
	 * Turns the vector by whole degrees; positive degrees turn from +x toward +y, clockwise on
	 * the screen.
	 */
	final void rotate(short degrees) {
		double radians = Math.toRadians(degrees);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		int rx = this.x.value;
		int ry = this.y.value;
		// Works on raw values and rounds half up; with y down, 90 degrees turns (1, 0) into (0,
		// 1).
		this.x.value = (int) Math.floor(rx * cos - ry * sin + 0.5);
		this.y.value = (int) Math.floor(rx * sin + ry * cos + 0.5);
	}

	/**
	 * Scales the vector to a length of one unit; a zero vector stays zero.
	 */
	final void normalize() {
		// Squares in double so raw values above 46340 do not overflow int.
		double length = Math.sqrt((double) this.x.value * this.x.value
				+ (double) this.y.value * this.y.value);
		if (length > 0) {
			// Signs are kept: (3, 4) units become raw (154, 205), about 0.6 and 0.8.
			this.x.value = (int) Math.floor(this.x.value * 256 / length + 0.5);
			this.y.value = (int) Math.floor(this.y.value * 256 / length + 0.5);
		}
	}

	final void scale(short factor) {
		// Multiplies raw values, so a one-unit vector scaled by 5 becomes 5 units long.
		this.x.value *= factor;
		this.y.value *= factor;
	}
}
