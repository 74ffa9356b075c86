/**
 * 顺序按压游戏场景：状态0显示说明，状态1进行游戏，状态2显示得分
 *
 */
public final class SequenceScreen extends ResultScreen {
    
    /**
     * Button i (1 to 6) is drawn in colors[i-1], key code k (2 to 7) selects colour index k-2, and
     * both sequences store indexes into this array.
     */
    private int[]       colors; // 6种颜色

    /** 目标序列，每项为[颜色索引, 长度百分比] */
    private int[][]     targetSeq;

    /** 实际的玩家按压的序列 */
    private int[][]     playerSeq;
    
    /** 玩家按压的总次数，超过130即失败 */
    private int         stepCount;
    /**
     * -1 means no segment of the current target has been started; generateSequence resets it to
     * this value.
     */
    private int         currentIndex = -1;
    
    private int         round; // 成功次数
    private int         failCount; // 出错次数
    private int         lastInput; // 上一次按下的键
    private int         bonus; // 本轮的精确度奖励
    /**
     * Set to -45 for each new target and raised by 5 per frame, so the box slides in over 9
     * frames.
     */
    private int         slideOffset; // 目标框的滑入偏移

    public SequenceScreen(GameScreen screen) {
        super(screen);
    }
    
    /** 加载需要的图像资源 */
    protected final void onEnter() {
        TitleScreen.loadImage("/i8", 26);
        TitleScreen.loadImage("/i9", 27);
        TitleScreen.loadImage("/i10", 28);
        
        TitleScreen.loadImage("/i34", 9);
        TitleScreen.loadImage("/i35", 52);
    }

    /** 释放资源后交给父类处理 */
    protected final void proceed() {
        releaseResources();
        super.proceed();
    }

    /** 复位游戏状态 */
    protected final void setup(GameScreen screen) {
        // In game mode 0 the time limit is 846 frames, three times the 282 used in the other
        // modes.
        super.setup(screen);
        onEnter();
        round = 0;
        failCount = 0;
        lastInput = 0;
        colors = new int[] {
            0x00E08C39, 0x00C8C14E, 0x00831616, 0x00E84040, 0x0071B769, 0x0039B3E0
        };

        // Must come after colors is assigned, because generateSequence shuffles and indexes that
        // array. It also resets playerSeq, currentIndex and stepCount.
        targetSeq = generateSequence();
        slideOffset = -45;
        time = 0;
        bonus = 0;
        timeLeft = 282;
        if (GameCanvas.gameMode == 0) timeLeft = 846;
    }
    
    /** 释放加载的图像 */
    protected final void releaseResources() {
        TitleScreen.clearImage(26);
        TitleScreen.clearImage(27);
        TitleScreen.clearImage(28);
        
        TitleScreen.clearImage(9);
        TitleScreen.clearImage(52);
    }

