/**
 * Runs a memory round: a 3x3 grid of numbered cells shows one shape code per cell, a label names
 * one of those codes, and the player presses the digit of the cell holding it. setup builds ten
 * rows of codes plus one answer code per row, and update copies the current row into shapeCodes
 * for draw to render. A key press in state 1 scores the choice and sets HangmanGame.dropping,
 * moving to state 3. During state 3 draw advances the drop along path and highlights the chosen
 * cell. Once the drop reaches segment 9, update rebuilds the rows and answers and returns to state
 * 1. State 2 shows the result.
 */
public final class MemorySequenceScreen extends ResultScreen {
	/**
	 * The panel sits at x 10, so it keeps a 10-pixel margin on both sides.
	 */
	private static int panelWidth = GameCanvas.screenWidth - 20;

	/**
	 * The panel starts at y 35 and leaves 30 pixels below it; a 320-pixel-tall screen gives 255.
	 */
	private static int panelHeight = GameCanvas.screenHeight - 35 - 30;

	/**
	 * Ten rows of nine shape codes, one row per round index.
	 */
	private static int[][] sequences;

	/**
	 * One answer code per row of sequences, taken from that row, so the answer always appears
	 * somewhere in the grid.
	 */
	private static int[] answerOrder;

	/**
	 * The 1-based cell of the last choice: positive when correct, negative when wrong, 0 before
	 * any answer or when the round index had run past 9.
	 */
	private int lastResult;

	/**
	 * The x position returned by HangmanGame.updateDrop each frame; it bounds the grid clip once
	 * pastStart is set.
	 */
	private int dropX;

	/**
	 * Counts frames after the drop reaches segment 8; showingSequence turns back on when this
	 * reaches 4.
	 */
	private int flashFrame;

	private int panelSpriteWidth;

	private int panelSpriteHeight;

	private int dropWidth;

	private int dropHeight;

	/**
	 * Drop waypoints, each stored as {x, y, 1}; rebuilt in setup from the panel and sprite sizes.
	 */
	private int[][] path;

	/**
	 * Sized by HangmanGame.totalSteps for this path and filled in by updateDrop.
	 */
	private int[][] trail;

	private static int correctCount;

	private static int mistakeCount;

	/**
	 * Index into sequences and answerOrder; update resets it to 0 after each drop, so it only
	 * moves between 0 and 1 there.
	 */
	private static int roundIndex;

	/**
	 * The nine codes currently drawn, in cell order; index cell - 1 holds the code for digit key
	 * cell.
	 */
	private static int[] shapeCodes;

	/**
	 * Shapes are drawn, and keys are accepted, only while this is true.
	 */
	private boolean showingSequence;

	public MemorySequenceScreen(GameScreen screen) {
		super(screen);
	}

	protected final void onEnter() {
		// Image slots 32 and 50 are the same ones measured in setup and cleared in
		// releaseResources.
		TitleScreen.loadImage("/i14", 32);
		TitleScreen.loadImage("/i32", 50);
	}

	protected final void proceed() {
		super.proceed();
		this.releaseResources();
	}

