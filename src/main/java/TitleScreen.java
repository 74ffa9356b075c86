/**
 * Runs the front end of the game: the splash and loading sequence, the main, play, pause,
 * settings, help and records menus, and the saved records and course progress. Menu panels are
 * built once in createStartScreen and share item nodes, and onSelect routes each chosen item by
 * comparing it with those nodes and by style bits on the panel it came from. Level metadata and
 * records live in the static levelData table, which onSaveState and onLoadState write and read
 * field by field in the same order. The splash runs as a small state machine: advance moves
 * splashPhase forward on timers and paintSplash draws whichever phase is current. Leaving play
 * returns here through stopEngine, which picks the next screen from GameCanvas.exitRequested.
 */
public final class TitleScreen extends GameScreen2
{
    private Node playItem;
    private Node exitItem;
    private Node helpItem;
    private Node aboutItem;
    private Node recordsItem;
    private Node resetRecordsItem;
    private Node confirmResetRecordsItem;
    private static Node backCommand;
    private Node backToPauseMenu;
    private Node cancelCommand;
    private Node gameHelpItem;
    private Node howToPlayItem;
    private Node gamesItem;
    private Node replayItem;
    private Node startGameItem;
    private Node startVariantItem;
    private Node startCourseItem;
    private TextPanel playMenu;
    private Node newCourseItem;
    private Node confirmNewCourseItem;
    private Node continueCourseItem;
    private Node quitGameItem;
    private Node resumeGameItem;
    private Node confirmQuitGameItem;
    private Node confirmExitItem;
    private Node settingsItem;
    private TextPanel settingsMenu;
    private TextPanel inGameSettingsMenu;
    private Node settingsBackItem;
    private Node soundOption;
    private Node languageOption;
    private Node showGameHelpItem;
    private static Node portalItem, publisherItem;
    private static TextPanel linkDialog;
    private static Node linkItem;
    private Node demoExitItem;
    /**
     * Set when a settings option changes; the settings back item saves preferences only when this
     * is true.
     */
    private boolean dirty;
    public static String[] labels;
    public static String[] tips;
    public static String[] helpLines;
    public static String[] hintLines;
    static int playMode;
    /**
     * Counts paintWidget calls, including calls with a null widget; drawItem uses bit 4 of it to
     * blink the focused entry of the language chooser.
     */
    private static int paintCount;
    /**
     * Advanced once per drawBanner call and used only to pick the banner frame.
     */
    static int frameCounter;
    /**
     * URL opened when the left command of linkDialog is chosen; set every time a link dialog is
     * built.
     */
    private static String linkUrl;
    /**
     * Row of levelData chosen in a level list; it is read by the start and game-help actions after
     * the list hands over to its left command.
     */
    public static byte levelIndex;
    public static byte[][] courseSteps;
    /**
     * Non-zero once a course has been started and its progress saved; refreshMenu offers the
     * continue entry only then.
     */
    private static int courseInProgress;
    private Sprite2 menuBox;
    /**
     * One row per level: column 0 is a kind code (10 marks a level with two variants), column 1 is
     * the labels index of its name, column 2 hides the level from the level list when non-zero,
     * and column 3 packs its record.
     */
    static int[][] levelData;
    /**
     * Platform.now() value at the start of the current splash phase; advance measures each phase's
     * timeout from it.
     */
    private int startTime;
    /**
     * Current splash step, 0 to 4; advance moves it forward and paintSplash draws it.
     */
    private int splashPhase;
    private Sprite splashBackground;
    private Sprite localeSplash;
    private Sprite adImage1;
    private Sprite adImage2;
    private Sprite adImage3;
    private Sprite adImage4;
    private Sprite adImage5;
    private static final int[] barColors = {0xbfbbc1, 0xbfbbc1, 0xbfbbc1, 0xbfbbc1};
    private static final int[] barBackground = {0, 0, 0, 0};

    public TitleScreen()
    {
        // Eight levels; onSaveState and onLoadState loop over this length, so adding a row changes
        // the size of the saved record block.
        levelData = new int[8][];
        levelData[0] = (new int[] {
            13, 11, 127, 0, 82
        });
        levelData[1] = (new int[] {
            16, 14, 127, 0, 84
        });
        levelData[2] = (new int[] {
            17, 15, 127, 0, 85
        });
        levelData[3] = (new int[] {
            20, 18, 127, 0, 86
        });
        levelData[4] = (new int[] {
            18, 16, 127, 0, 87
        });
        levelData[5] = (new int[] {
            19, 17, 127, 0, 88
        });
        levelData[6] = (new int[] {
            15, 13, 127, 0, 89
        });
        levelData[7] = (new int[] {
            10, 8, 127, 0, 93
        });
        // Ten course steps; the first value of each pair matches a column-0 kind code in
        // levelData.
        courseSteps = (new byte[][] {
            {
                13, 0
            },
            {
                10, 3
            },
            {
                16, 0
            },
            {
                17, 1
            },
            {
                20, 0
            },
            {
                10, 0
            },
            {
                18, 0
            },
            {
                19, 0
            },
            {
                15, 0
            },
            {
                10, 4
            }
        });
    }

    /**
     * Course defaults are set between the two loads so that saved course progress, when present,
     * overwrites them; onLoadState leaves them untouched when no data exists. Records (type 1)
     * load before course state (type 2).
     */
    protected final void onLoaded()
    {
        onReady();
        loadState(1);
        resetCourse();
        loadState(2);
        // The menu highlight sprite is created and referenced only once, even if the screen loads
        // again.
        if(menuBox == null)
        {
            menuBox = new Sprite2(6);
            Sprite2.addRef(6);
        }
        menuBox.startSequence(0);
        Sprite2.addRef(4);
        Sprite2.unloadUnused();
    }

