import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class BossPatternTest {
	/**
	 * The boss's own update, stepped frame by frame while the engine is paused: every burst of
	 * every command (pattern types 0..3) has the count, damage, origin, speed and angles that the
	 * frameData row gives (aimed at the player when column 27 is 1); the 123 armour attack fires
	 * nothing and plays the armour at the boss plus the header offset until it ends; the death
	 * pause lasts 40 frames and brings the second row; and the running armour hurts a player it
	 * touches by the stage's contact damage.
	 */
	@Test
	public void theBossShotsFollowTheirPatternsAndTheArmourAttacks() throws Exception {
		final Enemy3 boss = Game.toBoss();
		// Paused so the engine's loop leaves the boss alone and only the test steps it.
		setPaused(true);
		final Enemy[] shots = (Enemy[]) Game.get("enemyShots");
		for (Enemy shot : shots) {
			shot.active = false;
		}
		final Fighter player = Game.engine.player;
		// A fixed player position gives aimed shots a known target.
		player.x.set((short) 40);
		player.y.set((short) 230);
		int steps = 0;
		while (boss.state == 0) {
			boss.update();
			Assert.assertTrue("the entry ends", ++steps < 200);
		}

		// From the start of the next command, once through row 0's list (0, 1, 123, 2, 3).
		int last = boss.currentCommand;
		while (boss.currentCommand == last) {
			boss.update();
		}
		// Cleared so the run of active slots counted from 0 is only new shots.
		for (Enemy shot : shots) {
			shot.active = false;
		}
		boolean[] seen = new boolean[4];
		int armourSteps = 0;
		int used = 0;
		int burst = 0;
		for (int changes = 0, i = 0; changes < 5; i++) {
			Assert.assertTrue("the command list runs through", i < 3000);
			int command = boss.currentCommand;
			// Read before the update; an even commandIndex counts as the armour running.
			boolean running = (((Byte) field("commandIndex").get(boss)) & 1) == 0;
			boss.update();
			int count = 0;
			// The run of active slots from used is this frame's burst, as the pool fills in order.
			while (used + count < shots.length && shots[used + count].active) {
				count++;
			}
			if (command == 123) {
				Assert.assertEquals("the armour attack fires nothing", 0, count);
				if (running) {
					armourSteps++;
					Assert.assertEquals(boss.movement.position.x.get() + boss.stage.header[0],
							boss.stage.backgroundSprites.x);
					Assert.assertEquals(boss.movement.position.y.get() + boss.stage.header[1],
							boss.stage.backgroundSprites.y);
				}
			} else if (count > 0) {
				checkBurst(boss, command, burst++, Arrays.copyOfRange(shots, used, used + count));
				// Column 26 is the pattern type.
				seen[boss.stage.frameData[command][26]] = true;
				used += count;
			}
			// A new command restarts the burst number that picks row[10 + burst].
			if (boss.currentCommand != command) {
				changes++;
				burst = 0;
			}
		}
		Assert.assertArrayEquals("pattern types 0..3 fired", new boolean[] { true, true, true, true }, seen);
		Assert.assertTrue("the armour played", armourSteps > 0);
		Assert.assertTrue("the armour ended", boss.stage.backgroundSprites.dirty);

		// 15000 is a whole form's health, as the check after the pause shows.
		boss.damage((short) 15000);
		boss.update();
		Assert.assertEquals(2, boss.state);
		int pause = 0;
		do {
			boss.update();
			pause++;
		} while (boss.state == 2 && pause < 100);
		// The update that leaves state 2 is counted too, so a 40-frame pause reads 41.
		Assert.assertEquals("death pause frames after the first", 41, pause);
		Assert.assertEquals(0, boss.state);
		Assert.assertEquals(1, ((Byte) field("stageIndex").get(boss)).intValue());
		Assert.assertEquals(boss.stage.commands[1][44], boss.currentCommand);
		Assert.assertEquals(15000, health(boss));

		// The second form's armour attack (row 1 lists 3, 2, 123, 1, 0) against a player under it,
		// with the shot pool full so that nothing but the armour can hurt.
		for (steps = 0; !(boss.currentCommand == 123 && !boss.stage.backgroundSprites.dirty); steps++) {
			Assert.assertTrue("the second armour attack", steps < 3000);
			boss.update();
		}
		boss.update();
		// Every slot busy and at rest at (250, 330), inside the shot limits of 256 and 336, so no
		// new shot fits and only the armour can hurt.
		for (Enemy shot : shots) {
			shot.active = true;
			shot.actor = Game.engine.resourceData.sprites[3];
			shot.position.set((short) 250, (short) 330);
			shot.velocity.set((short) 0, (short) 0);
		}
		player.x.set((short) boss.stage.backgroundSprites.x);
		player.y.set((short) (boss.stage.backgroundSprites.y - 16)); // its hit box at y + 12, 8 high
		// Without this a recent hit could hide the contact damage.
		player.invincibleTime = 0;
		final int hp = player.hp;
		setPaused(false);
		Game.until("the armour hurts the player", () -> player.hp < hp);
	}

	private static void checkBurst(Enemy3 boss, int command, int burst, Enemy[] shots) throws Exception {
		byte[] row = boss.stage.frameData[command];
		String what = "command " + command + " burst " + burst;
		// row[10 + burst] is the number of shots in this burst.
		Assert.assertEquals(what + " count", row[10 + burst], shots.length);
		byte[] commands = boss.stage.commands[0];
		// Byte 8 + 2 * command of row 0 gives where that command's origin offset pair starts.
		int originAt = commands[8 + 2 * command];
		int x = boss.movement.position.x.get() + commands[originAt];
		int y = boss.movement.position.y.get() + commands[originAt + 1];
		Fighter player = Game.engine.player;
		// With y down, 90 degrees is straight down the screen.
		double aim = row[27] == 1
				? Math.toDegrees(Math.atan2(player.y.value / 256.0 - y, player.x.value / 256.0 - x))
				: 90;
		double[] angles = new double[shots.length];
		for (int i = 0; i < shots.length; i++) {
			Enemy shot = shots[i];
			Assert.assertEquals(what + " damage", row[9], shot.damage);
			Assert.assertEquals(what + " origin x", x, shot.position.x.get());
			Assert.assertEquals(what + " origin y", y, shot.position.y.get());
			double vx = shot.velocity.x.value / 256.0;
			double vy = shot.velocity.y.value / 256.0;
			// Tolerance covers fixed-point rounding of the velocity.
			Assert.assertEquals(what + " speed", row[20], Math.sqrt(vx * vx + vy * vy), 0.05);
			angles[i] = turn(Math.toDegrees(Math.atan2(vy, vx)) - aim);
		}
		int n = shots.length;
		int type = row[26];
		if (type == 1) {
			for (double angle : angles) {
				// 46 leaves a degree for rounding.
				Assert.assertTrue(what + " within 45 degrees of the aim: " + angle, Math.abs(angle) <= 46);
			}
			return;
		}
		double[] expected = new double[n];
		if (type == 2) {
			// A ring: n / 2 turned one way from the aim (from 0), n / 2 the other (from one step).
			double step = 360.0 / n;
			for (int i = 0; i < n / 2; i++) {
				expected[2 * i] = i * step;
				expected[2 * i + 1] = turn(-(i + 1) * step);
			}
		} else {
			// A fan of spacing s: odd counts one straight on and pairs at s, 2s..; even counts
			// pairs at s / 2, 3s / 2...
			int s = row[19];
			// For odd n the last entry stays 0, the straight shot: s = 20 gives -20, 0, 20 for 3
			// shots and -30, -10, 10, 30 for 4.
			int offset = n % 2 == 0 ? s / 2 : s;
			for (int i = 0; i < n / 2; i++) {
				expected[2 * i] = i * s + offset;
				expected[2 * i + 1] = -(i * s + offset);
			}
		}
		// Sorted so the order the shots were fired in does not matter.
		Arrays.sort(expected);
		Arrays.sort(angles);
		for (int i = 0; i < n; i++) {
			Assert.assertEquals(what + " angles " + Arrays.toString(angles), expected[i], angles[i], 1.5);
		}
	}

	/** An angle in (-180, 180]. */
	private static double turn(double degrees) {
		// The half-degree slack puts angles near 180 on one side: -179.7 becomes 180.3, and 180.3
		// stays.
		while (degrees > 180.5) {
			degrees -= 360;
		}
		while (degrees <= -179.5) {
			degrees += 360;
		}
		return degrees;
	}

	/** Sets Engine.paused and waits until the frame under way has ended. */
	private static void setPaused(boolean paused) throws Exception {
		Game.set("paused", Boolean.valueOf(paused));
		final int f0 = ((Number) Game.get("frameCount")).intValue();
		Game.until("a whole frame", () -> {
			int f = ((Number) Game.get("frameCount")).intValue();
			// frameCount wraps at 0x7fff; waiting past f0 + 1 makes sure the frame already begun
			// has ended.
			return f != f0 && f != ((f0 + 1) & 0x7fff);
		});
	}

	private static Field field(String name) throws Exception {
		return Game.field(Enemy3.class, name);
	}

	private static short health(Enemy3 boss) throws Exception {
		return (Short) field("health").get(boss);
	}
}
