/*
 * Drives the game's number, vector, path, shot and effect classes directly, with no emulator
 * running. Each test sets raw values, steps the object, and compares raw or whole-unit results
 * against worked numbers.
 */
import org.junit.Assert;
import org.junit.Test;

/**
 * Rules of the fixed-point numbers, vectors, movers, shots and explosions the chapters rest on.
 */
public class MotionRulesTest {
	@Test
	public void anglesKeepEightFractionBitsAndRoundDown() {
		Angle a = new Angle();
		// value carries eight fraction bits and get shifts them away, so raw -1 gives -1 and raw
		// 511 gives 1: it rounds toward negative infinity.
		a.value = -1;
		Assert.assertEquals("a tiny negative value rounds down", -1, a.get());
		a.value = 511;
		Assert.assertEquals(1, a.get());
		a.value = 128;
		a.offset((short) 2);
		Assert.assertEquals("offset adds whole units", 640, a.value);
		Angle fan = new Angle((short) 180);
		fan.divide((short) 5);
		Assert.assertEquals("180 over 5", 36 << 8, fan.value);
		Angle ring = new Angle((short) 360);
		ring.divide((short) 7);
		// 360 << 8 is 92160; integer division by 7 leaves 13165, whose whole part, 13165 >> 8, is
		// 51.
		Assert.assertEquals("360 over 7 keeps its fraction", 92160 / 7, ring.value);
		Assert.assertEquals(51, ring.get());
	}

	@Test
	public void pointsRotateNormalizeOffsetAndScale() {
		Point p = new Point();
		p.copy(Point.BASE);
		p.rotate((short) 90);
		assertRaw("up turned 90 degrees points right", 256, 0, p);
		p.copy(Point.BASE);
		p.rotate((short) 36);
		// 256 sin 36° is about 150.5 and -256 cos 36° is about -207.1, hence 150 and -207.
		assertRaw("the fan's first step", 150, -207, p);
		Assert.assertEquals("BASE stays up the screen", -256, Point.BASE.y.value);
		p.set((short) 3, (short) 4);
		p.normalize();
		// 3/5 and 4/5 of 256 are 153.6 and 204.8, expected as 154 and 205.
		assertRaw("length 256 raw", 154, 205, p);
		p.set((short) 0, (short) 0);
		p.normalize();
		assertRaw("a zero vector stays zero", 0, 0, p);
		// Enemy3's aim: player (100, 200) less enemy (100, 100), to length 3.
		p.set((short) 100, (short) 200);
		// Here offset leaves (0, 100), normalize makes it (0, 256), and scale 3 gives 768.
		p.offset((short) 100, (short) 100);
		p.normalize();
		p.scale((short) 3);
		assertRaw("from the enemy toward the player", 0, 768, p);
	}

	@Test
	public void scenesFollowTheirPath() {
		// Stride 5: start (200, 60), steps (1, 2) px for 2 frames, (-1, 0) for 1, then an end.
		byte[] path = { 9, 9, 9, 9, 9, (byte) 200, 60, 16, 32, 2, -16, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		Scene s = new Scene();
		s.load(path);
		// stride is set after load and before reset, so the start comes from bytes 5 and 6, (200,
		// 60), past the five leading 9s.
		s.stride = 5;
		s.reset();
		assertAt("the start, x unsigned", 200, 60, s);
		s.update();
		s.update();
		assertAt("two frames of step 0", 202, 64, s);
		s.update();
		assertAt("step 1", 201, 64, s);
		s.update();
		// From (201, 64), the zero-length step sends play back to step 0, which moves (1, 2)
		// again.
		assertAt("the empty step loops to step 0", 202, 66, s);
		s.reset();
		s.mirrored = true;
		s.update();
		// Mirroring turns the x step around: 200 - 1 = 199, while y still gains 2.
		assertAt("mirrored", 199, 62, s);
		s.mirrored = false;
		s.reset();
		s.width = 200;
		s.height = 63;
		s.update();
		s.update();
		// The first update clamps x 201 to 200; the second brings y from 62 to 64, clamped to 63.
		assertAt("kept inside 0..width and at most height", 200, 63, s);
		// Four steps round a square: the fifth frame starts over at step 0.
		byte[] square = { 50, 50, 16, 0, 1, 0, 16, 1, -16, 0, 1, 0, -16, 1, 0, 0, 0 };
		s = new Scene();
		s.load(square);
		s.reset();
		for (int i = 0; i < 4; i++) {
			s.update();
		}
		assertAt("round the square", 50, 50, s);
		s.update();
		assertAt("and on again", 51, 50, s);
	}

	@Test
	public void shotsFlyByTheirVelocityUntilOffScreen() {
		Enemy shot = new Enemy();
		shot.active = true;
		shot.position.set((short) 120, (short) 10);
		shot.velocity.y.value = -768;
		for (int i = 0; i < 8; i++) {
			shot.update();
		}
		// Raw -768 is -3 pixels a frame, so 10 - 8 × 3 = -14; the ninth update, to -17, frees it.
		Assert.assertEquals(-14, shot.position.y.get());
		Assert.assertEquals(120, shot.position.x.get());
		Assert.assertTrue("still at the edge", shot.active);
		shot.update();
		Assert.assertFalse("freed past the edge", shot.active);
	}

	@Test
	public void effectsPlayTheirFramesOnceThenIdle() {
		Frame track = new Frame();
		track.data[0] = 3; // frames
		track.data[1] = 2; // updates each
		Effect effect = new Effect();
		Assert.assertTrue(effect.idle);
		// The second round checks that start plays again an effect that has gone idle.
		for (int round = 0; round < 2; round++) {
			effect.start(track);
			for (int i = 0; i < 5; i++) {
				effect.update();
				Assert.assertFalse("playing, round " + round, effect.idle);
			}
			effect.update();
			Assert.assertTrue("idle after 3 x 2 updates, round " + round, effect.idle);
		}
	}

	private static void assertRaw(String what, int x, int y, Point p) {
		Assert.assertEquals(what + " (x)", x, p.x.value);
		Assert.assertEquals(what + " (y)", y, p.y.value);
	}

	private static void assertAt(String what, int x, int y, Scene s) {
		Assert.assertEquals(what + " (x)", x, s.position.x.get());
		Assert.assertEquals(what + " (y)", y, s.position.y.get());
	}
}
