/**
 * Runs a timed arithmetic quiz that moves from instructions (state 0) to play (1) to result (2).
 * Each update tick, handleInput first appends typed digits to the current row's answer. The row is
 * then judged once enough digits are in, currentIndex advances and the list scrolls. draw paints
 * the rows from scrollOffset onward with marks and a cursor. Modes 0 and 1 end after one round of
 * questions from levelConfig. Mode 2 starts a harder round each time enough answers are right, and
 * ends when time runs out or a round is failed.
 */
public final class LevelScreen extends ResultScreen {
    /**
     * Computed once when the class is initialized, so GameCanvas's screen size must already be set
     * by then; draw places the board at x 10, y 75 with this size.
     */
    private static int boardWidth = GameCanvas.screenWidth - 20;
    private static int boardHeight = GameCanvas.screenHeight - 75 - 40;
    /**
     * Row layout is listed above generateQuestions; handleInput writes columns 5 and 6 of the row
     * at currentIndex and update reads them back to judge it.
     */
    private int[][] questions;
    private int currentIndex;
    private int scrollOffset;
    private int correctCount;
    private int wrongCount;
    /**
     * Reset only when a round starts, never on a wrong answer, so it counts right answers in the
     * current round; mode 2 turns it into extra time for the next round.
     */
    private int correctStreak;
    private int listHeight;
    /**
     * Number of question rows that fit the list area; it bounds both the draw loop and scrolling.
     */
    private int visibleRows;
    private int rowHeight;
    private int sheetWidth;
    private int sheetHeight;
    private int[][] levelConfig;
    private int level;

    public LevelScreen(GameScreen screen) {
        super(screen);
    }

    /**
     * Loads the sprites into slots 32 and 50 that draw uses for the board sheet and the corner
     * image; releaseResources clears the same two slots.
     */
    protected final void onEnter() {
        TitleScreen.loadImage("/i14", 32);
        TitleScreen.loadImage("/i32", 50);
    }

    protected final void proceed() {
        super.proceed();
        releaseResources();
    }

    /**
     * Must run before the first update or draw, since both index questions and levelConfig; it
     * also resets level and both timers for a fresh game.
     */
    protected final void setup(GameScreen screen) {
        super.setup(screen);
        onEnter();
        currentIndex = 0;
        scrollOffset = 0;
        correctCount = 0;
        wrongCount = 0;
        correctStreak = 0;
        level = 0;
        time = 0;
        // per mode: start time, max result, required correct answers, questions per round
        levelConfig = new int[3][];
        levelConfig[0] = new int[]{1691, 49, 7, 10};
        levelConfig[1] = new int[]{1268, 99, 7, 10};
        levelConfig[2] = new int[]{1691, 99, 7, 10};
        // Start time of the mode's first round; update lowers it by one per tick while playing.
        timeLeft = levelConfig[GameCanvas.gameMode][0];
        questions = generateQuestions();
        listHeight = boardHeight - 100;
        rowHeight = TextRenderer.fontHeight(6) + 5;
        // Integer division drops a partly fitting row, e.g. a 215-pixel list with 18-pixel rows
        // shows 11.
        visibleRows = listHeight / rowHeight;
        sheetWidth = GameScreen2.spriteWidth(32);
        sheetHeight = GameScreen2.spriteHeight(32);
        ResultScreen.showLevelAndTime(1, GameCanvas.centerX, GameCanvas.centerY, 1, 120, 0, true);
    }

    protected final void releaseResources() {
        super.releaseResources();
        TitleScreen.clearImage(32);
        TitleScreen.clearImage(50);
    }

