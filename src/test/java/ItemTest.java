import org.junit.Assert;
import org.junit.Test;

public class ItemTest {
	@Test
	public void theCarrierDropsAnItemAndPickUpsRaisePowerAndBombsUpToTheirCaps() throws Exception {
		Game.toChapter(0);
		// The single craft of wave 1 carries an item; the fighter's fire at x 120 shoots it down.
		final Enemy2[] items = (Enemy2[]) Game.get("enemies");
		// The carrier's drop lands in slot 0 of the enemies array.
		Game.until("a dropped item", () -> !items[0].idle);
		final Enemy2 item = items[0];
		Assert.assertTrue(item.kind == 0 || item.kind == 1);
		Assert.assertTrue("the carrier's 50 points", (Integer) Game.get("score") >= 50);

		final Fighter player = Game.engine.player;
		Assert.assertEquals(3, player.bombs);
		// Power: both weapon slots rise and the volley widens (pilot 0: 1, 3, 5 shots).
		pickUp(item, 1);
		Assert.assertEquals(1, player.weaponLevels[2]);
		Assert.assertEquals(1, player.weaponLevels[3]);
		final Enemy[] shots = (Enemy[]) Game.get("playerShots");
		// A shot with sideways velocity shows the volley has widened beyond one.
		Game.until("a spread shot", () -> {
			for (Enemy shot : shots) {
				if (shot.active && shot.velocity.x.value != 0) {
					return true;
				}
			}
			return false;
		});
		pickUp(item, 1);
		Assert.assertEquals(2, player.weaponLevels[2]);
		int score = (Integer) Game.get("score");
		pickUp(item, 1);
		// Level 2 is the cap, so the third pick-up pays points instead.
		Assert.assertEquals("three power levels", 2, player.weaponLevels[2]);
		assertBonus("power at its cap pays 1000", score);

		// Bombs: one each, up to the limit of 5, then 1000 points instead.
		pickUp(item, 0);
		pickUp(item, 0);
		Assert.assertEquals(5, player.bombs);
		score = (Integer) Game.get("score");
		pickUp(item, 0);
		Assert.assertEquals(5, player.bombs);
		assertBonus("bombs at their cap pay 1000", score);
	}

	/**
	 * 1000 points, give or take the few points the fighter's shots may score meanwhile.
	 */
	private static void assertBonus(String what, int before) throws Exception {
		int gained = (Integer) Game.get("score") - before;
		// Under 1100, so stray shot points count but a second bonus would not.
		Assert.assertTrue(what + ": " + gained, gained >= 1000 && gained < 1100);
	}

	/**
	 * Puts the item, of the given kind and at rest, on the fighter's hit box and waits until the
	 * game collects it.
	 */
	private static void pickUp(final Enemy2 item, int kind) throws Exception {
		Fighter player = Game.engine.player;
		item.kind = (byte) kind;
		// No bounce and no velocity: the item stays where it is put.
		item.bounceTime = 0;
		item.velocity.set((short) 0, (short) 0);
		// Offset (-2, +14) from the fighter's position lands on its hit box.
		item.position.set((short) (player.x.get() - 2), (short) (player.y.get() + 14));
		// Put back into play; collection sets idle again.
		item.idle = false;
		Game.until("the pick-up", () -> item.idle);
	}
}
