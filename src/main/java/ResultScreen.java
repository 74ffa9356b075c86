/**
 * Runs an end-of-round result screen. setup resets sound and counters, picks the level slot and
 * wraps help and hint text into shared TitleScreen fields. draw and handleInput act on the state
 * field: 0 shows instructions, 1 shows nothing and 2 shows the won or lost label. checkRecord
 * should run once won and time are set, so that pendingRecord holds a packed rating and time for
 * handleResultInput and proceed to store. proceed leaves the screen, saving any record and then
 * either stopping the engine or advancing the course step.
 */
public class ResultScreen {
	boolean won;
	/**
	 * pendingRecord is -1 when there is no new record, else a packed value from checkRecord; state
	 * becomes -1 after proceed, so neither draw nor handleInput matches any case.
	 */
	int pendingRecord, state;
	/**
	 * Stays -1 when no levelData row matches the current game type.
	 */
	byte levelIndex;
	int time;
	int timeLeft;
	
	GameScreen owner;
	
	protected void onEnter() { }
	
	/**
	 * Set by drawHeader to the height of the bar it paints.
	 */
	int headerHeight = 0;
	
	ResultScreen(GameScreen screen) { setup(screen); }
	
	protected void setup(GameScreen screen) {
		owner = screen;
		
		// gameMode becomes 2 only when playMode is 0 and gameType is not 10; otherwise it is left
		// as it was.
		if (TitleScreen.playMode != 0 || (GameCanvas.gameType == 10)) { }
		else GameCanvas.gameMode = 2;

		TitleScreen.frameCounter = 0;
		SoundPlayer.stop();
		onEnter();
		won = false;
		pendingRecord = -1;
		state = 0;
		
		levelIndex = -1;
		// In playMode 1 the first levelData row whose column 0 equals gameType is used; other
		// modes copy TitleScreen.levelIndex.
		if (TitleScreen.playMode == 1) {
			for (byte l = 0; l < TitleScreen.levelData.length; l++) if (TitleScreen.levelData[l][0] == GameCanvas.gameType) {
				levelIndex = l;
				break;
			}
		} else levelIndex = TitleScreen.levelIndex;	
		
		TitleScreen.hintLines = TextPanel.wrapText(TitleScreen.labels[22], GameScreen2.width - 20, 3);
		
		// Column 4 of the chosen row is a label index; label 94 is the fallback when no row was
		// found.
		String msg = TitleScreen.labels[levelIndex >= 0? TitleScreen.levelData[levelIndex][4]: 94];
		TitleScreen.helpLines = TextPanel.wrapText(msg, GameScreen2.width - 20, 3);
	}
	
	protected void proceed() {
		// Clearing input stops the key press that triggered proceed from being read again by
		// whatever screen runs next.
		GameCanvas.keyState = GameCanvas.actionCode = GameCanvas.keyCode = 0;
		state = -1;

		TitleScreen.helpLines = null;
		GameScreen.clearEffectTimers();
		SoundPlayer.stop();
		

		// Leaving path, taken in playMode 0 or after a loss; only a positive pendingRecord is
		// written to column 3 before saving.
		if (TitleScreen.playMode == 0 || !won) {
			
			if (pendingRecord > 0) {
				TitleScreen.levelData[levelIndex][3] = pendingRecord;
				GameScreen2.instance.saveState(1);
			}
			releaseResources();
			GameCanvas.gameType = 0;
			
			// A pending value of 4, which checkDemoLimit sets, is kept rather than replaced by 2.
			if (GameCanvas.exitRequested != 4 && TitleScreen.playMode == 0) GameCanvas.exitRequested = 2;
			GameScreen2.instance.stopEngine();
		} else {
			// Win path outside playMode 0: the record goes to column 3, column 2 is cleared and
			// the state is saved.
			if (levelIndex >= 0 && TitleScreen.playMode == 1) {
				if (pendingRecord > 0) TitleScreen.levelData[levelIndex][3] = pendingRecord;
				if (won) TitleScreen.levelData[levelIndex][2] = 0;
				GameScreen2.instance.saveState(1);
			}
			releaseResources();
			
			GameCanvas.courseStep++;
			
			TitleScreen.endSession();
			// In demo mode, reaching course step 2 ends the run here with exitRequested 4, before
			// any tip is opened.
			if (GameScreen2.demoMode) {
				if (GameCanvas.courseStep == 2) {
					GameCanvas.gameType = 0;
					GameScreen2.instance.state = 2;
					GameCanvas.exitRequested = 4;
					return;
				}
			}
			GameCanvas.gameType = 2;
			GameCanvas.openTip(GameCanvas.courseStep);
		}
	}
	