    /**
     * Handles a debug key only when count is exactly 2, and then reports it as handled even when
     * the code matches no case.
     */
    protected final boolean onDebugCode(int code, int count)
    {
        if(count != 2)
        {
            return false;
        }
        switch(code)
        {
        default:
            break;

        case 34: // '"'
        case 68: // 'D'
        case 69: // 'E'
        case 84: // 'T'
        case 86: // 'V'
        case 88: // 'X'
        case 89: // 'Y'
        case 119:
            // These keys go to the running game only in state 3.
            if(super.state == 3)
            {
                engine.onKey(code);
            }
            break;

        case 51: // '3'
            // Steps to the next language and wraps to 0 past the last code, then applies it
            // through the same path as picking languageOption in settings.
            if(langCount > 1)
            {
                languageOption.index = (short)(langIndex + 1);
                if(languageOption.index >= langCodes.length)
                {
                    languageOption.index = 0;
                }
                onSelect(languageOption, mainMenu);
            }
            break;

        case 87: // 'W'
            // Clearing column 2 of every level makes all of them appear in buildLevelMenu; the
            // change is saved at once.
            for(int i = 0; i < levelData.length; i++)
            {
                levelData[i][2] = 0;
            }

            saveState(1);
            break;
        }
        return true;
    }

    protected final TextPanel createLanguageMenu()
    {
        TextPanel panel = super.createLanguageMenu();
        // Adds style bit 1 to the inherited language menu.
        panel.style |= 1;
        return panel;
    }

