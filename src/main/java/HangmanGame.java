/**
 * Runs a timed picture-spelling minigame: each picture, taken from a shuffled order, rises from
 * behind a ground strip and the player spells its label with multi-tap keys. Once the cursor moves
 * past the label's length, the entry is compared letter by letter and counted as a hit or a miss.
 * update calls handleInput, then moves the rise and sink slide, the clock and the end checks,
 * while draw renders the panel, the typed text, the picture and the drop animation that updateDrop
 * walks along a path of points. Static fields hold the typing state and the drop state, which the
 * static helpers share with the instance. setup must run first, because it picks the alphabet and
 * per-key counts by language and then calls startWord, which derives the key offsets that typing
 * reads. Mode 2 plays on in levels with a time bonus per level; other modes end on timeout, on
 * nine correct words or after the last picture.
 */
public final class HangmanGame extends ResultScreen {
   private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
   /**
    * Letters reached by each key index; entries 0 and 1 are zero because keys 1 and 2 never type,
    * and the counts must sum to the alphabet length (3*5 + 4 + 3 + 4 = 26 here). setup replaces
    * this per language.
    */
   private static int[] keyLetterCounts = new int[]{0, 0, 3, 3, 3, 3, 3, 4, 3, 4};
   /**
    * Start of each key's letters within alphabet, built by startWord as running sums of
    * keyLetterCounts; with the Latin counts it is {0,0,0,3,6,9,12,15,19,22}, so key index 9 starts
    * at W. Null until startWord runs.
    */
   private static int[] keyLetterOffsets;
   /**
    * Number of pictures in a round; shuffledOrder sizes its result with it, and stage ends the
    * round once it passes this value.
    */
   private static int wordCount = 14;
   /**
    * Most layout values here are scaled from a 240 by 320 reference (textY is 140/320 of the
    * height, so 140 on a 320-high screen); groundY is simply 50 above the bottom edge.
    */
   private static int groundY = GameCanvas.screenHeight - 50;
   private static int textY = GameCanvas.screenHeight * 140 / 320;
   private static int centerX = GameCanvas.centerX;
   /**
    * How far the picture rises above groundY; slideOffset climbs to this value and back down to
    * zero.
    */
   private static int slideDistance = GameCanvas.screenHeight * 50 / 320;
   private static int panelWidth = GameCanvas.screenWidth * 220 / 240;
   private static int panelHeight = GameCanvas.screenHeight * 135 / 320;
   private static int panelX = GameCanvas.screenWidth * 10 / 240;
   private static int panelY = GameCanvas.screenHeight * 65 / 320;
   /**
    * Index in typedChars of the letter being entered; it moves on when another key is pressed or
    * after a pause, and passing the label's length triggers the word check in handleInput.
    */
   private static int cursor = 0;
   /**
    * Typed letters, space-filled; startWord replaces it with 13 slots, one more than maxLength,
    * and draw shows the first cursor + 1 entries.
    */
   private static char[] typedChars = new char[13];
   private static int blinkTicks;
   private static int maxLength;
   /**
    * True while the picture rises or sinks; typing and the drop key are ignored meanwhile, and
    * randomDirection adds no jitter.
    */
   private static boolean sliding;
   private static boolean initialized;
   /**
    * Multi-tap tracking: the last key code, when it was pressed and how many times in a row, which
    * picks the letter within that key's group.
    */
   private static int lastDigit;
   private static int lastPressTime;
   private static int pressCount;
   private static int cycleIndex;
   private static int wordOffset;
   private static int wordIndex;
   private static int tickCountdown;
   private int dropX;
   private int dropY;
   /**
    * Index in path of the point the drop is leaving, and the frames already spent on that leg;
    * static so updateDrop can advance them.
    */
   static int segment;
   private static int[] keyWeights;
   private static int inputState;
   private int[] wordOrder;
   private static char[] wordChars;
   /**
    * Rows of {x, y, frames to the next point}; the last row is only ever used as a target.
    */
   private int[][] path;
   /**
    * Recorded drop positions, one free (0,0) slot filled per frame; sized to the path's total
    * frame count.
    */
   private int[][] trail;
   /**
    * Current rise of the picture above groundY, and the step added or removed per frame, which
    * doubles on even timeLeft ticks.
    */
   private int slideOffset;
   private int slideSpeed;
   /**
    * 1-based number of the current picture; wordOrder[stage - 1] selects it, and 0 means the
    * instructions are still showing.
    */
   private int stage;
   private int correctCount;
   private int wrongCount;
   static int segmentStep;
   private static int panelSpriteWidth;
   private static int panelSpriteHeight;
   /**
    * Direction of the next slide: true rises to slideDistance, false sinks to zero and advances
    * stage.
    */
   private boolean slidingOut;
   /**
    * Set together with the drop, so update takes one 141-tick penalty from timeLeft on its next
    * pass.
    */
   private boolean penaltyPending;
   /**
    * True while the drop follows path; it blocks typing and the word check until updateDrop
    * returns it to the start.
    */
   static boolean dropping;
   private static boolean dropDone;
   static boolean pastStart;
   /**
    * Mode 2 level and the words hit and missed within it; a level ends after level + 2 words.
    */
   private int level;
   private int levelMisses;
   private int levelHits;
   /**
    * Vertical travel of the level effects added in setup and on level-up.
    */
   private int effectDistance;

