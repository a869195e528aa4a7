/*
 * Starts one new game for the class, then puts every test in a fresh battle against the wolf's
 * pack, with fixed rolls and a hero given 1000 HP and 1000 MP. After each test it leaves the
 * battle and goes back to the field. Each test drives the battle only through key presses and
 * frames, then checks stats, counts, gold and messages.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest extends Harness {
	@BeforeClass
	public static void start() throws Exception {
		newGame();
	}

	/** Rolls that always come out as the given number below 100. */
	static Random rolls(final int value) {
		return new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	/** A wolf meets the leader, as when it reaches him in the field, and the battle begins. */
	@Before
	public void meetTheWolf() {
		// Fixed rolls keep every hit, flee attempt and drop roll the same on every run.
		BattleUnit.rng = rolls(1);
		MathUtil.rand = rolls(0);
		BattleUnit hero = BattleUnit.leader;
		// Stat 10 is HP (11 is its maximum) and stat 15 is MP; 1000 of each lets the hero survive
		// the enemy turns in every test.
		hero.setStat(10, 1000);
		hero.setStat(15, 1000);
		hero.setPixelPosition(200, 200, true);
		frames(2);
		((BattleUnit) GameObject.create(4, 2, 200, 300)).selectUnit();
		// Waits until the battle runs in auto mode and its opening wipe has finished.
		for (int i = 0; i < 200 && !(BattleScreen.autoMode && BattleScreen.wipeOffset < 0); i++) {
			frames(1);
		}
		assertEquals(2, BattleUnit.teamCounts[1]);
		waitTurn();
	}

	@After
	public void leaveTheBattle() {
		BattleScreen.clearPending();
		BattleScreen.setScene(6);
		// A test that won or fled has already left auto mode; the rest end the battle here so the
		// next test starts from the field.
		if (BattleScreen.autoMode) {
			BattleUnit.endBattle(true);
		}
		BattleScreen.battleState = 0;
		frames(2);
	}

	/** Opens the command wheel on its centre and picks the command at the end of the moves. */
	static void command(int[] moves) {
		// Slot 0 is the wheel's centre, so an empty move list picks the command there, the attack.
		BattleScreen.menuSlots[0] = 0;
		press(32772);
		for (int i = 0; i < moves.length; i++) {
			press(moves[i]);
		}
		press(32772);
	}

	/** Back in the field, once the way out has faded in, the right arrow walks the leader on. */
	static void assertTheArrowsWalkTheLeader() {
		// Waits until the map has been set up again, at most 40 frames.
		for (int i = 0; i < 40 && !TileMap.initPending; i++) {
			frames(1);
		}
		int x = BattleUnit.leader.pixelX;
		hold(32771, 10);
		assertTrue(BattleUnit.leader.pixelX > x);
	}

	static void waitTurn() {
		// The player's turn has come once battleState returns to 0, after at most 300 frames.
		for (int i = 0; i < 300 && BattleScreen.battleState != 0; i++) {
			frames(1);
		}
	}

	@Test
	public void attackDamagesTheChosenEnemyAndTheEnemyStrikesBack() {
		BattleUnit target = BattleUnit.getTeamUnit(1, 1);
		int hp = BattleUnit.leader.getStat(10);
		command(new int[0]);
		// After the attack command, down moves the target cursor to the second enemy and OK
		// strikes it.
		press(32769);
		press(32772);
		waitTurn();
		assertTrue(target.getStat(10) < target.getStat(11));
		assertTrue(BattleUnit.leader.getStat(10) < hp);
	}

	static int[] moves(int a) {
		return new int[] { a };
	}

	/** The skill and item lists of scene 15: OK takes the entry under the cursor. */
	static void pick() {
		press(32772);
		frames(2);
	}

	@Test
	public void aSkillCostsMpAndIsRefusedWithoutEnough() {
		BattleUnit hero = BattleUnit.leader;
		// Slash costs 5 MP (field 7 of record 10), so 2 MP is refused; with 30 MP one cast leaves
		// 30 - 5 = 25.
		hero.setStat(15, 2);
		command(moves(32770));
		assertEquals(15, BattleScreen.currentScene);
		pick();
		assertTrue(BattleScreen.actionPending);
		assertEquals("\u771f\u6c14\u4e0d\u8db3", BattleScreen.messages[0]);
		press(32772);
		press(16390);
		hero.setStat(15, 30);
		command(moves(32770));
		pick();
		press(32772);
		waitTurn();
		assertEquals(25, hero.getStat(15));
	}

	@Test
	public void anItemHealsAndIsUsedUpButACureNobodyNeedsIsRefused() {
		BattleUnit hero = BattleUnit.leader;
		BattleUnit.itemCounts[4] = 2;
		BattleUnit.itemCounts[5] = 1;
		hero.setStat(10, 10);
		command(moves(32769));
		assertEquals(15, BattleScreen.currentScene);
		// Down moves to the second entry, the revival pill, which is refused because nobody has
		// fallen; up goes back to the herb.
		press(32769);
		pick();
		assertEquals("\u65e0\u4eba\u6b7b\u4ea1", BattleScreen.messages[0]);
		press(32772);
		press(32768);
		pick();
		press(32772);
		waitTurn();
		assertEquals(1, BattleUnit.itemCounts[4]);
		assertTrue(hero.getStat(10) > 10);
	}

	@Test
	public void theBattleShopSellsForGold() {
		BattleUnit.gold = 1000;
		int herbs = BattleUnit.itemCounts[4];
		command(moves(32768));
		assertEquals(15, BattleScreen.currentScene);
		// The first entry of the battle shop is item 4, whose price is 50, so 1000 gold becomes
		// 950.
		pick();
		assertEquals(950, BattleUnit.gold);
		assertEquals(herbs + 1, BattleUnit.itemCounts[4]);
		press(16390);
	}

	@Test
	public void fleeingFailsOnAMissedRollAndSucceedsOnAHit() {
		// A roll of 50 fails to flee and a roll of 10 succeeds.
		BattleUnit.rng = rolls(50);
		command(moves(32771));
		assertEquals("\u9003\u8dd1\u5931\u8d25", BattleScreen.messages[0]);
		press(32772);
		waitTurn();
		BattleUnit.rng = rolls(10);
		command(moves(32771));
		for (int i = 0; i < 40 && BattleScreen.autoMode; i++) {
			frames(1);
		}
		assertFalse(BattleScreen.autoMode);
		assertEquals(0, BattleUnit.teamCounts[1]);
		assertTheArrowsWalkTheLeader();
	}

	@Test
	public void annihilateIsRefusedInTheTrial() {
		// In the trial the command does not open the purchase screen (scene 18); the game stays in
		// scene 6 with a message.
		command(new int[] { 32768, 32768 });
		assertEquals(6, BattleScreen.currentScene);
		assertTrue(BattleScreen.actionPending);
		assertEquals(0, BattleScreen.battleState);
		press(32772);
	}

	@Test
	public void aStunnedHeroLosesHpWhenTheTurnsChange() {
		BattleUnit hero = BattleUnit.leader;
		hero.tryInflict(3, 0, 100, (byte) 3);
		int hp = hero.getStat(10);
		command(new int[0]);
		press(32772);
		waitTurn();
		// From 1000 HP the bound is 1000 - 30 + 1 = 971, so the hero must lose at least 3%.
		assertTrue(hero.getStat(10) < hp - hp * 3 / 100 + 1);
	}

	@Test
	public void winningGivesExpGoldAndALevelAndEndsTheBattle() {
		BattleUnit hero = BattleUnit.leader;
		// Stat 20 is attack; at 500 each attack kills one enemy.
		hero.setStat(20, 500);
		int gold = BattleUnit.gold;
		int exp = 0;
		for (int i = 0; i < 2; i++) {
			BattleUnit foe = BattleUnit.getTeamUnit(1, i);
			// For example, a level-2 wolf on drop table 0 gives 10 * 2 = 20 exp and 20 * 2 / 2 =
			// 20 gold.
			gold += GameTables.dropTables[foe.getStat(1)][1] * foe.getStat(0) / 2;
			exp += GameTables.dropTables[foe.getStat(1)][0] * foe.getStat(0);
		}
		for (int i = 0; i < 2; i++) {
			command(new int[0]);
			press(32772);
			waitTurn();
		}
		for (int i = 0; i < 20 && BattleScreen.autoMode; i++) {
			press(32772);
			frames(5);
		}
		assertFalse(BattleScreen.autoMode);
		// Leaving levels 1 and 2 costs 20 + 40 = 60 exp, so 60 or more reaches level 3.
		assertEquals(exp >= 60 ? 3 : 2, hero.getStat(0));
		assertEquals(gold, BattleUnit.gold);
		assertTheArrowsWalkTheLeader();
	}

	@Test
	public void losingInTheTrialOffersAFreeRevive() {
		BattleUnit hero = BattleUnit.leader;
		hero.setStat(10, 1);
		command(new int[0]);
		press(32772);
		for (int i = 0; i < 300 && hero.getStat(10) > 0; i++) {
			frames(1);
		}
		// The frames let the defeat lead to the revive offer, which OK accepts; the battle then
		// goes on.
		frames(20);
		press(32772);
		frames(2);
		assertTrue(hero.getStat(10) > 1);
		assertTrue(BattleScreen.autoMode);
	}
}
