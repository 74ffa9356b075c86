/**
 * Runs a timed color-matching round: a target color is shown above a 3x3 grid of numbered cards,
 * and the player presses the number of the card that has the same color from the same table. Two
 * shuffled tables each hold colors 0..9. pickTargetColor draws the target and marks it used,
 * fillCards fills the grid with other colors and puts the target on one random card, and
 * checkAnswer scores a press and then repeats both steps. State 0 shows instructions, state 1
 * plays and counts timeLeft down each update, and state 2 shows the result. Mode 0 ends at 7 hits,
 * 4 misses or timeout, while other modes end only on timeout.
 */
public final class MemoryGameScreen extends ResultScreen {
    /**
     * Colors table A
     */
    private int[][] colorA;
    /**
     * Colors table B
     */
    private int[][] colorB;
    /**
     * Nine cards shown on the grid: color index and table, includes the target color
     */
    private int[][] cards;
    /**
     * Both color tables merged: color index, used flag and table
     */
    private int[][] mergedColorList;
    /**
     * Color the player has to find on the grid
     */
    private int targetColor;
    /**
     * Table the target color is taken from (0 = table B, 1 = table A)
     */
    private int targetTable;
    /**
     * Number of correct answers
     */
    private int correct;
    /**
     * Number of wrong answers
     */
    private int miss;
    /**
     * Width of one cell in the color sprite sheet
     */
    private int cellWidth;
    /**
     * Height of one cell in the color sprite sheet
     */
    private int cellHeight;

    public MemoryGameScreen(GameScreen screen) {
        super(screen);
    }

    protected final void onEnter() {
        /* Load color sheet, background tile and card frame */
        TitleScreen.loadImage("/i11", 29);
        TitleScreen.loadImage("/i12", 30);
        TitleScreen.loadImage("/i13", 31);
    }

    protected final void proceed() {
        // Clears the three card images before the base class moves on.
        releaseResources();
        super.proceed();
    }

    protected final void setup(GameScreen screen) {
        super.setup(screen);
        // The arrays are allocated before clearCards runs, because clearCards writes into cards.
        colorA = new int[10][2];
        colorB = new int[10][2];
        cards = new int[9][2];
        mergedColorList = new int[20][3];
        clearCards();
        colorA = shuffledTable();
        colorB = shuffledTable();
        correct = 0;
        miss = 0;
        targetColor = 0;
        targetTable = 1;
        // Loading must come before the cell size is read, since slot 29 is only filled here.
        onEnter();
        if (GameScreen2.sprites[29] != null) {
            // The sheet is read as 5 columns by 4 rows: colors 0..9 use rows 0-1 for table A and
            // rows 2-3 for table B, matching drawCard.
            cellWidth = GameScreen2.sprites[29].image.getWidth() / 5;
            cellHeight = GameScreen2.sprites[29].image.getHeight() / 4;
        }
        // timeLeft and time are counted in update calls during state 1.
        timeLeft = 141;
        time = 0;
    }

    protected final void releaseResources() {
        super.releaseResources();
        TitleScreen.clearImage(29);
        TitleScreen.clearImage(30);
        TitleScreen.clearImage(31);
    }

