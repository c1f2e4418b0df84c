import org.junit.Assert;
import org.junit.Test;

public class HideTest {
	/**
	 * Losing the screen parks the main menu on screen 50 until right soft brings it back; in a
	 * chapter it releases the held keys and pauses play (gameTime stops while frames go on).
	 */
	@Test
	public void losingTheScreenParksTheMenuAndPausesPlay() throws Exception {
		Game.toMenu();
		// The menu screen (23) is stored in savedScreen.
		Game.engine.hideNotify();
		Assert.assertEquals(23, ((Integer) Game.get("savedScreen")).intValue());
		Game.until("the parked menu", () -> Game.at(2, 50));
		frames(2);
		// Left soft does nothing here.
		Game.press(-6);
		Assert.assertTrue("only right soft leaves it", Game.at(2, 50));
		Game.press(-7);
		Game.until("the main menu again", () -> Game.at(2, 23));

		Game.press(-5);
		Game.until("pilot select", () -> Game.at(2, 24));
		Game.press(-6);
		Game.until("the controls page", () -> Game.at(2, 29));
		Game.press(-6);
		Game.until("the chapter", () -> Game.at(3, 33));
		frames(3);
		// Pressed without release, so right stays held (keyHeld[3]).
		Game.engine.keyPressed(-4);
		Assert.assertTrue(Game.engine.player.keyHeld[3]);
		Game.engine.hideNotify();
		Assert.assertTrue("play is paused", Engine.paused);
		Assert.assertFalse("the held key is let go", Game.engine.player.keyHeld[3]);
		final int time = ((Integer) Game.get("gameTime")).intValue();
		// Frames go on while paused, so the clock can be checked.
		frames(10);
		Assert.assertEquals("the chapter's clock stands", time, ((Integer) Game.get("gameTime")).intValue());
		Assert.assertTrue(Game.at(3, 33));
	}

	/** Waits until the loop has run n more frames. */
	private static void frames(int n) throws Exception {
		final int start = ((Short) Game.get("frameCount")).intValue();
		Game.until(n + " frames", () -> (((Short) Game.get("frameCount")).intValue() - start & 0x7fff) >= n);
	}
}
