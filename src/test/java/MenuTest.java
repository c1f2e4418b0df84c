import org.junit.Assert;
import org.junit.Test;

public class MenuTest {
	/**
	 * Left/right move over the eight entries on release (wrapping 0..7), OK, left soft and 5
	 * choose; taps on the arrows move (skipping the locked entry 1) and a tap on the centre
	 * chooses.
	 */
	@Test
	public void keysAndTapsMoveOverTheEntriesAndChoose() throws Exception {
		Game.toMenu();
		Assert.assertEquals(0, index());

		// Held: the index stays and menuDirection 1 lights the right arrow.
		Game.engine.keyPressed(-4);
		Assert.assertEquals("a held key only lights the arrow", 0, index());
		Assert.assertEquals(1, ((Byte) Game.get("menuDirection")).intValue());
		Game.engine.keyReleased(-4);
		Assert.assertEquals(1, index());
		Assert.assertEquals(0, ((Byte) Game.get("menuDirection")).intValue());
		// 52 and 54 are the 4 and 6 number keys, acting as left and right: 1 to 0, then -3 wraps
		// to 7.
		Game.press(52);
		Game.press(-3);
		Assert.assertEquals("left wraps from the first entry to the last", 7, index());
		Game.press(54);
		Assert.assertEquals("right wraps from the last entry to the first", 0, index());

		// Entry 5 (help) is chosen by each of OK, left soft and 5, and right soft comes back.
		Game.press(-3);
		Game.press(-3);
		Game.press(-3);
		Assert.assertEquals(5, index());
		// OK, left soft and KEY_NUM5 (53).
		for (int key : new int[] { -5, -6, 53 }) {
			Game.press(key);
			Assert.assertEquals("key " + key + " chooses help", 21, Game.screen());
			// Lets help paint before going back.
			frames(2);
			Game.press(-7);
			Assert.assertEquals(23, Game.screen());
		}

		// Arrows sit at y 270: right at x 208, left at x 34, centre at x 120.
		Game.tap(208, 270);
		Assert.assertEquals("the right arrow", 6, index());
		Game.tap(34, 270);
		Assert.assertEquals("the left arrow", 5, index());
		Game.tap(120, 270);
		Assert.assertEquals("the centre chooses help", 21, Game.screen());
		Game.press(-7);

		// Taps pass over the boss rush entry while it is locked; keys do not.
		Game.tap(34, 270);
		Game.tap(34, 270);
		Game.tap(34, 270);
		Assert.assertEquals(2, index());
		Game.tap(34, 270);
		Assert.assertEquals("a tap skips entry 1", 0, index());
		Game.tap(208, 270);
		Assert.assertEquals("a tap skips entry 1", 2, index());
		Game.press(-3);
		Assert.assertEquals("a key stops on entry 1", 1, index());
		Assert.assertTrue(Game.at(2, 23));
	}

	private static int index() throws Exception {
		return ((Byte) Game.get("menuIndex")).intValue();
	}

	/** Waits until the loop has run (and painted) n more frames. */
	private static void frames(int n) throws Exception {
		final int start = ((Short) Game.get("frameCount")).intValue();
		Game.until(n + " frames", () -> (((Short) Game.get("frameCount")).intValue() - start & 0x7fff) >= n);
	}
}
