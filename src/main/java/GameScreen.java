import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds game state in static fields, so every instance shares one set of values; the static
 * initializer below sets their starting contents.
 */
public final class GameScreen extends BaseCanvas implements TableSource
{
    public static boolean needsRedraw = true;
    /**
     * Starts at 3; enterMenuState moves it to 10.
     */
    private static int menuState = 3;
    private static boolean firstUpdate = true;
    static GameHost host;
    static Actor cursorActor;
    static Actor playerActor;
    static Actor targetActor;
    static Actor bossActor;
    static Object[] resourceCache;
    static int resourceCount;
    public static Session session;
    private static int stateTimer;
    public static int frameCount;
    private static int lastDir;
    private static boolean stateChangePending;
    private static boolean stateEntered;
    private static int anchorIndex;
    private static int purchaseIndex;
    private static boolean suspended;
    public static Layer[] sprites;
    public static Layer[] dynamicSprites;
    private static String currentText;
    private static int menuIndex;
    private static long elapsedTicks;
    private static short[] frameData;
    private static boolean dirty;
    private static int resetCounter;
    private static int fps;
    private static long fpsTime;
    private static PlaybackThread loader;
    private static int loadCounter = 0;
    private static boolean buyRequested;
    private static int nextState;
    private static int nextScreen;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean layoutDirty;
    private static boolean exitRequested;
    private static int[][] codeTable = {{7208961, 673300}, {8914952, 673300}, {11534336, 673300}, {11010048, 673300},
            {6815744, 673300}, {9961472, 673300}, {7340032, 673300}, {7864320, 673300}, {6291456, 673300},
            {8388608, 673300}, {9437184, 673300}, {8919056, 673300}, {8917000, 673300}, {13107200, 673300},
            {8388616, 797713}, {8912896, 673300}, {10485760, 673300}};
    /**
     * A value of -1 means no screen has been shown yet, so the first switch always counts as a
     * change.
     */
    private static int currentScreen = -1;
    /**
     * A value of -1 forces the first cursor position to count as a move.
     */
    private static int lastCursorY = -1;
    private static int lastFocused = -1;
    private static boolean hasSavedState = false;
    private static int[] keyCodes = {2048, 2049, 2050, 2051, 2052, 2053};
    private static int[] extraKeyCodes;
    private static int[] slotRows;
    private static int[] specialCodes;
    private static int[] digitCodes;
    private static int[] digitRows;
    private static int[] itemFlags;
    private static int[] historyBuffer;
    private static int cursorIndex;
    private static int subIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int keysMask;
    private static int animFrame;
    private static boolean inputBlocked;
    private static boolean inGame;
    private static int activeSlot;
    private static int eventCode;
    private static String cheatCode;
    private static int eventArg;
    private static int animTime;
    private static short[][][] tileLayers;
    private static short[][][] tileLayersAlt;
    private static int[] mapVersions;
    private static int cursorSpeed;
    private static int holdDelay;
    private static int repeatDelay;
    private static int fullScale;
    private static int stepCount;
    private static int[] spriteIndex;
    private static char[] charBuffer;
    private static byte[] byteTable;
    private static byte[] flagBytes;
    private static boolean pendingRedraw;
    private static int[] palette;
    private static Image backgroundPanel;
    private static boolean assetsLoaded;
    private static boolean menuInitialized;
    private static int firstLine;
    private static int highlightLine;
    private static int hitFlash;
    private static boolean loaded;
    private static boolean atEnd;
    private static int textLeft;
    private static int textTop;
    private static int textWidth;
    private static String labelOk;
    private static String bodyText;
    private static String statusText;
    private static String hintText;
    private static String messageText;
    private static String detailText;
    private static String footerText;
    public static String prevScreen;
    private static int charIndex;
    private static int animStep;
    private static int menuReady;
    private static boolean active;
    private static int levelNumber;
    private static boolean levelChanged;
    private static String labelBack;
    private static boolean detailOpen;
    private static int flashTime;
    private static boolean dialogDirty;
    private static int pageNumber;
    private static int pageCount;
    private static int pageSize;
    private static boolean resetFlag;
    private static int fadeTimer;
    private static boolean introDone;
    private static boolean finished;
    private static boolean menuDirty;
    public static boolean musicEnabled;
    private static boolean soundPending;
    private static int distance;
    private static byte[] paletteOrder;
    private static byte[] cellOrder;
    private static int pressedKeys;
    static int maxCount;
    private static int cursorRow;
    private static int dragPhase;
    private static int dragDx;
    private static int dragDy;
    private static int scrollX;
    private static int scrollY;
    private static int dragFrames;
    private static boolean hasTarget;
    private static int keysDown;
    private static int heldKeysNow;
    private static boolean inputLocked;
    private static boolean sweeping;
    private static int tapRange;
    static int cursorColumn;
    private static byte[] cellContents;
    private static boolean[] cellRevealed;
    private static byte[] cellMarks;
    private static int[] cellValues;
    private static byte[] cellStates;
    private static byte[] cellFlags;
    private static int[] rowTotals;
    private static int[] columnTotals;
    private static byte[] cellKinds;
    private static short[] cellX;
    private static short[] cellY;
    private static byte[] comboKeys;
    static byte selectedRow;
    static byte selectedColumn;
    private static int comboCount;
    private static boolean comboActive;
    private static boolean comboDone;
    private static int repeatIndex;
    private static boolean unlockedAll;
    private static boolean godMode;
    private static boolean fastMove;
    private static boolean timerPaused;
    private static boolean showRects;
    private static boolean showPhysics;
    private static boolean showFps;
    private static boolean weaponsUnlocked;
    private static String inputText;
    private static String[] menuLabels;
    private static int[] menuValues;
    private static int menuCount;
    private static String menuTitle;
    private static int selectedItem;
    private static int pressedItem;
    private static int menuScroll;
    private static int menuTop;
    private static int menuLeft;
    private static int menuHeight;
    private static int[] menuOffsets;
    private static int[] menuWidths;
    private static Animation menuAnim;
    private static String[] recordNames;
    private static boolean storeOpen;
    public static int storeState;
    private static int storeCursor;
    private static boolean purchasePending;
    public static int itemType;
    public static int packageId;
    private static boolean redeemUnlocked;
    public static int[] availableProfiles;
    private static byte[] smsData;
    private static byte[] profileData;
    private static byte[] unlockData;
    private static byte[] regionData;
    private static Layer[] iconLayers;
    private static int[] itemCodes;
    private static String[] imagePaths;
    private static int loadStep;
    public static int speedLevel;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    public static int worldWidth;
    public static int worldHeight;
    public static int cameraX;
    public static int cameraY;
    private static int cameraSpeed;
    public static int mapColumns;
    public static int mapRows;
    private static int tileCount;
    public static int[] scores;
    private static int[] scoreTargets;
    private static int[] scoreDeltas;
    private static int[] scoreTimers;
    public static int[] displayScores;
    static int spawnX;
    static int spawnY;
    static int exitX;
    static int exitY;
    static boolean exitOpen;
    public static int activeCount;
    public static Actor[] activeActors;
    private static boolean actorsDirty;
    public static final int[] typeToGroup;
    public static final int[] typeToSprite;
    public static final int[] groupToType;
    public static int actorCount;
    public static Actor[] actors;
    public static int effectCount;
    public static Actor[] effects;
    public static int pickupCount;
    public static Actor[] pickups;
    static boolean worldReady;
    public static boolean paused;
    private static int pauseCursor;
    private static int pauseTimer;
    private static int shakeTimer;
    private static int shakeStrength;
    static int killCount;
    private static int comboTimer;
    private static int bonusScore;
    private static int bonusTimer;
    private static int[] eventQueue;
    private static int[] cheatKeys;
    private static String[] cheatNames;
    private static boolean[] cheatToggles;
    private static boolean[] cheatVisible;
    private static int cheatCursor;
    private static boolean cheatMenuOpen;
    private static boolean cheatPrompt;
    private static boolean aborted;
    private static boolean autoAim;
    public static boolean fullscreen;
    public static boolean debugOverlay;
    private static String debugText;
    private static boolean hudVisible;
    private static boolean mapVisible;
    private static boolean helpVisible;
    private static boolean tipVisible;
    private static boolean statsVisible;
    private static int hudRow;
    private static int hudScroll;
    private static int hudRows;
    private static int checkedMask;
    public static int limit;
    private static int lineIndex;
    private static int animCounter;
    private static int idleTicks;
    public static int currentChapter;
    private static int spawnTimer;
    public static int stageIndex;
    public static byte[][][] layers;
    public static short[] layerSizes;
    public static MapData mapData;
    private static int[] frameCounts;
    private static int eventCount;
    private static int eventIndex;
    private static int sideBarWidth;
    private static Image selectBackground;
    public static int bannerTimer;
    public static boolean paintEnabled;
    public static boolean canAfford;
    public static boolean showHud;
    public static boolean showScore;
    public static boolean clearTopBar;
    public static boolean showTimer;
    private static Actor[] actorPool;
    private static int countdown;
    private static Position bufferA;
    private static Position bufferB;
    private static int screenOffset;
    private static int[] slotValues;
    static boolean slotsReady;
    private static int[] rowOffsets;
    private static int stepSize;
    private static boolean moving;
    private static boolean jumping;
    private static int currentValue;
    private static int targetValue;
    private static int extraCount;
    private static boolean inRange;
    private static int accumulator;
    private static boolean atTarget;
    private static int[] levelScores;
    private static int accumRate;
    private static int cooldown;
    private static boolean reachedTarget;
    private static int stopDelay;
    private static boolean pendingStop;
    private static boolean levelSwitched;
    public static boolean gameOver;
    private static boolean introActive;
    private static boolean anyChecked;
    private static boolean autoFire;
    private static boolean delayedSound;
    public static Player currentPlayer;
    private static long lastPlayTime;
    public static Player menuPlayer;
    private static int lastSoundId;
    public static String[] soundNames;
    static ByteArrayInputStream[] soundStreams;
    private static int soundDelay;
    private static int soundRepeat;
    private static int[][] hitBoxes;
    private static int[][] attackBoxes;
    private static int[][] bodyBoxes;
    private static int[][] footBoxes;
    private static int[][] headBoxes;
    private static short[] frameTimes;
    private static byte[] mapBytes;
    private static byte[] spawnBytes;
    public static boolean redrawRequested;
    public static boolean quitRequested;
    static int lastIndex;
    static int lastSlot;
    private static int[] gridOffsets;
    private static int screenState;
    private static int menuCursor;
    private static int columnCursor;
    private static int offsetCursor;
    private static int subCursor;
    private static int selectedWeapon;
    private static int selectedArmor;
    private static int selectedItemSlot;
    private static int selectedBonus;
    private static boolean selectionChanged;
    private static int focusIndex;
    private static int actionDelay;
    private static int tabShown;
    private static boolean tabChanged;
    private static Animation tabAnim;
    private static boolean resumeFlag;
    private static boolean resumePending;
    private static int lastRow;
    private static int rowIndex;
    private static boolean rowChanged;
    private static int lastKey;
    private static int offsetTemp;
    private static int slideOffset;
    private static int slideDir;
    private static int lastMenuPanel;
    private static int[] bonusRows;
    private static int[] penaltyRows;
    private static int[] penaltyTable;
    public static boolean ended;
    private static boolean canSkip;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static boolean hintShown;
    private static boolean warningShown;
    static boolean hasScanner;
    private static byte inputState;
    private static byte inputDirection;
    private static boolean inputHeld;
    private static boolean inputReleased;
    private static int nextId;
    private static int pendingCount;
    static boolean bossReady;
    private static Actor[] itemActors;
    private static int pendingBonus;
    private static int bonusDelay;
    private static int bossIndex;
    private static Actor[] enemyActors;
    private static int enemyCount;
    private static boolean enemiesCleared;
    private static int frameIndex;
    private static int frameTicks;
    private static int frameCounter;
    private static int bonusTicks;
    private static int lastSlotId;
    static int lastSpriteId;
    private static String popupText;
    private static int popupX;
    public static boolean tutorialDone;
    private static Animation titleAnim;
    private static String separator;
    private static int lastLevel;
    private static boolean levelLoaded;
    private static int loadSteps;
    static int loadProgress;
    private static short[] popupIds;
    private static int[] popupTimes;
    private static int popupCount;
    private static int popupLimit;
    private static int popupTimer;
    private static boolean flashOn;
    private static boolean shakeOn;
    private static boolean vibrateOn;
    static int unitSlots;
    private static int maxUnits;
    private static Actor[] units;
    private static int[] unitCosts;

