import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class GameOverTest {
	/**
	 * The last life lost to an enemy shot with a ranking score opens name entry (38); the
	 * three letters go into the ranking and its record store "DLG_CQ"; then "continue this
	 * chapter?" (36): yes restarts chapter 1 afresh. A second game over without a ranking score
	 * goes straight to 36, where no goes back to the menu.
	 */
	@Test
	public void gameOverEntersTheNameThenContinuesOrLeaves() throws Exception {
		Game.toChapter(0);
		Game.set("score", Integer.valueOf(30000));
		loseTheLastLife();
		Game.until("name entry", () -> Game.at(3, 38));
		// Read after the fact: the score may have grown past 30000 before the game ended.
		final int score = (Integer) Game.get("score");
		Assert.assertTrue(score >= 30000);
		// Down turns A to B, right moves to the next letter, up from A wraps to Z, OK enters.
		for (int key : new int[] { -2, -4, -4, -1, -5 }) { // B, A, Z
			Game.press(key);
		}
		RankData ranks = RankTable.getInstance().data;
		Assert.assertEquals("BAZ", ranks.names[0]);
		Assert.assertEquals(score, ranks.scores[0]);
		RecordStore store = RecordStore.openRecordStore("DLG_CQ", false);
		RankData saved = new RankData(null);
		RankData.load(saved, new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1))));
		Assert.assertEquals("BAZ", saved.names[0]);
		Assert.assertEquals(score, saved.scores[0]);
		store.closeRecordStore();
		// Right soft leaves the ranking for the continue question.
		Game.press(-7);
		Game.until("continue this chapter?", () -> Game.at(3, 36));

		Game.press(-6);
		Game.until("chapter 1 again", () -> Game.at(3, 33));
		Assert.assertEquals(0, ((Byte) Game.get("chapter")).intValue());
		Assert.assertEquals(0, ((Integer) Game.get("score")).intValue());
		// A fresh start gives 2 lives.
		Assert.assertEquals(2, Game.engine.player.lives);

		loseTheLastLife();
		Game.until("continue this chapter? (no ranking)", () -> Game.at(3, 36));
		Game.press(-7);
		Game.until("the main menu", () -> Game.at(2, 23));
	}

	/**
	 * With one life and one point of health left, the player is put in the path of an enemy
	 * shot while the engine is paused, and the game goes on until the shot has hit.
	 */
	private static void loseTheLastLife() throws Exception {
		final Fighter player = Game.engine.player;
		final Enemy[] shots = (Enemy[]) Game.get("enemyShots");
		final Enemy[] shot = new Enemy[1];
		Game.until("an enemy shot on screen", () -> {
			// Pause before scanning so the chosen shot stands still; unpause when none is found so
			// frames can bring one.
			Game.set("paused", Boolean.TRUE);
			shot[0] = null;
			for (Enemy s : shots) {
				// Away from the edges so the shot is not freed before it reaches the fighter.
				if (s.active && s.position.y.get() > 20 && s.position.y.get() < 200
						&& s.position.x.get() > 20 && s.position.x.get() < 220) {
					shot[0] = s;
				}
			}
			if (shot[0] == null) {
				Game.set("paused", Boolean.FALSE);
			}
			return shot[0] != null;
		});
		final int f0 = ((Number) Game.get("frameCount")).intValue();
		// Two counts on from f0 means at least one whole frame ran after the pause took hold; the
		// mask follows the wrap at 32767.
		Game.until("a whole frame", () -> {
			int f = ((Number) Game.get("frameCount")).intValue();
			return f != f0 && f != ((f0 + 1) & 0x7fff);
		});
		// With no lives left and 1 health point, a single hit ends the game (lives goes below 0).
		player.lives = 0;
		player.hp = 1;
		player.invincibleTime = 0;
		// The shot moves before it is tested: meet it one step on; its box hangs below its
		// position, the player's at y + 12.
		player.x.set((short) (shot[0].position.x.get() + shot[0].velocity.x.get()));
		player.y.set((short) (shot[0].position.y.get() + shot[0].velocity.y.get() - 12));
		Game.set("paused", Boolean.FALSE);
		Game.until("the last life lost", () -> player.lives < 0);
	}
}
