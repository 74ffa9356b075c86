import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Canvas class for rendering
final class MainCanvas extends Canvas implements
		Runnable {

	public static MainCanvas instance = null;
	private static volatile int loopState;
	private static Thread thread;
	public static int width;
	public static int height;
	private volatile boolean visible;
	private volatile boolean paused;
	private static TitleScreen game;
	private static volatile boolean repaintPending;

	public MainCanvas() {
		instance = this;
	}

	public final void startLoop() {
		loopState = 0;
		thread = new Thread(this);
		thread.start();
	}

	public static void requestExit() {
		loopState = 1;
		RenderLock.stopCurrent();
	}

	protected final void sizeChanged(int newWidth, int newHeight) {
	}

	public final void showNotify() {
		this.visible = true;
	}

	public final void hideNotify() {
		this.paused = true;
		this.visible = false;
		RenderLock.stopCurrent();
	}

	public final void run() {
		try {
			Displayable canvas = this;

			if (PlatformMIDlet.display.getCurrent() != canvas) {
				PlatformMIDlet.display.setCurrent(canvas);
			}
			width = canvas.getWidth();
			height = canvas.getHeight();

			Platform.initFonts();
			game = new TitleScreen();
			while (loopState != 1) {
				MainCanvas current = this;

				if (current.paused) {
					game.pause();
					do {
						current.paused = false;
						do {
							Platform.pause(100);
						} while (!current.visible);
					} while (current.paused);
					game.resume();
				}
				game.tick();
			}
		} catch (Exception _ex) {
		}
		((MIDlet) PlatformMIDlet.instance).notifyDestroyed();
	}

	public final void keyPressed(int keyCode) {
		int mapped = mapKeyCode(keyCode);

		if (game != null) {
			game.handleKey(mapped);
		}
	}

	public final void keyReleased(int keyCode) {
		int mapped = mapKeyCode(keyCode);

		GameScreen2.handleKeyRelease(mapped);
	}

	private static int mapKeyCode(int code) {
		if (code < 0) {
			code = -code;
		}

		switch (code) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			return 1 + (code - 48);

		case 42:
			return 11;

		case 35:
			return 12;

		case 2:
			return 19;

		case 5:
			return 20;

		case 21:
			return 14;

		case 22:
			return 15;

		case 1:
			return 17;

		case 6:
			return 18;

		case 8:
			return 13;

		case 20:
			return 16;

		default:
			return -1;
		}
	}

	public final void paint(Graphics g) {
		if (!repaintPending) {
			return;
		}

		Platform.graphics = g;
		Platform.renderer.graphics = g;
		width = getWidth();
		height = getHeight();
		try {
			g = Platform.graphics;
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			game.render();
		} catch (Exception _ex) {
		}
		repaintPending = false;
	}

	public static void repaintAndWait() {
		repaintPending = true;
		instance.repaint();
		instance.serviceRepaints();
		while (repaintPending) {
			Platform.pause(10);
		}
	}
}