    protected final void draw(Renderer g) {
        switch (state) {
            case 0:
                drawInstructions();
                break;
            case 1:
                Renderer r = Platform.getRenderer();
                // Without the tile image the screen gets a solid fill; otherwise the tile is
                // repeated every 20 pixels, with one extra step on each axis to cover the edges.
                if (GameScreen2.sprites[30] == null) {
                    r.setColor(0xffafaf);
                    r.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else
                    for (int i = 0; i < GameCanvas.screenWidth + 20; i += 20)
                        for (int u = 0; u < GameCanvas.screenHeight + 20; u += 20)
                            r.drawImage(GameScreen2.sprites[30], i, u, 20);

                drawColorView(GameCanvas.screenWidth, GameCanvas.screenHeight, g);

                drawHeader(0, 2, true, GameCanvas.gameMode == 2 ? correct + 1 : -1);
                GameScreen.drawEffects();
                break;
            case 2:
                drawStatus(GameCanvas.gameMode == 2 ? 1 : 0, correct + 1, time);
                break;
        }
        drawFooter();
    }

    protected final void update() {
        handleInput();

        switch (state) {
            case 0:
                break;
            case 1:
                timeLeft--;
                time++;
                // When the demo limit triggers, the end checks and the effects update for this
                // call are skipped.
                if (checkDemoLimit(correct, 1)) {
                    return;
                }

                if (GameCanvas.gameMode == 0) {
                    // A timeout in mode 0 leaves won as it was; only the 7-hit rule sets it.
                    if (correct >= 7 || miss >= 4) {
                        won = correct >= 7;
                        state = 2;
                    } else if (timeLeft <= 0) {
                        state = 2;
                    }
                } else if (timeLeft <= 0) {
                    // Timed modes count any hit as a win and record correct+1.
                    won = correct > 0;
                    checkRecord(correct + 1);
                    state = 2;
                }
                break;
        }
        GameScreen.updateEffects();
    }

    protected final void handleInput() {
        switch (state) {
            case 0:
                // key bit 1 starts the round
                if ((GameCanvas.keyState >> 1 & 1) == 1) {
                    TitleScreen.helpLines = null;
                    state = 1;
                    correct = 0;
                    miss = 0;
                    targetColor = pickTargetColor();
                    fillCards();
                }
                break;

            case 1:
                // keyCode 2..10 becomes selection 1..9, which are the numbers drawn on the cards.
                if (GameCanvas.keyCode > 1 && GameCanvas.keyCode <= 10) {
                    checkAnswer(GameCanvas.keyCode - 1);
                }
                break;

            case 2:
                handleResultInput();
                break;
        }
        // Input fields are cleared on every update, so one press is handled only once.
        GameCanvas.actionCode = 0;
        GameCanvas.keyCode = 0;
        GameCanvas.keyState = 0;
    }

    private void checkAnswer(int selection) {
        SoundPlayer.stop();
        // A hit needs both color and table to match; fillCards keeps every other card off the
        // target color, so only the card at its chosen position passes.
        if (cards[selection - 1][1] == (targetTable == 1 ? 1 : 0) && cards[selection - 1][0] == targetColor) {
            correct++;
            if (GameCanvas.gameMode == 2) {
                // The refill shrinks by 15 per hit with a floor of 15, plus 29: for 3 hits it is
                // 141-45+29 = 125, and for 9 hits 141-135 is raised to 15, giving 44.
                timeLeft = 141 - correct * 15;
                if (timeLeft < 15) {
                    timeLeft = 15;
                }
                timeLeft += 29;
            }
            SoundPlayer.playKey(4);
        } else {
            miss++;
            // A miss costs 15 ticks in every mode, which brings the timeout closer.
            timeLeft -= 15;
            SoundPlayer.playKey(5);
        }
        // Fresh tables clear all used flags before the next target is drawn.
        colorA = shuffledTable();
        colorB = shuffledTable();
        targetColor = pickTargetColor();
        fillCards();
    }

    /**
     * Builds a 10-entry table holding the colors 0..9 in random order, all unused.
     */
    private static int[][] shuffledTable() {
        // Column 1, the used flag, stays 0 from array creation.
        int[][] table = new int[10][2];
        int[] order = new int[10];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        int[] shuffled = ResultScreen.shuffle(order);
        for (int i = 0; i < table.length; i++) {
            table[i][0] = shuffled[i];
        }
        return table;
    }

    private int pickTargetColor() {
        boolean searching = true;
        int color = 0;
        int tries = 0;

        // Once 10 answers are counted, the search is skipped and color 0 is returned.
        if (miss + correct == 10) {
            searching = false;
        }

        if (GameCanvas.gameMode == 2) {
            // Only mode 2 picks the table at random; the other modes keep table A as set in setup.
            targetTable = Dialog.randomInt(0, 1);
        }

        while (searching) {
            // Random indexes are tried until an unused entry turns up; that entry is then marked
            // so it is not picked again while the table stays the same.
            int index = Dialog.randomInt(0, colorA.length - 1);
            boolean used = targetTable == 0 ? colorB[index][1] != 0 : colorA[index][1] != 0;
            if (!used) {
                if (targetTable == 0) {
                    colorB[index][1] = 1;
                } else {
                    colorA[index][1] = 1;
                }
                color = targetTable == 0 ? colorB[index][0] : colorA[index][0];
                searching = false;
            } else {
                searching = true;
                tries++;
                if (GameCanvas.gameMode == 2) {
                    // In mode 2, after 9 failed tries both tables are reshuffled, which clears
                    // every flag, so the next try succeeds.
                    if (tries >= colorA.length - 1) {
                        colorA = shuffledTable();
                        colorB = shuffledTable();
                    }
                }
            }
        }
        return color;
    }

    private void fillCards() {
        // The target's position is chosen first and overwritten last, after the other cards are
        // filled.
        int pos = Dialog.randomInt(0, 8);
        clearCards();

        // Table A fills entries 0..9 with table flag 1 and table B fills entries 10..19 with flag
        // 0, each keeping its used flag.
        mergedColorList = new int[20][3];
        for (int k = 0; k < colorA.length; k++) {
            mergedColorList[k][0] = colorA[k][0];
            mergedColorList[k][1] = colorA[k][1];
            mergedColorList[k][2] = 1;

            mergedColorList[k + 10][0] = colorB[k][0];
            mergedColorList[k + 10][1] = colorB[k][1];
            mergedColorList[k + 10][2] = 0;
        }

        for (int count = 0; count < cards.length; count++) {
            int d = Dialog.randomInt(0, mergedColorList.length - 1);
            // Used entries are skipped, and so is the target color from either table, so that
            // color appears only at pos; with freshly shuffled tables only the target entry is
            // marked, which leaves 18 candidates for 9 picks.
            while (mergedColorList[d][1] == 1 || mergedColorList[d][0] == targetColor) {
                d = Dialog.randomInt(0, mergedColorList.length - 1);
            }
            cards[count][0] = mergedColorList[d][0];
            cards[count][1] = mergedColorList[d][2];
            // Marking the entry stops the same entry from filling two cards.
            mergedColorList[d][1] = 1;
        }

        cards[pos][0] = targetColor;
        cards[pos][1] = targetTable == 1 ? 1 : 0;
    }

    private void clearCards() {
        for (int i = 0; i < cards.length; i++) {
            // 99 marks an empty card, since it lies outside the color range 0..9 and the table
            // flags 0/1.
            cards[i][0] = 99;
            cards[i][1] = 99;
        }
    }

    private void drawColorView(int width, int height, Renderer g) {
        int colStep, panelTop, x, y;
        int rowStep;
        // The passed renderer is replaced by the platform renderer.
        g = Platform.getRenderer();

        // grid layout scaled from a 240x320 reference screen
        x = width * 14 / 240;
        // On a 240x320 screen this gives x=14, y=103, colStep=74, rowStep=64 and panelTop=39, and
        // all of them double on 480x640.
        y = height * 103 / 320;
        colStep = width * 74 / 240;
        rowStep = (height << 6) / 320;
        panelTop = y - rowStep;

        GameCanvas.drawPanel(0, panelTop, GameCanvas.screenWidth, rowStep, 0x12);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (GameCanvas.gameMode == 0) {
            // tab centers three text lines, with their 2-pixel spacing, inside a panel rowStep
            // high.
            int tab = rowStep / 2 - (3 * TextRenderer.lineHeight(3) + 10) / 2;
            int hT = TextRenderer.lineHeight(3);
            TextRenderer.drawText(3, TitleScreen.labels[63] + ": " + (correct + miss) + "/" + 10, 5, panelTop + tab, 20);
            TextRenderer.drawText(3, TitleScreen.labels[65] + ": " + correct, 5, panelTop + hT * 1 + tab + 2, 20);
            TextRenderer.drawText(3, TitleScreen.labels[66] + ": " + miss, 5, panelTop + hT * 2 + tab + 4, 20);
        }

        // Subtracting 2*targetColor cancels the per-color shift in drawCard, so the target card
        // stays in the same place; for color 4 it moves back 8 and then forward 8.
        int ofX = 2 * targetColor;
        TextRenderer.drawText(2, TitleScreen.labels[115] + ":", GameCanvas.centerX, panelTop, 17);
        drawCard(g, GameCanvas.centerX - cellWidth / 2 - ofX, panelTop - ofX + TextRenderer.lineHeight(2), targetColor, targetTable == 1 ? 1 : 0);

        for (int c = 1; c <= 9; c++) {
            // Cards 1..9 run left to right and top to bottom; after every third card x returns to
            // the left edge and y moves down one row.
            drawCard(g, x + (width << 3) / 240, y + 7 + height * 3 / 320, cards[c - 1][0], cards[c - 1][1]);
            drawOutlinedText(g, x + (width << 3) / 240, y + 7 + height * 3 / 320, 15, 10, 6, c + "", 0x404040, 0xffffff, true);
            x += colStep;
            if (c % 3 == 0) {
                x = width * 14 / 240;
                y += rowStep;
            }
        }
    }

    private void drawCard(Renderer r, int x, int y, int colorIndex, int table) {
        // Each color is shifted diagonally by 2 pixels per index, so color 7 lands 14 pixels right
        // and down.
        int zX = x + colorIndex * 2;
        int zY = y + colorIndex * 2;

        if (GameScreen2.sprites[31] != null) {
            r.drawImage(GameScreen2.sprites[31], zX, zY, 20);
        }
        if (GameScreen2.sprites[29] != null) {
            // Color 7 maps to row 1, column 2; table 0 adds half the image height, which moves it
            // into the lower two rows.
            int row = colorIndex / 5;
            int col = colorIndex % 5;
            Dialog.drawSprite(GameScreen2.sprites[29], col * cellWidth, row * cellHeight + (table == 1 ? 0 : GameScreen2.sprites[29].image.getHeight() / 2), cellWidth, cellHeight, zX, zY, 20);
        }
        // The clip is set back to the full screen after each card is drawn.
        r.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
