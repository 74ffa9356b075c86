/*
 * Runs the game on its own thread: run sizes the screen, builds the TitleScreen and ticks it until
 * requestExit sets loopState to 1 or an exception escapes, then destroys the MIDlet. Drawing is
 * synchronous: repaintAndWait raises a flag that paint honours and clears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
			if (PlatformMIDlet.display.getCurrent() != this) {
				PlatformMIDlet.display.setCurrent(this);
			}
			width = getWidth();
			height = getHeight();

			Platform.initFonts();
			game = new TitleScreen();
			while (loopState != 1) {
				// hideNotify sets paused; the wait sleeps in 100 ms steps until the canvas is
				// visible again, and repeats if another hide arrived meanwhile, so resume runs
				// once per pause.
				if (this.paused) {
					game.pause();
					do {
						this.paused = false;
						do {
							Platform.pause(100);
						} while (!this.visible);
					} while (this.paused);
					game.resume();
				}
				game.tick();
			}
		} catch (Exception _ex) {
		}
		PlatformMIDlet.instance.notifyDestroyed();
	}

	public final void keyPressed(int keyCode) {
		int mapped = mapKeyCode(keyCode);

		if (game != null) {
			game.handleKey(mapped);
		}
	}

	public final void keyReleased(int keyCode) {
		GameScreen2.handleKeyRelease(mapKeyCode(keyCode));
	}

	/**
	 * Folds negative codes to positive, then maps digits to 1..10 (KEY_NUM5, 53, gives 6), star to
	 * 11, pound to 12 and the other listed codes to 13..20; anything else gives -1.
	 */
	private static int mapKeyCode(int code) {
		if (code < 0) {
			code = -code;
		}

		switch (code) {
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			return 1 + (code - KEY_NUM0);

		case KEY_STAR:
			return 11;

		case KEY_POUND:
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
		// Paints arriving without a pending request from repaintAndWait draw nothing.
		if (!repaintPending) {
			return;
		}

		Platform.graphics = g;
		Platform.renderer.graphics = g;
		width = getWidth();
		height = getHeight();
		try {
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
		// Blocks the caller in 10 ms steps until paint clears the flag, which paint does even when
		// render throws.
		while (repaintPending) {
			Platform.pause(10);
		}
	}
}
