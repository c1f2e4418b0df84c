/*
 * Checks the menu's continue entry: with no save record it leads to pilot select and back, and
 * once a record is added to the "feiji" store it resumes the saved chapter with that pilot, score,
 * lives and power level, then runs its waves. The score bytes 0, 0, 4, 210 read as 4 * 256 + 210 =
 * 1234.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueResumesTheSavedChapterWithItsPilotScoreLivesAndPower() throws Exception {
		Game.toMenu();
		Game.engine.keyReleased(-4);
		Assert.assertEquals(1, ((Byte) Game.get("menuIndex")).intValue());
		Game.press(-5);
		Assert.assertEquals("no save: pilot select", 24, Game.screen());
		Game.press(-7);
		Assert.assertEquals(23, Game.screen());

		// Saved on clearing chapter 1, as Engine.writeSave lays it out: pilot 2, score 1234, one
		// spare life, chapter 1 + 1, power level 2.
		byte[] save = { 2, 0, 0, 4, (byte) 210, 1, 1, 2 };
		RecordStore store = RecordStore.openRecordStore("feiji", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();
		Game.press(-5);
		// Waits for loadPending to clear as well as the screen, so the fields below are read only
		// after the save has been applied.
		Game.until("the saved chapter", () -> Game.at(3, 33) && !(Boolean) Game.get("loadPending"));
		Fighter player = Game.engine.player;
		Assert.assertEquals("chapter 2", 1, ((Byte) Game.get("chapter")).intValue());
		Assert.assertEquals(2, Engine.saveSlot);
		Assert.assertEquals(2, player.getPlayerId());
		Assert.assertEquals(1234, (int) (Integer) Game.get("score"));
		Assert.assertEquals(1, player.lives);
		Assert.assertEquals(2, player.weaponLevels[2]);
		Game.until("waves of chapter 2", () -> ((Bullet[]) Game.get("bullets"))[0].active);
	}
}
