/**
 * Runs one mini-game or a course tip inside the canvas, and keeps a fixed pool of sixteen moving
 * text effects. reset chooses between free play, where the levelData entry gives the game type,
 * and the course, where gameType 2 shows the tip for courseStep. In course mode, update first
 * skips steps whose type is outside 15–20. If the step has changed, it opens that step's tip.
 * Otherwise, once key bit 2 is set, it starts the step's game with its mode, or, past the last
 * step, resets the course, saves, and sets exitRequested to 1. Effects take the first free slot,
 * are aged by updateEffects, and are drawn between their start and end points.
 */
public final class GameScreen extends GameCanvas {
	private static final int MAX_EFFECTS = 16;
	// per effect: kind, x0, y0, x1, y1, value, ticks, font, elapsed
	private static final int[][] effects = new int[MAX_EFFECTS][9];

	public GameScreen() {
		screenWidth = GameScreen2.width;
		screenHeight = GameScreen2.height;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
	}

	public final void reset() {
		super.reset();
		clearEffectTimers();
		if (TitleScreen.playMode == 0) {
			startGame(TitleScreen.levelData[TitleScreen.levelIndex][0]);
			// A type outside 15–20 leaves currentGame null, and exitRequested is then set to 2.
			if (currentGame == null) {
				exitRequested = 2;
			}
		} else {
			gameType = 2;
			openTip(courseStep);
		}
	}

	private void startGame(int type) {
		gameType = type;
		currentGame = null;
		switch (type) {
		case 15:
			currentGame = new PuzzleScreen(this);
			break;
		case 16:
			currentGame = new SequenceScreen(this);
			break;
		case 17:
			currentGame = new MemoryGameScreen(this);
			break;
		case 18:
			currentGame = new MemorySequenceScreen(this);
			break;
		case 19:
			currentGame = new HangmanGame(this);
			break;
		case 20:
			currentGame = new LevelScreen(this);
			break;
		}
	}

	public final void update() {
		if (gameType != 2) {
			if (currentGame != null) {
				currentGame.update();
			}
			return;
		}
		byte[][] steps = TitleScreen.courseSteps;
		int step = courseStep;
		while (courseStep < steps.length && !hasGame(steps[courseStep][0])) {
			courseStep++;
			// In demo mode, reaching step 2 while skipping ends the course at once: gameType 0,
			// the main instance's state 2 and exitRequested 4.
			if (GameScreen2.demoMode && courseStep == 2) {
				gameType = 0;
				GameScreen2.instance.state = 2;
				exitRequested = 4;
				return;
			}
		}
		if (courseStep != step) {
			openTip(courseStep);
			return;
		}
		// The tip stays on screen until key bit 2 is set; keyState is then cleared so the same
		// press is not read again.
		if ((keyState & 2) == 0) {
			return;
		}
		keyState = 0;
		if (courseStep >= steps.length) {
			TitleScreen.resetCourse();
			GameScreen2.instance.saveState(2);
			exitRequested = 1;
			return;
		}
		gameMode = steps[courseStep][1];
		startGame(steps[courseStep][0]);
	}

	protected final void draw() {
		Renderer r = Platform.getRenderer();
		r.setClip(0, 0, screenWidth, screenHeight);
		if (gameType == 2) {
			r.setColor(0);
			r.fillRect(0, 0, screenWidth, screenHeight);
			drawTip();
		} else if (currentGame != null) {
			currentGame.draw(r);
		}
	}

	private static boolean hasGame(int type) {
		return type >= 15 && type <= 20;
	}

	public static void addEffect(int kind, int x0, int y0, int x1, int y1, int value, int ticks, int font) {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			int[] e = effects[i];
			// A slot is free when its ticks field is zero. When all sixteen are in use, the new
			// effect is dropped silently.
			if (e[6] == 0) {
				e[0] = kind;
				e[1] = x0;
				e[2] = y0;
				e[3] = x1;
				e[4] = y1;
				e[5] = value;
				// At least one tick, so a zero or negative duration still claims the slot and is
				// shown.
				e[6] = Math.max(1, ticks);
				e[7] = font;
				e[8] = 0;
				return;
			}
		}
	}

	public static void addFloatingLabel(int kind, int x0, int y0, int x1, int y1, int value, int ticks, int font) {
		addEffect(kind, x0, y0, x1, y1, value, ticks, font);
	}

	public static void updateEffects() {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			int[] e = effects[i];
			// elapsed grows each call and the slot is freed once it passes ticks: with ticks 3,
			// the effect is drawn with elapsed 0 to 3 and freed on the fourth update.
			if (e[6] != 0 && ++e[8] > e[6]) {
				e[6] = 0;
			}
		}
	}

	public static void drawEffects() {
		Platform.getRenderer().setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < MAX_EFFECTS; i++) {
			int[] e = effects[i];
			if (e[6] == 0) {
				continue;
			}
			// Kind 4 shows the label whose index is value, kind 5 shows value with a leading plus
			// sign, and any other kind shows the bare number.
			String text = e[0] == 4 ? TitleScreen.labels[e[5]] : (e[0] == 5 ? "+" : "") + e[5];
			// Linear interpolation: x0 10, x1 50, ticks 4 and elapsed 2 give 30.
			int x = e[1] + (e[3] - e[1]) * e[8] / e[6];
			int y = e[2] + (e[4] - e[2]) * e[8] / e[6];
			TextRenderer.drawText(e[7], text, x, y, 17);
		}
	}

	public static void clearEffectTimers() {
		for (int i = 0; i < MAX_EFFECTS; i++) {
			effects[i][6] = 0;
		}
	}
}
