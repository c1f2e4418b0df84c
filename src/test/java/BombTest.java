import org.junit.Assert;
import org.junit.Test;

public class BombTest {
	@Test
	public void theBombClearsEnemyShotsAndDestroysCraftInItsArea() throws Exception {
		Game.toChapter(0);
		final Fighter player = Game.engine.player;
		final Bullet[] craft = (Bullet[]) Game.get("bullets");
		final Enemy[] fire = (Enemy[]) Game.get("enemyShots");
		Bullet.globalTimer = 0;
		// Pilot 0's bomb stays at (120, 160), its hit box 200 x 200 around that. Picked: a craft
		// and a straight-down shot in its upper part, away from the fighter's own fire at x 120,
		// that cannot leave the screen by themselves while the bomb's 50 frames run.
		final Bullet[] target = new Bullet[1];
		final Enemy[] shot = new Enemy[1];
		Game.until("a craft and a shot in the bomb's area", () -> {
			target[0] = null;
			shot[0] = null;
			for (Bullet b : craft) {
				int x = b.movement.position.x.get(), y = b.movement.position.y.get();
				if (b.active && Math.abs(x - 120) > 24 && x > 30 && x < 210 && y > 70 && y < 140) {
					target[0] = b;
				}
			}
			for (Enemy e : fire) {
				int x = e.position.x.get(), y = e.position.y.get();
				if (e.active && e.velocity.x.value == 0 && Math.abs(x - 120) > 24 && x > 30 && x < 210 && y > 70
						&& y < 120) {
					shot[0] = e;
				}
			}
			return target[0] != null && shot[0] != null && player.isReady();
		});
		int score = (Integer) Game.get("score");
		Game.press(48);
		Game.until("the bomb", () -> fighter("state").equals(2));
		Assert.assertEquals(2, player.bombs);
		Sprite bomb = player.stage.bombEffect;
		Assert.assertFalse(bomb.dirty);
		Assert.assertEquals(120, bomb.x);
		Assert.assertEquals(160, bomb.y);
		Game.until("the shot is cleared", () -> !shot[0].active);
		Game.until("the craft is destroyed", () -> !target[0].active);
		Assert.assertEquals("both while the bomb runs", 2, fighter("state"));
		Assert.assertTrue((Integer) Game.get("score") > score);
		Game.until("the bomb ends", () -> fighter("state").equals(1));
		Assert.assertTrue(bomb.dirty);

		// No bomb in stock: the 0 key does nothing.
		player.bombs = 0;
		Game.press(48);
		Game.until("the key is taken", () -> !player.firePressed);
		Assert.assertEquals(1, fighter("state"));
		Assert.assertTrue(bomb.dirty);
	}

	private static Object fighter(String name) throws Exception {
		return Game.field(Fighter.class, name).get(Game.engine.player);
	}
}
