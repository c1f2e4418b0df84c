/*
 * Drives the in-chapter pause menu by key. Left soft pauses, freezing gameTime while frames still
 * run, and OK picks a row. Up and down move over four rows that wrap. The leave row asks for
 * confirmation: right soft stays and left soft returns to the main menu. A "no" midway leaves the
 * run intact, so the chapter still clears to the shop and on to chapter 2.
 */
import org.junit.Assert;
import org.junit.Test;

public class PauseTest {
	@Test
	public void thePauseMenuContinuesTogglesSoundShowsHelpAndLeavesWithConfirmation() throws Exception {
		Game.toChapter(0);
		Game.until("the chapter's clock", () -> (Integer) Game.get("gameTime") > 0);

		Game.press(-6);
		Assert.assertTrue(Engine.paused);
		final int time = (Integer) Game.get("gameTime");
		final short frame = (Short) Game.get("frameCount");
		// More than ten frames must pass while gameTime stays put.
		Game.until("frames pass", () -> (Short) Game.get("frameCount") > frame + 10);
		Assert.assertEquals("the chapter stands still", time, (int) (Integer) Game.get("gameTime"));
		Game.press(-5);
		Assert.assertFalse("row 0 continues", Engine.paused);
		Game.until("the chapter goes on", () -> (Integer) Game.get("gameTime") > time);

		// Rows wrap: up from 0 is row 3, sound on/off.
		Game.press(-6);
		Game.press(-1);
		Game.press(-5);
		Assert.assertTrue("sound on", (Boolean) Game.get("soundOn"));
		Game.press(-5);
		Assert.assertFalse("sound off", (Boolean) Game.get("soundOn"));
		Game.press(-1);
		Game.press(-5);
		Assert.assertEquals("row 2 is help", 39, Game.screen());
		Game.press(-7);
		Assert.assertEquals(33, Game.screen());
		Assert.assertTrue(Engine.paused);
		// From row 2, three downs wrap through rows 3 and 0 to row 1.
		Game.press(-2);
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		Assert.assertEquals("row 1 asks first", 40, Game.screen());
		Game.press(-7);
		Assert.assertEquals("no stays", 33, Game.screen());

		// After "no" the run goes on as before: cleared, its fighter still shops.
		Game.press(-1);
		Game.press(-5);
		Assert.assertFalse(Engine.paused);
		Game.clearChapter();
		Game.tap(50, 180);
		Game.until("the shop", () -> Game.at(3, 37));
		Assert.assertNotNull("the fighter is kept", Game.engine.player);
		// Gives enough points for the purchase whose success message buy checks.
		Game.set("score", Integer.valueOf(10000));
		Game.buy("兑换成功");
		Game.shopReady();
		Game.press(-7);
		Game.until("chapter 2", () -> Game.at(3, 33) && (Byte) Game.get("chapter") == 1);

		Game.press(-6);
		Game.press(-2);
		Game.press(-5);
		Assert.assertEquals(40, Game.screen());
		Game.press(-6);
		Game.until("the main menu", () -> Game.at(2, 23));
	}
}
