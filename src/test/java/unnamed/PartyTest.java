/*
 * Drives the party screen with simulated key presses on one game, started once in start, then
 * checks the stats, bag counts, training levels, gold and messages that the presses leave behind.
 * Each test reaches its tab through openTab, and backToTheField runs afterwards to close any
 * selection, so the next test begins in the field. A test that cannot close its selection fails
 * there. frameText temporarily swaps the game's fonts and the Graphics for recorders, so a painted
 * frame can be read back as text. The hero and the static bag are shared, so values one test sets
 * carry into later tests unless that test restores them.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PartyTest extends Harness {
	/**
	 * The party leader, taken after newGame; tests read and write its stats directly instead of
	 * going through menus.
	 */
	static BattleUnit hero;

	@BeforeClass
	public static void start() throws Exception {
		newGame();
		hero = BattleUnit.leader;
	}

	/** Right soft in the field opens the party tabs; RIGHT steps through them. */
	static void openTab(int tab) {
		press(16390);
		// Bounded to six presses, so an unreachable tab ends the loop instead of hanging; the test
		// then fails on its own asserts.
		for (int i = 0; i < 6 && BattleScreen.activeTab != tab; i++) {
			press(16387);
		}
	}

	@After
	public void backToTheField() {
		// Up to nine presses, until inSelection clears: 32772 while actionPending is set, right
		// soft otherwise.
		for (int i = 0; i < 9 && BattleScreen.inSelection; i++) {
			press(BattleScreen.actionPending ? 32772 : 16390);
		}
		assertFalse(BattleScreen.inSelection);
	}

	/** Paints one frame and gives back the text it drew, with the system font or the game's fonts. */
	static String frameText() {
		final StringBuffer text = new StringBuffer();
		BitmapFont[] fonts = BattleScreen.fonts;
		// The whole array is replaced, not its elements, so the original fonts stay untouched in
		// the local and can be put back after painting.
		BattleScreen.fonts = new BitmapFont[fonts.length];
		for (int i = 0; i < fonts.length; i++) {
			BattleScreen.fonts[i] = new BitmapFont() {
				public void draw(String s, Graphics g, int x, int y, int anchor) {
					text.append(s).append('|');
				}
			};
		}
		// Only drawString here and BitmapFont.draw above record anything, each string followed by
		// '|', so a test can search for "|value|" to match one whole drawn string.
		canvas.paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('|');
			}

			public Font getFont() {
				return Font.getDefaultFont();
			}

			public void setFont(Font f) {
			}

			public void setColor(int c) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void drawLine(int x, int y, int x2, int y2) {
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void drawRegion(Image m, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
			}
		});
		BattleScreen.fonts = fonts;
		return text.toString();
	}

	@Test
	public void theRoleTabShowsStatsEquipsByLevelAndCastsAHeal() {
		BattleUnit.itemCounts[1] = 1;
		BattleUnit.itemCounts[2] = 1;
		openTab(0);
		// Stats 10 and 11 must appear as one drawn string; with 45 and 60 the frame must contain
		// "|45/60|".
		assertTrue(frameText().indexOf("|" + hero.getStat(10) + "/" + hero.getStat(11) + "|") >= 0);
		int attack = hero.getStat(21);
		press(16388);
		press(16388);
		press(16385);
		press(16388);
		// The first equip attempt must be refused, leaving this text as the newest message.
		assertEquals("\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", BattleScreen.messages[0]);
		press(32772);
		press(16384);
		press(16388);
		// After the next choice, stat 2 holds 1, the single item 1 is consumed and stat 21 rises
		// by exactly 8.
		assertEquals(1, hero.getStat(2));
		assertEquals(0, BattleUnit.itemCounts[1]);
		assertEquals(attack + 8, hero.getStat(21));
		press(16390);
		press(16387);
		// Dropping stat 10 to 10 makes the heal measurable: with stat 11 at 60, the expected value
		// is 10 + 60*30/100 = 28, and stat 15 falls by 8.
		hero.setStat(10, 10);
		int mp = hero.getStat(15);
		press(16388);
		press(16388);
		assertEquals(mp - 8, hero.getStat(15));
		assertEquals(10 + hero.getStat(11) * 30 / 100, hero.getStat(10));
	}

	@Test
	public void theSkillTabStepsOneSkillAPressAndOpensForAMemberWithoutHeals() {
		int[] skills = new int[25];
		// Keeps stats 31..55 (count at 31, skill ids from 32) to put back at the end, since the
		// test overwrites them.
		System.arraycopy(hero.stats, 31, skills, 0, 25);
		int heal = 0;
		// Takes the last listed skill whose itemTable entry at id*13 is positive; heal stays 0 if
		// none qualifies.
		for (int i = 0; i < hero.stats[31]; i++) {
			if (GameTables.itemTable[hero.stats[32 + i] * 13] > 0) {
				heal = hero.stats[32 + i];
			}
		}
		// Four copies of that one skill give a list of four rows to step through.
		hero.stats[31] = 4;
		for (int i = 0; i < 4; i++) {
			hero.stats[32 + i] = heal;
		}
		openTab(0);
		press(16388);
		// The earlier press may already land on memberTab 2; only otherwise is one more RIGHT
		// press needed.
		if (BattleScreen.memberTab != 2) {
			press(16387);
		}
		press(16385);
		press(16385);
		// The position is itemOffset plus listCursor, so a scrolled list still counts each row:
		// two presses give 2, a third gives 3.
		assertEquals(2, BattleScreen.itemOffset + BattleScreen.listCursor);
		press(16385);
		assertEquals(3, BattleScreen.itemOffset + BattleScreen.listCursor);
		// With the skill count at 0, the next press must leave isReady false.
		hero.stats[31] = 0;
		press(16388);
		assertFalse(BattleScreen.isReady);
		press(16386);
		System.arraycopy(skills, 0, hero.stats, 31, 25);
	}

	@Test
	public void theEquipmentTabSwapsGearOnlyForTheRightMemberAndLevel() {
		BattleScreen menu = canvas.scene;
		// Item 1 is emptied while items 2 and 3 hold one each, so the first selection is expected
		// to be item 2.
		BattleUnit.itemCounts[1] = 0;
		BattleUnit.itemCounts[2] = 1;
		BattleUnit.itemCounts[3] = 1;
		openTab(2);
		press(16388);
		assertEquals(2, menu.selectedItem);
		press(16388);
		press(16388);
		assertEquals("\u4eba\u7269\u7b49\u7ea7\u4e0d\u591f", BattleScreen.messages[0]);
		press(32772);
		press(16390);
		press(16385);
		assertEquals(3, menu.selectedItem);
		press(16388);
		// typeId is changed for one press only and reset before the assert, so the item is tried
		// on a member of another type.
		hero.typeId = 1;
		press(16388);
		hero.typeId = 0;
		assertEquals("\u8bf7\u9009\u62e9\u6b64\u4eba\u5bf9\u5e94\u7684\u88c5\u5907", BattleScreen.messages[0]);
		press(32772);
		int defence = hero.getStat(26);
		press(16388);
		// Equipping item 3 sets stat 3 to 3, uses up the bag's only copy and adds 6 to stat 26.
		assertEquals(3, hero.getStat(3));
		assertEquals(0, BattleUnit.itemCounts[3]);
		assertEquals(defence + 6, hero.getStat(26));
	}

	@Test
	public void theItemsTabUsesAHerbButRefusesSpecialAndBattleItems() {
		byte[] bag = BattleUnit.itemCounts;
		// Fixed counts for entries 4 to 8 make the rows reached by each RIGHT press predictable;
		// entry 4 holds two so one is left after use.
		bag[4] = 2;
		bag[5] = 1;
		bag[6] = 0;
		bag[7] = 1;
		bag[8] = 0;
		openTab(3);
		press(16388);
		press(16387);
		press(16388);
		assertEquals("\u6218\u6597\u4e2d\u4f7f\u7528\u7684\u7269\u54c1", BattleScreen.messages[0]);
		press(32772);
		press(16387);
		press(16388);
		assertEquals("\u7279\u6b8a\u7269\u54c1,\u4e0d\u80fd\u4f7f\u7528", BattleScreen.messages[0]);
		press(32772);
		press(16387);
		hero.setStat(10, 10);
		press(16388);
		press(16388);
		assertEquals(1, bag[4]);
		// 30% of the maximum plus 20: with stat 11 at 60, 10 + 18 + 20 = 48.
		assertEquals(10 + hero.getStat(11) * 30 / 100 + 20, hero.getStat(10));
	}

	@Test
	public void keyOneTrainsInternalPowerWithPointsThenGoldUpToLevelTen() {
		int mp = hero.getStat(16);
		hero.potentialPoints = 1;
		BattleUnit.gold = 10000;
		// Key code 49 is the character '1'; it must open tab 1 straight from the field.
		press(49);
		assertEquals(1, BattleScreen.activeTab);
		press(16388);
		press(16387);
		press(16387);
		press(16388);
		press(16389);
		assertEquals(0, hero.potentialPoints);
		assertEquals(1, hero.trainLevels[2]);
		// The first level spends the only potential point and adds 5% of the starting value, with
		// integer division: 200 becomes 210.
		assertEquals(mp + mp * 5 / 100, hero.getStat(16));
		press(16388);
		press(16389);
		// With no points left, a level costs 3000 gold: 10000 to 7000.
		assertEquals(7000, BattleUnit.gold);
		hero.potentialPoints = 1;
		press(16388);
		press(16389);
		// With one point given back, this level still takes 3000 gold and also consumes the point;
		// three levels add 15%, so 200 becomes 230.
		assertEquals(4000, BattleUnit.gold);
		assertEquals(0, hero.potentialPoints);
		assertEquals(3, hero.trainLevels[2]);
		assertEquals(mp + mp * 15 / 100, hero.getStat(16));
		// Jumping to level 9 lets one more step reach 10; the next try must only produce a
		// message.
		hero.trainLevels[2] = 9;
		hero.potentialPoints = 5;
		press(16388);
		press(16389);
		assertEquals(10, hero.trainLevels[2]);
		press(16388);
		assertEquals("\u5185\u5143\u5df2\u7ecf\u6ee1\u7ea7", BattleScreen.messages[0]);
	}

	@Test
	public void keySevenListsTheTaskTheElderGave() {
		// Places the leader at (132, 92), then talks with 32772 and keeps pressing, up to ten
		// times, while a dialog is pending or the character panel is open.
		hero.setPixelPosition(132, 92, true);
		frames(2);
		press(32772);
		for (int i = 0; i < 10 && (BattleScreen.actionPending || BattleScreen.charPanelOpen); i++) {
			press(32772);
		}
		// Key code 55 is the character '7'; it must open tab 4.
		press(55);
		assertEquals(4, BattleScreen.activeTab);
		String shown = frameText();
		// The task name must be one whole drawn string; the detail only has to appear somewhere in
		// the frame text.
		assertTrue(shown.indexOf("|VISIT THE CAVE|") >= 0);
		assertTrue(shown.indexOf("THE ELDER ASKS") >= 0);
	}
}
