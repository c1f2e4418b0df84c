import org.junit.Assert;
import org.junit.Test;

public class BossRushTest {
	/**
	 * With menu entry 1, a tap on the menu's centre starts chapter 5, the boss rush, whose
	 * four bosses come from b1.b..b4.b, each loaded by ResourceLoader once the last is cleared;
	 * the run ends after the fourth.
	 */
	@Test
	public void theBossRushLoadsFourBossesInTurn() throws Exception {
		Game.toMenu();
		// Key -4 moves to menu entry 1, as the wait below checks.
		Game.press(-4);
		Game.until("menu entry 1", () -> ((Byte) Game.get("menuIndex")).intValue() == 1);
		Game.tap(120, 270);
		Game.until("pilot select", () -> Game.at(2, 24));
		Game.press(-6);
		Game.until("the controls page", () -> Game.at(2, 29));
		Game.press(-6);
		Enemy3 last = null;
		for (int n = 1; n <= 4; n++) {
			final Enemy3 previous = last;
			// The loader sets stage, then bossLoaded: a new boss seen first, then the flag.
			Game.until("boss " + n, () -> Game.at(3, 35) && Game.get("stage") != null
					&& Game.get("stage") != previous && Game.engine.bossLoaded);
			// chapter counts from 0, so 4 is chapter 5.
			Assert.assertEquals("chapter 5", 4, ((Byte) Game.get("chapter")).intValue());
			// The chapter index counts bosses from 0.
			Assert.assertEquals(n - 1, Engine.getChapterIndex(Game.engine));
			Stage expected = new Stage();
			expected.read(BossRushTest.class.getResourceAsStream("/b" + n + ".b"));
			// duration tells which stage file was read.
			Assert.assertEquals("boss " + n + " from b" + n + ".b", expected.duration, Game.engine.level.duration);
			last = (Enemy3) Game.get("stage");
			clear(last);
		}
		Game.until("the end of the run", () -> Game.at(3, 36));
	}

	/**
	 * Takes each form's health away through Enemy3.damage once it fights, until the boss is done.
	 */
	private static void clear(final Enemy3 boss) throws Exception {
		Game.until("the boss is cleared", () -> {
			if (boss.state == 1) {
				boss.damage(Short.MAX_VALUE);
			}
			// finished, not state, marks the boss done.
			return boss.finished;
		});
	}
}