    /**
     * Dispatches a menu choice. Order matters: panel-style checks (language chooser, 0x2000
     * prompt) come first, then identity checks against the shared item nodes; level lists (style
     * bit 4) and variant lists (bit 0x8000) turn a picked row into their left command, so later
     * checks see startGameItem, startVariantItem or showGameHelpItem instead.
     */
    public final void onSelect(Node menuItem, TextPanel widget)
    {
        if(menuItem == null)
        {
            return;
        }
        // A panel with bit 0x1000 is a language chooser: the item's tag becomes the language,
        // preferences are saved, strings and fonts reload, and the sound prompt follows.
        if((widget.style & 0x1000) != 0)
        {
            langIndex = menuItem.tag;
            saveState(0);
            loadLocalizedStrings();
            loadFontTable();
            setCurrent(createSoundPrompt());
            return;
        }
        // A panel with bit 0x2000 sets flag 2 to 1 only for a positive tag; any other tag leaves
        // the flag unchanged.
        if((widget.style & 0x2000) != 0)
        {
            if(menuItem.tag > 0)
            {
                setFlag(2, 1);
            }
            return;
        }
        if(menuItem == portalItem)
        {
            linkUrl = portalUrl;
            linkDialog = createBackDialog(startGameItem, mainMenu, messages[25]);
            setCurrent(linkDialog);
            return;
        }
        if(menuItem == publisherItem)
        {
            linkUrl = publisherUrl;
            linkDialog = createBackDialog(startGameItem, mainMenu, messages[49]);
            setCurrent(linkDialog);
            return;
        }
        // The link dialog's left command opens whatever linkUrl was stored when that dialog was
        // built.
        if(widget == linkDialog && menuItem == linkDialog.leftCommand)
        {
            openUrl(linkUrl);
            return;
        }
        if(menuItem == resumeGameItem)
        {
            resumePlay();
            return;
        }
        if(menuItem == aboutItem)
        {
            // About and help are reachable from both the main menu and the pause menu, so the back
            // target is chosen by which panel raised the choice.
            showAbout(widget != pauseMenu ? backCommand : backToPauseMenu);
            return;
        }
        if(menuItem == helpItem)
        {
            Node backItem = widget != pauseMenu ? backCommand : backToPauseMenu;
            TextPanel helpPanel = createMenuPanel();
            helpPanel.style |= 1;
            helpPanel.rightCommand = backItem;
            howToPlayItem = createTextItem(labels[68]);
            gameHelpItem = createTextItem(labels[69]);
            helpPanel.addItem(howToPlayItem);
            helpPanel.addItem(gameHelpItem);
            helpPanel.listener = this;
            helpPanel.layout();
            setCurrent(helpPanel);
            return;
        }
        if(menuItem == exitItem)
        {
            setCurrent(createConfirmDialog(confirmExitItem, mainMenu, messages[35]));
            return;
        }
        if(menuItem == confirmExitItem)
        {
            // In demo mode with a non-trivial message (more than one character), exit first shows
            // that message with an optional link; confirming the demo exit item then leaves.
            if(demoMode && messages[46].length() > 1)
            {
                Node returnItem = demoExitItem;
                String url = demoUrls[langIndex];
                String text = messages[46];
                if(returnItem == null)
                {
                    returnItem = cancelCommand;
                }
                if(url != null)
                {
                    if(linkItem == null)
                    {
                        linkItem = createTextItem(47, messages);
                    }
                    linkUrl = url;
                    linkDialog = createDialog(text, linkItem, returnItem);
                    setCurrent(linkDialog);
                    return;
                }
                setCurrent(createDialog(text, null, returnItem));
                return;
            }
            Platform.start();
            return;
        }
        if(menuItem == demoExitItem)
        {
            Platform.start();
            return;
        }
        if(menuItem == quitGameItem)
        {
            setCurrent(createConfirmDialog(confirmQuitGameItem, pauseMenu, labels[134]));
            return;
        }
        if(menuItem == confirmQuitGameItem)
        {
            // Exit code 3 makes stopEngine return to the main menu.
            GameCanvas.exitRequested = 3;
            stopEngine();
            return;
        }
        if(menuItem == settingsItem)
        {
            if(languageOption != null)
            {
                languageOption.index = (short)langIndex;
            }
            // Settings controls are synced from the stored values before display, and dirty is
            // cleared so backing out unchanged does not save.
            soundOption.index = getFlag(2);
            dirty = false;
            // While a game runs, the settings panel shown omits the language option.
            if(engine == null)
            {
                setCurrent(settingsMenu);
                return;
            } else
            {
                setCurrent(inGameSettingsMenu);
                return;
            }
        }
        if(menuItem == resetRecordsItem)
        {
            if(confirmResetRecordsItem == null)
            {
                confirmResetRecordsItem = createTextItem(9, messages);
            }
            setCurrent(createConfirmDialog(confirmResetRecordsItem, widget, labels[133]));
            return;
        }
        if(menuItem == confirmResetRecordsItem)
        {
            // Only column 3, the record, is cleared; column 2 visibility is kept. The rebuilt
            // stats screen then has no reset command, because no score is above zero.
            for(int i = 0; i < levelData.length; i++)
            {
                levelData[i][3] = 0;
            }

            saveState(1);
            setCurrent(createStatsScreen());
            return;
        }
        if(menuItem == null)
        {
            dirty = true;
            Node node1 = null;
            setFlag(1, ((Node) (node1)).index);
            return;
        }
        if(menuItem == soundOption)
        {
            dirty = true;
            setFlag(2, soundOption.index);
            return;
        }
        if(menuItem == languageOption)
        {
            dirty = true;
            // Language takes effect at once; it is saved only when leaving settings through the
            // back item.
            langIndex = (byte)languageOption.index;
            loadLocalizedStrings();
            loadFontTable();
            return;
        }
        if(menuItem == null)
        {
            dirty = true;
            Node node2 = null;
            setFlag(5, ((Node) (node2)).index);
            return;
        }
        if(menuItem == settingsBackItem)
        {
            // Preferences (state type 0) are written only if some option changed.
            if(dirty)
            {
                saveState(0);
            }
            if(languageOption != null)
            {
                languageOption.pad = 0;
            }
            if(engine == null)
            {
                setCurrent(mainMenu);
                return;
            } else
            {
                setCurrent(pauseMenu);
                return;
            }
        }
        if(menuItem == recordsItem)
        {
            setCurrent(createStatsScreen());
            return;
        }
        if(menuItem == playItem)
        {
            refreshMenu();
            setCurrent(playMenu);
            return;
        }
        if(menuItem == gamesItem)
        {
            setCurrent(buildLevelMenu(widget));
            return;
        }
        // Level list: the back command is ignored here, and a tag of -1 stops the choice;
        // otherwise the row's tag selects the level and the panel's left command carries on.
        if((widget.style & 4) != 0)
        {
            if(menuItem == widget.rightCommand)
            {
                return;
            }
            levelIndex = menuItem.tag;
            if(levelIndex == -1)
            {
                return;
            }
            menuItem = widget.leftCommand;
        }
        // Variant list: the tag becomes the game mode, with -1 stopping the choice, then the left
        // command (startVariantItem) starts play.
        if((widget.style & 0x8000) != 0)
        {
            if(menuItem == widget.rightCommand)
            {
                return;
            }
            GameCanvas.gameMode = menuItem.tag;
            if(GameCanvas.gameMode == -1)
            {
                return;
            }
            menuItem = widget.leftCommand;
        }
        // A single game starts with mode 2 unless the level's kind code is 10; then a two-entry
        // variant list is shown with mode reset to 0 so the first variant is focused.
        if(menuItem == startGameItem)
        {
            playMode = 0;
            GameCanvas.gameMode = 2;
            if(levelData[levelIndex][0] == 10)
            {
                TextPanel variantMenu = createMenuPanel();
                variantMenu.style |= 0x8001;
                variantMenu.rightCommand = createWidgetItem(5, widget);
                variantMenu.leftCommand = startVariantItem;
                variantMenu.listener = this;
                GameCanvas.gameMode = 0;
                for(int i = 0; i < 2; i++)
                {
                    Node variantItem = createTextItem(labels[i + 24]);
                    variantItem.tag = (byte)i;
                    variantMenu.items.addElement(variantItem);
                }

                variantMenu.focusIndex = GameCanvas.gameMode;
                variantMenu.layout();
                setCurrent(variantMenu);
                return;
            }
            startPlay();
            return;
        }
        if(menuItem == startVariantItem)
        {
            playMode = 0;
            startPlay();
            return;
        }
        if(menuItem == replayItem)
        {
            menuItem = confirmNewCourseItem;
        }
        // With no course in progress the continue entry is absent, so a new course needs no
        // confirmation.
        if(menuItem == newCourseItem && !playMenu.items.contains(continueCourseItem))
        {
            menuItem = confirmNewCourseItem;
        }
        // A confirmed new course resets progress, rebuilds the play menu, saves through endSession
        // and then falls through to start the course.
        if(menuItem == confirmNewCourseItem)
        {
            resetCourse();
            refreshMenu();
            menuItem = startCourseItem;
            endSession();
        }
        if(menuItem == startCourseItem || menuItem == continueCourseItem)
        {
            // The demo stops a course at step 2 and shows its message.
            if(demoMode && GameCanvas.courseStep == 2)
            {
                showDemoMessage(cancelCommand);
                return;
            }
            playMode = 1;
            startPlay();
            return;
        }
        if(menuItem == newCourseItem)
        {
            setCurrent(createConfirmDialog(confirmNewCourseItem, playMenu, messages[36]));
            return;
        }
        if(menuItem == gameHelpItem)
        {
            TextPanel helpGamesMenu = createMenuPanel();
            // Style 5 includes bit 4, so picking a game here sets levelIndex and hands over to
            // showGameHelpItem, which opens that level's help page.
            helpGamesMenu.style |= 5;
            helpGamesMenu.rightCommand = createWidgetItem(5, widget);
            helpGamesMenu.leftCommand = showGameHelpItem;
            helpGamesMenu.listener = this;
            levelIndex = 0;
            for(int j = 0; j < levelData.length; j++)
            {
                Node gameItem = createTextItem(labels[levelData[j][1]]);
                gameItem.tag = (byte)j;
                helpGamesMenu.items.addElement(gameItem);
            }

            helpGamesMenu.layout();
            setCurrent(helpGamesMenu);
            return;
        }
        if(menuItem == howToPlayItem)
        {
            // Page 12 of help section 2 is the general how-to-play text.
            setCurrent(buildHelpPage(widget, 12));
            return;
        }
        if(menuItem == showGameHelpItem)
        {
            setCurrent(buildHelpPage(widget, levelIndex));
            return;
        } else
        {
            return;
        }
    }