	protected void releaseResources() { TitleScreen.helpLines = null; }
	protected void draw(Renderer g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		switch (state) {
			case 0: drawInstructions(); return;
			case 1: return;
			case 2: {
				// Label 127 on a win, 128 otherwise.
				TextRenderer.drawString(0, TitleScreen.labels[won? 127: 128], GameCanvas.centerX, GameCanvas.centerY + 4 * TextRenderer.fontHeight(0) + 4, 17);
				break;
			}
		}
	}
	protected void update() { handleInput(); }
	protected void handleInput() {
		switch (state) {
			// Bit 1 of keyState moves from instructions to the blank state 1; in state 2 only
			// playMode 0 lets that key call proceed.
			case 0:	if (((GameCanvas.keyState >> 1) & 1) == 1) state = 1; break;
			case 2: {
				if (TitleScreen.playMode == 0) if (((GameCanvas.keyState >> 1) & 1) == 1) proceed();
				break;
			}
		}
	}
	public final void drawInstructions() {
		Renderer g = Platform.getRenderer();
		g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
		g.setColor(0);
		g.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
		
		int fh = TextRenderer.fontHeight(3);
		
		if (TitleScreen.helpLines != null) {
			// The help block starts half a screen up less its own full height, clamped to 2; with
			// height 320, three lines and fh 16 the lines land at 112, 129 and 146.
			int py = Math.max(2, (GameScreen2.height / 2) - (TitleScreen.helpLines.length * fh));
			for (int i = 0; i < TitleScreen.helpLines.length; i++) {
				TextRenderer.drawString(3, TitleScreen.helpLines[i], GameScreen2.width / 2, py, 17);
				py += (fh + 1);
			}
		}

		// The hint area sits 20 pixels plus three line heights above the bottom, and the banner
		// replaces the hint text whenever sprite 7 is loaded.
		int y = GameScreen2.height - 20 - (fh * 3);

		if (GameScreen2.sprites[7] != null) TitleScreen.drawBanner(GameScreen2.width/2, y, 17);
		else if (TitleScreen.hintLines != null) {
			for (int i = 0; i < TitleScreen.hintLines.length; i++) {
				TextRenderer.drawString(3, TitleScreen.hintLines[i], GameScreen2.width / 2, y, 17);
				y += (fh + 1);
			}
		}
		
		drawFooter();
	}
	
	public final void drawStatus(int layout, int levelReached, int time) {
		Renderer g = Platform.getRenderer();
		g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
		
		g.setColor(0x0);
		g.fillRect(0, 0, GameScreen2.width, GameScreen2.height);
		
		switch (layout) {
			case 0:
			TextRenderer.drawString(0, TitleScreen.labels[won? 127: 128], GameCanvas.centerX, GameCanvas.centerY + (2 * TextRenderer.fontHeight(0)) + 4, 17);
			break;
			case 1: {
				TextRenderer.drawString(0, TitleScreen.labels[119] + ": " + levelReached, GameCanvas.centerX, GameCanvas.centerY - (3 * TextRenderer.fontHeight(0)) + 4, 17);
				drawTime(0, time, GameCanvas.centerX, GameCanvas.centerY - (2 * TextRenderer.fontHeight(0)) + 4, 17);
			}
		}
		
		// Same condition as handleResultInput: here the record notice, the prompt and soft keys 9
		// and 10 are shown, matching its keys 14 and 15.
		if (GameCanvas.gameMode == 2 || !won) {
			if (pendingRecord > 0) TextRenderer.drawString(0, TitleScreen.labels[67], GameCanvas.centerX, GameCanvas.centerY, 17);
			
			TextRenderer.drawString(0, TitleScreen.labels[71], GameCanvas.centerX, GameCanvas.centerY + 4 * TextRenderer.fontHeight(0), 17);
        	Dialog.drawSoftKeys(9, 10);
		} else {
			TitleScreen.drawBanner(GameScreen2.width/2, GameScreen2.height - 20 - TextRenderer.fontHeight(0), 17);
			drawFooter();
		}
		
	}
	
