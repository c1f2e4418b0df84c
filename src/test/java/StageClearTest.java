import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class StageClearTest {
	/**
	 * After the boss, the stage-clear screen; left soft saves the game (score, lives, the
	 * next chapter, power) into "feiji" and shows 41; right soft there goes on to chapter 2 with
	 * the score kept.
	 */
	@Test
	public void theStageClearSavesAndGoesOnToTheNextChapter() throws Exception {
		Game.toStageClear();
		final int score = (Integer) Game.get("score");
		final int lives = Game.engine.player.lives;
		Game.press(-6);
		Game.until("the saved screen", () -> Game.at(3, 41));
		// false means the store must already exist; the save has to have created it.
		RecordStore store = RecordStore.openRecordStore("feiji", false);
		Assert.assertEquals(1, store.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Record layout, read in order: pilot byte, score int, lives byte, chapter byte, power
		// byte.
		Assert.assertEquals("pilot", 0, in.readByte());
		Assert.assertEquals("score", score, in.readInt());
		Assert.assertEquals("lives", lives, in.readByte());
		Assert.assertEquals("the chapter to resume", 1, in.readByte());
		Assert.assertEquals("power", Game.engine.player.weaponLevels[2], in.readByte());
		store.closeRecordStore();

		Game.press(-7);
		final int[] kept = new int[1];
		// The score is sampled on every check because it may rise once chapter 2 plays; hence >=.
		Game.until("chapter 2", () -> {
			kept[0] = (Integer) Game.get("score");
			// The chapter byte is zero-based, so 1 is chapter 2.
			return Game.at(3, 33) && (Byte) Game.get("chapter") == 1;
		});
		Assert.assertEquals("/bg2.png", Game.engine.resourceData.title);
		Assert.assertTrue("the score is kept: " + kept[0], kept[0] >= score);
	}
}
