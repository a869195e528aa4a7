/*
 * Drives the town merchant, the artifact shop in the system menu and the mall purchase flow with
 * key presses in one game started in start. Before each test, inTheField clears the pending,
 * selection and funds flags, forces scene 6 with shopMode 0 and parks the leader at (80, 160),
 * away from the merchant. Purchases and sales are checked through BattleUnit.gold and itemCounts.
 * Payment answers come from MessageSender, whose answerPaid flag one test sets and a finally block
 * clears.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest extends Harness {
	@BeforeClass
	public static void start() throws Exception {
		newGame();
	}

	@Before
	public void inTheField() {
		BattleScreen.clearPending();
		BattleScreen.inSelection = BattleScreen.inSubMenu = BattleScreen.inSpecialMode = false;
		BattleScreen.insufficientFunds = false;
		BattleScreen.setScene(6);
		BattleScreen.shopMode = 0;
		BattleUnit.leader.setPixelPosition(80, 160, true);
		frames(2);
	}

	/** Walks up to the merchant and asks him with OK; his script opens the town shop. */
	static void toTheMerchant() {
		// From (240, 125), pressing 32772 must reach the merchant and open shop scene 14.
		BattleUnit.leader.setPixelPosition(240, 125, true);
		frames(2);
		press(32772);
		frames(2);
		assertEquals(14, BattleScreen.currentScene);
	}

	@Test
	public void theTownShopSellsAndBuysAtAFifth() {
		BattleUnit.gold = 1000;
		BattleUnit.itemCounts[1] = 0;
		toTheMerchant();
		press(32772);
		assertTrue(BattleScreen.actionPending);
		press(32772);
		// Buying item 1 costs 100: 1000 becomes 900.
		assertEquals(900, BattleUnit.gold);
		assertEquals(1, BattleUnit.itemCounts[1]);
		press(16387);
		frames(2);
		assertEquals(1, BattleScreen.shopMode);
		// Up to nine presses, until the selected row's first cell reads 13.
		for (int i = 0; i < 9 && BattleScreen.cardMenu.getSelectedCell(0) != 13; i++) {
			press(32769);
		}
		press(32772);
		press(32772);
		// Selling back pays a fifth of the price, 20: 900 becomes 920.
		assertEquals(920, BattleUnit.gold);
		assertEquals(0, BattleUnit.itemCounts[1]);
	}

	@Test
	public void aShopRowShowsTheItemsWholeName() {
		toTheMerchant();
		EquipItem list = BattleScreen.cardMenu;
		// The row's fourth byte picks a segment; segments[segment] and segments[segment + 1] are
		// passed as offset and length of the name text.
		int segment = list.lines[0][3];
		assertEquals(BattleScreen.texts[GameTables.itemTable[list.getCell(0, 0) + 4]],
				new String(list.lines[0], list.segments[segment], list.segments[segment + 1]));
		press(16390);
	}

	@Test
	public void aFullStackOrTooLittleGoldIsRefusedAndTheMoneyOfferComesBackUnpaid() {
		toTheMerchant();
		// A count of 99 must be refused with a message instead of a purchase.
		BattleUnit.itemCounts[1] = 99;
		press(32772);
		assertEquals("\u5305\u4e2d\u8be5\u7269\u54c1\u5df2\u6ee1", BattleScreen.messages[0]);
		press(32772);
		BattleUnit.itemCounts[1] = 0;
		// With 10 gold, buying sets insufficientFunds; the next press offers purchase scene 18 at
		// itemIndex 2, and leaving it returns to scene 14 with gold still 10.
		BattleUnit.gold = 10;
		press(32772);
		assertTrue(BattleScreen.insufficientFunds);
		press(32772);
		assertEquals(18, BattleScreen.currentScene);
		assertEquals(2, PurchaseScreen.itemIndex);
		press(16389);
		frames(2);
		assertEquals(14, BattleScreen.currentScene);
		assertEquals(10, BattleUnit.gold);
	}

	@Test
	public void theArtifactShopInTheSystemMenuSellsForGold() {
		BattleUnit.gold = 1000;
		BattleUnit.itemCounts[9] = 0;
		press(16389);
		// optionIndex is set directly to reach entry 4; item 9 costs 900, so 1000 becomes 100.
		BattleScreen.optionIndex = 4;
		press(16389);
		assertTrue(BattleScreen.inSpecialMode);
		frames(2);
		press(32772);
		assertEquals(100, BattleUnit.gold);
		assertEquals(1, BattleUnit.itemCounts[9]);
		press(16390);
		press(16390);
	}

	/** The mall is the party screen's last tab; its first entry sells 10000 gold by SMS. */
	static void buyTenThousandGold() {
		press(16390);
		// activeTab and focusIndex are set directly to reach the first mall entry, which must open
		// scene 18 at itemIndex 0.
		BattleScreen.activeTab = 5;
		BattleScreen.focusIndex = 0;
		frames(2);
		press(16389);
		assertEquals(18, BattleScreen.currentScene);
		assertEquals(0, PurchaseScreen.itemIndex);
		press(16389);
		frames(2);
	}

	@Test
	public void aMallPurchaseComesBackUnpaidWithNothingGranted() {
		BattleUnit.gold = 50;
		buyTenThousandGold();
		assertEquals(50, BattleUnit.gold);
		assertFalse(PurchaseScreen.dialogOpen);
	}

	@Test
	public void aPurchaseThatThePaymentServiceApprovesGrantsTheGold() {
		BattleUnit.gold = 50;
		MessageSender.answerPaid = true;
		try {
			buyTenThousandGold();
		} finally {
			// Cleared even if the purchase fails, so later tests still get unpaid answers.
			MessageSender.answerPaid = false;
		}
		// An approved payment adds 10000 to the 50 already held.
		assertEquals(10050, BattleUnit.gold);
		assertTrue(PurchaseScreen.dialogOpen);
	}
}
