import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class EndingTest {
	/**
	 * Clearing the last chapter (4), then chapter 5's bosses, brings the ending (state 3,
	 * screen 32), whose text scrolls; left soft plays again from chapter 1; right soft goes to the
	 * ranking with name entry, and OK writes the name to record store "DLG_CQ".
	 */
	@Test
	public void theEndingScrollsThenPlaysAgainOrGoesToTheRanking() throws Exception {
		// Pilot 0; the chapter field is then forced so this run is treated as the last chapter.
		Game.toChapter(0);
		Game.set("chapter", Byte.valueOf((byte) 3)); // play it as the last chapter, 4
		clearBoss();
		Game.until("stage clear", () -> Game.at(3, 34));
		// Right soft on the stage-clear screen leads straight on to the next chapter's play screen
		// (35), with no shop.
		Game.press(-7);
		Game.until("chapter 5", () -> Game.at(3, 35) && (Byte) Game.get("chapter") == 4);
		Game.set("stageIndex", Byte.valueOf((byte) 3)); // its fourth boss
		clearBoss();
		Game.until("the ending", () -> Game.at(3, 32));
		// Below 300 shows the text has started to move, so left soft is pressed mid-scroll.
		Game.until("the end text scrolls", () -> (Short) Game.get("scrollY") < 300);
		Game.press(-6);
		Game.until("chapter 1 again", () -> Game.at(3, 33) && (Byte) Game.get("chapter") == 0);

		Game.set("chapter", Byte.valueOf((byte) 4)); // straight to chapter 5's last boss
		Game.set("stageIndex", Byte.valueOf((byte) 3));
		clearBoss();
		Game.until("the ending again", () -> Game.at(3, 32));
		// Set before right soft, so the ranking sees 30000 and places it first, above the stored
		// "OGL".
		Game.set("score", Integer.valueOf(30000));
		Game.press(-7);
		Game.until("name entry on the ranking", () -> Game.at(2, 27) && (Boolean) Game.get("nameEntryActive"));
		Assert.assertEquals("first place", 0, ((Byte) Game.get("nameEntryRank")).intValue());
		Game.press(-5);
		RecordStore store = RecordStore.openRecordStore("DLG_CQ", false);
		RankData saved = new RankData(null);
		// The record added last has the highest ID, one below getNextRecordID().
		RankData.load(saved, new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1))));
		Assert.assertEquals("AAA", saved.names[0]);
		Assert.assertEquals(30000, saved.scores[0]);
		Assert.assertEquals("the old first moves down", "OGL", saved.names[1]);
	}

	/**
	 * Skips the waves, then takes each boss form's health away through Enemy3.damage.
	 */
	private static void clearBoss() throws Exception {
		// A game time far past any wave brings the boss at once.
		Game.set("gameTime", Integer.valueOf(1000000));
		Game.until("the boss", () -> Game.at(3, 35) && Game.get("stage") != null);
		final Enemy3 boss = (Enemy3) Game.get("stage");
		Game.until("the boss is cleared", () -> {
			// Damage lands only while the boss fights (state 1), so each form is hit in turn until
			// finished.
			if (boss.state == 1) {
				boss.damage(Short.MAX_VALUE);
			}
			return boss.finished;
		});
	}
}
