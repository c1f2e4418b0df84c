/*
 * Plays chapter 1 with pilot 1 and follows one homing shot from launch to its end. The shot must
 * first hold a slot in the fighter's missile array. It must then steer, at a raw speed of at least
 * 256, toward an active craft. Once it stops tracking, every filled slot must hold a flying
 * missile, and the filled count must equal activeMissiles.
 */
import org.junit.Assert;
import org.junit.Test;

public class MissileTest {
	@Test
	public void pilot1MissilesLockOnSteerAndGiveTheirSlotBack() throws Exception {
		Game.toChapter(1);
		Assert.assertEquals(1, Game.engine.player.getPlayerId());

		final Enemy[] shots = (Enemy[]) Game.get("playerShots");
		final Enemy[] missile = new Enemy[1];
		Game.until("a missile", () -> (missile[0] = tracking(shots, 0)) != null);
		Assert.assertEquals(1, missile[0].actor.attributes[9]);
		Assert.assertTrue("it holds a slot of the fighter", java.util.Arrays.asList(slots()).contains(missile[0]));

		// After its turn delay it heads for a craft, faster each frame.
		final Bullet[] craft = new Bullet[1];
		Game.until("a missile steering at a craft",
				() -> (missile[0] = tracking(shots, 4 * 64)) != null && (craft[0] = missile[0].target) != null);
		final Enemy m = missile[0];
		long dx = craft[0].movement.position.x.value - m.position.x.value;
		long dy = craft[0].movement.position.y.value - m.position.y.value;
		// A positive dot product of the offset to the craft and the missile's velocity means it is
		// moving toward the craft, within 90 degrees of it.
		Assert.assertTrue("towards its craft", dx * m.velocity.x.value + dy * m.velocity.y.value > 0);

		Game.until("it ends", () -> !m.tracking);
		int held = 0;
		for (Enemy slot : slots()) {
			if (slot != null) {
				++held;
				Assert.assertTrue("only flying missiles hold slots", slot.active && slot.tracking);
			}
		}
		Assert.assertEquals(held, ((Short) fighter("activeMissiles")).intValue());
	}

	/**
	 * Returns the first active tracking shot whose raw speed reaches the given value; a speed of 0
	 * accepts any such shot, while a higher one also needs a live target.
	 */
	private static Enemy tracking(Enemy[] shots, int speed) {
		for (Enemy shot : shots) {
			if (shot.active && shot.tracking && shot.speed.value >= speed
					&& (speed == 0 || shot.target != null && shot.target.active)) {
				return shot;
			}
		}
		return null;
	}

	private static Enemy[] slots() throws Exception {
		return (Enemy[]) fighter("missiles");
	}

	private static Object fighter(String name) throws Exception {
		return Game.field(Fighter.class, name).get(Game.engine.player);
	}
}
