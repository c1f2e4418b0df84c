import org.junit.Assert;
import org.junit.Test;

public class ShieldTest {
	@Test
	public void aHitCostsHealthButWithThe9KeyShieldItGoesToTheShieldCounter() throws Exception {
		Game.toChapter(0);
		final Fighter player = Game.engine.player;
		final Enemy[] fire = (Enemy[]) Game.get("enemyShots");
		// The shared timer restarts at 0 so enemy fire can begin; Short.MAX_VALUE below stops it.
		Bullet.globalTimer = 0;
		Game.until("an enemy shot and a fighter that can be hit", () -> fire[0].active && player.isReady());
		int hp = player.hp;
		// The fighter's hit box is 8 x 8 at (x - 4, y + 12): the shot is put on it.
		hitBy(fire[0], 0);
		Assert.assertEquals(hp - fire[0].damage, player.hp);
		// Without the shield, a hit adds nothing to the special counter.
		Assert.assertEquals(0, Engine.specialCounter);

		// No more enemy fire, so that only the placed shot reaches the shield.
		Bullet.globalTimer = Short.MAX_VALUE;
		for (Enemy shot : fire) {
			shot.active = false;
		}

		// Key code 57 is the character '9'.
		Game.press(57);
		Assert.assertTrue(Engine.specialActive);
		hp = player.hp;
		// A second hit is placed only once the fighter can be hit again.
		Game.until("the blink after the hit is over", () -> player.isReady());
		// 20 pixels to the side hits only the shield's box, 20 larger on every side.
		hitBy(fire[0], 20);
		Assert.assertEquals(hp, player.hp);
		Assert.assertEquals(fire[0].damage, Engine.specialCounter);
	}

	private static void hitBy(final Enemy shot, int dx) throws Exception {
		final Fighter player = Game.engine.player;
		// With zero velocity, the shot stays where it is placed until the collision clears it.
		shot.velocity.set((short) 0, (short) 0);
		shot.position.set((short) (player.x.get() + dx), (short) (player.y.get() + 12));
		shot.active = true;
		Game.until("the hit", () -> !shot.active);
	}
}
