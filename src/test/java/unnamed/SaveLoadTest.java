/*
 * Exercises saving and loading through the system menu, the title screen and the game-over screen,
 * pressing keys in a game that starts at the title. State is read from BattleScreen.currentScene
 * and the BattleUnit statics. The helpers open the system menu from the field (menu, pick), save
 * into the slot under the cursor, and load by waiting with runUntil until scene 6 comes back.
 * inTheField plays a new game from the title whenever a test has left the field or a submenu open,
 * so tests do not depend on each other's end state. Slot captions are kept in
 * GameLoader.saveStrings, where "null" marks an empty slot.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveLoadTest extends Harness {
	@BeforeClass
	public static void start() throws Exception {
		toTitle();
	}

	/** Each test starts in the field of a new game, with no menu open. */
	@Before
	public void inTheField() {
		// Scene 6 counts as the field; any other scene, or a submenu still open, sends the game to
		// scene 4 and plays from the title.
		if (BattleScreen.currentScene != 6 || BattleScreen.inSubMenu) {
			BattleScreen.setScene(4);
			playFromTitle();
		}
	}

	/** Moves the system menu's cursor to an entry. */
	static void pick(int option) {
		// At most eight moves, so an entry that is never reached stops the loop instead of
		// hanging.
		for (int i = 0; i < 8 && BattleScreen.optionIndex != option; i++) {
			press(16385);
		}
	}

	/** Opens the system menu from the field and takes an entry. */
	static void menu(int option) {
		press(16389);
		pick(option);
		press(16389);
	}

	/** Saves into the slot under the cursor and goes back to the field. */
	static void save() {
		menu(0);
		press(16388);
		press(16390);
		press(16390);
	}

	/**
	 * Confirms the slot under the cursor; scene 5 must follow at once, and scene 6 must come
	 * within 400 frames.
	 */
	static void load() {
		press(16388);
		assertEquals(5, BattleScreen.currentScene);
		runUntil(6, 400);
		frames(2);
	}

	@Test
	public void aSaveFromTheSystemMenuComesBackOnLoad() {
		// Position, gold, bag count, event flag 1000 and one task are all set before saving, so
		// each can be checked after the load.
		BattleUnit.leader.setPixelPosition(120, 160, true);
		frames(2);
		BattleUnit.gold = 1234;
		BattleUnit.itemCounts[4] = 3;
		BattleUnit.eventFlags[1000] = 1;
		BattleUnit.taskList.addElement(new Integer(0));
		int party = BattleUnit.teamCounts[0];
		save();
		// Caption pattern: a two-digit level, a date and a time as two-digit pairs, then the scene
		// name.
		assertTrue(GameLoader.saveStrings[0].matches("等级:01  时间:\\d\\d-\\d\\d  \\d\\d:\\d\\dt场景:村落"));
		// Every saved value is changed here, so the asserts after loading can only pass if the
		// load restored them.
		BattleUnit.leader.setPixelPosition(200, 250, true);
		frames(2);
		BattleUnit.gold = 5;
		BattleUnit.itemCounts[4] = 0;
		BattleUnit.eventFlags[1000] = 0;
		BattleUnit.taskList.removeAllElements();
		menu(1);
		load();
		assertFalse(BattleScreen.inSubMenu);
		assertEquals(1234, BattleUnit.gold);
		assertEquals(120, BattleUnit.leader.pixelX);
		assertEquals(160, BattleUnit.leader.pixelY);
		assertEquals(party, BattleUnit.teamCounts[0]);
		assertEquals(3, BattleUnit.itemCounts[4]);
		assertEquals(1, BattleUnit.eventFlags[1000]);
		// Vector.toString prints one Integer 0 as "[0]".
		assertEquals("[0]", BattleUnit.taskList.toString());
	}

	@Test
	public void continueOnTheTitleLoadsTheSave() {
		BattleUnit.gold = 4321;
		save();
		menu(7);
		press(16389);
		// Setting listScroll to 1 selects the title's continue entry directly; scene 19 is the
		// slot list.
		BattleScreen.listScroll = 1;
		press(32772);
		assertEquals(19, BattleScreen.currentScene);
		load();
		assertEquals(4321, BattleUnit.gold);
	}

	@Test
	public void anEmptySlotLoadsNothing() {
		for (int i = 0; i < 3; i++) {
			GameLoader.saveStrings[i] = "null";
		}
		// After all three captions are "null", confirming a slot must keep scene 19 and leave gold
		// at 99.
		GameLoader.saveTimeRecords();
		BattleUnit.gold = 99;
		menu(1);
		press(16388);
		assertEquals(19, BattleScreen.currentScene);
		assertEquals(99, BattleUnit.gold);
	}

	@Test
	public void slotCaptionsAreReadBackFromTheStore() {
		save();
		String caption = GameLoader.saveStrings[0];
		// As after a restart: the captions in memory are gone, the record store keeps them.
		GameLoader.saveStrings[0] = "null";
		menu(1);
		assertEquals(caption, GameLoader.saveStrings[0]);
	}

	@Test
	public void theSystemMenuTogglesSoundShowsHelpAndAsksBeforeTheTitle() {
		boolean sound = BattleScreen.soundOn;
		menu(2);
		// Entry 2 flips soundOn, and the cursor stays on it, so a second confirm flips it back.
		assertEquals(!sound, BattleScreen.soundOn);
		press(16389);
		assertEquals(sound, BattleScreen.soundOn);
		// Entry 6 leads to scene 8, entry 7 to scene 16, and confirming twice from the field
		// reaches scene 4.
		pick(6);
		press(16389);
		frames(2);
		assertEquals(8, BattleScreen.currentScene);
		press(16390);
		assertEquals(6, BattleScreen.currentScene);
		pick(7);
		press(16389);
		assertEquals(16, BattleScreen.currentScene);
		press(16390);
		assertEquals(6, BattleScreen.currentScene);
		press(16389);
		press(16389);
		assertEquals(4, BattleScreen.currentScene);
	}

	@Test
	public void gameOverOffersTheLastSaveOrTheTitle() {
		BattleUnit.gold = 777;
		save();
		BattleUnit.gold = 1;
		// startFade(-2) must reach game-over scene 11 within two frames; one press moves its
		// cursor to 1, which then loads the save.
		TileMap.startFade(-2);
		frames(2);
		assertEquals(11, BattleScreen.currentScene);
		press(16389);
		assertEquals(1, BattleScreen.optionIndex);
		load();
		assertEquals(777, BattleUnit.gold);
		TileMap.startFade(-2);
		frames(2);
		press(16390);
		assertEquals(4, BattleScreen.currentScene);
	}

	@Test
	public void hidingTheGamePausesItUntilAKey() {
		canvas.hideNotify();
		canvas.showNotify();
		// After a hide and show, shown is forced false so the next frames find the game paused;
		// key '1' resumes it in the field with no selection open.
		GameCanvas.shown = false;
		frames(3);
		assertTrue(canvas.paused);
		press(49);
		assertFalse(canvas.paused);
		assertEquals(6, BattleScreen.currentScene);
		assertFalse(BattleScreen.inSelection);
	}

	@Test
	public void theSlotCursorChoosesTheSlotThatIsSaved() {
		menu(0);
		// Two moves put the cursor on slot 2, so the new caption lands in saveStrings[2].
		press(16385);
		press(16385);
		press(16388);
		assertTrue(GameLoader.saveStrings[2].startsWith("\u7b49\u7ea7"));
		// The cursor goes back to slot 0 before leaving, since the other tests save under the
		// cursor and read saveStrings[0].
		press(16384);
		press(16384);
		press(16390);
		press(16390);
	}
}
