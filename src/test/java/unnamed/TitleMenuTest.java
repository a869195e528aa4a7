/*
 * Checks the title menu by choosing its entries, with every test starting from scene 4. choose
 * resets listScroll to 0 first, so entry n is always reached by n right presses followed by OK.
 * Each test asserts the scene an entry leads to and, where one exists, the key that comes back.
 * The platform-request test installs a MicroEmulator that delegates everything except
 * platformRequest, records the requested address, and puts the host emulator back afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class TitleMenuTest extends Harness {
	/**
	 * Filled by the replacement emulator's platformRequest; stays null until the request arrives,
	 * so the test polls it.
	 */
	static String requested;

	@BeforeClass
	public static void start() throws Exception {
		toTitle();
	}

	@Before
	public void backToTitle() {
		BattleScreen.setScene(4);
	}

	/** Picks the title menu entry with right presses from the first one, then OK. */
	static void choose(int entry) {
		BattleScreen.listScroll = 0;
		for (int i = 0; i < entry; i++) {
			press(32771);
		}
		press(32772);
	}

	@Test
	public void bootsThroughLogosAndMusicPromptToTitleWithDataLoaded() {
		assertEquals(4, BattleScreen.currentScene);
		// A fresh boot must reach the title with sound off and the text, menu and shadow data
		// loaded.
		assertFalse(BattleScreen.soundOn);
		assertNotNull(BattleScreen.texts);
		assertNotNull(BattleScreen.cardMenu);
		assertNotNull(BattleScreen.shadowImage);
	}

	@Test
	public void soundEntryFlipsTheSoundFlag() {
		choose(3);
		assertTrue(BattleScreen.soundOn);
		choose(3);
		assertFalse(BattleScreen.soundOn);
	}

	@Test
	public void helpAndAboutShowTheirPagesAndReturn() {
		choose(4);
		frames(2);
		assertEquals(8, BattleScreen.currentScene);
		assertTrue(BattleScreen.cardMenu.textMode);
		press(16390);
		assertEquals(4, BattleScreen.currentScene);
		choose(5);
		frames(2);
		assertEquals(9, BattleScreen.currentScene);
		press(32772);
		assertEquals(4, BattleScreen.currentScene);
	}

	@Test
	public void exitAsksFirstAndNoReturnsToTheMenu() {
		choose(6);
		assertEquals(12, BattleScreen.currentScene);
		press(16390);
		assertEquals(4, BattleScreen.currentScene);
	}

	@Test
	public void continueOpensTheSaveSlotsToLoad() {
		choose(1);
		assertEquals(19, BattleScreen.currentScene);
		assertEquals(1, BattleScreen.optionIndex);
		press(16390);
		assertEquals(4, BattleScreen.currentScene);
	}

	@Test
	public void moreGamesOpensTheAddressThroughTheMidlet() throws Exception {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
			public Launcher getLauncher() { return host.getLauncher(); }
			public String getAppProperty(String key) { return host.getAppProperty(key); }
			public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { host.notifyDestroyed(context); }
			public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
			public int checkPermission(String permission) { return host.checkPermission(permission); }
			// Records the address and answers false instead of opening anything.
			public boolean platformRequest(String url) { requested = url; return false; }
		});
		choose(2);
		// Polls at most 100 times, 10 ms apart, so about one second in all.
		for (int i = 0; i < 100 && requested == null; i++) {
			Thread.sleep(10);
		}
		// The host is put back before the asserts, so a failing assert does not leave the
		// replacement installed.
		MIDletBridge.setMicroEmulator(host);
		assertEquals("http://studio.example", requested);
		assertEquals(4, BattleScreen.currentScene);
	}

	@Test
	public void newGameLoadsThenScrollsTheStoryIntroUntilTheRightSoftKeySkipsIt() {
		choose(0);
		assertEquals(5, BattleScreen.currentScene);
		assertEquals(0, BattleScreen.currentLevel);
		runUntil(6, 400);
		frames(3);
		assertTrue(BattleScreen.inIntro);
		// The first story line must begin with the same five characters as the first story text.
		assertEquals(GameTables.storyTexts[0].substring(0, 5), BattleScreen.storyLines[0].substring(0, 5));
		int y = BattleScreen.storyScrollY;
		frames(1);
		// The intro scrolls up by 2 pixels each frame.
		assertEquals(y - 2, BattleScreen.storyScrollY);
		press(16390);
		assertFalse(BattleScreen.inIntro);
		frames(2);
		// After the skip, the leader must start with two skills in the count at stats[31].
		assertEquals(2, BattleUnit.leader.stats[31]);
	}
}
