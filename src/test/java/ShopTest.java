import org.junit.Assert;
import org.junit.Test;

public class ShopTest {
	/**
	 * A tap on the left half of the stage-clear screen opens the shop; each of max
	 * health, bomb limit, extra life and fire power is refused with too few points, bought for
	 * its price (the score pays) and then refused at its cap.
	 */
	@Test
	public void theShopSellsEachUpgradeForScoreUpToItsCap() throws Exception {
		Game.toStageClear();
		Game.tap(50, 180);
		Game.until("the shop", () -> Game.at(3, 37));
		final Fighter player = Game.engine.player;
		// Prices in shop order: max health, bomb limit, extra life, fire power.
		int[] costs = { 10000, 10000, 20000, 20000 };
		for (int item = 0; item < 4; item++) {
			if (item > 0) {
				// Key -2 moves one row down, so the index must equal the item number.
				Game.shopReady();
				Game.press(-2);
				Assert.assertEquals(item, ((Byte) Game.get("menuIndex")).intValue());
			}
			int before = value(player, item);
			// One point short must give the refusal message and change neither value nor score.
			Game.set("score", Integer.valueOf(costs[item] - 1));
			Game.buy("积分不足");
			Assert.assertEquals(before, value(player, item));
			Assert.assertEquals(costs[item] - 1, ((Integer) Game.get("score")).intValue());

			// One below the cap (7 health, 9 bombs, 6 spare lives, power level 2).
			switch (item) {
			case 0:
				player.saveData.params[0] = 6;
				break;
			case 1:
				// The bomb limit is read from params at 37 plus weaponLevels[4], so that slot is
				// the one set.
				player.saveData.params[37 + player.weaponLevels[4]] = 8;
				break;
			case 2:
				player.lives = 5;
				break;
			default:
				player.weaponLevels[2] = 1;
				break;
			}
			int below = value(player, item);
			// Paying the price out of price + 5 must leave exactly 5.
			Game.set("score", Integer.valueOf(costs[item] + 5));
			Game.buy("兑换成功");
			Assert.assertEquals(below + 1, value(player, item));
			Assert.assertEquals(5, ((Integer) Game.get("score")).intValue());

			// At the cap, even twice the price is refused and the score stays untouched.
			Game.set("score", Integer.valueOf(costs[item] * 2));
			Game.buy("已到最大值");
			Assert.assertEquals(below + 1, value(player, item));
			Assert.assertEquals(costs[item] * 2, ((Integer) Game.get("score")).intValue());
		}

		// A tap on a row selects its entry; below the four rows a tap selects nothing.
		Game.shopReady();
		Game.tap(30, 60);
		Assert.assertEquals(0, ((Byte) Game.get("menuIndex")).intValue());
		// y 180 lies below the four rows, so the index stays 0.
		Game.tap(30, 180);
		Assert.assertEquals(0, ((Byte) Game.get("menuIndex")).intValue());
	}

	private static int value(Fighter player, int item) {
		switch (item) {
		case 0:
			return player.getStartHp();
		case 1:
			return player.getBombLimit();
		case 2:
			return player.lives;
		default:
			return player.weaponLevels[2];
		}
	}
}
