import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Test;

public class StoryTest {
	/**
	 * The story scrolls; a tap plays the video (screen 20) frame by frame to the main menu; left
	 * soft on the story starts the opening (32).
	 */
	@Test
	public void theStoryLeadsToTheVideoAndTheOpening() throws Exception {
		Game.toStory();
		// The scroll counts down; 20 pixels up is enough to prove it moves.
		final int top = ((Short) Game.get("scrollY")).intValue();
		Game.until("the text scrolls", () -> ((Short) Game.get("scrollY")).intValue() <= top - 20);
		Assert.assertTrue(Game.at(2, 28));

		Game.tap(120, 160);
		// The video runs at its own pace (delayTicks 284), so this wait leaves the frame wait alone.
		waitFor("the video", () -> Game.at(2, 20));
		VideoPlayer video = (VideoPlayer) Game.get("videoSprite");
		final int first = frameIndex(video);
		waitFor("the next video frame", () -> Game.at(2, 20) && frameIndex(video) != first);
		Game.until("the main menu after the video", () -> Game.at(2, 23));

		// Back on the story, as the logo leaves it, left soft skips to the opening.
		Method change = Engine.class.getDeclaredMethod("changeState", int.class, int.class, boolean.class);
		// changeState is private, so it is called by reflection; (2, 28) is the story screen
		// tested above.
		change.setAccessible(true);
		change.invoke(Game.engine, 2, 28, false);
		Game.until("the story again", () -> Game.at(2, 28));
		Game.press(-6);
		Game.until("the opening", () -> Game.at(2, 32));
	}

	private static int frameIndex(VideoPlayer video) throws Exception {
		return Game.field(VideoPlayer.class, "frameIndex").getInt(video);
	}

	private static void waitFor(String what, Game.Check check) throws Exception {
		// This only polls on wall-clock time, up to 30 s, sleeping 2 ms between checks.
		long end = System.currentTimeMillis() + 30000L;
		while (!check.met()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			Thread.sleep(2L);
		}
	}
}