	public final void drawFooter() {
		Renderer g = Platform.getRenderer();
		g.setClip(0, 0, GameScreen2.width, GameScreen2.height);
		
		// Soft key icons are hidden while suspended and in state 2.
		if (!GameCanvas.suspended && state != 2) Dialog.drawSoftKeyIcons(GameScreen2.sprites[1], null);
	}
	
	public static void drawTime(int font, int time, int x, int y, int anchor) {
		if (time < 0) time = 0;
		// Scales time by 71/1000 and prints minutes and seconds, both zero-padded; time 1000 gives
		// 71 and "01:11".
		time = time * 71 / 1000;
		Renderer g = Platform.getRenderer();
		g.setClip(0,0, GameScreen2.width, GameScreen2.height);
		TextRenderer.drawString(font, (time / 60 < 10? "0": "") + (time / 60) + ":" + (time % 60 < 10? "0": "") + (time % 60), x, y, anchor);
	}
	
	/**
	 * Shuffles in place by swapping each slot i with slot i plus Dialog.random(0, length-1-i), and
	 * returns the same array; null or empty input returns null.
	 */
	static final int[] shuffle(int v[]) {
		if (v == null || v.length == 0) return null;
		
		for (int i = 0; i < v.length; i++) {
			int wi = i + Dialog.random(0, (v.length - 1) - i);
			int tmp = v[wi];
			v[wi] = v[i];
			v[i] = tmp;
		}
		
		return v;
	}
	
	/**
	 * Returns true, after proceed has run and exitRequested is set to 4, only in demo mode and
	 * playMode 0 once progress reaches limit.
	 */
	public final boolean checkDemoLimit(int progress, int limit) {
        if (GameScreen2.demoMode && (progress >= limit)) {
            if (TitleScreen.playMode == 0) {
                proceed();
                GameCanvas.exitRequested = 4;
                return true;
            }
        }
        return false;
	}
	
	/**
	 * A new record is taken when the slot is 0, the level is higher, or the level is equal and the
	 * time lower; level 3 at time 500 packs to 3<<23 | 500 = 25166324.
	 */
	public final void checkRecord(int levelReached) {
        pendingRecord = -1;
        if (GameCanvas.gameMode == 2 && won) {
            // A record keeps the rating above bit 23 and the time in the low 23 bits
            int oldLevel = (TitleScreen.levelData[TitleScreen.levelIndex][3] >> 23) & 0xFF;
            if ((TitleScreen.levelData[TitleScreen.levelIndex][3] == 0) || 
            	(levelReached > oldLevel) || 
            	((levelReached == oldLevel) && time < (TitleScreen.levelData[TitleScreen.levelIndex][3] & 0x7FFFFF))) {
                pendingRecord = time;
                pendingRecord |= (levelReached << 23);
            }
        }
    }
	
	/**
	 * The box is a fixed 15 pixels wide, and h is replaced by font 6's height when that height is
	 * at least 10. The offset outline is drawn first so it shows as a shadow, and the text is
	 * centred on x+7 and on half of h.
	 */
	public static void drawOutlinedText (Renderer g, int x, int y, int w, int h, int lineWidth, String s, int fillCol, int outlineCol, boolean centered) {
		if (10 <= TextRenderer.fontHeight(6)) h = TextRenderer.fontHeight(6);
		g.setColor(outlineCol);
		g.drawRect(x + 1, y + 1, 15, h);
		g.setColor(fillCol);
		g.fillRect(x, y, 15, h);
		g.setColor(outlineCol);
		g.drawRect(x, y, 15, h);
		TextRenderer.drawString(6, s, x + 7 - TextRenderer.stringWidth(6, s) / 2, y + h / 2 - TextRenderer.fontHeight(6) / 2, 20);
	}
	
