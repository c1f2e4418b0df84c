import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class BossTest {
	/**
	 * The boss comes down and fights (shots, its command list moving on), loses health to
	 * the bomb and to the player's shots, after its death comes back as its second form, and
	 * after that one gives the stage-clear bonus and the stage-clear screen. (The engine runs
	 * thousands of frames a second here, so the checks wait for lasting outcomes.)
	 */
	@Test
	public void theBossEntersFightsDiesReturnsAndGivesTheBonus() throws Exception {
		final Enemy3 boss = Game.toBoss();
		final Fighter player = Game.engine.player;
		final int maxHp = player.getMaxHp();
		// Shots then pass through the player.
		player.invincibleTime = 1 << 30; // the boss's shots pass through the player
		player.hp = 0; // a player without health does not fire
		Game.until("the fight", () -> boss.state == 1);
		Assert.assertTrue("the boss came down from its start",
				boss.movement.position.y.get() > boss.stage.commands[0][29]);
		final Enemy[] shots = (Enemy[]) Game.get("enemyShots");
		Game.until("a boss shot", () -> anyActive(shots));
		Game.until("the armour attack, third in its list", () -> boss.currentCommand == 123);

		// The bomb, with the player at the left edge where its own shots cannot reach the boss.
		player.x.set((short) 12);
		// Shots from x 12 cannot reach a boss at x 120 or more, so only the bomb hurts it.
		Game.until("the boss on the right", () -> boss.movement.position.x.get() >= 120);
		final int bombs = player.bombs;
		// Health is given back just for the key press and taken again after, so the player fires
		// nothing meanwhile.
		player.hp = maxHp;
		Game.press(48);
		Game.until("the bomb goes off", () -> player.bombs < bombs);
		player.hp = 0;
		Game.until("the bomb hurts the boss", () -> health(boss) < 15000);
		Game.until("the bomb ends", () -> player.saveData.bombEffect.dirty);

		// Baseline after the bomb, so the next drop comes from a shot.
		final short afterBomb = health(boss);
		player.x.set((short) 120);
		player.hp = maxHp;
		Game.until("a shot hurts the boss", () -> health(boss) < afterBomb);
		player.hp = 0;
		final Enemy[] own = (Enemy[]) Game.get("playerShots");
		// Waits until every player shot is gone, so none changes health or score later.
		Game.until("the player's shots are gone", () -> !anyActive(own));

		final int score = (Integer) Game.get("score");
		boss.damage((short) 15000);
		Game.until("the second form fights", () -> (Byte) field("stageIndex").get(boss) == 1 && boss.state == 1);
		Assert.assertEquals(15000, health(boss));
		Assert.assertFalse(boss.finished);
		// The bonus comes only after the second form.
		Assert.assertEquals("no bonus after the first form", score, ((Integer) Game.get("score")).intValue());
		boss.damage((short) 15000);
		Game.until("the boss is beaten", () -> boss.finished);
		// The bonus equals the stage's duration.
		Assert.assertEquals(score + boss.stage.duration, ((Integer) Game.get("score")).intValue());
		Game.until("the stage-clear screen", () -> Game.at(3, 34));
	}

	private static boolean anyActive(Enemy[] shots) {
		for (Enemy shot : shots) {
			if (shot.active) {
				return true;
			}
		}
		return false;
	}

	private static Field field(String name) throws Exception {
		return Game.field(Enemy3.class, name);
	}

	private static short health(Enemy3 boss) throws Exception {
		return (Short) field("health").get(boss);
	}
}
