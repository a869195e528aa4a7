/*
 * Starts one new game in the village and tests the field by moving the leader to spots on the map
 * with at(). From there it checks walking, talk scripts, chests, flight, level exits and how a
 * wolf chases the leader. The tests share one game, so some of them reset the state they change.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FieldTest extends Harness {
	@BeforeClass
	public static void start() throws Exception {
		newGame();
	}

	/** Puts the leader at a place, as if it had walked there. */
	static BattleUnit at(int x, int y) {
		BattleUnit.leader.setPixelPosition(x, y, true);
		frames(2);
		return BattleUnit.leader;
	}

	static void okUntilQuiet() {
		// Presses OK up to 10 times while a message or the character panel is still open.
		for (int i = 0; i < 10 && (BattleScreen.actionPending || BattleScreen.charPanelOpen); i++) {
			press(32772);
		}
	}

	@Test
	public void newGameLoadsTheVillageAndItsStartScriptTeachesTheSkills() {
		assertEquals(6, BattleScreen.currentScene);
		assertEquals(0, BattleScreen.currentLevel);
		// Stats 31 and 32 are the first skill ids the start script adds: slash (10) goes into stat
		// 32.
		assertEquals(2, BattleUnit.leader.stats[31]);
		assertEquals(10, BattleUnit.leader.stats[32]);
	}

	@Test
	public void arrowsWalkTheLeaderAndAWallStopsIt() {
		BattleUnit hero = at(80, 68);
		hold(32771, 10);
		// 10 frames of right arrow move the leader from x 80 to x 100; down stops at y 128 against
		// a wall.
		assertEquals(100, hero.pixelX);
		hold(32769, 40);
		assertEquals(128, hero.pixelY);
	}

	@Test
	public void talkingToTheElderFirstRunsHisGiftScriptThenPagesThroughHisDialog() {
		int gold = BattleUnit.gold;
		int herbs = BattleUnit.itemCounts[4];
		at(132, 92);
		press(32772);
		assertTrue(BattleScreen.charPanelOpen);
		// Each dialog page is 5 shorts and text ids are at offset 2, so 6 is the first page of
		// record 1, the gift.
		assertEquals(6, BattleScreen.getRecord(BattleScreen.charRecordIndex)[BattleScreen.recordOffset + 2]);
		okUntilQuiet();
		assertEquals(gold + 100, BattleUnit.gold);
		assertEquals(herbs + 2, BattleUnit.itemCounts[4]);
		assertEquals("[0]", BattleUnit.taskList.toString());
		// Key 55 opens tab 4 in selection mode; back closes it again.
		press(55);
		assertEquals(4, BattleScreen.activeTab);
		assertTrue(BattleScreen.inSelection);
		press(16390);
		press(32772);
		// Talking a second time shows record 0, whose pages are texts 4 and 5, and a third OK
		// closes the panel.
		assertEquals(4, BattleScreen.getRecord(BattleScreen.charRecordIndex)[BattleScreen.recordOffset + 2]);
		press(32772);
		assertEquals(5, BattleScreen.getRecord(BattleScreen.charRecordIndex)[BattleScreen.recordOffset + 2]);
		press(32772);
		assertFalse(BattleScreen.charPanelOpen);
	}

	@Test
	public void chestsOpenFreeForGoldOrOnlyWhenBought() {
		int herbs = BattleUnit.itemCounts[4];
		at(48, 225);
		press(32772);
		assertEquals(herbs + 1, BattleUnit.itemCounts[4]);
		okUntilQuiet();
		// This chest costs 500 gold: 400 is not enough, and 600 leaves 100 and gives item 1.
		BattleUnit.gold = 400;
		at(96, 225);
		press(32772);
		assertTrue(BattleScreen.buyDialogOpen);
		press(32772);
		assertTrue(BattleScreen.insufficientFunds);
		BattleScreen.insufficientFunds = false;
		BattleScreen.buyDialogOpen = false;
		BattleUnit.gold = 600;
		press(32772);
		press(32772);
		assertEquals(100, BattleUnit.gold);
		assertEquals(1, BattleUnit.itemCounts[1]);
		okUntilQuiet();
		at(144, 225);
		press(32772);
		press(32772);
		// The third chest opens only when bought, so it opens the purchase screen; the purchase
		// ends unpaid and gives no item.
		assertEquals(18, BattleScreen.currentScene);
		press(16389);
		frames(2);
		assertEquals(6, BattleScreen.currentScene);
		assertFalse(BattleScreen.isPurchased);
		assertEquals(0, BattleUnit.itemCounts[2]);
		okUntilQuiet();
	}

	@Test
	public void theMerchantGivesFlightAndStarFliesAndLands() {
		at(240, 125);
		assertEquals(6, BattleScreen.currentScene);
		press(32772);
		// The merchant's script opens shop 0 (scene 14); closing it gives flight state 1.
		assertEquals(14, BattleScreen.currentScene);
		press(16390);
		assertEquals(1, BattleScreen.flightState);
		at(240, 160);
		press(42);
		assertEquals(20, BattleScreen.currentScene);
		hold(32770, 10);
		assertEquals(220, BattleUnit.leader.pixelX);
		at(80, 136);
		press(42);
		assertEquals(20, BattleScreen.currentScene);
		// Landing is refused at this spot, so the game stays in scene 20 and shows a message.
		assertTrue(BattleScreen.actionPending);
		okUntilQuiet();
		at(220, 160);
		press(42);
		assertEquals(6, BattleScreen.currentScene);
		assertTrue(BattleUnit.leader.isShown);
		hold(32770, 10);
		assertEquals(200, BattleUnit.leader.pixelX);
		hold(32771, 10);
		assertEquals(220, BattleUnit.leader.pixelX);
	}

	@Test
	public void theExitLeadsToTheCaveAndBack() {
		at(288, 372);
		hold(32768, 20);
		runUntil(6, 400);
		frames(2);
		assertEquals(1, BattleScreen.currentLevel);
		assertEquals(48, BattleUnit.leader.pixelY);
		hold(32768, 20);
		runUntil(6, 400);
		frames(2);
		assertEquals(0, BattleScreen.currentLevel);
		assertEquals(288, BattleUnit.leader.pixelX);
		assertEquals(352, BattleUnit.leader.pixelY);
	}

	@Test
	public void aWolfThatSeesTheLeaderOnTheDiagonalWalksStraightAtHim() {
		BattleUnit wolf = (BattleUnit) GameObject.create(4, 2, 200, 300);
		wolf.setBox(150, 250, 260, 350);
		at(170, 270);
		assertEquals(1, wolf.behavior);
		// The leader is 30 px left of and 30 px above the wolf, so both velocity parts are the
		// same negative number.
		assertEquals(-362, wolf.fixedVelX);
		assertEquals(-362, wolf.fixedVelY);
		// The wolf is released and the leader made active again, so the other tests walk as
		// before.
		wolf.release(true);
		BattleUnit.leader.isActive = true;
	}
}