    protected final void draw(Renderer renderer) {
        int row;
        // State 0 shows instructions, 1 the quiz and 2 the result; the footer is drawn in every
        // state.
        switch (state) {
            case 0:
                drawInstructions();
                break;
            case 1: {
                int colFirst = GameCanvas.centerX - 20;
                int colOperator = GameCanvas.centerX - 10;
                int colSecond = GameCanvas.centerX;
                int colResult = GameCanvas.centerX + 20;
                int rowY = 155;
                renderer.setColor(4210752);
                renderer.fillRect(0, 153, GameCanvas.screenWidth, GameCanvas.screenHeight - 20 - 155 - 2);
                renderer.setColor(8155354);
                renderer.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                HangmanGame.drawPanel(renderer, 10, 75, boardWidth, boardHeight, sheetWidth, sheetHeight);
                HangmanGame.drawTitle(GameCanvas.screenWidth * 30 / 240, 75 - (GameScreen2.sprites[32].image.getWidth() / 3 << 1) - 3, sheetWidth, sheetHeight);
                HangmanGame.drawBoard(GameCanvas.centerX - GameScreen2.sprites[32].image.getWidth() / 3, 75 - (GameScreen2.sprites[32].image.getWidth() / 3 << 1) - 3, sheetWidth, sheetHeight);
                renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (GameScreen2.sprites[50] != null) {
                    renderer.drawImage(GameScreen2.sprites[50], 10 + boardWidth - GameScreen2.spriteWidth(50) - 10, 75 + boardHeight - GameScreen2.spriteWidth(50) / 2 + 3, 20);
                }
                drawHeader(0, 2, true, level + 1);
                // numberX is 50 pixels right of minus the width of two digits, clamped to 15 once
                // that falls below 10; e.g. a 14-pixel "00" gives 36, a 44-pixel one gives 15.
                int leftEdge = -TextRenderer.textWidth(6, "00");
                int numberX = leftEdge + 50;
                if (leftEdge + 50 < 10) {
                    numberX = 15;
                }
                renderer.setColor(16777215);
                // The bottom line and left bar mark the current row: list top 155 plus its rows
                // below scrollOffset, ending 2 pixels above the next row, e.g. index 3,
                // scrollOffset 1, 18-pixel rows gives 155 + 36 + 16 = 207.
                renderer.drawLine(numberX, 155 + (currentIndex - scrollOffset) * rowHeight + rowHeight - 2, 10 + GameCanvas.screenWidth * 180 / 240, 155 + (currentIndex - scrollOffset) * rowHeight + rowHeight - 2);
                renderer.drawLine(numberX, 155 + (currentIndex - scrollOffset) * rowHeight + rowHeight - TextRenderer.fontHeight(6) - 2, numberX, 155 + (currentIndex - scrollOffset) * rowHeight + rowHeight - 2);
                // Only rows from scrollOffset up to visibleRows further are drawn, never past the
                // last question; rowY starts at 155 and steps one row per question.
                for (row = scrollOffset; row < questions.length && row < scrollOffset + visibleRows; row++) {
                    // Rows above the cursor were already judged by update, so their answer column
                    // is final.
                    if (row < currentIndex) {
                        // tick for a right answer, cross for a wrong one
                        int markY = rowY + TextRenderer.fontHeight(6) / 2;
                        int markerX = colFirst + 100;
                        if (questions[row][5] == questions[row][3]) {
                            renderer.setColor(65280);
                            renderer.drawLine(markerX - 5, markY - 2, markerX - 2, markY + 2);
                            renderer.drawLine(markerX - 2, markY + 2, markerX + 4, markY - 4);
                        } else {
                            renderer.setColor(16711680);
                            renderer.drawLine(markerX - 3, markY - 3, markerX + 3, markY + 3);
                            renderer.drawLine(markerX + 3, markY - 3, markerX - 3, markY + 3);
                        }
                    }
                    TextRenderer.drawText(6, (row + 1) + ".", 40, rowY, 20);
                    TextRenderer.drawText(6, "" + questions[row][1], colFirst, rowY, 24);
                    String op;
                    // Operator 0 is addition and 1 subtraction, matching generateQuestions; any
                    // other value draws no sign.
                    switch (questions[row][0]) {
                        case 0:
                            op = "+";
                            break;
                        case 1:
                            op = "-";
                            break;
                        default:
                            op = "";
                            break;
                    }
                    TextRenderer.drawText(6, " " + op + " ", colOperator, rowY, 17);
                    TextRenderer.drawText(6, "" + questions[row][2], colSecond, rowY, 20);
                    // An answer of -1 means no digit typed yet, so a question mark is shown
                    // instead.
                    TextRenderer.drawText(6, " = " + (questions[row][5] == -1 ? "?" : "" + questions[row][5]), colResult, rowY, 20);
                    rowY += rowHeight;
                }
                // Counters show only in modes 0 and 1; the total is (level + 1) times the
                // questions per round, e.g. 4/10 after four answers in a ten-question round.
                if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1) {
                    int lineHeight = TextRenderer.fontHeight(6);
                    TextRenderer.drawText(6, TitleScreen.labels[63] + ": " + (correctCount + wrongCount) + "/" + (level + 1) * levelConfig[GameCanvas.gameMode][3], 20, 73 + lineHeight / 2, 20);
                    TextRenderer.drawText(6, TitleScreen.labels[65] + ": " + correctCount, 20, 73 + lineHeight / 2 + lineHeight + 2, 20);
                    TextRenderer.drawText(6, TitleScreen.labels[66] + ":  " + wrongCount, 20, 73 + lineHeight / 2 + lineHeight * 2 + 4, 20);
                }
                GameScreen.drawEffects();
                break;
            }
            case 2:
                // The result view gets 1 in mode 2 and 0 otherwise, plus the level reached and the
                // ticks played.
                drawStatus(GameCanvas.gameMode == 2 ? 1 : 0, level + 1, time);
                break;
        }
        drawFooter();
    }

    /**
     * handleInput runs first, so a digit typed this tick is judged in the same tick and a
     * two-digit answer is checked before a third key could be appended.
     */
    protected final void update() {
        handleInput();
        switch (state) {
            case 1:
                // timeLeft counts down and time counts up by one per tick while playing.
                timeLeft--;
                time++;
                // When the inherited demo check returns true, the rest of the tick is skipped,
                // including the timeout check.
                if (checkDemoLimit(level, 1)) {
                    return;
                }
                // Running out of time counts as won if this round already has enough right answers
                // or an earlier round was passed; the mode 2 penalty can also push timeLeft below
                // zero.
                if (timeLeft < 0) {
                    won = isLevelPassed() || level > 0;
                    checkRecord(level + 1);
                    state = 2;
                    break;
                }
                // wait until the answer has all its digits (or is a single 0)
                if (questions[currentIndex][6] != questions[currentIndex][4] && questions[currentIndex][5] != 0) {
                    break;
                }
                // An answer of 0 is judged after one digit; as generated results are never 0, it
                // always counts as wrong.
                if (questions[currentIndex][5] == questions[currentIndex][3]) {
                    correctCount++;
                    correctStreak++;
                    SoundPlayer.playKey(4);
                    GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY - 40, GameCanvas.centerX, GameCanvas.centerY - 80, 31, 10, 1);
                } else {
                    wrongCount++;
                    // Only mode 2 takes 140 ticks off the clock for a wrong answer.
                    if (GameCanvas.gameMode == 2) {
                        timeLeft -= 140;
                    }
                    SoundPlayer.playKey(5);
                    GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY - 40, GameCanvas.centerX, GameCanvas.centerY - 80, 32, 10, 1);
                }
                currentIndex++;
                // End of the round: passing needs at least the required count of right answers, 7
                // in every mode.
                if (currentIndex >= questions.length) {
                    won = isLevelPassed();
                    // Modes 0 and 1 go straight to the result; mode 2 either starts the next round
                    // or ends the game.
                    if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 1) {
                        if (won) {
                            currentIndex = 0;
                            scrollOffset = 0;
                            level++;
                            // Next round's time drops by level * 10000 / 71 and gains
                            // correctStreak * 2000 / 71, both integer divisions; e.g. level 1
                            // after 7 right answers gives 1691 - 140 + 197 = 1748.
                            timeLeft = levelConfig[GameCanvas.gameMode][0] - level * 10 * 1000 / 71 + 2 * correctStreak * 1000 / 71;
                            ResultScreen.showLevelAndTime(1, GameCanvas.centerX, GameCanvas.centerY, level + 1, 120, correctCount << 1, true);
                            // Both counts are cleared after correctCount is passed to
                            // showLevelAndTime, so the new round counts from zero; wrongCount is
                            // kept across rounds.
                            correctStreak = 0;
                            correctCount = 0;
                            SoundPlayer.playKey(7);
                            questions = generateQuestions();
                        } else {
                            // A failed round still counts as won once an earlier round was passed.
                            won = level > 0;
                            checkRecord(level + 1);
                            state = 2;
                        }
                    } else {
                        state = 2;
                    }
                }
                // Once the cursor passes half the visible rows, the list scrolls one row per
                // judged answer until the last question is on screen; e.g. 6 visible rows and 10
                // questions start scrolling at index 4 and stop at offset 4.
                if (currentIndex > visibleRows / 2 && scrollOffset < questions.length - visibleRows) {
                    scrollOffset++;
                }
                break;
        }
        GameScreen.updateEffects();
    }

    /**
     * Every key field on GameCanvas is cleared at the end, so a press acts on one tick only.
     */
    protected final void handleInput() {
        switch (state) {
            case 0:
                // Bit 1 of keyState leaves the instructions and drops the help text; any other key
                // is ignored.
                if ((GameCanvas.keyState >> 1 & 1) == 1) {
                    TitleScreen.helpLines = null;
                    state = 1;
                }
                GameCanvas.keyState = 0;
                break;
            case 1:
                // digit keys 1..10 stand for the digits 0..9
                if (GameCanvas.keyCode >= 1 && GameCanvas.keyCode <= 10) {
                    // The first digit replaces the -1 placeholder and sets the entered-digit count
                    // to 1.
                    if (questions[currentIndex][5] == -1) {
                        questions[currentIndex][5] = GameCanvas.keyCode - 1;
                        questions[currentIndex][6] = 1;
                        break;
                    }
                    // A second digit shifts the first left, e.g. 4 then 7 gives 47, and sets the
                    // count to 2; update judges the row straight after, so no third digit is
                    // added.
                    questions[currentIndex][5] *= 10;
                    questions[currentIndex][5] += GameCanvas.keyCode - 1;
                    questions[currentIndex][6] = 2;
                }
                break;
            case 2:
                handleResultInput();
                break;
        }
        GameCanvas.keyState = 0;
        GameCanvas.actionCode = 0;
        GameCanvas.keyCode = 0;
    }

    /**
     * Compares right answers this round with the mode's required count; e.g. 6 of 10 fails against
     * 7.
     */
    private boolean isLevelPassed() {
        if (correctCount >= levelConfig[GameCanvas.gameMode][2]) {
            return true;
        }
        return false;
    }

    // Each row: operator, first operand, second operand, result, result digits, answer (-1 if none), digits entered.
    private int[][] generateQuestions() {
        // One row of seven ints per question, ten per round in every mode.
        int[][] generated = new int[levelConfig[GameCanvas.gameMode][3]][7];
        int operandA = 0;
        int operandB = 0;
        int result = -1;
        for (int idx = 0; idx < generated.length; idx++) {
            int op = Dialog.randomInt(0, 1);
            int next;
            // result starts at -1 so the loop draws at least once; it redraws until the result
            // lies between 1 and the mode's maximum and is not a multiple of 10, so 10, 20 and so
            // on are never asked.
            for (; result < 0 || result > levelConfig[GameCanvas.gameMode][1] || result % 10 == 0; result = next) {
                // The first operand's upper bound, 9 or 99, is picked by a second random draw.
                operandA = Dialog.randomInt(1, Dialog.randomInt(0, 2) < 2 ? 9 : 99);
                // A first operand above 9 limits the second to 9, so two two-digit numbers are
                // never paired; subtractions with a larger second operand go negative and are
                // redrawn.
                operandB = Dialog.randomInt(1, operandA > 9 ? 9 : 99);
                switch (op) {
                    case 0:
                        next = operandA + operandB;
                        break;
                    case 1:
                        next = operandA - operandB;
                        break;
                    default:
                        next = -1;
                        break;
                }
            }
            generated[idx][0] = op;
            generated[idx][1] = operandA;
            generated[idx][2] = operandB;
            generated[idx][3] = result;
            // Results above 9 need two digits; the maximum of 99 keeps every answer within two.
            generated[idx][4] = result > 9 ? 2 : 1;
            generated[idx][5] = -1;
            generated[idx][6] = 0;
            // Reset so the next question's loop draws again instead of keeping this result.
            result = -1;
        }
        // sort by result, ascending
        for (int idx = 0; idx < generated.length; idx++) {
            int key = generated[idx][3];
            // Insertion sort: each row moves left while the previous result is greater or equal,
            // so equal results end ahead of earlier ones; e.g. results 12, 5, 8 become 5, 8, 12.
            for (int pos = idx; pos >= 1 && generated[pos - 1][3] >= key; pos--) {
                int[] temp = generated[pos];
                generated[pos] = generated[pos - 1];
                generated[pos - 1] = temp;
            }
        }
        return generated;
    }
}
