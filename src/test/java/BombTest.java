import org.junit.Assert;
import org.junit.Test;

public class BombTest {
	@Test
	public void theBombClearsEnemyShotsAndDestroysCraftInItsArea() throws Exception {
		Game.toChapter(0);
		final Fighter player = Game.engine.player;
		Game.until("the fighter has flown in", () -> player.isReady());
		// Pilot 0's bomb stays at (120, 160), its hit box 200 x 200 around that. Set up in a
		// pause: a craft and a shot at rest in its upper part, away from the fighter's own fire.
		Game.press(-6);
		// A craft and a shot are put straight into the engine's pools while play is paused.
		Bullet target = ((Bullet[]) Game.get("bullets"))[30];
		target.spawn(Game.engine.resourceData.entries[1], (short) 0);
		target.movement.position.set((short) 60, (short) 90);
		Enemy shot = ((Enemy[]) Game.get("enemyShots"))[255];
		shot.actor = Game.engine.resourceData.sprites[3];
		shot.position.set((short) 180, (short) 90);
		shot.velocity.set((short) 0, (short) 0);
		shot.active = true;
		Game.press(-7);
		// Score is taken before the bomb, so the craft's kill must raise it.
		int score = (Integer) Game.get("score");
		// Key 48 is the 0 key, the bomb key.
		Game.press(48);
		Game.until("the bomb", () -> fighter("state").equals(2));
		// The bomb takes one from the stock.
		Assert.assertEquals(2, player.bombs);
		Sprite bomb = player.saveData.bombEffect;
		// dirty is false while the bomb effect plays and true once it ends.
		Assert.assertFalse(bomb.dirty);
		Assert.assertEquals(120, bomb.x);
		Assert.assertEquals(160, bomb.y);
		Game.until("the shot is cleared", () -> !shot.active);
		Game.until("the craft is destroyed", () -> !target.active);
		// State 2 lasts the whole bomb, so both outcomes fall within it.
		Assert.assertEquals("both while the bomb runs", 2, fighter("state"));
		Assert.assertTrue((Integer) Game.get("score") > score);
		Game.until("the bomb ends", () -> fighter("state").equals(1));
		Assert.assertTrue(bomb.dirty);

		// No bomb in stock: the 0 key does nothing.
		player.bombs = 0;
		Game.press(48);
		// Waits for the engine to take the press before checking that nothing happened.
		Game.until("the key is taken", () -> !player.firePressed);
		Assert.assertEquals(1, fighter("state"));
		Assert.assertTrue(bomb.dirty);
	}

	private static Object fighter(String name) throws Exception {
		return Game.field(Fighter.class, name).get(Game.engine.player);
	}
}