    static {
        int[] keyPair = {2055, 2056};
        extraKeyCodes = new int[]{2057, 2058};
        int[] codePair = {288, 289};
        slotRows = new int[]{74, 76};
        int[] indexPair = {6, 7};
        specialCodes = new int[]{31, 88, 90, 94};
        (new int[1])[0] = 31;
        digitCodes = new int[]{50, 51, 52, 53, 54, 55};
        digitRows = new int[14];
        historyBuffer = new int[20];
        tileLayers = null;
        tileLayersAlt = null;
        mapVersions = null;
        cursorSpeed = 55;
        // Durations are taken as milliseconds only where the caller measures them that way;
        // holdDelay is ten times repeatDelay.
        holdDelay = 500;
        repeatDelay = 50;
        fullScale = 100;
        stepCount = 5;
        // Entries of -1 mark positions with no mapping, and indices 21 and 22 reuse sprites 6 and
        // 3, so lookups must check for -1 before use.
        spriteIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, -1, 9, -1, 11, -1, 13, -1, 15, 16, 17, 18, -1, -1, 6, 3};
        // Fixed 200-character buffer; text written into it must not exceed that length.
        charBuffer = new char[200];
        byteTable = null;
        flagBytes = null;
        int[] sizes = {4, 256, 128, 256, 8, 8};
        int[] weights = {64, 4, 16, 16, 4};
        palette = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255, 255,
                255, 255, 255, 8323072, 8323072, 8343552, 8355584, 5243007, 8323168};
        assetsLoaded = false;
        firstLine = 0;
        highlightLine = 0;
        hitFlash = 0;
        loaded = false;
        atEnd = false;
        labelOk = null;
        bodyText = null;
        statusText = null;
        hintText = null;
        messageText = null;
        detailText = null;
        footerText = null;
        prevScreen = null;
        charIndex = 0;
        animStep = 0;
        menuReady = 0;
        active = false;
        levelNumber = 0;
        detailOpen = false;
        flashTime = 156;
        dialogDirty = false;
        pageNumber = 0;
        pageCount = 0;
        // Ten items per page.
        pageSize = 10;
        resetFlag = false;
        fadeTimer = 0;
        introDone = false;
        finished = false;
        menuDirty = false;
        musicEnabled = false;
        soundPending = false;
        paletteOrder = new byte[]{0, 8, 7, 3, 10, 11, 1, 2, 4, 5, 6, 9};
        cellOrder = new byte[]{0, 7, 1, 8, 3, 9, 2, 14, 21, 15, 22, 16, 23, 17, 28, 35, 29, 36, 30, 37, 31, 4, 11, 5, 12, 6,
                13, 10, 24, 18, 25, 19, 26, 20, 27, 38, 32, 39, 33, 40, 34, 41, 42, 49, 43, 50, 44, 51, 45, 56, 63, 57,
                64, 59, 65, 58, 77, 72, 78, 71, 79, 73, 70, 52, 46, 53, 47, 54, 48, 55, 66, 60, 67, 61, 68, 62, 69, 74,
                81, 75, 82, 76, 83, 80};
        pressedKeys = 0;
        maxCount = 0;
        dragPhase = 0;
        dragDx = 0;
        dragDy = 0;
        scrollX = 0;
        keysDown = 0;
        inputLocked = false;
        sweeping = false;
        tapRange = 3;
        cursorColumn = 0;
        // Grid arrays are sized 84, matching cellOrder, which lists each of the indices 0 to 83
        // once, so a permutation over this grid is implied.
        cellContents = new byte[84];
        cellRevealed = new boolean[84];
        cellMarks = new byte[84];
        cellStates = new byte[84];
        cellFlags = new byte[84];
        comboKeys = new byte[3];
        // A value of -1 in selectedRow and selectedColumn means no cell is selected; both are
        // bytes, so indices must stay under 128.
        selectedRow = -1;
        selectedColumn = -1;
        comboCount = 0;
        repeatIndex = 0;
        unlockedAll = false;
        godMode = false;
        fastMove = false;
        timerPaused = false;
        showRects = false;
        showPhysics = false;
        showFps = false;
        weaponsUnlocked = false;
        // menuLabels and menuValues are parallel and hold up to 8 entries; menuCount must stay at
        // or below 8.
        menuLabels = new String[8];
        menuValues = new int[8];
        // A value of -1 marks no selected or pressed menu item.
        selectedItem = -1;
        pressedItem = -1;
        menuScroll = 0;
        menuWidths = new int[5];
        menuAnim = null;
        // Record names are matched by exact string, so renaming one loses access to any data
        // already stored under the old name.
        recordNames = new String[]{"rmsSMS", "Cm1zY2", "rmsPackageId", "rmsAvailableProfiles", "rmsRedeemUnlocked",
                "rmsItemType", "rmsUnlocked", "rmsMoneySpent", "rmsCurrentRegion", "rmsCurrentCarrier"};
        storeState = 0;
        storeCursor = 0;
        redeemUnlocked = false;
        itemCodes = new int[]{129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129};
        // Thirty paths in pairs; several pairs repeat, so different slots can point at the same
        // resource.
        imagePaths = new String[]{"/9", "/16", "/10", "/17", "/9", "/16", "/9", "/16", "/9", "/16", "/9", "/16", "/9", "/16",
                "/9", "/16", "/13", "/20", "/14", "/21", "/11", "/18", "/12", "/19", "/9", "/16", "/9", "/16", "/8",
                "/15"};
        speedLevel = 1;
        // Four score slots, with targets, deltas, timers and displayed values kept in parallel
        // arrays of the same size.
        scores = new int[4];
        scoreTargets = new int[4];
        scoreDeltas = new int[4];
        scoreTimers = new int[4];
        displayScores = new int[4];
        spawnX = 0;
        spawnY = 0;
        exitX = 0;
        exitY = 0;
        exitOpen = false;
        activeCount = 0;
        // Room for at most 10 active actors at a time; activeCount must not exceed this.
        activeActors = new Actor[10];
        actorsDirty = false;
        // Indexed by type number across 44 entries, with -1 for types that belong to no group; a
        // type beyond this length throws on lookup.
        typeToGroup = new int[]{0, 1, -1, -1, -1, -1, -1, -1, -1, 6, -1, -1, -1, -1, -1, 3, 3, -1, -1, -1, -1, -1, 2, -1, -1,
                6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1};
        int[][] levelTriples = {{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {7, 0, 0}, {7, 1, 1}, {7, 2, 2}, {7, 3, 3},
                {8, 0, 0}, {8, 1, 1}, {8, 2, 2}, {8, 3, 3}};
        (new int[1])[0] = -1;
        int[] emptyTriple = {-1, -1, -1};
        int[] emptyQuad = {-1, -1, -1, -1};
        // Shares the type numbering of typeToGroup but has 45 entries, one more, so the two tables
        // cannot be assumed to have equal bounds.
        typeToSprite = new int[]{0, -1, -1, -1, 4, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 6, -1, -1, 10,
                -1, 9, 11, -1, -1, -1, 14, 16, -1, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // Only group 1 maps back to a type (16); typeToGroup maps types 15 and 16 to group 3, so
        // the two tables are not inverses.
        groupToType = new int[]{-1, 16, -1, -1, -1, -1, -1};
        actorCount = 0;
        // Fixed capacities of 350 actors, 50 effects and 250 pickups; each count field must stay
        // within its array length, or adding an element throws.
        actors = new Actor[350];
        effectCount = 0;
        effects = new Actor[50];
        pickupCount = 0;
        pickups = new Actor[250];
        worldReady = false;
        paused = false;
        eventQueue = new int[20];
        // Six key masks are held here, separate from the 13 cheat names; the two lengths are not
        // tied together.
        cheatKeys = new int[]{524288, 2, 8, 128, 512, 524288};
        // cheatNames, cheatToggles and cheatVisible are parallel arrays of 13 entries, so adding
        // or removing a cheat means editing all three at the same index.
        cheatNames = new String[]{"Fast Move", "invincible", "more credits/cash", "pause time limit", "kill all enemy",
                "unlock all level", "Level Complete", "Show Rect", "Show Phy", "Show Fps", "unLock weapon,# switch",
                "Level Failed", "chapter all stars(used Challenge screen)"};
        cheatToggles = new boolean[]{true, true, false, true, false, false, false, true, true, true, true, false, false};
        cheatVisible = new boolean[]{true, false, false, false, true, false, true, true, true, false, true, true, false};
        debugText = null;
        hudVisible = false;
        mapVisible = false;
        helpVisible = false;
        tipVisible = false;
        statsVisible = false;
        hudRow = 0;
        hudScroll = 0;
        hudRows = 9;
        checkedMask = 0;
        limit = 7;
        lineIndex = 0;
        animCounter = 0;
        currentChapter = 1;
        spawnTimer = 0;
        // Seventeen entries, the same as the number of rows in codeTable.
        frameCounts = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 6, 2};
        int[] costs = {540, 810, 1080};
        int[] seeds = {-1027423550, -1229539658, -2021161081};
        eventCount = 0;
        eventIndex = 0;
        sideBarWidth = 0;
        // Starts at 1 rather than 0, unlike the other timers here.
        bannerTimer = 1;
        paintEnabled = true;
        canAfford = true;
        showHud = true;
        showScore = true;
        clearTopBar = false;
        showTimer = true;
        countdown = 0;
        screenOffset = 0;
        slotValues = new int[8];
        introActive = true;
        anyChecked = false;
        autoFire = false;
        delayedSound = false;
        // A value of -1 marks that nothing has been played yet.
        lastPlayTime = -1L;
        // soundNames and soundStreams both hold 43 slots, indexed together by sound id; a change
        // to one length must match the other.
        soundNames = new String[43];
        soundStreams = new ByteArrayInputStream[43];
        byte[][] frameMap = {{1, 0}, {1, 1}, {2, 2}, {3, 3}, {10, 4}, {11, 4}, {12, 4}, {13, 4}, {9, 5}, {10, 6}, {11, 6},
                {12, 6}, {13, 6}};
        // Read as a delay of 3500 and a repeat of 1 for sound playback.
        soundDelay = 3500;
        soundRepeat = 1;
        mapBytes = new byte[70];
        spawnBytes = new byte[25];
        lastIndex = -1;
        lastSlot = -1;
        gridOffsets = new int[11];
        screenState = 0;
        menuCursor = 0;
        columnCursor = 0;
        offsetCursor = 0;
        subCursor = 0;
        // A value of -1 in each selection field means nothing is chosen yet.
        selectedWeapon = -1;
        selectedArmor = -1;
        selectedItemSlot = -1;
        selectedBonus = -1;
        selectionChanged = false;
        focusIndex = -1;
        actionDelay = 0;
        lastRow = -1;
        rowIndex = -1;
        rowChanged = false;
        offsetTemp = 0;
        slideDir = -1;
        lastMenuPanel = -1;
        ended = false;
        canSkip = true;
        blinkTimer = 0;
        // Both byte fields start at -1, meaning no input state or direction yet.
        inputState = -1;
        inputDirection = -1;
        inputHeld = false;
        inputReleased = false;
        bossReady = false;
        bossIndex = -1;
        enemiesCleared = false;
        frameIndex = 0;
        frameTicks = 0;
        frameCounter = 0;
        bonusTicks = 0;
        lastSlotId = -1;
        lastSpriteId = -1;
        popupText = null;
        popupX = -1;
        tutorialDone = false;
        titleAnim = null;
        // A single space joins text pieces.
        separator = " ";
        lastLevel = -1;
        levelLoaded = false;
        // Popup ids and times are parallel arrays of 30, while popupLimit caps how many are in use
        // at 8.
        popupIds = new short[30];
        popupTimes = new int[30];
        popupLimit = 8;
        unitSlots = 0;
        maxUnits = 5;
        // Array length 5 equals maxUnits; increasing maxUnits without resizing units would index
        // past the end.
        units = new Actor[5];
        int[] thresholds = {200, 50, 20};
        unitCosts = new int[]{45, 30, 35};
    }

    // Switches to menu state 10 and remembers the given direction.
    private static void enterMenuState(int direction) {
        needsRedraw = true;
        menuState = 10;
        resetKeys();
        lastDir = direction;
        // Marks that the state changed, so the next update can run its entry step once.
        stateChangePending = true;
    }
}