    protected final void draw(Renderer g) {
        switch (state) {
            case 0: // 显示说明
                drawInstructions();
                break;
            case 1:
                int cy = GameCanvas.centerY - 50;
                int cx = 15 + slideOffset;
                g.setColor(0x00BD9A6D);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (GameScreen2.sprites[9] != null) {
                    int dy = GameScreen2.spriteHeight(9);
                    g.setColor(0x00D1A742);
                    g.fillRect(0, GameCanvas.screenHeight - dy, GameCanvas.screenWidth, dy);
                    g.setColor(0x00B18E58);
                    g.fillRect(0, GameCanvas.screenHeight - dy + 8, GameCanvas.screenWidth, 7);
                    g.drawImage(GameScreen2.sprites[9], 0, 0, 20);
                }
                // 画目标序列
                g.setColor(0x00E6EACE);
                g.fillRect(cx - 15, cy - 25 - 8, 60, 100);
                g.setColor(0x00000000);
                g.drawRect(cx - 15, cy - 25 - 8, 60, 100);
                // The target has no frame sprites, and bars stack upward from cy+50 with 100
                // percent equal to 50 px.
                drawSequenceBars(g, targetSeq, cx, cy + 50, 30, 50, -1, -1);
                g.drawImage(GameScreen2.sprites[28], cx, cy - 16, 20);
                // 画手按的序列
                drawSequenceBars(g, playerSeq, 125, 180, 60, 100, 27, 26);
                
                // Two rows of three buttons, with column x at tx + x*(sx+hw). For a 240 px wide
                // screen and a 40 px wide sprite 52: sx=60, tx=30, hw=20, so the columns start at
                // 30, 110 and 190.
                int sx = GameCanvas.screenWidth / 4;
                int gap = sx / 3;
                int tx = GameCanvas.screenWidth / 8;
                int ty = GameCanvas.screenHeight - 20 - gap * 3;
                int hw = GameScreen2.spriteWidth(52) / 2;
                int hh = GameScreen2.spriteHeight(52) / 2;
                for (int y = 0; y < 2; y++) {
                    for (int x = 0; x < 3; x++) {
                        int i = y * 3 + x + 1;
                        int color = colors[i - 1];
                        String label = "" + i;
                        int buttonX = tx + x * sx + hw * x;
                        // 画按钮
                        g.setColor(color);
                        g.fillRect(buttonX + 2, ty + 2, GameScreen2.spriteWidth(52) - 4, GameScreen2.spriteHeight(52) - 4);
                        g.setColor(0x00FFFFFF);
                        g.fillRect(buttonX + 2, ty + 2, GameScreen2.spriteWidth(52) - 4, GameScreen2.spriteHeight(52) / 4);
                        g.drawImage(GameScreen2.sprites[52], buttonX, ty, 20);
                        drawOutlinedText(g, buttonX - 12, ty, 15, 10, 6, label, 0x00404040, 0x00ffffff, true);
                    }
                    ty += gap + hh;
                }
                
                // 显示成功和失败次数
                if (GameCanvas.gameMode == 0) {
                    // Success and error counters are shown only in game mode 0.
                    int rx = GameScreen2.spriteWidth(22) / 8;
                    int h = GameScreen2.spriteHeight(22);
                    TextRenderer.drawString(7, TitleScreen.labels[63] + ":", GameCanvas.screenWidth - 5, 50 + TextRenderer.getHeight(7) + 2, 24);
                    TextRenderer.drawString(7, "" + round, GameCanvas.screenWidth - rx, 50 + 2 * TextRenderer.getHeight(7) + 2, 24);
                    Dialog.drawDigits(GameScreen2.sprites[22], GameCanvas.screenWidth - rx, 50 + 2 * TextRenderer.getHeight(7) + 2, 8, 1, 3, 0);
                    TextRenderer.drawString(7, "" + failCount, GameCanvas.screenWidth - rx, 50 + 2 * TextRenderer.getHeight(7) + 2 + h, 24);
                    Dialog.drawDigits(GameScreen2.sprites[22], GameCanvas.screenWidth - rx, 50 + 2 * TextRenderer.getHeight(7) + 2 + h, 8, 1, 2, 0);
                }
                // round counts completed targets, so round + 1 is the one now being played.
                drawHeader(0, 2, true, round + 1);
                GameScreen.drawEffects();
                break;
            case 2: // 显示总得分
                // Game mode 2 uses status layout 1; every other mode uses layout 0.
                drawStatus(GameCanvas.gameMode == 2 ? 1 : 0, round + 1, this.time);
                break;
        }
        drawFooter();
    }
    
    /** 每帧更新：处理输入并推进计时 */
    protected final void update() {
        handleInput();
        if (state == 1) {
            time++;
            timeLeft--;
            if (slideOffset < 0) {
                slideOffset += 5;
                if (slideOffset > 0) slideOffset = 0;
            }
            // When checkDemoLimit returns true, this frame's end check is skipped.
            if (checkDemoLimit(round, 5)) {
                return;
            }
            // In game modes other than 0, only running out of time ends play. Mode 0 also ends
            // after 5 successes or 5 errors. A mode 2 game counts as won with at least one
            // completed target.
            if (timeLeft < 0 || (GameCanvas.gameMode == 0 && round >= 5) || (GameCanvas.gameMode == 0 && failCount >= 5)) {
                // 时间用完、成功或出错达到5次时结束，记录结果并显示得分
                won = (round >= 5) || (GameCanvas.gameMode == 2 && round > 0);
                checkRecord(round + 1);
                state = 2;
            }
        }
        GameScreen.updateEffects();
    }
    
