/*
 * Steps the game from the main menu to the ranking screen and checks that it shows five entries
 * written beforehand into the record store as RankData's saved bytes, then goes back to the menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class RankingTest {
	/**
	 * Menu entry 4 opens the ranking (screen 27), read-only, with the five names and
	 * scores of record store "DLG_CQ"; right soft goes back to the menu.
	 */
	@Test
	public void theRankingShowsTheFiveEntriesOfItsRecordStore() throws Exception {
		Game.toMenu();
		String[] names = { "AAA", "BBB", "CCC", "DDD", "EEE" };
		int[] scores = { 900, 800, 700, 600, 500 };
		RankData stored = new RankData(null);
		stored.names = names.clone();
		stored.scores = scores.clone();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RankData.save(stored, new DataOutputStream(bytes));
		// The record must be in the store before the ranking screen reads it.
		RecordStore store = RecordStore.openRecordStore("DLG_CQ", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		// These presses step the menu selection to entry 4, which the wait below confirms.
		for (int i = 0; i < 4; i++) {
			Game.press(-4);
		}
		Game.until("menu entry 4", () -> ((Byte) Game.get("menuIndex")).intValue() == 4);
		Game.press(-5);
		// rankTable() is checked for null before its data is compared.
		Game.until("the ranking with the stored entries", () -> Game.at(2, 27) && rankTable() != null
				&& Arrays.equals(names, rankTable().data.names) && Arrays.equals(scores, rankTable().data.scores));
		Assert.assertFalse("read-only", (Boolean) Game.get("nameEntryActive"));
		Game.press(-7);
		Game.until("the main menu again", () -> Game.at(2, 23));
	}

	private static RankTable rankTable() throws Exception {
		// Reads the static field through reflection, so no instance is passed.
		return (RankTable) Game.field(RankTable.class, "instance").get(null);
	}
}