    /**
     * Draws one menu row. In a language chooser the focused row blinks: it is hidden while bit 4
     * of paintCount is clear, e.g. on paints 0-3 and shown on 4-7. Elsewhere the focused row is
     * flanked by two frames of the highlight sprite.
     */
    protected final void drawItem(TextPanel widget, Node item, int anchor)
    {
        Renderer graphics = Platform.getRenderer();
        boolean selected = (widget.style & 0x20) != 0 && widget.focusedItem == item;
        if((widget.style & 0x1000) != 0)
        {
            if(!selected || (paintCount & 4) != 0)
            {
                item.draw(graphics, anchor);
            }
            return;
        }
        if(selected && menuBox != null)
        {
            // The two frames are placed symmetrically about the centre, at -x and +x; rows with a
            // caption are shifted down by half a line of font 0.
            int x = item.getWidth() / 2 - menuBox.getLeft();
            int y = 4 + item.measureHeight() / 2;
            if(item.captionIndex != -1)
            {
                y += TextRenderer.fontHeight(0) / 2;
            }
            menuBox.drawFrame(-x, y);
            menuBox.drawFrame(x, y);
            menuBox.update();
        }
        item.draw(graphics, anchor);
    }

    /**
     * Sprite 7 holds two frames side by side; the frame switches every 6 calls, e.g. calls giving
     * counter 1-5 show frame 0 and 6-11 show frame 1. Nothing is drawn until the sprite is loaded.
     */
    public static void drawBanner(int x, int y, int anchor)
    {
        if(GameScreen2.sprites[7] == null)
        {
            return;
        }
        frameCounter++;
        int frameWidth = spriteWidth(7) / 2;
        int frameHeight = spriteHeight(7);
        Dialog.drawSpriteRegion(GameScreen2.sprites[7], (frameCounter % 12 < 6 ? 0 : 1) * frameWidth, 0, frameWidth, frameHeight, x, y, anchor);
    }

    /**
     * Sprite 4 stacks two arrow images vertically; the top half is drawn just left of centre when
     * canScrollUp is true, the bottom half just right of centre when canScrollDown is true, both
     * at the bottom edge.
     */
    public final void drawScrollArrows(boolean canScrollDown, boolean canScrollUp)
    {
        if(!canScrollDown && !canScrollUp)
        {
            return;
        }
        Sprite sprite = sprites[4];
        int imageWidth = sprite.image.getWidth();
        int halfHeight = sprite.image.getHeight() / 2;
        int x = width / 2;
        int y = height - halfHeight;
        if(canScrollUp)
        {
            Dialog.drawSpriteRegion(sprite, 0, 0, imageWidth, halfHeight, x - 1, y, 24);
        }
        if(canScrollDown)
        {
            Dialog.drawSpriteRegion(sprite, 0, halfHeight, imageWidth, halfHeight, x + 1, y, 20);
        }
    }

    /**
     * Restores course defaults in memory only; callers save separately, as confirmNewCourseItem
     * does through endSession.
     */
    public static void resetCourse()
    {
        GameCanvas.courseStep = 0;
        GameCanvas.frameDelayMs = 50;
        courseInProgress = 0;
    }

    /**
     * Rebuilds the play menu's entries from the current course flag; called before each display so
     * the continue entry matches saved progress.
     */
    private void refreshMenu()
    {
        playMenu.items.removeAllElements();
        if(courseInProgress != 0)
        {
            playMenu.addItem(continueCourseItem);
        }
        playMenu.addItem(newCourseItem);
        playMenu.addItem(gamesItem);
        playMenu.layout();
    }