    protected final void handleInput() {
        switch (state) {
            case 0: // 按键状态第1位被按下后开始游戏
                // Only bit 1 of keyState starts the game. All input fields are cleared on every
                // frame of state 0, so a key pressed here does not carry into play.
                if ((((GameCanvas.keyState >> 1) & 1) == 1)) {
                    TitleScreen.helpLines = null;
                    showLevelAndTime(1, GameCanvas.centerX, GameCanvas.centerY, 1, 120, 0, true);
                    state = 1;
                }
                GameCanvas.actionCode = 0;
                GameCanvas.keyCode = 0;
                GameCanvas.keyState = 0;
                break;
            case 1:
                if (GameCanvas.keyState != 0) {
                    // Only key codes 2 to 7 count; each maps to colour index keyCode - 2.
                    if (GameCanvas.keyCode > 1 && GameCanvas.keyCode <= 7) {
                        // A new segment is considered on a key change, after a release, or on the
                        // first press; holding the same key just extends the current segment.
                        if (GameCanvas.keyCode != lastInput || lastInput == 0 || currentIndex == -1) {
                            lastInput = GameCanvas.keyCode;
                            // Example: with target lengths 40 and 60, holding the first colour 35
                            // frames and then switching passes matchStep (35 lies within 30 to
                            // 50). currentIndex becomes 1 and bonus gains 10 - |35 - 40| = 5.
                            if (matchStep(GameCanvas.keyCode - 1 - 1)) {
                                currentIndex++;
                                // Pressing another colour after the last segment counts as an
                                // error.
                                if (currentIndex >= playerSeq.length) {
                                    fail();
                                    break;
                                }
                                if (currentIndex > 0) {
                                    bonus += 10 - Math.abs(playerSeq[currentIndex - 1][1] - targetSeq[currentIndex - 1][1]);
                                }
                            }
                            else {
                                break;
                            }
                        }
                        // 记录本次按压
                        playerSeq[currentIndex][0] = GameCanvas.keyCode - 1 - 1;
                        // Each frame a key is held adds 1, so the held length is measured in
                        // frames against the target's percentages.
                        playerSeq[currentIndex][1]++;
                        stepCount++;
                        
                        // A target allows 130 counted frames at most; generateSequence resets
                        // stepCount.
                        if (stepCount > 130) {
                            fail();
                            break;
                        }
                    }
                }
                else {
                    lastInput = 0;
                    // -1 marks a release. matchStep then only finishes the round or reports an
                    // error; a short release on a segment leaves it open.
                    matchStep(-1);
                }
                break;
                
            case 2:
                handleResultInput();
                break;
        }
    }

    /**
     * Bars are stacked bottom-up from y, each maxHeight*percent/100 tall (50 px at 40 percent
     * gives 20 px), and zero-height bars are skipped. A back sprite raises the base by h0 - h1.
     */
    private void drawSequenceBars(Renderer g, int[][] sequence, int x, int y, int width, int maxHeight, int backSprite, int frontSprite) {
        int cy = y;
        int h0 = backSprite >= 0 ? GameScreen2.spriteHeight(backSprite) : 0;
        int h1 = frontSprite >= 0 ? GameScreen2.spriteHeight(frontSprite) : 0;
        if (backSprite >= 0) {
            g.drawImage(GameScreen2.sprites[backSprite], x, cy - h0 - (h0 - h1), 20);
            y -= h0 - h1;
        }
        for (int i = 0; i < sequence.length; i++) {
            int h = maxHeight * sequence[i][1] / 100;
            if (h != 0) {
                g.setColor(colors[sequence[i][0]]);
                g.fillRect(x + 1, y - h, width - 1, h);
                y -= h;
            }
        }
        if (frontSprite >= 0) {
            g.drawImage(GameScreen2.sprites[frontSprite], x, cy - h1, 20);
        }
    }

