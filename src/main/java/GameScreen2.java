/**
 * Runs the application as a state machine that tick() steps through. State 0 checks for saved
 * settings, and state 1 loads languages, the licence check, sprites, fonts and strings, then shows
 * the first menu. State 2 runs menus through the active TextPanel, and state 3 runs the GameCanvas
 * engine each frame. The static phase mirrors state for render() and key dispatch, and also takes
 * the value 4 while showLoading repaints. Subclasses supply the start screen, menu selection,
 * engine creation, saved-state encoding and paint hooks, while static helpers build panels and
 * nodes and hold the shared sprites, messages and flags.
 */
public abstract class GameScreen2 extends Screen {
    public static GameScreen2 instance = null;
    /**
     * Lifecycle step read by tick(): 0 startup, 1 loading, 2 menus, 3 gameplay.
     */
    protected int state = 0;
    /**
     * Mirrors state for the static key-release path and render(); setCurrent drops it from 3 to 2
     * without touching state, and showLoading briefly sets 4.
     */
    private static int phase = 0;
    public static GameCanvas engine;
    public static int width;
    public static int height;
    /**
     * A key pressed outside gameplay is stored here and consumed by the next state-2 tick, so only
     * the latest press before that tick is handled.
     */
    public static int pendingKey;
    /**
     * True when record 0 did not exist at startup; it triggers the language or sound prompt and an
     * initial saveState(0).
     */
    private static boolean noSavedSettings = false;
    public static int langCount = -1;
    /**
     * Stays -1 until saved state sets it; tick() resets any out-of-range value to 0.
     */
    public static int langIndex = -1;
    public static String[] langCodes;
    public static String[] messages;
    public static String portalUrl;
    public static String publisherUrl;
    public static boolean demoMode;
    public static String[] demoMessages;
    public static String[] demoUrls;
    private static boolean mrcEnabled;
    private static String mrcUrl;
    /**
     * Holds the debug code as 4-bit digits, with the first digit entered in the highest nibble
     * used.
     */
    private int keyBuffer;
    private int keyCount;
    private boolean debugMode = false;
    private boolean readingCode;
    /**
     * Set when a code is confirmed in debug mode; the next state-2 or state-3 tick passes the code
     * to onDebugCode and clears the flag.
     */
    private boolean pendingInput;
    private TextPanel activeWidget;
    protected TextPanel mainMenu;
    protected TextPanel pauseMenu;
    /**
     * paused and resumed work as a pair: tick() waits while paused is set and resumed is not, then
     * clears both.
     */
    private boolean resumed;
    private boolean paused;
    /**
     * Incremented by each advance() call during loading.
     */
    static int loadProgress;
    static int loadTotal;
    public static Sprite[] sprites;
    public static byte[] spriteFlags;

    public GameScreen2() {
        instance = this;
        // Flags 5 and 6 start at 1; flag 5 already defaults to 1 in stateBytes.
        setFlag(5, 1);
        setFlag(6, 1);
        // Slot count for sprite data read from the "/l" resource; its count byte plus flag spans
        // must fit in 58.
        sprites = new Sprite[58];
        spriteFlags = new byte[58];
    }

    public final void pause() {
        this.paused = true;
        // Sound stops right away, while the switch to the pause menu waits for tick() after
        // resume.
        SoundPlayer.stop();
        if (engine != null) {
            engine.pause();
        }
    }

    public final void resume() {
        this.resumed = true;
    }

