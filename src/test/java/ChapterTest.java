import org.junit.Assert;
import org.junit.Test;

public class ChapterTest {
	@Test
	public void aChapterPlaysFromItsWavesToTheBoss() throws Exception {
		Game.toMenu();
		Game.press(-5);
		Game.until("pilot select", () -> Game.at(2, 24));
		Game.press(-6);
		Game.until("the controls page", () -> Game.at(2, 29));
		Game.press(-6);
		Game.until("the chapter", () -> Game.at(3, 33));
		final Bullet[] craft = (Bullet[]) Game.get("bullets");
		Game.until("a wave", () -> craft[0].active);
		final int y0 = craft[0].movement.position.y.get();
		Game.until("the craft moves", () -> craft[0].movement.position.y.get() != y0);
		Game.until("the boss", () -> Game.at(3, 35));
		System.out.println("score " + Game.get("score") + " hp " + Game.engine.player.hp);
	}
}
