/**
 * Drives a frame loop with shared input state: key presses become an action code plus a bitmask of
 * held keys, updateFrame adds a time step passed through Dialog.clamp, calls update and paces the
 * frame, and static helpers lay out and draw a tip panel. Most state is static and shared by all
 * instances; lastSampleTime and savedElapsed belong to each instance. resume puts back the elapsed
 * time that pause saved. Subclasses supply update and may override draw, which refresh skips while
 * suspended.
 */
public abstract class GameCanvas {
	static int frameDelayMs = 50;
	static int courseStep;
	private static int elapsedTime;
	private static int frameCount;
	private static int frameDelta;
	private int savedElapsed;
	private int lastSampleTime;
	static int keyCode;
	static int actionCode;
	static int keyState;
	static int exitRequested = 0;
	static boolean suspended;
	static int gameType;
	static int pendingSound;
	static int scrollPosition;
	static int screenWidth;
	static int centerX;
	static int screenHeight;
	static int centerY;
	Sprite2 display;
	static int gameMode;
	static ResultScreen currentGame;

	/**
	 * Code 14 suspends the loop and clears input, except when currentGame is in state 2, or in
	 * state 3 while gameType is 10. Any other code sets actionCode from the table below, with 0
	 * for unlisted codes, and adds its keyMask bits to keyState.
	 */
	public final void keyPressed(int code) {
		keyCode = code;
		if (code == 14) {
			if ((gameType != 10 || currentGame == null
					|| currentGame.state != 3)
					&& (currentGame == null || currentGame.state != 2)) {
				suspended = true;
				keyState = 0;
				actionCode = 0;
			}
		} else {
			int action;
			switch(code) {
			case 2:
				action = 6;
				break;
			case 3:
			case 17:
				action = 4;
				break;
			case 4:
				action = 7;
				break;
			case 5:
			case 19:
				action = 2;
				break;
			case 6:
			case 16:
				action = 1;
				break;
			case 7:
			case 20:
				action = 3;
				break;
			case 8:
				action = 7;
				break;
			case 9:
			case 18:
				action = 5;
				break;
			case 10:
				action = 7;
				break;
			default:
				action = 0;
			}

			actionCode = action;
			// Codes 2, 4, 8 and 10 set two bits at once: code 2 gives 20, which is 16 | 4, the
			// bits of codes 3 and 5 together.
			int mask = keyMask(code);
			keyState |= mask;
		}
	}

	/**
	 * All of the code's bits are cleared, so releasing code 2 drops bits 16 and 4 even while code
	 * 3 or 5 is still held.
	 */
	public final void keyReleased(int code) {
		int mask = keyMask(code);
		keyState &= ~mask;
	}

	private static int keyMask(int code) {
		switch(code) {
		case 2:
			return 20;
		case 3:
		case 17:
			return 16;
		case 4:
			return 24;
		case 5:
		case 19:
			return 4;
		case 6:
		case 16:
			return 2;
		case 7:
		case 20:
			return 8;
		case 8:
			return 36;
		case 9:
		case 18:
			return 32;
		case 10:
			return 40;
		default:
			return 0;
		}
	}

	protected final void pause() {
		suspended = true;
		actionCode = 0;
		keyCode = 0;
		keyState = 0;
		savedElapsed = elapsedTime;
	}

	/**
	 * Setting lastSampleTime to now makes the next updateFrame measure from the resume, so the
	 * paused gap is not added to elapsedTime. For gameType 10 or 11 the menu music is queued for
	 * the next unsuspended updateFrame; type 10 also plays it at once.
	 */
	protected final void resume() {
		actionCode = 0;
		keyCode = 0;
		keyState = 0;
		elapsedTime = savedElapsed;
		lastSampleTime = (int)Platform.now();
		suspended = false;
		if (gameType == 10) {
			SoundPlayer.playKey(Constants.MENU_MUSIC);
		}

		pendingSound = -1;
		if (gameType == 11) {
			pendingSound = Constants.MENU_MUSIC;
		}

		if (gameType == 10) {
			pendingSound = Constants.MENU_MUSIC;
		}
	}

