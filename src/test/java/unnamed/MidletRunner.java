package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts program.CMidlet in MicroEmulator without a window, as the host does, and runs the test
 * class inside the MIDlet's class loader, so that the test sees the game's own classes with the
 * host's changes to them (resources read from the MIDlet's class path, for one).
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	static final String[] SHARED = { "org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.BeforeClass",
			"org.junit.After", "org.junit.Assert", "org.junit.ComparisonFailure", "org.junit.runner.RunWith",
			"org.microemu.MIDletBridge", "org.microemu.MicroEmulator", "org.microemu.MIDletContext",
			"org.microemu.RecordStoreManager", "org.microemu.app.launcher.Launcher" };

	public MidletRunner(Class test) throws Exception {
		// The test class is loaded by the MIDlet's loader, so its statics are the game's own.
		super(midletLoader().loadClass(test.getName()));
	}

	static ClassLoader midletLoader() throws Exception {
		// Only the first runner starts the emulator; later test classes reuse the running MIDlet.
		if (MIDletBridge.getCurrentMIDlet() == null) {
			// Headless keeps its Common private, so it is read by reflection to run without a
			// window.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common common = (Common) f.get(new Headless());
			String path = "";
			StringTokenizer entries = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
			while (entries.hasMoreTokens()) {
				String entry = entries.nextToken();
				// Only class directories go on the MIDlet path, which keeps the JUnit and emulator
				// jars out.
				if (entry.endsWith("classes")) {
					path += entry + File.pathSeparator;
				}
			}
			ArrayList args = new ArrayList();
			// Record stores live in memory, so the purchase flags start empty on every run.
			args.add("--rms");
			args.add("memory");
			args.add("--appclasspath");
			args.add(path);
			args.add("program.CMidlet");
			common.initParams(args, new DeviceEntry("large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
			common.initMIDlet(true);
		}
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// JUnit's types, and the host's that tests reach, are shared with the runner, not loaded again.
		for (int i = 0; i < SHARED.length; i++) {
			loader.disableClassPreporcessing(SHARED[i]);
		}
		return loader;
	}
}
