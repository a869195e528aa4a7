package program;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * startApp runs again after every pause, so the canvas and its thread are made only on the first
 * call.
 */
public class CMidlet extends MIDlet {
	public static CMidlet instance;
	GameCanvas canvas;

	public CMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			// Full screen before the host first shows it, so that the canvas gets the whole display.
			canvas.setFullScreenMode(true);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
