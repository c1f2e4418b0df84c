/**
 * Fixed-point number with 8 fraction bits: value 256 is one whole unit, so 768 is 3 pixels per
 * frame. get() gives the whole part, rounded down.
 */
public final class Angle {
	int value = 0;

	public Angle() {
	}

	public Angle(short units) {
		set(units);
	}

	final void set(short units) {
		// Shifting by 8 makes whole units into raw value: 3 becomes 768.
		this.value = units << 8;
	}

	final int get() {
		// The arithmetic shift rounds toward minus infinity, so a raw -128 (-0.5) gives -1.
		return this.value >> 8;
	}

	/**
	 * Adds whole units.
	 */
	final void offset(short units) {
		this.value += units << 8;
	}

	final void add(Angle other) {
		this.value += other.value;
	}

	final void subtract(Angle other) {
		this.value -= other.value;
	}

	final void copy(Angle other) {
		this.value = other.value;
	}

	final void negate() {
		this.value = -this.value;
	}

	/**
	 * Divides by count, keeping the fraction: 360 over 7 gives 51.43.
	 */
	final void divide(short count) {
		// A count of 0 throws ArithmeticException.
		this.value /= count;
	}
}