    /**
     * 检查当前步骤，返回true表示可以进入下一步，否则返回false
     */
    private boolean matchStep(int pressedColor) {
        if (currentIndex >= 0) {
            // A wrong colour is tolerated for up to 10 frames before it counts as an error.
            if (playerSeq[currentIndex][0] != targetSeq[currentIndex][0] && playerSeq[currentIndex][1] > 10) {
                fail();
                return false;
            }
            // The last segment completes the round once its held length is within 10 of the
            // target, for example 50 to 70 for a target of 60.
            if (currentIndex == playerSeq.length - 1 && playerSeq[currentIndex][1] >= targetSeq[currentIndex][1] - 10 && playerSeq[currentIndex][1] <= targetSeq[currentIndex][1] + 10) {
                // 完成一轮，生成新的目标序列
                round++;
                slideOffset = -45;
                targetSeq = generateSequence();
                GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerX, GameCanvas.centerY - 40, 31, 10, 1);
                
                if (GameCanvas.gameMode == 2) {
                    // Mode 2 refills the time: 282 - 14*round, floored at 56, plus 14 per bonus
                    // point. For round 3 with bonus 5: 240 + 70 = 310 frames, shown as 310*71/1000
                    // = 22.
                    int points = 282 - round * 14;
                    if (points < 56) points = 56;
                    timeLeft = points + bonus * 14;
                    showLevelAndTime(1, GameCanvas.centerX, GameCanvas.centerY, round + 1, 120, timeLeft * 71 / 1000, false);
                }
                bonus = 0;
                // 播放成功音效
                SoundPlayer.playKey(10);
                // Returns false so that handleInput records nothing against the freshly generated
                // target.
                return false;
            }
            // Continues only if the segment is held 10 or more past the target, or a different
            // colour is being pressed. Otherwise the segment stays open.
            if (!((playerSeq[currentIndex][1] >= targetSeq[currentIndex][1] + 10 || pressedColor != playerSeq[currentIndex][0] && pressedColor != -1))) {
                return false;
            }
            // Exactly target + 10 still passes, so switching then advances instead of failing.
            if (playerSeq[currentIndex][1] < targetSeq[currentIndex][1] - 10 || playerSeq[currentIndex][1] > targetSeq[currentIndex][1] + 10) {
                fail();
                return false;
            }
        }
        return true;
    }
    
    /** 输入错误时记一次失败并生成新的目标序列 */
    private void fail() {
        failCount++;
        slideOffset = -45;
        targetSeq = generateSequence();
        bonus = 0;
        if (GameCanvas.gameMode == 2) {
            // In mode 2 an error costs round + 15 frames, capped at 140, for example 17 frames in
            // round 2. The time never goes below 0.
            int dec = round + 1 + 14;
            if (dec > 140) dec = 140;
            timeLeft -= dec;
            if (timeLeft < 0) timeLeft = 0;
        }
        SoundPlayer.playKey(5);
        GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerX, GameCanvas.centerY - 40, 32, 10, 1);
    }

    private int[][] generateSequence() {
        int[][] newSeq = new int[Dialog.randomInt(2, 3)][2];
        int total = 0;
        int length = newSeq.length;
        // With 3 segments avg is 33, so the non-last lengths are drawn with bounds 16 and 49.
        int avg = 100 / length;
        int lastColor = -1;
        Dialog.shuffleHead(colors, Dialog.randomInt(1, colors.length));
        for (int i = 0; i < length; i++) {
            // The last segment asks for 100 and is clamped to 100 - total, so the lengths always
            // add up to 100.
            int step = (i < length - 1) ? Dialog.randomInt(avg / 2, avg + avg / 2) : 100;
            
            // 各段长度之和不超过100
            if ((total + step) > 99) {
                step = 100 - total;
            }
            // 随机颜色，不与上一段相同
            do {
                // Redraws until the colour differs from the previous segment, so neighbouring
                // segments never share a colour.
                newSeq[i][0] = Dialog.randomInt(0, 5);
            } while (lastColor == newSeq[i][0]);
            newSeq[i][1] = step;
            lastColor = newSeq[i][0];
            total += step;
        }
        // Each new target also restarts the player's input, and keyState is cleared.
        currentIndex = -1;
        stepCount = 0;
        playerSeq = new int[length][2];
        lastInput = 0;
        GameCanvas.keyState = 0;
        return newSeq;
    }
}
