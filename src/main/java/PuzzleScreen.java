/**
 * Runs a catching mini-game in which shapes are thrown in arcs from either screen edge, and the
 * player slides a three-slot board so each shape lands in the slot the answer key asks for. setup
 * builds the board, the pooled item arrays and the first key. Each tick, update moves throws,
 * catches and dumped shapes and runs the timer, while handleInput moves the board or empties it.
 * draw renders the current state: instructions, play or result. Slots and keys hold indices into
 * shapeIds, not sheet cells, so reshuffling shapeIds changes which artwork each index shows.
 */
public final class PuzzleScreen extends ResultScreen {

    /**
     * Permutation of 0..7 mapping a shape index to a cell of the 4-by-2 sheet in image 49;
     * generateAnswer reshuffles it for every new key.
     */
    private int[] shapeIds;
    private int stage;
    private int counter;
    /**
     * Three shape indices the player must match; -1 means that slot must stay empty.
     */
    private int[] answerKey;
    /**
     * Index caught in each board slot, -1 when empty; generateAnswer replaces the array, which
     * empties the board.
     */
    private int[] playerSlots;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;
    /**
     * Shape index given to the next thrown item, previewed in the top-left ellipse.
     */
    private int nextShape;
    // Per item: [0] state, [1] x, [2] y, [4] dx, [5] dy, [7] speed, [9] shape index
    private int[][] fallingItems;
    /**
     * Ticks between throws: 35 at setup, and in mode 2 one less per cleared stage, never below 7.
     */
    private int spawnInterval;
    /**
     * One row per board slot for shapes knocked out by a dump, using the same column layout as
     * fallingItems; [0] above zero means in flight.
     */
    private int[][] slotItems;
    private Sprite2 hud;
    /**
     * True while any dumped shape is still in flight, which blocks another dump.
     */
    private boolean dropPending;
    /**
     * Counts down between stages; while above zero, both input and the play tick are skipped.
     */
    private int pauseTicks;
    private int cellWidth;
    private int cellHeight;

    public PuzzleScreen(GameScreen gs) {
        super(gs);
    }

    /**
     * Loads the board image into 47, the ground strip into 48 and the shape sheet into 49,
     * matching how draw uses those slots.
     */
    protected final void onEnter() {
        TitleScreen.loadImage("/i29", 47);
        TitleScreen.loadImage("/i30", 48);
        TitleScreen.loadImage("/i31", 49);
    }

    protected final void proceed() {
        super.proceed();
    }

    /**
     * onEnter must run before the cell sizes are read, because they come from the dimensions of
     * the shape sheet; for example, a 144x72 sheet gives 36x36 cells.
     */
    protected final void setup(final GameScreen gs) {
        super.setup(gs);
        this.onEnter();
        this.cellWidth = GameScreen2.spriteWidth(49) / 4;
        this.cellHeight = GameScreen2.spriteHeight(49) / 2;
        this.stage = 0;
        this.counter = 0;
        this.shapeIds = new int[8];
        for (int i = 0; i < this.shapeIds.length; ++i) {
            this.shapeIds[i] = i;
        }
        this.spawnInterval = 35;
        // Fallback used when no board image is loaded: half the screen width, so 240 gives 120.
        this.boardWidth = GameCanvas.screenWidth / 2 * 6 / 6;
        this.boardHeight = 20;
        if (GameScreen2.sprites[47] != null) {
            this.boardWidth = GameScreen2.spriteWidth(47);
            this.boardHeight = GameScreen2.spriteHeight(47);
        }
        // generateAnswer shuffles shapeIds and resets playerSlots, so it must come after shapeIds
        // is filled.
        this.answerKey = this.generateAnswer();
        this.boardX = GameCanvas.centerX - this.boardWidth / 2;
        // Places the board top 60 pixels above the bottom, the same line update uses as the catch
        // band and draw uses for shadows.
        this.boardY = GameCanvas.screenHeight - 20 - 40;
        this.nextShape = Dialog.randomInt(0, this.shapeIds.length - 1);
        // Pool of 20 thrown items; a value of -1 in [0] marks a row as free for spawnItem.
        this.fallingItems = new int[20][10];
        if (this.fallingItems != null) {
            for (int j = 0; j < this.fallingItems.length; ++j) {
                this.fallingItems[j][0] = -1;
            }
        }
        this.slotItems = new int[3][10];
        this.time = 0;
        // Play lasts 845 ticks unless mode 2 adds time for each cleared stage.
        this.timeLeft = 845;
        if (this.hud == null) {
            this.hud = new Sprite2(3);
        }
        // Takes one reference on sprite set 3 per setup; releaseResources gives it back.
        Sprite2.addRef(3);
        this.hud.offsetX = GameCanvas.centerX;
        this.hud.offsetY = GameCanvas.screenHeight - 45 - 80;
        this.hud.startSequence(0);
        this.dropPending = false;
        this.pauseTicks = 0;
        Sprite2.unloadUnused();
    }

