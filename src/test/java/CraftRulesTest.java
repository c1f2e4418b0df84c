/*
 * Builds one craft type from entry 1 of the level's patterns, with set health, score and a
 * straight path, then steps single crafts and hand-made missiles one update at a time. Reflection
 * helpers read the fighter's missile slots and the item and effect pools, so each check sees the
 * engine's own state.
 */
import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of enemy craft (Bullet) and tracking missiles (Enemy) in a chapter, with play paused so
 * only the test moves them.
 */
public class CraftRulesTest {
	private static Pattern type;

	@BeforeClass
	public static void pausedChapter() throws Exception {
		Game.toChapter(0);
		Game.press(-6);
		Game.until("pause", () -> Engine.paused);
		type = new Pattern();
		// Cloned so that the edits below leave the level's shared enemy type unchanged.
		type.params = Game.engine.resourceData.entries[1].params.clone();
		type.params[1] = 3; // health
		type.params[2] = 0; // effect kind
		type.params[5] = 0; // never fires
		type.params[23] = 7; // score
		// Path: start (100, 100), then about 8 px to the left a frame.
		byte[] path = { 100, 100, -127, 0, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(path, 0, type.params, 8, path.length);
	}

	@Test
	public void aCraftTakesHitsScoresWhenKilledAndIsFreedOffScreen() throws Exception {
		Bullet craft = new Bullet();
		craft.spawn(type, (short) 0);
		int score = Game.engine.score;
		craft.takeDamage((short) 2);
		Assert.assertTrue("2 of 3 health", craft.active);
		Assert.assertEquals(score, Game.engine.score);
		craft.dropsItem = true;
		int items = busyItems();
		craft.takeDamage((short) 1);
		Assert.assertFalse("killed", craft.active);
		Assert.assertEquals("its score", score + 7, Game.engine.score);
		Assert.assertTrue("an explosion where it died", explosionAt(100, 100));
		Assert.assertEquals("its item", items + 1, busyItems());

		// A param of 1 negates vx, so the first update moves x to about 107.
		craft.spawn(type, (short) 1);
		craft.update();
		Assert.assertTrue("mirrored, it flies right", craft.movement.position.x.get() > 100);
		craft.spawn(type, (short) 0);
		// From x 100, x drops below 0 on update 13 (unavailable) and below -64 on update 21
		// (freed), so 30 updates cover both.
		boolean seenOffScreen = false;
		for (int i = 0; i < 30 && craft.active; i++) {
			craft.update();
			seenOffScreen |= craft.active && !craft.available;
		}
		Assert.assertTrue("off screen, no missile may lock on", seenOffScreen);
		Assert.assertFalse("freed once well off screen", craft.active);
		Assert.assertEquals("no score for leaving", score + 7, Game.engine.score);
	}

	@Test
	public void aMissileGivesItsSlotBackWhenItsTimeEndsOrItIsDestroyed() throws Exception {
		Bullet target = new Bullet();
		target.spawn(type, (short) 0);
		target.movement.position.set((short) 120, (short) 100);
		int count = missileCount();
		Enemy missile = launch(target);
		// Turn delay 1 is spent on this update with zero velocity, so y stays at 300.
		missile.update();
		Assert.assertEquals("waits its turn delay", 300, missile.position.y.get());
		// The target is straight above, so the normalized heading is (0, -256); speed 64 gives vy
		// -64, then 128 gives -128 on the next update.
		missile.update();
		int first = missile.velocity.y.value;
		missile.update();
		Assert.assertTrue("steers at the craft", first < 0 && missile.velocity.x.value == 0);
		Assert.assertTrue("and speeds up", missile.velocity.y.value < first);
		Assert.assertEquals("holds its slot", count + 1, missileCount());
		// lifeTime reaches 0 here, so release gives the slot back while velocity and active stay
		// as they are.
		missile.update();
		Assert.assertEquals("its time ended: slot back", count, missileCount());
		Assert.assertTrue("and it flies on", missile.active);
		// tracking is already false, so destroy does not remove the slot a second time.
		missile.destroy();
		Assert.assertEquals("given back once only", count, missileCount());

		missile = launch(target);
		missile.destroy();
		Assert.assertEquals("destroyed: slot back", count, missileCount());
		Assert.assertFalse(missile.active);
	}

	/**
	 * A missile as Fighter launches one (turn delay 12, lifeTime 20), with turn delay 1 and
	 * lifeTime 2, holding one of the fighter's missile slots.
	 */
	private static Enemy launch(Bullet target) throws Exception {
		Enemy missile = new Enemy();
		missile.active = true;
		missile.friendly = true;
		missile.tracking = true;
		missile.turnDelay = 1;
		missile.lifeTime = 2;
		missile.target = target;
		missile.position.set((short) 120, (short) 300);
		Enemy[] slots = (Enemy[]) field(Game.engine.player, "missiles");
		int i = 0;
		// Takes the first empty slot; the fighter must have one free.
		while (slots[i] != null) {
			i++;
		}
		slots[i] = missile;
		Field count = Game.field(Fighter.class, "activeMissiles");
		// Raised with the slot so that missileCount's check of count against slots holds.
		count.setShort(Game.engine.player, (short) (count.getShort(Game.engine.player) + 1));
		return missile;
	}

	private static int missileCount() throws Exception {
		int held = 0;
		for (Enemy slot : (Enemy[]) field(Game.engine.player, "missiles")) {
			held += slot != null ? 1 : 0;
		}
		Assert.assertEquals("the count matches the slots", held,
				((Short) field(Game.engine.player, "activeMissiles")).intValue());
		return held;
	}

	private static int busyItems() throws Exception {
		int busy = 0;
		for (Enemy2 item : (Enemy2[]) Game.get("enemies")) {
			busy += item.idle ? 0 : 1;
		}
		return busy;
	}

	private static boolean explosionAt(int x, int y) throws Exception {
		for (Effect effect : (Effect[]) Game.get("effects")) {
			// Idle effects keep their old x and y, so they are skipped.
			if (!effect.idle && effect.x == x && effect.y == y) {
				return true;
			}
		}
		return false;
	}

	private static Object field(Object owner, String name) throws Exception {
		return Game.field(owner.getClass(), name).get(owner);
	}
}
