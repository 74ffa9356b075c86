/*
 * Application entry point: the first start stores the MIDlet, its display and a full-screen main
 * canvas in static fields that other classes read, then starts the canvas loop; destroying the
 * MIDlet asks the canvas to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {
	static PlatformMIDlet instance;
	static Display display;
	static MainCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, and this check stops a second canvas from being
		// built.
		if (instance == this) {
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		canvas = new MainCanvas();
		canvas.setFullScreenMode(true);
		canvas.startLoop();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		MainCanvas.requestExit();
	}
}