    /**
     * Builds every shared item and panel. soundOption and languageOption must exist before
     * buildSettingsMenu runs, and settingsItem and helpItem are added to both the start menu and
     * the pause menu.
     */
    protected final TextPanel createStartScreen()
    {
        TextPanel startMenu = createMenuPanel();
        startMenu.style |= 0x201;
        playItem = createTextItem(38, messages);
        recordsItem = createTextItem(32, messages);
        settingsItem = createTextItem(17, messages);
        helpItem = createTextItem(2, messages);
        aboutItem = createTextItem(3, messages);
        exitItem = createTextItem(1, messages);
        startMenu.rightCommand = null;
        startMenu.addItem(playItem);
        startMenu.addItem(recordsItem);
        // Portal and publisher entries appear only when their URLs are configured.
        if(portalUrl != null)
        {
            portalItem = createTextItem(24, messages);
            startMenu.addItem(portalItem);
        }
        if(publisherUrl != null)
        {
            publisherItem = createTextItem(48, messages);
            startMenu.addItem(publisherItem);
        }
        startMenu.addItem(settingsItem);
        startMenu.addItem(helpItem);
        startMenu.addItem(aboutItem);
        startMenu.addItem(exitItem);
        // Two choices; its index mirrors flag 2.
        soundOption = new Node(0, new int[] {
            8, 7
        });
        soundOption.captionIndex = 21;
        soundOption.flags = 0;
        soundOption.focusStyle = 1;
        // One entry per language, added to settings only when more than one language exists.
        if(langCount > 1)
        {
            int translations[] = new int[langCount];
            for(int i = 0; i < langCount; i++)
            {
                translations[i] = 0;
            }

            languageOption = new Node(0, translations);
            languageOption.captionIndex = 18;
            languageOption.flags = 0;
            languageOption.focusStyle = 1;
        }
        resumeGameItem = createTextItem(13, messages);
        quitGameItem = createTextItem(4, messages);
        // Confirmation nodes are compared by identity in onSelect, so each must be a distinct
        // instance.
        confirmQuitGameItem = new Node(0, 9);
        confirmExitItem = new Node(0, 9);
        backCommand = createWidgetItem(5, startMenu);
        demoExitItem = new Node(0, 1);
        pauseMenu = createMenuPanel();
        pauseMenu.style |= 0x200;
        pauseMenu.addItem(resumeGameItem);
        pauseMenu.addItem(settingsItem);
        pauseMenu.addItem(helpItem);
        pauseMenu.addItem(quitGameItem);
        pauseMenu.layout();
        backToPauseMenu = createWidgetItem(5, pauseMenu);
        gamesItem = createTextItem(69, labels);
        replayItem = createTextItem(30, messages);
        playMenu = createMenuPanel();
        playMenu.style |= 0x201;
        playMenu.rightCommand = backCommand;
        playMenu.listener = this;
        cancelCommand = createWidgetItem(5, startMenu);
        continueCourseItem = createTextItem(31, messages);
        newCourseItem = createTextItem(28, messages);
        confirmNewCourseItem = createTextItem(9, messages);
        startGameItem = createTextItem(31, messages);
        startVariantItem = createTextItem(31, messages);
        startCourseItem = createTextItem(31, messages);
        settingsMenu = buildSettingsMenu(false);
        inGameSettingsMenu = buildSettingsMenu(true);
        showGameHelpItem = createTextItem(11, messages);
        startMenu.layout();
        return startMenu;
    }