	protected final void setup(GameScreen screen) {
		super.setup(screen);
		// Fresh rows and answers come first, because pickAnswers reads sequences.
		sequences = createSequences();
		answerOrder = pickAnswers(sequences);

		lastResult = 0;
		dropX = 0;
		flashFrame = 0;
		showingSequence = true;
		panelSpriteWidth = GameScreen2.spriteWidth(32);
		panelSpriteHeight = GameScreen2.spriteHeight(32);
		shapeCodes = new int[9];
		dropWidth = GameScreen2.spriteWidth(50);
		dropHeight = GameScreen2.spriteHeight(50);
		mistakeCount = 0;
		correctCount = 0;
		roundIndex = 0;

		// The drop's resting point near the panel's lower-right corner; the path both starts and
		// ends here.
		int defaultX = 10 + panelWidth - dropWidth - dropWidth / 3 + 5;
		int defaultY = 35 + panelHeight - dropHeight + dropHeight / 3 + 5;
		// Twelve waypoints: from the rest point, the path zigzags between y 108 and the panel
		// bottom at five x columns, from x 20 to the right edge, then returns to rest. update and
		// draw test segment indices 9 and 8, which are length - 3 and length - 4.
		path = (new int[][] { new int[] { defaultX, defaultY, 1 }, new int[] { 20, 108, 1 },
				new int[] { 20, 35 + panelHeight - dropHeight - 20, 1 },
				new int[] { 10 + 1 * panelWidth / 4, 108, 1 },
				new int[] { 10 + 1 * panelWidth / 4, 35 + panelHeight - dropHeight - 20, 1 },
				new int[] { 10 + 2 * panelWidth / 4, 108, 1 },
				new int[] { 10 + 2 * panelWidth / 4, 35 + panelHeight - dropHeight - 20, 1 },
				new int[] { 10 + 3 * panelWidth / 4, 108, 1 },
				new int[] { 10 + 3 * panelWidth / 4, 35 + panelHeight - dropHeight - 20, 1 },
				new int[] { 10 + panelWidth - dropWidth, 108, 1 },
				new int[] { 10 + panelWidth - dropWidth, 35 + panelHeight - dropHeight - 20, 1 },
				new int[] { defaultX, defaultY, 1 } });
		// The animation counters are shared statics, so they are cleared here to start the drop
		// from its first segment.
		trail = new int[HangmanGame.totalSteps(path, 2)][2];
		HangmanGame.segment = 0;
		HangmanGame.segmentStep = 0;
		HangmanGame.dropping = false;

		// Mode 2 starts with 141 ticks and every other mode with 705; update spends one per frame.
		timeLeft = GameCanvas.gameMode == 2 ? 141 : 705;
		time = 0;
		onEnter();
	}

	protected final void releaseResources() {
		super.releaseResources();
		TitleScreen.clearImage(32);
		TitleScreen.clearImage(50);
	}

