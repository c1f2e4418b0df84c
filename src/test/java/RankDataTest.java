/*
 * Checks RankData's rank search against its default five-entry table, and a save-then-load round
 * trip through in-memory data streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class RankDataTest {
	@Test
	public void aScoreRanksAboveTheFirstLowerOneAndTiesRankBelow() {
		RankData data = new RankData(null); // 25000, 16000, 12100, 12000, 1000
		Assert.assertEquals(0, data.findRank(25001));
		Assert.assertEquals("a tie ranks below", 1, data.findRank(25000));
		Assert.assertEquals(3, data.findRank(12001));
		Assert.assertEquals(4, data.findRank(12000));
		// A score equal to the last entry would rank below all five, so there is no place for it.
		Assert.assertEquals("no place", -1, data.findRank(1000));
	}

	@Test
	public void savedRanksLoadBackWithMissingNamesAsEmpty() {
		RankData data = new RankData(null);
		// A null name is saved and reads back as an empty string.
		data.names[2] = null;
		data.scores[4] = 77;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RankData.save(data, new DataOutputStream(bytes));
		RankData loaded = new RankData(null);
		// Zeroed first so that the asserted 25000 can only come from the loaded bytes.
		loaded.scores[0] = 0;
		RankData.load(loaded, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Assert.assertArrayEquals(new String[] { "OGL", "GP", "", "ABC", "Bobby" }, loaded.names);
		Assert.assertArrayEquals(new int[] { 25000, 16000, 12100, 12000, 77 }, loaded.scores);
	}
}
