package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import program.CMidlet;

/**
 * Starts the MIDlet in MicroEmulator without a window, the way the host does, and then paints
 * the game's frames one at a time, so that a test decides when each frame runs.
 */
abstract class Harness {
	static GameCanvas canvas;
	static Graphics screen;

	static void boot() throws Exception {
		if (canvas != null) {
			return;
		}
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(new Headless());
		ArrayList args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		args.add("--usesystemclassloader");
		args.add("program.CMidlet");
		common.initParams(args, new DeviceEntry("large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		while (CMidlet.instance == null || Display.getDisplay(CMidlet.instance).getCurrent() == null) {
			Thread.sleep(10);
		}
		canvas = (GameCanvas) Display.getDisplay(CMidlet.instance).getCurrent();
		// The game's own loop stops repainting; from here on only frame() paints.
		GameCanvas.shown = false;
		Thread.sleep(100);
		screen = Image.createImage(240, 320).getGraphics();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(screen);
		}
	}

	/** A key goes down for one frame and comes up in the next. */
	static void press(int code) {
		GameCanvas.setKeyState(2, code);
		frames(1);
		GameCanvas.setKeyState(4, code);
		frames(1);
	}

	/** Boots and runs frames until the scene is reached, at most limit frames. */
	static void runUntil(int scene, int limit) {
		for (int i = 0; i < limit && BattleScreen.currentScene2 != scene; i++) {
			frames(1);
		}
	}

	/** From a fresh start to the title menu, with the music off. */
	static void toTitle() throws Exception {
		boot();
		runUntil(13, 400);
		press(16390);
		runUntil(4, 10);
	}
}
