import org.junit.Assert;
import org.junit.Test;

public class OpeningTest {
	/**
	 * Left alone, the story scrolls to its end and starts the opening (state 2, screen 32), which
	 * plays its six panels through and ends on the main menu (23), dropping its images.
	 */
	@Test
	public void theOpeningPlaysThroughToTheMainMenu() throws Exception {
		Game.toStory();
		Game.until("the end of the scroll starts the opening", () -> Game.at(2, 32));
		// Held by reference: the same array's slots are expected to be nulled on leaving.
		final Object[] images = (Object[]) Game.get("introImages");
		Assert.assertNotNull("the opening's panels are loaded", images[0]);
		// Phase 5 is the sixth and last panel.
		Game.until("the last panel", () -> ((Integer) Game.get("introPhase")).intValue() == 5);
		Game.until("the main menu", () -> Game.at(2, 23));
		for (int i = 0; i < images.length; i++) {
			Assert.assertNull("image " + i + " is dropped", images[i]);
		}
	}
}