	/**
	 * Key 14 stores any record and re-runs setup to restart the screen, and key 15 calls proceed.
	 * A win outside gameMode 2 instead waits for bit 1 of keyState, which is cleared before
	 * proceed.
	 */
	public final void handleResultInput() {
        if (GameCanvas.gameMode == 2 || !won) {
            if (GameCanvas.keyCode == 14) {
                if (levelIndex >= 0) {
                    if (pendingRecord > 0) {
                        TitleScreen.levelData[levelIndex][3] = pendingRecord;
                    }
                    GameScreen2.instance.saveState(1);
                }
                setup(owner);
            } else {
                if (GameCanvas.keyCode == 15) {
                    proceed();
                    return;
                }
            }
        } else {
            if (((GameCanvas.keyState >> 1) & 1) == 1) {
                GameCanvas.keyState = 0;
                proceed();
            }
            return;
        }
    }
	
	/**
	 * The bar is fontHeight(0) plus half of fontHeight(2) tall from y 5, with a quarter-height
	 * highlight at y 7. The outline runs one pixel past each screen edge, so only its top and
	 * bottom edges show. The level is padded to two digits and right-aligned 10 pixels from the
	 * edge.
	 */
	public final void drawHeader(int width, int top, boolean showTime, int level) {
        Renderer g = Platform.getRenderer();
        int h = TextRenderer.fontHeight(2) / 2;
        g.setColor(0xFF83E2);
        g.fillRect(0, 5, GameCanvas.screenWidth, TextRenderer.fontHeight(0) + h);
        g.setColor(0xFFA1D0);
        g.fillRect(0, 7, GameCanvas.screenWidth, (TextRenderer.fontHeight(0) + h) / 4);
        g.setColor(0x5D006C);
        g.drawRect(-1, 5, GameCanvas.screenWidth + 2, TextRenderer.fontHeight(0) + h);
        headerHeight = TextRenderer.fontHeight(0) + h;
        if (showTime) drawTime(0, timeLeft, 10, 5, 20);
        if (level > 0 && GameCanvas.gameMode == 2) {
            TextRenderer.drawString(0, TitleScreen.labels[56] + ": " + (level < 10? "0" + level: "" + level), GameCanvas.screenWidth - TextRenderer.stringWidth(0, TitleScreen.labels[56] + ": " + (level < 10? "0" + level: "" + level)) - 10, 5, 20);
        }
    }
	
	/**
	 * Acts only in gameMode 2. Each label is given a lower and a higher position two rows apart,
	 * bp being one row. The level caption and its value sit side by side, offset by sw, and the
	 * time caption and value sit three and four rows down. plusSign picks type 5 over 6.
	 */
	public static void showLevelAndTime(int unused, int x, int y, int level, int timeLabel, int time, boolean plusSign) {
        if (GameCanvas.gameMode == 2) {
            final int bp = TextRenderer.fontHeight(1) + 2;
            if (level > 0) {
            	int sw = TextRenderer.stringWidth(1, TitleScreen.labels[56]) / 2 + TextRenderer.stringWidth(1, "   ");
                GameScreen.addFloatingLabel(4, x - TextRenderer.stringWidth(1, "" + level)/2, y + bp, x - TextRenderer.stringWidth(1, "" + level)/2, y - bp, 56, bp, 1);
                GameScreen.addFloatingLabel(1, x - TextRenderer.stringWidth(1, "" + level)/2 + sw, y + bp, x - TextRenderer.stringWidth(1, "" + level)/2 + sw, y - bp, level, bp, 1);
            }
            if (time > 0) GameScreen.addFloatingLabel(4, x, y + (bp * 3), x, y + bp, 120, bp, 1);
            if (time > 0) GameScreen.addFloatingLabel(plusSign? 5: 6, x, y + (bp * 4), x, y + (bp * 2), time, bp, 1);
        }
    }
}