   public HangmanGame(GameScreen screen) {
      super(screen);
   }

   /**
    * Loads the 17 images used here into their sprite slots; releaseResources clears the same
    * slots, so the two lists must stay matched.
    */
   protected final void onEnter() {
      TitleScreen.loadImage("/i14", 32);
      TitleScreen.loadImage("/i15", 33);
      TitleScreen.loadImage("/i28", 46);
      TitleScreen.loadImage("/i17", 35);
      TitleScreen.loadImage("/i18", 36);
      TitleScreen.loadImage("/i19", 37);
      TitleScreen.loadImage("/i20", 38);
      TitleScreen.loadImage("/i21", 39);
      TitleScreen.loadImage("/i22", 40);
      TitleScreen.loadImage("/i23", 41);
      TitleScreen.loadImage("/i24", 42);
      TitleScreen.loadImage("/i25", 43);
      TitleScreen.loadImage("/i26", 44);
      TitleScreen.loadImage("/i27", 45);
      TitleScreen.loadImage("/i16", 34);
      TitleScreen.loadImage("/i33", 51);
      TitleScreen.loadImage("/i32", 50);
   }

   /**
    * Frees this screen's images before handing off to the next screen.
    */
   protected final void proceed() {
      this.releaseResources();
      super.proceed();
   }

   /**
    * Resets all round state; the alphabet and keyLetterCounts must be chosen before the closing
    * startWord call, since it derives keyLetterOffsets from them.
    */
   protected final void setup(GameScreen screen) {
      super.setup(screen);
      wordCount = 14;
      String lang;
      // lang is the lowercased language code and is reused below to pick the alphabet; for bp or
      // pt the round has 13 pictures instead of 14.
      if ((lang = GameScreen2.langCodes[GameScreen2.langIndex].toLowerCase()).equals("bp") || lang.equals("pt")) {
         --wordCount;
      }

      // The drop starts and ends near the panel's lower right corner, inset by the drop sprite's
      // width and half its height.
      int startX = panelX + panelWidth - GameScreen2.spriteWidth(50);
      int startY = panelY + panelHeight - GameScreen2.spriteHeight(50) / 2;
      // Path of the falling drop: x, y and number of steps to the next point.
      this.path = new int[][]{
         {startX, startY, 5}, {centerX, textY - 12, 1}, {centerX - 5, textY - 20, 1}, {centerX - 10, textY - 12, 1}, {centerX - 15, textY - 25, 1}, {centerX - 20, textY - 12, 1}, {centerX - 25, textY - 25, 1}, {centerX - 30, textY - 12, 1}, {centerX - 35, textY - 25, 1}, {centerX - 40, textY - 12, 1},
         {centerX - 45, textY - 25, 1}, {centerX - 50, textY - 12, 7}, {startX, startY, 7}
      };
      // One trail slot per frame of the drop: 5 + 10 * 1 + 7 + 7 = 29.
      this.trail = new int[totalSteps(this.path, 2)][2];
      wordChars = new char[12];
      fillBlank(typedChars);
      fillBlank(wordChars);
      this.wordOrder = shuffledOrder();
      this.stage = 0;
      this.correctCount = 0;
      this.wrongCount = 0;
      this.slideOffset = 0;
      this.slideSpeed = 1;
      segment = 0;
      segmentStep = 0;
      this.level = 1;
      this.levelMisses = 0;
      this.levelHits = 0;
      panelSpriteWidth = GameScreen2.spriteWidth(32);
      panelSpriteHeight = GameScreen2.spriteHeight(32);
      // The first picture rises as soon as play starts, with no drop running and no penalty
      // pending.
      sliding = true;
      this.slidingOut = true;
      dropping = false;
      this.penaltyPending = false;
      dropDone = false;
      initialized = true;
      // Builds the letters from 32 consecutive char codes; eight keys of 4 letters cover all 32,
      // so every letter index stays inside alphabet.
      if (lang.equals("ru")) {
         alphabet = "";

         char letter;
         for (letter = 1040; letter <= 1071; ++letter) {
            alphabet = alphabet + letter;
         }

         keyLetterCounts = new int[]{0, 0, 4, 4, 4, 4, 4, 4, 4, 4};
      } else if (lang.equals("el")) {
         alphabet = "";

         // 25 consecutive char codes, matched by counts 3+3+3+3+3+4+3+3 = 25.
         for (char letter = 913; letter <= 937; ++letter) {
            alphabet = alphabet + letter;
         }

         keyLetterCounts = new int[]{0, 0, 3, 3, 3, 3, 3, 4, 3, 3};
      } else {
         // Any other language falls back to A to Z with the 26-letter counts.
         alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
         keyLetterCounts = new int[]{0, 0, 3, 3, 3, 3, 3, 4, 3, 4};
      }

      this.effectDistance = 40;
      // In mode 2 two effects float up from the screen centre, the second one given the current
      // level.
      if (GameCanvas.gameMode == 2) {
         GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerX, GameCanvas.centerY - this.effectDistance, 56, this.effectDistance / 2, 1);
         GameScreen.addEffect(1, GameCanvas.centerX, GameCanvas.centerY + TextRenderer.fontHeight(1), GameCanvas.centerX, GameCanvas.centerY - this.effectDistance + TextRenderer.fontHeight(1), this.level, this.effectDistance / 2, 1);
      }

