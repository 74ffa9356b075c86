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
    private int[][] buffer;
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
    private int tableColor;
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
    private int ww;
    /**
     * Height of one cell in the color sprite sheet
     */
    private int hh;

    public MemoryGameScreen(GameScreen scr) {
        super(scr);
    }

    protected final void onEnter() {
        /* Load color sheet, background tile and card frame */
        TitleScreen.loadImage("/i11", 29);
        TitleScreen.loadImage("/i12", 30);
        TitleScreen.loadImage("/i13", 31);
    }

    protected final void proceed() {
        releaseResources();
        super.proceed();
    }

    protected final void setup(GameScreen targetScreen) {
        super.setup(targetScreen);
        colorA = new int[10][2];
        colorB = new int[10][2];
        buffer = new int[9][2];
        mergedColorList = new int[20][3];
        clearSequence();
        colorA = shuffledTable();
        colorB = shuffledTable();
        correct = 0;
        miss = 0;
        targetColor = 0;
        tableColor = 1;
        onEnter();
        if (GameScreen2.sprites[29] != null) {
            ww = GameScreen2.sprites[29].image.getWidth() / 5;
            hh = GameScreen2.sprites[29].image.getHeight() / 4;
        }
        int mode = GameCanvas.gameMode;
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
                if (checkDemoLimit(correct, 1)) {
                    return;
                }

                if (GameCanvas.gameMode == 0) {
                    if (correct >= 7 || miss >= 4) {
                        won = correct >= 7;
                        state = 2;
                    } else if (timeLeft <= 0) {
                        state = 2;
                    }
                } else if (timeLeft <= 0) {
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
                    targetColor = pickValue();
                    fillSequence();
                }
                break;

            case 1:
                if (GameCanvas.keyCode > 1 && GameCanvas.keyCode <= 10) {
                    checkAnswer(GameCanvas.keyCode - 1);
                }
                break;

            case 2:
                handleResultInput();
                break;
        }
        GameCanvas.actionCode = 0;
        GameCanvas.keyCode = 0;
        GameCanvas.keyState = 0;
    }

    private void checkAnswer(int selection) {
        SoundPlayer.stop();
        if (buffer[selection - 1][1] == (tableColor == 1 ? 1 : 0) && buffer[selection - 1][0] == targetColor) {
            correct++;
            if (GameCanvas.gameMode == 2) {
                timeLeft = 141 - correct * 15;
                if (timeLeft < 15) {
                    timeLeft = 15;
                }
                timeLeft += 29;
            }
            SoundPlayer.playKey(4);
        } else {
            miss++;
            timeLeft -= 15;
            SoundPlayer.playKey(5);
        }
        colorA = shuffledTable();
        colorB = shuffledTable();
        targetColor = pickValue();
        fillSequence();
    }

    /**
     * Builds a 10-entry table holding the colors 0..9 in random order, all unused.
     */
    private static int[][] shuffledTable() {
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

    private int pickValue() {
        boolean random = true;
        int numb = 0;
        int randomCount = 0;

        if (miss + correct == 10) {
            random = false;
        }

        if (GameCanvas.gameMode == 2) {
            tableColor = Dialog.randomInt(0, 1);
        }

        while (random) {
            int number = Dialog.randomInt(0, colorA.length - 1);
            boolean check = tableColor == 0 ? colorB[number][1] != 0 : colorA[number][1] != 0;
            if (!check) {
                if (tableColor == 0) {
                    colorB[number][1] = 1;
                } else {
                    colorA[number][1] = 1;
                }
                numb = tableColor == 0 ? colorB[number][0] : colorA[number][0];
                random = false;
            } else {
                random = true;
                randomCount++;
                if (GameCanvas.gameMode == 2) {
                    if (randomCount >= colorA.length - 1) {
                        colorA = shuffledTable();
                        colorB = shuffledTable();
                    }
                }
            }
        }
        return numb;
    }

    private void fillSequence() {
        int pos = Dialog.randomInt(0, 8);
        clearSequence();

        mergedColorList = new int[20][3];
        for (int k = 0; k < colorA.length; k++) {
            mergedColorList[k][0] = colorA[k][0];
            mergedColorList[k][1] = colorA[k][1];
            mergedColorList[k][2] = 1;

            mergedColorList[k + 10][0] = colorB[k][0];
            mergedColorList[k + 10][1] = colorB[k][1];
            mergedColorList[k + 10][2] = 0;
        }

        for (int count = 0; count < buffer.length; count++) {
            int d = Dialog.randomInt(0, mergedColorList.length - 1);
            while (mergedColorList[d][1] == 1 || mergedColorList[d][0] == targetColor) {
                d = Dialog.randomInt(0, mergedColorList.length - 1);
            }
            buffer[count][0] = mergedColorList[d][0];
            buffer[count][1] = mergedColorList[d][2];
            mergedColorList[d][1] = 1;
        }

        buffer[pos][0] = targetColor;
        buffer[pos][1] = tableColor == 1 ? 1 : 0;
    }

    private void clearSequence() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i][0] = 99;
            buffer[i][1] = 99;
        }
    }

    private void drawColorView(int width, int height, Renderer g) {
        int r, b, t, x, y;
        int jumpY;
        g = Platform.getRenderer();

        // grid layout scaled from a 240x320 reference screen
        x = width * 14 / 240;
        y = height * 103 / 320;
        r = width * 74 / 240;
        jumpY = (height << 6) / 320;
        t = y - jumpY;
        b = jumpY;

        GameCanvas.drawPanel(0, t, GameCanvas.screenWidth, b, 0x12);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (GameCanvas.gameMode == 0) {
            int tab = b / 2 - (3 * TextRenderer.lineHeight(3) + 10) / 2;
            int hT = TextRenderer.lineHeight(3);
            TextRenderer.drawText(3, TitleScreen.labels[63] + ": " + (correct + miss) + "/" + 10, 5, t + tab, 20);
            TextRenderer.drawText(3, TitleScreen.labels[65] + ": " + correct, 5, t + hT * 1 + tab + 2, 20);
            TextRenderer.drawText(3, TitleScreen.labels[66] + ": " + miss, 5, t + hT * 2 + tab + 4, 20);
        }

        int ofX = 2 * targetColor;
        TextRenderer.drawText(2, TitleScreen.labels[115] + ":", GameCanvas.centerX, t, 17);
        drawCard(g, GameCanvas.centerX - ww / 2 - ofX, t - ofX + TextRenderer.lineHeight(2), targetColor, tableColor == 1 ? 1 : 0);

        for (int c = 1; c <= 9; c++) {
            drawCard(g, x + (width << 3) / 240, y + 7 + height * 3 / 320, buffer[c - 1][0], buffer[c - 1][1]);
            drawOutlinedText(g, x + (width << 3) / 240, y + 7 + height * 3 / 320, 15, 10, 6, c + "", 0x404040, 0xffffff, true);
            x += r;
            if (c % 3 == 0) {
                x = width * 14 / 240;
                y += b;
            }
        }
    }

    private void drawCard(Renderer r, int x, int y, int text, int color) {
        int zX = x + text * 2;
        int zY = y + text * 2;

        if (GameScreen2.sprites[31] != null) {
            r.drawImage(GameScreen2.sprites[31], zX, zY, 20);
        }
        if (GameScreen2.sprites[29] != null) {
            int row = text / 5;
            int col = text % 5;
            int num = color;
            Dialog.drawSprite(GameScreen2.sprites[29], col * ww, row * hh + (num == 1 ? 0 : GameScreen2.sprites[29].image.getHeight() / 2), ww, hh, zX, zY, 20);
        }
        r.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