	/**
	 * Returns true once exitRequested is nonzero. The time since the last sample is passed through
	 * Dialog.clamp with bounds 0 and 125 before it is added to elapsedTime. While suspended,
	 * update still runs but no sound, Platform.update or sleep happens.
	 */
	public final boolean updateFrame() {
		int start = (int)Platform.now();
		int sample = (int)Platform.now();
		int delta = sample - lastSampleTime;
		lastSampleTime = sample;
		frameDelta = Dialog.clamp(delta, 0, 125);
		elapsedTime += frameDelta;
		update();
		frameCount++;
		if (!suspended) {
			if (pendingSound != -1) {
				SoundPlayer.playKey(pendingSound);
				pendingSound = -1;
			}

			Platform.update();
			// sleep for the rest of the frame
			int remaining = 71 - ((int)Platform.now() - start);
			// The frame budget is 71 ms: a frame that took 30 ms sleeps 41 ms, and one that took
			// 80 ms sleeps 0. Math.min keeps the sleep at 71 at most if the clock reads earlier
			// than start.
			if (remaining > 0) {
				Platform.pause(Math.min(71, remaining));
			} else {
				Platform.pause(0);
			}
		}

		if (exitRequested != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void refresh() {
		if (!suspended) {
			draw();
		}
	}

	protected void draw() {
	}

	public void reset() {
		exitRequested = 0;
		lastSampleTime = (int)Platform.now();
		savedElapsed = 0;
		elapsedTime = 0;
		frameCount = 0;
	}

	public static void shutdown() {
		if (currentGame != null) {
			currentGame.releaseResources();
		}

		Sprite2.unloadUnused();
	}

	public abstract void update();

	private static int tipX;
	private static int tipY;
	private static int panelWidth;
	private static int textWidth;
	private static int panelHeight;
	private static boolean running = false;
	private static String[] tipLines;

	/**
	 * This must run before drawTip, which reads the fields set here. The origin negates the left
	 * and top offsets of sequence 0. The text column is the panel width minus the sprite's right
	 * extent and 14 px, and the tip is wrapped to it in font 2.
	 */
	public static void openTip(int step) {
		Sprite2 spr = Sprite2.instances[4];
		spr.setSequence(0);
		tipX = -spr.getLeft();
		tipY = -spr.getTop();
		int totalWidth = GameScreen2.width + spr.getLeft() - 5;
		textWidth = totalWidth - spr.getRight() - 14;
		panelWidth = totalWidth;
		tipLines = TextPanel.wrapText(TitleScreen.tips[step], textWidth, 2);
		panelHeight = GameScreen2.height - tipY;
	}

	public static void drawTip() {
		Renderer r = Platform.getRenderer();
		drawPanel(tipX, tipY, panelWidth, panelHeight, 18);
		r.setClip(0, 0, GameScreen2.width, GameScreen2.height);
		Sprite2 spr = Sprite2.instances[4];
		spr.drawFrame(tipX, tipY);
		spr.update();
		TitleScreen.drawBanner(GameScreen2.width / 2, GameScreen2.height, 33);
		r.setClip(0, 0, GameScreen2.width, GameScreen2.height);
		int px = spr.getRight() / 2 + tipX;
		int py = 10 + tipY + 4;
		int lineH = TextRenderer.getHeight(2);

		for (int i = 0; i < tipLines.length; i++) {
			TextRenderer.drawText(2, tipLines[i], px, py, 20);
			py += lineH + 1;
		}

	}

	// Draws a nine-slice panel from the sprite's 3x3 grid.
	public static void drawPanel(int x, int y, int w, int h, int id) {
		Platform.getRenderer().setClip(0, 0, GameScreen2.width, GameScreen2.height);
		Sprite spr = GameScreen2.sprites[id];
		Platform.getRenderer().setClip(0, 0, GameScreen2.width, GameScreen2.height);
		// Each cell is a third of the image, so a 24x24 image gives 8x8 cells. Edges and centre
		// are tiled over w and h minus two cells, and the four corners are drawn last.
		int cornerW = spr.image.getWidth() / 3;
		int cornerH = spr.image.getHeight() / 3;

		Dialog.drawTile(x + cornerW, y + cornerH, w - cornerW * 2, h - cornerH * 2,
				spr, cornerW * 1, cornerH * 1, cornerW, cornerH);
		Dialog.drawTile(x + cornerW, y, w - cornerW * 2, cornerH,
				spr, cornerW * 1, cornerH * 0, cornerW, cornerH);
		Dialog.drawTile(x + cornerW, y + h - cornerH, w - cornerW * 2, cornerH,
				spr, cornerW * 1, cornerH * 2, cornerW, cornerH);
		Dialog.drawTile(x, y + cornerH, cornerW, h - cornerH * 2,
				spr, cornerW * 0, cornerH * 1, cornerW, cornerH);
		Dialog.drawTile(x + w - cornerW, y + cornerH,
				cornerW, h - cornerH * 2, spr, cornerW * 2, cornerH * 1,
				cornerW, cornerH);
		Dialog.drawCorner(spr, cornerW * 0, cornerH * 0,
				cornerW, cornerH, x, y, 0);
		Dialog.drawCorner(spr, cornerW * 2, cornerH * 0,
				cornerW, cornerH, x + w - cornerW, y, 0);
		Dialog.drawCorner(spr, cornerW * 0, cornerH * 2,
				cornerW, cornerH, x, y + h - cornerH, 0);
		Dialog.drawCorner(spr, cornerW * 2, cornerH * 2,
				cornerW, cornerH, x + w - cornerW, y + h - cornerH, 0);
	}

	public static boolean isSoftKey(int key) {
		if (key == 16 || key == 6) {
			return true;
		} else {
			return false;
		}
	}

	public void onKey(int key) {
	}

	private static final int[] spriteIds = new int[] {0, 1, 2, 3, 4, 5, 6};

	public static void loadSpriteInstances() {
		int[] ids = new int[Sprite2.instances.length];
		int idx = 0;

		for (int i = 0; i < spriteIds.length; i++) {
			ids[idx] = spriteIds[i];
			idx++;
		}

		GameScreen2.loadSpriteTable(ids);
	}
}
