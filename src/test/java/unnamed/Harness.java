package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

import program.CMidlet;

/**
 * Takes the canvas of the MIDlet that MidletRunner started, and paints the game's frames one at a
 * time, so that a test decides when each frame runs.
 */
@RunWith(MidletRunner.class)
public abstract class Harness {
	static GameCanvas canvas;
	static Graphics screen;

	static void boot() throws Exception {
		// All tests in the JVM share one MIDlet, so only the first boot waits for it.
		if (canvas != null) {
			return;
		}
		// The host starts the MIDlet on its own thread. Wait until startApp has made the canvas
		// current.
		while (CMidlet.instance == null || Display.getDisplay(CMidlet.instance).getCurrent() == null) {
			Thread.sleep(10);
		}
		canvas = (GameCanvas) Display.getDisplay(CMidlet.instance).getCurrent();
		while (!canvas.isShown()) {
			Thread.sleep(10);
		}
		// Once the host has shown the canvas, the game's own loop stops repainting; from here on
		// only frames() paints.
		GameCanvas.shown = false;
		// Gives the game's loop time to see shown set to false before frames() paints.
		Thread.sleep(100);
		// Frames paint into an offscreen 240 x 320 image, not the emulator's screen.
		screen = Image.createImage(240, 320).getGraphics();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// A repaint that the game's loop asked for before it stopped may still be running.
			while (canvas.painting) {
				Thread.yield();
			}
			try {
				canvas.paint(screen);
			} finally {
				// A frame that throws leaves the game's re-entry guard set; the test fails, not hangs.
				canvas.painting = false;
			}
		}
	}

	/** A key goes down for one frame and comes up in the next. */
	static void press(int code) {
		// State 2 is down and 4 is up. Each gets a frame so that the game sees both edges.
		GameCanvas.setKeyState(2, code);
		frames(1);
		GameCanvas.setKeyState(4, code);
		frames(1);
	}

	/** A key is held down for n frames, then comes up. */
	static void hold(int key, int n) {
		GameCanvas.setKeyState(2, key);
		frames(n);
		GameCanvas.setKeyState(4, key);
		frames(1);
	}

	/** Boots and runs frames until the scene is reached, at most limit frames. */
	static void runUntil(int scene, int limit) {
		// Returns at the limit even if the scene is not reached; callers assert afterwards.
		for (int i = 0; i < limit && BattleScreen.currentScene != scene; i++) {
			frames(1);
		}
	}

	/** From a fresh start, a new game into the village. */
	static void newGame() throws Exception {
		toTitle();
		playFromTitle();
	}

	/** The title menu's first entry, new game, its loading, and the story intro skipped. */
	static void playFromTitle() {
		BattleScreen.listScroll = 0;
		press(32772);
		runUntil(6, 400);
		frames(3);
		press(16390);
	}

	/** From a fresh start to the title menu, with the music off. */
	static void toTitle() throws Exception {
		boot();
		runUntil(13, 400);
		// Scene 13 comes before the title menu, scene 4. Back there leaves the music off.
		press(16390);
		runUntil(4, 10);
	}
}