    /**
     * Outside code entry, this routes a key to the engine during gameplay or buffers it for the
     * menu tick. Key 12 opens code entry, and in it keys 1..10 enter digits 0..9.
     */
    public final void handleKey(int key) {
        if (this.readingCode) {
            if (key == 11) {
                // Three presses of key 1 give buffer 0 with count 3, and confirming that toggles
                // debug mode. Any other confirmed code is acted on only when debug mode is already
                // on.
                if (this.keyBuffer == 0 && this.keyCount == 3) {
                    this.debugMode = !this.debugMode;
                } else {
                    this.pendingInput = this.debugMode;
                }
                this.readingCode = false;
                return;
            }
            // A fifth digit or any key outside 1..10 cancels entry silently. For example, keys
            // 3,1,2 give digits 2,0,1 and buffer 0x201 with count 3.
            if (this.keyCount != 4 && key >= 1 && key <= 10) {
                this.keyBuffer = (this.keyBuffer << 4) | (key - 1);
                this.keyCount++;
                return;
            } else {
                this.readingCode = false;
                return;
            }
        } else if (key == 12 && this.activeWidget != this.pauseMenu && this.activeWidget != this.mainMenu) {
            if (this.debugMode || engine == null) {
                this.keyCount = 0;
                this.keyBuffer = 0;
                this.readingCode = true;
                return;
            }
            return;
        } else if (phase == 3) {
            engine.keyPressed(key);
            return;
        } else {
            // Overwrites any key still waiting, so a burst of presses between ticks keeps only the
            // last one.
            pendingKey = key;
            return;
        }
    }

    /**
     * Releases are forwarded only during gameplay; menus ignore them.
     */
    public static void handleKeyRelease(int key) {
        if (phase == 3) {
            engine.keyReleased(key);
        }
    }

