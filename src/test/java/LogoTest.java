/*
 * Reaches the story past the logo and checks sound stayed off.
 */
import org.junit.Assert;
import org.junit.Test;

public class LogoTest {
	@Test
	public void noMusicGoesFromTheLogoToTheStory() throws Exception {
		Game.toStory();
		Assert.assertFalse((Boolean) Game.get("soundOn"));
	}
}