	protected final void draw(Renderer renderer) {
		String text;
		switch (state) {
		case 0:
			drawInstructions();
			break;
		case 1:
		case 3:
			renderer.setColor(12632256);
			renderer.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			renderer.setColor(4210752);
			renderer.fillRect(0, 40, GameCanvas.screenWidth, GameCanvas.screenHeight - 20 - 40);
			renderer.setColor(8155354);
			renderer.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			HangmanGame.drawPanel(renderer, 10, 35, panelWidth, panelHeight, panelSpriteWidth, panelSpriteHeight);

			int width = GameCanvas.screenWidth;
			int height = GameCanvas.screenHeight;
			Renderer gridRenderer = Platform.getRenderer();
			gridRenderer.setClip(0, 0, GameScreen2.width, GameScreen2.height);
			// Layout is scaled from a 240x320 reference. On that size, cellX = 28, cellY = 105,
			// cells are 55x45, and the step is 65 across and 60 down.
			int cellX = 13 + (width * 5 / 240 + width * 10 / 240);
			int cellY = 5 + (height * 90 / 320 + height * 10 / 320);
			int cellW = width * 55 / 240;
			int cellH = height * 45 / 320;
			int stepX = width * 65 / 240;
			int stepY = height * 60 / 320;

			// While the drop is on segment 8, the shapes are hidden and the frame counter stays
			// pinned at 0.
			if (HangmanGame.segment == this.path.length - 4) {
				showingSequence = false;
				flashFrame = 0;
			}

			// After segment 8 passes, the counter reaches 4 on the third frame and the shapes
			// reappear.
			++flashFrame;
			if (flashFrame == 4) {
				showingSequence = true;
			}

			for (int cell = 1; cell <= 9; ++cell) {
				int offsetX = 0;
				int offsetY = 0;

				// number grid with its separating lines
				int labelWidth = GameCanvas.screenWidth;
				int labelHeight = GameCanvas.screenHeight;
				int labelTop = 5;
				int labelLeft = 13;
				Renderer labelRenderer = Platform.getRenderer();
				labelRenderer.setClip(0, 0, GameScreen2.width, GameScreen2.height);
				int labelX = labelLeft + (labelWidth * 5 / 240 + labelWidth * 10 / 240);
				int labelY = labelTop + (labelHeight * 90 / 320 + labelHeight * 10 / 320);
				int labelCellW = labelWidth * 55 / 240;
				int labelCellH = labelHeight * 45 / 320;
				int labelStepX = labelWidth * 65 / 240;
				int labelStepY = labelHeight * 60 / 320;
				labelRenderer.setColor(4210752);
				// Two vertical and two horizontal separators sit midway in the gaps between the
				// three columns and three rows.
				labelRenderer.drawLine(labelX + labelCellW + (labelStepX - labelCellW) / 2, labelY + labelCellH / 4, labelX + labelCellW + (labelStepX - labelCellW) / 2, labelY + labelCellH * 3 + labelCellH / 4);
				labelRenderer.drawLine(labelX + labelCellW + labelStepX + (labelStepX - labelCellW) / 2, labelY + labelCellH / 4, labelX + labelCellW + labelStepX + (labelStepX - labelCellW) / 2, labelY + labelCellH * 3 + labelCellH / 4);
				labelRenderer.drawLine(labelX + labelCellW / 4, labelY + labelCellH + (labelStepY - labelCellH) / 2, labelX + labelCellW * 3 + labelCellW / 4, labelY + labelCellH + (labelStepY - labelCellH) / 2);
				labelRenderer.drawLine(labelX + labelCellW / 4, labelY + labelCellH + (labelStepY - labelCellH) / 2 + labelStepY, labelX + labelCellW * 3 + labelCellW / 4, labelY + labelCellH + (labelStepY - labelCellH) / 2 + labelStepY);
				for (int digit = 1; digit <= 9; digit++) {
					// Each digit is the key the player presses for the cell below it.
					ResultScreen.drawOutlinedText(labelRenderer, labelX + labelCellW / 2 - 7, labelY - 10, 15, 10, 6, "" + digit, 4210752, 16777215, true);
					labelX += labelStepX;
					if (digit % 3 == 0) {
						labelX = labelLeft + (labelWidth * 5 / 240 + labelWidth * 10 / 240);
						labelY += labelStepY;
					}
				}
				// Once set, pastStart is never cleared in this class, so the clip below stays
				// active for later frames.
				if (HangmanGame.dropping && GameCanvas.suspended) {
					HangmanGame.pastStart = true;
				}
				if (HangmanGame.pastStart) {
					// Clips the shapes to the area right of the drop, 1.5 sprite widths past
					// dropX.
					gridRenderer.setClip(dropX + GameScreen2.spriteWidth(50) + GameScreen2.spriteWidth(50) / 2, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				if (showingSequence) {
					// eight offset passes draw the outline, the last pass draws the shape itself
					for (int pass = 0; pass < 9; pass++) {
						gridRenderer.setColor(16777215);
						if (pass == 0) {
							offsetX = 0;
							offsetY = -1;
						}
						else if (pass == 1) {
							offsetX = 1;
							offsetY = -1;
						}
						else if (pass == 2) {
							offsetX = 1;
							offsetY = 0;
						}
						else if (pass == 3) {
							offsetX = 1;
							offsetY = 1;
						}
						else if (pass == 4) {
							offsetX = 0;
							offsetY = 1;
						}
						else if (pass == 5) {
							offsetX = -1;
							offsetY = 1;
						}
						else if (pass == 6) {
							offsetX = -1;
							offsetY = 0;
						}
						else if (pass == 7) {
							offsetX = -1;
							offsetY = -1;
						}
						// In state 3, the chosen cell's outline takes one color for a correct
						// answer and another for a wrong one.
						if (cell == Math.abs(lastResult) && state == 3) {
							gridRenderer.setColor(lastResult > 0 ? 65280 : 16711680);
						}
						// The centered last pass draws in the background color, leaving only the
						// eight offset copies visible as an outline.
						if (pass == 8) {
							offsetX = 0;
							offsetY = 0;
							gridRenderer.setColor(8155354);
						}
						// Each case draws one shape and uses continue to go to the next pass;
						// codes 0 to 8 give a circle, triangle, square, rectangle, diamond,
						// hexagon, four-sided outline, pentagon and octagon.
						switch (shapeCodes[cell - 1]) {
						case 0:
							gridRenderer.drawArc(cellX + 2 + offsetX + width * 10 / 240, cellY + offsetY + height * 5 / 320, cellH - height * 10 / 320, cellH - height * 10 / 320, 0, 360);
							continue;
						case 1:
							gridRenderer.drawLine(cellX - 1 + offsetX + width * 10 / 240, cellY + offsetY + height * 10 / 320, cellX - 1 + offsetX + width * 10 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX - 1 + offsetX + width * 10 / 240, cellY + offsetY + height * 40 / 320, cellX - 1 + offsetX + width * 50 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX - 1 + offsetX + width * 50 / 240, cellY + offsetY + height * 40 / 320, cellX - 1 + offsetX + width * 10 / 240, cellY + offsetY + height * 10 / 320);
							continue;
						case 2:
							gridRenderer.drawRect(cellX + 2 + offsetX + width * 12 / 240, cellY + offsetY + height * 10 / 320, cellH + 3 - height * 20 / 320, cellH + 3 - height * 20 / 320);
							continue;
						case 3:
							gridRenderer.drawRect(cellX + offsetX + width * 5 / 240, cellY + offsetY + height * 11 / 320, cellW - width * 11 / 240, cellH - height * 22 / 320);
							continue;
						case 4:
							gridRenderer.drawLine(cellX + offsetX + width * 30 / 240, cellY + 2 + offsetY + height * 5 / 320, cellX - 2 + offsetX + width * 50 / 240, cellY + offsetY + height * 25 / 320);
							gridRenderer.drawLine(cellX - 2 + offsetX + width * 50 / 240, cellY + offsetY + height * 25 / 320, cellX + offsetX + width * 30 / 240, cellY - 2 + offsetY + height * 45 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 30 / 240, cellY - 2 + offsetY + height * 45 / 320, cellX + 2 + offsetX + width * 10 / 240, cellY + offsetY + height * 25 / 320);
							gridRenderer.drawLine(cellX + 2 + offsetX + width * 10 / 240, cellY + offsetY + height * 25 / 320, cellX + offsetX + width * 30 / 240, cellY + 2 + offsetY + height * 5 / 320);
							continue;
						case 5:
							gridRenderer.drawLine(cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 10 / 320, cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 10 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 10 / 320, cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 25 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 25 / 320, cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 40 / 320, cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 40 / 320, cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 25 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 25 / 320, cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 10 / 320);
							continue;
						case 6:
							gridRenderer.drawLine(cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 10 / 320, cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 10 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 10 / 320, cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 40 / 320, cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 40 / 320, cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 10 / 320);
							continue;
						case 7:
							// Unlike the other shapes, the pentagon uses fixed pixel offsets, so
							// it does not scale with the screen.
							gridRenderer.drawLine(cellX + 17 + offsetX + 12, cellY + 14 + offsetY - 7, cellX + 17 + offsetX + 24 + 7, cellY + 14 + offsetY + 8);
							gridRenderer.drawLine(cellX + 17 + offsetX + 24 + 7, cellY + 14 + offsetY + 8, cellX + 17 + offsetX + 18 + 3, cellY + 14 + offsetY + 18 + 7);
							gridRenderer.drawLine(cellX + 17 + offsetX + 18 + 3, cellY + 14 + offsetY + 18 + 7, cellX + 17 + offsetX + 6 - 3, cellY + 14 + offsetY + 18 + 7);
							gridRenderer.drawLine(cellX + 17 + offsetX + 6 - 3, cellY + 14 + offsetY + 18 + 7, cellX + 17 + offsetX - 7, cellY + 14 + offsetY + 8);
							gridRenderer.drawLine(cellX + 17 + offsetX - 7, cellY + 14 + offsetY + 8, cellX + 17 + offsetX + 12, cellY + 14 + offsetY - 7);
							continue;
						case 8:
							gridRenderer.drawLine(cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 10 / 320, cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 10 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 10 / 320, cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 15 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 15 / 320, cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 35 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 50 / 240, cellY + offsetY + height * 35 / 320, cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 40 / 240, cellY + offsetY + height * 40 / 320, cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 40 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 40 / 320, cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 35 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 35 / 320, cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 15 / 320);
							gridRenderer.drawLine(cellX + offsetX + width * 10 / 240, cellY + offsetY + height * 15 / 320, cellX + offsetX + width * 20 / 240, cellY + offsetY + height * 10 / 320);
							continue;
						}
					}
					// The cell position advances only while shapes are shown, which matches the
					// only case that draws them.
					cellX += stepX;
					if (cell % 3 == 0) {
						cellX = 13 + (width * 5 / 240 + width * 10 / 240);
						cellY += stepY;
					}
				}
			}
			// Restores the full clip so the text and drop are not cut off by the pastStart clip.
			gridRenderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// During a drop, roundIndex has already been incremented, so the label shows the
			// answer that was just judged.
			int answerIndex = HangmanGame.dropping ? roundIndex - 1 : roundIndex;
			int textX = GameCanvas.centerX;
			int textY = 35 + TextRenderer.fontHeight(6);
			String mask = "???";
			// While timeLeft mod 10 is 6 to 9 the label is framed by question marks, otherwise it
			// shows alone, so it alternates every few ticks.
			text = timeLeft % 10 > 5 ? mask + " " + TitleScreen.labels[answerOrder[answerIndex] + 33] + " " + mask : "" + TitleScreen.labels[answerOrder[answerIndex] + 33];
			if (roundIndex < 10) {
				TextRenderer.drawText(6, text, textX, textY, 17);
				renderer.setColor(4210752);
				// The underline spans twice the label width, centered on textX.
				renderer.drawLine(textX - TextRenderer.textWidth(6, TitleScreen.labels[answerOrder[answerIndex] + 33]), textY + TextRenderer.fontHeight(6) + 5, textX + TextRenderer.textWidth(6, TitleScreen.labels[answerOrder[answerIndex] + 33]), textY + TextRenderer.fontHeight(6) + 5);
			}
			// The drop is advanced once per drawn frame, so its speed follows the draw rate.
			dropX = HangmanGame.updateDrop(10 + panelWidth - dropWidth - dropWidth + dropWidth / 3, 35 + panelHeight - dropHeight + dropHeight / 3, path, trail);
			// Mode 2 shows the level as correctCount + 1; other modes pass -1.
			drawHeader(0, 2, true, GameCanvas.gameMode == 2 ? correctCount + 1 : -1);
			GameScreen.drawEffects();
			break;

		case 2:
			drawStatus(GameCanvas.gameMode == 2 ? 1 : 0, correctCount + 1, time);
			break;
		}

		drawFooter();
	}

	protected final void update() {
		// Input is handled before the state logic, so a key press that moves to state 3 skips this
		// frame's timer step.
		handleInput();

		switch (state) {
		case 1:
			if (roundIndex < 10) {
				// The row is copied into a new array each frame, so changes to shapeCodes do not
				// alter sequences.
				int[] codes = new int[9];
				for (int i = 0; i < 9; i++) {
					codes[i] = sequences[roundIndex][i];
				}
				shapeCodes = codes;
			}
			timeLeft--;
			time++;

			if (checkDemoLimit(correctCount + 1, 1)) {
				return;
			}

			// In mode 0 the game ends once 7 answers are correct, once 10 answers have been given,
			// or once time runs out.
			if (GameCanvas.gameMode == 0) {
				won = correctCount >= 7;
				if (!won && correctCount + mistakeCount < 10) {
					if (timeLeft <= 0) {
						state = 2;
					}
				}
				else {
					state = 2;
				}
			}
			else {
				if (timeLeft <= 0) {
					// This branch only runs when the mode is not 0, so winning here needs at least
					// one correct answer.
					won = GameCanvas.gameMode == 0 ? correctCount >= 7 : correctCount > 0;
					checkRecord(correctCount + 1);
					state = 2;
				}
			}
			break;

		case 3:
			// With 12 waypoints, this fires at segment 9; each new round gets fresh rows and
			// answers.
			if (HangmanGame.segment >= this.path.length - 3) {
				sequences = createSequences();
				answerOrder = pickAnswers(sequences);
				roundIndex = 0;
				lastResult = 0;
				HangmanGame.segment = 0;
				HangmanGame.segmentStep = 0;
				HangmanGame.dropping = false;
				state = 1;
			}
			break;
		}

		GameScreen.updateEffects();
	}

	protected final void handleInput() {
		switch (state) {
		case 0:
			// Only bit 1 of keyState starts the game; all keys are cleared afterward in either
			// case.
			if ((GameCanvas.keyState >> 1 & 1) == 1) {
				TitleScreen.helpLines = null;
				state = 1;
				ResultScreen.showLevelAndTime(1, GameCanvas.centerX, GameCanvas.screenHeight, 1, 120, 0, true);
			}

			GameCanvas.keyState = 0;
			break;
		case 1:
			// Key codes 2 to 10 map to cells 1 to 9.
			if (GameCanvas.keyCode > 1 && GameCanvas.keyCode <= 10 && showingSequence) {
				int choice = GameCanvas.keyCode - 1;
				int resultCode;
				if (roundIndex < 10) {
					// The choice is correct when the code in the chosen cell equals this round's
					// answer code.
					if (answerOrder[roundIndex] == shapeCodes[choice - 1]) {
						correctCount++;
						if (GameCanvas.gameMode == 2) {
							// The mode 2 time limit shrinks 15 per correct answer, with a floor of
							// 15, plus 29. At 3 correct it is 141 - 45 + 29 = 125; at 9 correct, 6
							// is raised to 15, giving 44.
							timeLeft = 141 - correctCount * 15;
							if (timeLeft < 15) {
								timeLeft = 15;
							}
							timeLeft += 29;
							// timeLeft * 71 / 1000 converts ticks for display, so 125 shows as 8.
							ResultScreen.showLevelAndTime(1, GameCanvas.centerX, GameCanvas.screenHeight, correctCount + 1, 120, timeLeft * 71 / 1000, false);
						}
						SoundPlayer.playKey(4);
						resultCode = choice;
					}
					else {
						mistakeCount++;
						// A miss costs 15 ticks and can push timeLeft to 0 or below, which ends
						// the game on the next update.
						timeLeft = timeLeft - 15;
						SoundPlayer.playKey(5);
						resultCode = -choice;
					}
				}
				else {
					resultCode = 0;
				}
				// draw uses the sign for the highlight color and the absolute value for the cell.
				lastResult = resultCode;

				if (roundIndex >= 0) {
					roundIndex++;
				}
				// Starting the drop hands control to state 3 until update sees segment 9.
				HangmanGame.dropping = true;
				state = 3;
				if (GameCanvas.gameMode == 0) {
					GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.screenHeight, GameCanvas.centerX, GameCanvas.screenHeight - 40, lastResult > 0 ? 31 : 32, 10, 1);
				}
				SoundPlayer.playKey(7);
			}
			break;
		case 2:
			handleResultInput();
			break;
		}

		// Every key field is cleared each frame, so a press is acted on at most once.
		GameCanvas.keyState = 0;
		GameCanvas.actionCode = 0;
		GameCanvas.keyCode = 0;
	}

	private static int[][] createSequences() {
		// Each row holds the array ResultScreen.shuffle returns for the values 0 to 8.
		int[][] result = new int[10][9];
		int[] values = new int[9];

		for (int i = 0; i < values.length; ++i) {
			values[i] = i;
		}

		for (int row = 0; row < result.length; ++row) {
			int[] shuffled = ResultScreen.shuffle(values);

			for (int col = 0; col < 9; ++col) {
				result[row][col] = shuffled[col];
			}
		}

		return result;
	}

	private static int[] pickAnswers(int[][] rows) {
		int[] answers = new int[10];
		int[] row = new int[9];

		for (int i = 0; i < rows.length; ++i) {
			for (int j = 0; j < 9; ++j) {
				row[j] = rows[i][j];
			}

			// Each answer is the row element at the index Dialog.randomInt(0, 8) returns.
			answers[i] = row[Dialog.randomInt(0, 8)];
		}

		return answers;
	}
}