    public final void tick() {
        switch (this.state) {
            case 0:
                // A missing record 0 marks a first run.
                noSavedSettings = Platform.loadRecord(0) == null;
                this.state = 1;
                phase = 1;
                return;
            case 1:
                if (!noSavedSettings) {
                    loadState(0);
                }
                SafeDataInput langReader;
                int askLanguage;
                // "/lang" lists language codes followed by key/value settings. Without it, no
                // languages are set and loadLocalizedStrings falls back to "/l18n".
                if ((langReader = Platform.openResource("/lang")) == null) {
                    langCount = 0;
                    langCodes = null;
                    askLanguage = 0;
                } else {
                    langCodes = Dialog.readStringArray(langReader);
                    langCount = 0;
                    // Compacts the code list in place, keeping only codes whose "/l18n__" file
                    // opens. For example, {en, fr, de} with fr missing becomes {en, de} and
                    // langCount 2.
                    for (int li = 0; li < langCodes.length; li++) {
                        SafeDataInput pathReader;
                        if ((pathReader = Platform.openResource("/l18n__".concat(langCodes[li]))) == null) {
                            langCodes[li] = null;
                        } else {
                            langCodes[langCount] = langCodes[li];
                            if (pathReader != null) {
                                pathReader.close();
                            }
                            langCount++;
                        }
                    }
                    String[] codes = new String[langCount];
                    Platform.copyArray(langCodes, 0, codes, 0, langCount);
                    langCodes = codes;
                    demoUrls = new String[langCount];
                    demoMessages = new String[langCount];
                    // Reads pairs until the stream reports an error. The "demo" key has no value,
                    // so it must not read one, or the pairing would shift.
                    while (!langReader.hasError()) {
                        String key = langReader.readUTF();
                        if ("demo".equals(key)) {
                            demoMode = true;
                            continue;
                        }
                        String value = langReader.readUTF();
                        int keyLength = key.length();
                        if ("portalURL".equals(key)) {
                            portalUrl = resolveUrl(value);
                        }
                        if ("disneyURL".equals(key)) {
                            publisherUrl = resolveUrl(value);
                        }
                        if ("mrcURL".equals(key)) {
                            mrcUrl = resolveUrl(value);
                        }
                        if ("bonusURL".equals(key)) {
                            resolveUrl(value);
                        }
                        if ("communityURL".equals(key)) {
                            resolveUrl(value);
                        }
                        // A per-language key must be exactly the prefix plus a two-character code;
                        // the last two characters are matched against each kept code.
                        if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2) {
                            for (int idx = 0; idx < langCount; idx++) {
                                if (key.startsWith(langCodes[idx], keyLength - 2)) {
                                    demoUrls[idx] = resolveUrl(value);
                                }
                            }
                        }
                        if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2) {
                            for (int idx = 0; idx < langCount; idx++) {
                                if (key.startsWith(langCodes[idx], keyLength - 2)) {
                                    demoMessages[idx] = value;
                                }
                            }
                        }
                    }
                    String demoSetting;
                    // A non-empty DemoMode property overrides the demo key from the file: "ON"
                    // enables demo mode and any other value disables it.
                    if ((demoSetting = Platform.getAppProperty2("DemoMode")) != null && demoSetting.length() > 0) {
                        demoMode = demoSetting.equals("ON");
                    }
                    if (langReader != null) {
                        langReader.close();
                    }
                    // The language menu is offered only when no valid saved index exists and more
                    // than one language remains.
                    if (langIndex < 0 || langIndex >= langCount) {
                        langIndex = 0;
                        askLanguage = langCount > 1 ? 1 : 0;
                    } else {
                        askLanguage = 0;
                    }
                }
                // The licence check runs only when EnableMRC is "ON" and the file supplied an mrc
                // URL; the assignment keeps that combined result in mrcEnabled.
                if (mrcEnabled = "ON".equals(Platform.getAppProperty2("EnableMRC")) && mrcUrl != null) {
                    int licensed = 0;
                    String licenseUrl;
                    SafeDataInput licenseReader;
                    if ((licenseReader = Platform.openDataInput(licenseUrl = mrcUrl + "&subNo=" + Platform.getAppProperty2("CarrierDeviceId"))) != null) {
                        byte[] buf = new byte[10];
                        int count = 0;
                        int spare = 0;
                        byte value;
                        // Reads at most 10 bytes, stopping at a -1 byte. The trimmed text must
                        // equal "valid" to count as licensed.
                        for (; (value = licenseReader.readByte()) != -1 && count < 10; count++) {
                            buf[count] = (byte) value;
                        }
                        String license;
                        if ((license = new String(buf, 0, count)).trim().equals("valid")) {
                            licensed = 1;
                        }
                        if (licenseReader != null) {
                            licenseReader.close();
                        }
                        Platform.showAlert("License: " + license);
                    } else {
                        Platform.showAlert("License: connection failed");
                    }
                    // Without a licence, control goes to Platform.start() and state stays 1.
                    if (licensed == 0) {
                        Platform.start();
                        return;
                    }
                }
                // The advance() calls between steps count loading progress, and loadSprites adds
                // one more call per sprite entry.
                advance();
                loadSprites();
                advance();
                SafeDataInput spriteReader;
                // Reads in file order: image count, tile data, then instance count. The tile data
                // must be read before the second short can be reached.
                if ((spriteReader = Platform.openResource("/spr")) != null) {
                    short imgCount = spriteReader.readShort();

                    Sprite2.initImageTable(imgCount);
                    Sprite2.loadTileData(spriteReader);
                    short instanceCount = spriteReader.readShort();

                    Sprite2.initInstances(instanceCount);
                    if (spriteReader != null) {
                        spriteReader.close();
                    }
                }
                GameCanvas.loadSpriteInstances();
                loadFontTable();
                advance();
                // Strings load after the language index is settled, because the path depends on
                // langCodes[langIndex].
                loadLocalizedStrings();
                advance();
                // The default advance() returns true at once; an override returning false holds
                // loading here, pausing 200 ms per try.
                while (!advance()) {
                    Platform.pause(200);
                }
                onReady();
                // mainMenu must exist before buildSoundPrompt, which uses it as the dialog's
                // target.
                this.mainMenu = createStartScreen();
                if (noSavedSettings) {
                    if (askLanguage != 0) {
                        setCurrent(createLanguageMenu());
                    } else {
                        setCurrent(buildSoundPrompt());
                    }
                } else {
                    setCurrent(buildSoundPrompt());
                }
                onLoaded();
                if (noSavedSettings) {
                    // Writes record 0 so later starts skip the first-run prompts.
                    saveState(0);
                }
                this.state = 2;
                phase = 2;
                // Drops any key pressed during loading.
                pendingKey = 0;
                return;
            case 2:
                if (this.paused) {
                    if (!this.resumed) {
                        return;
                    }
                    // Clears a key pressed while paused, and restarts menu music only if no game
                    // is running in the background.
                    pendingKey = 0;
                    this.paused = false;
                    this.resumed = false;
                    if (engine == null) {
                        SoundPlayer.playKey(Constants.MENU_MUSIC);
                    }
                }
                if (this.pendingInput) {
                    this.pendingInput = false;
                    onDebugCode(this.keyBuffer, this.keyCount);
                }
                int key = pendingKey;
                pendingKey = 0;
                if (key != 0) {
                    forwardKey(this.activeWidget, key);
                    // Handling the key may have started play through startPlay, which changes
                    // state; in that case this tick ends without a menu frame.
                    if (this.state != 2) {
                        return;
                    }
                }
                int startTime = (int) Platform.now();
                Platform.update();
                int remaining;
                // Aims for about 71 ms per menu frame, sleeping only when more than 10 ms remain.
                // For example, a 20 ms update leaves 51, so the sleep is 51 ms.
                if ((remaining = 71 - ((int) Platform.now() - startTime)) > 10) {
                    Platform.pause(Math.min(100, remaining));
                    return;
                }
                return;
            case 3:
                int wasPaused = 0;
                if (this.paused) {
                    if (!this.resumed) {
                        return;
                    }
                    wasPaused = 1;
                    this.paused = false;
                    this.resumed = false;
                }
                boolean suspended = GameCanvas.suspended;
                // A normal frame runs when not just resumed and the canvas is not suspended.
                // updateFrame returning true ends the game and returns to menus.
                if (wasPaused == 0 && !suspended) {
                    if (this.pendingInput) {
                        this.pendingInput = false;
                        onDebugCode(this.keyBuffer, this.keyCount);
                    }
                    if (engine.updateFrame()) {
                        stopEngine();
                        return;
                    }
                    return;
                }
                if (suspended) {
                    engine.pause();
                }
                // After a resume or a suspension, control moves to the pause menu; setCurrent also
                // drops phase to 2. Sound is stopped here only when pause() has not already
                // stopped it.
                this.state = 2;
                this.pauseMenu.layout();
                setCurrent(this.pauseMenu);
                if (wasPaused == 0) {
                    SoundPlayer.stop();
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void onLoaded() {
    }

    protected void paintSplash() {
    }

    protected void onReady() {
    }

    /**
     * Default loading step: counts progress and reports loading complete. Overrides may return
     * false to keep the wait loop in tick() going.
     */
    protected boolean advance() {
        loadProgress++;
        return true;
    }

    /**
     * Lets outside code push a progress step, but only while loading is in state 1.
     */
    public static void tickInit() {
        if (instance != null && instance.state == 1) {
            instance.advance();
        }
    }

    protected static void loadFontTable() {
        if (!TextRenderer.isAvailable()) {
            return;
        }
        SafeDataInput reader;
        if ((reader = Platform.openResource(TextRenderer.resourcePath)) != null) {
            TextRenderer.load(reader);
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * "/l" holds a count byte (0..255), then sprite records, then sound data read by SoundPlayer
     * from the same stream. The sprites must be read fully before that point.
     */
    private void loadSprites() {
        SafeDataInput reader;
        if ((reader = Platform.openResource("/l")) == null) {
            return;
        }
        int count = reader.readByte() & 255;
        int index = 0;
        while (index < count) {
            Dialog.loadSprite(reader, sprites, spriteFlags, index, -1);
            int flag = spriteFlags[index];
            // A flag n above 1 makes the entry span n slots: index jumps by n, and n-1 further
            // records are read through slot 0. Flags of 0 or 1 advance by one slot.
            index += Math.max(1, flag);
            int i = flag;
            while (i > 1) {
                Dialog.loadSprite(reader, sprites, spriteFlags, 0, -1);
                i--;
            }
            advance();
        }
        SoundPlayer.load(reader);
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Re-reads "/spr", skipping the image count, and keeps only sprite types whose index appears
     * in ids. Every record is still loaded so the stream stays aligned.
     */
    protected static void loadSpriteTable(int[] ids) {
        SafeDataInput reader;
        if ((reader = Platform.openResource("/spr")) == null) {
            return;
        }
        reader.readShort();
        Sprite2.loadTileData(reader);
        short count = reader.readShort();
        Sprite2 first = null;
        for (int i = 0; i < count; i++) {
            Sprite2 sprite;
            sprite = new Sprite2();
            sprite.typeId = i;
            sprite.load(reader);
            // Sprites with no sequences all share the first such instance, so later ones are
            // discarded in its favour.
            if (sprite.getSequenceCount() == 0) {
                if (first == null) {
                    first = sprite;
                } else {
                    sprite = first;
                }
            }
            boolean found = false;
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] == i) {
                    found = true;
                    break;
                }
            }
            Sprite2.instances[i] = found ? sprite : null;
        }
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Clears the widget and forces one paint in phase 4 before the engine is created. Sound stops
     * so the game starts silent.
     */
    protected final void startPlay() {
        setCurrent(null);
        showLoading();
        SoundPlayer.stop();
        if ((engine = createEngine()) != null) {
            engine.reset();
            engine.resume();
        }
        this.state = 3;
        phase = 3;
    }

    protected GameCanvas createEngine() {
        return null;
    }

    /**
     * Returns to menus. GameCanvas.shutdown is called only if an engine was running; engine is
     * then cleared and gameType reset before menu music restarts.
     */
    protected void stopEngine() {
        SoundPlayer.stop();
        this.state = 2;
        phase = 2;
        if (engine != null) {
            GameCanvas.shutdown();
        }
        engine = null;
        GameCanvas.gameType = 0;
        SoundPlayer.playKey(Constants.MENU_MUSIC);
    }

    /**
     * Expects engine to be set, unlike startPlay, because it continues an existing game.
     */
    protected final void resumePlay() {
        setCurrent(null);
        engine.resume();
        this.state = 3;
        phase = 3;
    }

    public final void render() {
        Renderer renderer;
        (renderer = Platform.getRenderer()).translate(-renderer.graphics.getTranslateX(), -renderer.graphics.getTranslateY());
        switch (phase) {
            case 1:
                // Screen size is captured only while phase is 1, so panels built later use the
                // splash-time size.
                width = Platform.getScreenWidth();
                height = Platform.getScreenHeight();
                paintSplash();
                break;
            case 2:
                paintWidget(this.activeWidget);
                break;
            case 3:
                engine.refresh();
                break;
            case 4:
                paintLoading();
                break;
        }
        // The debug overlay shows "C", and during code entry a '\f' separator then the digits,
        // highest nibble first. For count 3 and buffer 0x201, shift starts at 8 and yields "201".
        if (this.debugMode) {
            int len = 0;
            char[] buf = Dialog.charBuffer;
            len++;
            buf[0] = 'C';
            if (this.readingCode) {
                len++;
                buf[1] = '\f';
                int shift = (this.keyCount << 2) - 4;
                for (int n = 0; n < this.keyCount; n++) {
                    int digit = (this.keyBuffer >> shift) & 15;
                    buf[len++] = (char) (digit + 48);
                    shift -= 4;
                }
            }
            renderer.setClip(0, 0, width, height);
            renderer.setColor(65280);
            renderer.graphics.setFont(Platform.fonts[0]);
            renderer.graphics.drawChars(buf, 0, len, 0, 12, 0);
        }
    }

    /**
     * Selecting the widget already shown does nothing, so updateLabels is not repeated. Null
     * clears the widget without changing phase.
     */
    public final void setCurrent(TextPanel widget) {
        if (this.activeWidget == widget) {
            return;
        }
        this.activeWidget = null;
        if (widget != null) {
            this.activeWidget = widget;
            // Showing a widget during gameplay switches rendering to it, while state keeps its
            // value.
            if (phase == 3) {
                phase = 2;
            }
            this.activeWidget.updateLabels();
        }
    }

    /**
     * Builds a panel 10 pixels narrower than the screen, placed from x = width/2 and y = 155. Its
     * starting maxHeight equals its computed height, so paintWidget skips the lazy layout.
     */
    public static TextPanel createMenuPanel() {
        int panelHeight = Dialog.computeHeight(155, 30);
        TextPanel panel;
        (panel = new TextPanel(width - 10, panelHeight)).offsetX = width / 2;
        panel.offsetY = 155;
        panel.maxHeight = panel.height;
        panel.anchor = 17;
        panel.style = 32;
        panel.listener = instance;
        return panel;
    }

    /**
     * Each text item starts with flags 0 and focusStyle 1; this variant takes an id plus a label
     * array.
     */
    public static Node createTextItem(int id, String[] labels) {
        Node node;
        (node = new Node(0, id)).flags = 0;
        node.focusStyle = 1;
        node.labels = labels;
        return node;
    }

    public static Node createTextItem(String text) {
        Node node;
        (node = new Node(0, text)).flags = 0;
        node.focusStyle = 1;
        return node;
    }

    /**
     * Type-3 node whose value is the panel to open.
     */
    public static Node createWidgetItem(int id, TextPanel widget) {
        Node node;
        (node = new Node(3, id)).value = widget;
        return node;
    }

    protected static TextPanel createMessageWidget() {
        int panelHeight = Dialog.computeHeight(20, 40);
        TextPanel panel;
        (panel = new TextPanel(width - 40, panelHeight)).style = 264;
        panel.anchor = 20;
        panel.offsetX = 20;
        panel.offsetY = 20;
        return panel;
    }

    /**
     * Adds style bit 16, places the panel at x = width/2 and y = 30, then lays it out after text
     * and commands are set so their sizes count. Either command may be null.
     */
    protected final TextPanel createDialog(String text, Node okNode, Node cancelNode) {
        int panelHeight = Dialog.computeHeight(30, 60);
        TextPanel panel = new TextPanel(width - 50, panelHeight);
        panel.style |= 16;
        panel.offsetX = width >> 1;
        panel.offsetY = 30;
        panel.anchor = 17;
        panel.appendText(text);
        panel.leftCommand = okNode;
        panel.rightCommand = cancelNode;
        panel.layout();
        panel.listener = this;
        return panel;
    }

    /**
     * Uses node id 10 for the back target; createBackDialog differs only in using id 5. Without a
     * widget, the dialog has no second command.
     */
    protected final TextPanel createConfirmDialog(Node node, TextPanel widget, String text) {
        Node noNode = null;
        if (widget != null) {
            noNode = createWidgetItem(10, widget);
        }
        return createDialog(text, node, noNode);
    }

    protected final TextPanel createBackDialog(Node node, TextPanel widget, String text) {
        Node backNode = null;
        if (widget != null) {
            backNode = createWidgetItem(5, widget);
        }
        return createDialog(text, node, backNode);
    }

    /**
     * Index must name a loaded slot; unfilled slots in sprites are null.
     */
    public static final int spriteWidth(int i) {
        return sprites[i].image.getWidth();
    }

    public static final int spriteHeight(int i) {
        return sprites[i].image.getHeight();
    }

    // Appends the message at the given index of the given group from the current language file.
    protected final TextPanel fillMessage(TextPanel widget, int group, int index) {
        // Same path rule as loadLocalizedStrings: "/l18n__" plus the current code, or plain
        // "/l18n" when no languages were found.
        String path = "/l18n";
        if (langCodes != null) {
            path = "/l18n__".concat(langCodes[langIndex]);
        }
        SafeDataInput reader;
        if ((reader = Platform.openResource(path)) == null) {
            return widget;
        }
        // The leading int gives the byte length of the main message block, which is skipped. The
        // short after it is skipped, then each group is a short count followed by that many UTF
        // strings.
        reader.skip(reader.readInt());
        reader.readShort();
        for (int g = 0; g < group; g++) {
            short groupSize = reader.readShort();
            for (int n = 0; n < groupSize; n++) {
                reader.readUTF();
            }
        }
        short lineCount = reader.readShort();
        String text = "";
        // An index beyond the group's size appends an empty string. A missing file returns the
        // widget unchanged, with nothing appended.
        if (index < lineCount) {
            for (int n = 0; n < index; n++) {
                reader.readUTF();
            }
            text = reader.readUTF();
        }
        widget.appendText(text);
        widget.layout();
        if (reader != null) {
            reader.close();
        }
        return widget;
    }

    /**
     * One item per language, using the "/lp__" image when it loads and the code text otherwise.
     * The tag stores the language index as a byte.
     */
    protected TextPanel createLanguageMenu() {
        int panelHeight = Dialog.computeHeight(165, 30);
        TextPanel panel = new TextPanel(width - 50, panelHeight);
        panel.style |= 4640;
        panel.anchor = 17;
        panel.offsetX = width / 2;
        panel.offsetY = 165;
        int maxH = 0;
        for (int idx = 0; idx < langCodes.length; idx++) {
            Sprite sprite;
            Node node;
            if ((sprite = Platform.loadResourceImage("/lp__".concat(langCodes[idx]))) != null) {
                maxH = Math.max(maxH, sprite.image.getHeight());
                node = panel.addItem(new Node(0, sprite));
            } else {
                node = panel.addItem(new Node(0, langCodes[idx]));
            }
            node.tag = (byte) idx;
        }
        Sprite okSprite = Platform.loadResourceImage("/lpok");
        panel.leftCommand = new Node(4, okSprite);
        panel.listener = this;
        panel.layout();
        return panel;
    }

    protected final TextPanel createSoundPrompt() {
        return buildSoundPrompt();
    }

    /**
     * Shows "DEMO" when demoMode is set, the first message of group 3, a blank line, then
     * messages[14] with the version text.
     */
    protected final void showAbout(Node node) {
        TextPanel panel;
        (panel = createMessageWidget()).rightCommand = node;
        if (demoMode) {
            panel.appendText("DEMO");
        }
        fillMessage(panel, 3, 0);
        panel.appendText("");
        panel.appendText(messages[14].concat(": ").concat("1.0.0"));
        setCurrent(panel);
    }

    protected void paintWidget(TextPanel widget) {
        if (widget == null) {
            return;
        }
        // A negative maxHeight asks for a lazy layout, using the panel's current height the first
        // time it is painted.
        if (widget.maxHeight < 0) {
            widget.maxHeight = widget.height;
            widget.layout();
        }
        onBeforePaint(widget);
        Renderer renderer;
        (renderer = Platform.getRenderer()).setClip(0, 0, width, height);
        widget.paint(renderer);
        // Undoes any translation left by the widget's paint.
        renderer.translate(-renderer.graphics.getTranslateX(), -renderer.graphics.getTranslateY());
    }

    protected void onBeforePaint(TextPanel widget) {
    }

    public void drawScrollArrows(boolean canScrollDown, boolean canScrollUp) {
    }

    /**
     * A missing record passes a null writer, so onLoadState overrides must handle null as
     * first-run data.
     */
    public final void loadState(int i) {
        byte[] data = Platform.loadRecord(i);
        ByteWriter writer = null;
        if (data != null) {
            (writer = new ByteWriter()).setBuffer(data, 0, data.length);
        }
        onLoadState(i, writer);
    }

    /**
     * Saves only the bytes written, up to the 1024-byte buffer.
     */
    public final void saveState(int i) {
        ByteWriter writer = new ByteWriter();
        byte[] data = new byte[1024];
        writer.setBuffer(data, 0, data.length);
        onSaveState(i, writer);
        Platform.saveRecord(i, data, writer.position());
    }

    protected void onLoadState(int i, ByteWriter writer) {
    }

    protected void onSaveState(int i, ByteWriter writer) {
    }

    /**
     * Reads the main block, which must hold at least 46 strings because entries 43..45 are
     * overwritten afterwards. It then skips a short and lets subclasses read the rest before the
     * active widget's labels are refreshed.
     */
    protected final void loadLocalizedStrings() {
        String path = "/l18n";
        if (langCodes != null) {
            path = "/l18n__".concat(langCodes[langIndex]);
        }
        SafeDataInput reader;
        if ((reader = Platform.openResource(path)) != null) {
            reader.readInt();
            messages = readStrings(messages, reader);
            messages[43] = "//";
            messages[44] = "////";
            messages[45] = "//////";
            reader.readShort();
            onReadResource(reader);
            if (reader != null) {
                reader.close();
            }
        }
        TextPanel widget;
        if ((widget = this.activeWidget) != null) {
            widget.updateLabels();
        }
    }

    protected void onReadResource(SafeDataInput reader) {
    }

    /**
     * With no target, the new array is returned. Otherwise entries are copied into the existing
     * array, so its length stays the same and a longer source would overflow it.
     */
    public static String[] readStrings(String[] target, SafeDataInput reader) {
        String[] source = Dialog.readStringArray(reader);
        if (target == null) {
            target = source;
        } else {
            for (int i = 0; i < source.length; i++) {
                target[i] = source[i];
            }
        }
        return target;
    }

    protected void forwardKey(TextPanel widget, int key) {
        if (widget == null) {
            return;
        }
        widget.handleKey(key);
    }

    /**
     * Forces one synchronous update with phase 4 so render() calls paintLoading, then restores the
     * previous phase.
     */
    protected static void showLoading() {
        int savedPhase = phase;
        phase = 4;
        Platform.update();
        phase = savedPhase;
    }

    protected void paintLoading() {
    }

    protected void onRelease() {
    }

    protected boolean onDebugCode(int code, int count) {
        return true;
    }

    protected abstract TextPanel createStartScreen();

    protected abstract void onSelect(Node node, TextPanel widget);

    protected void drawItem(TextPanel widget, Node node, int anchor) {
    }

    /**
     * Sets flag 2 to 0, which stops sound. The dialog's yes item (id 9, tag 1) and its back item
     * both lead to mainMenu.
     */
    private TextPanel buildSoundPrompt() {
        TextPanel main = this.mainMenu;
        setFlag(2, 0);
        Node node;
        (node = createWidgetItem(9, main)).tag = 1;
        TextPanel widget = createConfirmDialog(node, main, messages[34]);
        widget.style |= 8192;
        return widget;
    }

    protected final void openUrl(String url) {
        SoundPlayer.stop();
        Platform.openUrl(url);
        // Marking resumed ahead of time means a pause raised while the URL opens does not hold
        // tick() waiting.
        this.resumed = true;
        setCurrent(this.mainMenu);
    }

    /**
     * Values without "jad:" pass through unchanged. "jad:K|S" with a non-blank S returns S +
     * "&url=" + the encoded property K, falling back to the bare property when the result passes
     * 128 characters. A missing property gives null.
     */
    private static String resolveUrl(String url) {
        if (!url.startsWith("jad:")) {
            return url;
        }
        String rest;
        int lastIndexOf;
        if ((lastIndexOf = (rest = url.substring("jad:".length())).lastIndexOf(124)) != -1 && rest.substring(lastIndexOf + 1).trim().length() != 0) {
            String key = rest.substring(0, lastIndexOf);
            String suffix = rest.substring(lastIndexOf + 1);
            String base;
            if ((base = Platform.getAppProperty2(key)) == null) {
                return null;
            }
            String full;
            if ((full = suffix + "&url=" + urlEncode(base)).length() > 128) {
                return base;
            }
            return full;
        }
        String key;
        String suffix;
        // With no '|' or a blank suffix, the result is just the property named by the text before
        // any '|'.
        return suffix = Platform.getAppProperty2(key = lastIndexOf == -1 ? rest : rest.substring(0, lastIndexOf));
    }

    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch;
            // Spaces become '+'; letters, digits, '-', '_' and '.' are kept. Any other character
            // becomes '%' followed by its code in base 16.
            if ((ch = text.charAt(i)) == ' ') {
                buffer.append("+");
            } else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                buffer.append(ch);
            } else if (ch == '-' || ch == '_' || ch == '.') {
                buffer.append(ch);
            } else {
                buffer.append("%");
                buffer.append(Dialog.toRadixString(ch, 16));
            }
        }
        return buffer.toString();
    }

    /**
     * Seven flag bytes indexed by setFlag/getFlag; index 5 starts at 1.
     */
    protected static byte[] stateBytes = new byte[]{0, 0, 0, 0, 0, 1, 0};

    public static void setFlag(int i, int value) {
        byte old = stateBytes[i];
        stateBytes[i] = (byte) value;
        // Flag 2 controls sound. Setting it to 0 stops playback, and raising it from 0 starts menu
        // music only while no engine is running.
        if (i == 2) {
            if (value == 0) {
                SoundPlayer.stop();
                return;
            }
            if (old == 0 && engine == null) {
                SoundPlayer.playKey(Constants.MENU_MUSIC);
            }
        }
    }

    public static final byte getFlag(int i) {
        return stateBytes[i];
    }
}
