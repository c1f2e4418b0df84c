import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameAsksOverASaveThenPicksAPilotAndStartsChapterOne() throws Exception {
		Game.toMenu();
		Game.press(-5);
		Assert.assertEquals("no save: pilot select", 24, Game.screen());
		Game.press(-7);
		Assert.assertEquals(23, Game.screen());
		// The look for a save closed the store again, or no new game could delete it.
		RecordStore.deleteRecordStore("feiji");
		// A saved game as Engine.writeSave lays it out: pilot, score, lives, chapter, power.
		byte[] save = { 0, 0, 0, 1, 44, 1, 2, 1 };
		RecordStore store = RecordStore.openRecordStore("feiji", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();

		Game.press(-5);
		Game.until("the confirmation", () -> Game.at(2, 31));
		Game.press(-7);
		Game.until("the menu again", () -> Game.at(2, 23));
		// Declining the confirmation keeps the save record.
		Assert.assertEquals("no keeps the save", 1, records());
		Game.press(-5);
		Game.until("the confirmation again", () -> Game.at(2, 31));
		Game.press(-6);
		Game.until("pilot select", () -> Game.at(2, 24));
		Assert.assertEquals("yes clears the save", 0, records());

		// Right and left wrap over the three pilots of /g.b, whose attack power is 8, 6, 7.
		int[] keys = { -4, -4, -4, -3 };
		int[] pilots = { 1, 2, 0, 2 };
		for (int i = 0; i < keys.length; ++i) {
			Game.press(keys[i]);
			Assert.assertEquals(pilots[i], Engine.saveSlot);
			Assert.assertEquals(new int[] { 8, 6, 7 }[pilots[i]], power());
		}

		Game.press(-5);
		Game.until("the controls page", () -> Game.at(2, 29));
		Game.press(-6);
		Game.until("chapter 1", () -> Game.at(3, 33));
		Assert.assertEquals(0, ((Byte) Game.get("chapter")).intValue());
		Assert.assertEquals(0, ((Integer) Game.get("score")).intValue());
		// The last pilot chosen, 2, is the one played.
		Assert.assertEquals(2, Game.engine.player.getPlayerId());
	}

	private static int records() throws Exception {
		// listRecordStores returns null when no store exists.
		String[] stores = RecordStore.listRecordStores();
		if (stores == null || !java.util.Arrays.asList(stores).contains("feiji")) {
			return 0;
		}
		RecordStore store = RecordStore.openRecordStore("feiji", false);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}

	private static int power() throws Exception {
		SaveData data = (SaveData) Game.get("saveData");
		// Slot 2 of params is the chosen pilot's attack power.
		return data.params[2];
	}
}