    /**
     * Nulling hud makes the next setup build a fresh one after the sprite set has been released.
     */
    protected final void releaseResources() {
        super.releaseResources();
        TitleScreen.clearImage(47);
        TitleScreen.clearImage(48);
        TitleScreen.clearImage(49);
        Sprite2.releaseRef(3);
        Sprite2.unloadUnused();
        this.hud = null;
    }

    protected final void draw(final Renderer renderer) {
        switch (this.state) {
            case 0: {
                this.drawInstructions();
                break;
            }
            case 1: {
                // Fills the top and bottom halves of the screen in two colours, split at centerY.
                renderer.setColor(6073516);
                renderer.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.centerY);
                renderer.setColor(14308098);
                renderer.fillRect(0, GameCanvas.centerY, GameCanvas.screenWidth, GameCanvas.centerY);
                if (GameScreen2.sprites[48] != null) {
                    renderer.drawImage(GameScreen2.sprites[48], 0, GameCanvas.screenHeight - GameScreen2.spriteHeight(48) - 16, 20);
                }
                this.hud.drawFrame(0, 0);
                // The target key is drawn top right at the same size as the player's board, so
                // both can be compared slot by slot.
                this.drawSlots(renderer, this.answerKey, GameCanvas.screenWidth - this.boardWidth, 30, this.boardWidth, this.boardHeight, GameScreen2.sprites[47]);
                renderer.setColor(16777215);
                // Three outlined ellipses of shrinking size, the largest holding the preview of
                // nextShape.
                renderer.fillArc(5, 40, 80, 40, 0, 360);
                renderer.setColor(7829367);
                renderer.drawArc(5, 40, 80, 40, 0, 360);
                this.drawShape(renderer, this.shapeIds[this.nextShape], 25, 55);
                renderer.setColor(16777215);
                renderer.fillArc(40, 80, 40, 20, 0, 360);
                renderer.setColor(7829367);
                renderer.drawArc(40, 80, 40, 20, 0, 360);
                renderer.setColor(16777215);
                renderer.fillArc(80, 105, 20, 10, 0, 360);
                renderer.setColor(7829367);
                renderer.drawArc(80, 105, 20, 10, 0, 360);
                // While a dumped shape is still rising (dy below zero), the board is drawn shifted
                // by twice that dy; for example, dy -5 lifts it 10 pixels, and the lift shrinks to
                // nothing as the shape reaches its apex.
                int boardLift = 0;
                for (int i = 0; i < this.slotItems.length; ++i) {
                    if (this.slotItems[i][5] < 0) {
                        boardLift = 2 * this.slotItems[i][5];
                        break;
                    }
                }
                this.drawSlots(renderer, this.playerSlots, this.boardX, this.boardY + boardLift, this.boardWidth, this.boardHeight, GameScreen2.sprites[47]);
                // A caught index that differs from the key, including any shape sitting in a slot
                // the key leaves blank, draws a marker from sprite 22 (eight frames across) over
                // that slot and turns on the banner below.
                boolean wrongSlot = false;
                if (this.playerSlots != null && this.answerKey != null) {
                    final int iconWidth = GameScreen2.spriteWidth(22) / 8;
                    final int iconHeight = GameScreen2.spriteHeight(22);
                    for (int j = 0; j < this.playerSlots.length; ++j) {
                        if (this.playerSlots[j] >= 0 && this.playerSlots[j] != this.answerKey[j]) {
                            wrongSlot = true;
                            Dialog.drawPart(GameScreen2.sprites[22], this.boardX + 5 + j * this.cellWidth + this.cellWidth / 2 - iconWidth / 2, this.boardY + boardLift + 5 - iconHeight / 2, 8, 1, 2, 0);
                        }
                    }
                }
                final Renderer renderer2 = Platform.getRenderer();
                for (int k = 0; k < this.slotItems.length; ++k) {
                    if (this.slotItems[k][0] > 0) {
                        this.drawShape(renderer2, this.shapeIds[this.slotItems[k][9]], this.slotItems[k][1], this.slotItems[k][2]);
                    }
                }
                final Renderer renderer3 = Platform.getRenderer();
                if (this.fallingItems != null) {
                    for (int l = 0; l < this.fallingItems.length; ++l) {
                        if (this.fallingItems[l][0] >= 0) {
                            int shadowSize;
                            // Shadow diameter follows the item's current |dy|, with a minimum of
                            // 2, so it is smallest near the apex of the throw; it sits on the
                            // catch line.
                            if ((shadowSize = Math.abs(this.fallingItems[l][5])) <= 0) {
                                shadowSize = 2;
                            }
                            renderer3.setColor(4210752);
                            renderer3.fillArc(this.fallingItems[l][1] - shadowSize / 2 + this.cellWidth / 2, GameCanvas.screenHeight - 20 - 40, shadowSize, shadowSize, 0, 360);
                            this.drawShape(renderer3, this.shapeIds[this.fallingItems[l][9]], this.fallingItems[l][1], this.fallingItems[l][2]);
                        }
                    }
                }
                if (wrongSlot) {
                    int drawY = this.boardY + this.boardHeight;
                    // Clamps the banner so that a sprite-7-tall image placed there cannot extend
                    // past the bottom of the screen.
                    if (drawY > GameScreen2.height - GameScreen2.spriteHeight(7)) {
                        drawY = GameScreen2.height - GameScreen2.spriteHeight(7);
                    }
                    TitleScreen.drawBanner(GameScreen2.width / 2, drawY, 17);
                }
                renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawHeader(0, 2, true, this.stage + 1);
                GameScreen.drawEffects();
                this.drawFooter();
                break;
            }
            case 2: {
                // Mode 2 uses result variant 1 and every other mode uses variant 0.
                this.drawStatus(GameCanvas.gameMode == 2 ? 1 : 0, this.stage + 1, this.time);
                break;
            }
        }
    }

    /**
     * Input is handled first, so a dump started this tick is already moving when the slot items
     * are advanced below.
     */
    protected final void update() {
        this.handleInput();
        switch (this.state) {
            case 1: {
                if (this.pauseTicks > 0) {
                    --this.pauseTicks;
                    // The time check skips the pause that starts play, when time is still 0 from
                    // setup. Only a pause set by a cleared stage ends in either the result or a
                    // new key.
                    if (this.pauseTicks == 0 && this.time > 0) {
                        if (super.won) {
                            this.checkRecord(this.stage + 1);
                            this.state = 2;
                            return;
                        }
                        if (GameCanvas.gameMode == 2) {
                            // Mode 2 grants 211 extra ticks for each cleared stage.
                            this.timeLeft += 211;
                        }
                        this.answerKey = this.generateAnswer();
                    }
                }
                else {
                    ++this.time;
                    // A throw happens every spawnInterval ticks, at ticks 35, 70 and so on when
                    // the interval is 35, from a randomly chosen side.
                    if (this.time % this.spawnInterval == 0) {
                        if (Dialog.randomInt(0, 100) > 50) {
                            this.spawnItem(0);
                        }
                        else {
                            this.spawnItem(1);
                        }
                    }
                    if (this.fallingItems != null) {
                        for (int i = 0; i < this.fallingItems.length; ++i) {
                            if (this.fallingItems[i][0] >= 0) {
                                // Projectile step: position moves by velocity times speed, then dy
                                // grows by 1 as gravity. A throw with dy -10 climbs 10, 9, 8 and
                                // so on pixels, peaks after 10 ticks, then falls.
                                this.fallingItems[i][1] += this.fallingItems[i][4] * this.fallingItems[i][7];
                                this.fallingItems[i][2] += this.fallingItems[i][5] * this.fallingItems[i][7];
                                ++this.fallingItems[i][5];
                                // Items that reach 20 pixels above the bottom are freed without
                                // being caught.
                                if (this.fallingItems[i][2] >= GameCanvas.screenHeight - 20) {
                                    this.fallingItems[i][0] = -1;
                                }
                                else {
                                    // Catching is only tested while the item is in the 40-pixel
                                    // band above that floor line, where the board sits.
                                    if (this.fallingItems[i][2] < GameCanvas.screenHeight - 20 - 40) {
                                        continue;
                                    }
                                    int slotIndex = -1;
                                    if (this.fallingItems != null && this.fallingItems[i] != null) {
                                        final int itemX = this.fallingItems[i][1] + this.cellWidth / 2;
                                        final int itemY = this.fallingItems[i][2];
                                        // The item's centre x picks a third of the board, and only
                                        // an empty slot accepts it. An item over a filled slot
                                        // keeps falling and is freed at the floor.
                                        if (itemX < this.boardX + this.boardWidth && itemX > this.boardX && itemY < this.boardY + this.boardHeight && itemY > this.boardY) {
                                            if (this.playerSlots[0] == -1 && itemX <= this.boardX + this.boardWidth / 3 && itemX >= this.boardX && itemY <= this.boardY + this.boardHeight && itemY >= this.boardY) {
                                                this.playerSlots[0] = this.fallingItems[i][9];
                                                slotIndex = 0;
                                            }
                                            else if (this.playerSlots[1] == -1 && itemX <= this.boardX + 2 * this.boardWidth / 3 && itemX >= this.boardX + this.boardWidth / 3 && itemY <= this.boardY + this.boardHeight && itemY >= this.boardY) {
                                                this.playerSlots[1] = this.fallingItems[i][9];
                                                slotIndex = 1;
                                            }
                                            else if (this.playerSlots[2] == -1 && itemX <= this.boardX + this.boardWidth && itemX >= this.boardX + 2 * this.boardWidth / 3 && itemY <= this.boardY + this.boardHeight && itemY >= this.boardY) {
                                                this.playerSlots[2] = this.fallingItems[i][9];
                                                slotIndex = 2;
                                            }
                                        }
                                    }
                                    if (slotIndex >= 0) {
                                        this.fallingItems[i][0] = -1;
                                        // Sound key 12 marks a mismatch with the key and 9 marks a
                                        // match.
                                        if (this.playerSlots[slotIndex] != this.answerKey[slotIndex]) {
                                            SoundPlayer.playKey(12);
                                        }
                                        else {
                                            SoundPlayer.playKey(9);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Recomputed every tick, so another dump is allowed as soon as every dumped
                    // shape has landed.
                    this.dropPending = false;
                    for (int j = 0; j < this.slotItems.length; ++j) {
                        if (this.slotItems[j][0] > 0) {
                            this.dropPending = true;
                            this.slotItems[j][1] += this.slotItems[j][4] * this.slotItems[j][7];
                            this.slotItems[j][2] += this.slotItems[j][5] * this.slotItems[j][7];
                            ++this.slotItems[j][5];
                            if (this.slotItems[j][2] >= GameCanvas.screenHeight - 20) {
                                this.slotItems[j][0] = -1;
                                // Resetting dy keeps a landed shape from still lifting the board
                                // in draw.
                                this.slotItems[j][5] = 0;
                            }
                        }
                    }
                    // A stage is cleared only when all three slots equal the key, blanks included;
                    // key {0,-1,2} requires the middle slot to stay empty.
                    boolean isCorrect = false;
                    if (this.playerSlots != null && this.answerKey != null) {
                        isCorrect = true;
                        for (int k = 0; k < 3; ++k) {
                            if (this.playerSlots[k] != this.answerKey[k]) {
                                isCorrect = false;
                                break;
                            }
                        }
                    }
                    if (isCorrect) {
                        // Clearing a stage recentres the board and starts the 14-tick pause that
                        // leads to the next key or the result.
                        ++this.stage;
                        this.boardX = GameCanvas.centerX - this.boardWidth / 2;
                        this.pauseTicks = 14;
                        // In mode 0 the game is won once stage passes 1, that is, after two keys
                        // have been cleared.
                        if (GameCanvas.gameMode == 0 && this.stage > 1) {
                            super.won = true;
                        }
                        else {
                            if (GameCanvas.gameMode == 2) {
                                --this.spawnInterval;
                                if (this.spawnInterval < 7) {
                                    this.spawnInterval = 7;
                                }
                            }
                            if (GameCanvas.gameMode != 0) {
                                // Modes other than 0 announce the next stage number for the length
                                // of the pause.
                                showLevelAndTime(1, GameCanvas.centerX, GameCanvas.centerY, this.stage + 1, 120, this.pauseTicks, true);
                            }
                        }
                    }
                    // When checkDemoLimit reports true, the rest of the tick, including the timer,
                    // is skipped.
                    if (this.checkDemoLimit(this.stage, 1)) {
                        return;
                    }
                    --this.timeLeft;
                    // When time runs out the result state follows; mode 2 counts it as a win if at
                    // least one stage was cleared.
                    if (this.timeLeft < 0) {
                        if (GameCanvas.gameMode == 2 && this.stage > 0) {
                            super.won = true;
                            this.checkRecord(this.stage + 1);
                        }
                        this.state = 2;
                    }
                }
                break;
            }
        }
        GameScreen.updateEffects();
    }

    protected final void handleInput() {
        // No input is read while a pause is counting down.
        if (this.pauseTicks > 0) {
            return;
        }
        switch (this.state) {
            case 0: {
                // Bit 1 of keyState (mask 0x2) starts play. All key variables are cleared on every
                // instruction-screen tick, so a press there cannot carry into play.
                if ((GameCanvas.keyState >> 1 & 0x1) == 0x1) {
                    this.pauseTicks = 14;
                    if (GameCanvas.gameMode != 0) {
                        showLevelAndTime(1, GameCanvas.centerX, GameCanvas.centerY, 1, 120, 0, true);
                    }
                    TitleScreen.helpLines = null;
                    this.state = 1;
                }
                GameCanvas.actionCode = 0;
                GameCanvas.keyCode = 0;
                GameCanvas.keyState = 0;
                break;
            }
            case 1: {
                if (GameCanvas.keyState != 0) {
                    // A dump launches each filled slot's shape upward with dy between -6 and -3 at
                    // speed 2 and empties the slot; this is how a wrong catch is undone. The break
                    // skips board movement for that tick.
                    if (!this.dropPending && (GameCanvas.keyState & 0x2) != 0x0) {
                        this.dropPending = true;
                        for (int i = 0; i < 3; ++i) {
                            if (this.playerSlots[i] != -1) {
                                this.slotItems[i][0] = 1;
                                this.slotItems[i][1] = this.boardX + i * this.boardWidth / 3;
                                this.slotItems[i][2] = this.boardY;
                                this.slotItems[i][4] = 0;
                                this.slotItems[i][5] = Dialog.randomInt(-6, -3);
                                this.slotItems[i][7] = 2;
                                this.slotItems[i][9] = this.playerSlots[i];
                                this.playerSlots[i] = -1;
                            }
                            else {
                                this.slotItems[i][0] = 0;
                            }
                        }
                        SoundPlayer.playKey(8);
                        break;
                    }
                    // Key codes 19 or 5 move left and 20 or 7 move right, 12 pixels per tick. With
                    // both pressed the moves cancel unless one is clamped.
                    final boolean moveLeft = GameCanvas.keyCode == 19 || GameCanvas.keyCode == 5;
                    final boolean moveRight = GameCanvas.keyCode == 20 || GameCanvas.keyCode == 7;
                    boolean moved = false;
                    int boardX = this.boardX;
                    if (moveLeft) {
                        moved = true;
                        boardX -= 12;
                        // Clamping allows at most half the board off either screen edge.
                        if (boardX < -this.boardWidth / 2) {
                            boardX = -this.boardWidth / 2;
                        }
                    }
                    if (moveRight) {
                        moved = true;
                        boardX += 12;
                        if (boardX > GameCanvas.screenWidth - this.boardWidth / 2) {
                            boardX = GameCanvas.screenWidth - this.boardWidth / 2;
                        }
                    }
                    if (moved) {
                        this.boardX = boardX;
                    }
                }
                if (this.hud != null) {
                    this.hud.update();
                    break;
                }
                break;
            }
            case 2: {
                this.handleResultInput();
                break;
            }
        }
    }

    /**
     * Draws a white box with a one-pixel black border when no board image is loaded. Filled slots
     * are placed 36 pixels apart after a 5-pixel gap, so slot 2 starts at x + 82.
     */
    private void drawSlots(final Renderer renderer, final int[] slots, final int x, final int y, final int width, final int height, final Sprite board) {
        if (board == null) {
            renderer.setColor(16777215);
            renderer.fillRect(x, y, width, height);
            renderer.setColor(0);
            renderer.drawRect(x - 1, y - 1, width + 2, height + 2);
        }
        else {
            renderer.drawImage(board, x, y, 20);
        }
        for (int i = 0; i < 3; ++i) {
            if (slots[i] >= 0) {
                this.drawShape(renderer, this.shapeIds[slots[i]], x + i * 36 + (i + 1) * 5, y + 5);
            }
        }
    }

    /**
     * Cell c sits at column c % 4 and row c / 4 of the sheet, so cell 6 is column 2, row 1. The
     * shape is drawn a third of a cell higher than y, and nothing is drawn when the sheet is
     * missing.
     */
    private void drawShape(final Renderer renderer, final int cell, final int x, final int y) {
        if (GameScreen2.sprites[49] == null) {
            return;
        }
        Dialog.drawTile(GameScreen2.sprites[49], this.cellWidth * (cell % 4), this.cellHeight * (cell / 4), this.cellWidth, this.cellHeight, x, y - this.cellHeight / 3, 20);
        renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Key entries are either their own position i or -1, and the shuffle of shapeIds decides which
     * shapes those indices show. In mode 2 a single roll below 50 blanks the first slot. In other
     * modes stage 0 always has exactly one blank, in the first slot when the roll is below 50 and
     * otherwise in the last slot, and later stages have none.
     */
    private int[] generateAnswer() {
        final int[] answer = new int[3];
        this.playerSlots = new int[3];
        shuffle(this.shapeIds);
        int blanks = 0;
        final int randomInt = Dialog.randomInt(0, 100);
        for (int i = 0; i < answer.length; ++i) {
            if (GameCanvas.gameMode == 2) {
                if (randomInt < 50 && blanks < 1) {
                    ++blanks;
                    answer[i] = -1;
                }
                else {
                    answer[i] = i;
                }
            }
            else if (this.stage == 0 && blanks < 1 && (randomInt < 50 || i == answer.length - 1)) {
                ++blanks;
                answer[i] = -1;
            }
            else {
                answer[i] = i;
            }
            this.playerSlots[i] = -1;
        }
        // Clearing keyState stops a still-held fire key from dumping the fresh board immediately.
        GameCanvas.keyState = 0;
        return answer;
    }

    /**
     * Uses the first free pool row; when all 20 are busy the throw is dropped, false is returned
     * and nextShape stays as it was.
     */
    private boolean spawnItem(final int side) {
        if (this.fallingItems == null) {
            return false;
        }
        int item = -1;
        for (int j = 0; j < this.fallingItems.length; ++j) {
            if (this.fallingItems[j][0] == -1) {
                item = j;
                break;
            }
        }
        final int startX = (side == 0) ? 0 : GameCanvas.screenWidth;
        if (item != -1) {
            this.fallingItems[item][0] = 0;
            this.fallingItems[item][1] = startX;
            this.fallingItems[item][2] = GameCanvas.centerY;
            this.fallingItems[item][3] = 0;
            // Throws from the left edge move right and throws from the right edge move left, each
            // starting at centerY with an upward dy.
            this.fallingItems[item][4] = ((side == 0) ? Dialog.randomInt(3, 6) : Dialog.randomInt(-6, -3));
            this.fallingItems[item][5] = Dialog.randomInt(-15, -6);
            this.fallingItems[item][6] = 0;
            this.fallingItems[item][7] = 1;
            this.fallingItems[item][9] = this.nextShape;
            // Half the time the next shape is steered toward the key: starting at a random slot,
            // up to three slots are checked in a cycle, and the first that has a non-blank key and
            // is still empty gives its index. If none qualifies, a random index is used.
            if (Dialog.randomInt(0, 100) < 50) {
                int slot = Dialog.randomInt(0, 3);
                this.nextShape = -1;
                for (int k = 0; k < 3; ++k) {
                    // The modulo keeps slot in range, since the starting pick may be 3 and it
                    // grows as the loop advances.
                    if (this.answerKey[slot % 3] != -1 && this.playerSlots[slot % 3] == -1) {
                        this.nextShape = this.answerKey[slot % 3];
                        break;
                    }
                    ++slot;
                }
                if (this.nextShape == -1) {
                    this.nextShape = Dialog.randomInt(0, this.shapeIds.length - 1);
                }
            }
            else {
                this.nextShape = Dialog.randomInt(0, this.shapeIds.length - 1);
            }
            return true;
        }
        return false;
    }
}