      this.onEnter();
      // Mode 2 starts with a shorter clock of 634 ticks and regains time per level; other modes
      // get 1691.
      super.timeLeft = GameCanvas.gameMode == 2 ? 634 : 1691;
      super.time = 0;
      // Clears the entry and builds keyLetterOffsets, so it must stay after the alphabet choice
      // above.
      startWord("", 12);
   }

   /**
    * Clears the same slots onEnter filled, after the parent's own cleanup.
    */
   protected final void releaseResources() {
      super.releaseResources();
      TitleScreen.clearImage(32);
      TitleScreen.clearImage(33);
      TitleScreen.clearImage(46);
      TitleScreen.clearImage(35);
      TitleScreen.clearImage(36);
      TitleScreen.clearImage(37);
      TitleScreen.clearImage(38);
      TitleScreen.clearImage(39);
      TitleScreen.clearImage(40);
      TitleScreen.clearImage(41);
      TitleScreen.clearImage(42);
      TitleScreen.clearImage(43);
      TitleScreen.clearImage(44);
      TitleScreen.clearImage(45);
      TitleScreen.clearImage(34);
      TitleScreen.clearImage(51);
      TitleScreen.clearImage(50);
   }

   /**
    * State 0 draws the help text, state 1 the play scene and state 2 the result; the footer is
    * drawn in every state.
    */
   protected final void draw(Renderer renderer) {
      switch(super.state) {
         case 0:
            this.drawInstructions();
            break;
         case 1: {
            renderer.setColor(8155354);
            renderer.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawTitle(GameCanvas.screenWidth * 30 / 240, GameCanvas.screenHeight * 35 / 320, panelSpriteWidth, panelSpriteHeight);
            drawPanel(renderer, panelX, panelY, panelWidth, panelHeight, panelSpriteWidth, panelSpriteHeight);
            renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Centres the typed text by starting half the width of the first cursor + 1 characters
            // left of centerX.
            int textX = centerX - TextRenderer.measureChars(6, typedChars, 0, cursor + 1) / 2;
            // startWord sets lastPressTime 1500 behind now, but the check below also needs
            // pressCount > 0, so it fires only after a key press, and it stops advancing once
            // cursor reaches maxLength - 1.
            int elapsed = (int)Platform.now() - lastPressTime;
            // After a pause the pending letter is accepted and the cursor moves on.
            if (pressCount > 0 && elapsed > 1500 && cursor < maxLength - 1) {
               ++cursor;
               cycleIndex = 0;
               pressCount = 0;
               typedChars[cursor] = ' ';
            }

            // Blink counter: the underline shows for 5 of every 10 frames and is hidden while the
            // drop runs.
            ++blinkTicks;
            TextRenderer.drawChars(6, typedChars, 0, cursor + 1, textX, textY, 20);
            if (blinkTicks % 10 < 5 && !dropping) {
               // The underline sits under the current letter: the full text width minus that
               // letter's width gives its left edge, and it is lowered by half plus a third of the
               // font height.
               TextRenderer.drawString(6, "-", textX + TextRenderer.measureChars(6, typedChars, 0, cursor + 1) - TextRenderer.charWidth(6, typedChars[cursor]), textY + TextRenderer.fontHeight(6) / 2 + TextRenderer.fontHeight(6) / 3, 20);
            }

            if (dropping) {
               // Only trail slots 4 to length - 16 (4 to 13 with 29 slots) are painted, and only
               // those with both coordinates set, so the first and last drop positions leave no
               // mark.
               int trailEnd = this.trail.length - 15;
               for (int n = 0; n < this.trail.length; ++n) {
                  if (n > 3 && n < trailEnd && this.trail[n][0] != 0 && this.trail[n][1] != 0) {
                     renderer.setColor(1315860);
                     renderer.fillRect(this.trail[n][0], this.trail[n][1], 40, 25);
                  }
               }
            }

            // Called every frame: it draws the drop sprite at its current point even when idle,
            // and advances it only while dropping.
            updateDrop(this.dropX, this.dropY, this.path, this.trail);
            int wordSlot = this.stage - 1;
            int lift = GameCanvas.screenHeight * 9 / 320;
            // Top of the ground band, a third of sprite 51's height below where that sprite is
            // drawn; the stripes below it reach the screen bottom.
            int groundTop = groundY - slideDistance + GameScreen2.spriteHeight(51) / 3;
            renderer.setColor(10052419);
            renderer.fillRect(0, groundTop, GameCanvas.screenWidth, 2);
            renderer.setColor(13154178);
            renderer.fillRect(0, groundTop + 2, GameCanvas.screenWidth, 1);
            renderer.setColor(10060611);
            renderer.fillRect(0, groundTop + 2 + 1, GameCanvas.screenWidth, GameCanvas.screenHeight - groundTop + 2);
            renderer.fillRect(0, groundTop + 2 + 1, GameCanvas.screenWidth, 2);
            renderer.setColor(10052419);
            renderer.fillRect(0, groundTop + 2 + 1 + 2, GameCanvas.screenWidth, 2);
            renderer.drawImage(GameScreen2.sprites[51], GameCanvas.centerX - GameScreen2.spriteWidth(51) / 2, groundY - slideDistance, 20);
            // Only while stage is within the round; past wordCount there is no picture and
            // handleInput ends the round.
            if (this.stage <= wordCount) {
               // The same wordOrder entry picks the picture sprite (index + 33) and its label
               // (index + 42).
               int labelIndex = this.wordOrder[wordSlot] + 42;
               int picture = this.wordOrder[wordSlot];
               // Adds a random shift of -1, 0 or 1 on each axis only while the picture is not
               // sliding; pictureY falls as slideOffset grows, so the picture moves up.
               int pictureX = GameCanvas.centerX - GameScreen2.spriteWidth(33) / 2 + randomDirection(sliding);
               int pictureY = groundY - this.slideOffset + randomDirection(sliding) + 8;
               Platform.getRenderer().drawImage(GameScreen2.sprites[picture + 33], pictureX, pictureY, 20);
               renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               // The target word is reloaded from the label every frame, which is how handleInput
               // learns the current word's letters and length.
               wordChars = TitleScreen.labels[labelIndex].toCharArray();
            }

            // Redraws sprite 51's lower part, from half its height plus lift downward, after the
            // picture, so it covers whatever of the picture lies below that line.
            Dialog.drawTile(GameScreen2.sprites[51], 0, GameScreen2.spriteHeight(51) / 2 + lift, GameScreen2.spriteWidth(51), GameScreen2.spriteHeight(51) - GameScreen2.spriteHeight(51) / 2 - lift, GameCanvas.centerX - GameScreen2.spriteWidth(51) / 2, groundY - slideDistance + GameScreen2.spriteHeight(51) / 2 + lift, 20);
            renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            renderer.setColor(10060611);
            renderer.fillRect(0, groundY - slideDistance + GameScreen2.spriteHeight(51), GameCanvas.screenWidth, 20);
            drawHeader(0, 2, true, this.level);
            GameScreen.drawEffects();
            break;
         }
         case 2:
            // Records the reached level before drawing the results.
            this.checkRecord(this.level);
            drawStatus(GameCanvas.gameMode == 2 ? 1 : 0, this.level, super.time);
            break;
         default:
            break;
      }

      this.drawFooter();
   }

   /**
    * Input is handled first, so a word check made this frame is seen by the slide and end checks
    * below.
    */
   protected final void update() {
      this.handleInput();

      switch(super.state) {
         case 1: {
            // Recomputed each frame; only mode 0 wins by reaching nine correct words.
            super.won = this.isWon();
            if (sliding) {
               // timeLeft drops by one per frame, so the speed doubles every other frame: on a
               // 320-high screen slideDistance is 50, and steps such as 2, 2, 4, 4, 8, 8, 16, 16
               // pass it on the eighth or ninth frame, depending on parity.
               if (super.timeLeft % 2 == 0) {
                  this.slideSpeed <<= 1;
               }

               // Rising stops at slideDistance and clears sliding, so typing can begin.
               if (this.slidingOut) {
                  this.slideOffset += this.slideSpeed;
                  if (this.slideOffset >= slideDistance) {
                     this.slideOffset = slideDistance;
                     this.slideSpeed = 1;
                     sliding = false;
                     this.slidingOut = false;
                  }
               } else {
                  // Sinking back to zero starts the next picture: stage advances, and since
                  // sliding stays true the next rise begins at once.
                  this.slideOffset -= this.slideSpeed;
                  if (this.slideOffset <= 0) {
                     this.slideSpeed = 1;
                     this.slideOffset = 0;
                     this.slidingOut = true;
                     ++this.stage;
                  }
               }
            }

            // One tick per frame: timeLeft counts down while time counts up.
            --super.timeLeft;
            ++super.time;
            --tickCountdown;
            // When checkDemoLimit reports true, the rest of the frame is skipped.
            if (this.checkDemoLimit(this.correctCount, 1)) {
               return;
            }

            // Charges the drop once, on the update after it starts.
            if (this.penaltyPending) {
               super.timeLeft -= 141;
               this.penaltyPending = false;
            }

            // Ends on timeout in any mode, or on nine correct words outside mode 2.
            if (super.timeLeft < 0 || this.correctCount >= 9 && GameCanvas.gameMode != 2) {
               // Running out of time in mode 2 still counts as a win once a level has been cleared
               // and at least one word was correct.
               if (GameCanvas.gameMode == 2 && this.correctCount > 0 && this.level > 1) {
                  super.won = true;
               }

               this.checkRecord(this.correctCount + 1);
               super.state = 2;
            }
            break;
         }
         default:
            break;
      }

      GameScreen.updateEffects();
   }

   /**
    * State 0 waits for bit 1 of keyState to start play; state 1 handles the drop key, the word
    * check, mode 2 reshuffles and letter entry; state 2 passes input to the result screen.
    */
   protected final void handleInput() {
      switch(super.state) {
         case 0:
            if ((GameCanvas.keyState >> 1 & 1) == 1) {
               TitleScreen.helpLines = null;
               super.state = 1;
               this.correctCount = 0;
               this.wrongCount = 0;
               ++this.stage;
            }

            // Every key field is cleared each frame in state 0, so the starting press does not
            // carry into play as a letter.
            GameCanvas.actionCode = 0;
            GameCanvas.keyCode = 0;
            GameCanvas.keyState = 0;
            return;
         case 1:
            // Key 1 starts the drop only when nothing is moving and at least one letter has been
            // typed, and it books a time penalty.
            if (GameCanvas.keyCode == 1 && !dropping && !sliding && typedChars[0] != ' ') {
               dropping = true;
               this.penaltyPending = true;
               GameCanvas.keyCode = 0;
            }

            // A word is checked once cursor has moved past the label's length; setting sliding
            // sends the picture back down.
            if (cursor >= wordChars.length && !dropping) {
               sliding = true;
               int matched = 0;
               int n = 0;

               // Scans from the first letter and stops at the first mismatch, so matched ends as 1
               // only when every letter of the label matched.
               while (n < wordChars.length) {
                  if (typedChars[n] == wordChars[n]) {
                     matched = 1;
                     ++n;
                     continue;
                  }

                  ++this.wrongCount;
                  ++this.levelMisses;
                  matched = 0;
                  SoundPlayer.playKey(5);
                  break;
               }

               if (matched != 0) {
                  ++this.correctCount;
                  ++this.levelHits;
                  SoundPlayer.playKey(4);
               }

               if (GameCanvas.gameMode == 2) {
                  // A level holds level + 2 words: level 1 ends after 3 checks, level 2 after 4.
                  if (this.level - 1 + 3 == this.levelMisses + this.levelHits) {
                     if (this.levelHits > 0) {
                        ++this.level;
                        // The clock restarts at 634 plus 141 per hit, so two hits give 916; a
                        // level with no hits ends the game instead.
                        super.timeLeft = 634 + this.levelHits * 141;
                        this.levelMisses = 0;
                        this.levelHits = 0;
                        GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY, GameCanvas.centerX, GameCanvas.centerY - this.effectDistance, 56, this.effectDistance / 2, 1);
                        GameScreen.addEffect(1, GameCanvas.centerX, GameCanvas.centerY + TextRenderer.fontHeight(1), GameCanvas.centerX, GameCanvas.centerY - this.effectDistance + TextRenderer.fontHeight(1), this.level, this.effectDistance / 2, 1);
                     } else {
                        super.state = 2;
                     }
                  }

                  // Miss penalty in mode 2, applied after any level reset, so a missed last word
                  // in the example above leaves 916 - 141 = 775.
                  if (matched == 0) {
                     super.timeLeft -= 141;
                  }
               }

               // A different effect value is shown for a miss than for a hit.
               if (matched == 0) {
                  GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY - 40, GameCanvas.centerX, GameCanvas.centerY - 80, 32, 10, 1);
               } else {
                  GameScreen.addEffect(4, GameCanvas.centerX, GameCanvas.centerY - 40, GameCanvas.centerX, GameCanvas.centerY - 80, 31, 10, 1);
               }

               // Starts a fresh entry; wordChars stays 12 blanks until draw reloads the next
               // label, and cursor is back at 0, so the check above cannot fire again in between.
               startWord("", 12);
               fillBlank(typedChars);
               fillBlank(wordChars);
               GameCanvas.actionCode = 0;
               GameCanvas.keyCode = 0;
               GameCanvas.keyState = 0;
            }

            // Mode 2 never runs out of pictures: near the end of the order it reshuffles and
            // restarts from stage 1 with the drop reset.
            if (GameCanvas.gameMode == 2 && this.stage >= wordCount - 1) {
               fillBlank(typedChars);
               fillBlank(wordChars);
               this.wordOrder = shuffledOrder();
               this.stage = 1;
               this.slideOffset = 0;
               this.slideSpeed = 1;
               segment = 0;
               segmentStep = 0;
               this.dropX = panelX + panelWidth - 20;
               this.dropY = panelY + panelHeight - 12;
               sliding = true;
               this.slidingOut = true;
               dropping = false;
               this.penaltyPending = false;
            }

            // Outside mode 2, passing the last picture ends the round.
            if (this.stage > wordCount) {
               super.won = this.isWon();
               super.state = 2;
            }

            // Only key codes 3 to 10 type letters; key - 1 selects the letter group.
            if (GameCanvas.keyState != 0) {
               int key = GameCanvas.keyCode;
               // Multi-tap entry: repeated presses of a key cycle through its letters.
               typing: {
                  if (key > 2 && key <= 10) {
                     if (!sliding && !dropping && key >= 1 && key <= 10) {
                        lastPressTime = (int)Platform.now();
                        // A different key confirms the pending letter: cursor advances before the
                        // new letter is placed, and if it would reach maxLength the press is
                        // dropped.
                        if (lastDigit != key && pressCount > 0) {
                           pressCount = 0;
                           if (cursor <= maxLength - 1) {
                              if (++cursor >= maxLength) {
                                 break typing;
                              }

                              typedChars[cursor] = ' ';
                           }
                        }

                        lastDigit = key;
                        int keyIndex = key - 1;
                        // Letter = group start + presses modulo group size: with the Latin table
                        // key 3 gives A, then B, then C, then A again, and key 10 gives W, X, Y,
                        // Z.
                        int letterIndex = keyLetterOffsets[keyIndex] + pressCount % keyLetterCounts[keyIndex];
                        // No letter is stored past the current label's length.
                        if (cursor < wordChars.length) {
                           typedChars[cursor] = alphabet.charAt(letterIndex);
                        }

                        ++pressCount;
                        SoundPlayer.playKey(11);
                     }
                  }
               }

               // The key state is consumed whether or not a letter was typed.
               GameCanvas.keyState = 0;
               GameCanvas.actionCode = 0;
            }
            break;
         case 2:
            this.handleResultInput();
            return;
         default:
            break;
      }
   }

   /**
    * Only mode 0 has a win by count.
    */
   private boolean isWon() {
      return GameCanvas.gameMode == 0 && this.correctCount >= 9;
   }

   /**
    * Returns a shuffled permutation of 0 to wordCount - 1, copied into a fresh array of that
    * length.
    */
   private static int[] shuffledOrder() {
      int[] order = new int[wordCount];
      int[] indices = new int[wordCount];

      for (int n = 0; n < indices.length; ++n) {
         indices[n] = n;
      }

      int[] shuffled = ResultScreen.shuffle(indices);

      for (int n = 0; n < order.length; ++n) {
         order[n] = shuffled[n];
      }

      return order;
   }

   /**
    * Fills with spaces, which the code treats as the empty letter.
    */
   private static void fillBlank(char[] chars) {
      for(int n = 0; n < chars.length; ++n) {
         chars[n] = ' ';
      }

   }

   /**
    * Returns 0 when still is true; otherwise a random offset from Dialog.randomInt(0, 2), with 2
    * mapped to -1.
    */
   private static int randomDirection(boolean still) {
      int offset = 0;
      if (!still) {
         switch(offset = Dialog.randomInt(0, 2)) {
            case 0:
               offset = 0;
               break;
            case 1:
               offset = 1;
               break;
            case 2:
               offset = -1;
               break;
            default:
               break;
         }
      }

      return offset;
   }

   public static int updateDrop(int x, int y, int[][] path, int[][] trail) {
      Renderer r = Platform.getRenderer();
      // The current leg runs from path[segment] to path[segment + 1] over path[segment][2] frames.
      int steps = path[segment][2];
      int fromX = path[segment][0];
      int fromY = path[segment][1];
      int toX = path[segment + 1][0];
      int toY = path[segment + 1][1];
      pastStart = false;
      // Linear interpolation: with 7 steps from x 100 to x 30, step 2 gives 100 + 2 * -70 / 7 =
      // 80.
      int newX = fromX + segmentStep % steps * (toX - fromX) / steps;
      int newY = fromY + segmentStep % steps * (toY - fromY) / steps;
      if (!GameCanvas.suspended) {
         // At the middle point (index 6 of 13 rows) the typed entry is wiped, on every frame the
         // drop spends on that leg.
         if (segment == path.length / 2) {
            startWord("", 12);
            fillBlank(typedChars);
         }

         if (GameScreen2.sprites[50] != null) {
            r.drawImage(GameScreen2.sprites[50], newX, newY, 20);
         }

         // Stores the point in the first (0,0) slot of trail.
         if (dropping) {
            for(int n = 0; n < trail.length; ++n) {
               if (trail[n][0] == 0 && trail[n][1] == 0) {
                  trail[n][0] = newX;
                  trail[n][1] = newY;
                  break;
               }
            }

            // After a leg's frames, moves on to the next point; pastStart becomes true once the
            // drop is past the second point.
            if (++segmentStep == steps) {
               segmentStep = 0;
               if (++segment > 1) {
                  pastStart = true;
               }

               // Reaching the last row ends the drop: segment returns to 0 and the trail is
               // cleared, after 5 + 10 + 7 = 22 frames with the path from setup.
               if (segment == path.length - 1) {
                  segment = 0;
                  dropping = false;
                  pastStart = false;

                  for(int n = 0; n < trail.length; ++n) {
                     trail[n][0] = 0;
                     trail[n][1] = 0;
                  }

                  return newX;
               }
            }

            return newX;
         }
      } else if (GameScreen2.sprites[50] != null) {
         r.drawImage(GameScreen2.sprites[50], newX, newY, 20);
      }

      return newX;
   }

   /**
    * Sums the frame counts in column 2 of every row.
    */
   public static int totalSteps(int[][] path, int column) {
      int total = 0;

      for(int n = 0; n < path.length; ++n) {
         total += path[n][2];
      }

      return total;
   }

   /**
    * Resets the entry to at most 12 letters; non-empty text is uppercased, any character outside A
    * to Z and 0 to 9 becomes A, and the cursor is left on the last copied letter.
    */
   private static void startWord(String text, int limit) {
      wordOffset = 0;
      inputState = 0;
      wordIndex = 0;
      maxLength = 12;
      typedChars = new char[12 + 1];
      keyWeights = new int[]{5, 4, 3, 2, 2, 2, 2, 2, 2, 2};
      wordChars = new char[12];
      // -1 matches neither the drop key nor a letter key.
      GameCanvas.keyCode = -1;
      fillBlank(typedChars);
      if (text.length() == 0) {
         typedChars[0] = ' ';
         cursor = 0;
      } else {
         int count = Math.min(12, text.length());

         for(int n = 0; n < count; ++n) {
            char ch;
            if (((ch = Character.toUpperCase(text.charAt(n))) < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
               ch = 'A';
            }

            typedChars[n] = ch;
         }

         cursor = Math.max(0, count - 1);
      }

      // Backdated by 1500, so the pause check in draw treats the last press as already timed out.
      lastPressTime = (int)Platform.now() - 1500;
      int offset = 0;
      // Running sums of keyLetterCounts: each key's letters start where the previous key's letters
      // end.
      keyLetterOffsets = new int[keyLetterCounts.length];

      for(int n = 0; n < keyLetterOffsets.length; ++n) {
         keyLetterOffsets[n] = offset;
         offset += keyLetterCounts[n];
      }

      cycleIndex = 0;
      pressCount = 0;
   }

   /**
    * Nine-slice drawing from a sheet cut into 3 columns by 11 rows; tile n sits at column n % 3,
    * row n / 3, so tile 20 is column 2, row 6. The centre tile is stretched over the whole area
    * first, then the edges, then the four corners on top.
    */
   private static void drawFrame(Sprite sheet, int x, int y, int width, int height, int columns, int rows, int topLeft, int top, int topRight, int left, int center, int right, int bottomLeft, int bottom, int bottomRight) {
      Platform.getRenderer().setClip(0, 0, GameScreen2.width, GameScreen2.height);
      int tileW = sheet.image.getWidth() / 3;
      int tileH = sheet.image.getHeight() / 11;
      Dialog.stretchRegion(x + tileW, y, width - tileW * 2, height, sheet, center % 3 * tileW, center / 3 * tileH, tileW, tileH);
      Dialog.stretchRegion(x + tileW, y, width - tileW * 2, tileH, sheet, top % 3 * tileW, top / 3 * tileH, tileW, tileH);
      Dialog.stretchRegion(x + tileW, y + height - tileH, width - tileW * 2, tileH, sheet, bottom % 3 * tileW, bottom / 3 * tileH, tileW, tileH);
      Dialog.stretchRegion(x, y + tileH, tileW, height - tileH * 2, sheet, left % 3 * tileW, left / 3 * tileH, tileW, tileH);
      Dialog.stretchRegion(x + width - tileW, y + tileH, tileW, height - tileH * 2, sheet, right % 3 * tileW, right / 3 * tileH, tileW, tileH);
      Dialog.drawTile(sheet, topLeft % 3 * tileW, topLeft / 3 * tileH, tileW, tileH, x, y, 0);
      Dialog.drawTile(sheet, topRight % 3 * tileW, topRight / 3 * tileH, tileW, tileH, x + width - tileW, y, 0);
      Dialog.drawTile(sheet, bottomLeft % 3 * tileW, bottomLeft / 3 * tileH, tileW, tileH, x, y + height - tileH, 0);
      Dialog.drawTile(sheet, bottomRight % 3 * tileW, bottomRight / 3 * tileH, tileW, tileH, x + width - tileW, y + height - tileH, 0);
   }

   /**
    * Draws a strip one tile high of tiles 18, 20 and 21 under the panel, then the panel frame from
    * tiles 0 to 8, then five single tiles along its left edge and bottom.
    */
   public static void drawPanel(Renderer renderer, int x, int y, int width, int height, int sheetWidth, int sheetHeight) {
      drawFrame(GameScreen2.sprites[32], x, y + height, width, panelSpriteHeight / 11, 3, 11, 18, 20, 21, 18, 20, 21, 18, 20, 21);
      drawFrame(GameScreen2.sprites[32], x, y, width, height, 3, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8);
      renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      Dialog.drawTile(GameScreen2.sprites[32], sheetWidth / 3, sheetHeight / 11 * 7, sheetWidth / 3, sheetHeight / 11, x, y + height / 2 - sheetHeight / 11 / 2, 20);
      Dialog.drawTile(GameScreen2.sprites[32], sheetWidth / 3 << 1, sheetHeight / 11 * 5, sheetWidth / 3, sheetHeight / 11, x + sheetWidth / 3, y + height, 20);
      Dialog.drawTile(GameScreen2.sprites[32], sheetWidth / 3, sheetHeight / 11 * 10, sheetWidth / 3, sheetHeight / 11, x + (sheetWidth / 3 << 1), y + height - sheetHeight / 11, 20);
      Dialog.drawTile(GameScreen2.sprites[32], sheetWidth / 3 << 1, sheetHeight / 11 * 9, sheetWidth / 3, sheetHeight / 11, x + width / 2 + sheetWidth / 3, y + height - sheetHeight / 11, 20);
      Dialog.drawTile(GameScreen2.sprites[32], sheetWidth / 3, sheetHeight / 11 * 6, sheetWidth / 3, sheetHeight / 11, x + width - sheetWidth / 3 * 3, y + height, 20);
      renderer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * A frame two tiles wide and two high, with corners 9, 10, 12 and 13.
    */
   public static void drawBoard(int x, int y, int sheetWidth, int sheetHeight) {
      drawFrame(GameScreen2.sprites[32], x, y, sheetWidth / 3 << 1, sheetHeight / 11 << 1, 3, 11, 9, 0, 10, 0, 0, 0, 12, 0, 13);
   }

   /**
    * A frame two tiles wide and two high, with corners 11, 15, 14 and 30, followed by a single
    * tile 16 to its right.
    */
   public static void drawTitle(int x, int y, int sheetWidth, int sheetHeight) {
      drawFrame(GameScreen2.sprites[32], x, y, sheetWidth / 3 << 1, sheetHeight / 11 << 1, 3, 11, 11, 0, 15, 0, 0, 0, 14, 0, 30);
      drawFrame(GameScreen2.sprites[32], x + (sheetWidth / 3 << 1), y, sheetWidth / 3, sheetHeight / 11, 3, 11, 16, 16, 16, 16, 16, 16, 16, 16, 16);
   }
}