    /**
     * The in-game variant omits the language option. The back item is created once and shared by
     * both variants, which is why its handler checks engine to pick the return panel.
     */
    private TextPanel buildSettingsMenu(boolean isPlaying)
    {
        TextPanel menu = createMenuPanel();
        menu.style |= 0x10000;
        menu.addItem(soundOption);
        if(!isPlaying && langCount > 1)
        {
            menu.addItem(languageOption);
            menu.style |= 0x40;
        }
        if(settingsBackItem == null)
        {
            settingsBackItem = new Node(0, 5);
        }
        menu.rightCommand = settingsBackItem;
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * Shows help page helpIndex of message section 2, with a back command to backTo.
     */
    private TextPanel buildHelpPage(TextPanel backTo, int helpIndex)
    {
        TextPanel page = createMessageWidget();
        page.rightCommand = createWidgetItem(5, backTo);
        page = fillMessage(page, 2, helpIndex);
        page.listener = this;
        page.layout();
        return page;
    }

    /**
     * Must read exactly what onSaveState writes, field by field. A null input leaves current
     * values, so defaults survive when nothing is stored.
     */
    protected final void onLoadState(int dataType, ByteWriter dataInput)
    {
        if(dataInput == null)
        {
            return;
        }
        switch(dataType)
        {
        case 0:
            dataInput.readBytes(stateBytes, 0, stateBytes.length);
            langIndex = dataInput.readByte();
            break;

        case 1:
            // Per level: an int record (column 3) then a byte visibility value (column 2); eight
            // levels give 40 bytes.
            for(int i = 0; i < levelData.length; i++)
            {
                levelData[i][3] = dataInput.readInt();
                levelData[i][2] = dataInput.readByte();
            }

            break;

        // Types 2 to 4 share one layout: course flag int, then course step byte.
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            courseInProgress = dataInput.readInt();
            GameCanvas.courseStep = dataInput.readByte();
            break;
        }
    }

    protected final void onSaveState(int dataType, ByteWriter dataOutput)
    {
        switch(dataType)
        {
        case 0:
            dataOutput.write(stateBytes, 0, stateBytes.length);
            dataOutput.writeByte(langIndex);
            break;

        case 1:
            for(int i = 0; i < levelData.length; i++)
            {
                dataOutput.writeInt(levelData[i][3]);
                dataOutput.writeByte(levelData[i][2]);
            }

            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            dataOutput.writeInt(courseInProgress);
            dataOutput.writeByte(GameCanvas.courseStep);
            break;
        }
    }

    /**
     * Reads the labels table, skips three string tables by reading and discarding each
     * count-prefixed list, then reads tips.
     */
    protected final void onReadResource(SafeDataInput input)
    {
        labels = readStrings(labels, input);
        for(int i = 1; i < 4; i++)
        {
            short stringCount = input.readShort();
            for(int j = 0; j < stringCount; j++)
            {
                input.readUTF();
            }

        }

        tips = readStrings(tips, input);
        // Dropping the link dialog means a dialog built before the strings changed no longer
        // matches the identity check in onSelect.
        linkDialog = null;
    }

    /**
     * Paints the backdrop for panels with any of bits 0x38. In game it fills a flat colour, and
     * panels without bits 0x18 get a full-width box and a title; outside the game the splash image
     * is used, falling back to the flat colour.
     */
    protected final void onBeforePaint(TextPanel widget)
    {
        int style = widget.style;
        boolean hasBorder = (style & 0x18) != 0;
        if((style & 0x38) != 0)
        {
            if(engine != null)
            {
                Renderer graphics = Platform.getRenderer();
                graphics.setColor(0x4a6b94);
                graphics.fillRect(0, 0, width, height);
                if(!hasBorder)
                {
                    GameCanvas.drawPanel(0, widget.offsetY - 5, width, widget.height + 10, 19);
                    graphics.setClip(0, 0, width, height);
                    TextRenderer.drawText(3, messages[37], width / 2, 10, 17);
                }
            } else
            {
                Renderer graphics = Platform.getRenderer();
                graphics.setClip(0, 0, width, height);
                if(sprites[0] == null)
                {
                    graphics.setColor(0x4a6b94);
                    graphics.fillRect(0, 0, width, height);
                } else
                {
                    graphics.drawImage(sprites[0], 0, 0, 20);
                }
            }
            // Bordered panels get a box grown by 13 pixels on each side horizontally and 13 above;
            // e.g. a 100-wide panel on a 240-wide screen gives x = 70 - 10 = 60 and a box width of
            // 120.
            int y = widget.offsetY - 3 - 10;
            int panelHeight = widget.maxHeight + 6 + 20;
            int x = (width - widget.width) / 2 - 3 - 7;
            int panelWidth = widget.width + 6 + 14;
            if(hasBorder)
            {
                GameCanvas.drawPanel(x, y, panelWidth, panelHeight, 19);
            }
        }
    }

    protected final void paintWidget(TextPanel widget)
    {
        paintCount++;
        if(widget == null)
        {
            return;
        }
        Platform.getRenderer().setClip(0, 0, width, height);
        super.paintWidget(widget);
        if(demoMode)
        {
            TextRenderer.drawText(0, "DEMO", width - 2, 0, 24);
        }
    }

    /**
     * Builds the records text for every level. A level with a positive score lists either its
     * variant percentages or its level reached and time; otherwise it shows labels[58]. The reset
     * command is offered only when some score is above zero.
     */
    private TextPanel createStatsScreen()
    {
        TextPanel statsPanel = createMessageWidget();
        statsPanel.style |= 0x20200;
        statsPanel.rightCommand = backCommand;
        statsPanel.anchor = 17;
        statsPanel.offsetX = width / 2;
        Node title = new Node(1, messages[32]);
        title.style = 1;
        statsPanel.addItem(title);
        String text = "";
        boolean hasClearedLevel = false;
        for(int i = 0; i < levelData.length; i++)
        {
            // The low 23 bits hold the score; bits 23 and up hold the level reached, read below by
            // shifting right 23.
            int score = levelData[i][3] & 0x7fffff;
            text += "#5" + labels[levelData[i][1]] + "#2";
            if(score > 0)
            {
                hasClearedLevel = true;
                if(levelData[i][0] == 10)
                {
                    for(int variant = 0; variant < 2; variant++)
                    {
                        // For kind-10 levels the low byte is variant 0 and the next byte variant
                        // 1; e.g. a score of 0x3250 gives 80% and 50%. A zero byte is not listed.
                        int percentage = (score >> (variant << 3)) & 0xff;
                        if(percentage > 0)
                        {
                            text += "\n    " + labels[variant + 24];
                            text += ": " + percentage + "%";
                        }
                    }

                } else
                {
                    int levelReached = levelData[i][3] >> 23;
                    text += ":\n ";
                    text += labels[119];
                    text += ": " + levelReached;
                    text += "\n ";
                    text += labels[59];
                    text += ": ";
                    // The score is multiplied by 71 to give milliseconds; e.g. 1000 gives 71000
                    // ms, shown as 01:11. Minutes and seconds are padded to two digits.
                    int minutes = (score * 71) / 60000;
                    text += minutes >= 10 ? "" : "0";
                    text += minutes;
                    text += ":";
                    text += "";
                    int seconds = ((score * 71) % 60000) / 1000;
                    text += seconds >= 10 ? "" : "0";
                    text += seconds;
                }
            } else
            {
                text += ":\n ";
                text += labels[58];
            }
            text += "\n \n";
        }

        if(hasClearedLevel)
        {
            if(resetRecordsItem == null)
            {
                resetRecordsItem = createTextItem(20, messages);
            }
            statsPanel.leftCommand = resetRecordsItem;
        } else
        {
            statsPanel.leftCommand = null;
        }
        statsPanel.appendText(text);
        statsPanel.listener = this;
        statsPanel.layout();
        return statsPanel;
    }

    protected final void paintLoading()
    {
        Renderer graphics = Platform.getRenderer();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        int fontHeight = TextRenderer.fontHeight(3);
        // The label sits 3 font lines plus 25 pixels above the bottom; the bar, drawn only once a
        // total is known, sits two lines below it.
        int y = (height - 20 - fontHeight * 3) - 5;
        TextRenderer.drawText(3, messages[15], 10, y, 20);
        if(loadTotal > 0)
        {
            Dialog.drawProgressBar(10, y + fontHeight * 2, width - 20, 5, 0xffffff, 0xc60092, loadProgress, loadTotal);
        }
    }

    /**
     * Each release step advances the loading bar, repaints it and pauses 71 units of
     * Platform.pause.
     */
    protected final void onRelease()
    {
        loadProgress++;
        showLoading();
        Platform.pause(71);
    }

    /**
     * Wraps labels[22] once, to the width at first call; later calls keep the cached lines.
     */
    public static void initHintLines()
    {
        if(hintLines == null)
        {
            hintLines = TextPanel.wrapText(labels[22], width - 20, 3);
        }
    }

    protected final void onWidgetAction(TextPanel widget, int action)
    {
        super.onWidgetAction(widget, action);
    }

    /**
     * Lists only levels whose column 2 is zero, tagging each row with its levelData index. If none
     * qualify, the panel becomes a plain text page with labels[60] and no start command.
     */
    private TextPanel buildLevelMenu(TextPanel titleWidget)
    {
        TextPanel levelMenu = createMenuPanel();
        levelMenu.style |= 5;
        levelMenu.rightCommand = createWidgetItem(5, titleWidget);
        levelMenu.leftCommand = startGameItem;
        levelMenu.listener = this;
        for(int i = 0; i < levelData.length; i++)
        {
            if(levelData[i][2] != 0)
            {
                continue;
            }
            Node levelItem = createTextItem(labels[levelData[i][1]]);
            levelItem.tag = (byte)i;
            levelMenu.items.addElement(levelItem);
        }

        if(levelMenu.items.size() == 0)
        {
            levelMenu.style = 17;
            levelMenu.appendText(labels[60]);
            levelMenu.leftCommand = null;
        }
        levelMenu.layout();
        return levelMenu;
    }

    protected final GameCanvas createEngine()
    {
        return new GameScreen();
    }

    /**
     * After play ends, helpLines is cleared and the splash sprite reloaded if needed; exit code 4
     * shows the demo message, code 2 the level list, anything else the main menu.
     */
    protected final void stopEngine()
    {
        super.stopEngine();
        helpLines = null;
        if(sprites[0] == null)
        {
            sprites[0] = Platform.loadResourceImage("/splash");
        }
        if(GameCanvas.exitRequested == 4)
        {
            showDemoMessage(cancelCommand);
            return;
        }
        if(GameCanvas.exitRequested == 2)
        {
            TextPanel levelMenu = buildLevelMenu(mainMenu);
            levelMenu.layout();
            setCurrent(levelMenu);
            return;
        } else
        {
            setCurrent(mainMenu);
            return;
        }
    }

    /**
     * Marks a course as in progress when play is in course mode, then saves course state (type 2)
     * in all cases.
     */
    public static void endSession()
    {
        if(playMode == 1 && courseInProgress == 0)
        {
            courseInProgress |= 1;
        }
        GameScreen2.instance.saveState(2);
    }

    /**
     * Shows the demo message for the current language, or a fixed fallback text. With a URL, the
     * dialog gets a link item and becomes linkDialog so onSelect can open the URL; without one it
     * offers only the back item.
     */
    private void showDemoMessage(Node backItem)
    {
        String url = demoUrls[langIndex];
        String reason = demoMessages[langIndex];
        if(reason == null)
        {
            reason = "DEMO DEBUG TEXT";
        }
        if(backItem == null)
        {
            backItem = cancelCommand;
        }
        if(url != null)
        {
            if(linkItem == null)
            {
                linkItem = createTextItem(47, messages);
            }
            linkUrl = url;
            linkDialog = createDialog(reason, linkItem, backItem);
            setCurrent(linkDialog);
            return;
        } else
        {
            setCurrent(createDialog(reason, null, backItem));
            return;
        }
    }

    /**
     * Releases the splash-sequence images and makes sure the title background sprite is loaded.
     */
    protected final void onReady()
    {
        localeSplash = null;
        adImage1 = null;
        adImage2 = null;
        adImage3 = null;
        adImage4 = null;
        adImage5 = null;
        splashBackground = null;
        if(sprites != null && sprites[0] == null)
        {
            sprites[0] = Platform.loadResourceImage("/splash");
        }
    }

    /**
     * Steps the splash sequence and returns true when it is over. Phase 0 loads the first screen,
     * 1 and 2 each last over 4000 ms, 3 shows ad images when any exist and the language code is
     * not "us", and 4 shows demo text for over 10000 ms when labels[131] has more than one
     * character.
     */
    protected final boolean advance()
    {
        int elapsed = (int)Platform.now() - startTime;
        switch(splashPhase)
        {
        case 0: // '\0'
            splashPhase = 1;
            splashBackground = Platform.loadResourceImage("/br0");
            Platform.loadResourceImage("/br1");
            Platform.update();
            startTime = (int)Platform.now();
            return false;

        case 1: // '\001'
            // The language screen is loaded only for a valid langIndex; the phase advances in
            // either case.
            if(elapsed > 4000)
            {
                if(langCodes != null && langIndex >= 0 && langIndex < langCodes.length)
                {
                    splashBackground = null;
                    if(sprites != null)
                    {
                        sprites[0] = Platform.loadResourceImage("/splash");
                    }
                    // Localised images are tried first with the lower-cased language code as
                    // suffix, falling back to the plain name.
                    localeSplash = Platform.loadResourceImage("/st__" + langCodes[langIndex].toLowerCase());
                    if(localeSplash == null)
                    {
                        localeSplash = Platform.loadResourceImage("/st");
                    }
                }
                splashPhase = 2;
                Platform.update();
                startTime = (int)Platform.now();
            }
            return false;

        case 2: // '\002'
            loadProgress++;
            Platform.update();
            if(elapsed > 4000)
            {
                adImage1 = Platform.loadResourceImage("/ad1__" + langCodes[langIndex].toLowerCase());
                if(adImage1 == null)
                {
                    adImage1 = Platform.loadResourceImage("/ad1");
                }
                adImage2 = Platform.loadResourceImage("/ad2__" + langCodes[langIndex].toLowerCase());
                if(adImage2 == null)
                {
                    adImage2 = Platform.loadResourceImage("/ad2");
                }
                adImage3 = Platform.loadResourceImage("/ad3__" + langCodes[langIndex].toLowerCase());
                if(adImage3 == null)
                {
                    adImage3 = Platform.loadResourceImage("/ad3");
                }
                adImage4 = Platform.loadResourceImage("/ad4__" + langCodes[langIndex].toLowerCase());
                if(adImage4 == null)
                {
                    adImage4 = Platform.loadResourceImage("/ad4");
                }
                adImage5 = Platform.loadResourceImage("/ad5__" + langCodes[langIndex].toLowerCase());
                if(adImage5 == null)
                {
                    adImage5 = Platform.loadResourceImage("/ad5");
                }
                // Skipping phase 3 still checks for demo text, so the two branches below repeat
                // the same test.
                if((adImage1 != null || adImage2 != null || adImage3 != null || adImage4 != null || adImage5 != null) && !langCodes[langIndex].toLowerCase().equals("us"))
                {
                    splashPhase = 3;
                    Platform.update();
                    startTime = (int)Platform.now();
                    return false;
                }
                if(demoMode && labels != null && labels[131] != null && labels[131].length() > 1)
                {
                    helpLines = TextPanel.wrapText(labels[131], width - 14, 3);
                    splashPhase = 4;
                    Platform.update();
                    startTime = (int)Platform.now();
                    return false;
                } else
                {
                    return true;
                }
            } else
            {
                return false;
            }

        case 3: // '\003'
            loadProgress++;
            Platform.update();
            if(elapsed > 4000)
            {
                if(demoMode && labels != null && labels[131] != null && labels[131].length() > 1)
                {
                    helpLines = TextPanel.wrapText(labels[131], width - 14, 3);
                    splashPhase = 4;
                    Platform.update();
                    startTime = (int)Platform.now();
                    return false;
                } else
                {
                    return true;
                }
            } else
            {
                return false;
            }

        case 4: // '\004'
            loadProgress++;
            Platform.update();
            if(elapsed > 10000)
            {
                // The wrapped demo text is dropped once shown, since helpLines is reused by
                // stopEngine.
                helpLines = null;
                return true;
            } else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the current splash phase; phase 0 and any unlisted phase draw nothing.
     */
    protected final void paintSplash()
    {
        int x;
        int y;
        Renderer graphics = Platform.getRenderer();
        graphics.setClip(0, 0, width, height);
        switch(splashPhase)
        {
        case 1: // '\001'
            x = width / 2;
            y = height / 2;
            if(splashBackground != null)
            {
                Renderer g2 = Platform.getRenderer();
                g2.setColor(0x24469d);
                g2.setClip(0, 0, width, height);
                g2.fillRect(0, 0, width, height);
                g2.drawImage(splashBackground, x, y, 3);
            }
            break;

        case 2: // '\002'
            if(sprites != null && sprites[0] != null)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(sprites[0], width / 2, 0, 17);
            }
            if(localeSplash != null)
            {
                graphics.drawImage(localeSplash, 50, 155, 20);
            }
            // The bar spans 80% of the width and fills at 20 steps; e.g. width 240 gives 192
            // pixels, and loadProgress 5 fills 48.
            int barWidth = 80 * width / 100;
            int progress = Math.min(barWidth, (barWidth * loadProgress) / 20);
            int centerX = width / 2;
            int barY = height - 4;
            Renderer barGraphics = Platform.getRenderer();
            barGraphics.setClip(0, 0, width, height);
            // The bar is centred with a one-pixel black frame, six rows tall, starting 10 pixels
            // above the bottom.
            int barX = centerX - (barWidth + 2) / 2;
            barY -= 6;
            barGraphics.setColor(0);
            barGraphics.fillRect(barX - 1, barY - 1, barWidth + 2, 6);
            // four one-pixel rows: filled part, then the remainder
            for(int row = 0; row < 4; row++)
            {
                if(progress > 1)
                {
                    barGraphics.setColor(barColors[row]);
                    barGraphics.drawLine(barX, barY, barX + progress - 1, barY);
                }
                if(progress < barWidth)
                {
                    barGraphics.setColor(barBackground[row]);
                    barGraphics.drawLine(barX + progress, barY, barX + barWidth - 1, barY);
                }
                barY++;
            }
            break;

        case 3: // '\003'
            if(adImage1 != null)
            {
                graphics.drawImage(adImage1, 0, 0, 20);
            }
            if(adImage2 != null)
            {
                graphics.drawImage(adImage2, width, height, 40);
            }
            if(adImage3 != null)
            {
                graphics.drawImage(adImage3, 0, height, 36);
            }
            if(adImage4 != null)
            {
                graphics.drawImage(adImage4, width, 0, 24);
            }
            if(adImage5 != null)
            {
                // The fifth ad is left-aligned and centred vertically by its own image height.
                graphics.drawImage(adImage5, 0, height / 2 - adImage5.image.getHeight() / 2, 20);
            }
            break;

        case 4: // '\004'
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            if(sprites != null && sprites[0] != null)
            {
                graphics.drawImage(sprites[0], width / 2, 0, 17);
            }
            if(helpLines != null)
            {
                int fontHeight = TextRenderer.fontHeight(3);
                // Demo text lines start at y 165 and are centred, one font line apart.
                y = 165;
                for(int i = 0; i < helpLines.length; i++)
                {
                    TextRenderer.drawText(3, helpLines[i], width / 2, y, 17);
                    y += fontHeight;
                }

            }
            break;
        }
    }

    /**
     * Clears the slot first, so a missing resource leaves the sprite empty instead of keeping an
     * older image.
     */
    public static void loadImage(String resourceName, int spriteId)
    {
        GameScreen2.sprites[spriteId] = null;
        SafeDataInput in = Platform.openResource(resourceName);
        if(in != null)
        {
            Dialog.loadSprite(in, GameScreen2.sprites, GameScreen2.spriteFlags, spriteId, -1);
            if(in != null)
            {
                in.close();
            }
        }
    }

    public static void clearImage(int spriteId)
    {
        GameScreen2.sprites[spriteId] = null;
    }
}
