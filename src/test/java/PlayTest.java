import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class PlayTest {
	@Test
	public void wavesComeAndShotsKillCraftForScoreAndAnExplosion() throws Exception {
		play(0);
		final Bullet craft = ((Bullet[]) Game.get("bullets"))[0];
		Game.until("the first wave", () -> craft.active);
		Assert.assertSame("wave 1 is the item carrier", ((LevelLoader) Game.get("resourceData")).entries[0],
				craft.type);
		final int y0 = craft.movement.position.y.get();
		Game.until("the craft flies down", () -> craft.movement.position.y.get() > y0);

		// The fighter fires on its own, straight up at x 120 where the carrier flies down.
		final Enemy[] shots = (Enemy[]) Game.get("playerShots");
		Game.until("a shot of the fighter", () -> shots[0].active);
		Assert.assertTrue(shots[0].velocity.y.get() < 0);
		Game.until("the carrier is shot down", () -> !craft.active);
		int x = craft.movement.position.x.get();
		int y = craft.movement.position.y.get();
		Assert.assertTrue("killed on screen, not flown off", y > 0 && y < 320);
		Assert.assertTrue("its 50 points and the hits", (Integer) Game.get("score") > 50);
		Effect blast = null;
		for (Effect effect : (Effect[]) Game.get("effects")) {
			if (effect.x == x && effect.y == y) {
				blast = effect;
			}
		}
		Assert.assertNotNull("an explosion where it died", blast);
		final Effect played = blast;
		Game.until("the explosion plays out", () -> played.idle);

		// The arrows move the fighter; it stays on the screen.
		final Fighter player = Game.engine.player;
		Assert.assertEquals("the fighter has flown in", 1, fighter("state"));
		final int x0 = player.x.get();
		Game.engine.keyPressed(-3);
		Game.until("it moves left", () -> player.x.get() < x0 - 40);
		Game.engine.keyReleased(-3);
		Game.engine.keyPressed(-1);
		Game.until("it moves up to the top and stops there", () -> player.y.get() == 0);
		Game.engine.keyReleased(-1);

		// Craft fire at the fighter once the stage's first 200 frames are over.
		final Enemy[] fire = (Enemy[]) Game.get("enemyShots");
		Game.until("an enemy shot", () -> fire[0].active);
	}

	private static void play(int pilot) throws Exception {
		Game.toMenu();
		Game.press(-5);
		Game.until("pilot select", () -> Game.at(2, 24));
		for (int i = 0; i < pilot; ++i) {
			Game.press(-4);
		}
		Game.press(-5);
		Game.until("the controls page", () -> Game.at(2, 29));
		Game.press(-6);
		Game.until("the chapter", () -> Game.at(3, 33));
	}

	private static Object fighter(String name) throws Exception {
		Field field = Fighter.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(Game.engine.player);
	}
}
