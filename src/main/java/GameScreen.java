import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
/**
 * Holds game state in static fields, so every instance shares one set of values; the static
 * initializer below sets their starting contents.
 */
public final class GameScreen extends BaseCanvas implements TableSource
{
    public static boolean redraw = true;
    /**
     * Starts at 3; enterMenuState moves it to 10.
     */
    private static int repaintFrames = 3;
    private static boolean bloodEnabled = true;
    static Player2 player;
    static Actor selectedSlot;
    static Actor dataTable;
    static Actor activeUnit;
    static Actor overlay;
    static Object[] cachedObjects;
    static int cachedObjectCount;
    public static Dialogue transition;
    private static int currentState;
    public static int state;
    private static int lastDir;
    private static boolean stateChangePending;
    private static boolean stateInitPending;
    private static int stateFrames;
    private static int stateTime;
    private static boolean paused;
    public static Layer[] sprites;
    public static Layer[] dynamicSprites;
    private static String currentText;
    private static int transitionPhase;
    private static long elapsedTicks;
    private static short[] frameData;
    private static boolean dirty;
    private static int fpsFrameCount;
    private static int fps;
    private static long fpsTimestamp;
    private static PlaybackThread worker;
    private static int tickCount = 0;
    private static boolean buyRequested;
    private static int nextState;
    private static int nextScreen;
    private static int stageStep;
    private static int stageLastStep;
    private static boolean stageRunning;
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
    static int[] keyCodes = {2048, 2049, 2050, 2051, 2052, 2053};
    private static int[] extraKeyCodes;
    private static int[] slotRows;
    private static int[] specialCodes;
    private static int[] digitRows;
    private static int[] savedValues;
    private static int[] colOffsets;
    private static int[] listEntries;
    private static int digitCount;
    private static int cursorIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int animFrame;
    private static int exitTimer;
    private static boolean inGame;
    private static boolean dialogPending;
    private static int confirmId;
    private static int eventCode;
    private static String cheatCode;
    private static int eventArg;
    private static int animTime;
    private static short[][][] cellData;
    private static short[][][] spriteModules;
    private static int[] mapVersions;
    private static int cellA;
    private static int cellB;
    private static int transitionSpeed;
    private static int cursorPos;
    private static int cursorMax;
    private static int[] spriteIndex;
    private static char[] charTable;
    private static byte[] byteTable;
    private static byte[] rmsHeader;
    private static boolean hintsEnabled;
    private static int[] palette;
    private static Image logoImage;
    private static boolean initMenu;
    private static int firstLine;
    private static int highlightLine;
    private static int hitFlash;
    private static boolean loaded;
    private static boolean atEnd;
    private static int cursorTimer;
    private static int idleTicks;
    private static int hintTimer;
    private static String labelOk;
    private static String bodyText;
    private static String statusText;
    private static String hintText;
    private static String messageText2;
    private static String detailText;
    private static String footerText;
    public static String statusMessage;
    private static int charIndex;
    private static int animStep;
    private static int musicTimer;
    private static boolean active;
    private static int levelNumber;
    private static boolean urlPending;
    private static String supportUrl;
    private static boolean levelChanged;
    private static int detailsScrollSpeed;
    private static boolean dialogDirty;
    private static int currentPage;
    private static int lastPage;
    private static int pageSize;
    private static boolean resetPending;
    private static int fadeTimer;
    private static boolean soundPromptDone;
    private static boolean finished;
    private static boolean menuDirty;
    public static boolean musicEnabled;
    private static boolean altModeUnlocked;
    static int forcedRedrawFrames;
    private static byte[] chapterIds;
    private static byte[] cellOrder;
    private static int maxCount;
    static int currentChapter;
    private static int screenState;
    private static int slideStepY;
    private static int dragDy;
    private static int scrollDirection;
    private static boolean menuOpen;
    private static int menuCursor;
    private static int menuSlide;
    private static boolean operatorLinkEnabled;
    private static boolean saveOnEnter;
    private static int menuItemCount;
    static int currentLevelType;
    private static byte[] cellState;
    private static boolean[] cellRevealed;
    private static byte[] itemStates;
    private static int[] rowWidths;
    private static byte[] levelUnlocked;
    private static byte[] levelRanks;
    private static int[] mapData;
    private static int[] mapTiles;
    private static byte[] gridBytes;
    private static short[] costs;
    private static short[] defaultSlots;
    private static byte[] checkpointSlots;
    static byte defaultSlot;
    static byte activeLevel;
    private static int bonusTimer;
    static boolean needsRedraw;
    private static boolean autoScroll;
    private static int countB;
    private static boolean iapEnabled;
    private static boolean canBuy;
    private static boolean cancelled;
    private static boolean timerPaused;
    private static boolean showRects;
    private static boolean forceRefresh;
    /** The code's verdict on the purchase screens, read by the shop on their return. */
    private static boolean isHighScore;
    /** Set while the store is busy; apart from the pending purchase (exitRequested2). */
    private static boolean storeBusy;
    private static boolean smsPriced;
    private static boolean hasHelp;
    private static String packDescription;
    private static String[] itemNames;
    private static int[] itemPrices;
    private static int packTier;
    private static String packCurrency;
    private static int networkState;
    private static int lastNetworkState;
    private static int timeoutTicks;
    private static int digitsEntered;
    private static int cursorPosition;
    private static int[] itemKinds;
    private static int[] enteredDigits;
    private static Animation animator;
    private static String[] menuLabels;
    private static boolean pendingExit;
    public static int difficulty;
    static int volume;
    private static boolean vibrationEnabled;
    public static int[] bounds;
    private static byte[] smsData;
    private static byte[] bytesB;
    private static byte[] heightBytes;
    private static byte[] bytesA;
    private static Layer[] chunks;
    private static int[] itemCodes;
    private static String[] descriptions;
    private static int loadTimeout;
    public static int cameraMode;
    private static int dirX;
    private static int dirY;
    private static int anchorX;
    private static int anchorY;
    public static int offsetX;
    public static int cameraOffsetY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int speed;
    public static int viewX;
    public static int viewY;
    private static int idleCount;
    public static int[] hitBoxes;
    private static int[] hitBoxesLarge;
    private static int[] hitBoxesWide;
    private static int[] frameTable;
    public static int[] rowOffsets;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static boolean canSpawn;
    public static int frontCount;
    public static Actor[] actors;
    private static boolean initialized;
    public static final int[] typeToGroup;
    public static final int[] typeToSprite;
    public static final int[] actionCodes;
    public static int actorCount;
    public static Actor[] sortedActors;
    public static int enemyCount;
    public static Actor[] enemies;
    public static int backCount;
    public static Actor[] backSprites;
    static boolean dialogRunning;
    public static boolean hasMark;
    private static int keysPressed;
    private static int keysDown;
    private static int heldKeysNow;
    private static int keysTapped;
    static int fadeTicks;
    private static int keysReleased;
    private static int lastKeys;
    private static int framesSinceKey;
    private static int[] keyTimers;
    private static int[] cheatSequence;
    private static String[] cheatLabels;
    private static boolean[] cheatToggleable;
    private static boolean[] cheatInGameOnly;
    private static int cheatProgress;
    static boolean freeCamera;
    private static boolean showHitboxes;
    private static boolean drawSuspended;
    private static boolean showDebugInfo;
    private static boolean showFps;
    public static boolean invincible;
    public static boolean timeLimitPaused;
    private static String cheatMessage;
    private static boolean cheatMenuOpen;
    private static boolean cheatUnlocked;
    private static boolean helpVisible;
    private static boolean debugOverlay;
    private static boolean levelCompleteCheat;
    private static int cheatCursor;
    private static int cheatScroll;
    private static int cheatVisibleRows;
    private static int cheatFlags;
    public static int limit;
    private static int fadeLevel;
    private static int timerMode;
    private static int powerMax;
    public static int bestScore;
    private static int spawnTimer;
    public static int frameDelta;
    public static byte[][][] layers;
    public static short[] scriptOffsets;
    public static ScriptRunner currentDialog;
    private static int[] indexMap;
    private static int letterboxHeight;
    private static int eventIndex;
    private static int sideBarWidth;
    private static Image background;
    public static int bannerTimer;
    public static boolean redrawAmmo;
    public static boolean redrawCounters;
    public static boolean redrawBars;
    public static boolean redrawSpecialBar;
    public static boolean clearTopBar;
    public static boolean redrawButtons;
    private static Actor[] pool;
    private static int poolCount;
    // Chapters open on the world map (saved at 23); poolCount counts the selection pool.
    private static int unlockedCount;
    private static Position bufferA;
    private static Position bufferB;
    private static int screenOffset;
    private static int[] mapRowIndex;
    static boolean levelWon;
    private static int[] getMapItem;
    private static boolean flagE;
    private static boolean flagF;
    private static int stepSize;
    private static int currentValue;
    private static int targetValue;
    private static boolean inRange;
    private static int extraCount;
    private static boolean atTarget;
    private static int[] coordsY;
    private static int accumulator;
    private static int accumRate;
    private static boolean reachedTarget;
    private static int cooldown;
    public static boolean flagO;
    private static boolean pendingStop;
    private static boolean anyChecked;
    private static boolean autoFire;
    private static boolean delayedSound;
    public static Player currentPlayer;
    private static long lastPlayTime;
    public static Player menuPlayer;
    private static int lastSoundId;
    public static String[] soundNames;
    static ByteArrayInputStream[] soundStreams;
    private static int creditCount;
    private static int medkitCount;
    private static int[][] baseTableC;
    private static int[][] baseTableD;
    private static int[][] bonusTableE;
    private static int[][] statTableF;
    private static int[][] partStats;
    private static short[] groupBonuses;
    private static byte[] storedItems;
    private static byte[] storedUpgrades;
    public static boolean redrawNeeded;
    public static boolean quitRequested;
    static int checkpointChapter;
    static int checkpointScene;
    private static int[] highScores;
    private static int menuState;
    private static int cursorMenu;
    private static int cursorCol;
    private static int cursorOffset;
    private static int cursorSub;
    private static int pendingRaceType;
    private static int pendingRaceClass;
    private static int pendingRaceCourse;
    private static int pendingRaceOption;
    private static boolean exitRequested2;
    private static int introTimer;
    private static int actionDelay;
    private static boolean audioEnabled;
    // the shop's tutorial step: its soft keys and the level it starts
    private static boolean tutorialKeys;
    private static Animation activeDialog;
    private static boolean musicOn;
    private static boolean soundFxOn;
    // the shop's "after a lost life / game over" pair and the purchase screens' code-entry flag
    private static boolean lostLife;
    private static boolean gameOverFlag;
    private static boolean button5Flag;
    private static int lastRow;
    private static int expandedRow;
    private static boolean exitPending;
    private static int lastKey;
    private static int offsetTemp;
    private static int slideOffset;
    private static int partSlot;
    private static int lastRowSel;
    private static int[] bonusTable;
    private static int[] rewardTable;
    private static int[] penaltyTable;
    public static boolean ended;
    private static boolean fireHeld;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static boolean hasMap;
    private static boolean fullShop;
    static boolean hasScanner;
    private static byte inputState;
    private static byte inputPhase;
    private static boolean radarUnlocked;
    private static boolean inputReleased;
    private static int queueCount;
    private static int removedCount;
    static boolean bossReady;
    private static Actor[] itemsA;
    private static int pendingBonus;
    private static int queuedBonus;
    private static int bossIndex;
    private static Actor[] trackedEnemies;
    static int trackedEnemyCount;
    private static boolean checkEnemies;
    private static int activeEnemyCount;
    private static int elapsedTicks2;
    private static int frameCounter2;
    private static int bonusDelay;
    private static int nextWaveTicks;
    static int messageFrames;
    private static String popupText;
    private static int popupX;
    /** The level's clock in ms. */
    private static int levelClock;
    public static boolean tutorialDone;
    private static Animation tutorialAnim;
    private static String messageText;
    private static int cachedLabelId;
    private static boolean levelComplete;
    private static int spawnLimit;
    static int attackCooldown;
    private static short[] popupOffsets;
    private static int[] itemIndex;
    private static int popupCount;
    private static int popupTimer;
    private static int pendingBonus2;
    private static boolean bossSpawned;
    private static boolean active2;
    private static boolean levelTimerEnabled;
    static int frameTicks;
    private static int unitSlots;
    private static Actor[] itemsB;
    private static int[] initData;

    static {
        int[] keyPair = {2055, 2056};
        extraKeyCodes = new int[]{2057, 2058};
        int[] codePair = {288, 289};
        slotRows = new int[]{74, 76};
        int[] indexPair = {6, 7};
        specialCodes = new int[]{31, 88, 90, 94};
        (new int[1])[0] = 31;
        digitRows = new int[]{50, 51, 52, 53, 54, 55};
        savedValues = new int[14];
        listEntries = new int[20];
        cellData = null;
        spriteModules = null;
        mapVersions = null;
        cellA = 55;
        // Durations are taken as milliseconds only where the caller measures them that way;
        // holdDelay is ten times repeatDelay.
        cellB = 500;
        transitionSpeed = 50;
        cursorPos = 100;
        cursorMax = 5;
        // Entries of -1 mark positions with no mapping, and indices 21 and 22 reuse sprites 6 and
        // 3, so lookups must check for -1 before use.
        spriteIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, -1, 9, -1, 11, -1, 13, -1, 15, 16, 17, 18, -1, -1, 6, 3};
        // Fixed 200-character buffer; text written into it must not exceed that length.
        charTable = new char[200];
        byteTable = null;
        rmsHeader = null;
        int[] sizes = {4, 256, 128, 256, 8, 8};
        int[] weights = {64, 4, 16, 16, 4};
        palette = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255, 255,
                255, 255, 255, 8323072, 8323072, 8343552, 8355584, 5243007, 8323168};
        initMenu = false;
        firstLine = 0;
        highlightLine = 0;
        hitFlash = 0;
        loaded = false;
        atEnd = false;
        labelOk = null;
        bodyText = null;
        statusText = null;
        hintText = null;
        messageText2 = null;
        detailText = null;
        footerText = null;
        statusMessage = null;
        charIndex = 0;
        animStep = 0;
        musicTimer = 0;
        active = false;
        levelNumber = 0;
        urlPending = false;
        detailsScrollSpeed = 156;
        dialogDirty = false;
        currentPage = 0;
        lastPage = 0;
        // Ten items per page.
        pageSize = 10;
        resetPending = false;
        fadeTimer = 0;
        soundPromptDone = false;
        finished = false;
        menuDirty = false;
        musicEnabled = false;
        altModeUnlocked = false;
        chapterIds = new byte[]{0, 8, 7, 3, 10, 11, 1, 2, 4, 5, 6, 9};
        cellOrder = new byte[]{0, 7, 1, 8, 3, 9, 2, 14, 21, 15, 22, 16, 23, 17, 28, 35, 29, 36, 30, 37, 31, 4, 11, 5, 12, 6,
                13, 10, 24, 18, 25, 19, 26, 20, 27, 38, 32, 39, 33, 40, 34, 41, 42, 49, 43, 50, 44, 51, 45, 56, 63, 57,
                64, 59, 65, 58, 77, 72, 78, 71, 79, 73, 70, 52, 46, 53, 47, 54, 48, 55, 66, 60, 67, 61, 68, 62, 69, 74,
                81, 75, 82, 76, 83, 80};
        maxCount = 0;
        currentChapter = 0;
        screenState = 0;
        slideStepY = 0;
        dragDy = 0;
        scrollDirection = 0;
        menuCursor = 0;
        operatorLinkEnabled = false;
        saveOnEnter = false;
        menuItemCount = 3;
        currentLevelType = 0;
        // Grid arrays are sized 84, matching cellOrder, which lists each of the indices 0 to 83
        // once, so a permutation over this grid is implied.
        cellState = new byte[84];
        cellRevealed = new boolean[84];
        itemStates = new byte[84];
        levelUnlocked = new byte[84];
        levelRanks = new byte[84];
        checkpointSlots = new byte[3];
        // A value of -1 in selectedRow and selectedColumn means no cell is selected; both are
        // bytes, so indices must stay under 128.
        defaultSlot = -1;
        activeLevel = -1;
        bonusTimer = 0;
        countB = 0;
        iapEnabled = false;
        canBuy = false;
        cancelled = false;
        timerPaused = false;
        showRects = false;
        forceRefresh = false;
        smsPriced = false;
        hasHelp = false;
        // menuLabels and menuValues are parallel and hold up to 8 entries; menuCount must stay at
        // or below 8.
        itemNames = new String[8];
        itemPrices = new int[8];
        // A value of -1 marks no selected or pressed menu item.
        networkState = -1;
        lastNetworkState = -1;
        timeoutTicks = 0;
        enteredDigits = new int[5];
        animator = null;
        // Record names are matched by exact string, so renaming one loses access to any data
        // already stored under the old name.
        menuLabels = new String[]{"rmsSMS", "Cm1zY2", "rmsPackageId", "rmsAvailableProfiles", "rmsRedeemUnlocked",
                "rmsItemType", "rmsUnlocked", "rmsMoneySpent", "rmsCurrentRegion", "rmsCurrentCarrier"};
        difficulty = 0;
        volume = 0;
        vibrationEnabled = false;
        itemCodes = new int[]{129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129, 129};
        // Thirty paths in pairs; several pairs repeat, so different slots can point at the same
        // resource.
        descriptions = new String[]{"/9", "/16", "/10", "/17", "/9", "/16", "/9", "/16", "/9", "/16", "/9", "/16", "/9", "/16",
                "/9", "/16", "/13", "/20", "/14", "/21", "/11", "/18", "/12", "/19", "/9", "/16", "/9", "/16", "/8",
                "/15"};
        cameraMode = 1;
        // Four score slots, with targets, deltas, timers and displayed values kept in parallel
        // arrays of the same size.
        hitBoxes = new int[4];
        hitBoxesLarge = new int[4];
        hitBoxesWide = new int[4];
        frameTable = new int[4];
        rowOffsets = new int[4];
        clipLeft = 0;
        clipTop = 0;
        clipRight = 0;
        clipBottom = 0;
        canSpawn = false;
        frontCount = 0;
        // Room for at most 10 active actors at a time; activeCount must not exceed this.
        actors = new Actor[10];
        initialized = false;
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
        actionCodes = new int[]{-1, 16, -1, -1, -1, -1, -1};
        actorCount = 0;
        // Fixed capacities of 350 actors, 50 effects and 250 pickups; each count field must stay
        // within its array length, or adding an element throws.
        sortedActors = new Actor[350];
        enemyCount = 0;
        enemies = new Actor[50];
        backCount = 0;
        backSprites = new Actor[250];
        dialogRunning = false;
        hasMark = false;
        keyTimers = new int[20];
        // Six key masks are held here, separate from the 13 cheat names; the two lengths are not
        // tied together.
        cheatSequence = new int[]{524288, 2, 8, 128, 512, 524288};
        // cheatNames, cheatToggles and cheatVisible are parallel arrays of 13 entries, so adding
        // or removing a cheat means editing all three at the same index.
        cheatLabels = new String[]{"Fast Move", "invincible", "more credits/cash", "pause time limit", "kill all enemy",
                "unlock all level", "Level Complete", "Show Rect", "Show Phy", "Show Fps", "unLock weapon,# switch",
                "Level Failed", "chapter all stars(used Challenge screen)"};
        cheatToggleable = new boolean[]{true, true, false, true, false, false, false, true, true, true, true, false, false};
        cheatInGameOnly = new boolean[]{true, false, false, false, true, false, true, true, true, false, true, true, false};
        cheatMessage = null;
        cheatMenuOpen = false;
        cheatUnlocked = false;
        helpVisible = false;
        debugOverlay = false;
        levelCompleteCheat = false;
        cheatCursor = 0;
        cheatScroll = 0;
        cheatVisibleRows = 9;
        cheatFlags = 0;
        limit = 7;
        fadeLevel = 0;
        timerMode = 0;
        bestScore = 1;
        spawnTimer = 0;
        // Seventeen entries, the same as the number of rows in codeTable.
        indexMap = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 6, 2};
        int[] costs = {540, 810, 1080};
        int[] seeds = {-1027423550, -1229539658, -2021161081};
        letterboxHeight = 0;
        eventIndex = 0;
        sideBarWidth = 0;
        // Starts at 1 rather than 0, unlike the other timers here.
        bannerTimer = 1;
        redrawAmmo = true;
        redrawCounters = true;
        redrawBars = true;
        redrawSpecialBar = true;
        clearTopBar = false;
        redrawButtons = true;
        poolCount = 0;
        screenOffset = 0;
        mapRowIndex = new int[8];
        pendingStop = true;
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
        creditCount = 3500;
        medkitCount = 1;
        storedItems = new byte[70];
        storedUpgrades = new byte[25];
        checkpointChapter = -1;
        checkpointScene = -1;
        highScores = new int[11];
        menuState = 0;
        cursorMenu = 0;
        cursorCol = 0;
        cursorOffset = 0;
        cursorSub = 0;
        // A value of -1 in each selection field means nothing is chosen yet.
        pendingRaceType = -1;
        pendingRaceClass = -1;
        pendingRaceCourse = -1;
        pendingRaceOption = -1;
        exitRequested2 = false;
        introTimer = -1;
        actionDelay = 0;
        lastRow = -1;
        expandedRow = -1;
        exitPending = false;
        offsetTemp = 0;
        partSlot = -1;
        lastRowSel = -1;
        ended = false;
        fireHeld = true;
        blinkTimer = 0;
        // Both byte fields start at -1, meaning no input state or direction yet.
        inputState = -1;
        inputPhase = -1;
        radarUnlocked = false;
        inputReleased = false;
        bossReady = false;
        bossIndex = -1;
        checkEnemies = false;
        activeEnemyCount = 0;
        elapsedTicks2 = 0;
        frameCounter2 = 0;
        bonusDelay = 0;
        nextWaveTicks = -1;
        messageFrames = -1;
        popupText = null;
        popupX = -1;
        tutorialDone = false;
        tutorialAnim = null;
        // A single space joins text pieces.
        messageText = " ";
        cachedLabelId = -1;
        levelComplete = false;
        // Popup ids and times are parallel arrays of 30, while popupLimit caps how many are in use
        // at 8.
        popupOffsets = new short[30];
        itemIndex = new int[30];
        popupTimer = 8;
        frameTicks = 0;
        unitSlots = 5;
        // Array length 5 equals maxUnits; increasing maxUnits without resizing units would index
        // past the end.
        itemsB = new Actor[5];
        int[] thresholds = {200, 50, 20};
        initData = new int[]{45, 30, 35};
    }

    // Switches to menu state 10 and remembers the given direction.
    private static void enterMenuState(int direction) {
        redraw = true;
        repaintFrames = 10;
        resetKeys();
        lastDir = direction;
        // Marks that the state changed, so the next update can run its entry step once.
        stateChangePending = true;
    }



	/**
	 * On hide, audio is stopped and the flags are set that force a full reload and redraw when the
	 * canvas is shown again.
	 */
	public final void hideNotify() {
		super.hideNotify();
		PlaybackThread.stopPlayer();
		handleStateEvent(5);
		levelChanged = true;
		buyRequested = true;
		loaded = true;
		redraw = true;
		repaintFrames = 3;
	}

	/**
	 * Input latches are reset before the base class is shown, so no key carried over from before
	 * the hide takes effect.
	 */
	public final void showNotify() {
		quitRequested = true;
		redrawNeeded = true;
		lastKey = -1;
		fireHeld = true;
		flagO = true;
		super.showNotify();
		handleStateEvent(4);
		buyRequested = true;
	}

	private static Layer loadLayer(int id, boolean region, boolean prepare) {
		Layer layer = new Layer();
		layer.load(BaseCanvas.readPackData(id), 0);
		// Swap palette colours through the remap table on screen 2
		if (!bloodEnabled && (id == 1 || id == 2 || id == 5) && currentScreen == 2) {
			int[] palette = (int[]) layer.getPalette(0);
			for (int i = 0; i < palette.length; i++) {
				int rgb = palette[i] & 0xFFFFFF;
				int mapped = -1;
				for (int j = 0; j < colorRemap.length; j++) {
					if (rgb == colorRemap[j][0]) {
						mapped = colorRemap[j][1] | 0xFF000000;
						break;
					}
				}
				if (mapped != -1) {
					for (int frame = 0; frame < layer.frameCount; frame++) {
						((int[]) layer.getPalette(frame))[i] = mapped;
					}
				}
			}
		}
		if (region) {
			layer.setRegion(0, 0, -1, -1);
		}
		if (prepare) {
			layer.prepare();
		}
		return layer;
	}

	private static void loadMenuAssets() {
		BaseCanvas.loadResource("/3");
		loadSound(1, false);
		loadSound(4, false);
		loadSound(24, false);
		loadSound(25, false);
		loadSound(26, false);
		BaseCanvas.flushLoad();
	}

	/**
	 * This sets the last step for each mode. stageMode 0 ends after step 37, 1 after step 44 and 2
	 * after step 11. Any other mode keeps the previous stageLastStep.
	 */
	private static void resetStage() {
		exitRequested = false;
		stageRunning = true;
		stageStep = 0;
		charIndex = 0;
		animStep = 0;
		switch (nextState) {
		case 0:
			stageLastStep = 37;
			return;
		case 1:
			stageLastStep = 44;
			return;
		case 2:
			stageLastStep = 11;
		}
	}
	
	/**
	 * This commits only once the running stage has finished. Any pending sound other than 18 is
	 * released here, and tryCommitStage returns true just once per stage.
	 */
	private static boolean tryCommitStage() {
		if (stageRunning && exitRequested) {
			if (nextScreen != 18) {
				enterMenuState(nextScreen);
				nextScreen = -1;
			}
			stageRunning = false;
			return true;
		}
		return false;
	}

	/**
	 * This runs one loading or unloading step per call for the current stageMode: 0 for the
	 * initial load, 1 for entering a level and 2 for returning to the menu. Exceptions are
	 * swallowed, so a failed step is skipped and the sequence still moves on.
	 */
	private static void runStageStep() {
		try {
			if (nextState == 0) {
				// Load
				switch (stageStep) {
				case 26:
					BaseCanvas.loadResource("/4");
					break;
				case 27:
					mapData = (int[])BaseCanvas.readSection(0);
					gridBytes = (byte[])BaseCanvas.readSection(12);
					mapTiles = (int[])BaseCanvas.readSection(1);
					if (musicEnabled) {
						costs = (short[])BaseCanvas.readSection(13);
					} else {
						costs = (short[])BaseCanvas.readSection(6);
					}
					defaultSlots = (short[])BaseCanvas.readSection(7);
					baseTableC = (int[][])BaseCanvas.readSection(9);
					baseTableD = (int[][])BaseCanvas.readSection(10);
					bonusTableE = (int[][])BaseCanvas.readSection(3);
					statTableF = (int[][])BaseCanvas.readSection(4);
					partStats = (int[][])BaseCanvas.readSection(11);
					Actor.cellCosts = (int[][])BaseCanvas.readSection(5);
					if (musicEnabled) {
						coordsY = (int[])BaseCanvas.readSection(14);
					} else {
						coordsY = (int[])BaseCanvas.readSection(15);
					}
					groupBonuses = (short[])BaseCanvas.readSection(8);
					break;
				// This case appears before 26 in the switch, but with stageStep counting up from 0
				// it runs first in mode 0.
				case 13:
					loadSpritesForLevel(0);
					break;
				case 28:
					BaseCanvas.flushLoad();
					loadMenuAssets();
					break;
				case 29:
					BaseCanvas.loadResource("/23");
					loadTable(26, false, false);
					loadTable(28, false, true);
					loadTable(38, false, true);
					break;
				case 30:
					loadTable(2, false, true);
					loadTable(3, false, true);
					loadTable(30, false, true);
					loadTable(29, false, true);
					loadTable(25, false, true);
					break;
				case 31:
					loadTable(33, false, true);
					loadTable(27, false, true);
					loadTable(31, false, true);
					break;
				case 32:
					loadTable(7, false, true);
					loadTable(10, false, true);
					BaseCanvas.flushLoad();
				}
			} else if (nextState == 1) {
				bannerTimer = 1;
				switch (stageStep) {
				case 0:
					spriteModules[26] = null;
					packDescription = null;
					spriteModules[5] = null;
					spriteModules[8] = null;
					releaseMenu();
					resetState();
					if (sprites[13] != null) {
						sprites[13] = null;
					}
					clearTable(26, false);
					clearTable(28, false);
					clearTable(30, false);
					clearTable(29, false);
					clearTable(27, false);
					clearTable(7, false);
					clearTable(10, false);
					clearTable(25, false);
					clearTable(33, false);
					clearTable(10, false);
					BaseCanvas.resetCache();
					break;
				case 3:
					// Each difficulty owns two resource names in descriptions: the even entry is
					// loaded at step 3 and the odd entry at step 9.
					BaseCanvas.loadResource(descriptions[difficulty << 1]);
					currentScreen = 4;
					break;
				case 4:
					loadChunks();
					break;
				case 5:
					BaseCanvas.flushLoad();
					loadTileData();
					break;
				case 9:
					BaseCanvas.loadResource(descriptions[(difficulty << 1) + 1]);
					currentScreen = 5;
					loadScripts();
					break;
				case 10:
					loadLayout();
					break;
				case 11:
					BaseCanvas.flushLoad();
					BaseCanvas.closePack(0);
					BaseCanvas.closePack(3);
					BaseCanvas.loadPack("/" + BaseCanvas.getTextPack(), 1);
					break;
				case 12:
					releaseSoundSet(1);
					int statOne;
					if (player != null) {
						statOne = player.getSelectedSlot();
					} else {
						statOne = statValue(0);
					}
					BaseCanvas.loadResource("/3");
					if (!isDialogOpen()) {
						// Slot values 0-3 and 4-7 choose their own sound sets. Any other slot, or
						// a shown dialog, uses sound 36.
						if (statOne >= 0 && statOne <= 3) {
							loadSound(38, false);
						} else if (statOne >= 4 && statOne <= 7) {
							loadSound(39, false);
						} else {
							loadSound(36, false);
						}
					} else {
						loadSound(36, false);
					}
					// One sound from the 10..14 range is chosen: the level's music, fadeTimer
					// remembers which one so it can be played at the level's start.
					fadeTimer = BaseCanvas.randomRange(10, 14);
					loadSound(fadeTimer, false);
					loadSound(19, false);
					loadSound(20, false);
					loadSound(23, false);
					loadSound(26, false);
					loadSound(14, false);
					loadSound(17, false);
					loadSound(30, false);
					loadSound(41, false);
					loadSound(42, false);
					if (statValue(1) == 0) {
						loadSound(40, false);
					}
					BaseCanvas.flushLoad();
					resetState();
					break;
				case 13:
					currentScreen = 2;
					BaseCanvas.loadResource("/6");
					break;
				case 14:
					int statTwo;
					if (player != null) {
						statOne = player.getSelectedSlot();
					} else {
						statOne = statValue(0);
					}
					statTwo = statValue(1);
					// The slot ranges choose layers 0, 7 or 8. These ranges are the same as those
					// used for the sounds at step 12.
					if (statOne >= 0 && statOne <= 3) {
						dynamicSprites[0] = loadLayer(0, false, false);
					} else if (statOne >= 4 && statOne <= 7) {
						dynamicSprites[0] = loadLayer(7, false, false);
					} else {
						dynamicSprites[0] = loadLayer(8, false, false);
						dynamicSprites[12] = loadLayer(12, true, true);
					}
					dynamicSprites[5] = loadLayer(5, true, true);
					if (statTwo == 1) {
						dynamicSprites[13] = loadLayer(13, true, true);
					}
					applyTextStyle(dynamicSprites[0], 1);
					break;
				case 15:
					dynamicSprites[1] = loadLayer(1, false, false);
					applyTextStyle(dynamicSprites[1], 2);
					if (difficulty != 0 && difficulty != 1 && difficulty != 14) {
						dynamicSprites[2] = loadLayer(2, false, false);
						applyTextStyle(dynamicSprites[2], 2);
					}
					break;
				case 16:
					if (difficulty == 1 || difficulty == 11) {
						dynamicSprites[4] = loadLayer(4, true, true);
					}
					if (difficulty == 8) {
						dynamicSprites[16] = loadLayer(16, true, true);
						dynamicSprites[15] = loadLayer(15, true, true);
					}
					break;
				case 17:
					if (difficulty == 0 || difficulty == 1) {
						dynamicSprites[9] = loadLayer(9, true, true);
					}
					if (difficulty == 0 || difficulty == 9) {
						dynamicSprites[10] = loadLayer(10, true, true);
					}
					break;
				case 18:
					if (difficulty == 0 || difficulty == 14) {
						dynamicSprites[11] = loadLayer(11, true, true);
					}
					if (difficulty == 0 || difficulty == 10) {
						dynamicSprites[14] = loadLayer(14, true, true);
					}
					break;
				case 36:
					BaseCanvas.flushLoad();
					break;
				case 40:
					if (bytesA != null) {
						loadScripts(bytesA);
						sortActors(0);
					}
					break;
				case 41:
					loadLevelTables();
				}
			} else if (nextState == 2) {
				switch (stageStep) {
				case 0:
					releaseAllSounds();
					releaseLevel();
					// This clears the first 50 actor entries and resets the actor count.
					for (int i = 0; i < 50; i++) {
						Actor.entities[i] = null;
						Actor.nodeCount = 0;
					}
					clearGameState(true);
					releaseImages();
					initSlot(1);
					initSlot(2);
					break;
				case 1:
					if (dynamicSprites != null) {
						for (int i = 0; i < 17; i++) {
							// Layers 3 and 6 are skipped, so they survive the return to the menu
							// while the rest are unloaded and disposed.
							if (dynamicSprites[i] != null && i != 3) {
								if (i != 6) {
									dynamicSprites[i].release();
									dynamicSprites[i].dispose();
									dynamicSprites[i] = null;
								}
							}
						}
					}
					break;
				case 2:
					releaseChunks();
					BaseCanvas.resetCache();
					bytesA = null;
					BaseCanvas.closePack(1);
					cellData[5] = null;
					cellData[8] = null;
					break;
				case 3:
					loadSpritesForLevel(7);
					BaseCanvas.loadPack("/" + BaseCanvas.getTextPack(), 0);
					break;
				case 4:
					BaseCanvas.loadPack("/" + BaseCanvas.getTextPack(), 3);
					loadSpritesForLevel(0);
					break;
				case 5:
					BaseCanvas.loadResource("/3");
					loadSound(1, false);
					loadSound(4, false);
					loadSound(24, false);
					loadSound(25, false);
					loadSound(26, false);
					loadSound(19, false);
					BaseCanvas.flushLoad();
					break;
				case 6:
					currentScreen = 1;
					BaseCanvas.loadResource("/5");
					sprites[13] = loadLayer(10, true, true);
					BaseCanvas.flushLoad();
					loadSpritesForLevel(4);
					break;
				case 7:
					BaseCanvas.loadResource("/23");
					loadTable(26, false, false);
					loadTable(28, false, true);
					loadTable(38, false, true);
					break;
				case 8:
					loadTable(30, false, true);
					loadTable(29, false, true);
					loadTable(25, false, true);
					break;
				case 9:
					loadTable(33, false, true);
					loadTable(27, false, true);
					loadTable(31, false, true);
					break;
				case 10:
					loadTable(7, false, true);
					loadTable(10, false, true);
					BaseCanvas.flushLoad();
				}
			}
		} catch (Exception x) {
		}
		// Each call advances one step whether or not the case above did anything. Steps with no
		// case are idle frames. The stage is marked done once stageStep passes stageLastStep,
		// which resetStage sets per mode.
		if (!exitRequested) {
			stageStep++;
			if (stageStep > stageLastStep) {
				exitRequested = true;
			}
		}
	}
	
	private static void stop() {
		BaseCanvas.loadResource("/4");
		mapData = (int[])BaseCanvas.readSection(0);
		if (musicEnabled) {
			coordsY = (int[])BaseCanvas.readSection(14);
		} else {
			coordsY = (int[])BaseCanvas.readSection(15);
		}
		gridBytes = (byte[])BaseCanvas.readSection(12);
		mapTiles = (int[])BaseCanvas.readSection(1);
		if (musicEnabled) {
			costs = (short[])BaseCanvas.readSection(13);
		} else {
			costs = (short[])BaseCanvas.readSection(6);
		}
		statTableF = (int[][])BaseCanvas.readSection(4);
		partStats = (int[][])BaseCanvas.readSection(11);
		BaseCanvas.flushLoad();
	}

	private static void loadScripts(byte[] data) {
		startCountup(16);
		fadeLevel = 32;
		int pos = 0;
		try {
			while (pos < data.length) {
				// Each script record is a length byte followed by that many little-endian shorts,
				// and the first short gives the actor type. For example, bytes 02 05 00 01 00 give
				// the values {5, 1}. A truncated record throws, the exception is caught, and
				// Actor.compact is then skipped.
				int len = data[pos++] & 0xFF;
				short[] values = new short[len];
				for (int j = 0; j < len; j++) {
					values[j] = (short)((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8));
					pos += 2;
				}
				
				Actor loaded = Actor.create(values[0], values);
				// Kind 0 becomes the player and kind 37 becomes selectedSlot. When several match, the
				// last loaded actor wins.
				if (loaded.type == 0) {
					player = (Player2)loaded;
				}
				if (loaded.type == 37) {
					selectedSlot = loaded;
				}
				// The level's enemies are the ones whose defeat its end can wait for.
				if (loaded.type == 1) {
					registerEnemy(loaded.age);
				}
			}
			// The level's start message, which starts the level timer its rating reads.
			applyMessage(1027, -1, 0);
			Actor.refreshLinks();
		} catch (Exception e) {
		}
	}
	
	private static void setPending(int target, int index, boolean flag) {
		lastCursorY = index;
		lastFocused = target;
		hasSavedState = flag;
	}
	
    private static void handleInput() {
		// Softkey labels are redrawn only when something has changed or when a popup or state
		// 18/21 is showing. Negative values pick built-in icons, and any other value is drawn as
		// its key name.
		if (dirty || BaseCanvas.ready || (currentDialog != null && state != 13 && state != 14 && state != 15) || state == 21 || state == 18) {
			if (state == 7 && !operatorLinkEnabled && altModeUnlocked) {
				renderElement(4, 18, 0, 0);
			}
			if (sprites != null && sprites[4] != null) {
				if (lastCursorY != -1) {
					// Here -1 means there is no right label, and -2, -6, -9 and -10 choose
					// particular icon frames. Frames switch to their pressed image while mask
					// 32768 is held or pressed.
					if (lastCursorY == -2) {
						if (sprites != null && sprites[16] != null) {
							renderElement(4, 3, 148, 0);
						}
					} else if (lastCursorY == -6) {
						renderElement(4, (isHeld(32768) || isPressed(32768)) ? 5 : 4, 148, 0);
					} else if (lastCursorY == -9) {
						if (state == 7 && transition != null) {
							renderElement(27, 80, 148, 0);
						} else {
							renderElement(4, (isHeld(32768) || isPressed(32768)) ? 13 : 12, 148, 0);
						}
					} else if (lastCursorY == -10) {
						renderElement(4, (isHeld(32768) || isPressed(32768)) ? 15 : 14, 148, 0);
					} else {
						drawTextAligned(BaseCanvas.getText(lastCursorY).toUpperCase(), 4, 1, 0);
					}
				}
				// When a popup is active in state 18, the left position shows the popup's own icon
				// in place of lastFocused.
				if (lastFocused != -1 || (currentDialog != null && currentDialog.active && state == 18)) {
					if (currentDialog == null || !currentDialog.active || state != 18) {
						if (lastFocused == -8) {
							renderElement(4, (isHeld(65536) || isPressed(65536)) ? 7 : 6, 0, 0);
						} else if (lastFocused == -11) {
							if (state == 7 && transition != null) {
								renderElement(27, 81, -148, 0);
							} else {
								renderElement(4, (isHeld(65536) || isPressed(65536)) ? 17 : 16, -148, 0);
							}
						} else if (lastFocused == -7) {
							renderElement(4, (isHeld(65536) || isPressed(65536)) ? 9 : 8, -148, 0);
						} else {
							drawTextAligned(BaseCanvas.getText(lastFocused).toUpperCase(), 4, 2, 0);
						}
					} else {
						if (state == 18) {
							renderElement(4, (isHeld(32768) || isPressed(32768)) ? 20 : 19, -148, 0);
						}
					}
				}
			}
        }
    }
    
    private static void setListAt(int index, int[] list, int idx) {
    	colOffsets = list;
    	itemCount = list.length;
		for (int i = 0; i < itemCount; i++) {
			listEntries[i] = list[i];
		}
		resetListCursor(index, idx);
	}
    
    private static void setList(int index, int[] list) {
		colOffsets = list;
    	itemCount = list.length;
		digitCount = 49;
		for (int i = 0; i < itemCount; i++) {
			listEntries[i] = list[i];
		}
		resetListCursor(-1, 6);
	}
    
    private static void resetListCursor(int index, int idx) {
    	scrollOffset = 0;
    	animFrame = idx;
    	// A negative index starts the cursor at 0. Otherwise the cursor position saved in heldKeys
    	// is restored, and it is reset to 0 if it lies past the last item.
    	cursorIndex = (index < 0 ? 0 : savedValues[index]);
		if (cursorIndex >= itemCount) {
			cursorIndex = 0;
		}
		// The list is scrolled so the cursor sits on the last visible row. For example, with
		// animFrame = 6 and cursorIndex = 8, scrollOffset becomes 3.
		if (cursorIndex > animFrame - 1) {
			scrollOffset = cursorIndex - (animFrame - 1);
		}
	}
    
    /**
     * A matching entry gets its high bit set so the cursor skips it. With remove set, every later
     * entry shifts down by one and itemCount shrinks. The shift reads listEntries[i + 1], so
     * listEntries needs one slot beyond itemCount.
     */
    private static void markListItem(int value, boolean remove) {
		int shift = 0;
		for (int i = 0; i < itemCount; i++) {
			if (listEntries[i] == value) {
				listEntries[i] |= 0x80000000;
				if (remove) {
					shift = 1;
				}
			}
			if (shift != 0) {
				listEntries[i] = listEntries[i + 1];
			}
		}
		if (shift != 0) {
			itemCount--;
			if (cursorIndex >= itemCount) {
				cursorIndex = 0;
			}
			if (cursorIndex > animFrame - 1) {
				scrollOffset = cursorIndex - (animFrame - 1);
			}
		}
	}
    
    private static void moveListCursor(boolean up, boolean down) {
		// Items flagged with the high bit are skipped
		int set1 = 8256, set2 = 4112;
		if (down) {
			set1 = 2304; set2 = 1028;
		}
		boolean uped = isPressed(set2);
		if (uped) {
			playSound(26);
			do {
				if (--cursorIndex < scrollOffset) {
					scrollOffset--;
				}
				if (cursorIndex < 0) {
					cursorIndex = itemCount - 1;
					// When the cursor wraps to the last entry, the list scrolls to show the final
					// page, with a floor of 0 for lists shorter than the window.
					scrollOffset = (0 > itemCount - animFrame ? 0 : itemCount - animFrame);
				}
			} while ((listEntries[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
			dirty = true;
		}
		if (isPressed(set1)) {
			playSound(26);
			do {
				if (++cursorIndex > scrollOffset + animFrame - 1) {
					scrollOffset++;
				}
				if (cursorIndex == itemCount) {
					cursorIndex = 0;
					scrollOffset = 0;
				}
			} while ((listEntries[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
			dirty = true;
		}
	}
    
    private static void setActiveText(int code, int value) {
		// Codes 2068 and 2070 set the text without the cue sound. Apart from that, this matches
		// setActiveTextQuiet.
		if (code != 2068 && code != 2070) {
			playSound(24);
		}
		confirmId = 1;
		eventCode = code;
		cheatCode = BaseCanvas.getText(code);
		eventArg = value;
		currentText = sprites[4].measure(cheatCode, 126);
		sprites[4].setText(currentText);
		dirty = true;
	}
    
    private static void setActiveTextQuiet(int code, int value) {
		confirmId = 1;
		eventCode = code;
		cheatCode = BaseCanvas.getText(code);
		eventArg = value;
		currentText = sprites[4].measure(cheatCode, 126);
		sprites[4].setText(currentText);
		dirty = true;
	}
    
    private static void clearTable(int resource, boolean navCheck) {
		// This returns early only when both arrays are null. If just one is null, the later
		// indexing dereferences it.
		if (cellData == null && spriteModules == null) {
			return;
		}
		// When navCheck is true, the altCellData copy stays in place and only cellData is cleared.
		if (!navCheck && cellData[resource] != null) {
			for (int i = 0; i < cellData[resource].length; i++) {
				cellData[resource][i] = null;
			}
			cellData[resource] = null;
		}
		if (spriteModules[resource] != null) {
			for (int i = 0; i < spriteModules[resource].length; i++) {
				spriteModules[resource][i] = null;
			}
			spriteModules[resource] = null;
		}
	}

	private static void loadTable(int i, boolean flag, boolean flag1) {
		// A table already present in altCellData is not read again. Its rows are refreshed from
		// cellData only while cellData still holds them.
		if (cellData[i] != null) {
			if (spriteModules[i] != null) {
				copyTable(i);
			}
			return;
		}
		if (flag) {
			BaseCanvas.loadResource("/23");
		}
		byte[] raw = BaseCanvas.readPackData(i);
		int count = 0;
		// Each record is an 8-byte header followed by a count of shorts plus one more short; the
		// count is the short at header offset 8. For example, a count of 3 adds (3+1)<<1 = 8
		// bytes, so that record spans 16 bytes.
		for (int j = 0; j < raw.length;) {
			count++;
			j += 8;
			j += BaseCanvas.readShort(raw, j) + 1 << 1;
		}
		int pos = 0;
		cellData[i] = new short[count][];
		spriteModules[i] = new short[count][];
		for (int j = 0; j < count; j++) {
			// The row length is 5 plus the short at offset 8 of the record, so every row holds at
			// least 5 values.
			int len = 5 + BaseCanvas.readShort(raw, pos + 8);
			spriteModules[i][j] = new short[len];
			cellData[i][j] = new short[len];
			short[] values = spriteModules[i][j];
			for (int k = 0; k < len; k++) {
				values[k] = BaseCanvas.readShort(raw, pos);
				pos += 2;
			}
			int fixed;
            // For kind-1 rows whose value 7 is non-negative, a -3 or -2 marker in slot 6 becomes
            // bit 0x400 or 0x200 of slot 7, and slot 6 is then zeroed. For example, slot 6 = -2
            // with slot 7 = 5 becomes slot 6 = 0 and slot 7 = 0x205.
            if (values[0] == 1 && (fixed = values[7]) >= 0) {
                switch (values[6]) {
                    case -3: fixed = fixed | 0x400; break;
                    case -2: fixed = fixed | 0x200; break;
                }
				values[6] = 0;
				values[7] = (short) fixed;
			}
		}
		// The loaded rows are mirrored into altCellData. With flag1 set, only cellData is then
		// dropped, because navCheck=true keeps the altCellData copy.
		copyTable(i);
		if (flag1) {
			clearTable(i, true);
		}
		if (flag) {
			BaseCanvas.flushLoad();
		}
	}

	private static void copyTable(int tableId) {
		for (int i = spriteModules[tableId].length - 1; i >= 0; i--) {
			// Each row copies 5 + row[4] values. This matches the length given to the row in
			// loadTable, so row[4] must still hold that count.
			for (int j = 5 + spriteModules[tableId][i][4] - 1; j >= 0; j--) {
				cellData[tableId][i][j] = spriteModules[tableId][i][j];
			}
		}
	}

	static short getTableValue(int resource, int row, int column) {
		return cellData[resource][row][column];
	}

	private static void setTableValue(int resource, int row, int column, int value) {
		cellData[resource][row][column] = (short) value;
	}




  static void advanceFrame(int version)
  {
    // each table is advanced at most once per anchor value
    if (mapVersions[version] == stateFrames)
    {
      return;
    }

    mapVersions[version] = stateFrames;
    for (int n = 0; n < cellData[version].length; n++) {
      short[] data = cellData[version][n];
      // Only type 1 cells are animated; other cell types keep their timer in column 13 unchanged.
      if (data[0] != 1)
      {
        continue;
      }

      Layer layer;
      short s2 = data[5];
      // Sprite ids above 19 go through spriteIndex into dynamicSprites; ids 0 to 19 index sprites
      // directly.
      if (s2 > 19) {
        // In state 4 dynamicSprites may not be loaded yet, so such cells are skipped rather than
        // dereferenced.
        if ((state == 4) && (dynamicSprites == null)) {
          continue;
        }
        layer = dynamicSprites[spriteIndex[s2]];
      }
      else
      {
        layer = sprites[s2];
      }

      short frame = data[6];
      short anim = data[7];
      // A negative animation id marks a static frame, which has no timer to advance.
      if ((anim < 0) || (layer == null)) {
        continue;
      }

      int elapsed = data[13] + BaseCanvas.frameTime;

      // Bits 0x600 flag the animation as play-once; the remaining bits are the real animation id.
      if ((anim & 0x600) != 0) {
        // play-once animation: stops on its last frame and marks itself finished
        int animId = anim & ~0x600;
        int frameCount = layer.getFrameCount(animId);
        // Clamping to 1 keeps the modulo below from dividing by zero on an empty animation.
        if (frameCount == 0) {
          frameCount = 1;
        }
        if (frame < frameCount - 1) {
          // cellA scales every frame duration, so raising it slows all table animations alike.
          int duration = layer.getFrameDuration(animId, frame) * cellA;
          if (elapsed >= duration)
          {
            elapsed = 0;
            // A zero duration would otherwise advance the frame every tick; such frames stay put.
            if (duration != 0)
              data[6] = ((short)((frame + 1) % frameCount));
          }
        }
        else {
          // Column 12 latches the finished state; renderElement then stops drawing it when bit
          // 0x400 is set.
          data[12] = 1;
        }
      }
      else {
        int frameCount = layer.getFrameCount(anim);
        if (frameCount == 0) {
          frameCount = 1;
        }
        int duration = layer.getFrameDuration(anim, frame) * cellA;
        if (elapsed >= duration) {
          elapsed = 0;
          if (duration != 0) {
            data[6] = ((short)((frame + 1) % frameCount));
          }
        }
      }

      // Elapsed time is written back as a short, so a duration above 32767 ticks wraps negative.
      data[13] = ((short)elapsed);
    }
  }

  private static void runTriggers(int version)
  {
    for (int n = 0; n < cellData[version].length; n++)
      switch (cellData[version][n][0])
      {
      case 1:
        // Column 10 on type 1 cells and column 11 on type 4 cells act as draw-enabled flags.
        if (cellData[version][n][10] == 0) break;
        renderElement(version, n, 0, 0);
        break;
      case 4:
        if (cellData[version][n][11] == 0) break;
        drawSprite(version, n, 0, 0, -1, -1);
        break;
      default:
        break;
      }
  }

  static Animation buildRootNode()
  {
    return buildNode(10, 3, true);
  }

  static Animation buildNode(int version, int idx, boolean isRoot)
  {
    Layer layer = null;
    short v_ = getTableValue(10, idx, 5);
    if (v_ > 19)
      layer = dynamicSprites[spriteIndex[v_]];
    else {
      layer = sprites[v_];
    }
    if (layer == null) {
      return null;
    }

    Animation animation = new Animation();
    animation.setLayer(layer);

    boolean cycling = false;
    if (isRoot) {
      short indices = cellData[10][idx][7];
      // Only the root can loop, and only when it has an animation without the play-once bits.
      cycling = (indices != -1) && ((indices & 0x600) == 0);
    }

    short spriteId = getTableValue(10, idx, 5);
    short rawAnim = cellData[10][idx][7];
    int animId = rawAnim == -1 ? -1 : rawAnim & ~0x600;
    Layer animLayer;
    if (spriteId > 19) {
      animLayer = dynamicSprites[spriteIndex[spriteId]];
    }
    else
    {
      animLayer = sprites[spriteId];
    }
    if (animLayer != null) {
      animation.setLayer(animLayer);
      // -1 passed to setAnimation loops the animation; 1 plays it once.
      animation.setAnimation(animId, cycling ? -1 : 1);
    }

    if (getTableValue(10, idx, 9) == 1) {
      animation.setMode(getTableValue(10, idx, 8));
    }

    animation.setPosition(getTableValue(10, idx, 2), getTableValue(10, idx, 3));

    return animation;
  }

  private static void drawElement(int version, int idx)
  {
    renderElement(version, idx, 0, 0);
  }

  static void paintElement(int version, int idx, int offsetX, int offsetY) {
    renderElement(version, idx, offsetX, offsetY);
  }

  private static void renderElement(int version, int idx, int offsetX, int offsetY) {
    Graphics g = BaseCanvas.graphics;

    int extX = offsetX;
    int extY = offsetY;

    short[] data = cellData[version][idx];
    short v_2 = data[5];
    short spriteFrame = data[6];
    short v_3 = data[7];
    short delay = data[14];
    short moveX = data[15];
    short moveY = data[16];
    short transform = data[17];

    Layer layer = null;
    if (v_2 > 19) {
      layer = dynamicSprites[spriteIndex[v_2]];
    }
    else {
      layer = sprites[v_2];
    }

    short alphaVal = data[18];

    if (layer == null) {
      return;
    }

    // slide the element in or out while a screen transition runs
    if (((transitionPhase == -1) || (transitionPhase == 1)) && (elapsedTicks < cellB))
    {
      // The element's own delay pushes its start later, so elements with different delays arrive
      // one after another; a negative result selects the outgoing branch below.
      int remaining = cellB - cursorPos - (int)elapsedTicks - delay;
      // cursorMax is a percentage scale: a moveX of 40 with cursorMax 50 starts the element 20
      // pixels to the left.
      int startX = -(moveX * cursorMax) / 100;
      int startY = -(moveY * cursorMax) / 100;

      int step = remaining * transitionSpeed / 1000;
      if (step >= 0)
      {
        int steps = (cellB - cursorPos) * transitionSpeed / 1000;
        int total = 0; int passed = 0;

        // Ease-in weights: total sums 1..steps and passed sums the entries at or past the current
        // step, so the offset shrinks quadratically. With steps 4 and step 3, total is 10, passed
        // is 7 and the element sits 3/10 of the way from its start offset.
        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= step)
            passed += n;
        }
        // total is zero when steps is zero, meaning the transition span times transitionSpeed falls
        // under 1000; the element then sits at its start offset.
        extX += startX + (total == 0 ? 0 : moveX * (total - passed) / total);
        extY += startY + (total == 0 ? 0 : moveY * (total - passed) / total);
      }
      else {
        int steps = cursorPos * transitionSpeed / 1000;
        int total = 0; int passed = 0;

        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= -step) {
            passed += n;
          }
        }
        // Outgoing side: passed grows as the step moves further below zero, so the element drifts
        // toward its start offset, where a zero total leaves it.
        extX += total == 0 ? startX : startX * passed / total;
        extY += total == 0 ? startY : startY * passed / total;
      }
    }

    int savedColor = layer.getColor();
    boolean colorReplaced = false;

    // Column 9 equal to 1 means column 8 holds a color override for this element.
    if (data[9] == 1) {
      // While the override is active, bit 0x4000 is cleared; it is restored after drawing so the
      // shared layer keeps its flags.
      if (((layer.flags & 0x4000) != 0) && (data[8] > 0)) {
        colorReplaced = true;
        setFlagged(layer, false);
      }
      layer.setPalette(data[8]);
    }

    // A static frame is drawn only when column 18 is -1 or lower; animated frames are drawn
    // whatever column 18 holds.
    if ((v_3 >= 0) || (alphaVal <= -1)) {
      if (v_3 < 0) {
        layer.drawFrame(g, spriteFrame, data[2] + extX, data[3] + extY, transform, 0, 0);
      }
      else if (((v_3 & 0x400) == 0) || (data[12] == 0))
      {
        // a finished play-once animation is not drawn any more
        layer.drawAnimFrame(g, v_3 & ~0x600, spriteFrame, data[2] + extX, data[3] + extY, 0, 0, 0);
      }
    }

    if (colorReplaced)
    {
      setFlagged(layer, true);
    }
    // The layer is shared among elements, so its color is restored whatever was drawn.
    layer.setPalette(savedColor);
  }

  private static void setFlagged(Layer layer, boolean flag)
  {
    if (flag)
    {
      layer.flags |= 0x4000;
      return;
    }
    layer.flags &= ~0x4000;
  }

  private static void paintElementDefault(int version, int idx)
  {
    drawSprite(version, idx, 0, 0, -1, -1);
  }

  static void drawSprite(int version, int idx, int offsetX, int offsetY, int limitX, int limitY)
  {
    short x = cellData[version][idx][2];
    int y = cellData[version][idx][3] + offsetY;
    short v_7 = cellData[version][idx][5];
    short v_8 = cellData[version][idx][6];

    // Columns 8 to 10 hold the red, green and blue bytes; for example 255, 128, 0 gives 0xFF8000.
    int color = (cellData[version][idx][8] & 0xFF) << 16 | (cellData[version][idx][9] & 0xFF) << 8 | cellData[version][idx][10] & 0xFF;

    // Column 13 equal to 1 fills the rectangle; any other value draws the outline only.
    if (cellData[version][idx][13] == 1) {
      BaseCanvas.setColor(color);
      BaseCanvas.fillRect(x, y, v_7, v_8);
      return;
    }
    BaseCanvas.setColor(color);
    BaseCanvas.drawRect(x, y, v_7, v_8);
  }

  private static void showHelp()
  {
    drawTextAligned(BaseCanvas.getText(271), 26, 61, 0);
  }

  private static void drawText(String str, int clipY, int regionH)
  {
    drawTextAligned(str, clipY, regionH, 0);
  }

  private static void drawTextAligned(String str, int clipY, int regionH, int dx)
  {
    drawTextElement(str, null, clipY, regionH, dx, 0, false);
  }

  private static void drawStringId(int indexId, int clipY, int regionH) {
    // The column 16 value of the cell is used as the string id.
    drawTextElement(BaseCanvas.getText(getTableValue(indexId, clipY, 16)), null, indexId, clipY, regionH, 0, false);
  }

  private static void drawTextLine(String str, int regionH)
  {
    drawTextElement(str, null, 1, regionH, 0, 0, false);
  }

  private static void drawTextElement(String str, StringBuffer strs, int version, int idx, int baseX, int baseY, boolean useCharStream)
  {
    Graphics g = BaseCanvas.graphics;
    int textY = 0;
    int textX = baseX;
    short delay = cellData[version][idx][13];
    short moveX = cellData[version][idx][14];
    short moveY = cellData[version][idx][15];

    int originX = textX;

    // slide the text in or out while a screen transition runs
    if (((transitionPhase == -1) || (transitionPhase == 1)) && (elapsedTicks < cellB))
    {
      int remaining = cellB - cursorPos - (int)elapsedTicks - delay;
      int startX = -(moveX * cursorMax) / 100;
      int startY = -(moveY * cursorMax) / 100;
      int step = remaining * transitionSpeed / 1000;
      if (step >= 0) {
        int steps = (cellB - cursorPos) * transitionSpeed / 1000;
        int total = 0; int passed = 0;

        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= step)
            passed += n;
        }
        textX += startX + moveX * (total - passed) / total;
        textY = startY + moveY * (total - passed) / total;
      } else {
        int steps = cursorPos * transitionSpeed / 1000;
        int total = 0; int passed = 0;

        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= -step) {
            passed += n;
          }
        }
        textX += startX * passed / total;
        textY = startY * passed / total;
      }
    }

    short alignH = cellData[version][idx][9];

    int clipX = BaseCanvas.getClipX();
    int clipY = BaseCanvas.getClipY();
    int clipW = BaseCanvas.getClipWidth();
    int clipH = BaseCanvas.getClipHeight();

    // Column 12 selects the text mode: 1 is a single line with horizontal scroll, 2 is wrapped
    // text, and 3 is wrapped text with vertical scroll.
    if (cellData[version][idx][12] == 1) {
      // single line wider than its box scrolls horizontally
      sprites[cellData[version][idx][7]].setText(str);
      if (Layer.lastTextWidth() > cellData[version][idx][5]) {
        int scrollStart = textX + cellData[version][idx][5];
        alignH = 0;
        int time = animTime;
        if (time < 0) {
          time = 0;
        }
        // Scrolls 50 pixels per 1000 time units and wraps after the text width plus the box width
        // plus 3, so the text fully leaves the box before it comes back.
        textX = scrollStart - time * 50 / 1000 % (Layer.lastTextWidth() + cellData[version][idx][5] + 3);
      }
      // The clip extends 3 pixels above and below the box so glyphs reaching past the line height
      // are not cut.
      BaseCanvas.setClip(g, cellData[version][idx][2] + originX, cellData[version][idx][3] - 3, cellData[version][idx][5], cellData[version][idx][6] + 6);
    }
    else if (cellData[version][idx][12] == 3) {
      // wrapped text taller than its box scrolls vertically
      sprites[cellData[version][idx][7]].setText(str);
      short lineCount = sprites[cellData[version][idx][7]].wrapText(str, cellData[version][idx][5], false)[0];
      int textHeight = sprites[cellData[version][idx][7]].getTextHeight(lineCount);
      if (textHeight > cellData[version][idx][6]) {
        int scrollStart = textY + cellData[version][idx][6];
        int time = animTime;
        if (time < 0) {
          time = 0;
        }
        // Vertical scroll runs at 10 pixels per 1000 time units and repeats after the text height
        // plus the box height.
        textY = scrollStart - time * 10 / 1000 % (textHeight + cellData[version][idx][6]);
      }
      BaseCanvas.setClip(g, cellData[version][idx][2] + originX, cellData[version][idx][3], cellData[version][idx][5], cellData[version][idx][6]);
    }

    boolean isOvertext = (cellData[version][idx][12] == 2) || (cellData[version][idx][12] == 3);
    int x = cellData[version][idx][2] + textX;
    int y = cellData[version][idx][3] + textY;
    short w = cellData[version][idx][5];
    short h = cellData[version][idx][6];
    short alignV = cellData[version][idx][10];
    short fontIndex = cellData[version][idx][7];
    short color = cellData[version][idx][8];

    if (str != null) {
      int drawFlags = 0;
      int ax = 0; int ay = 0;

      switch (alignV) {
      case 0:
        // These flags match Graphics anchors: 16 TOP, 2 VCENTER, 32 BOTTOM, 4 LEFT, 1 HCENTER, 8
        // RIGHT.
        drawFlags = 16;
        ay = y;
        break;
      case 1:
        drawFlags = 2;
        ay = y + (h >> 1);
        break;
      case 2:
        drawFlags = 32;
        // Bottom alignment sits 3 pixels above the box edge, matching the clip margin used for
        // scrolling text.
        ay = y + h - 3;
        break;
      default:
        break;
      }

      switch (alignH) {
      case 0:
        drawFlags |= 4;
        ax = x;
        break;
      case 1:
        drawFlags |= 1;
        ax = x + (w >> 1);
        break;
      case 2:
        drawFlags |= 8;
        ax = x + w;
        break;
      default:
        break;
      }

      int savedColor = sprites[fontIndex].getColor();

      if (color >= 0) {
        sprites[fontIndex].setPalette(color);
      }
      if (isOvertext)
      {
        if (str == null) {
          str = new String(strs.toString());
        }
        short[] wInfo = sprites[fontIndex].wrapText(str, w, false);
        sprites[fontIndex].drawWrapped(g, str, wInfo, ax, ay, 0, -1, drawFlags);
      } else if (str == null) {
        int savedStart = Layer.lineStart;
        int savedLength = Layer.lineEnd;
        char[] tmp = charTable;
        strs.getChars(0, strs.length(), tmp, 0);
        Layer.setRange(0, strs.length());
        sprites[fontIndex].drawChars(g, str, tmp, ax, ay, drawFlags, true, true);
        Layer.setRange(savedStart, savedLength);
      } else if (useCharStream) {
        drawTypedText(g, sprites[fontIndex], str, ax, ay, drawFlags);
      } else {
        sprites[fontIndex].drawString(g, str, ax, ay, drawFlags);
      }

      sprites[fontIndex].setPalette(savedColor);
    }

    // The clip saved before any scroll clip was set is restored, so later drawing is not confined
    // to this box.
    BaseCanvas.setClip(g, clipX, clipY, clipW, clipH);
  }

  private static void drawTextCentered(String str, int indexId, int idx)
  {
    drawTextStyled(str, indexId, idx, 0, 0, 0, 50);
  }

  static void drawTextStyled(String str, int indexId, int idx, int dx, int dy, int width, int height)
  {
    short text_font = getTableValue(indexId, idx, 7);
    int x_line = getTableValue(indexId, idx, 2);
    int y_line = getTableValue(indexId, idx, 3) + dy;
    short w_line = getTableValue(indexId, idx, 5);
    short h_line = getTableValue(indexId, idx, 6);
    short font_color = getTableValue(indexId, idx, 8);
    short alignH = getTableValue(indexId, idx, 9);
    short alignV = getTableValue(indexId, idx, 10);

    sprites[text_font].setPalette(font_color);
    short[] wArray = sprites[text_font].wrapText(str, w_line);

    if (alignH == 1) {
      x_line += w_line / 2;
    } else if (alignH == 2) {
      x_line += w_line;
    }

    if (alignV == 1) {
      y_line += h_line / 2;
    } else if (alignV == 2) {
      y_line += h_line;
    }

    Layer layer = sprites[text_font];
    Graphics g = BaseCanvas.graphics;
    int drawFlags = 0;
    switch (alignV) {
    case 0:
      drawFlags = 16;
      break;
    case 1:
      drawFlags = 2;
      break;
    case 2:
      drawFlags = 32;
      break;
    default:
      break;
    }
    switch (alignH) {
    case 0:
      drawFlags |= 4;
      break;
    case 1:
      drawFlags |= 1;
      break;
    case 2:
      drawFlags |= 8;
      break;
    default:
      break;
    }
    layer.drawWrapped(g, str, wArray, x_line, y_line, width, height, drawFlags);
  }

  /**
   * Phase -1 counts elapsedTicks down from cellB, phase 1 counts up from 0, and phase 0 holds
   * still at cellB.
   */
  private static void setTransitionPhase(int phase)
  {
    switch (phase) {
    case -1:
      transitionPhase = -1;
      elapsedTicks = cellB;
      break;
    case 0:
      transitionPhase = 0;
      elapsedTicks = cellB;
      break;
    case 1:
      transitionPhase = 1;
      elapsedTicks = 0L;
      break;
    default:
      break;
    }
  }

  private static void updatePhase()
  {
    switch (transitionPhase) {
    case -1:
      // The action named by exitTimer runs only once the countdown has reached zero, at the start
      // of the next update.
      if (elapsedTicks == 0L) {
        if (exitTimer == 4)
        {
          enterMenuState(nextScreen);
        } else if (exitTimer == 1)
        {
          enterMenuState(4);
        } else if (exitTimer == 2)
        {
          // Modes 2 and 3 toggle inGame and then play the incoming transition rather than changing
          // screen.
          inGame = true;
          transitionPhase = 1;
        } else if (exitTimer == 3)
        {
          inGame = false;
          transitionPhase = 1;
        }
      }
      elapsedTicks -= BaseCanvas.frameTime;
      if (elapsedTicks < 0L)
        elapsedTicks = 0L;
      break;
    case 1:
      // The incoming transition ends one update after reaching cellB, so the final position is
      // drawn once before the phase goes idle.
      if (elapsedTicks == cellB)
      {
        transitionPhase = 0;
      }
      elapsedTicks += BaseCanvas.frameTime;
      if (elapsedTicks > cellB) {
        elapsedTicks = cellB;
      }
      break;
    default:
      break;
    }
  }

  public static final String getString(int id)
  {
    return BaseCanvas.getText(id);
  }




    /**
     * Writes the fields of one save section into byteTable at fixed byte offsets, then stores the
     * whole table as the "SpaceHorror" record. The offsets must match the reads in loadState.
     * Store failures are swallowed, so a failed save leaves only the in-memory table updated.
     */
    public static void saveSection(int which) {
        switch (which) {
            case 0: {
                // Section 0 also resets level progress and checkpoint slots in memory before
                // writing them, so it starts a fresh profile rather than just saving one.
                BaseCanvas.writeByte(byteTable, 21, (byte) (musicEnabled ? 1 : 0));
                BaseCanvas.writeShort(byteTable, 23, (short) unlockedCount);
                BaseCanvas.writeByte(byteTable, 4, (byte) (soundFxOn ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 7, (byte) (hintsEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 5, (byte) (musicOn ? 1 : 0));
                BaseCanvas.writeInt(byteTable, 196, creditCount);
                BaseCanvas.writeInt(byteTable, 200, medkitCount);
                BaseCanvas.writeByte(byteTable, 22, (byte) (soundPromptDone ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 25, (byte) (active ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 211, (byte) (exitPending ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 212, (byte) (hasMap ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 213, (byte) (bossReady ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 214, (byte) (fireHeld ? 1 : 0));

                // Fresh progress: only the first level is unlocked
                for (int i = 0; i < levelUnlocked.length; i++) {
                    if (i == 0) {
                        levelUnlocked[i] = 1;
                        levelRanks[i] = 0;
                    } else {
                        levelUnlocked[i] = 0;
                        levelRanks[i] = 0;
                    }
                }

                // Unlock flags go at 26+i and ranks at 111+i, so levelUnlocked may hold at most 85
                // entries before the flags run into the ranks.
                for (int i = 0; i < levelUnlocked.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 26, levelUnlocked[i]);
                    BaseCanvas.writeByte(byteTable, i + 111, levelRanks[i]);
                }

                BaseCanvas.writeByte(byteTable, 204, (byte) checkpointChapter);
                BaseCanvas.writeByte(byteTable, 205, (byte) checkpointScene);

                // A value of -1 marks an empty checkpoint slot. The slots occupy 206 upward and
                // the checkpoint weapon is at 209, so there can be at most three slots.
                for (int i = 0; i < checkpointSlots.length; i++) {
                    checkpointSlots[i] = -1;
                    BaseCanvas.writeByte(byteTable, i + 206, checkpointSlots[i]);
                }

                BaseCanvas.writeByte(byteTable, 209, defaultSlot);
                BaseCanvas.writeByte(byteTable, 210, activeLevel);
                break;
            }

            case 1: {
                // This section holds settings only: sound effects at 4, music at 5. Vibration at
                // offset 6 is written here and in sections 2 and 3, but not in section 0.
                BaseCanvas.writeByte(byteTable, 4, (byte) (soundFxOn ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 7, (byte) (hintsEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 5, (byte) (musicOn ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 6, (byte) (vibrationEnabled ? 1 : 0));
                break;
            }

            // Sections 2 and 3 perform the same full save of settings, progress, items and
            // checkpoint.
            case 2:
            case 3: {
                BaseCanvas.writeByte(byteTable, 5, (byte) (musicOn ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 6, (byte) (vibrationEnabled ? 1 : 0));
                BaseCanvas.writeShort(byteTable, 20, (short) difficulty);
                BaseCanvas.writeByte(byteTable, 22, (byte) (soundPromptDone ? 1 : 0));
                BaseCanvas.writeShort(byteTable, 23, (short) unlockedCount);
                BaseCanvas.writeInt(byteTable, 196, creditCount);
                BaseCanvas.writeInt(byteTable, 200, medkitCount);

                BaseCanvas.writeByte(byteTable, 211, (byte) (exitPending ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 212, (byte) (hasMap ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 213, (byte) (bossReady ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 214, (byte) (fireHeld ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 25, (byte) (active ? 1 : 0));

                // Item data uses three blocks of 84 bytes: counts at 215..298, states at 300..383
                // and collected flags at 500..583. Offset 583 is the last byte of the 585-byte
                // table.
                for (int i = 0; i < 84; i++) {
                    BaseCanvas.writeByte(byteTable, i + 215, cellState[i]);
                    BaseCanvas.writeByte(byteTable, i + 300, itemStates[i]);
                    BaseCanvas.writeByte(byteTable, i + 500, (byte) (cellRevealed[i] ? 1 : 0));
                }

                BaseCanvas.writeByte(byteTable, 21, (byte) (musicEnabled ? 1 : 0));
                // Stored items start at 385, so storedItems may hold at most 71 entries before it
                // reaches the upgrades at 456.
                for (int i = 0; i < storedItems.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 385, storedItems[i]);
                }
                // Stored upgrades start at 456, so storedUpgrades may hold at most 26 entries
                // before it reaches the statistics at 482.
                for (int i = 0; i < storedUpgrades.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 456, storedUpgrades[i]);
                }
                for (int i = 0; i < levelUnlocked.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 26, levelUnlocked[i]);
                    BaseCanvas.writeByte(byteTable, i + 111, levelRanks[i]);
                }
                BaseCanvas.writeByte(byteTable, 204, (byte) checkpointChapter);
                BaseCanvas.writeByte(byteTable, 205, (byte) checkpointScene);

                for (int i = 0; i < checkpointSlots.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 206, checkpointSlots[i]);
                }
                BaseCanvas.writeByte(byteTable, 209, defaultSlot);
                BaseCanvas.writeByte(byteTable, 210, activeLevel);
                break;
            }

            case 4: {
                for (int i = difficulty * 7; i < 7; i++) {
                    BaseCanvas.writeByte(byteTable, i + 215, cellState[i]);
                    BaseCanvas.writeByte(byteTable, i + 300, itemStates[i]);
                }
                BaseCanvas.writeByte(byteTable, 21, (byte) (musicEnabled ? 1 : 0));
                break;
            }

            case 5: {
                BaseCanvas.writeInt(byteTable, 196, creditCount);
                BaseCanvas.writeInt(byteTable, 200, medkitCount);
                break;
            }

            case 6: {
                for (int i = 0; i < storedItems.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 385, storedItems[i]);
                }
                break;
            }

            case 7: {
                for (int i = 0; i < storedUpgrades.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 456, storedUpgrades[i]);
                }
                break;
            }

            case 8: {
                BaseCanvas.writeByte(byteTable, 211, (byte) (exitPending ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 212, (byte) (hasMap ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 213, (byte) (bossReady ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 214, (byte) (fireHeld ? 1 : 0));
                break;
            }

            case 9: {
                BaseCanvas.writeByte(byteTable, 204, (byte) checkpointChapter);
                BaseCanvas.writeByte(byteTable, 205, (byte) checkpointScene);

                for (int i = 0; i < checkpointSlots.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 206, checkpointSlots[i]);
                }
                BaseCanvas.writeByte(byteTable, 209, defaultSlot);
                BaseCanvas.writeByte(byteTable, 210, activeLevel);
                break;
            }

            case 10: {
                for (int i = 0; i < levelUnlocked.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 26, levelUnlocked[i]);
                    BaseCanvas.writeByte(byteTable, i + 111, levelRanks[i]);
                }
                BaseCanvas.writeByte(byteTable, 21, (byte) (musicEnabled ? 1 : 0));
                break;
            }

            case 11: {
                // Each statistic is cut to one byte. Statistics start at 482, so there may be at
                // most 12 of them before they reach the counters at 494.
                for (int i = 0; i < highScores.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 482, (byte) highScores[i]);
                }
                break;
            }

            case 12: {
                BaseCanvas.writeInt(byteTable, 8, (int) System.currentTimeMillis() / 1000);
                BaseCanvas.writeLong(byteTable, 12, System.currentTimeMillis());
                break;
            }

            case 13: {
                // These counters are stored as single bytes. A value above 127 wraps, and because
                // readByte gives a signed byte it comes back negative.
                BaseCanvas.writeByte(byteTable, 494, (byte) menuState);
                BaseCanvas.writeByte(byteTable, 495, (byte) cursorMenu);
                BaseCanvas.writeByte(byteTable, 496, (byte) cursorCol);
                BaseCanvas.writeByte(byteTable, 497, (byte) cursorSub);
                BaseCanvas.writeByte(byteTable, 498, (byte) (audioEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 499, (byte) lastNetworkState);
                break;
            }

            case 14: {
                for (int i = 0; i < 84; i++) {
                    BaseCanvas.writeByte(byteTable, i + 500, (byte) (cellRevealed[i] ? 1 : 0));
                }
                break;
            }

            default:
                break;
        }

        // The record is written for every section number, including unknown ones, so the current
        // table is always persisted.
        try {
            BaseCanvas.saveRecord("SpaceHorror", byteTable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the header record with the running app version on every launch, then loads the save
     * table or creates a fresh one.
     */
    private static void loadState() {
        try {
            if ((rmsHeader = BaseCanvas.loadRecord("RMSHeader")) == null) {
                rmsHeader = new byte[4];
            } else if (rmsHeader.length < 4) {
                rmsHeader = null;
                rmsHeader = new byte[4];
            }
            rmsHeader[0] = 0;
            String version = getAppVersion();
            // This expects a version of the form "d.d.d" with single digits: "1.2.3" gives bytes
            // 1, 2 and 3. Any other form throws, and the catch block then leaves the header
            // unsaved.
            rmsHeader[1] = (byte) Integer.parseInt(version.substring(0, 1));
            rmsHeader[2] = (byte) Integer.parseInt(version.substring(2, 3));
            rmsHeader[3] = (byte) Integer.parseInt(version.substring(4, 5));
            BaseCanvas.saveRecord("RMSHeader", rmsHeader);
        } catch (Exception e) {
        }

        byteTable = null;

        try {
            byteTable = BaseCanvas.loadRecord("SpaceHorror");
        } catch (Exception e) {
        }

        // A missing save, or one shorter than 585 bytes, is replaced by a fresh table that
        // saveSection(0) initialises. A shorter table is discarded, not padded.
        if (byteTable == null || byteTable.length < 585) {
            if (byteTable == null) {
                // A new array is already all zero, so offsets 8 and 12 are zero here too.
                byteTable = new byte[585];
            } else if (byteTable.length < 585) {
                byteTable = null;
                byteTable = new byte[585];
            }

            // Offsets 8 and 12 hold the timestamps and are left as they are
            for (int i = 0; i < 585; i++) {
                if (i != 12 && i != 8) {
                    byteTable[i] = 0;
                }
            }

            saveSection(0);
        } else {
            // Every flag is restored as true only when its stored byte is exactly 1.
            unlockedCount = BaseCanvas.readShort(byteTable, 23);
            vibrationEnabled = BaseCanvas.readByte(byteTable, 6) == 1;
            soundFxOn = BaseCanvas.readByte(byteTable, 4) == 1;
            musicOn = BaseCanvas.readByte(byteTable, 5) == 1;
            soundPromptDone = BaseCanvas.readByte(byteTable, 22) == 1;
            active = BaseCanvas.readByte(byteTable, 25) == 1;
            exitPending = BaseCanvas.readByte(byteTable, 211) == 1;
            hasMap = BaseCanvas.readByte(byteTable, 212) == 1;
            bossReady = BaseCanvas.readByte(byteTable, 213) == 1;
            fireHeld = BaseCanvas.readByte(byteTable, 214) == 1;
            musicEnabled = BaseCanvas.readByte(byteTable, 21) == 1;

            // itemCounts, itemStates and itemCollected must already be allocated with at least 84
            // entries, or this loop throws.
            for (int i = 0; i < 84; i++) {
                cellState[i] = BaseCanvas.readByte(byteTable, i + 215);
                itemStates[i] = BaseCanvas.readByte(byteTable, i + 300);
                cellRevealed[i] = BaseCanvas.readByte(byteTable, i + 500) == 1;
            }

            hintsEnabled = BaseCanvas.readByte(byteTable, 7) == 1;
            // Credits and medkits are full 4-byte ints, so they do not wrap the way the byte
            // fields do.
            creditCount = BaseCanvas.readInt(byteTable, 196);
            medkitCount = BaseCanvas.readInt(byteTable, 200);

            for (int i = 0; i < storedItems.length; i++) {
                storedItems[i] = BaseCanvas.readByte(byteTable, i + 385);
            }
            for (int i = 0; i < storedUpgrades.length; i++) {
                storedUpgrades[i] = BaseCanvas.readByte(byteTable, i + 456);
            }
            for (int i = 0; i < levelUnlocked.length; i++) {
                levelUnlocked[i] = BaseCanvas.readByte(byteTable, i + 26);
                levelRanks[i] = BaseCanvas.readByte(byteTable, i + 111);
            }
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = BaseCanvas.readByte(byteTable, i + 482);
            }

            checkpointChapter = BaseCanvas.readByte(byteTable, 204);
            checkpointScene = BaseCanvas.readByte(byteTable, 205);

            for (int i = 0; i < checkpointSlots.length; i++) {
                checkpointSlots[i] = BaseCanvas.readByte(byteTable, i + 206);
            }

            defaultSlot = BaseCanvas.readByte(byteTable, 209);
            activeLevel = BaseCanvas.readByte(byteTable, 210);
            menuState = BaseCanvas.readByte(byteTable, 494);
            cursorMenu = BaseCanvas.readByte(byteTable, 495);
            cursorCol = BaseCanvas.readByte(byteTable, 496);
            cursorSub = BaseCanvas.readByte(byteTable, 497);
            audioEnabled = BaseCanvas.readByte(byteTable, 498) == 1;
            lastNetworkState = BaseCanvas.readByte(byteTable, 499);
        }
    }

    private static void renderFrame() {
        // The clip limits drawing to the play area below the 36-pixel HUD strip: 176 by 168
        // pixels, covering y from 36 to 204.
        BaseCanvas.setClip(0, 36, 176, 168);
        Animation.paint(BaseCanvas.graphics, 0, 36, 0);
        // The clip is set again because the tile painter may have changed it.
        BaseCanvas.setClip(0, 36, 176, 168);

        for (int i = 0; i < enemyCount; i++) {
            Actor enemy = enemies[i];
            // Actors of type 0 are always handled here. Other actors are skipped when they carry
            // flag 1024.
            if (enemy.type == 0 || !enemy.hasFlags(1024)) {
                // Actors with flag 8192 are painted later, above the HUD. Type 106 is never
                // painted in this pass.
                if (!enemy.hasFlags(8192) && enemy.type != 106) {
                    enemy.paint(BaseCanvas.graphics);
                }

                if (showHitboxes) {
                    enemy.updateBoxes(3);
                    int x = screenToLogicalX(enemy.bounds[0]);
                    int y = screenToLogicalY(enemy.bounds[1]);
                    BaseCanvas.setColor(-1);
                    BaseCanvas.fillRect(x, y - 10, 35, 10);
                    BaseCanvas.setColor(0);
                    BaseCanvas.drawString(Integer.toString(enemy.age), x, y, 36);
                    drawBox(enemy.bounds, 255);
                    if (enemy == player || enemy == player.target) {
                        BaseCanvas.setColor(-1);
                        x = screenToLogicalX(enemy.bounds[0]);
                        y = screenToLogicalY(enemy.bounds[1]);
                        BaseCanvas.fillRect(x, y, 30, 20);
                        BaseCanvas.setColor(0);
                        // Positions are fixed point with 8 fractional bits: posX 2560 shows as 10.
                        BaseCanvas.drawString(Integer.toString(enemy.posX >> 8), x, y, 20);
                        BaseCanvas.drawString(Integer.toString(enemy.posY >> 8), x, y + 10, 20);
                    }

                    enemy.updateBoxes(1);
                    drawBox(enemy.attackBox, 65280);
                    enemy.updateBoxes(0);
                    drawBox(enemy.attackBox, 16711680);
                    BaseCanvas.setColor(16711680);
                    BaseCanvas.drawRect(enemy.drawX, enemy.drawY, 1, 1);
                }
            }
        }

        if (!selectedSlot.hasFlags(16)) {
            selectedSlot.paint(BaseCanvas.graphics);
        }

        // Progress bar above the player's current target
        if (player.target != null && player.target.attrs[10] > 0
                && player.target.animation.getFrame() != player.target.attrs[2]) {
            int x = screenToLogicalX(player.target.linkedCreature.drawX);
            int y = screenToLogicalY(player.target.linkedCreature.drawY);
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(x - 10, y + 10, 20, 6);
            BaseCanvas.setColor(16711680);
            BaseCanvas.fillRect(x - 9, y + 11, 18, 4);
            BaseCanvas.setColor(65280);
            int max = 10000;
            if (player.target.attrs[11] > 0) {
                max = player.target.attrs[11];
            }

            BaseCanvas.fillRect(x - 9, y + 11, 18 * player.target.attrs[10] / max, 4);
        }

        if (showDebugInfo) {
            // Grid cells are 14 pixels. The row range is offset by 36 so it covers the play area
            // below the HUD.
            int col = viewX / 14;
            int firstRow = (viewY + 36) / 14;
            int lastCol = (viewX + 176) / 14;
            int lastRow = (viewY + 204 + 36) / 14;
            int cellX = col * 14 - viewX;
            for (; col <= lastCol; col++) {
                int cellY = firstRow * 14 - viewY;
                for (int row = firstRow; row <= lastRow; row++) {
                    int tileType;
                    if ((tileType = getCellType((cellX + viewX) / 14, (cellY + viewY) / 14)) > 0) {
                        BaseCanvas.setColor(palette[tileType]);
                        BaseCanvas.drawRect(cellX, cellY, 14, 14);
                        BaseCanvas.drawString("" + tileType, cellX + 7, cellY + 7, 0);
                    }

                    cellY += 14;
                }

                cellX += 14;
            }
        }

        // The HUD, messages and overlays are drawn only in state 18 and only while the HUD is not
        // hidden.
        if (!freeCamera && state == 18) {
            if (player != null && player.model != null && player.model.getLayer() == dynamicSprites[5]) {
                player.model.restart();
            }

            // Java precedence groups this as (no letterbox and animCounter 0 and no dialog) or
            // clearTopBar. clearTopBar alone is enough to repaint the top bar.
            if (letterboxHeight <= 0 && timerMode == 0 && transition == null || clearTopBar) {
                // The medkit hint shows while health is positive and at most half of stats[3]. The
                // icon differs depending on whether a medkit is owned.
                if (player != null && player.attrs[4] > 0 && player.attrs[4] <= player.attrs[3] / 2
                        && !isNeutralType() && !isTypeThreeOrFour() && !isTypeFive()) {
                    if (medkitCount >= 1) {
                        renderElement(9, 13, -138, 0);
                    } else {
                        renderElement(9, 14, -138, 0);
                    }
                }

                BaseCanvas.setClip(0, 0, 176, 36);
                // While the banner runs, every redraw flag is forced on so the whole top bar is
                // rebuilt each frame.
                if (bannerTimer > 0) {
                    redrawAmmo = true;
                    redrawCounters = true;
                    redrawBars = true;
                    redrawSpecialBar = true;
                    redrawButtons = true;
                    renderElement(9, 0, 0, 0);
                    renderElement(9, 2, 0, 0);
                    renderElement(9, 1, 0, 0);
                    if (!player.hasAmmo()) {
                        setTableValue(9, 7, 8, 1);
                    }

                    renderElement(9, 7, 0, 0);
                    if (!player.isSlotMinusOne()) {
                        if (background == null) {
                            loadBackground();
                        }

                        short iconX = getTableValue(9, 10, 2);
                        short iconY = getTableValue(9, 10, 3);
                        BaseCanvas.graphics.drawImage(background, iconX - background.getWidth() / 2,
                                iconY - background.getHeight() / 2, 0);
                    }
                }

                if (redrawButtons) {
                    redrawButtons = false;
                    paintMenuButtons();
                }

                if (redrawBars) {
                    redrawBars = false;
                    renderElement(9, 3, 0, 0);
                    renderElement(9, 6, 0, 0);
                    paintProgressBar(9, 3, player.attrs[4], 2500, 16711680);
                    if (Player2.boostActive) {
                        paintProgressBar(9, 6, player.getEnergy(), 96000, 65535);
                    } else {
                        paintProgressBar(9, 6, player.getEnergy(), 96000, 4278866);
                    }
                }

                if (redrawCounters) {
                    redrawCounters = false;
                    renderElement(9, 4, 0, 0);
                    int count;
                    if ((count = player.getPrimaryCount()) < 0) {
                        count = 0;
                    }

                    // Counts are shown as two digits: 7 shows as "07". Values above 99 produce
                    // more than two characters.
                    paintLabel(9, 11, String.valueOf(count / 10) + String.valueOf(count % 10));
                    if ((count = player.getSecondaryCount()) < 0) {
                        count = 0;
                    }

                    paintLabel(9, 12, String.valueOf(count / 10) + String.valueOf(count % 10));
                }

                if (redrawAmmo) {
                    redrawAmmo = false;
                    int ammoMax = getStatMax(13);
                    String ammoText;
                    if (!player.hasAmmo()) {
                        // Only the escape prefix differs between the two cases. It depends on
                        // whether the player has ammo.
                        ammoText = "\\5" + player.slotValue() + "/" + ammoMax;
                    } else {
                        ammoText = "\\4" + player.slotValue() + "/" + ammoMax;
                    }

                    paintElementDefault(9, 9);
                    drawTextAligned(ammoText, 9, 8, 0);
                }

                // The flag stays set while no special weapon is held, so the bar is drawn once one
                // is gained.
                if (redrawSpecialBar && player.hasSpecialWeapon()) {
                    redrawSpecialBar = false;
                    paintProgressBar(9, 5, player.getSpecialCharge(), Player2.getSpecialChargeMax(), 16711680);
                }

                if (bannerTimer > 0) {
                    bannerTimer--;
                }

                if (clearTopBar) {
                    if (letterboxHeight > 0) {
                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, 0, 176, letterboxHeight);
                    }

                    clearTopBar = false;
                }

                // Restores the play-area clip for the actor and message drawing that follows.
                BaseCanvas.setClip(0, 36, 176, 168);
            }

            for (int i = 0; i < enemyCount; i++) {
                Actor actor = enemies[i];
                if (actor.hasFlags(8192)) {
                    actor.paint(BaseCanvas.graphics);
                }
            }

            Actor.paintMessage(BaseCanvas.graphics);
            Graphics graphics = BaseCanvas.graphics;
            if (messageFrames >= 0) {
                paintMessage(graphics, messageText, cachedLabelId, 5);
                // While messagePause is nonzero the message stays on screen without counting down.
                if (fadeLevel == 0) {
                    messageFrames--;
                }

                // When a message flagged for reset expires, all state is reset and a restart is
                // requested, once only.
                if (levelComplete && messageFrames < 0) {
                    endLevel();
                    levelWon = true;
                    levelComplete = false;
                }
            }

            if (!isDialogOpen()) {
                if (getTileFlag(currentChapter, currentLevelType) == 2 || isTypeSix()) {
                    paintMessage(graphics, (String) null, -1, 0);
                }

                if (getTileFlag(currentChapter, currentLevelType) == 3 || difficulty == 10 && isTypeSeven()) {
                    paintMessage(graphics, (String) null, -1, 1);
                }

                if ((isTypeEleven() || isTypeTwelve()) && bonusDelay >= 0) {
                    paintMessage(graphics, (String) null, -1, 2);
                    // Once the current bonus message ends, show the queued one
                    if (--bonusDelay < 0 && frameCounter2 != 0) {
                        pendingBonus = frameCounter2;
                        frameCounter2 = 0;
                        bonusDelay = 20;
                    }
                }

                paintDamagePopups(graphics);
                if (getTileFlag(currentChapter, currentLevelType) == 5 || currentLevelType == 31) {
                    paintMessage(graphics, (String) null, -1, 8);
                }

                if (!isTypeEleven() && !isTypeTwelve() && currentLevelType != 17 && difficulty != 9) {
                    byte tileFlag = getTileFlag(currentChapter, currentLevelType);
                    if (difficulty == 1 && (isTypeSix() || isTypeEight() || isTypeThreeOrFour())) {
                        // On level 1 in these states the bar shows the time left out of 120000
                        // instead of the elapsed sceneTimer.
                        Actor.paintBar(graphics, 120000 - nextWaveTicks);
                    } else if (tileFlag == 0) {
                        Actor.paintBar(graphics, nextWaveTicks);
                    }
                }
            }

            // The letterbox grows or shrinks by letterboxStep each frame and is capped at 22
            // pixels. It is drawn at both the top and the bottom of the 204-pixel screen.
            letterboxHeight += eventIndex;
            if (letterboxHeight > 0) {
                if (letterboxHeight >= 22) {
                    letterboxHeight = 22;
                }

                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, 176, letterboxHeight);
                BaseCanvas.fillRect(0, 204 - letterboxHeight, 176, letterboxHeight);
            }

            // The side bars are drawn at the same width on both edges of the 176-pixel screen.
            if (sideBarWidth > 0) {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, sideBarWidth, 204);
                BaseCanvas.fillRect(176 - sideBarWidth, 0, sideBarWidth, 204);
            }

            paintTimerBar();
            if (transition != null) {
                transition.draw();
            }
        }
    }

    /**
     * Releases the slot and clears it to null, so calling this again on the same index does
     * nothing.
     */
    private static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
    }

    /**
     * Loads or frees sprite slots on entering certain levels. Level 6 frees the slots filled for
     * level 0 (and slot 13), and level 10 frees those filled for level 5. Each load happens
     * between openPack and closePack.
     */
    private static void loadSpritesForLevel(int level) {
        if (level == 0 && active) {
            currentScreen = 1;
            BaseCanvas.loadResource("/5");
            sprites[9] = loadLayer(8, true, true);
            sprites[7] = loadLayer(4, true, true);
            sprites[17] = loadLayer(5, true, true);
            sprites[18] = loadLayer(9, true, true);
            BaseCanvas.flushLoad();
        } else if (level == 1) {
            currentScreen = 1;
        } else if (level == 5) {
            currentScreen = 1;
            BaseCanvas.loadResource("/5");
            sprites[11] = loadLayer(6, true, true);
            sprites[15] = loadLayer(7, true, true);
            BaseCanvas.flushLoad();
        } else if (level == 6) {
            releaseSprite(9);
            releaseSprite(13);
            releaseSprite(7);
            releaseSprite(17);
            releaseSprite(18);
        } else if (level == 7) ;
        else if (level == 10) {
            releaseSprite(11);
            releaseSprite(15);
        }
    }



    // Returns the wrapped line at the given index of currentText, or null.
    private static String getLine(int index) {
        // frameData[0] holds the number of wrapped lines; entry i*3+1 is the end offset of line i
        // in currentText. An index at or past that count yields null.
        if (index >= frameData[0]) {
            return null;
        }
        // A line starts where the previous one ended, and line 0 starts at offset 0. For example,
        // with ends 12 and 30, line 1 covers 12..30 before the newline skip.
        Layer.lineStart = index > 0
                ? (int) frameData[(index - 1) * 3 + 1] : 0;
        Layer.lineEnd = frameData[index * 3 + 1];
        // A newline left at the break point belongs to the previous line, so it is stepped over
        // rather than drawn.
        if (Layer.lineStart < currentText.length()
                && currentText.charAt(Layer.lineStart) == '\n') {
            Layer.lineStart++;
        }
        // An empty line that was only a newline can leave the start past the end. Returning null
        // here avoids a substring exception.
        if (Layer.lineStart > Layer.lineEnd) {
            return null;
        }
        String s = currentText.substring(Layer.lineStart, Layer.lineEnd);
        // Layer.lineStart and lineEnd are reset to -1 after use so a later draw does not pick up a
        // stale range.
        Layer.lineStart = -1;
        Layer.lineEnd = -1;
        return s;
    }

    // Render one typewriter frame; returns true once the whole line is shown.
    private static boolean drawTextChunk(String str, Layer l, int x, int y) {
        // hitFlash is the index of the last visible character. Once it reaches the final
        // character, the full string is drawn and the counter rewinds for the next line.
        if (hitFlash + 1 >= str.length()) {
            l.drawString(BaseCanvas.graphics, str, x, y,
                    20);
            hitFlash = 0;
            return true;
        }
        // When the next character is a backslash, that frame draws nothing. This keeps a
        // half-written colour code such as "\4" from appearing as literal text while it is being
        // typed out.
        if (str.charAt(hitFlash) != '\\') {
            l.drawString(BaseCanvas.graphics,
                    str.substring(0, hitFlash + 1), x, y, 20);
        }
        hitFlash++;
        return false;
    }

    // Scrolling story text screen.
    private static void runTitlePhase(int action) {
        if (action == 0) {
            PlaybackThread.stopPlayer();
            // The level's music plays once the level has started. Entering clears every cached
            // string so that the texts for the current difficulty and level are fetched again.
            resetPending = true;
            labelOk = null;
            bodyText = null;
            statusText = null;
            hintText = null;
            messageText2 = null;
            detailText = null;
            initMenu = true;
            setPending(-1, -1, false);
            resetStage();
            loadTable(1, true, true);
            // Screen 18 is the story variant. It also needs sprite sets 6 and 1 and starts with no
            // text, which the third update builds.
            if (nextScreen == 18) {
                currentText = null;
                hintTimer = 0;
                loadSpritesForLevel(6);
                loadSpritesForLevel(1);
            }
            loadSpritesForLevel(2);
            background = null;
        }
        if (action == 3) {
            // The short sleeps around System.gc() give the collector time to reclaim the released
            // sprite sets before the next screen loads its own.
            try {
                Thread.sleep(10L);
                System.gc();
                Thread.sleep(10L);
            } catch (Exception _ex) {
            }
            nextState = 3;
            if (nextScreen == 18) {
                loadSpritesForLevel(8);
                nextScreen = -1;
            }
        }
        if (action == 1) {
            try {
                Thread.sleep(5L);
                System.gc();
                Thread.sleep(5L);
            } catch (Exception _ex) {
            }
            advanceFrame(1);
            hintTimer++;
            // The first two updates only advance the frame. On the third update on screen 18 the
            // text is built once and wrapped to the width of table slot 4.
            if (hintTimer < 3) {
                return;
            }
            if (hintTimer == 3 && nextScreen == 18) {
                idleTicks = BaseCanvas.randomRange(3329, 3356);
                // Difficulty 14 uses a single fixed text and shows 10 lines. Other difficulties
                // combine a per-level title with a random hint and show 6 lines.
                if (difficulty == 14) {
                    if (statusText == null) {
                        statusText = BaseCanvas.getText(
                                3327);
                    }
                    cursorTimer = 10;
                    currentText = statusText;
                } else {
                    if (statusText == null) {
                        statusText = BaseCanvas.getText(3241 + difficulty * 7 + hintVariant()) + "\n\n" + BaseCanvas.getText(idleTicks);
                    }
                    cursorTimer = 6;
                    currentText = statusText;
                }
                frameData = sprites[3].wrapText(currentText, getTableValue(1, 4, 5));
                hitFlash = 0;
                atEnd = false;
                loaded = false;
                // When the text fits in the window, the typing target becomes the last line.
                // Otherwise typing stops at the last visible row and scrolling takes over.
                if (frameData[0] <= cursorTimer) {
                    highlightLine = frameData[0] - 1;
                    firstLine = 0;
                } else {
                    highlightLine = cursorTimer - 1;
                    firstLine = 0;
                }
                initMenu = true;
                return;
            }
            if (nextScreen == 18) {
                // Confirming is only accepted once exitRequested is set. Sprite set 1 is released
                // before the sound switch so its memory is free for the next screen.
                if (exitRequested && isPressed(16416)) {
                    playSound(25);
                    // delayedSound holds the thread for 1.2 s so the confirm sound can play before
                    // the screen is torn down.
                    if (delayedSound) {
                        try {
                            Thread.sleep(1200L);
                        } catch (Exception _ex) {
                        }
                    }
                    if (sprites[1] != null) {
                        sprites[1].release();
                        sprites[1] = null;
                    }
                    enterMenuState(nextScreen);
                } else if (atEnd && isPressed(1028)) {
                    // Scrolling up is clamped at 0. The sound only plays when the view actually
                    // moved.
                    firstLine--;
                    initMenu = true;
                    if (firstLine < 0) {
                        firstLine = 0;
                    } else {
                        playSound(26);
                    }
                } else if (atEnd && isPressed(2304)
                        && frameData[0] - firstLine > cursorTimer) {
                    firstLine++;
                    playSound(26);
                    initMenu = true;
                }
                runStageStep();
            } else {
                runStageStep();
            }
            tryCommitStage();
        }
        if (action == 2) {
            // In landscape orientation, non-story screens skip painting entirely.
            if (stageStep > stageLastStep && nextScreen != 18) {
                return;
            }
            if (initMenu) {
                runTriggers(1);
            }
            if (nextScreen == 18 && !isDialogOpen()) {
                // The two side panels are drawn only when their lookups return a non-negative
                // index. A negative value means there is nothing to show.
                int s = validateIndex(getSavedSetting(0));
                if (initMenu && s >= 0) {
                    renderElement(1, 12, 0, 0);
                    if (background == null) {
                        loadBackground();
                    }
                    short x = getTableValue(1, 13, 2);
                    short y = getTableValue(1, 13, 3);
                    BaseCanvas.graphics.drawImage(background, x - background.getWidth() / 2,
                            y - background.getHeight() / 2, 0);
                    if (messageText2 == null) {
                        messageText2 = entryText(0, s, 6);
                    }
                }
                if (s >= 0) {
                    // The panel area is refilled with its background colour every frame before the
                    // text is redrawn, so the previous text does not show through.
                    BaseCanvas.setColor(1921395);
                    BaseCanvas.setClip(getTableValue(1, 19, 2), getTableValue(1, 19, 3),
                            getTableValue(1, 19, 5), getTableValue(1, 19, 6) + 1);
                    BaseCanvas.fillRect(getTableValue(1, 19, 2), getTableValue(1, 19, 3),
                            getTableValue(1, 19, 5), getTableValue(1, 19, 6) + 1);
                    BaseCanvas.setClip(0, 0, 176, 204);
                    drawTextAligned(messageText2, 1, 19, 0);
                }
                int second = mapDirection(getSavedSetting(1));
                if (initMenu && second >= 0) {
                    renderElement(1, 14, 0, 0);
                    setTableValue(1, 15, 7, tierSize(second));
                    renderElement(1, 15, 0, 0);
                }
                if (second >= 0) {
                    BaseCanvas.setColor(1921395);
                    BaseCanvas.fillRect(getTableValue(1, 20, 2), getTableValue(1, 20, 3),
                            getTableValue(1, 20, 5), getTableValue(1, 20, 6) + 1);
                    if (detailText == null) {
                        detailText = entryText(1, second, 6);
                    }
                    drawTextAligned(detailText, 1, 20, 0);
                }
            }
            if (!exitRequested) {
                renderElement(1, 0, 0, 0);
                paintSpriteSimple(BaseCanvas.graphics, 1, 1, stageStep, stageLastStep, false);
            }
            if (sprites[4] != null) {
                if (nextScreen == 18) {
                    short txtx;
                    short txty;
                    short txtw;
                    if (difficulty == 14) {
                        txtx = getTableValue(1, 6, 2);
                        txty = getTableValue(1, 6, 3);
                        txtw = getTableValue(1, 6, 5);
                    } else {
                        txtx = getTableValue(1, 4, 2);
                        txty = getTableValue(1, 4, 3);
                        txtw = getTableValue(1, 4, 5);
                        if (labelOk == null) {
                            labelOk = BaseCanvas.getText(3072 + difficulty * 7 + hintVariant());
                            bodyText = BaseCanvas.getText(3156 + difficulty * 7 + hintVariant());
                            hintText = BaseCanvas.getText(38);
                            statusMessage = BaseCanvas.getText(530);
                        }
                        if (initMenu) {
                            drawTextLine(labelOk, 5);
                        }
                        BaseCanvas.setColor(6586001);
                        BaseCanvas.fillRect(getTableValue(1, 6, 2), getTableValue(1, 6, 3),
                                getTableValue(1, 6, 5), getTableValue(1, 6, 6));
                        drawTextLine(bodyText, 6);
                    }
                    frameData = sprites[3].wrapText(currentText,
                            getTableValue(1, 4, 5));
                    sprites[3].setPalette(0);
                    int j = 0;
                    // Each visible row is 14 pixels high. During a smooth scroll, hitFlash acts as
                    // a pixel offset that shifts every row up.
                    while (j < cursorTimer) {
                        int i1;
                        if ((i1 = j + firstLine) < frameData[0]) {
                            // Once typing has finished (atEnd) or a scroll is under way (loaded),
                            // rows are redrawn only while initMenu asks for a full repaint. The
                            // text is clipped to the window so rows shifted upward do not spill
                            // outside it.
                            if ((atEnd) || (loaded)) {
                                BaseCanvas.setClip(txtx, txty, txtw, 14 * cursorTimer);
                                if ((i1 != highlightLine) || (!blinkOn())) {
                                    if (initMenu) {
                                        sprites[3].drawString(BaseCanvas.graphics,
                                                getLine(i1), txtx,
                                                txty + j * 14 - hitFlash, 20);
                                    }
                                } else if (initMenu) {
                                    sprites[3].drawString(BaseCanvas.graphics,
                                            getLine(i1), txtx,
                                            txty + j * 14 - hitFlash, 20);
                                }
                                // Scrolling moves 2 pixels per frame, once the last row is drawn.
                                // After 14 pixels the window has advanced one whole line, so the
                                // offset resets and the scroll ends.
                                if (loaded && j == cursorTimer - 1) {
                                    hitFlash += 2;
                                }
                                if (hitFlash >= 14) {
                                    firstLine++;
                                    hitFlash = 0;
                                    loaded = false;
                                }
                                BaseCanvas.setClip(0, 0, 176, 204);
                                if (j == cursorTimer - 1) {
                                    initMenu = false;
                                }
                            } else if (i1 < highlightLine) {
                                sprites[3].drawString(BaseCanvas.graphics,
                                        getLine(i1), txtx, txty + j * 14, 20);
                            } else if (i1 == highlightLine) {
                                if (drawTextChunk(getLine(
                                        highlightLine), sprites[3], txtx, txty + j * 14)) {
                                    // After the last line has been typed, highlightLine stays on
                                    // that line and the screen switches to the finished state.
                                    if (++highlightLine >= frameData[0]) {
                                        highlightLine--;
                                        hitFlash = 0;
                                        atEnd = true;
                                        break;
                                    }
                                    // When the next line to type falls below the window, a
                                    // one-line smooth scroll starts with the offset already at 2
                                    // pixels.
                                    if (highlightLine - firstLine >= cursorTimer) {
                                        hitFlash = 2;
                                        loaded = true;
                                    }
                                }
                                // Rows below the typing line stay blank, so the loop stops here.
                                break;
                            }
                            j++;
                        } else {
                            // Running out of text before the window is full still ends the repaint
                            // request.
                            if (j < cursorTimer) {
                                initMenu = false;
                            }
                            break;
                        }
                    }
                    if (exitRequested) {
                        BaseCanvas.setColor(6586001);
                        BaseCanvas.fillRect(getTableValue(1, 2, 2),
                                getTableValue(1, 2, 3),
                                getTableValue(1, 2, 5), getTableValue(1, 2, 6));
                        BaseCanvas.fillRect(getTableValue(1, 0, 2) - 85,
                                getTableValue(1, 0, 3) - 7, 171, 15);
                    }
                    // While typing is in progress, element 11 is shown instead of the scroll
                    // arrows.
                    if (!atEnd) {
                        renderElement(1, 11, 0, 0);
                    } else {
                        // The up arrow only appears when there are lines above the window.
                        // Difficulty 14 draws its arrows shifted by 34 px up and 12 px down to
                        // match its taller text area.
                        if (firstLine != 0) {
                            BaseCanvas.setColor(6586001);
                            if (difficulty != 14) {
                                BaseCanvas.fillRect(getTableValue(1, 9, 2) - 12, getTableValue(1, 9, 3) - 7,
                                        25, 15);
                            } else {
                                BaseCanvas.fillRect(getTableValue(1, 9, 2) - 12, getTableValue(1, 9, 3) - 7 - 34,
                                        25, 15);
                            }
                            if (difficulty != 14) {
                                renderElement(1, 9, 0, 0);
                            } else {
                                renderElement(1, 9, 0, -34);
                            }
                        }
                        if (frameData[0] - firstLine > cursorTimer) {
                            BaseCanvas.setColor(6586001);
                            if (difficulty != 14) {
                                BaseCanvas.fillRect(getTableValue(1, 10, 2) - 12, getTableValue(1, 10, 3) - 7,
                                        25, 15);
                            } else {
                                BaseCanvas.fillRect(getTableValue(1, 10, 2) - 12, getTableValue(1, 10, 3) - 7 + 12,
                                        25, 15);
                            }
                            if (difficulty != 14) {
                                drawElement(1, 10);
                            } else {
                                paintElement(1, 10, 0, 12);
                            }
                        }
                    }
                    if (footerText == null) {
                        footerText = getString(40);
                    }
                    if (exitRequested) {
                        if (blinkOn()) {
                            drawTextAligned(footerText, 1, 3, 0);
                        }
                    } else {
                        // Table slot 2 column 7 chooses which sprite set prepares the hint text.
                        short image = getTableValue(1, 2, 7);
                        sprites[image].setText(hintText);
                        drawTextAligned(hintText, 1, 2, 0);
                    }
                } else if ((hintText != null) && (!exitRequested)) {
                    short image = getTableValue(1, 2, 7);
                    sprites[image].setText(hintText);
                    drawTextAligned(hintText, 1, 2, 0);
                }
            }
            if (nextScreen == -1) {
                return;
            }
        }
    }

    // Moves a highlight through the text one character per call,
    // then shows the plain text for 15 calls before the next pass.
    private static void drawTypedText(Graphics g, Layer l, String text,
            int x, int y, int anchor) {
        StringBuffer buffer;
        while (true) {
            // animStep counts down the 15-frame pause. During the pause the whole text is drawn in
            // colour 4 with no highlight.
            if (animStep > 0) {
                animStep--;
                l.drawString(g, "\\4" + text, x, y, anchor);
                return;
            }
            buffer = new StringBuffer(text);
            if (charIndex < text.length()) {
                break;
            }
            // Pass finished: start over after the pause.
            charIndex = 0;
            animStep = 15;
        }
        // Mark the current character with its colour code.
        buffer.insert(charIndex + 1, "\\4");
        buffer.insert(charIndex, "\\0");
        l.drawString(g, "\\4" + buffer.toString(), x, y,
                anchor);
        charIndex++;
    }

    // Main menu screen.
    private static void runMenuPhase(int action) {
        if (action == 0) {
            setListAt(2, specialCodes, 11);
            setPending(-7, -6, false);
            setTransitionPhase(1);
            loadTable(14, true, true);
            loadTable(17, true, true);
            if (!active) {
                markListItem(94, false);
            }
            animTime = -100;
        }
        if (action == 3) {
            // The cursor is saved into heldKeys[2] when leaving so that the next entry can restore
            // it.
            savedValues[2] = cursorIndex;
            clearTable(14, false);
            clearTable(17, false);
            saveSection(1);
        }
        if (action == 1) {
            advanceFrame(14);
            if (dialogPending) {
                dialogPending = false;
                setTransitionPhase(-1);
                elapsedTicks = 0L;
                if (confirmId == 1) {
                    // Event 97 with argument 1 is a confirmed new game. Every progress array and
                    // flag goes back to its starting value before section 3 is saved.
                    if (eventCode == 97 && eventArg == 1) {
                        musicEnabled = false;
                        altModeUnlocked = false;
                        screenOffset = 0;
                        vibrationEnabled = false;
                        active = false;
                        hasMap = false;
                        inputReleased = false;
                        exitPending = false;
                        levelComplete = false;
                        bossReady = false;
                        checkEnemies = false;
                        currentChapter = 0;
                        musicEnabled = false;
                        for (int idx = 0; idx < cellState.length; idx++) {
                            cellState[idx] = 0;
                            itemStates[idx] = 0;
                        }
                        for (int idx = 0; idx < cellRevealed.length; idx++) {
                            cellRevealed[idx] = false;
                        }
                        for (int idx = 0; idx < storedItems.length; idx++) {
                            storedItems[idx] = 0;
                        }
                        for (int idx = 0; idx < storedUpgrades.length; idx++) {
                            storedUpgrades[idx] = 0;
                        }
                        for (int idx = 0; idx < levelUnlocked.length; idx++) {
                            // Only the first cell starts in state 1. All other cells start locked
                            // at 0.
                            if (idx == 0) {
                                levelUnlocked[idx] = 1;
                                levelRanks[idx] = 0;
                            } else {
                                levelUnlocked[idx] = 0;
                                levelRanks[idx] = 0;
                            }
                        }
                        checkpointChapter = -1;
                        checkpointScene = -1;
                        for (int idx = 0; idx < checkpointSlots.length; idx++) {
                            checkpointSlots[idx] = -1;
                        }
                        for (int idx = 0; idx < highScores.length; idx++) {
                            highScores[idx] = 0;
                        }
                        defaultSlot = -1;
                        activeLevel = -1;
                        // A new game starts with 3500 coins and a best time of 1.
                        creditCount = 3500;
                        medkitCount = 1;
                        saveSection(3);
                        debugOverlay = false;
                        markListItem(94, false);
                        exitTimer = 2;
                        String text = BaseCanvas.getText(98);
                        confirmId = 0;
                        eventCode = -1;
                        cheatCode = text;
                        // The message is fitted to 126 px and prepared in sprite set 4 before it
                        // is shown on the in-game panel.
                        currentText = sprites[4].measure(cheatCode, 126);
                        sprites[4].setText(currentText);
                        dirty = true;
                        inGame = true;
                        cursorIndex = 0;
                    }
                } else if (confirmId == 0) {
                    soundPromptDone = true;
                    exitTimer = 4;
                    nextScreen = 3;
                    setPending(-1, -1, false);
                    dirty = false;
                }
            } else if (transitionPhase != -1) {
                if (isPressed(1028)) {
                    playSound(26);
                    // Moving up wraps from the first item to the last. Items whose flag word has
                    // the top bit set are disabled and skipped. This loop only ends if at least
                    // one item is enabled.
                    do
                        if (--cursorIndex < 0) {
                            cursorIndex = itemCount + cursorIndex;
                        }
                    while ((listEntries[cursorIndex]
                            & 0x80000000) == Integer.MIN_VALUE);
                } else if (isPressed(2304)) {
                    playSound(26);
                    // Moving down wraps from the end back to index 0 and skips disabled items in
                    // the same way.
                    do
                        if (++cursorIndex >= itemCount) {
                            cursorIndex -= itemCount;
                        }
                    while ((listEntries[cursorIndex]
                            & 0x80000000) == Integer.MIN_VALUE);
                } else if (isPressed(49184)) {
                    playSound(25);
                    // The low 28 bits of a flag word hold the item's text id, and that id decides
                    // the action taken.
                    if ((listEntries[cursorIndex] & 0xfffffff) == 88) {
                        exitTimer = 4;
                        nextScreen = 16;
                    } else if ((listEntries[cursorIndex] & 0xfffffff) == 90) {
                        exitTimer = 4;
                        nextScreen = 19;
                    } else if ((listEntries[cursorIndex] & 0xfffffff) == 94) {
                        exitTimer = 2;
                        setActiveTextQuiet(97, 0);
                        animTime = -100;
                    } else if ((listEntries[cursorIndex] & 0xfffffff) == 31) {
                        exitTimer = 4;
                        nextScreen = 11;
                    }
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                } else if (isPressed(65536)) {
                    playSound(24);
                    // Going back before the game has started skips straight to screen 3 and marks
                    // the intro as done.
                    if (!active) {
                        soundPromptDone = true;
                        exitTimer = 4;
                        nextScreen = 3;
                        setPending(-1, -1, false);
                    } else {
                        exitTimer = 4;
                        nextScreen = 7;
                    }
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                }
            }
            updatePhase();
        }
        if (action == 2) {
            // Painting is skipped unless something marked the screen dirty or a buy request needs
            // a redraw.
            if (!dirty && !buyRequested) {
                return;
            }
            if (inGame) {
                advanceFrame(17);
                if (eventCode != 97) {
                    currentText = BaseCanvas.getText(98);
                    BaseCanvas.setColor(-4341309);
                    BaseCanvas.fillRect(0, 0, 176, 204);
                    short[] lines = sprites[3].wrapText(currentText, 156);
                    sprites[3].drawWrapped(BaseCanvas.graphics, currentText, lines, 88, 82, 0, -1, 3);
                } else {
                    runTriggers(17);
                    String text;
                    if (hasHelp) {
                        text = BaseCanvas.getText(97);
                    } else {
                        text = BaseCanvas.getText(514);
                    }
                    drawTextAligned(BaseCanvas.getText(94), 17, 5, 0);
                    if (blinkOn()) {
                        drawTextAligned(BaseCanvas.getText(157), 17, 7, 0);
                    } else {
                        drawTextAligned(BaseCanvas.getText(157), 17, 6, 0);
                    }
                    drawTextAligned(text, 17, 14, 0);
                    if (eventArg == 1) {
                        renderElement(17, 10, 0, 0);
                        renderElement(17, 9, 0, 0);
                        drawStringId(17, 13, 0);
                        drawStringId(17, 15, 0);
                    } else {
                        renderElement(17, 11, 0, 0);
                        renderElement(17, 8, 0, 0);
                        drawStringId(17, 16, 0);
                        drawStringId(17, 12, 0);
                    }
                }
            } else {
                runTriggers(14);
                String text = BaseCanvas.getText(86);
                drawTextAligned(text, 14, 6, 0);
                // At most animFrame rows are drawn. Each row shows the item at (scrollOffset+idx)
                // modulo itemCount, so the list wraps around.
                for (int idx = 0; idx < (itemCount < animFrame ? itemCount : animFrame); idx++) {
                    int itemId;
                    if ((itemId = (scrollOffset + idx) % itemCount) >= 0) {
                        if (colOffsets != null) {
                            text = BaseCanvas.getText(listEntries[itemId] & 0xfffffff);
                        } else {
                            text = BaseCanvas.getText(digitCount) + " " + (itemId + 1);
                        }
                        // The disabled test and the cursor test use the row index idx, not itemId,
                        // so they only line up with the items when scrollOffset is 0.
                        if ((listEntries[idx] & 0x80000000) == Integer.MIN_VALUE) {
                            renderElement(14, 23, 0, 0);
                            drawTextAligned(text, 14, 24, 0);
                        } else if (idx == cursorIndex) {
                            // Each row has three element ids: normal at idx+7, selected at idx+11,
                            // and its text slot at idx+15 or idx+19.
                            renderElement(14, idx + 11, 0, 0);
                            drawTextAligned(text, 14, idx + 19, 0);
                        } else {
                            renderElement(14, idx + 7, 0, 0);
                            drawTextAligned(text, 14, idx + 15, 0);
                        }
                    }
                }
            }
        }
        if (action == 4) {
            musicTimer = 1000;
            if (inGame) {
                eventArg = 0;
            }
        }
    }

    // Paged text screen with six pages.
    private static void runLevelPhase(int action) {
        if (action == 0) {
            levelChanged = true;
            setPending(-7, -1, false);
            currentText = BaseCanvas.getText(2073);
            loadTable(19, true, true);
            levelNumber = 1;
            dirty = true;
            dialogDirty = true;
        }
        if (action == 1) {
            advanceFrame(19);
            if (isPressed(4112)) {
                // The pages cycle through 1..6 in both directions. Page n shows text 2073+n-1.
                if (--levelNumber < 1) {
                    levelNumber = 6;
                }
                currentText = BaseCanvas.getText(2073 + (levelNumber - 1));
                playSound(26);
                dialogDirty = true;
                levelChanged = true;
            }
            if (isPressed(8256)) {
                if (++levelNumber > 6) {
                    levelNumber = 1;
                }
                currentText = BaseCanvas.getText(2073 + (levelNumber - 1));
                playSound(26);
                dialogDirty = true;
                levelChanged = true;
            }
            if (isPressed(65536)) {
                playSound(24);
                enterMenuState(currentState);
            }
        }
        if (action == 2) {
            if (!dirty && !buyRequested) {
                return;
            }
            // A page is redrawn once per change. After that, paint only continues while
            // buyRequested is set.
            if (dialogDirty) {
                dialogDirty = false;
            } else if (!buyRequested) {
                return;
            }
            if (levelChanged) {
                runTriggers(19);
                String text = BaseCanvas.getText(2051);
                drawTextAligned(text, 19, 1, 0);
                drawTextAligned(currentText, 19, 2, 0);
                // The page counter reads like "3 / 6".
                text = levelNumber + " / " + 6;
                drawTextAligned(text, 19, 3, 0);
                levelChanged = false;
            }
            renderElement(19, 5, 0, 0);
            renderElement(19, 4, 0, 0);
        }
        if (action == 4) {
            musicTimer = 1000;
        }
    }

    // Yes/no confirmation; yes resets the game state and opens screen 18.
    private static void runQuitPhase(int action) {
        if (action == 0) {
            setPending(-1, -6, false);
            loadTable(12, true, false);
            // The cursor starts on index 1 so the safe choice is preselected. Index 0 is yes.
            cursorIndex = 1;
        }
        if (action == 1) {
            advanceFrame(12);
            if (isPressed(3332)) {
                // Either horizontal key flips between the two choices.
                cursorIndex = (cursorIndex == 0) ? 1 : 0;
                playSound(26);
            } else if (isPressed(49184)) {
                if (cursorIndex == 0) {
                    playSound(25);
                    resetPending = true;
                    forcedRedrawFrames = 30;
                    if (sprites[13] != null) {
                        sprites[13] = null;
                    }
                    if (sprites[7] != null) {
                        sprites[7] = null;
                    }
                    cheatUnlocked = false;
                    releaseAll();
                    loadLevelTables();
                    clearGameState(false);
                    // Any running dialogue script is halted before the actor table is cleared, so
                    // it cannot touch removed actors.
                    if (currentDialog != null) {
                        currentDialog.halt();
                    }
                    currentDialog = null;
                    loadTiles(true);
                    // All 50 actor slots are emptied, and the count is set to zero.
                    for (int idx = 0; idx < 50; idx++) {
                        Actor.entities[idx] = null;
                        Actor.nodeCount = 0;
                    }
                    // State, layout and scripts are rebuilt in that order before the actors are
                    // sorted, so sortActors sees the fresh set.
                    resetState();
                    loadLayout();
                    loadScripts(bytesA);
                    sortActors(0);
                    if (player != null) {
                        Player2.resetTables();
                        setCameraMode(0);
                    }
                    enterMenuState(18);
                } else {
                    playSound(24);
                    enterMenuState(13);
                }
            }
        }
        if (action == 2) {
            if (!dirty && !buyRequested) {
                return;
            }
            runTriggers(12);
            String text = BaseCanvas.getText(2080);
            drawTextAligned(text, 12, 3, 0);
            if (cursorIndex == 0) {
                renderElement(12, 5, 0, 0);
                renderElement(12, 6, 0, 0);
                drawTextAligned(BaseCanvas.getText(2066), 12, 9, 0);
                drawTextAligned(BaseCanvas.getText(2067), 12, 10, 0);
            } else {
                renderElement(12, 7, 0, 0);
                renderElement(12, 4, 0, 0);
                drawTextAligned(BaseCanvas.getText(2066), 12, 8, 0);
                drawTextAligned(BaseCanvas.getText(2067), 12, 11, 0);
            }
        }
        if (action == 4) {
            cursorIndex = 1;
        }
    }



    // Screen handlers take an event: 0 enter, 1 update, 2 paint, 3 leave.
    private static void optionsScreen(int event) {
        if (event == 0) {
            setListAt(-1, extraKeyCodes, 11);
            setPending(-7, -6, false);
            loadTable(15, true, true);
            setTransitionPhase(1);
            dirty = true;
        }
        if (event == 3) {
            saveSection(1);
        }
        if (event == 1) {
            advanceFrame(15);
            if (transitionPhase != -1) {
                moveListCursor(true, true);
                if (isPressed(49184)) {
                    // Item ids keep flag bits in the top nibble, which is masked off before
                    // comparing. Bit 31 marks a disabled item.
                    if ((listEntries[cursorIndex] & 0xfffffff) == 2057) {
                        // Both audioEnabled and musicOn are updated in one expression.
                        // audioEnabled stays true while either music or sound effects are on.
                        audioEnabled = (musicOn = !musicOn) || soundFxOn;
                        if (!musicOn) {
                            PlaybackThread.stopPlayer();
                        }
                        // Inside the game (state 13) the level's music is restarted.
                        // Elsewhere, menu music is restarted.
                        if (currentState == 13) {
                            playMusic(fadeTimer);
                        } else {
                            playMusic(1, 0);
                        }
                    } else if ((listEntries[cursorIndex] & 0xfffffff) == 2058) {
                        soundFxOn = !soundFxOn;
                        audioEnabled = musicOn || soundFxOn;
                        playSound(25);
                    }
                } else if (isPressed(65536)) {
                    playSound(24);
                    exitTimer = 4;
                    // Back reloads the current state, which sends the player to the state the
                    // options screen was opened from.
                    nextScreen = currentState;
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                }
            }
            updatePhase();
        }
        if (event == 2) {
            if (!dirty && !buyRequested) {
                return;
            }
            runTriggers(15);
            drawTextAligned(BaseCanvas.getText(2050), 15, 6, 0);
            for (int row = 0; row < (itemCount < animFrame ? itemCount : animFrame); row++) {
                int index;
                // Rows wrap modulo the item count, so a scrolled menu shows items from the start
                // again.
                if ((index = (scrollOffset + row) % itemCount) >= 0) {
                    String label = (colOffsets != null ? BaseCanvas.getText(listEntries[index] & 0xfffffff)
                            : BaseCanvas.getText(digitCount) + " " + (index + 1)).toUpperCase();
                    String prefix = label + ": ";
                    String line;
                    if (listEntries[index] == 2057) {
                        line = prefix + (musicOn ? BaseCanvas.getText(2055) : BaseCanvas.getText(2056));
                    } else {
                        line = prefix + (soundFxOn ? BaseCanvas.getText(2055) : BaseCanvas.getText(2056));
                    }
                    if (row == cursorIndex) {
                        paintElement(15, row + 9, 0, 0);
                        drawTextAligned(line, 15, row + 13, 0);
                    } else {
                        paintElement(15, row + 7, 0, 0);
                        drawTextAligned(line, 15, row + 11, 0);
                    }
                }
            }
        }
        if (event == 4) {
            musicTimer = 1000;
        }
    }

    private static void mainMenuScreen(int event) {
        if (event == 0) {
            quitRequested = true;
            if (isMusicPlaying() && currentState == 18) {
                PlaybackThread.stopPlayer();
            }
            setListAt(4, keyCodes, 6);
            setPending(-7, -6, false);
            setTransitionPhase(1);
            dirty = true;
            String appProperty;
            // The support entry is disabled when URL-SUPPORT is missing, empty, or "0".
            if ((appProperty = ((MIDlet) GloftSPHO.instance).getAppProperty("URL-SUPPORT")) == null || appProperty.length() == 0
                    || appProperty.trim().equals("0")) {
                markListItem(2048, true);
            }
            // "Continue"-style entry 2052 is disabled when no game is in progress.
            if (!active) {
                markListItem(2052, false);
            }
            // Entering from state 18 starts at the top. Other entries restore the cursor saved on
            // leave in savedValues[4] and [13].
            if (currentState == 18) {
                cursorIndex = 0;
                scrollOffset = 0;
            } else {
                cursorIndex = savedValues[4];
                scrollOffset = savedValues[13];
            }
            animTime = -100;
        }
        if (event == 3) {
            savedValues[4] = cursorIndex;
            savedValues[13] = scrollOffset;
            if (nextScreen == 18) {
                PlaybackThread.stopPlayer();
            }
        }
        if (event == 1) {
            if (dialogPending) {
                dialogPending = false;
                // Only a "yes" (choice 1) to confirmation 2068 starts a load. Game mode 14 reloads
                // through state 3 and marks a restart.
                if (eventCode == 2068 && eventArg == 1) {
                    if (difficulty == 14) {
                        nextState = 2;
                        nextScreen = 3;
                        enterMenuState(4);
                        altModeUnlocked = true;
                    } else {
                        nextState = 2;
                        nextScreen = 7;
                        enterMenuState(4);
                    }
                    setPending(-1, -1, false);
                    return;
                }
                // A "yes" to 2070 saves settings before destroying the app, because nothing runs
                // after destroyApp.
                if (eventCode == 2070 && eventArg == 1) {
                    PlaybackThread.stopPlayer();
                    saveSection(2);
                    GloftSPHO.instance.destroyApp(true);
                    return;
                }
            } else if (transitionPhase != -1) {
                int backAllowed;
                // Entry 2071 hides the left soft key and blocks the back key, since selecting it
                // already leads back to state 18.
                if ((listEntries[scrollOffset + cursorIndex] & 0xfffffff) == 2071) {
                    setPending(-1, -6, false);
                    backAllowed = 0;
                } else {
                    setPending(-7, -6, false);
                    backAllowed = 1;
                }
                if (isPressed(1028)) {
                    playSound(26);
                    // move up, wrapping to the end and skipping disabled items
                    do {
                        if (--cursorIndex < 0) {
                            // Moving up from the very top jumps to the last page, with the cursor
                            // on the last visible row.
                            if (scrollOffset == 0) {
                                cursorIndex = itemCount > animFrame ? animFrame - 1 : itemCount - 1;
                                scrollOffset = itemCount - animFrame > 0 ? itemCount - animFrame : 0;
                            } else {
                                cursorIndex = 0;
                                scrollOffset--;
                            }
                        }
                    } while ((listEntries[scrollOffset + cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
                } else if (isPressed(2304)) {
                    playSound(26);
                    // move down, wrapping to the start and skipping disabled items
                    do {
                        cursorIndex++;
                        // Moving past the last item wraps to the top. Moving past the visible area
                        // scrolls the window by one instead.
                        if (scrollOffset + cursorIndex >= itemCount) {
                            cursorIndex = 0;
                            scrollOffset = 0;
                        } else if (cursorIndex >= animFrame) {
                            scrollOffset++;
                            cursorIndex--;
                        }
                    } while ((listEntries[scrollOffset + cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
                } else if (isPressed(49184)) {
                    int selected = scrollOffset + cursorIndex;
                    playSound(25);
                    if ((listEntries[selected] & 0xfffffff) == 2071) {
                        exitTimer = 4;
                        nextScreen = 18;
                        setPending(-1, -1, false);
                    } else {
                        if ((listEntries[selected] & 0xfffffff) == 2048) {
                            // openUrl returns control to the menu immediately, so no transition or
                            // repaint mode is set for this entry.
                            supportUrl = " ";
                            if (hasHelp) {
                                supportUrl = BaseCanvas.getDefaultSupportUrl();
                            } else {
                                supportUrl = BaseCanvas.midlet.getAppProperty("URL-SUPPORT");
                            }
                            BaseCanvas.openUrl(supportUrl);
                            playSound(25);
                            return;
                        }
                        if ((listEntries[selected] & 0xfffffff) == 2049) {
                            exitTimer = 4;
                            nextScreen = 26;
                        } else if ((listEntries[selected] & 0xfffffff) == 2072) {
                            exitTimer = 4;
                            nextScreen = 31;
                            partSlot = 13;
                        } else if ((listEntries[selected] & 0xfffffff) == 2051) {
                            exitTimer = 4;
                            nextScreen = 16;
                        } else if ((listEntries[selected] & 0xfffffff) == 2050) {
                            exitTimer = 4;
                            nextScreen = 11;
                        } else if ((listEntries[selected] & 0xfffffff) == 2052) {
                            // Confirmations use transition type 2 and stay on this screen,
                            // answered through confirmAnswered on a later frame.
                            exitTimer = 2;
                            setActiveText(2068, 0);
                        } else if ((listEntries[selected] & 0xfffffff) == 2053) {
                            exitTimer = 2;
                            setActiveText(2070, 0);
                        }
                    }
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                } else if (isPressed(65536) && backAllowed != 0) {
                    playSound(24);
                    exitTimer = 4;
                    nextScreen = 18;
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                    setPending(-1, -1, false);
                }
                updatePhase();
            }
        }
        if (event == 2) {
            if (!dirty && !buyRequested) {
                return;
            }
            if (inGame) {
                if (eventCode == 2068 || eventCode == 2070) {
                    advanceFrame(8);
                    runTriggers(8);
                    drawSprite(8, 14, 0, 0, -1, -1);
                    if (eventCode == 2068) {
                        drawText(BaseCanvas.getText(2068), 8, 5);
                    } else {
                        drawText(BaseCanvas.getText(2070), 8, 5);
                    }
                    if (eventArg == 1) {
                        paintElement(8, 7, 0, 0);
                        paintElement(8, 8, 0, 0);
                        drawTextAligned(BaseCanvas.getText(2066), 8, 11, 0);
                        drawTextAligned(BaseCanvas.getText(2067), 8, 12, 0);
                    } else {
                        paintElement(8, 9, 0, 0);
                        paintElement(8, 6, 0, 0);
                        drawTextAligned(BaseCanvas.getText(2066), 8, 10, 0);
                        drawTextAligned(BaseCanvas.getText(2067), 8, 13, 0);
                    }
                }
            } else if (lastDir == -1) {
                advanceFrame(5);
                runTriggers(5);
                for (int row = 0; row < (itemCount < animFrame ? itemCount : animFrame); row++) {
                    String label = (colOffsets != null ? BaseCanvas.getText(listEntries[scrollOffset + row] & 0xfffffff)
                            : BaseCanvas.getText(digitCount) + " " + (row + 1)).toUpperCase();
                    paintElement(5, (cursorIndex == row ? 12 : 5) + row, 0, 0);
                    int element = (cursorIndex == row ? 26 : 19) + row;
                    if ((listEntries[scrollOffset + row] & 0x80000000) == Integer.MIN_VALUE) {
                        // disabled items are drawn with a temporary layout value
                        short savedValue = getTableValue(5, element, 8);
                        setTableValue(5, element, 8, 5);
                        drawTextAligned(label, 5, element, 0);
                        setTableValue(5, element, 8, savedValue);
                    } else {
                        drawTextAligned(label, 5, element, 0);
                    }
                    if (cursorIndex == row) {
                        // Passes the highlighted label to the layer that renders it, for example
                        // for scrolling text.
                        sprites[getTableValue(5, row + 19, 7)].setText(label);
                    }
                }
                if (!isFooterHidden()) {
                    paintElement(5, 34, 0, 0);
                    drawTextAligned(labelOk, 5, 36, 0);
                }
            }
        }
        if (event == 4) {
            if (inGame) {
                // With a confirmation open, the reset only returns the answer to "no".
                eventArg = 0;
                return;
            }
            cursorIndex = 0;
        }
    }

    private static void textScreen(int event) {
        if (event == 0) {
            if (currentState == 28) {
                setPending(-1, -6, false);
                playMusic(1, 0);
                musicTimer = 0;
            } else {
                setPending(-7, -1, false);
            }
            currentText = Actor.fillPlaceholder(currentText = BaseCanvas.getText(3326), getAppVersion());
            loadTable(20, true, true);
            frameData = sprites[getTableValue(20, 2, 7)].wrapText(currentText, getTableValue(20, 2, 5));
            dialogDirty = true;
            stageStep = 0;
            currentPage = 1;
            // Pages are 156 pixels tall. lastPage is the zero-based index of the final page: with
            // a 13-pixel line and 30 lines, 390 / 156 = 2, shown as "1 / 3".
            lastPage = (sprites[getTableValue(20, 2, 7)].getFontHeight() + sprites[getTableValue(20, 2, 7)].getLineGap()) * frameData[0] / 156;
            detailsScrollSpeed = 156;
        }
        if (event == 1) {
            advanceFrame(20);
            // In operator mode, the first confirm press only sets urlPending and shows a notice.
            // The second press opens URL-OPERATOR and leaves the screen.
            if (operatorLinkEnabled && urlPending) {
                if (isPressed(32768) && currentState == 28) {
                    BaseCanvas.openUrl(BaseCanvas.midlet.getAppProperty("URL-OPERATOR"));
                    playSound(25);
                    enterMenuState(7);
                    savedValues[1] = 0;
                    dragDy = 0;
                    scrollDirection = 0;
                }
                return;
            }
            playMusic(1, 0);
            dirty = true;
            if (isPressed(32768) && currentState == 28) {
                playSound(25);
                if (operatorLinkEnabled) {
                    urlPending = true;
                    return;
                }
                enterMenuState(7);
                savedValues[1] = 0;
                dragDy = 0;
                scrollDirection = 0;
            }
            if (isPressed(65536) && currentState != 28) {
                playSound(24);
                enterMenuState(9);
            } else if (isPressed(8256)) {
                stageStep -= detailsScrollSpeed;
                dialogDirty = true;
            } else if (isPressed(4112)) {
                stageStep += detailsScrollSpeed;
                dialogDirty = true;
            }
            int lineHeight = sprites[getTableValue(20, 2, 7)].getFontHeight() + sprites[getTableValue(20, 2, 7)].getLineGap();
            // Scrolling down makes scrollOffset negative, so -312 / 156 + 1 = page 3.
            currentPage = -stageStep / 156 + 1;
            // wrap around at both ends of the text
            if (stageStep < -lineHeight * frameData[0]) {
                stageStep = 0;
                currentPage = 1;
            } else if (stageStep == 156) {
                stageStep = -lastPage * 156;
                currentPage = lastPage + 1;
            }
            if (musicTimer > 0) {
                if (musicTimer < 333 && musicOn) {
                    playMusic(1, 0);
                }
                // Counts down in real frame time. Music is restarted once fewer than 333 ms
                // remain, provided music is on.
                musicTimer -= BaseCanvas.frameTime;
            }
        }
        if (event == 2) {
            if (operatorLinkEnabled && urlPending) {
                paintElementDefault(20, 0);
                // Temporarily overrides the y value of element 2 to place the notice. It is
                // restored so the normal text layout is unchanged.
                short savedValue = getTableValue(20, 2, 3);
                setTableValue(20, 2, 3, 68);
                drawTextAligned(BaseCanvas.getText(179), 20, 2, 0);
                setTableValue(20, 2, 3, savedValue);
                return;
            }
            if (dialogDirty) {
                dialogDirty = false;
            } else if (!buyRequested) {
                return;
            }
            runTriggers(20);
            drawTextAligned(BaseCanvas.getText(90).toUpperCase(), 20, 1, 0);
            // Clips to the 157-pixel text window so lines outside the current page are not drawn.
            // The clip is reset to the full 176 x 204 screen right after.
            BaseCanvas.setClip(getTableValue(20, 2, 2), getTableValue(20, 2, 3), getTableValue(20, 2, 5), 157);
            drawTextStyled(currentText, 20, 2, 0, stageStep, 0, 999);
            BaseCanvas.setClip(0, 0, 176, 204);
            drawTextAligned(currentPage + " / " + (lastPage + 1), 20, 5, 0);
        }
        if (event == 3) {
            urlPending = false;
            clearTable(20, false);
        }
        if (event == 4) {
            musicTimer = 1000;
        }
    }

    /**
     * Toggles every 512 ms (bit 9 of the clock), giving roughly a one-second blink cycle.
     */
    private static boolean blinkOn() {
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            return true;
        }
        return false;
    }

    private static void pressKeyScreen(int event) {
        if (event == 0) {
            // The sound question appears only on the first start, never after a restart. Otherwise
            // the saved music and sound settings are reused.
            if (!soundPromptDone && !altModeUnlocked) {
                setPending(-1, -6, false);
                setActiveTextQuiet(30, 1);
                inGame = true;
                loadTable(2, true, true);
                setTransitionPhase(1);
            } else {
                if (!soundPromptDone && !altModeUnlocked) {
                    musicOn = true;
                    soundFxOn = true;
                }
                audioEnabled = musicOn || soundFxOn;
                playMusic(1, 1);
            }
            loadTable(3, true, true);
            musicTimer = 0;
            // Layer 1 is loaded from pack "/5" only if it is not already in memory. It is released
            // again on leave.
            BaseCanvas.loadResource("/5");
            currentScreen = 1;
            if (sprites[1] == null) {
                sprites[1] = loadLayer(1, true, true);
            }
            BaseCanvas.flushLoad();
        }
        if (event == 3) {
            // Layout 2 was loaded only for the sound question, so it is unloaded only when that
            // question was part of this visit.
            if (!soundPromptDone) {
                clearTable(2, false);
            }
            clearTable(3, false);
            if (sprites[1] != null) {
                sprites[1].release();
                sprites[1] = null;
            }
        }
        if (event == 1) {
            // While the sound question is open, keys are consumed by it and nothing else on this
            // screen reacts.
            if (!soundPromptDone && !altModeUnlocked && dialogPending) {
                dialogPending = false;
                if (eventCode == 30) {
                    if (eventArg == 1) {
                        musicOn = true;
                        soundFxOn = true;
                        audioEnabled = musicOn || soundFxOn;
                        playMusic(1, 1);
                    } else {
                        musicOn = false;
                        soundFxOn = false;
                        audioEnabled = musicOn || soundFxOn;
                    }
                    setPending(-1, -1, false);
                }
                return;
            }
            if (isPressed(16416)) {
                // With no game in progress, a new game starts at level 0 through the loading state
                // (4), then moves on to state 18.
                if (!active) {
                    volume = 0;
                    enterMenuState(4);
                    nextScreen = 18;
                    nextState = 1;
                    savedValues[1] = 0;
                    dragDy = 0;
                    scrollDirection = 0;
                    difficulty = 14;
                } else if (exitPending) {
                    resumeSavedGame();
                    loadLevel(3);
                    savedValues[1] = 0;
                    dragDy = 0;
                    scrollDirection = 0;
                    savedValues[0] = 0;
                    partSlot = 7;
                } else {
                    savedValues[1] = 0;
                    dragDy = 0;
                    scrollDirection = 0;
                    savedValues[0] = 0;
                    enterMenuState(7);
                }
                playSound(25);
            }
        }
        if (event == 2) {
            if (!soundPromptDone && !altModeUnlocked && inGame) {
                runTriggers(2);
                drawText(BaseCanvas.getText(getTableValue(2, 5, 16)), 2, 5);
                paintElement(2, eventArg == 1 ? 8 : 6, 0, 0);
                paintElement(2, eventArg == 0 ? 9 : 7, 0, 0);
                drawStringId(2, eventArg == 1 ? 12 : 10, 0);
                drawStringId(2, eventArg == 0 ? 13 : 11, 0);
                advanceFrame(2);
            } else {
                advanceFrame(3);
                runTriggers(3);
                if (blinkOn()) {
                    drawStringId(3, 2, 0);
                }
                drawStringId(3, 3, 0);
            }
        }
        if (event == 4) {
            // The sound question defaults to "yes".
            eventArg = 1;
        }
    }

    private static void updateSlide() {
        // a new key in the sliding direction ends the slide at once
        if (isPressed(8256) && (menuSlide & 0x2000) != 0 || isPressed(4112) && (menuSlide & 0x1000) != 0) {
            menuSlide = 0;
            dragDy += screenState * menuCursor;
            scrollDirection += slideStepY * menuCursor;
            maxCount = 0;
            screenState = 0;
            slideStepY = 0;
            if (hasMap) {
                setPending(-11, -9, false);
                return;
            }
            setPending(-11, -1, false);
            return;
        }
        // Decrement before testing, so exactly slideSteps moves happen after startSlide.
        if (--menuCursor < 0) {
            maxCount = 0;
            screenState = 0;
            slideStepY = 0;
            return;
        }
        dragDy += screenState;
        scrollDirection += slideStepY;
    }

    /**
     * Moves the view between two anchor points of layout 27 (elements 51 + index) in 6 equal
     * steps. Integer division truncates, so a distance of 20 gives a step of 3 and the slide
     * covers 18.
     */
    private static void startSlide(int from, int to) {
        short fromX = getTableValue(27, from + 51, 2);
        short fromY = getTableValue(27, from + 51, 3);
        short toX = getTableValue(27, to + 51, 2);
        short toY = getTableValue(27, to + 51, 3);
        screenState = (toX - fromX) / 6;
        slideStepY = (toY - fromY) / 6;
        maxCount = 1;
        // updateSlide applies a step while the decremented count is still >= 0. That means 6 moves
        // (counts 5..0), and the slide ends on the frame the count reaches -1.
        menuCursor = 6;
    }

    private static byte cellType(int row, int column) {
        byte cell = cellAt(row, column);
        return MusicData.levelTypes[cell];
    }

    private static byte cellAt(int row, int column) {
        // The table is stored row-major with a fixed stride of 7 cells per row. Cell (2, 3) is
        // therefore index 17, even for rows that rowLength reports as 6 long.
        return cellOrder[row * 7 + column];
    }

    /**
     * Returns the first column, scanning left to right, whose cell type matches. Returns -1 when
     * the row holds no such type.
     */
    private static int findColumn(int row, int type) {
        for (int column = 0; column < 7; column++) {
            if (cellType(row, column) == type) {
                return column;
            }
        }
        return -1;
    }

    /**
     * Rows 3-5 and 9-11 are the short rows. rowLength relies on this list.
     */
    private static boolean isShortRow(int row) {
        if (row != 3 && row != 4 && row != 5 && row != 9 && row != 10 && row != 11) {
            return false;
        }
        return true;
    }

    /**
     * The type must occur in the row, because the column from findColumn is used directly as an
     * index.
     */
    private static byte cellValue(int row, int type) {
        byte cell = cellAt(row, findColumn(row, type));
        return levelUnlocked[cell];
    }

    private static int rowLength(int row) {
        if (isShortRow(row)) {
            return 6;
        }
        return 7;
    }

    /**
     * Adds the scores of all 7 stored cells of every selected row. It does not use rowLength, so
     * short rows still contribute their seventh cell.
     */
    private static int sumSelectedCells() {
        int total = 0;
        int count = selectedCount();
        for (int r = 0; r < count; r++) {
            for (int column = 0; column < 7; column++) {
                byte cell = cellAt(chapterIds[r], column);
                total += cellState[cell];
            }
        }
        return total;
    }

    // Formats a number with "," between groups of three digits.
    static String formatThousands(int value) {
        String prefix = "";
        if (value < 1000) {
            return "" + value;
        }
        // The lowest group is always written as three digits: 1234567 % 1000 = 567, and 1005 %
        // 1000 = 5 becomes "005".
        int lowPart = value % 1000;
        String result = prefix + lowPart / 100 + lowPart % 100 / 10 + lowPart % 10;
        do {
            // Shifts one group left each pass. The loop runs until fewer than three digits' worth
            // of groups remain above the current one.
            int group = (value /= 1000) % 1000;
            String separator = ",";
            // Middle groups keep their leading zeros. Only the top group is written without
            // padding, so the result never starts with "0".
            if (value >= 1000) {
                result = "" + group / 100 + group % 100 / 10 + group % 10 + separator + result;
            } else {
                result = "" + value % 1000 + separator + result;
            }
        } while (value / 1000 != 0);
        return result;
    }



   // Phase 0 enters the screen, 1 updates it, 2 draws it, 3 leaves it, 4 sets a prompt's default answer
   private static void worldMapScreen(int phase) {
      // Layer 13 is loaded from archive "/5" only the first time the screen is entered and is kept
      // afterwards, so re-entering skips the load.
      if (phase == 0) {
         if (sprites[13] == null) {
            currentScreen = 1;
            BaseCanvas.loadResource("/5");
            sprites[13] = loadLayer(10, true, true);
            BaseCanvas.flushLoad();
         }

         // Entry is always in this order: music, soft key labels, dialogue, transition, then the
         // derived counters and cursor, which the draw phase reads.
         playMusic(4);
         setList(-1, digitRows);
         if (hasMap) {
            setPending(-11, -9, false);
         } else {
            loadTable(10, true, true);
            // Any earlier dialogue is reset and its layers released before a new one is made, so
            // only one dialogue owns the shared layers at a time.
            if (transition != null) {
               transition.reset();
               Dialogue.releaseLayers();
               transition = null;
            }

            transition = new Dialogue();
            setPending(-1, -1, false);
            // Which text pair the dialogue opens with depends on how the screen was reached:
            // 407–409 only when the mode is not 31 and no entry is selected, otherwise 412–413.
            if (currentState != 31 && inputState == -1) {
               transition.start(sprites[3], 407, 409, -1);
            } else {
               transition.start(sprites[3], 412, 413, -1);
            }
         }

         setTransitionPhase(1);
         // The unlocked count is recomputed on every entry because it depends on the found items
         // saved since the last visit.
         unlockedCount = computeUnlockedCount();
         cursorIndex = savedValues[1];
         screenState = 0;
         maxCount = countCollectedItems();
         // The map is positioned from table 27 rows 51 onward, one row per chapter, using columns
         // 2 and 3 as the x and y of that chapter.
         short x = getTableValue(27, 51 + cursorIndex, 2);
         short y = getTableValue(27, 51 + cursorIndex, 3);
         // Once set, the unlocked flag is never cleared here. It is taken from the first chapter
         // flag of the mode that is not in use: the alt table while in the normal mode, the main
         // table while in alt mode.
         if (!altModeUnlocked) {
            if (!musicEnabled) {
               altModeUnlocked = levelRanks[0] == 1;
            } else {
               altModeUnlocked = levelUnlocked[0] == 1;
            }
         }

         // In mode 28, once the alt mode is unlocked, the opening dialogue is replaced by text 568
         // alone.
         if (currentState == 28 && altModeUnlocked) {
            loadTable(10, true, true);
            if (transition != null) {
               transition.reset();
               Dialogue.releaseLayers();
               transition = null;
            }

            transition = new Dialogue();
            transition.start(sprites[3], 568, 568, -1);
         }

         // The map is offset so the chapter point lands at 88, 102. For a point at 120, 150 this
         // gives offsets 32 and 48.
         slideStepY = x - 88;
         dragDy = y - 102;
         lastPage = 0;
         // Settings are written only when a flag asks for it, and the flag is cleared straight
         // after so the next entry does not save again.
         if (saveOnEnter) {
            saveSection(1);
         }

         saveOnEnter = false;
         menuOpen = false;
         // The menu starts closed and fully slid out at 132, with the cursor on the last item.
         menuCursor = menuItemCount - 1;
         menuSlide = 132;
         resetView();
      }

      if (phase == 3) {
         if (transition != null) {
            transition.reset();
            Dialogue.releaseLayers();
            transition = null;
         }

         // The chapter cursor is stored back into slot 1 of the shared cursors on leaving, and is
         // read back from there on the next entry.
         savedValues[1] = cursorIndex;
      }

      if (phase == 1) {
         // A pending prompt answer is handled once and cleared, and no other input is read on that
         // frame.
         if (dialogPending) {
            dialogPending = false;
            // For prompt 41, answer 1 saves record 2 and quits. The return stops the rest of the
            // update from running after quit.
            if (eventCode == 41 && eventArg == 1) {
               saveSection(2);
               BaseCanvas.quit();
               return;
            }

            if (eventCode == 41 && eventArg == 0) {
               cursorIndex = 0;
            } else if (eventCode == 567 && eventArg == 1 && altModeUnlocked) {
               // Swapping the mode flips both the selection and the active flag, so the selection
               // always mirrors the active mode.
               menuDirty = !menuDirty;
               musicEnabled = !musicEnabled;
               redraw = true;
               applyModeSwap();
               // Swap the found items and chapter flags of both modes
               byte[] swap = new byte[84];
               System.arraycopy(cellState, 0, swap, 0, cellState.length - 1);
               System.arraycopy(itemStates, 0, cellState, 0, cellState.length - 1);
               System.arraycopy(swap, 0, itemStates, 0, cellState.length - 1);
               saveSection(4);
               System.arraycopy(levelUnlocked, 0, swap, 0, levelUnlocked.length - 1);
               System.arraycopy(levelRanks, 0, levelUnlocked, 0, levelUnlocked.length - 1);
               System.arraycopy(swap, 0, levelRanks, 0, levelUnlocked.length - 1);
               // Counts and cursor are rebuilt from the newly active arrays so the map shows the
               // other mode's progress.
               unlockedCount = computeUnlockedCount();
               cursorIndex = 0;
               screenState = 0;
               maxCount = countCollectedItems();
               saveSection(10);
            }
         } else if (!hasMap) {
            advanceFrame(27);
            if (currentState != 31 && inputState == -1) {
               // Input is ignored while the dialogue waits. Otherwise key 32768 leaves for state
               // 31 with loading target 7.
               if ((transition == null || !transition.isWaiting()) && isPressed(32768)) {
                  playSound(25);
                  nextScreen = 31;
                  exitTimer = 4;
                  introTimer = 7;
                  setTransitionPhase(-1);
                  dirty = false;
                  elapsedTicks = 0L;
                  updatePhase();
               }
            } else if ((transition == null || !transition.isWaiting()) && isPressed(16416) && cursorIndex < unlockedCount) {
               currentChapter = chapterIds[cursorIndex];
               playSound(25);
               countB = countCollected();
               nextScreen = 8;
               savedValues[10] = 0;
               exitTimer = 4;
               setTransitionPhase(-1);
               elapsedTicks = 0L;
               updatePhase();
            }
         } else if (transition == null || !transition.isWaiting()) {
            advanceFrame(27);
            if (menuOpen) {
               // While the menu is opening, menuSlide drops 16 per frame to 0, and input is
               // skipped until it gets there. Setting forcedRedrawFrames to 4 makes the next
               // frames repaint in full.
               if (menuSlide > 0) {
                  if ((menuSlide -= 16) <= 0) {
                     menuSlide = 0;
                  }

                  forcedRedrawFrames = 4;
                  return;
               }

               if (isPressed(1028)) {
                  playSound(26);
                  // Item 1 is the operator link. When the link is off the cursor steps over it,
                  // and it wraps around at both ends.
                  if (++menuCursor == 1 && !operatorLinkEnabled) {
                     menuCursor++;
                  }

                  if (menuCursor >= menuItemCount) {
                     menuCursor = 0;
                  }
               } else if (isPressed(2304)) {
                  playSound(26);
                  if (--menuCursor == 1 && !operatorLinkEnabled) {
                     menuCursor--;
                  }

                  if (menuCursor < 0) {
                     menuCursor = menuItemCount - 1;
                  }
               } else if (isPressed(16416)) {
                  playSound(25);
                  if (menuCursor == 2) {
                     exitTimer = 4;
                     nextScreen = 9;
                     savedValues[2] = 0;
                     setTransitionPhase(-1);
                     dirty = false;
                     elapsedTicks = 0L;
                  } else {
                     if (menuCursor == 1) {
                        String operatorUrl = BaseCanvas.midlet.getAppProperty("URL-OPERATOR");
                        BaseCanvas.openUrl(operatorUrl);
                        playSound(25);
                        // An operator URL property of "0" turns the link entry off. Any other
                        // value keeps it on.
                        if (operatorUrl.equals("0")) {
                           operatorLinkEnabled = false;
                           return;
                        }

                        operatorLinkEnabled = true;
                        return;
                     }

                     if (menuCursor == 0) {
                        playSound(25);
                        exitTimer = 2;
                        setActiveText(41, 0);
                        setTransitionPhase(-1);
                        elapsedTicks = 0L;
                     }
                  }
               }
            } else {
               // While closing, menuSlide grows 16 per frame up to 132, and chapter input waits
               // until the menu is fully out.
               if (menuSlide < 132) {
                  if ((menuSlide += 16) >= 132) {
                     menuSlide = 132;
                  }

                  forcedRedrawFrames = 4;
                  return;
               }

               if (screenState == 1) {
                  updateSlide();
               } else if (transitionPhase != -1) {
                  if (isPressed(6416)) {
                     playSound(26);
                     // The chapter cursor is clamped to 0–5 (6 chapters). It only animates when it
                     // actually moved.
                     if (--cursorIndex < 0) {
                        cursorIndex = 0;
                     } else {
                        scrollDirection = 0;
                        scrollDirection = 4096;
                        animateCursor(cursorIndex + 1, cursorIndex);
                     }
                  } else if (isPressed(9284)) {
                     playSound(26);
                     if (++cursorIndex >= 6) {
                        cursorIndex--;
                     } else {
                        scrollDirection = 0;
                        scrollDirection = 8192;
                        animateCursor(cursorIndex - 1, cursorIndex);
                     }
                  } else if (isPressed(16416) && cursorIndex < unlockedCount) {
                     currentChapter = chapterIds[cursorIndex];
                     playSound(25);
                     countB = countCollected();
                     nextScreen = 8;
                     savedValues[10] = 0;
                     exitTimer = 4;
                     setTransitionPhase(-1);
                     elapsedTicks = 0L;
                  }
               }
            }

            if (isPressed(65536)) {
               playSound(25);
               // Opening starts the slide at menuItemCount × 44 and closing starts it at 0. From
               // there the per-frame steps above carry it to 0 or 132.
               menuOpen = !menuOpen;
               menuCursor = menuItemCount - 1;
               if (menuOpen) {
                  menuSlide = menuItemCount * 44;
               } else {
                  menuSlide = 0;
               }
            } else if (isPressed(32768)) {
               if (hasMap) {
                  playSound(25);
                  nextScreen = 31;
                  exitTimer = 4;
                  introTimer = 7;
                  setTransitionPhase(-1);
                  dirty = false;
                  elapsedTicks = 0L;
               }
            } else if (isPressed(262144) && altModeUnlocked && !menuOpen) {
               exitTimer = 2;
               setActiveText(567, 1);
               setTransitionPhase(-1);
               elapsedTicks = 0L;
            }

            updatePhase();
         }

         if (transition != null && (!hasMap || currentState == 28)) {
            transition.update();
            // When the dialogue finishes, it is dropped and a full redraw is forced for three
            // repaints.
            if (!transition.isLoaded()) {
               transition = null;
               redraw = true;
               repaintFrames = 3;
            }
         }
      }

      if (phase == 2) {
         // Nothing is drawn while drawing is suspended, or while neither the screen nor the
         // overlay is visible.
         if (drawSuspended) {
            return;
         }

         if (!dirty && !buyRequested) {
            return;
         }

         if (inGame) {
            if (eventCode == 41) {
               advanceFrame(7);
               runTriggers(7);
               drawStringId(7, 5, 0);
               // On prompt 41, the highlighted and plain graphics swap with the choice: 1
               // highlights element 8 and label 11, 0 highlights element 9 and label 13.
               drawElement(7, eventArg == 1 ? 8 : 6);
               drawElement(7, eventArg == 0 ? 9 : 7);
               drawStringId(7, eventArg == 1 ? 11 : 10, 0);
               drawStringId(7, eventArg == 0 ? 13 : 12, 0);
            } else if (eventCode == 567) {
               advanceFrame(31);
               runTriggers(31);
               drawTextAligned(getText(567) + getText(musicEnabled ? 569 : 570), 31, 3, 0);
               if (eventArg == 1) {
                  paintElement(31, 5, 0, 0);
                  paintElement(31, 6, 0, 0);
                  drawStringId(31, 9, 0);
                  drawStringId(31, 10, 0);
               } else {
                  paintElement(31, 7, 0, 0);
                  paintElement(31, 4, 0, 0);
                  drawStringId(31, 8, 0);
                  drawStringId(31, 11, 0);
               }
            }
         } else {
            // The counter goes down every draw, and redraw is forced while it is still positive. A
            // value of 4 gives three forced frames.
            if (--forcedRedrawFrames > 0) {
               redraw = true;
            }

            if (redraw) {
               paintElementDefault(27, 0);
            }

            if (redraw) {
               drawElement(27, 1);
            }

            if (redraw) {
               if (musicEnabled && altModeUnlocked) {
                  drawElement(27, 4);
               } else {
                  drawElement(27, 3);
               }
            }

            if (redraw) {
               paintElementDefault(27, 5);
               drawElement(27, 6);
               drawElement(27, 7);
               drawElement(27, 8);
               drawElement(27, 9);
               drawElement(27, 11);
               drawElement(27, 13);
               drawElement(27, 10);
               drawElement(27, 2);
               drawText("" + foundTotal(), 27, 12);
               drawText("" + collectedTotal(), 27, 14);
               drawText(maxCount + " / " + 150, 27, 15);
            }

            drawElement(27, 2);
            if (cursorIndex < unlockedCount) {
               // Chapter details are drawn only when the menu is closed and fully slid out
               // (menuSlide at 132).
               if (!menuOpen && (menuSlide >= 132 || menuOpen)) {
                  if (hasMap && (transition == null && currentState == 28 || currentState != 28)) {
                     short left = getTableValue(27, 82, 2);
                     short top = getTableValue(27, 82, 3);
                     short width = getTableValue(27, 82, 5);
                     short height = getTableValue(27, 82, 6);
                     BaseCanvas.setColor(3362151);
                     BaseCanvas.fillRect(left, top, width, height);
                     drawStringId(27, 82, 0);
                  }

                  drawElement(27, 18 + cursorIndex);
                  if (redraw) {
                     drawElement(27, 16);
                     // Without a title table, the title is the chapter label text plus the number
                     // starting at 1. With one, only the low 28 bits of the id select the text.
                     drawText((colOffsets != null ? getText(listEntries[cursorIndex] & 0xfffffff)
                           : getText(digitCount) + " " + (cursorIndex + 1))
                           .toUpperCase(), 27, 17);
                  }

                  paintElement(27, 46, 0, 0);
                  paintElement(27, 47, 0, 0);
                  int found = 0;
                  // Progress adds up the found flags of the chapter's 7 items and shows them
                  // against a fixed 25.
                  for (int slot = 0; slot < 7; slot++) {
                     byte item = cellAt(chapterIds[cursorIndex], slot);
                     found += cellState[item];
                  }

                  paintSpriteFull(BaseCanvas.graphics, 27, 48, found, 25, false, 0, 0);
                  String progress = found + " / " + 25;
                  paintElement(27, 50, 0, 0);
                  drawTextAligned(progress, 27, 49, 0);
               }
            } else if (!menuOpen && (menuSlide >= 132 || menuOpen)) {
               drawElement(27, 30 + cursorIndex);
               paintElement(27, 16, 0, 0);
               drawTextAligned(getText(231).toUpperCase(), 27, 17, 0);
               paintElement(27, 42, 0, 0);
               paintElement(27, 43, 0, 0);
               paintElement(27, 44, 0, 0);
               // A locked chapter shows the total of found items it needs.
               drawTextAligned("" + mapData[cursorIndex], 27, 45, 0);
            }

            if (menuOpen || menuSlide < 132 && !menuOpen) {
               for (int item = 0; item < menuItemCount; item++) {
                  // Without the operator link the entries below it move up one row
                  if (item >= 1 && !operatorLinkEnabled) {
                     if (item == 1) {
                        continue;
                     }

                     short y = getTableValue(27, item + 63 - 1, 3);
                     setTableValue(27, item + 63, 3, y);
                     setTableValue(27, item + 67, 3, y);
                  }

                  paintElement(27, (item == menuCursor ? 67 : 63) + item, -148, menuSlide);
               }

               if (menuOpen && menuSlide == 0) {
                  // The same shift is applied to the cursor's highlight and label rows, so they
                  // sit on the moved entry.
                  if (menuCursor > 1 && !operatorLinkEnabled) {
                     short x = getTableValue(27, 71 + menuCursor - 1, 2);
                     short y = getTableValue(27, 71 + menuCursor - 1, 3);
                     setTableValue(27, 71 + menuCursor, 2, x);
                     setTableValue(27, 71 + menuCursor, 3, y);
                  }

                  paintElement(27, 71 + menuCursor, -58, 0);
                  if (menuCursor > 1 && !operatorLinkEnabled) {
                     short y = getTableValue(27, 75 + menuCursor - 1, 3);
                     setTableValue(27, 75 + menuCursor, 3, y);
                  }

                  drawStringId(27, 75 + menuCursor, -58);
               }
            }

            if (!hasMap) {
               if (currentState != 31 && inputState == -1) {
                  paintElement(27, 81, -148, 0);
                  paintElement(27, 80, 148, 0);
                  if (transition == null || !transition.isWaiting()) {
                     advanceFrame(27);
                     paintElement(27, 79, 148, 0);
                  }
               } else {
                  paintElement(27, 81, -148, 0);
                  paintElement(27, 80, 148, 0);
                  if (transition == null || !transition.isWaiting()) {
                     short left = getTableValue(27, 82, 2);
                     short top = getTableValue(27, 82, 3);
                     short width = getTableValue(27, 82, 5);
                     short height = getTableValue(27, 82, 6);
                     BaseCanvas.setColor(3362151);
                     BaseCanvas.fillRect(left, top, width, height);
                     drawStringId(27, 82, 0);
                  }
               }
            }
         }

         if (transition != null && (!hasMap || currentState == 28)) {
            transition.draw();
         }
      }

      // A prompt's default answer is 1 for the mode prompt and 0 for all others.
      if (phase == 4 && inGame) {
         if (eventCode == 567) {
            eventArg = 1;
            return;
         }

         eventArg = 0;
      }
   }

   public static boolean isTerminal() {
      return difficulty == 14;
   }

   public static boolean isOddDifficulty() {
      // Stage parity splits the stages into two groups. Stage 14 is the terminal stage.
      return difficulty % 2 == 1;
   }

   public static boolean isEvenDifficulty() {
      return difficulty % 2 == 0;
   }

   public static boolean isNeutralType() {
      return currentLevelType == 0 || currentLevelType == 13 || currentLevelType == 1 || currentLevelType == 2;
   }

   public static boolean isTypeThreeOrFour() {
      return currentLevelType == 3 || currentLevelType == 4;
   }

   public static boolean isTypeFive() {
      return currentLevelType == 5;
   }

   public static boolean isTypeSix() {
      return currentLevelType == 6;
   }

   public static boolean isTypeSeven() {
      return currentLevelType == 7;
   }

   public static boolean isTypeEleven() {
      return currentLevelType == 11;
   }

   public static boolean isTypeTwelve() {
      return currentLevelType == 12;
   }

   public static boolean isTypeEight() {
      return currentLevelType == 8;
   }

   public static boolean isTypeFourteen() {
      return currentLevelType == 14;
   }

   public static boolean isTypeSixteenToNineteen() {
      return currentLevelType == 16 || currentLevelType == 18 || currentLevelType == 19;
   }

   public static boolean isTypeTwenty() {
      return currentLevelType == 20;
   }

   public static boolean isTypeTwentyOne() {
      return currentLevelType == 21;
   }

   public static boolean isTypeTwentyFour() {
      return currentLevelType == 24;
   }

   public static boolean isTypeTwentyThree() {
      return currentLevelType == 23;
   }

   public static boolean isTypeTwentySeven() {
      return currentLevelType == 27;
   }

   // Number of chapters unlocked by the total of found items; marks their first item as reached
   private static int computeUnlockedCount() {
      // With everything unlocked, all 6 chapters count as unlocked. Before progress has loaded,
      // none do.
      if (vibrationEnabled) {
         return 6;
      } else if (!soundPromptDone) {
         return 0;
      } else {
         int uc = 0;
         int nc = 0;

         // The total covers all 12 × 7 found items of the active mode.
         for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 7; j++) {
               nc += cellState[i * 7 + j];
            }
         }

         // The thresholds are scanned from the highest down, and the first one reached gives the
         // count. For example, with a total of 30 and thresholds 0, 10, 20, 40…, the result is 3.
         for (int i = 5; i >= 0; i--) {
            if (nc >= mapData[i]) {
               uc = i + 1;
               break;
            }
         }

         // The first item of every unlocked chapter is flagged as reached. Record 10 is saved only
         // when a flag changes.
         for (int i = 0; i < uc; i++) {
            byte fu = cellAt(chapterIds[i], 0);
            if (levelUnlocked[fu] != 1) {
               levelUnlocked[fu] = 1;
               saveSection(10);
            }
         }

         return uc;
      }
   }

   // Flags set in the two tables of the current chapter, at most 5
   private static int countCollected() {
      if (vibrationEnabled) {
         return 5;
      } else {
         int nc = 0;
         int np = 0;
         if (isDoubleChapter(currentChapter)) {
            // chapterPairs holds two tables per chapter, at 2c and 2c+1. Items are 7 per table, so
            // flag index = table × 7 + item.
            byte ns = LevelData.chapterPairs[currentChapter << 1];
            // For double chapters the first table counts items 4–6, or 3–6 for chapter 10, and the
            // second table counts items 3–6. Other chapters count items 0–3 of the first table and
            // 0–2 of the second. The sum is capped at 5.
            int nn = currentChapter == 10 ? 3 : 4;

            while (nn < 7) {
               if (levelUnlocked[ns * 7 + nn] == 1) {
                  nc++;
               }

               nn++;
            }

            ns = LevelData.chapterPairs[(currentChapter << 1) + 1];
            nn = 3;

            while (nn < 7) {
               if (levelUnlocked[ns * 7 + nn] == 1) {
                  np++;
               }

               nn++;
            }

            return nc + np > 5 ? 5 : nc + np;
         } else {
            byte ns = LevelData.chapterPairs[currentChapter << 1];
            int nn = 0;

            while (nn < 4) {
               if (levelUnlocked[ns * 7 + nn] == 1) {
                  nc++;
               }

               nn++;
            }

            ns = LevelData.chapterPairs[(currentChapter << 1) + 1];
            nn = 0;

            while (nn < 3) {
               if (levelUnlocked[ns * 7 + nn] == 1) {
                  np++;
               }

               nn++;
            }

            return nc + np > 5 ? 5 : nc + np;
         }
      }
   }

   private static int findCurrentIndex() {
      // Returns the position (0–6) of the current screen type among the stage's 7 screens, or -1
      // on the terminal stage or when it is not found.
      if (difficulty == 14) {
         return -1;
      } else {
         for (int i = 0; i < 7; i++) {
            byte ct = LevelData.stageScreens[difficulty * 7 + i];
            if (currentLevelType == ct) {
               return i;
            }
         }

         return -1;
      }
   }

   private static boolean areSlotsSatisfied() {
      return isTerminal() || isSlotSatisfied(0) && isSlotSatisfied(1);
   }

   public static int getSlotValue() {
      int slot = readSlot(0);
      // In a slot entry, -2 means use the default slot and -1 means no slot.
      if (slot == -2) {
         return defaultSlots[defaultSlot];
      } else {
         return slot == -1 ? -1 : readSlot(2);
      }
   }

   private static boolean canProceed() {
      if (isTerminal()) {
         return true;
      } else {
         int slot0 = readSlot(0);
         // An empty or default first slot always passes. The second passes when it has no item or
         // the item is held.
         boolean firstOk = slot0 != -2 && slot0 != -1 ? checkpointSlots[slot0] >= 0 : true;
         int slot1 = slotItemId(1);
         boolean secondOk = slot1 < 0 ? true : isEquipmentOwned(slot1);
         return firstOk && secondOk;
      }
   }

   static int slotType(int position) {
      if (isTerminal()) {
         return -1;
      } else {
         int i = readSlot(position);
         if (position == 0) {
            if (i == -2) {
               // The default slot and its item are clamped to 0 so the lookup never reads a
               // negative index.
               if (defaultSlot < 0) {
                  defaultSlot = 0;
               }

               if (checkpointSlots[defaultSlot] < 0) {
                  checkpointSlots[defaultSlot] = 0;
               }

               return checkpointSlots[defaultSlot];
            } else {
               return i == -1 ? -1 : checkpointSlots[i];
            }
         } else {
            // For positions other than 0, -2 maps to the default value and other values are
            // returned as they are.
            return i == -2 ? activeLevel : (i == -1 ? -1 : i);
         }
      }
   }

   private static boolean isSlotSatisfied(int position) {
      int i = readSlot(position);
      if (i < 0) {
         return true;
      } else if (position == 0) {
         return checkpointSlots[i] != -1;
      } else {
         return isEquipmentOwned(mapDirection(i));
      }
   }

   private static int readSlot(int position) {
      // slotTable holds 3 shorts per item position and 7 positions per chapter. Chapter 2,
      // position 3, field 1 gives (14+3)×3+1 = 52.
      int i = (currentChapter * 7 + mapSlot()) * 3 + position;
      if (position == 0) {
         // Field 0 is stored multiplied by 4 when non-negative, so 13 reads as 3. The negative
         // markers -1 and -2 pass through unchanged.
         return costs[i] >= 0 ? costs[i] / 4 : costs[i];
      } else {
         return costs[i];
      }
   }

   private static String slotName(int position) {
      int i = readSlot(position);
      if (i < 0) {
         return "";
      } else {
         // Field 0 rebuilds the stored multiple of 4 (i << 2) before looking up the item.
         return position == 0
               ? entryText(0, itemIdFromIndex(0 + (i << 2)), 0)
               : entryText(1, mapDirection(i), 0);
      }
   }

   private static int slotItemId(int position) {
      int i = readSlot(position);
      if (i < 0) {
         return -1;
      } else {
         return position == 0 ? itemIdFromIndex(0 + (i << 2)) : mapDirection(i);
      }
   }

   private static int getRequired(int position, int index) {
      // This reads a field of any position of the current chapter without the ÷4 decoding of field
      // 0.
      int i = (currentChapter * 7 + index) * 3 + position;
      return costs[i];
   }

   // Shows the name of the first slot whose item is still missing
   private static void drawSlotPrompt() {
      advanceFrame(33);
      runTriggers(33);
      String template = BaseCanvas.getText(308);
      int item = 0;
      String name = "";
      // The first slot is checked before the second. When both are satisfied, the name stays empty
      // and the item stays 0.
      if (!isSlotSatisfied(0)) {
         name = slotName(0);
         item = slotItemId(0);
      } else if (!isSlotSatisfied(1)) {
         name = slotName(1);
         item = slotItemId(1);
      }

      drawTextAligned(Actor.fillPlaceholder(template, "\\4" + name + "\\0"), 33, 4, 0);
      int color = 7;
      // Items 12 and 13 use fixed colours 7 and 46. Ids below 12 take their own colour.
      if (item >= 12) {
         if (item == 12) {
            color = 7;
         }

         if (item == 13) {
            color = 46;
         }
      } else {
         color = itemColor(item);
      }

      setTableValue(33, 3, 7, color);
      paintElement(33, 3, 0, 0);
      if (eventArg == 1) {
         paintElement(33, 6, 0, 0);
         paintElement(33, 7, 0, 0);
         drawStringId(33, 10, 0);
         drawStringId(33, 11, 0);
         return;
      }

      paintElement(33, 8, 0, 0);
      paintElement(33, 5, 0, 0);
      drawStringId(33, 9, 0);
      drawStringId(33, 12, 0);
   }



    private static void runPhase(int phase)
    {
        if (phase == 0)
        {
            rowWidths = new int[5];
            for (int i = 0; i < rowWidths.length; i++)
                rowWidths[i] = cellAt(currentChapter, i) + 3072;
            setListAt(10, rowWidths, 4);
            if (hasMap)
                setPending(-7, -9, false);
            else
                setPending(-1, -1, false);

            // heldKeys[10] holds the absolute slot, which is split into a page base and a position
            // on the page. For example, 6 gives cursorIndex 2 and scrollOffset 4.
            cursorIndex = savedValues[10] % 4;
            scrollOffset = (savedValues[10] / 4) << 2;
            // levelDifficulties has two entries per column, one for each column of the 2x2 grid. The index
            // is column*2 plus 0 for a left slot or 1 for a right slot.
            difficulty = MusicData.levelDifficulties[(currentChapter << 1) + (cursorIndex % 2)];
            currentLevelType = cellType(currentChapter, savedValues[10]);
            bonusTimer = countTiles();
            // A count of 6 or 7 is capped at 5, so the locked slot can never be past the last of
            // the five rows.
            if (bonusTimer == 6 || bonusTimer == 7)
                bonusTimer = 5;
            setTransitionPhase(1);
            
            if (!hasMap)
            {
            	loadTable(10, true, true);
                if (transition != null)
                {
                    transition.reset();
                    Dialogue.releaseLayers();
                    transition = null;
                }
                transition = new Dialogue();
                transition.start(sprites[3], 415, 416, -1);
            }
            needsRedraw = false;
            maxCount = foundTotal();
        }

        if (phase == 3)
        {
            // The absolute slot is written back here, and phase 0 splits it again when the screen
            // reopens.
            savedValues[10] = (cursorIndex + scrollOffset);
            if (transition != null)
            {
                transition.reset();
                Dialogue.releaseLayers();
                transition = null;
            }
        }

        if (phase == 1)
        {
            if (transition != null && !hasMap)
            {
                transition.update();
                if (!transition.isLoaded())
                {
                    transition = null;
                    redraw = true;
                    repaintFrames = 3;
                }
            }
            
            if (needsRedraw) {
                needsRedraw = false;
                setTransitionPhase(-1);
                elapsedTicks = 0;
            }
            
            if (dialogPending)
            {
                dialogPending = false;
                if (eventCode == 282 && eventArg == 1)
                {
                    // Unlocking the next slot costs 2 required coins, the same "2" drawn on the
                    // locked slot. The coins are saved before the tile state so the spend is
                    // stored first.
                    if (getCash() >= 2)
                    {
                        addCash(-2);
                        saveSection(5);
                        int column = findColumn(currentChapter, currentLevelType);
                        byte cell = cellAt(currentChapter, column);
                        // Marking the tile's cell as 1 changes what countTiles returns, so
                        // bonusTimer is recounted right after and the next slot becomes the locked
                        // one.
                        levelUnlocked[cell] = 1;
                        bonusTimer = countTiles();
                        saveSection(10);
                    }
                    else
                    {
                        // There are not enough coins. The dialog for event 285 is queued instead,
                        // and lostLife decides which message it shows.
                        exitTimer = 2;
                        setActiveText(285, 1);
                        inGame = true;
                        lostLife = true;
                        findNextSlot(0, 2);
                    }
                }
                else if (eventCode == 308 && eventArg == 1)
                {
                    nextScreen = 31;
                    exitTimer = 4;
                    introTimer = 8;
                    autoScroll = true;
                    tutorialKeys = true;
                    needsRedraw = true;
                    setPending(-1, -1, false);
                }
                else if (eventCode == 285)
                {
                    if (eventArg == 1)
                    {
                        lostLife = true;
                        nextScreen = 31;
                        exitTimer = 4;
                        introTimer = 8;
                        needsRedraw = true;
                        setPending(-1, -1, false);
                    }
                    else
                    {
                        lostLife = false;
                        clearFocus();
                    }
                }
            }
            else
            {
                if (!hasMap)
                {
                    // the list becomes active once the intro dialogue is gone or no longer waiting
                    if (transition == null || !transition.isWaiting())
                    {
                        setPending(-7, -9, false);
                        hasMap = true;
                        fireHeld = true;
                        saveSection(8);
                        saveSection(5);
                        saveSection(6);
                        inputPhase = -1;
                    }
                }
                else
                {
                    advanceFrame(25);
                    if (transitionPhase != -1)
                    {
                        if (isPressed(5140))
                        {
                        	playSound(26);
                            if (isPressed(4112))
                            {
                                // Pressing left or up. On a right-hand slot the cursor moves left.
                                // On the left column it goes back one page and lands on the
                                // right-hand slot.
                                if ((cursorIndex % 2) != 0)
                                    --cursorIndex;
                                else if (scrollOffset > 0)
                                {
                                    scrollOffset -= animFrame;
                                    ++cursorIndex;
                                }
                            }
                            else if (cursorIndex >= 2)
                                    cursorIndex -= 2;
                            difficulty = MusicData.levelDifficulties[(currentChapter << 1) + (cursorIndex % 2)];
                            currentLevelType = cellType(currentChapter, (cursorIndex + scrollOffset));
                            animTime = -100;
                        }
                        else if (isPressed(10560))
                        {
                        	playSound(26);
                            if (isPressed(8256))
                            {
                                // The cursor moves right only while the next absolute slot is
                                // below 5. From a right-hand slot it pages forward to the first
                                // slot of the next page.
                                if ((cursorIndex % 2) == 0 && ((scrollOffset + cursorIndex) + 1 < 5))
                                    ++cursorIndex;
                                else if ((cursorIndex % 2) != 0)
                                {
                                    cursorIndex = 0;
                                    scrollOffset += animFrame;
                                }
                            }
                            else if (cursorIndex < 2 && (cursorIndex + 2 + scrollOffset) < 5)
                                    cursorIndex += 2;
                            difficulty = MusicData.levelDifficulties[(currentChapter << 1) + (cursorIndex % 2)];
                            currentLevelType = cellType(currentChapter, (cursorIndex + scrollOffset));
                            animTime = -100;
                        }
                        else if (isPressed(16416))
                        {
                        	playSound(25);
                            if (delayedSound)
                                try
                                {
                                    Thread.sleep(1200);
                                }
                                catch (Exception ex)
                                {
                                }
                            countB = (scrollOffset + cursorIndex);
                            if ((scrollOffset + cursorIndex) < bonusTimer)
                                if (areSlotsSatisfied())
                                {
                                    nextScreen = 18;
                                    nextState = 1;
                                    exitTimer = 1;
                                    needsRedraw = true;
                                    setPending(-1, -1, false);
                                }
                                else
                                {
                                    exitTimer = 2;
                                    setActiveText(308, 1);
                                    setTransitionPhase(-1);
                                    elapsedTicks = 0;
                                }
                            else if ((scrollOffset + cursorIndex) == bonusTimer)
                            {
                                exitTimer = 2;
                                setActiveText(282, 1);
                                setTransitionPhase(-1);
                                elapsedTicks = 0;
                            }
                            else
                            {
                                exitTimer = 2;
                                setActiveText(281, 1);
                                setTransitionPhase(-1);
                                elapsedTicks = 0;
                            }
                        }
                        else if (isPressed(32768))
                        {
                        	playSound(25);
                            nextScreen = 31;
                            exitTimer = 4;
                            introTimer = 8;
                            dirty = false;
                            elapsedTicks = 0;
                            setTransitionPhase(-1);
                        }
                        else if (isPressed(65536))
                        {
                        	playSound(24);
                            nextScreen = 7;
                            exitTimer = 4;
                            setTransitionPhase(-1);
                            dirty = false;
                            elapsedTicks = 0;
                        }
                    }
                    updatePhase();
                }
            }
        }


        if (phase == 2)
        {
            if (dirty || buyRequested)
            {
                // While the screen transitions out (phase -1), nothing is drawn.
                if (transitionPhase == -1)
                    return;
                if (redraw)
                    runTriggers(25);
                      
                String string = "";
                short posX, posY;
                
                if ((cursorIndex + scrollOffset) < bonusTimer) {
                	if (transition == null && !inGame) {
                        drawElement(25, 2);
                        drawText(string = getString(3156 + ((difficulty * 7) + hintVariant())), 25, 4);
                	}
                }else{
                	if (redraw) {
                		 drawElement(25 , 5);
                		 drawElement(25 , 6);
                		 drawElement(25 , 7);
                		 drawElement(25 , 9);
                         drawElement(25 , 10);
                         drawElement(25 , 8);
                         drawText("" + getCollectedCoins(), 25, 12);
                         drawText("" + getCash(), 25, 13);
                         drawText(maxCount + " / " + 150, 25, 11);
                     }
                }

        if (redraw)
        {
            // At most animFrame slots are drawn, and never more than itemCount. The break below
            // stops at the end of the list on a partly filled last page.
            for (int i = 0; i < (itemCount < animFrame ? itemCount : animFrame); ++i)
            {
                int j = (scrollOffset + i) % itemCount;
                if ((scrollOffset + i) >= itemCount)
                	break;
                // 1 for the locked slot right after the last unlocked one
                int isScary = (scrollOffset + i) == bonusTimer ? 1 : 0;

                if (j <= bonusTimer)
                {
                    if (j >= 0)
                    {
                        string = (colOffsets != null ? getString(listEntries[j] & 0xfffffff) : getString(digitCount) + " " + (j + 1)).toUpperCase();

                        if (i == cursorIndex)
                        {
                            paintElement(25, (18 + i), 0, 0);
                        }
                        else
                        {
                            paintElement(25, (14+i), 0, 0);
                        }
                        drawTextAligned(string, 25, (i + 44), 0);
                    }
                    if (isScary == 0)
                    {
                        posX = getTableValue(25, (i+64), 2);
                        posY = getTableValue(25, (i+64), 3);
                        byte cell = cellAt(currentChapter, j);

                        drawElement(25, (i == cursorIndex ? 30 : 26) + i);
                        if (!cellRevealed[cell])
                        {
                            drawStringId(25, i + 52, 0);
                        }
                        else
                        {
                            byte stars = cellState[cell];
                            // Five star frames are drawn. The first 'stars' of them use the filled
                            // frames starting at 39, and the rest use the empty frames starting at
                            // 34.
                            for (int k = 0; k < 5; ++k)
                            {
                                int frame;
                                if (k < stars)
                                    frame = 39;
                                else
                                    frame = 34;
                                paintElement(25, frame + k, posX, posY);
                            }
                        }
                    }
                    else
                    {
                        drawElement(25, (i == cursorIndex ? 76 : 72) + i);
                        drawText("2", 25, i + 80);
                    }
                }
                else
                {
                    paintElement(25, (cursorIndex == i ? 18 : 22) + i, 0, 0);
                    paintElement(25, i + 56, 0, 0);
                    drawTextAligned(string = (colOffsets != null ? getString(listEntries[j] & 0xfffffff) : getString(digitCount) + " " + (j + 1)).toUpperCase(), 25, i + 44, 0);
                }
                
                int iconId = slotInfo(0, scrollOffset + i);
                int badge = slotInfo(1, scrollOffset + i);
                int iconFrame = frameFor(iconId);
                int badgeFrame = 4;
                if(badge == 0)
                     badgeFrame = 7;
                if(badge == 1)
                     badgeFrame = 46; 
              
                Animation an = new Animation(dynamicSprites[3], 0, 0);
                // The four slots form a 2x2 grid. Even i is the left column and i of 2 or more is
                // the bottom row, so for example i=3 is drawn at (129,150).
                int xx = i%2 == 0 ? 40 : 129;
                int yy = i>=2 ? 150 : 65;
                 // When both icon and badge exist they are drawn side by side, 25 to the right and
                 // 20 to the left. When only one exists it is centred on the slot.
                 if(badge>=0&&iconId>=0) {
                    an.setFrame(badgeFrame);
                    an.setPosition(xx+25,yy);
                    an.paint();
                    an.setFrame(iconFrame);
                    an.setPosition(xx-20,yy);
                    an.paint();
                } else if(badge>=0||iconId>=0) {
                    if(iconId>=0)
                	    an.setFrame(iconFrame);
                    else
                        an.setFrame(badgeFrame);
                    an.setPosition(xx,yy);
                    an.paint();
                }
            }
            }
            
            {
            	int currentPage, pageCount;
                // The page is numbered from 1. An offset that is not a multiple of 4 rounds up, so
                // for example an offset of 2 is shown as page 2.
                if (scrollOffset == 0)
                     currentPage = 1;
                else if(scrollOffset % 4 != 0)
                    currentPage = scrollOffset / 4 + 1 + 1;
                else
                     currentPage = scrollOffset / 4 + 1;
                pageCount = rowLength(currentChapter);
                // This is the ceiling of stride/4. For example, a stride of 5 gives 2 pages.
                pageCount = (pageCount / 4) + (pageCount % 4 == 0 ? 0 : 1);
                short x2 = getTableValue(25, 85, 2);
                short y2 = getTableValue(25, 85, 3);
                short w2 = getTableValue(25, 85, 5);
                short h2 = getTableValue(25, 85, 6);
            	BaseCanvas.setColor(3362151);
            	BaseCanvas.fillRect(x2,y2,w2,h2);
                if(pageCount>1)
                for(int i=0;i<pageCount;++i){
                	int offsetX;
                	// The page dots are 20 apart and centred. An even count shifts them by half a
                	// step, so 2 pages sit at -10 and +10.
                	if(pageCount%2 != 0)
                		 offsetX = (-pageCount/2+i)*20;
                	else
                		 offsetX = (-pageCount/2+i)*20 + 10;
                	paintElement (25, currentPage-1==i?69:68, offsetX, 0);
                }
                if (showPageArrows())
                {
                    prepareArrows();
                    paintElement(25, 70, 148, 0);
                    paintElement(25, 71, -148, 0);
                }
            }

            if (inGame)
            {
                if (eventCode == 282 || eventCode == 285)
                {
                    advanceFrame(30);
                    runTriggers(30);
                    if (eventCode == 282)
                        string = (getString(282) + " " + getString(283));
                    else if (eventCode == 285)
                    {
                        string = "";
                        if (lostLife)
                            string = getString(285);
                        else if (gameOverFlag)
                            string = getString(286);
                    }
                    drawTextAligned(string, 30, 2, 0);
                    if (eventArg == 1)
                    {
                        paintElement(30, 4, 0, 0);
                        paintElement(30, 5, 0, 0);
                        drawStringId(30, 8, 0);
                        drawStringId(30, 9, 0);
                    }
                    else
                    {
                        paintElement(30, 6, 0, 0);
                        paintElement(30, 3, 0, 0);
                        drawStringId(30, 7, 0);
                        drawStringId(30, 10, 0);
                    }
                }
                else if (eventCode == 281)
                {
                    advanceFrame(29);
                    runTriggers(29);
                    drawTextAligned(getString(281), 29, 2, 0);
                    paintElement(29, 3, 0, 0);
                    drawStringId(29, 4, 0);
                }
                else if (eventCode == 308)
                    drawSlotPrompt();
            }
            else if (hasMap && !needsRedraw)
            {
                if ((scrollOffset + cursorIndex) < bonusTimer)
                {
                	short x2 = getTableValue(25, 85, 2);
                 	short y2 = getTableValue(25, 85, 3);
                 	short w2 = getTableValue(25, 85, 5);
                    short h2 = getTableValue(25, 85, 6);
            		BaseCanvas.setColor(3362151);
            		BaseCanvas.fillRect(x2,y2,w2,h2);
            		drawTextAligned(getString(405), 25, 85, 0);
                }
                else if ((scrollOffset + cursorIndex) == bonusTimer)
                {
                        drawTextAligned(getString(524), 25, 85, 0);
                }
            }
            if (transition != null && !hasMap)
                transition.draw();
        }
        }

        if (phase == 4 && inGame)
            eventArg = 1;
    }
    
    private static void buildItemMap() {
        if (itemKinds == null) {
            itemKinds = new int[16];
            for (int i = 0; i < itemKinds.length; ++i)
                itemKinds[i] = -1;

            int j = 0;
            if (canBuy) {
                // Paid item kinds are packed in order, skipping empty labels. Coin items always
                // start at slot 4 once any cash item exists, so the two groups stay apart.
                for (int k = 0; k < itemNames.length; ++k) {
                    if (k == 4 && j != 0)
                        j = 4;
                    if (itemNames[k] != null && !itemNames[k].equals(" ") && !itemNames[k].equals(""))
                        itemKinds[j++] = k;
                }
            } else {
                // Without purchasing, slots 0 to 7 hold kinds 8 to 15.
                for (int k = 8; k < 16; ++k)
                    itemKinds[j++] = k;
            }
        }

    }

    private static int mapItemAt(int i) {
        return itemKinds[i];
    }

    private static boolean containsItem(int i) {
        for (int k = 0; k < countItems(); ++k) {
            if (itemKinds[k] == i)
                return true;
        }

        return false;
    }

    private static boolean isItemAllowed(int i) {
        int j = itemKinds[i];
        // Kinds 3, 7, 11 and 15 are always allowed. For other kinds, only the highest kind present
        // in the same group of four is allowed.
        if (j == 3 || j == 7 || j == 11 || j == 15)
            return true;

        if (j >= 0 && j <= 3) {
            for (int k = 3; k >= 0; --k) {
                if (containsItem(k)) {
                    if (k == j)
                        return true;
                    break;
                }
            }

            return false;
        } else {
            for (int l = 7; l >= 4; --l) {
                if (containsItem(l)) {
                    if (l == j)
                        return true;
                    break;
                }
            }

            return false;
        }
    }

    private static int countItems() {
        // This returns the length up to the last filled slot, not the number of filled slots,
        // because slots inside the range may still be -1.
        for (int i = itemKinds.length; i > 0; --i) {
            if (itemKinds[i - 1] >= 0)
                return i;
        }

        return 0;
    }

    private static String[] splitList(String s) {
        if (s == null)
            return null;
        Vector vector = new Vector();
        // Only parts ending in ';' are kept. Text after the last separator is dropped, which is
        // why loadPurchases adds a trailing ';' to the profile list.
        for (int i = 0; i < s.length();) {
            int j = s.indexOf(';', i);
            if (j != -1) {
                vector.addElement(s.substring(i, j));
                i = j + 1;
                continue;
            }
            i = s.length();
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    private static void loadPurchases(int i) {
        if (!canBuy && isPurchaseAvailable())
            canBuy = true;
        if (!canBuy) {
            iapEnabled = false;
            return;
        }
        switch (i) {
            default:
                break;

            case 0:
                String testProperty;
                if ((testProperty = midlet.getAppProperty("IAP-Test")) == null)
                    testProperty = "";
                String profiles = midlet.getAppProperty("IAP-Profiles");
                // This call needs the IAP-Profiles property to be present, or length() throws.
                if (profiles.length() > 0 && profiles.charAt(profiles.length() - 1) != ';')
                    profiles = profiles + ";";
                String noSmsIds[] = {
                    "1617", "1619", "1621", "1623", "2006", "2008", "2010", "2012", "2124", "2126", 
                    "2128", "2130"
                };
                String directBillIds[] = {
                    "5136", "5138", "5140", "5142", "5031", "5033", "5133", "5135"
                };
                String priceSuffix = "";
                String profileIds[] = splitList(profiles);
                for (int j = 0; j < profileIds.length; j++) {
                    for (int k = 0; k < noSmsIds.length; k++) {
                        if (profileIds[j].equals(noSmsIds[k])) {
                            // A price suffix is added only when IAP-Test is exactly "0". Without
                            // that property it is treated as empty and no suffix is added.
                            if (testProperty.equals("0")) {
                                if (profileIds[j].equals("2006") || profileIds[j].equals("2008") || profileIds[j].equals("2010") || profileIds[j].equals("2012") || profileIds[j].equals("1617") || profileIds[j].equals("1619") || profileIds[j].equals("1621") || profileIds[j].equals("1623")) {
                                    hasHelp = true;
                                    priceSuffix = " +ALM. SMSTAKST";
                                } else {
                                    priceSuffix = " +SMS price";
                                }
                                smsPriced = true;
                            }
                            // The first match decides the result for this profile.
                            break;
                        }
                    }

                }

                BaseCanvas.applyProfile(BaseCanvas.currentProfile());
                for (int l = 0; l < 8; l++) {
                    if (l < 4) {
                        itemNames[l] = getItemLabel(l + 1,"Cash");
                        // These checks compare references, not contents, so they catch only the
                        // same string instances that getItemLabel returns.
                        if (itemNames[l] != " " && itemNames[l] != "")
                            itemNames[l] = itemNames[l] + priceSuffix;
                        // Slots 0 to 3 are cash amounts based on 20, and slots 4 to 7 are coin
                        // amounts based on 40000, with tier l+1 in each group.
                        itemPrices[l] = (int) getItemAmount(20L, l + 1);
                    } else {
                        itemNames[l] = getItemLabel((l - 4) + 1,"Coin");
                        if (itemNames[l] != " " && itemNames[l] != "")
                            itemNames[l] = itemNames[l] + priceSuffix;
                        itemPrices[l] = (int) getItemAmount(40000L, (l - 4) + 1);
                    }
                }

                showRects = true;
                int m;
                // The loop stops at the first slot that has a label. It reaches 8 only when all
                // eight labels are blank.
                for (m = 0; m < 8 && ((itemNames[m] == " " || itemNames[m] == "")); m++);
                // no item has a label: purchasing is switched off
                if(m==8) {
                    iapEnabled=false;
                    canBuy=false;
                }
        }
    }

    private static void resetAndAdvance() {
        loadTable(7, true, true);
        loadTable(34, true, true);
        loadTable(35, true, true);
        loadTable(36, true, true);
        loadTable(37, true, true);
        digitsEntered = 0;
        // The SMS price screen follows only when prices carry an SMS suffix and no purchase is
        // pending or was cancelled.
        if (smsPriced && !exitRequested2 && !cancelled)
        {
            runMenuAction(3);
            animTime = -100;
        }
        else
        {
            enterMenuState(35);
        }
    }

    private static void runMenuAction(int i) {
        switch (i) {
            case 1:
                digitsEntered = 1;
                setPending(-7, -6, false);
                exitRequested2 = true;
                saveSection(13);
                forceRefresh = false;
                animTime = -100;
                break;

            case 2:
                setPending(-1, -1, false);
                try{
                	// different timeout when running on the GL emulator
                	Class clazz = Class.forName("emulator.GLEmulator");
                	if(clazz!=null){
                		// This gives 33000 ticks instead of the default. Class.forName throws when
                		// the class is missing, so the catch keeps the default.
                		timeoutTicks=1000*60-27000;
                	}
                } catch (Exception ex)
                {
                }
                animTime = -100;
                break;

            case 3:
                animator = null;
                for (int j = 0; j < 5; j++)
                    enteredDigits[j] = -1;

                digitsEntered = 0;
                resetKeys();
                setPending(-7, -1, false);
                cancelled = true;
                animTime = -100;
                break;

            case 4:
                setPending(-1, -6, false);
                int slot = cursorPosition;
                int kind = itemKinds[slot];
                // The item kind indexes altSizes directly, so the slot must hold a kind of 0 or
                // more.
                int amount = itemPrices[kind];
                int isCash;
                if (kind >= 0 && kind < 4)
                    isCash = 1;
                else
                    isCash = 0;
                // Kinds 0 to 3 add to the required coins and the other kinds add to the collected
                // coins. Both are saved together in section 5.
                if (isCash != 0)
                    addCash(amount);
                else
                    addCoins(amount);
                saveSection(5);
                packTier = -1;
                exitRequested2 = false;
                // The pending flag is cleared and saved only after the coins are stored, so a
                // restart does not credit the purchase twice.
                saveSection(13);
                animTime = -100;
                break;
               

            case 5:
                setPending(-1, -1, false);
                animTime = -100;
                break;

            case 6:
                networkState = -1;
                lastNetworkState = -1;
                forceRefresh = false;
                setPending(-1, -6, false);
                animTime = -100;
                break;
        }
        // Every action records itself as the current purchase screen state, including unknown
        // values.
        screenState = i;
    }

    private static void resetMenuItems() {
        clearTable(34, false);
        clearTable(35, false);
        clearTable(36, false);
        clearTable(37, false);
        // -1 marks the purchase flow as closed, and screenState follows.
        digitsEntered = -1;
        screenState = -1;
        dirty = false;
    }

    private static void drawPurchaseLines() {
        runTriggers(35);
        drawStringId(35, 3, 0);
        String s1 = BaseCanvas.getText(getTableValue(35, 4, 16));
        drawTextElement(s1, null, 35, 4, 0, 0, true);
        drawStringId(35, 5, 0);
    }

    private static void drawItemDetails() {
        String s1;
        int idx = cursorPosition;
        int tIdx = itemKinds[idx];
        int altSize = itemPrices[tIdx];
        runTriggers(37);
        // Kinds 4 to 7 are coin packs and show the coin text and icon. All other kinds show the
        // cash text.
        if (tIdx >= 4 && tIdx < 8) {
            s1 = BaseCanvas.getText(528);
            renderElement(37, 4, 0, 0);
        } else {
            s1 = BaseCanvas.getText(501);
            renderElement(37, 3, 0, 0);
        }
        drawTextAligned(formatThousands(altSize), 37, 5, 0);
        drawTextAligned(BaseCanvas.getText(505), 37, 6, 0);
        drawTextAligned(s1, 37, 7, 0);
        drawTextAligned(BaseCanvas.getText(1), 37, 9, 0);
    }

    private static void drawNotice(String s) {
        runTriggers(37);
        drawTextAligned(BaseCanvas.getText(506), 37, 6, 0);
        drawTextAligned(s, 37, 7, 0);
        drawTextAligned(BaseCanvas.getText(1), 37, 9, 0);
        setPending(-1, -6, false);
    }


	private static final int TBL_36 = 36;
	private static final int TBL_37 = 37;
	private static final int SCR_1 = 1;
	private static final int SCR_2 = 2;
	private static final int SCR_3 = 3;
	private static final int SCR_4 = 4;
	private static final int SCR_5 = 5;
	private static final int SCR_6 = 6;
	private static final int MAX_DIGITS = 5;
	private static final int MENU_ACTION = 32768;








	private static void runCodeEntry() {
		runTriggers(36);
		drawStringId(TBL_36, 3, 0);
		drawStringId(TBL_36, 5, 0);
		drawStringId(TBL_36, 6, 0);
		int pressedKey = firstPressedKey();
		int keyIndex = -1;
		boolean hasKey = false;
		short animX = 0;
		short animY = 0;

		networkState = -1;
		lastNetworkState = -1;

		// Deleting clears the last filled slot before decrementing, and the count is clamped so
		// repeated deletes at zero stay at zero.
		if (isPressed(655360)) {
			hasKey = true;
			if (digitsEntered > 0) {
				enteredDigits[digitsEntered - 1] = -1;
			}
			digitsEntered--;
			if (digitsEntered < 0) {
				digitsEntered = 0;
			}
			animX = getTableValue(TBL_36, 18, 2);
			animY = getTableValue(TBL_36, 18, 3);
		} else if (enteredDigits[4] != -1 && isPressed(MENU_ACTION)) {
			String code = "";
			cancelled = false;
			// Empty slots hold -1 and are skipped, so the string is the entered digits in order,
			// such as 1,2,3,4,5 giving "12345".
			for (int i = 0; i < MAX_DIGITS; i++) {
				if (enteredDigits[i] != -1) {
					code = code + enteredDigits[i];
				}
			}
			if (code != null) {
				if (checkCode(Integer.parseInt(code))) {
					isHighScore = true;
					runMenuAction(4);
					cancelled = false;
				} else {
					isHighScore = false;
					runMenuAction(5);
				}
			}
		} else if (isPressed(262144)) {
			resetRequest();
			hasKey = true;
			forceRefresh = true;
			animX = getTableValue(TBL_36, 16, 2);
			animY = getTableValue(TBL_36, 16, 3);
		} else if (isPressed(65536)) {
			enterMenuState(31);
			pendingExit = true;
		} else if (pressedKey > 1 && pressedKey <= 512) {
			hasKey = true;
			// The key is a single bit; its position gives the digit
			while (pressedKey >= 1) {
				pressedKey = pressedKey / 2;
				keyIndex++;
			}
			// keyIndex is now one more than the bit position, so bit 1 (value 2) gives digit 1 at
			// row 7 and bit 9 (value 512) gives digit 9 at row 15.
			animX = getTableValue(TBL_36, 7 + (keyIndex - 1), 2);
			animY = getTableValue(TBL_36, 7 + (keyIndex - 1), 3);
		} else if (pressedKey == 1) {
			hasKey = true;
			keyIndex = 0;
			animX = getTableValue(TBL_36, 17, 2);
			animY = getTableValue(TBL_36, 17, 3);
		}
		if (hasKey) {
			animator = new Animation(sprites[16], 0, 0);
			animator.setAnimation(15, 1);
			animator.setPosition(animX, animY);
		}
		// Only a digit key leaves keyIndex in 0..9; other keys leave it at -1, so nothing is
		// stored for them.
		if (keyIndex >= 0 && keyIndex <= 9) {
			// Input beyond MAX_DIGITS is dropped rather than overwriting the last digit.
			if (digitsEntered < MAX_DIGITS) {
				enteredDigits[digitsEntered] = keyIndex;
				digitsEntered++;
			}
		}
		// The pending soft-key pair changes once the code is complete, offering the confirm action
		// only with all digits present.
		if (screenState == SCR_3) {
			if (digitsEntered >= MAX_DIGITS) {
				setPending(-7, -6, false);
			} else {
				setPending(-7, -1, false);
			}
		}
		for (int i = 0; i < MAX_DIGITS; i++) {
			if (enteredDigits[i] != -1) {
				drawTextAligned(enteredDigits[i] + "", 36, i + 24, 0);
			}
		}
		if (animator != null) {
			if (!animator.isFinished()) {
				animator.update();
				animator.paint();
			} else {
				animator = null;
			}
		}
		// Keypad labels: 1-9, *, 0, #
		for (int i = 0; i < 12; i++) {
			String label;
			if (i == 9) {
				label = "*";
			} else if (i == 10) {
				label = "0";
			} else if (i == 11) {
				label = "#";
			} else {
				label = (i + 1) + "";
			}
			drawTextAligned(label, 36, i + 29, 0);
		}
		// The cursor blinks at the next empty slot; rows 24-28 hold the slot positions, so it is
		// hidden when all five are filled.
		if (blinkOn() && digitsEntered < MAX_DIGITS) {
			short cx = getTableValue(TBL_36, 24 + digitsEntered, 2);
			short cy = getTableValue(TBL_36, 24 + digitsEntered, 3);
			short cw = getTableValue(TBL_36, 24 + digitsEntered, 6);
			graphics.setColor(16777215);
			fillRect(cx, cy + 2, 1, cw - 1);
		}
	}

	/**
	 * Event 0 initialises, 1 updates input and network polling, 2 draws, 3 resets, 4 resumes and 5
	 * pauses.
	 */
	private static void handleEvent(int event) {
		int i;
		if (event == 0) {
			setPending(-1, -1, false);
			screenState = -1;
			networkState = -1;
			lastNetworkState = -1;
			// Every slot is reset to -1, the marker the entry and drawing code treat as empty.
			for (i = 0; i < MAX_DIGITS; i++) {
				enteredDigits[i] = -1;
			}
			if (button5Flag || cancelled) {
				resetMenu();
				runMenuAction(SCR_3);
			}
			pendingExit = false;
			// Table 13 is loaded only once and kept; later calls reuse it.
			if (sprites[13] == null) {
				currentScreen = 1;
				loadResource("/5");
				sprites[13] = loadLayer(10, true, true);
				flushLoad();
			}
			loadSpritesForLevel(4);
		}
		if (event == 4 && inGame && eventCode == 41) {
			eventArg = 0;
		}
		if (event == 1) {
			// A pending quit dialog takes all input for this update; eventArg 1 exits the
			// application and 0 returns to code entry.
			if (dialogPending) {
				dialogPending = false;
				if (eventCode == 41 && eventArg == 1) {
					GloftSPHO.instance.destroyApp(true);
				} else if (eventCode == 41 && eventArg == 0) {
					runMenuAction(SCR_3);
				}
				return;
			}
			switch (screenState) {
			case SCR_1:
				advanceFrame(34);
				if (isPressed(3332)) {
					// Toggles the highlighted option between 0 and 1 in the two-choice screen;
					// digitsEntered doubles as that selection here.
					digitsEntered = (digitsEntered == 0) ? 1 : 0;
				} else if (isPressed(49184)) {
					if (digitsEntered == 0) {
						runMenuAction(SCR_3);
					} else {
						playSound(25);
						exitTimer = 2;
						setActiveTextQuiet(41, 0);
						setTransitionPhase(-1);
						elapsedTicks = 0L;
					}
				}
				break;
			case SCR_2:
				advanceFrame(35);
				break;
			case SCR_3:
				advanceFrame(TBL_36);
				if (isPressed(49184)) {
				}
				break;
			case SCR_4:
				advanceFrame(TBL_37);
				if (isPressed(49184)) {
					resetSelection();
					enterMenuState(31);
					runMenuAction(SCR_1);
					cancelled = false;
				}
				break;
			case SCR_6:
				if (isPressed(49184) && screenState != SCR_3) {
					if (cancelled) {
						runMenuAction(SCR_3);
					} else {
						resetSelection();
						enterMenuState(31);
						runMenuAction(SCR_1);
					}
				}
				break;
			default:
				break;
			}
			// The back key leaves only from screens 1 and 3, or once no request timeout is
			// counting down.
			if (isPressed(65536) && screenState != SCR_4 && screenState != SCR_2 && screenState != SCR_5 && screenState != SCR_6) {
				if (timeoutTicks <= 0 || screenState == SCR_1 || screenState == SCR_3) {
					resetSelection();
					enterMenuState(31);
					pendingExit = true;
				}
			}
			updatePhase();
			switch (screenState) {
			case SCR_6:
			case SCR_1:
			case SCR_4:
				return;
			case SCR_5:
				if (isPressed(49184)) {
					runMenuAction(SCR_3);
				}
				return;
			default:
				switch (networkState) {
				case 3:
					return;
				default:
					if (!canBuy && canPurchase()) {
						canBuy = true;
					}
					if ((!cancelled && screenState != SCR_6 && screenState != SCR_3) || forceRefresh) {
						networkState = getRequestState();
						// Transition actions run only when the request state changes, so each
						// fires once per state entered.
						if (lastNetworkState != networkState) {
							switch (networkState) {
							case 0:
								processRequest(currentRequest());
								break;
							case 1:
								runMenuAction(SCR_2);
								// Starts the wait for a reply; it counts down by frameTime while
								// the state stays 1.
								timeoutTicks = 60000;
								break;
							case 2:
								runMenuAction(SCR_1);
								break;
							case 3:
								runMenuAction(SCR_6);
								forceRefresh = false;
								setPending(-1, -6, false);
								timeoutTicks = 0;
								break;
							case 8:
								runMenuAction(SCR_6);
								forceRefresh = false;
								setPending(-1, -6, false);
								timeoutTicks = 0;
								break;
							case 5:
								retryRequest();
								break;
							case 6:
								// Shorter wait when running in the emulator
								try {
									if (Class.forName("emulator.GLEmulator") != null) {
										// Under the emulator the wait is cut from 60000 to 33000.
										timeoutTicks = 60000 - 27000;
									}
								} catch (Exception e) {
								}
								break;
							default:
								break;
							}
						}
						switch (networkState) {
						case 1:
							if (timeoutTicks > 0) {
								timeoutTicks -= frameTime;
							} else {
								// Keep the listed records while the rest are cleared
								int cnt = menuLabels.length;
								String[] saved = new String[cnt];
								for (i = 0; i < cnt; i++) {
									saved[i] = BaseCanvas.load(menuLabels[i]);
								}
								clearRecords();
								processRequest(currentRequest());
								packTier = -1;
								for (i = 0; i < cnt; i++) {
									BaseCanvas.save(menuLabels[i], saved[i]);
								}
								runMenuAction(SCR_6);
							}
							break;
						case 6:
							if (timeoutTicks > 0) {
								timeoutTicks -= frameTime;
							} else if (packTier >= 0) {
								submitEntry(packTier, packCurrency);
							}
							break;
						case 7:
							runMenuAction(SCR_4);
							break;
						case 10:
							if (packTier >= 0) {
								submitEntry(packTier, packCurrency);
							}
							break;
						default:
							break;
						}
						lastNetworkState = networkState;
					}
					break;
				}
				break;
			}
		}
		if (event == 2) {
			// Nothing is drawn unless the screen is marked dirty.
			if (!dirty) {
				return;
			}
			if (inGame) {
				if (eventCode == 41) {
					setColor(0);
					fillRect(0, 0, 176, 204);
					advanceFrame(7);
					runTriggers(7);
					drawStringId(7, 5, 0);
					renderElement(7, eventArg == 1 ? 8 : 6, 0, 0);
					renderElement(7, eventArg == 0 ? 9 : 7, 0, 0);
					drawStringId(7, eventArg == 1 ? 11 : 10, 0);
					drawStringId(7, eventArg == 0 ? 13 : 12, 0);
				}
				return;
			}
			try {
				// Class.forName throws when the class is absent, so this block runs only under the
				// emulator.
				if (Class.forName("emulator.GLEmulator") != null && timeoutTicks > 0) {
					advanceFrame(35);
					drawPurchaseLines();
				}
			} catch (Exception e) {
			}
			switch (networkState) {
			case 2:
				// Moves to screen 1 unless a final or result screen is showing; screen 3 gives way
				// only when forceRefresh is set.
				if (screenState != 5 && screenState != 6 && screenState != 1 && (screenState != 3 || forceRefresh) && screenState != 4) {
					runMenuAction(SCR_1);
				}
				break;
			case 3:
			case 8:
				setPending(-1, -6, false);
				if (isPressed(49184) && screenState != SCR_3) {
					if (cancelled) {
						runMenuAction(SCR_3);
					} else {
						resetSelection();
						enterMenuState(31);
						pendingExit = true;
					}
				}
				drawNotice(getText(503));
				break;
			case 7:
				setPending(-1, -6, false);
				drawItemDetails();
				break;
			default:
				break;
			}
			switch (screenState) {
			case SCR_1:
				runTriggers(34);
				drawStringId(34, 3, 0);
				drawStringId(34, 4, 0);
				for (i = 0; i < 2; i++) {
					renderElement(34, (digitsEntered == i ? 7 : 5) + i, 0, 0);
					drawStringId(34, (digitsEntered == i ? 11 : 9) + i, 0);
				}
				break;
			case SCR_2:
				if (networkState != 8) {
					advanceFrame(35);
					drawPurchaseLines();
				}
				break;
			case SCR_3:
				runCodeEntry();
				break;
			case SCR_4:
				drawItemDetails();
				return;
			case SCR_5:
				drawNotice(getText(504));
				break;
			case SCR_6:
				drawNotice(getText(503));
				break;
			default:
				break;
			}
		}
		if (event == 3) {
			screenState = -1;
			networkState = -1;
			timeoutTicks = 0;
			for (i = 0; i < MAX_DIGITS; i++) {
				enteredDigits[i] = -1;
			}
		}
		if (event == 4) {
			paused = false;
		}
		if (event == 5) {
			paused = true;
		}
	}

	private static boolean hasResourceFlags() {
		// The two low bits of the flag for the current difficulty decide whether scripts and maps
		// are loaded.
		if ((itemCodes[difficulty] & 3) != 0) {
			return true;
		}
		return false;
	}

	private static void loadScripts() {
		if (bounds != null) {
			bounds = null;
		}
		if (bytesA != null) {
			bytesA = null;
		}
		if (hasResourceFlags()) {
			int i;
			bounds = new int[11];
			Animation.initMaps();
			setCameraMode(0);
			bytesA = readPackData(0);
			byte[] rawData = readPackData(1);
			int pos = 0;
			// Counts are single signed bytes, so values above 127 would read as negative.
			int layerCount = rawData[pos++];
			layers = new byte[layerCount][][];
			scriptOffsets = new short[layerCount];
			for (int layer = 0; layer < layerCount; layer++) {
				// Offsets and lengths are 16-bit little-endian: bytes 0x34 0x12 give 0x1234.
				scriptOffsets[layer] = (short) (((rawData[pos] & 255) + ((rawData[pos + 1] & 255) << 8)));
				pos += 2;
				// The two bytes after the entry count are skipped unread.
				int entryCount = rawData[pos++];
				pos += 2;
				int[] entryOffsets = new int[entryCount];
				layers[layer] = new byte[entryCount][];
				for (int entry = 0; entry < entryCount; entry++) {
					int entryStart = pos;
					int entryType = rawData[pos++];
					pos++;
					// Types 2 and 3 carry two extra header bytes before the list length.
					switch (entryType) {
					case 2:
						pos += 2;
						break;
					case 3:
						pos += 2;
						break;
					}
					short listLen = (short) ((rawData[pos] & 255) + ((rawData[pos + 1] & 255) << 8));
					pos += 2;
					int listStart = pos;
					// Skip each command's arguments to find where the entry ends
					for (int j = 0; j < listLen; j++) {
						int opcode;
						// Each command is two leading bytes, an argument count, then arguments
						// whose size depends on their opcode.
						pos += 2;
						int argCount = rawData[pos++];
						for (i = 0; i < argCount; i++) {
							// Opcodes of 100 and above take their size from getItemIndex; below
							// 100 the fixed sizes follow.
							if ((opcode = rawData[pos++]) >= 100) {
								pos += getItemIndex(opcode);
							} else {
								switch (opcode) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									pos += 2;
									pos += 2;
									break;
								case 22:
								case 42:
									pos += 2;
									break;
								case 23:
								case 24:
								case 25:
								case 43:
								case 44:
									pos += 4;
									break;
								case 32:
									pos += 1;
									break;
								case 34:
								case 35:
								case 36:
									// Opcode 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
									pos += ((opcode - 34) % 3 + 1 << 1) + 2;
									break;
								case 37:
								case 38:
								case 39:
									// Opcode 37 skips 2 bytes, 38 skips 4 and 39 skips 6 (no actor
									// id); unlisted opcodes have no payload.
									pos += ((opcode - 34) % 3 + 1 << 1);
									break;
								}
							}
						}
					}
					// The copy ends with the command list's offset as two little-endian bytes
					int bytelen = (pos - entryStart);
					layers[layer][entry] = new byte[bytelen + 2];
					entryOffsets[entry] = (listStart - entryStart);
					System.arraycopy(rawData, entryStart, layers[layer][entry], 0, bytelen);
					layers[layer][entry][bytelen + 0] = (byte) (entryOffsets[entry] >> 0);
					layers[layer][entry][bytelen + 1] = (byte) (entryOffsets[entry] >> 8);
				}
			}
		}
	}

	private static void loadLayout() {
		byte[] hBytes = readPackData(3);
		byte[] cBytes = readPackData(4);
		Animation.loadMap(0, readPackData(5), hBytes, cBytes, chunks[0], 0, 16, 0, 0);
		Animation.selectMap(0, 0);
		bounds[2] = Animation.getMapWidth();
		bounds[3] = Animation.getMapHeight();
		bounds[5] = Animation.getMapWidth();
		bounds[6] = Animation.getMapHeight();
		// Tiles are 14 pixels, so a 280-pixel-wide map gives 20 columns; bounds[4] is the tile
		// count.
		bounds[0] = bounds[2] / 14;
		bounds[1] = bounds[3] / 14;
		bounds[4] = bounds[0] * bounds[1];
		bounds[7] = 0;
		bounds[9] = 0;
		// Scroll limits keep a 176-wide view inside the map; the vertical limit leaves 36 pixels,
		// so a 204-high screen shows 168 map rows.
		bounds[8] = bounds[2] - 176;
		bounds[10] = bounds[3] - 204 + 36;
		// Must run after the map load and before closePack, as it reads pack data 2 from the
		// still-open pack.
		loadTiles(false);
		flushLoad();
	}

	private static void loadTiles(boolean flg) {
		int fBits;
		if (flg) {
			// Descriptions hold two entries per difficulty; the odd one names this pack.
			loadResource(descriptions[(difficulty << 1) + 1]);
		}
		bytesB = readPackData(2);
		for (int i = 0; i < bytesB.length; i++) {
			byte b;
			if ((b = bytesB[i]) != -1) {
				// Non-zero entries in bytesC become bit 7; the low bits hold the height plus one,
				// so an empty cell (-1) becomes 0 and stays distinct from height 0.
				fBits = smsData[bytesB[i]];
				if (fBits != 0) {
					fBits = 128;
				}
				bytesB[i] = (byte) (fBits | (heightBytes[b] + 1));
			} else {
				bytesB[i] = 0;
			}
		}
		if (flg) {
			flushLoad();
		}
	}

	private static void loadTileData() {
		loadResource("/7");
		// Both tables are loaded once and kept across levels.
		if (heightBytes == null) {
			Layer t = loadLayer(0, false, false);
			heightBytes = new byte[t.getRowCount()];
			for (int i = 0; i < heightBytes.length; i++) {
				heightBytes[i] = (byte) t.getValue(i, 0);
			}
		}
		if (smsData == null) {
			smsData = readPackData(1);
		}
		flushLoad();
	}

	private static void loadChunks() {
		chunks = new Layer[5];
		chunks[0] = loadLayer(0, true, true);
	}

	// The level's layout tables: read when a level is loaded, and again when it restarts.
	private static void loadLevelTables() {
		BaseCanvas.loadResource("/23");
		loadTable(9, false, true);
		loadTable(10, false, true);
		loadTable(22, false, true);
		loadTable(23, false, true);
		loadTable(12, false, true);
		loadTable(5, false, true);
		loadTable(8, false, true);
		loadTable(15, false, true);
		loadTable(19, false, true);
		if (difficulty == 0 && !bossReady) {
			loadTable(29, false, true);
		}
		BaseCanvas.flushLoad();
	}

	private static void releaseImages() {
		clearTable(9, false);
		clearTable(10, false);
		clearTable(22, false);
		clearTable(23, false);
		clearTable(29, false);
	}

	private static void releaseLevel() {
		resetEffects();
		resetInterface();
		clearGameState(true);
		releaseImages();
		// Resetting poolCount inside the loop leaves it at zero once the loop ends.
		for (int i = 0; i < 50; i++) {
			Actor.entities[i] = null;
			Actor.nodeCount = 0;
		}
		if (dynamicSprites != null) {
			for (int i = 0; i < 17; i++) {
				// Layers 3 and 6 are kept when releasing everything.
				if (i != 3 && i != 6 && dynamicSprites[i] != null) {
					dynamicSprites[i].release();
					dynamicSprites[i].dispose();
					dynamicSprites[i] = null;
				}
			}
		}
		releaseChunks();
		collectGarbage();
	}

	private static void releaseChunks() {
		if (hasResourceFlags()) {
			Animation.releaseMaps();
		}
		bytesB = null;
		bounds = null;
		if (chunks != null) {
			for (int i = 0; i < chunks.length; i++) {
				if (chunks[i] != null) {
					chunks[i] = null;
				}
			}
		}
		chunks = null;
		collectGarbage();
	}

	private static void clearGameState(boolean flg) {
		cheatUnlocked = false;
		Actor.startWave(null);
		Actor.resetCounters();
		resetQueues();
		if (cachedObjects != null) {
			for (int i = 0; i < cachedObjects.length; i++) {
				cachedObjects[i] = null;
			}
			cachedObjects = null;
		}
		bufferA = null;
		bufferB = null;
		Actor.phase = 0;
		Actor.foundIndex = 0;
		Actor.paused = true;
		canSpawn = false;
		player = null;
		activeUnit = null;
		overlay = null;
		selectedSlot = null;
		enemyCount = 0;
		letterboxHeight = 0;
		eventIndex = 0;
		if (transition != null) {
			transition.reset();
			Dialogue.releaseLayers();
			transition = null;
		}
		Actor.pendingValue = 0;
		letterboxHeight = 0;
		if (enemies != null) {
			for (int i = 0; i < 20; i++) {
				if (enemies[i] != null) {
					enemies[i] = null;
				}
			}
		}
		backCount = 0;
		if (backSprites != null) {
			for (int i = 0; i < 250; i++) {
				if (backSprites[i] != null) {
					backSprites[i] = null;
				}
			}
		}
		actorCount = 0;
		if (sortedActors != null) {
			for (int i = 0; i < 10; i++) {
				if (sortedActors[i] != null) {
					sortedActors[i] = null;
				}
			}
		}
		viewX = 0;
		viewY = 0;
		if (flg) {
			layers = null;
			scriptOffsets = null;
			currentDialog = null;
		}
		resetStateFlag();
		collectGarbage();
	}

	public static void setCameraMode(int i) {
		// Modes 13 and above are ignored and leave cameraMode unchanged.
		if (i >= 13) {
			return;
		} else {
			// Entering mode 1 sets loadTimeout to 5 from mode 2 and to 2 from any other mode
			// but 1, where it stays as it was.
			if (i == 1) {
				if (cameraMode == 2) {
					loadTimeout = 5;
				} else if (cameraMode != 1) {
					loadTimeout = 2;
				}
			}
			cameraMode = i;
			return;
		}
	}

	public static void setOrigin(int x, int y) {
		cameraTargetX = x;
		viewX = x;
		cameraTargetY = y;
		viewY = y;
	}




    public static void updateCamera() {
        if (canSpawn) return;
        switch (cameraMode) {
            case 0: {
                offsetX = -88;
                cameraOffsetY = -102;
                int newOffsetX = getPlayerX() + offsetX;
                int newOffsetY = getPlayerY() + cameraOffsetY;
                idleCount = 0;
                setOrigin(newOffsetX, newOffsetY);
                setCameraMode(1);
                clearRect(rowOffsets);
                break;
            }
            case 1: {
                idleCount = 0;
                if (loadTimeout == 5) {
                    setAnchorFor(player.getDirection());
                    if (rectContains(player.bounds, hitBoxes)) loadTimeout = 0;
                } else {
                    setAnchorFor(player.getDirection());
                    int dx;
                    if (player.state == 6 || player.state == 2 || player.state == 38 || player.inSlowCameraState()) {
                        dx = player.getDirection();
                    } else {
                        dx = player.moveDirection();
                    }
                    boolean aiming;
                    if (player.state != 5 && player.state != 61 && player.state != 3 && player.state != 7
                            && !player.inAimState()) {
                        if (player.state != 2 && player.state != 38 && !player.inSlowCameraState()
                                && player.state != 6) {}
                        aiming = false;
                    } else {
                        aiming = true;
                    }
                    if (aiming) {
                        dx = player.aimDirection();
                    }
                    // A direction of -1 means no input. After more than 54 idle frames with no
                    // target, the camera switches to the slow anchor drift of mode 2.
                    if (dx == -1) {
                        idleCount++;
                        if (player.target != null) idleCount = 0;
                        if (idleCount > 54) {
                            loadTimeout = 2;
                        } else if (loadTimeout != 0) {
                            loadTimeout = 3;
                        }
                        dirX = 0;
                        dirY = 0;
                    } else {
                        idleCount = 0;
                        int newDirX = 0;
                        int newDirY = 0;
                        // Directions 0..7 run clockwise from up. 1..3 lean right, 5..7 lean left,
                        // 3..5 lean down and 7, 0, 1 lean up, so diagonals set both axes.
                        if (dx >= 1 && dx <= 3) {
                            newDirX = 1;
                        } else if (dx >= 5 && dx <= 7) {
                            newDirX = -1;
                        }
                        if (dx >= 3 && dx <= 5) {
                            newDirY = 1;
                        } else if (dx <= 1 || dx >= 7) {
                            newDirY = -1;
                        }
                        // Look-ahead mode 1 is entered only when the direction matches last
                        // frame's, so a change of direction costs one frame before the camera
                        // starts leading.
                        if (dirX == newDirX && dirY == newDirY) {
                            loadTimeout = 1;
                        } else {
                            dirX = newDirX;
                            dirY = newDirY;
                        }
                    }
                }
                int prevOffsetX = getPlayerX();
                int prevOffsetY = getPlayerY();
                // Camera modes: 0 centres on the player at speed 4, 1 looks ahead in the movement
                // direction, 2 drifts slowly to the facing anchor, 3 recentres quickly, 4 frames
                // the midpoint between player and target, and 5 moves to the anchor at a
                // distance-scaled speed.
                switch (loadTimeout) {
                    case 0:
                        cameraTargetX = prevOffsetX - 88;
                        cameraTargetY = prevOffsetY - 102;
                        speed = 4;
                        break;
                    case 1:
                        if (dirX != 0) {
                            // The look-ahead leads 35 px horizontally and 31 px vertically past
                            // the centred view. The vertical base is 104 rather than 102, so the
                            // leading view also sits 2 px higher.
                            cameraTargetX = prevOffsetX - 88 + dirX * 35;
                        } else {
                            cameraTargetX = prevOffsetX + offsetX;
                        }
                        if (dirY != 0) {
                            cameraTargetY = prevOffsetY - 104 + dirY * 31;
                        } else {
                            cameraTargetY = prevOffsetY + cameraOffsetY;
                        }
                        if ((player.state == 7 || player.state == 6)
                                && player.target != null) {
                            player.target.updateBoxes(3);
                            // The view box and the target box are merged in 8.8 fixed point. The
                            // view edge on the facing side is then placed 14 px outside the merged
                            // box, so the target stays in frame.
                            int[] lockOnBounds = new int[4];
                            lockOnBounds[0] = BaseCanvas.toFixed(cameraTargetX);
                            lockOnBounds[1] = BaseCanvas.toFixed(cameraTargetY);
                            lockOnBounds[2] = BaseCanvas.toFixed(cameraTargetX + 176);
                            lockOnBounds[3] = BaseCanvas.toFixed(cameraTargetY + 204);
                            int[] targetBox = player.target.bounds;
                            lockOnBounds[0] = BaseCanvas.min(lockOnBounds[0], targetBox[0]);
                            lockOnBounds[1] = BaseCanvas.min(lockOnBounds[1], targetBox[1]);
                            lockOnBounds[2] = BaseCanvas.max(lockOnBounds[2], targetBox[2]);
                            lockOnBounds[3] = BaseCanvas.max(lockOnBounds[3], targetBox[3]);
                            if (player.offsetX != 0) {
                                if (player.offsetX > 0) {
                                    cameraTargetX = BaseCanvas.fromFixed(lockOnBounds[0]) - 14;
                                } else {
                                    cameraTargetX =
                                            BaseCanvas.fromFixed(lockOnBounds[2]) + 14 - 176;
                                }
                            }
                            if (player.dirY != 0) {
                                if (player.dirY > 0) {
                                    cameraTargetY = BaseCanvas.fromFixed(lockOnBounds[1]) - 14;
                                } else {
                                    cameraTargetY =
                                            BaseCanvas.fromFixed(lockOnBounds[3]) + 14 - 204;
                                }
                            }
                        }
                        if (player.state == 6 || player.state == 2
                                || player.state == 38
                                || player.inSlowCameraState()) {
                            speed = 2;
                        } else if (player.state == 5) {
                            speed = 8;
                        } else {
                            // The chase speed grows with the player's own speed. It is 7 px per
                            // frame plus the player's speed converted to whole pixels.
                            speed = 7 + BaseCanvas.fromFixed(player.currentSpeed());
                        }
                        break;
                    case 2:
                        cameraTargetX = anchorX;
                        cameraTargetY = anchorY;
                        speed = 1;
                        break;
                    case 3:
                        cameraTargetX = prevOffsetX + offsetX;
                        cameraTargetY = prevOffsetY + cameraOffsetY;
                        speed = 8;
                        break;
                    case 4:
                        if (player.target != null) {
                            cameraTargetX = (prevOffsetX + (player.target.posX >> 8)) / 2 - 88;
                            cameraTargetY = (prevOffsetY + (player.target.posY >> 8)) / 2 - 102;
                            speed = 2;
                        }
                        break;
                    case 5:
                        cameraTargetX = anchorX;
                        cameraTargetY = anchorY;
                        // The speed scales with the remaining distance, so the camera reaches the
                        // anchor in about the same number of frames however far away it is.
                        speed = approxDistance(viewX - cameraTargetX, viewY - cameraTargetY) / 8;
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (hasResourceFlags()) {
            clipLeft = bounds[7];
            clipTop = bounds[9];
            clipRight = bounds[8];
            clipBottom = bounds[10];
            if (cameraMode != 2) {
                if (rowOffsets[0] != 0) {
                    clipLeft = clamp(rowOffsets[0],
                            bounds[7], bounds[8]);
                }
                if (rowOffsets[1] != 0) {
                    clipTop = clamp(rowOffsets[1],
                            bounds[9], bounds[10]);
                }
                if (rowOffsets[2] != 0) {
                    clipRight = clamp(rowOffsets[2],
                            bounds[7], bounds[8]);
                }
                if (rowOffsets[3] != 0) {
                    clipBottom = clamp(rowOffsets[3],
                            bounds[9], bounds[10]);
                }
            }
            // The target is clamped into the level clip range. Non-zero rowOffsets entries narrow
            // that range, but only when cameraMode is not 2.
            cameraTargetX = clamp(cameraTargetX, clipLeft, clipRight);
            cameraTargetY = clamp(cameraTargetY, clipTop, clipBottom);
            int clampedX = cameraTargetX;
            int clampedY = cameraTargetY;
            if (cameraMode == 1) {
                if (loadTimeout == 1) {
                    // While leading, the camera never moves back against the direction of travel,
                    // even when clamping pulled the target behind the current view.
                    if (dirX > 0 && viewX > clampedX
                            || dirX < 0 && viewX < clampedX) {
                        clampedX = viewX;
                    }
                    if (dirY > 0 && viewY > clampedY
                            || dirY < 0 && viewY < clampedY) {
                        clampedY = viewY;
                    }
                }
                int targetDx = clampedX - viewX;
                int targetDy = clampedY - viewY;
                int absDx = BaseCanvas.abs(viewX - clampedX);
                int absDy = BaseCanvas.abs(viewY - clampedY);
                // Scale the step on the shorter axis so the camera moves in a straight line.
                int maxStepX;
                int maxStepY;
                if (absDx != 0 && absDy != 0) {
                    if (absDx >= absDy) {
                        // Example: with absDx 40, absDy 10 and speed 8, maxStepX is 8 and maxStepY
                        // is 8*10/40 = 2.
                        maxStepX = speed;
                        maxStepY = speed * absDy / absDx;
                    } else {
                        maxStepY = speed;
                        maxStepX = speed * absDx / absDy;
                    }
                } else {
                    maxStepX = speed;
                    maxStepY = speed;
                }
                // Only cameraMode 12 passes true, which skips the halving in clampStep and moves the
                // full capped distance each frame.
                if (cameraMode != 12) {
                    viewX += clampStep(targetDx, maxStepX, false);
                    viewY += clampStep(targetDy, maxStepY, false);
                } else {
                    viewX += clampStep(targetDx, maxStepX, true);
                    viewY += clampStep(targetDy, maxStepY, true);
                }
                // The offsets are re-derived from the actual view, so mode 3 and the no-direction
                // look-ahead keep the current framing relative to the player.
                offsetX = viewX - getPlayerX();
                cameraOffsetY = viewY - getPlayerY();
            }
            Animation.setCamera(viewX, viewY);
        }
        // Screen rectangle and its enlarged variants, in 8.8 fixed point.
        hitBoxes[1] = viewY << 8;
        hitBoxes[0] = viewX << 8;
        hitBoxes[3] = viewY + 204 << 8;
        hitBoxes[2] = viewX + 176 << 8;
        hitBoxesLarge[1] = viewY - 14 << 8;
        hitBoxesLarge[0] = viewX - 14 << 8;
        hitBoxesLarge[3] = viewY + 204 + 28 << 8;
        hitBoxesLarge[2] = viewX + 176 + 28 << 8;
        hitBoxesWide[1] = viewY - 40 << 8;
        hitBoxesWide[0] = viewX - 35 << 8;
        hitBoxesWide[3] = viewY + 204 + 40 << 8;
        hitBoxesWide[2] = viewX + 176 + 35 << 8;
        frameTable[1] = viewY - 204 << 8;
        frameTable[0] = viewX - 176 << 8;
        frameTable[3] = viewY + 204 + 204 << 8;
        frameTable[2] = viewX + 176 + 176 << 8;
    }

    /**
     * Actor coordinates are in 8.8 fixed point. The shift drops the fraction to give whole pixels.
     */
    private static int getPlayerX() {
        return player.posX >> 8;
    }

    private static int getPlayerY() {
        return (player.posY) >> 8;
    }

    /**
     * The anchor offsets shift the player off centre. With direction 0 the view top is 119 px
     * above the player instead of 102, which shows more of the area above.
     */
    private static void setAnchorFor(int anchor) {
        int px = getPlayerX();
        int py = getPlayerY();
        switch (anchor) {
            case 0:
                anchorX = px - 88;
                anchorY = py - 119;
                break;
            case 1:
                anchorX = px - 77;
                anchorY = py - 119;
                break;
            case 2:
                anchorX = px - 77;
                anchorY = py - 102;
                break;
            case 3:
                anchorX = px - 77;
                anchorY = py - 98;
                break;
            case 4:
                anchorX = px - 88;
                anchorY = py - 98;
                break;
            case 5:
                anchorX = px - 91;
                anchorY = py - 98;
                break;
            case 6:
                anchorX = px - 91;
                anchorY = py - 102;
                break;
            case 7:
                anchorX = px - 91;
                anchorY = py - 119;
                break;
        }
    }

    /**
     * When half is false the distance is halved first, which gives an easing approach, and the
     * result is then capped to plus or minus limit. Example: value 30, limit 7 gives 15, then 7;
     * value -4 gives -2.
     */
    private static int clampStep(int value, int limit, boolean half) {
        if (!half) value /= 2;
        if (value > limit) value = limit;
        else if (value < -limit) value = -limit;
        return value;
    }

    /**
     * Positions and velocities are in 8.8 fixed point and are stored in spawnData as whole pixels.
     * The sound is skipped only on the very first call.
     */
    public static Actor spawnSprite(int kind, int baseX, int startX, int startY, int slot, int originX, int originY, boolean flip, int extraA, int flagsIn, Actor target) {
        if (initialized) {
            switch (kind) {
                case 0: playSound(38); break;
                case 1:
                case 2:
                case 3: playSound(36); break;
            }
        }
        initialized = true;
        int jitteredX = baseX;
        if (kind == 0 && player.isPoweredUp()) {
            int jitterRange;
            if (player.target != null) {
                if (selectedSlot.getFrameIndex() != 4) {
                    jitterRange = 4;
                } else if (selectedSlot.getSpriteFrame() >= selectedSlot.getSpriteSize() - 1) {
                    jitterRange = 4;
                } else {
                    jitterRange = 2;
                }
            } else {
                jitterRange = 2;
            }
            // randomRange's upper bound is exclusive here, so the spread is symmetric. Example:
            // range 4 picks from -4 to 4.
            jitteredX = baseX + BaseCanvas.randomRange(-jitterRange, jitterRange + 1);
        }
        int speedScale;
        if (kind == 1 || kind == 2 || kind == 3) {
            speedScale = 15;
        } else if (kind == 0 && player.isPoweredUp()) {
            speedScale = 56;
        } else {
            speedScale = 45;
        }
        int cosBase = BaseCanvas.cos(jitteredX);
        int sinBase = BaseCanvas.sin(jitteredX);
        int startWorldX = speedScale * cosBase;
        int startWorldY = speedScale * sinBase;
        int endX = startWorldX;
        int endY = startWorldY;
        if (target != null) {
            int angle = BaseCanvas.angleOf(target.posX - originX, target.posY
                            - originY);
            int cos = BaseCanvas.cos(angle);
            int sin = BaseCanvas.sin(angle);
            endX = speedScale * cos;
            endY = speedScale * sin;
        }
        // Lifespans are in 8.8 fixed point. 10240 to 12800 is 40 to 50, and 7680 is 30. The short
        // lifespan is used 80% of the time when the relevant range value is 5120.
        int lifespan = BaseCanvas.randomRange(10240, 12800);
        if (kind == 0) {
            if (player.target != null && player.target.rangeValue == 5120) {
                if (BaseCanvas.randomRange(0, 101) < 80) {
                    lifespan = 7680;
                } else {
                    lifespan = BaseCanvas.randomRange(10240, 12801);
                }
            }
        } else if (kind == 4 && player.rangeValue == 5120) {
            if (BaseCanvas.randomRange(0, 101) < 80) {
                lifespan = 7680;
            } else {
                lifespan = BaseCanvas.randomRange(10240, 12801);
            }
        }
        short[] spawnData = new short[10];
        spawnData[0] = (short) kind;
        spawnData[1] = -1;
        spawnData[2] = (short) (startX >> 8);
        spawnData[3] = (short) (startY >> 8);
        spawnData[4] = (short) (startWorldX >> 8);
        spawnData[5] = (short) (startWorldY >> 8);
        spawnData[6] = (short) lifespan;
        spawnData[7] = (short) (slot + 1);
        spawnData[8] = (short) baseX;
        spawnData[9] = 100;
        Actor sprite = Actor.create(2, spawnData);
        sprite.setFlags(4096);
        int taskIdMask = flagsIn;
        // Only the bits in 0x610 of flagsIn are copied onto the sprite.
        sprite.flags |= taskIdMask & 0x610;
        if (sprite != null) {
            sprite.attrs[8] = originX;
            sprite.attrs[9] = originY;
            sprite.attrs[10] = originX;
            sprite.attrs[11] = originY;
            sprite.attrs[12] = endX;
            sprite.attrs[13] = endY;
            // Param 14 holds the vertical distance from the origin, which requires the sprite's y
            // to be set by Actor.create before this line.
            sprite.attrs[14] = sprite.posY - originY;
            sprite.attrs[20] = 9;
            sprite.applyParams();
            if (kind == 1 || kind == 2 || kind == 3) {
                sprite.animation = new Animation(dynamicSprites[12],
                        sprite.drawX, sprite.drawY);
                sprite.animation.setAnimation(1, -1);
            }
        }
        if (kind == 0 && player.isPoweredUp()) {
            int spriteNameIndex = validateIndex(player.getWeaponIndex());
            sprite.attrs[31] = itemStat(spriteNameIndex,
                    cellValue(spriteNameIndex, 3), 8);
            sprite.attrs[32] = sprite.attrs[31];
        }
        sprite.attrs[23] = player.ownerId;
        return sprite;
    }

    public static Actor createMarker(int x, int y, int w, int h) {
        short[] markerData = new short[6];
        markerData[0] = 7;
        markerData[1] = -1;
        markerData[2] = (short) (x >> 8);
        markerData[3] = (short) (y >> 8);
        markerData[4] = (short) w;
        markerData[5] = (short) h;
        return Actor.create(7, markerData);
    }

    public static void spawnEffect(int x, int y) {
        Actor marker = createMarker(x, y, 5, 13);
        marker.setDepth(player.getDepth() - 1);
        if (marker.updateCurrentCell() == 12) {
            marker.setFlags(512);
            marker.setDepth(70);
        }
        playSound(40);
    }

    /**
     * The search matches the action code 15 and returns the first matching index, or -1 if none
     * matches.
     */
    public static int indexOfSpawn(int kind) {
        for (int i = 0; i < actionCodes.length; i++) {
            if (15 == actionCodes[i]) return i;
        }
        return -1;
    }

    private static void insertSprite(Actor[] list, Actor sprite, int index,
            int count) {
        // An out-of-range index is ignored and the list is left unchanged.
        if (index < 0 || index >= list.length) return;
        for (int k = count; k > index; k--) {
            list[k] = list[k - 1];
        }
        list[index] = sprite;
    }

    private static void renderSprites() {
        dialogRunning = false;
        // A non-skippable dialog leaves currentDialog set and keeps running on later frames. A
        // skippable one is run to completion within this frame before the keys are released.
        dialog: {
            if (currentDialog != null) {
                if (currentDialog.isRunning()) {
                    currentDialog.advance(limit);
                    if (!currentDialog.paused) dialogRunning = true;
                }
                if (!currentDialog.isFinished()) {
                    if (!currentDialog.sticky) break dialog;
                    while (!currentDialog.isFinished()) {
                        currentDialog.advance(limit);
                    }
                }
                currentDialog = null;
                releaseKeys(16416);
                releaseKeys(32768);
                releaseKeys(65536);
            }
        }
        for (int i = 0; i < frontCount; i++) {
            actors[i].update(dialogRunning);
        }
        int enemyCount = 0;
        // Only the first enemy in backSprites updates every frame. Later enemies update on even
        // frames, as do most non-enemy sprites when detailLevel is 2.
        for (int i = 0; i < backCount; i++) {
            if (Actor.isTargetType(backSprites[i].type)) {
                if (enemyCount == 0) {
                    backSprites[i].update(dialogRunning);
                } else if (BaseCanvas.frameCounter % 2 == 0) {
                    backSprites[i].update(dialogRunning);
                }
                enemyCount++;
            }
            if (!Actor.isTargetType(backSprites[i].type)) {
                if (Actor.phase == 2 && (backSprites[i].type != 100
                                || backSprites[i].attrs[0] != 6)) {
                    if (BaseCanvas.frameCounter % 2 == 0) {
                        backSprites[i].update(dialogRunning);
                    }
                } else {
                    backSprites[i].update(dialogRunning);
                }
            }
        }
        selectedSlot.update(dialogRunning);
        if (player.companion != null) player.companion.update(dialogRunning);
        player.update(dialogRunning);
        for (int i = 0; i < frontCount; i++) {
            actors[i].postUpdate();
        }
    }

    private static void collectSprites() {
        enemyCount = 0;
        backCount = 0;
        frontCount = 0;
        player.prepareFrame(true);
        // Actors flagged 65536 are released and the rest are compacted in place. Relative order is
        // kept, so sortedActors stays ordered by id for searchSpriteById.
        if (hasMark) {
            int writeIdx = 0;
            for (int i = 0; i < actorCount; i++) {
                if ((sortedActors[i].flags & 65536) != 0) {
                    sortedActors[i].clearRefs();
                    sortedActors[i] = null;
                } else {
                    if (writeIdx != i) {
                        sortedActors[writeIdx] = sortedActors[i];
                        sortedActors[i] = null;
                    }
                    writeIdx++;
                }
            }
            actorCount = writeIdx;
        }
        hasMark = false;
        for (int i = 0; i < actorCount; i++) {
            Actor cur = sortedActors[i];
            // Flag 524288 marks an actor whose box no longer needs per-frame refresh. 1048576
            // defers the refresh to when the actor's position is within frameTable.
            if ((cur.flags & 524288) == 0) {
                if ((cur.flags & 1048576) != 0) {
                    if (pointInRect(cur.posX, cur.posY, frameTable)) {
                        if (cur.type != 1 && cur.type != 0
                                && cur.type != 22) {
                            cur.updateBoxes(3);
                            cur.setFlags(524288);
                        } else {
                            cur.updateBoxes(3);
                        }
                    }
                } else if (cur.type == 100 || cur.type == 104
                        || cur.type == 103
                        || cur.type == 9
                        || cur.type == 106
                        || cur.type == 107
                        || cur.type == 109
                        || cur.type == 113
                        || cur.type == 36) {
                    cur.updateBoxes(3);
                    cur.setFlags(524288);
                } else {
                    cur.updateBoxes(3);
                    cur.setFlags(1048576);
                }
            }
            boolean shouldHide = false;
            if (cur.type == 100 && cur.attrs[0] == 6
                            && (cur.flags & 16) == 0) {
                shouldHide = true;
            } else if (cur.type == 9 && cur.attrs[7] == 4 && rectsIntersect(cur.bounds, hitBoxesWide)) {
                shouldHide = true;
            } else if (cur.type != 37) {
                if ((cur.flags & 16) != 0
                        || (cur.flags & 65536) != 0) {
                    shouldHide = false;
                } else if (!freeCamera && (cur.type == 100
                                || cur.type == 101
                                || cur.type == 13
                                || cur.type == 104
                                || cur.type == 103)) {
                    shouldHide = false;
                } else if ((cur.flags & 8) == 0 && !rectsIntersect(cur.bounds, hitBoxes)) {
                    shouldHide = false;
                } else {
                    shouldHide = true;
                }
            }
            // enemies is kept sorted by depth, then by y, using an insertion sort. Equal keys go
            // after existing entries, which keeps frame-to-frame order stable.
            if (shouldHide) {
                // insertSprite shifts into list[count], so each list needs a slot past its count.
                // The caps of 49, 249 and 9 keep the counts from growing past those limits.
                if (enemyCount < 49) {
                    int pos = 0;
                    while (true) {
                        if (pos >= enemyCount) {
                            insertSprite(enemies, cur, enemyCount, enemyCount);
                            enemyCount++;
                            break;
                        }
                        Actor other = enemies[pos];
                        boolean law = cur.getDepth() < other.getDepth()
                                        || cur.getDepth() == other.getDepth()
                                                && getActorY(cur) < getActorY(other);
                        if (law) {
                            insertSprite(enemies, cur, pos, enemyCount);
                            enemyCount++;
                            break;
                        }
                        pos++;
                    }
                }
            }
            // Type 2 sprites always go to actors, in collection order, and are never placed in
            // backSprites.
            if (cur.type == 2) {
                if (frontCount <= 9) {
                    insertSprite(actors, cur, frontCount, frontCount);
                    frontCount++;
                }
            } else {
                boolean isHidden;
                switch (cur.type) {
                    case 0:
                    case 2:
                    case 37:
                    case 200:
                    case 201:
                    case 203:
                        isHidden = true;
                        break;
                    default:
                        isHidden = false;
                        break;
                }
                if (!isHidden) {
                    boolean hitSomething;
                    if ((cur.flags & 65536) != 0
                            || (cur.flags & 32) != 0) {
                        hitSomething = false;
                    } else if ((cur.type != 4
                            || rectContains(cur.bounds, hitBoxesLarge))
                            && ((cur.flags & 4) != 0
                            || rectsIntersect(cur.bounds, hitBoxesWide))) {
                        hitSomething = true;
                    } else {
                        hitSomething = false;
                    }
                    if (hitSomething) {
                        if (backCount < 249) {
                            insertSprite(backSprites, cur, backCount, backCount);
                            backCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a linear search limited to the sprites collected into backSprites this frame. An id
     * below 0 returns null.
     */
    static Actor findSpriteById(int id) {
        if (id < 0) return null;
        for (int i = 0; i < backCount; i++) {
            if (backSprites[i].age == id) {
                return backSprites[i];
            }
        }
        return null;
    }

    // Binary search over sortedActors, which are ordered by ascending id.
    static Actor searchSpriteById(int id) {
        if (id < 0) return null;
        // This relies on ids being unique and ascending, with entry i having an id of at least i,
        // so hi can start at id. Empty slots with id -1 are treated as larger than any id.
        int hi = BaseCanvas.min(actorCount - 1, id);
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int sp = sortedActors[mid].age;
            if (sp == -1 || sp > id) {
                hi = mid - 1;
            } else if (sp < id) {
                lo = mid + 1;
            } else {
                return sortedActors[mid];
            }
        }
        return null;
    }

    static void refreshHud() {
        selectedSlot.refresh();
    }

    private static void drawBox(int[] box, int color) {
        if (box == null) return;
        BaseCanvas.setColor(color);
        // Width and height are converted from 8.8 fixed point to pixels. The subtraction happens
        // before the shift.
        BaseCanvas.drawRect(screenToLogicalX(box[0]), screenToLogicalY(box[1]), box[2] - box[0] >> 8, box[3]
                                                                    - box[1] >> 8);
    }

    private static void releaseAll() {
        if (pool != null) {
            for (int i = 0; i < poolCount; i++) {
                pool[i] = null;
            }
            pool = null;
            poolCount = 0;
        }
        // When the next screen is 22, loaded resources are kept. Actors are always released.
        if (nextScreen != 22) {
            releaseImages();
        }
        for (int i = 0; i < actorCount; i++) {
            sortedActors[i].clearRefs();
            sortedActors[i] = null;
        }
        actorCount = 0;
    }




    // Depth used for draw ordering: the y position, or the ground line for type 0 actors
    private static int sortDepth(Actor actor) {
        if (actor.type != 0) {
            return actor.posY;
        }
        return ((Player2) actor).groundY;
    }

    static void addActor(Actor actor) {
        // The list holds at most 350 actors; extras are dropped silently.
        if (actorCount < 350) {
            sortedActors[actorCount] = actor;
            actorCount++;
        }
    }

    /**
     * Selection-style sort, quadratic in actorCount; it fixes the draw order by depth.
     */
    private static void sortActors(int unused) {
        for (int i = 0; i < actorCount - 1; i++) {
            for (int j = i; j < actorCount; j++) {
                // A depth of -1 always moves toward the back of the list, whatever the other depth
                // is.
                if (sortedActors[j].depth != -1 && (sortedActors[i].depth > sortedActors[j].depth || sortedActors[i].depth == -1)) {
                    Actor swap = sortedActors[i];
                    sortedActors[i] = sortedActors[j];
                    sortedActors[j] = swap;
                }
            }
        }

    }

    // Maps a device key code to the internal key bit mask
    private static int keyToBit(int key) {
        switch (key) {
        case -22:
            return 32768;
        case -21:
            return 65536;
        case -20:
            return 16384;
        case -8:
            return 131072;
        case -6:
            return 2048;
        case -5:
            return 8192;
        case -2:
            return 4096;
        case -1:
            return 1024;
        case 35: // Key '#'
            return 524288;
        case 42: // Key '*'
            return 262144;
        case 48: // Key '0'
            return 1;
        case 49: // Key '1'
            return 2;
        case 50: // Key '2'
            return 4;
        case 51: // Key '3'
            return 8;
        case 52: // Key '4'
            return 16;
        case 53: // Key '5'
            return 32;
        case 54: // Key '6'
            return 64;
        case 55: // Key '7'
            return 128;
        case 56: // Key '8'
            return 256;
        case 57: // Key '9'
            return 512;
        }
        return 0;
    }

    protected final void keyPressed(int key) {
        keysDown |= keyToBit(key);
        // A press is latched into keysTapped and the held set; release clears only the held set,
        // so taps survive until releaseKeys or resetKeys.
        keysTapped |= keyToBit(key);
        heldKeysNow |= keyToBit(key);
    }

    protected final void keyReleased(int key) {
        keysReleased |= keyToBit(key);
        heldKeysNow &= ~keysReleased;
    }

    public static boolean isHeld(int mask) {
        if ((keysTapped & mask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isComboReady(int mask) {
        // A combo counts only while exactly the same key set is pressed and fewer than limit
        // repeats have occurred.
        if ((keysPressed & mask) != 0 && keysPressed == lastKeys && framesSinceKey < limit) {
            return true;
        }

        return false;
    }

    private static int firstPressedKey() {
        // Scans the low 20 bits, matching the masks keyToBit produces; returns -1 when none is
        // pressed.
        for (int i = 0; i < 20; i++) {
            if ((keysPressed & 1 << i) != 0) {
                return 1 << i;
            }
        }

        return -1;
    }

    /**
     * Folds a digit key into a mask that also includes its matching device key, so either one
     * triggers the action.
     */
    public static int adjustKeyMask(int mask) {
        switch (mask) {
        case 4:
            return 1028;
        case 16:
            return 4112;
        case 32:
            return 16416;
        case 64:
            return 8256;
        case 256:
            return 2304;
        }
        return mask;
    }

    public static void resetKeys() {
        heldKeysNow = 0;
        keysTapped = 0;
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
        fadeTicks = -1;
    }

    public static void releaseKeys(int mask) {
        keysTapped &= ~mask;
        keysPressed &= ~mask;
    }

    public static void resetItems(int count) {
        cachedObjectCount = 0;
        // The array only grows; a smaller count keeps the larger array, but all slots are nulled.
        if (cachedObjects == null || count > cachedObjects.length) {
            cachedObjects = new Object[count];
        }

        for (int i = 0; i < cachedObjects.length; i++) {
            cachedObjects[i] = null;
        }

    }

    public static int getItemCount() {
        return cachedObjectCount;
    }

    public static void swapItems(int first, int second) {
        Object temp = cachedObjects[first];
        cachedObjects[first] = cachedObjects[second];
        cachedObjects[second] = temp;
    }

    public static void pushItem(Object item) {
        // No capacity check: callers must push at most the count passed to resetItems.
        cachedObjects[cachedObjectCount] = item;
        ++cachedObjectCount;
    }

    public static Object pickRandomItem() {
        // Picks uniformly from the filled slots; with no items it reads slot 0, which is null.
        int idx = BaseCanvas.randomRange(0, cachedObjectCount - 1 + 1);
        return cachedObjects[idx];
    }

    public static int[] ensureRect(int[] rect) {
        if (rect == null) {
            rect = new int[4];
        } else {
            rect[0] = 0;
            rect[2] = 0;
            rect[1] = 0;
            rect[3] = 0;
        }

        return rect;
    }

    public static void clearRect(int[] rect) {
        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;
    }

    public static boolean isRectEmpty(int[] rect) {
        if (rect == null) {
            return true;
        }

        if (rect[0] == 0 && rect[1] == 0 && rect[2] == 0 && rect[3] == 0) {
            return true;
        }

        return false;
    }

    // World coordinates are fixed point with 8 fractional bits
    public static int screenToLogicalX(int screenX) {
        // Drops the 8 fractional bits before subtracting the camera; the Y versions also shift by
        // 36 rows.
        return (screenX >> 8) - Animation.originX();
    }

    public static int screenToLogicalY(int screenY) {
        return (screenY >> 8) - Animation.originY() + 36;
    }

    public static int logicalToScreenX(int logicalX) {
        // The shift binds after the addition, so the camera offset is applied in pixels before
        // scaling.
        return logicalX + Animation.originX() << 8;
    }

    public static int logicalToScreenY(int logicalY) {
        return logicalY - 36 + Animation.originY() << 8;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int clampLevel(int level) {
        if (level > 9) {
            return 9;
        } else {
            return level < 0 ? 0 : level;
        }
    }

    private static boolean inRange(int value, int bound1, int bound2) {
        // Bounds may come in either order.
        if (bound1 < bound2) {
            return value >= bound1 && value <= bound2;
        } else {
            return value >= bound2 && value <= bound1;
        }
    }

    public static boolean pointInBox(int x, int y, int x1, int y1, int x2, int y2) {
        return inRange(x, x1, x2) && inRange(y, y1, y2);
    }

    public static boolean pointInRect(int x, int y, int[] rect) {
        return inRange(x, rect[0], rect[2]) && inRange(y, rect[1], rect[3]);
    }

    public static boolean rectsIntersect(int[] rect, int[] other) {
        // An all-zero rectangle counts as empty and never intersects anything.
        if (rect[0] == 0 && rect[2] == 0 && rect[1] == 0 && rect[3] == 0) {
            return false;
        }

        if (other[0] == 0 && other[2] == 0 && other[1] == 0 && other[3] == 0) {
            return false;
        }

        if (rect[0] <= other[2] && rect[2] >= other[0] && rect[1] <= other[3] && rect[3] >= other[1]) {
            return true;
        }

        return false;
    }

    public static boolean rectContains(int[] rect, int[] outer) {
        if (rect[0] >= outer[0] && rect[1] >= outer[1] && rect[2] <= outer[2] && rect[3] <= outer[3]) {
            return true;
        }

        return false;
    }

    // Tests the segment from the actor's previous position to its current one against the rectangle
    public static boolean actorOverlapsRect(Actor actor, int[] rect) {
        if (actor != null && rect != null) {
            // Only type 2 actors carry a previous position in motionData; every other type reports
            // no overlap.
            if (actor.type != 2) {
                return false;
            } else {
                // The previous position in motionData is whole pixels, so it is shifted into the
                // same 8-bit fixed point as x and y.
                int left = actor.attrs[1] << 8;
                int top = actor.attrs[2] << 8;
                int right = actor.posX;
                int bottom = actor.posY;
                int width = rect[2] - rect[0];
                int height = rect[3] - rect[1];
                int rectLeft = rect[0];
                int rectTop = rect[1];
                int rectH = height;
                int rectW = width;
                int rectY = rectTop;
                int rectX = rectLeft;
                int bottom2 = bottom;
                int right2 = right;
                int top2 = top;
                int left2 = left;
                // Cheap bounding test first: skips the exact segment test unless the segment's box
                // can touch the rectangle on every axis.
                if ((left >= rectX || right2 >= rectX) && (top2 >= rectY || bottom2 >= rectY) && (top2 <= rectY + rectH
                        || bottom2 <= rectY + rectH) && (left2 <= rectX + rectW || right2 <= rectX + rectW)) {
                    return BaseCanvas.lineIntersectsRect(left2, top2, right2, bottom2, rectX, rectY, rectW, rectH) != 0;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public static int randomInt(int min, int max) {
        return BaseCanvas.randomRange(min, max + 1);
    }

    public static boolean coinFlip() {
        // Values 51 to 100 of 0..100 pass, so the chance is just under one half.
        if (BaseCanvas.randomRange(0, 101) > 50) {
            return true;
        }

        return false;
    }

    // Integer approximation of the euclidean distance
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            if (dx < 0) {
                dx = -dx;
            }

            if (dy < 0) {
                dy = -dy;
            }

            int small = dx > dy ? dy : dx;
            // Alpha-max style estimate: sum minus 5/8 of the smaller leg, e.g. dx=30, dy=40 gives
            // 70 - 15 - 7 + 3 = 51 against a true 50.
            return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
        }
    }

    public static int pixelDistance(int x1, int y1, int x2, int y2) {
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    public static int distanceBetween(Actor a, Actor b) {
        return pixelDistance(a.posX, a.posY, b.posX, b.posY);
    }

    // Tiles are 14 pixels square; positions outside the map count as type 2
    public static int getTileType(int x, int y) {
        int col = x / 14;
        int row = y / 14;
        // Bounds check uses pixel sizes (bounds[2], bounds[3]) while the index uses the column
        // count bounds[0].
        if (x >= 0 && x < bounds[2] && y >= 0 && y < bounds[3]) {
            // Masking with -129 clears bit 7, so the type ignores that flag bit; getTileValue
            // keeps it.
            return bytesB[col + row * bounds[0]] & -129 & 255;
        } else {
            return 2;
        }
    }

    public static int getTileValue(int x, int y) {
        int col = x / 14;
        int row = y / 14;
        if (x >= 0 && x < bounds[2] && y >= 0 && y < bounds[3]) {
            return bytesB[col + row * bounds[0]] & 255;
        } else {
            return 2;
        }
    }

    public static int getCellType(int x, int y) {
        // Here x and y are already cell indices, so they are checked against the column and row
        // counts.
        if (x >= 0 && x < bounds[0] && y >= 0 && y < bounds[1]) {
            return bytesB[x + y * bounds[0]] & -129 & 255;
        } else {
            return 2;
        }
    }

    public static void fillTiles(int x1, int y1, int x2, int y2, int value) {
        int col1 = BaseCanvas.fromFixed(x1) / 14;
        int row1 = BaseCanvas.fromFixed(y1) / 14;
        int col2 = BaseCanvas.fromFixed(x2) / 14;
        int row2 = BaseCanvas.fromFixed(y2) / 14;
        // Both corners are inclusive and no bounds check is made, so the rectangle must lie inside
        // the map.
        for (; col1 <= col2; ++col1) {
            for (int row = row1; row <= row2; ++row) {
                bytesB[col1 + row * bounds[0]] = (byte) value;
            }
        }

    }

    public static boolean isTimerDone() {
        // Only a countdown (mode 2) can finish; a countup never reports done here.
        if (timerMode == 2 && fadeLevel >= powerMax) {
            return true;
        } else {
            return false;
        }
    }

    public static void startCountdownDefault() {
        startCountdown(16);
    }

    public static void startCountdown(int max) {
        timerMode = 2;
        fadeLevel = 0;
        powerMax = max;
    }

    public static void startCountupDefault() {
        startCountup(16);
    }

    public static void startCountup(int start) {
        timerMode = 1;
        fadeLevel = start;
        powerMax = start;
    }

    public static void stopTimer() {
        timerMode = 0;
    }

    private static void paintTimerBar() {
        BaseCanvas.setClip(0, 0, 176, 204);
        if (timerMode == 0) {
            return;
        } else {
            BaseCanvas.setColor(0);
            // Bar height runs from 0 at animCounter 0 up to half the screen, e.g. powerMax 16 and
            // animCounter 8 gives 102 - 51 = 51; powerMax must not be 0.
            int h = 204 / 2 - 204 / 2 * (powerMax - fadeLevel) / powerMax;
            BaseCanvas.fillRect(0, 0, 176, h);
            // The same height is filled from the top and from the bottom, closing toward the
            // middle.
            BaseCanvas.fillRect(0, 204 - h, 176, h);
        }
    }

    public static void resetStateFlag() {
        bestScore = 1;
        spawnTimer = 0;
    }

    static int getItemIndex(int index) {
        // Item ids start at 100, so id 100 maps to indexMap[0].
        return indexMap[index - 100];
    }

    public static void setSlideIn() {
        letterboxHeight = 0;
        eventIndex = 4;
    }

    public static void setSlideOut() {
        letterboxHeight = 22;
        eventIndex = -4;
    }

    private static void loadBackground() {
        if (background == null) {
            int tier;
            if (player != null) {
                tier = player.getTier();
            } else {
                tier = getSavedSetting(0);
            }

            // A tier of -1 leaves the background unset so a later call tries again.
            if (tier != -1) {
                int capacity = tierCapacity(validateIndex(tier));
                Layer layer;
                int frame = (layer = dynamicSprites[3]).getFrameAt(capacity, 0);
                int w = layer.getWidth(frame);
                int h = layer.getHeight(frame);
                background = BaseCanvas.createImage(layer.getFrameData(frame), w, h, true);
            }
        }
    }

    private static void paintMenuButtons() {
        int total = 0;
        // Each menu row is enabled (value 0 in column 8) when its related scores or unlocks exist,
        // otherwise greyed (1).
        for (int i = 0; i <= 3; ++i) {
            total += highScores[i];
        }

        if (total > 0) {
            setTableValue(9, 15, 8, 0);
        } else {
            setTableValue(9, 15, 8, 1);
        }

        setTableValue(9, 15, 6, 66);
        int sum = 0;
        for (int i = 4; i <= 6; ++i) {
            sum += highScores[i];
        }

        if (sum > 0) {
            setTableValue(9, 16, 8, 0);
        } else {
            setTableValue(9, 16, 8, 1);
        }

        setTableValue(9, 16, 6, 67);
        if (highScores[7] > 0 || Player2.anyUnlocked()) {
            setTableValue(9, 17, 8, 0);
        } else {
            setTableValue(9, 17, 8, 1);
        }

        setTableValue(9, 17, 6, 68);
        if (highScores[8] > 0 || player.hasFirstUnlock()) {
            setTableValue(9, 18, 8, 0);
        } else {
            setTableValue(9, 18, 8, 1);
        }

        setTableValue(9, 18, 6, 69);
        if (highScores[9] > 0 || player.hasSecondUnlock()) {
            setTableValue(9, 19, 8, 0);
        } else {
            setTableValue(9, 19, 8, 1);
        }

        setTableValue(9, 19, 6, 70);
        if (highScores[10] > 0 || player.hasThirdUnlock()) {
            setTableValue(9, 20, 8, 0);
        } else {
            setTableValue(9, 20, 8, 1);
        }

        setTableValue(9, 20, 6, 71);
        // Buttons are drawn clipped to the top 36 rows, then the full-screen clip is restored.
        BaseCanvas.setClip(0, 0, 176, 36);

        for (int i = 0; i < 6; ++i) {
            renderElement(9, i + 15, 0, 0);
        }

        BaseCanvas.setClip(0, 0, 176, 204);
    }

    private static void paintProgressBar(int col, int row, int current, int total, int color) {
        renderElement(9, row, 0, 0);
        short code;
        Layer layer;
        if ((code = getTableValue(9, row, 5)) > 0x13) {
            layer = dynamicSprites[spriteIndex[code]];
        } else {
            layer = sprites[code];
        }

        short frame = getTableValue(9, row, 6);
        int W = layer.getWidth(frame);
        int x = getTableValue(9, row, 2) + 1;
        int y = getTableValue(9, row, 3) + 1;
        // Fill width leaves a 1 pixel border on each side; any nonzero progress shows at least 1
        // pixel.
        int w = W * current / total - 2;
        if (current > 0 && w <= 0) {
            w = 1;
        }

        int h = layer.getHeight(frame) - 2;
        BaseCanvas.setColor(color);
        BaseCanvas.fillRect(x, y, w, h);
    }

    private static void paintSpriteSimple(Graphics graphics, int col, int row, int current, int total, boolean flag) {
        paintSpriteFull(graphics, col, row, current, total, flag, 0, 0);
    }

    private static void paintSpriteFull(Graphics g, int col, int row, int current, int total, boolean flag, int offX, int offY) {
        // current is clamped to 0..total so the clip never exceeds the frame; total must not be 0.
        if (current > total) {
            current = total;
        }

        if (current < 0) {
            current = 0;
        }

        short code;
        Layer layer;
        if ((code = getTableValue(col, row, 5)) > 0x13) {
            layer = dynamicSprites[spriteIndex[code]];
        } else {
            layer = sprites[code];
        }

        int frame = getTableValue(col, row, 6);
        short seq;
        if ((seq = getTableValue(col, row, 7)) >= 0 && layer != null) {
            frame = layer.getFrameAt(seq, 0);
        }

        if (layer == null || frame < 0) {
            return;
        }

        int w = layer.getWidth(frame);
        int h = layer.getHeight(frame);
        int x = layer.getOffsetX(frame) + getTableValue(col, row, 2);
        int y = layer.getOffsetY(frame) + getTableValue(col, row, 3);
        int dw;
        int dh;
        // Clip horizontally, or vertically from the bottom, to the given share of the frame
        if (flag) {
            dw = w;
            // Vertical fill grows upward: y is moved down by the unfilled part so the bottom share
            // is shown.
            dh = h * current / total;
            y += h - dh;
        } else {
            dw = w * current / total;
            dh = h;
        }

        // These two full-screen elements ignore the computed share and clip to the whole screen.
        if (col == 9) {
            if (row == 6) {
                x = y = 0;
                dw = 176;
                dh = 204;
            } else if (row == 3) {
                x = y = 0;
                dw = 176;
                dh = 204;
            }
        }

        BaseCanvas.setClip(x, y, dw, dh);
        renderElement(col, row, 0, 0);

        BaseCanvas.setClip(0, 0, 176, 204);
        if (col == 6 && row == 21) {
            if (sprites[11] != null) {
                if (atTarget) {
                    sprites[11].drawFrame(g, 9, x, y, 0);
                }
            }
        }
    }

    private static void paintLabel(int col, int row, String text) {
        // A label reading zero is drawn with style 2 and the row's old style is put back
        // afterwards; the text must parse as an integer.
        if (Integer.parseInt(text) == 0) {
            short saved = getTableValue(9, row, 8);
            setTableValue(9, row, 8, 2);
            drawTextElement(text, null, 9, row, 0, 0, false);
            setTableValue(9, row, 8, saved);
            return;
        }

        drawTextElement(text, null, 9, row, 0, 0, false);
    }

    public static void setScrollRange(int min, int max) {
        bufferA = Actor.findEntityById(min);
        bufferB = Actor.findEntityById(max);
    }

    public static void selectActor(Actor actor) {
        if (actor != null && selectionEnabled()) {
            Actor other = actor;
            if ((actor != null ? other.type == 1 || other.type == 22 || other.type == 15 : false)) {
                addSelection(actor);
            }
        }
    }

    public static void selectActorAt(int id) {
        if (!selectionEnabled()) {
            return;
        } else {
            Actor actor;
            if ((actor = searchSpriteById(id)) == null) {
                return;
            }

            // An actor already in the pool is not added twice.
            if (pool != null) {
                for (int i = 0; i < poolCount; ++i) {
                    if (actor == pool[i]) {
                        return;
                    }
                }
            }

            addSelection(actor);
        }
    }

    // Stores the actor in the first free slot, growing the list up to 30 entries
    private static void addSelection(Actor actor) {
        if (pool == null) {
            pool = new Actor[30];
        }

        int slot = 0;

        int newCount;
        while (true) {
            // Reuses the first cleared slot before appending, so removed entries leave gaps that
            // get refilled.
            if (slot < poolCount) {
                if (pool[slot] != null) {
                    ++slot;
                    continue;
                }

                newCount = slot;
                break;
            }

            newCount = poolCount;
            ++poolCount;
            break;
        }

        int target = newCount;
        // When the pool is full the new actor is not stored, and poolCount stays capped at 30.
        if (newCount < 30) {
            pool[target] = actor;
        }

        if (poolCount > 30) {
            poolCount = 30;
        }

    }

    public static void removeSelection(Actor actor) {
        if (actor != null && selectionEnabled()) {
            for (int i = 0; i < poolCount; ++i) {
                // Clearing the slot leaves poolCount unchanged so later slots keep their
                // positions.
                if (pool[i] == actor) {
                    pool[i] = null;
                }
            }
        }
    }

    public static boolean isSelectable(Actor actor) {
        if (actor != null && selectionEnabled()) {
            if (isTransitioning()) {
                return false;
            } else {
                for (int i = 0; i < poolCount; ++i) {
                    if (actor == pool[i]) {
                        int inside = 1;
                        // With both range markers set, the actor must lie inside that box;
                        // otherwise position is not checked.
                        if (bufferA != null && bufferB != null) {
                            inside = actor.posX >= bufferA.pixelX && actor.posY >= bufferA.pixelY
                                    && actor.posX <= bufferB.pixelX && actor.posY <= bufferB.pixelY ? 1 : 0;
                        }

                        if (actor.canAct() && !actor.hasFlags(64) && !Actor.isGone(actor) && !actor.isBusy() && inside != 0) {
                            return true;
                        }

                        return false;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    public static void endLevel() {
        PlaybackThread.stopPlayer();
        setPending(-1, -1, false);
        enterMenuState(20);
    }



    private static void levelEndScreen(int event) {
        if (event == 0) {
            byte flag;
            if (levelTimerEnabled) {
                levelWon = true;
                if (difficulty != 14) {
                    switch (flag = getTileFlag(currentChapter, currentLevelType)) {
                        case 0: {
                            mapRowIndex[6] = levelClock;
                            break;
                        }
                        case 1: {
                            mapRowIndex[6] = sampleA();
                            break;
                        }
                        case 2: {
                            mapRowIndex[6] = cursorCol;
                            break;
                        }
                        case 3: {
                            mapRowIndex[6] = mapRowIndex[0];
                            break;
                        }
                        case 4: {
                            mapRowIndex[6] = sampleA();
                            break;
                        }
                        case 5: {
                            mapRowIndex[6] = sampleB();
                            break;
                        }
                        case 6: {
                            mapRowIndex[6] = sampleA();
                            break;
                        }
                        case 7: {
                            mapRowIndex[6] = player.slotTotal();
                            break;
                        }
                        case 8: {
                            mapRowIndex[6] = mapRowIndex[4];
                            levelWon = true;
                            break;
                        }
                    }
                    int matchIndex = 0;
                    // Each difficulty owns 7 slots of 5 thresholds, so row (difficulty, slot)
                    // starts at difficulty*35 + slot*5; for example difficulty 2, slot 3 gives 85,
                    // covering mapData[85..89].
                    int rowBase = difficulty * 7 * 5 + mapSlot() * 5;
                    int firstVal = mapData[rowBase];
                    int lastVal = mapData[rowBase + 5 - 1];
                    int curVal = mapRowIndex[6];
                    // For tile flag 0 the thresholds are stored in thousands, so the value is cut
                    // to whole thousands before comparing, and the stored value is rounded down to
                    // match.
                    if (flag == 0) {
                        curVal /= 1000;
                        mapRowIndex[6] = curVal * 1000;
                    }
                    // find the highest threshold reached, for ascending or descending scales
                    int k = 4;
                    while (k >= 0) {
                        if (firstVal < lastVal) {
                            if (curVal >= mapData[rowBase + k]) {
                                matchIndex = k + 1;
                                break;
                            }
                        } else if (curVal <= mapData[rowBase + k] && (curVal != 0 || mapData[rowBase + k] == 0)) {
                            matchIndex = k + 1;
                            break;
                        }
                        --k;
                    }
                    // The Level Complete cheat forces the top result: full match and the last
                    // threshold as the value, scaled back to units for flag 0. It is cleared so it
                    // applies once.
                    if (levelCompleteCheat) {
                        matchIndex = 5;
                        mapRowIndex[6] = mapData[rowBase + 5 - 1];
                        if (flag == 0) {
                            mapRowIndex[6] = mapRowIndex[6] * 1000;
                        }
                        levelCompleteCheat = false;
                    }
                    // mapRowIndex[7] holds the match count 0..5; a new best for the level's cell
                    // is stored in cellState and saved.
                    mapRowIndex[7] = matchIndex;
                    if (mapRowIndex[7] > cellState[cellAt(currentChapter, mapSlot())]) {
                        cellState[cellAt(currentChapter, mapSlot())] = (byte)mapRowIndex[7];
                        GameScreen.saveSection(4);
                    }
                }
                int rowOffset = difficulty * 7 * 5 + mapSlot() * 5;
                if (mapRowIndex[7] > 0) {
                    // The reward for a match count m is coordsY at the same row offset plus m - 1,
                    // so 0 matches pays nothing.
                    GameScreen.addCoins(coordsY[rowOffset + mapRowIndex[7] - 1]);
                    GameScreen.saveSection(5);
                }
                GameScreen.advanceIfLast();
            }
            GameScreen.setPending(-1, -1, false);
            if (GameScreen.isDialogOpen()) {
                active = true;
                // Reads a JAD property and calls equals on the result, so the property must be
                // present or this throws.
                if (BaseCanvas.midlet.getAppProperty("URL-OPERATOR").equals("0")) {
                    operatorLinkEnabled = false;
                } else {
                    operatorLinkEnabled = true;
                }
            } else {
                int tileCol = GameScreen.findColumn(currentChapter, currentLevelType);
                // Chapter 11 with tile column 4 and levelWon set marks the exit case;
                // altModeUnlocked is set only when music is off.
                if (currentChapter == 11 && tileCol == 4 && levelWon) {
                    pendingExit = true;
                    if (!musicEnabled) {
                        altModeUnlocked = true;
                    }
                } else {
                    pendingExit = false;
                }
            }
            GameScreen.saveSection(2);
        }
        if (event == 1) {
            // Difficulty 14 takes its own ending route and never bumps countB; elsewhere countB
            // counts only columns other than 4.
            if (difficulty == 14) {
                Animation.releaseMaps();
                nextState = 2;
                nextScreen = 7;
                GameScreen.enterMenuState(4);
                GameScreen.setTransitionPhase(-1);
                soundPromptDone = true;
            } else {
                if (GameScreen.findColumn(currentChapter, currentLevelType) != 4) {
                    ++countB;
                }
                nextScreen = 22;
                nextState = 2;
                GameScreen.enterMenuState(4);
            }
        }
        if (event == 2) {
            BaseCanvas.setColor(0);
            // 176 by 204 is the full clip area restored after drawing.
            BaseCanvas.setClip(0, 0, 176, 204);
        }
    }

    public static void bumpCounterA() {
        if (!GameScreen.canInteract()) {
            return;
        }
        // Index 3 of mapRowIndex is the counter this bumps; counter B uses index 2 and also adds a
        // bonus.
        int n = 3;
        GameScreen.mapRowIndex[n] = GameScreen.mapRowIndex[n] + 1;
    }

    public static void bumpCounterB() {
        if (!GameScreen.canInteract()) {
            return;
        }
        int n = 2;
        GameScreen.mapRowIndex[n] = GameScreen.mapRowIndex[n] + 1;
        Actor.addBonus(10000);
    }

    private static void resetState() {
        lastNetworkState = 0;
        volume = 0;
        // Clears every stat slot, including the value at 6 and the match count at 7.
        for (int idx = 0; idx < GameScreen.mapRowIndex.length; ++idx) {
            GameScreen.mapRowIndex[idx] = 0;
        }
    }

    public static void setLevel(int level) {
        GameScreen.mapRowIndex[4] = level;
    }

    public static void setScore(int value) {
        if (!GameScreen.isPlaying()) {
            return;
        }
        // Negative values are dropped, and nothing is stored unless play is running.
        if (value < 0) {
            return;
        }
        GameScreen.mapRowIndex[5] = value;
    }

    private static void initLabels() {
        getMapItem = new int[1];
        // Tile flags 0..8 map to consecutive ids 418..426; any other flag leaves the entry 0.
        switch (GameScreen.getTileFlag(currentChapter, currentLevelType)) {
            case 0: {
                GameScreen.getMapItem[0] = 418;
                return;
            }
            case 1: {
                GameScreen.getMapItem[0] = 419;
                return;
            }
            case 2: {
                GameScreen.getMapItem[0] = 420;
                return;
            }
            case 3: {
                GameScreen.getMapItem[0] = 421;
                return;
            }
            case 4: {
                GameScreen.getMapItem[0] = 422;
                return;
            }
            case 5: {
                GameScreen.getMapItem[0] = 423;
                return;
            }
            case 6: {
                GameScreen.getMapItem[0] = 424;
                return;
            }
            case 7: {
                GameScreen.getMapItem[0] = 425;
                return;
            }
            case 8: {
                GameScreen.getMapItem[0] = 426;
                return;
            }
        }
    }

    private static boolean hasNextStep() {
        bonusTimer = GameScreen.countTiles();
        int tileCol = GameScreen.findColumn(currentChapter, currentLevelType);
        // True only for a valid column that is not the last of the unlocked slots.
        return tileCol < bonusTimer - 1 && tileCol >= 0;
    }

    static void advanceIfLast() {
        if (difficulty == 14) {
            return;
        }
        bonusTimer = GameScreen.countTiles();
        int tileCol = GameScreen.findColumn(currentChapter, currentLevelType);
        // On the last column, and only while fewer than 5 slots exist, the tile in the next column
        // is unlocked and saved.
        if (tileCol == bonusTimer - 1 && tileCol >= 0 && bonusTimer < 5) {
            byte nextTile = GameScreen.cellAt(currentChapter, tileCol + 1);
            levelUnlocked[nextTile] = 1;
            GameScreen.saveSection(10);
            GameScreen.saveSection(5);
        }
    }

    private static String formatValue(int index) {
        int base = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        // index runs 1..5, so index - 1 picks one of the row's five thresholds.
        int value = mapData[base + index - 1];
        byte tileType = GameScreen.getTileFlag(currentChapter, currentLevelType);
        String text = "";
        switch (tileType) {
            case 0: {
                // Flag 0 thresholds are stored in thousands, so they are scaled up before
                // formatting.
                text = text + Actor.formatAmount(value * 1000, true);
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                text = text + GameScreen.formatThousands(value);
                break;
            }
            case 8: {
                text = text + value + "%";
            }
        }
        return text;
    }

    // Bounds of the scale, widened by a quarter of its span on each side
    private static int bound(boolean upper) {
        int base = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        int lo = mapData[base];
        int hi = mapData[base + 5 - 1];
        if (GameScreen.getTileFlag(currentChapter, currentLevelType) == 0) {
            lo *= 1000;
            hi *= 1000;
        }
        int delta = BaseCanvas.abs(hi - lo) / 4;
        // (hi - lo) / abs(hi - lo) is the sign of the scale, +1 or -1, so both ascending and
        // descending rows widen outward. For lo 100 and hi 500, delta is 100, giving 0 and 600.
        // Equal lo and hi divide by zero here.
        int low = lo - (hi - lo) / BaseCanvas.abs(hi - lo) * delta;
        int high = hi + (hi - lo) / BaseCanvas.abs(hi - lo) * delta;
        return upper ? high : low;
    }

    private static void drawBoundMarker(int target) {
        int lowBound = GameScreen.bound(false);
        int highBound = GameScreen.bound(true);
        int small = 0;
        // When both bounds are below 10 they are scaled by 1000 so that integer steps still have
        // resolution; startRange and updateRange apply the same scaling and must stay in step with
        // this.
        if (highBound < 10 && lowBound < 10) {
            small = 1;
        }
        if (small != 0) {
            lowBound *= 1000;
            highBound *= 1000;
        }
        int span = BaseCanvas.abs(highBound - lowBound);
        // A target before the low bound is clamped to it, so the bar never starts at a negative
        // position.
        if (lowBound > highBound && target > lowBound || lowBound < highBound && target < lowBound) {
            target = lowBound;
        }
        int pos = BaseCanvas.abs(target - lowBound);
        paintSpriteSimple(BaseCanvas.graphics, 6, 21, pos, span, true);
    }

    private static void startRange() {
        int lowBound = GameScreen.bound(false);
        int highBound = GameScreen.bound(true);
        currentValue = lowBound;
        targetValue = mapRowIndex[6];
        int base = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        int maxVal = mapData[base + 5 - 1];
        if (GameScreen.getTileFlag(currentChapter, currentLevelType) == 0) {
            maxVal *= 1000;
        }
        int small = 0;
        if (highBound < 10 && lowBound < 10) {
            small = 1;
        }
        if (small != 0) {
            lowBound *= 1000;
            highBound *= 1000;
            currentValue *= 1000;
            targetValue *= 1000;
            maxVal *= 1000;
        }
        // A result at or past the top threshold is shown running to the widened high bound rather
        // than stopping at the threshold.
        if (lowBound < highBound && targetValue >= maxVal || lowBound > highBound && targetValue <= maxVal) {
            targetValue = highBound;
        }
        // the counter runs over 80 ticks, faster with more stars earned
        if (mapRowIndex[7] > 0) {
            // For example a span of 1600 with 2 matches gives 1600*5/160 = 50 per tick.
            stepSize = (targetValue - lowBound) * 5 / (80 * mapRowIndex[7]);
        } else {
            stepSize = (targetValue - lowBound) * 5 / 80;
        }
        // A step that would round to zero still moves one unit toward the target, so the counter
        // always finishes.
        if (stepSize == 0 && targetValue != lowBound) {
            stepSize = 1 * (targetValue - lowBound) / BaseCanvas.abs(targetValue - lowBound);
        }
        // inRange starts true when the result lies before the low bound, or is 0 while the top
        // threshold is non-zero.
        if (lowBound > highBound && mapRowIndex[6] > lowBound || lowBound < highBound && mapRowIndex[6] < lowBound || mapRowIndex[6] == 0 && maxVal != 0) {
            inRange = true;
            atTarget = false;
        } else {
            inRange = false;
        }
        if (!GameScreen.isDialogOpen() && !flagE && !GameScreen.isBuildPhase() && (flagF || !flagF && mapRowIndex[6] == 0)) {
            pendingStop = true;
            cooldown = 8;
        }
        extraCount = 0;
        int rowBase = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        reachedTarget = false;
        accumulator = 0;
        if (mapRowIndex[7] > 0) {
            // The coin readout rises by a fixed rate each tick, capped at the earned reward.
            accumRate = coordsY[rowBase + mapRowIndex[7] - 1] / 80;
        } else {
            accumRate = 0;
        }
    }

    private static void updateRange() {
        if (reachedTarget) {
            if (!GameScreen.isDialogOpen() && !flagE && !GameScreen.isBuildPhase() && (flagF || !flagF && mapRowIndex[6] == 0)) {
                pendingStop = true;
                cooldown = 8;
            }
            inRange = true;
            return;
        }
        // After reaching the target, the cooldown of 8 ticks holds the display before it stops.
        if (cooldown > 0) {
            --cooldown;
            return;
        }
        currentValue += stepSize;
        accumulator += accumRate;
        int lowBound = GameScreen.bound(false);
        int highBound = GameScreen.bound(true);
        int small = 0;
        if (highBound < 10 && lowBound < 10) {
            small = 1;
        }
        int base = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        if (small != 0) {
            lowBound *= 1000;
            highBound *= 1000;
        }
        // Each threshold the running value passes plays a sound, up to the number of matches
        // earned.
        if (extraCount < mapRowIndex[7]) {
            int stepValue = mapData[base + extraCount];
            if (small != 0) {
                stepValue *= 1000;
            }
            // A flag 0 threshold is scaled once more because it is stored in thousands.
            if (GameScreen.getTileFlag(currentChapter, currentLevelType) == 0) {
                stepValue *= 1000;
            }
            if (currentValue >= stepValue && lowBound < highBound || currentValue <= stepValue && lowBound > highBound) {
                ++extraCount;
                GameScreen.playSound(19);
            }
        }
        boolean reached = false;
        if (lowBound < highBound) {
            // The run ends at the target or at the widened high bound, whichever comes first in
            // the scale's direction.
            if (currentValue >= targetValue || currentValue >= highBound) {
                reached = true;
            }
        } else if (currentValue <= targetValue || currentValue <= highBound) {
            reached = true;
        }
        if (reached) {
            currentValue = targetValue;
            reachedTarget = true;
            if (mapRowIndex[7] > 0) {
                accumulator = coordsY[base + mapRowIndex[7] - 1];
            }
        }
        if (mapRowIndex[7] > 0 && accumulator >= coordsY[base + mapRowIndex[7] - 1]) {
            accumulator = coordsY[base + mapRowIndex[7] - 1];
        }
        // skip the animation on key press
        if (GameScreen.isPressed(16416)) {
            GameScreen.playSound(25);
            reachedTarget = true;
            if (mapRowIndex[7] > 0) {
                accumulator = coordsY[base + mapRowIndex[7] - 1];
            } else {
                accumulator = 0;
            }
            currentValue = targetValue;
            extraCount = mapRowIndex[7];
        }
        int lo = mapData[base];
        int hi = mapData[base + 5 - 1];
        if (small != 0) {
            lo *= 1000;
            hi *= 1000;
        }
        if (GameScreen.getTileFlag(currentChapter, currentLevelType) == 0) {
            lo *= 1000;
            hi *= 1000;
        }
        // atTarget is true while the running value lies between the first and last thresholds, in
        // either direction.
        if (currentValue >= lo && currentValue <= hi || currentValue <= lo && currentValue >= hi) {
            atTarget = true;
        } else {
            atTarget = false;
        }
    }

    private static int mapIndex() {
        // Flags 1 and 4 share index 1, and flags 6 and 5 map to 4 and 5; unknown flags give -1.
        switch (GameScreen.getTileFlag(currentChapter, currentLevelType)) {
            case 0: {
                return 0;
            }
            case 1: 
            case 4: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 5: {
                return 5;
            }
            case 6: {
                return 4;
            }
            case 7: {
                return 6;
            }
            case 8: {
                return 7;
            }
        }
        return -1;
    }



    private static void selectItem(int item) {
        if (item != 12 && item != 13) {
            // A selection is taken only with no player or while the menu state is 22.
            if (player == null || currentState == 22) {
                byte group = (byte) groupOf(item);
                byte index = (byte) indexInGroup(item);
                // Items 0 to 11 record their group and their index within that group. The screen
                // is marked dirty only when the selection actually changes, so selecting the same
                // item again does nothing.
                if (defaultSlot != group || checkpointSlots[defaultSlot] != index) {
                    defaultSlot = group;
                    checkpointSlots[defaultSlot] = index;
                    saveSection(9);
                }
            }
        } else if (player == null || currentState == 22) {
            byte index = (byte) indexInGroup(item);
            if (activeLevel != index) {
                activeLevel = index;
                saveSection(9);
                return;
            }
        }
    }

    public static int groupOf(int item) {
        if (inFirstGroup(item)) {
            return 0;
        }
        if (inSecondGroup(item)) {
            return 1;
        }
        if (inThirdGroup(item)) {
            return 2;
        }
        // Items outside 0 to 11 return -1, which must not be used as an array index.
        return -1;
    }

    public static int itemLevel(int item, int slot) {
        int level;
        // Stored levels are one-based with 0 meaning none, so a stored 0 or 1 both read as level
        // 0. Entries are laid out five per item, and slot picks the column within those five.
        if ((level = storedItems[item * 5 + slot] - 1) < 0) {
            level = 0;
        }
        return level;
    }

    private static boolean inFirstGroup(int item) {
        if (item != 0 && item != 1 && item != 2 && item != 3) {
            return false;
        }
        return true;
    }

    private static boolean inThirdGroup(int item) {
        if (item != 8 && item != 9 && item != 10 && item != 11) {
            return false;
        }
        return true;
    }

    private static boolean inSecondGroup(int item) {
        if (item != 4 && item != 5 && item != 6 && item != 7) {
            return false;
        }
        return true;
    }

    public static void applyItem(int item) {
        if (!inFirstGroup(item) && !inThirdGroup(item)) {
            // Item 12 sets the Player2 extra stats from its slot 1 and slot 3 levels. Other items
            // outside the first and third groups change nothing.
            if (!inSecondGroup(item) && item == 12) {
                Player2.extraPrimaryStat = itemStat(12, itemLevel(12, 1), 2);
                Player2.extraTertiaryStat = itemStat(12, itemLevel(12, 3), 8);
            }
        } else {
            int secondary = secondaryValue(item);
            int primary = primaryValue(item);
            int index;
            // Attributes hold five columns per row, with row equal to the index within the group.
            // Columns 0 and 4 both take the secondary value and column 1 takes the primary value.
            setAttribute(index = indexInGroup(item), 0, secondary);
            setAttribute(index, 4, secondary);
            setAttribute(index, 1, primary);
            if (player != null && !inFirstGroup(item) && inThirdGroup(item)) {
                return;
            }
        }
    }

    public static int groupBonusFor(int position) {
        int item;
        // Only first and third group items earn a group bonus. Every other item returns 0.
        if (!inFirstGroup(item = itemAt(position)) && !inThirdGroup(item)) {
            return 0;
        }
        int group = groupOf(item);
        return groupBonuses[group];
    }

    private static void setAttribute(int row, int column, int value) {
        MusicData.slotStats[row * 5 + column] = value;
    }

    // Each level row of a stat table holds 11 columns.
    private static int itemStat(int item, int level, int column) {
        int offset = level * 11 + column;
        if (item >= 12) {
            return baseTableD[item - 12][offset];
        }
        return baseTableC[item][offset];
    }

    private static int itemPrice(int item, int priceType) {
        int price;
        if (priceType == 0) {
            price = itemStat(item, 0, 0);
        } else {
            price = itemStat(item, 0, 1);
        }
        return adjustPrice(price);
    }

    // Outside pro mode prices are three quarters, rounded up.
    private static int adjustPrice(int price) {
        if (!hasHelp) {
            // Rounding up keeps a non-multiple of four from losing its fraction: price 10 gives 30
            // / 4 = 7 plus 1 for the remainder, so 8. Price 8 gives exactly 6. Very large prices
            // can overflow in price * 3 before the division.
            price = price * 3 / 4 + (price * 3 % 4 != 0 ? 1 : 0);
        }
        return price;
    }

    private static int itemUpgradeCost(int item, int slot, int priceType) {
        int column;
        int nextLevel;
        // The slot maps to the stat column of that upgrade: slot 0 to column 2, slot 1 to 5, slot
        // 2 to 8. Any other slot returns the sentinel -9999 instead of a cost.
        switch (column = 2 + slot * 3) {
            case 2:
                nextLevel = itemLevel(item, 1) + 1;
                break;
            case 5:
                nextLevel = itemLevel(item, 2) + 1;
                break;
            case 8:
                nextLevel = itemLevel(item, 3) + 1;
                break;
            default:
                return -9999;
        }
        // The cost is read from the row of the next level, one column past the value column for
        // price type 0 and two past for any other type. Slot 0 at level 1 reads offset 2 * 11 + 3
        // = 25 for type 0.
        if (priceType == 0) {
            return itemStat(item, nextLevel, column + 3 - 2);
        }
        return itemStat(item, nextLevel, column + 4 - 2);
    }

    public static int primaryValue(int item) {
        if (item == 12) {
            return 0;
        }
        return itemStat(item, itemLevel(item, 1), 2);
    }

    private static String primaryLabel(int item, boolean next) {
        int level = itemLevel(item, 1);
        // The preview level is capped at 3, so the next level at the maximum shows the current
        // level.
        if (next && level + 1 <= 3) {
            level++;
        }
        return formatStat(cursorMenu, item, 0, level);
    }

    public static int secondaryValue(int item) {
        if (!inFirstGroup(item) && !inThirdGroup(item) && item != 12 && item != 13) {
            return 0;
        }
        return itemStat(item, itemLevel(item, 2), 5);
    }

    private static String secondaryLabel(int item, boolean next) {
        int level = itemLevel(item, 2);
        if (next && level + 1 <= 3) {
            level++;
        }
        return formatStat(cursorMenu, item, 1, level);
    }

    public static int secondGroupValue(int item) {
        if (inSecondGroup(item)) {
            return itemStat(item, itemLevel(item, 2), 5);
        }
        return 0;
    }

    private static String tertiaryLabel(int item, boolean next) {
        int level = itemLevel(item, 3);
        if (next && level + 1 <= 3) {
            level++;
        }
        return formatStat(cursorMenu, item, 2, level);
    }

    public static int tertiaryLevel(int item) {
        if (!inThirdGroup(item) && item != 13) {
            return 0;
        }
        return itemLevel(item, 3);
    }

    public static int toVehicleIndex(int value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    private static int vehicleIndex(int value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    private static boolean isVehicleSelected(int vehicle) {
        // Only vehicles 0 to 4 can match; anything else is false without looking anything up.
        if (vehicle >= 0 && vehicle < 5) {
            if (checkpointChapter == vehicleIndex(vehicle)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void selectVehicle(int vehicle) {
        // A value outside 0 to 4 stores -1 and passes -1 on to the player.
        checkpointChapter = vehicleIndex(vehicle);
        if (player != null) {
            player.setLevel(checkpointChapter);
        }
        saveSection(9);
    }

    private static String vehiclePrimaryLabel(int vehicle, boolean next) {
        int level = vehicleLevel(vehicle, 1);
        if (next && level + 1 <= 3) {
            level++;
        }
        return formatStat(cursorMenu, vehicle, 0, level);
    }

    private static String vehicleSecondaryLabel(int vehicle, boolean next) {
        int level = vehicleLevel(vehicle, 2);
        if (next && level + 1 <= 3) {
            level++;
        }
        return formatStat(cursorMenu, vehicle, 1, level);
    }

    private static String vehicleTertiaryLabel(int vehicle, boolean next) {
        int level = vehicleLevel(vehicle, 3);
        if (next && level + 1 <= 3) {
            level++;
        }
        return formatStat(cursorMenu, vehicle, 2, level);
    }

    private static int vehicleStat(int vehicle, int level, int column) {
        if (level < 0) {
            level = 0;
        }
        return bonusTableE[vehicle][level * 11 + column];
    }

    private static int vehicleLevel(int vehicle, int slot) {
        int level;
        if ((level = storedUpgrades[vehicle * 5 + slot] - 1) < 0) {
            level = 0;
        }
        return level;
    }

    private static boolean isVehicleOwned(int vehicle) {
        // Column 0 of an entry's five values is the owned flag, and only the exact value 1 counts
        // as owned.
        if (storedUpgrades[vehicle * 5] == 1) {
            return true;
        }
        return false;
    }

    private static boolean canUpgradeVehicle(int vehicle, int slot) {
        // The stored level is one-based, so a stored value below 4 means the slot has not reached
        // the top level 3 yet.
        if (storedUpgrades[vehicle * 5 + 1 + slot] < 4) {
            return true;
        }
        return false;
    }

    private static int vehicleUpgradeCost(int vehicle, int slot, int priceType) {
        int column;
        int nextLevel;
        switch (column = 2 + slot * 3) {
            case 2:
                nextLevel = vehicleLevel(vehicle, 1) + 1;
                break;
            case 5:
                nextLevel = vehicleLevel(vehicle, 2) + 1;
                break;
            case 8:
                nextLevel = vehicleLevel(vehicle, 3) + 1;
                break;
            default:
                return -9999;
        }
        if (priceType == 0) {
            return vehicleStat(vehicle, nextLevel, column + 3 - 2);
        }
        return vehicleStat(vehicle, nextLevel, column + 4 - 2);
    }

    public static int vehiclePrimaryValue(int vehicle) {
        switch (vehicle) {
            case 0:
                return vehicleStat(0, vehicleLevel(0, 1), 2);
            case 1:
                return vehicleStat(1, vehicleLevel(1, 1), 2);
            case 2:
                return vehicleStat(2, vehicleLevel(2, 1), 2);
            case 3:
                return vehicleStat(3, vehicleLevel(3, 1), 2);
            case 4:
                return vehicleStat(4, vehicleLevel(4, 1), 2);
            default:
                return 0;
        }
    }

    public static int vehicle1Secondary() {
        return vehicleStat(1, vehicleLevel(1, 2), 5);
    }

    public static int vehicle2Secondary() {
        return vehicleStat(2, vehicleLevel(2, 2), 5);
    }

    public static int vehicle3Secondary() {
        return vehicleStat(3, vehicleLevel(3, 2), 5);
    }

    public static int vehicle4Secondary() {
        return vehicleStat(4, vehicleLevel(4, 2), 5);
    }

    public static void addTally(int index, int amount) {
        highScores[index] += amount;
        saveSection(11);
    }

    public static int getTally(int index) {
        return highScores[index];
    }

    private static int bonusStat(int bonus, int level, int column) {
        // The level argument is ignored, because each bonus row holds a single set of columns.
        return statTableF[bonus][column];
    }

    public static int bonus0Value() {
        return bonusStat(0, 0, 2);
    }

    public static int bonus1Value() {
        return bonusStat(1, 0, 2);
    }

    public static int bonus2Value() {
        return bonusStat(2, 0, 2);
    }

    public static int bonus3Value() {
        return bonusStat(3, 0, 2);
    }

    public static int bonus3Extra() {
        return bonusStat(3, 0, 3);
    }

    public static int bonus4Value() {
        return bonusStat(4, 0, 2);
    }

    public static int bonus4Extra() {
        return bonusStat(4, 0, 3);
    }

    public static int bonus5Value() {
        return bonusStat(5, 0, 2);
    }

    public static int bonus5Extra() {
        return bonusStat(5, 0, 3);
    }

    public static int bonus6Value() {
        return bonusStat(6, 0, 2);
    }

    public static int bonus6Extra() {
        return bonusStat(6, 0, 3);
    }

    public static int unlimitedValue() {
        return Integer.MAX_VALUE;
    }

    public static int bonus9Value() {
        return bonusStat(9, 0, 2);
    }

    public static int bonus10Value() {
        return bonusStat(10, 0, 2);
    }

    private static int categorySize(int category) {
        switch (category) {
            case 0:
                return 12;
            case 1:
                return 2;
            case 2:
                return 5;
            case 3:
                return 11;
            case 4:
                return countItems();
            default:
                return 0;
        }
    }

    /**
     * Gives the number of upgrade slots per entry: categories 0 and 1 have 3, vehicle 0 has 1, and
     * vehicles 1 to 4 have 2. Categories 3, 4 and any unknown category have none.
     */
    private static int upgradeSlotCount(int category, int entry) {
        switch (category) {
            case 0:
            case 1:
                return 3;
            case 2:
                switch (entry) {
                    case 0:
                        return 1;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return 2;
                    default:
                        return 0;
                }
            case 3:
                return 0;
            case 4:
                return 0;
            default:
                return 0;
        }
    }

    private static boolean isUpgradable(int category) {
        if (category != 0 && category != 1 && category != 2) {
            return false;
        }
        return true;
    }

    private static int itemIcon(int item) {
        int icon = 41;
        switch (item) {
            case 0:
            case 1:
            case 2:
            case 3:
                icon = 14;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                icon = 29;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                icon = 33;
                break;
            case 12:
                icon = 6;
                break;
            case 13:
                icon = 45;
                break;
            default:
                break;
        }
        return icon;
    }

    private static int groupIcon(int item) {
        if (item >= 0 && item < 4) {
            return 15;
        }
        if (item >= 4 && item < 8) {
            return 30;
        }
        if (item >= 8 && item <= 11) {
            return 34;
        }
        return 0;
    }

    private static int entryIcon(int category, int entry) {
        int icon = 0;
        switch (category) {
            case 0:
            case 1:
                {
                    int index = entry;
                    // In category 1 the extra entries 0 to 11 become item numbers 12 and up, so
                    // the icon cases 12 and 13 apply to them.
                    if (category == 1 && entry < 12 && entry >= 0) {
                        index = entry + 12;
                    }
                    switch (index) {
                        case 0:
                            icon = 6;
                            break;
                        case 1:
                            icon = 7;
                            break;
                        case 2:
                            icon = 8;
                            break;
                        case 3:
                            icon = 9;
                            break;
                        case 4:
                            icon = 10;
                            break;
                        case 5:
                            icon = 11;
                            break;
                        case 6:
                            icon = 12;
                            break;
                        case 7:
                            icon = 13;
                            break;
                        case 8:
                            icon = 14;
                            break;
                        case 9:
                            icon = 15;
                            break;
                        case 10:
                            icon = 16;
                            break;
                        case 11:
                            icon = 17;
                            break;
                        case 12:
                            icon = 3;
                            break;
                        case 13:
                            icon = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                switch (entry) {
                    case 0:
                        icon = 18;
                        break;
                    case 1:
                        icon = 19;
                        break;
                    case 2:
                        icon = 20;
                        break;
                    case 3:
                        icon = 21;
                        break;
                    case 4:
                        icon = 22;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (entry) {
                    case 0:
                        icon = 23;
                        break;
                    case 1:
                        icon = 24;
                        break;
                    case 2:
                        icon = 25;
                        break;
                    case 3:
                        icon = 26;
                        break;
                    case 4:
                        icon = 27;
                        break;
                    case 5:
                        icon = 28;
                        break;
                    case 6:
                        icon = 29;
                        break;
                    case 7:
                        icon = 33;
                        break;
                    case 8:
                        icon = 34;
                        break;
                    case 9:
                        icon = 35;
                        break;
                    case 10:
                        icon = 36;
                        break;
                    case 100:
                        icon = 30;
                        break;
                    case 101:
                        icon = 31;
                        break;
                    case 102:
                        icon = 32;
                        break;
                    default:
                        icon = 0;
                        break;
                }
                break;
            case 4:
                // Part ids that differ by 8 or 12 share an icon, so each icon covers one position
                // within its block of four part ids. A slot holding -1 keeps icon 0.
                switch (itemKinds[entry]) {
                    case 0:
                    case 12:
                        icon = 41;
                        break;
                    case 1:
                    case 13:
                        icon = 42;
                        break;
                    case 2:
                    case 14:
                        icon = 43;
                        break;
                    case 3:
                    case 15:
                        icon = 44;
                        break;
                    case 4:
                    case 8:
                        icon = 45;
                        break;
                    case 5:
                    case 9:
                        icon = 46;
                        break;
                    case 6:
                    case 10:
                        icon = 47;
                        break;
                    case 7:
                    case 11:
                        icon = 48;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return icon;
    }

    private static String entryText(int category, int entry, int field) {
        String text = "";
        // Field 6 is valid only in category 0, where it picks the per-item text. Other categories
        // read field 0 instead.
        if (category != 0 && field == 6) {
            field = 0;
        }
        switch (category) {
            case 0:
                {
                    short textId;
                    if (field != 6) {
                        int group = groupOf(entry);
                        textId = MusicData.programsRingtone[group][field];
                    } else {
                        textId = MusicData.programsDrum[entry];
                    }
                    text = BaseCanvas.getText(textId);
                    break;
                }
            case 1:
                if (category == 1 && entry >= 12) {
                    entry -= 12;
                }
                text = BaseCanvas.getText(MusicData.programsBass[entry][field]);
                break;
            case 2:
                text = BaseCanvas.getText(MusicData.programsChords[entry][field]);
                break;
            case 3:
                {
                    short textId;
                    if (field == 5) {
                        textId = MusicData.programsPad[entry];
                    } else {
                        textId = MusicData.programsLead[entry];
                    }
                    text = BaseCanvas.getText(textId);
                    break;
                }
            case 4:
                // An entry of -1, or a slot holding -1, leaves the text empty.
                if (entry != -1) {
                    entry = itemKinds[entry];
                }
                if (entry != -1) {
                    text = formatThousands(partStats[entry][0]);
                }
                break;
            default:
                break;
        }
        return text;
    }

    private static int entryPrice(int category, int entry, int priceType) {
        int price = 0;
        switch (category) {
            case 0:
                price = itemPrice(entry, priceType);
                break;
            case 1:
                if (entry < 12 && entry >= 0) {
                    entry += 12;
                }
                price = itemPrice(entry, priceType);
                break;
            case 2:
                {
                    int type = priceType;
                    int vehicle = entry;
                    int basePrice;
                    if (type == 0) {
                        basePrice = vehicleStat(vehicle, 0, 0);
                    } else {
                        basePrice = vehicleStat(vehicle, 0, 1);
                    }
                    price = adjustPrice(basePrice);
                    break;
                }
            case 3:
                {
                    int bonus = entry;
                    int basePrice;
                    if (priceType == 0) {
                        basePrice = bonusStat(bonus, 0, 0);
                    } else {
                        basePrice = bonusStat(bonus, 0, 1);
                    }
                    price = adjustPrice(basePrice);
                    break;
                }
            case 4:
                {
                    int part;
                    // An empty slot (-1) leaves the price at 0. Price type 0 reads column 3, type
                    // 2 column 1 and type 1 column 2. Any other type keeps -1, which adjustPrice
                    // outside pro mode turns into 0.
                    if ((part = itemKinds[entry]) != -1) {
                        int type = priceType;
                        int partIndex = part;
                        int basePrice = -1;
                        if (type == 0) {
                            basePrice = partStats[partIndex][3];
                        } else if (type == 2) {
                            basePrice = partStats[partIndex][1];
                        } else if (type == 1) {
                            basePrice = partStats[partIndex][2];
                        }
                        price = adjustPrice(basePrice);
                    }
                    break;
                }
            default:
                break;
        }
        return price;
    }

    private static boolean canUpgradeItem(int item, int slot) {
        if (storedItems[item * 5 + 1 + slot] < 4) {
            return true;
        }
        return false;
    }

    private static void clearPendingRace() {
        pendingRaceType = -1;
        pendingRaceClass = -1;
        pendingRaceCourse = -1;
        pendingRaceOption = -1;
        saveSection(13);
    }

    private static boolean isPendingRaceComplete() {
        if (pendingRaceType != -1 && pendingRaceClass != -1 && pendingRaceCourse != -1) {
            return true;
        }
        return false;
    }

    private static void commitPendingRace() {
        menuState = pendingRaceType;
        cursorMenu = pendingRaceClass;
        cursorSub = pendingRaceOption;
        // The course number packs a cup and a track with four tracks per cup: course 9 gives track
        // 1 and cup (9 / 4) << 2 = 8. choosePartSlot rebuilds the course as cup + track, so that
        // round trip must stay consistent.
        cursorCol = pendingRaceCourse % 4;
        cursorOffset = pendingRaceCourse / 4 << 2;
        applyRaceType(menuState);
        // Clearing runs last because the race fields are copied from the pending values first.
        clearPendingRace();
    }

    // Picks the first equipped part slot of the matching kind whose value reaches the needed threshold.
    private static void choosePartSlot(int primaryAmount, int secondaryAmount) {
        // On screen state 31 the current race is copied back into the pending fields so it can be
        // committed again later.
        if (state == 31) {
            pendingRaceType = menuState;
            pendingRaceClass = cursorMenu;
            pendingRaceCourse = cursorOffset + cursorCol;
            pendingRaceOption = cursorSub;
            saveSection(13);
        }
        int threshold;
        // A positive secondary amount measures the remaining secondary target, otherwise the
        // primary target is used. The amount is subtracted from the target before computeThreshold
        // is applied.
        if (secondaryAmount > 0) {
            threshold = BaseCanvas.computeThreshold(medkitCount - secondaryAmount);
        } else {
            threshold = BaseCanvas.computeThreshold(creditCount - primaryAmount);
        }
        // Stays -1 when no equipped part of the matching kind is found.
        partSlot = -1;
        for (int slot = 0; slot < countItems(); slot++) {
            int part;
            if ((part = itemKinds[slot]) >= 0) {
                int value;
                if (hasHelp) {
                    // In pro mode the value comes from proThresholds, otherwise from column 0 of
                    // the part's stat row.
                    value = itemPrices[part];
                } else {
                    value = partStats[part][0];
                }
                // Each case looks at a block of four part ids, chosen by which target applies and
                // by pro mode. The last slot of that kind seen is kept even when no part reaches
                // the threshold, and the scan stops early at the highest id of the block.
                if (secondaryAmount > 0) {
                    if (hasHelp) {
                        if (part >= 0 && part < 4) {
                            partSlot = slot;
                            if (value >= threshold) {
                                return;
                            }
                            if (part == 3) {
                                return;
                            }
                        }
                    } else if (part >= 12 && part < 16) {
                        partSlot = slot;
                        if (value >= threshold) {
                            return;
                        }
                        if (part == 15) {
                            return;
                        }
                    }
                } else if (hasHelp) {
                    if (part >= 4 && part < 8) {
                        partSlot = slot;
                        if (value >= threshold) {
                            return;
                        }
                        if (part == 7) {
                            return;
                        }
                    }
                } else if (part >= 8 && part < 12) {
                    partSlot = slot;
                    if (value >= threshold || part == 11) {
                        return;
                    }
                }
            }
        }
    }

    private static void clearPartSlot() {
        partSlot = -1;
    }

    private static int getPartSlot() {
        return partSlot;
    }

    private static int countParts(int firstSlot) {
        int count = 0;
        // Counts the filled slots among four consecutive slots starting at firstSlot. A slot
        // counts as empty when it holds a negative id.
        for (int slot = firstSlot; slot < firstSlot + 4; slot++) {
            if (itemKinds[slot] >= 0) {
                count++;
            }
        }
        return count;
    }



    // Buys the given item if it is not owned yet, otherwise selects it.
    private static void buyOrSelectItem(int category, int item) {
        // Category 1 items follow the first twelve entries of category 0
        if (category == 1 && item < 12 && item >= 0) {
            // Category 1 shares the item tables with category 0 and starts at index 12. Item 1 of
            // category 1 becomes item 13, whose record is at bytes 65 to 69.
            item += 12;
        }
        int coinPrice = entryPrice(category, item, 1);
        int cashPrice = entryPrice(category, item, 0);
        int bought = 0;
        switch (category) {
            case 0:
            case 1:
                if (!isEquipmentOwned(item)) {
                    if (canAfford(cashPrice, coinPrice)) {
                        playSound(25);
                        // When an item has a coin price, only coins are charged and the cash price
                        // is ignored. Cash is charged only when the coin price is zero or less.
                        if (coinPrice > 0) {
                            addCoins(-coinPrice);
                        } else {
                            addCash(-cashPrice);
                        }
                        int index = item;
                        // Each item owns five bytes here: byte 0 is the owned flag and bytes 1 to
                        // 4 are the levels of its four upgradable stats. Buying sets the flag and
                        // raises each stat by one, so item 3 touches indices 15 to 19.
                        storedItems[index * 5] = 1;
                        for (int stat = 1; stat < 5; stat++) {
                            storedItems[index * 5 + stat]++;
                        }
                        if (hasMap) {
                            saveSection(6);
                        }
                        selectItem(item);
                        if (autoScroll && isTutorialShopStep() && isTutorialReady()) {
                            setPending(-7, -1, false);
                            tutorialKeys = true;
                        }
                        actionDelay = 10;
                        if (hasMap) {
                            saveSection(5);
                        }
                        bought = 1;
                    }
                    break;
                }
                if (!isEquipmentSelected(item)) {
                    selectItem(item);
                    playSound(25);
                    if (autoScroll && isTutorialShopStep() && isTutorialReady()) {
                        setPending(-7, -1, false);
                        tutorialKeys = true;
                    }
                    break;
                }
                // The item is already owned and selected, so the shop would move into mode 2.
                // Without fullShop, that only happens while more than one item is owned.
                if (!fullShop && ownedItemCount() <= 1) {
                    break;
                }
                playSound(25);
                selectItem(item);
                setShopMode(2);
                cursorSub = 0;
                break;
            case 2:
                if (!isVehicleOwned(item)) {
                    if (canAfford(cashPrice, coinPrice)) {
                        playSound(25);
                        if (coinPrice > 0) {
                            addCoins(-coinPrice);
                        } else {
                            addCash(-cashPrice);
                        }
                        int index = item;
                        storedUpgrades[index * 5] = 1;
                        for (int stat = 1; stat < 5; stat++) {
                            storedUpgrades[index * 5 + stat]++;
                        }
                        saveSection(7);
                        selectVehicle(item);
                        actionDelay = 10;
                        saveSection(5);
                        bought = 1;
                    }
                    break;
                }
                if (!isVehicleSelected(item)) {
                    selectVehicle(item);
                    playSound(25);
                    break;
                }
                if (!fullShop && ownedItemCount() <= 1) {
                    break;
                }
                playSound(25);
                setShopMode(2);
                cursorSub = 0;
                break;
            case 3:
                if (canAfford(cashPrice, coinPrice)) {
                    if (coinPrice > 0) {
                        addCoins(-coinPrice);
                    } else {
                        addCash(-cashPrice);
                    }
                    addItem(item, 1);
                    actionDelay = 10;
                    saveSection(5);
                    bought = 1;
                }
                break;
            case 4:
                {
                    // The highlighted pack is not changed while a store operation or a purchase is
                    // running, so a purchase in progress keeps its own selection.
                    if (!storeBusy && !hasHelp) {
                        cursorPosition = item;
                    }
                    int entry;
                    // Entries below 8 are purchasable packs
                    if ((entry = itemKinds[item]) < 8) {
                        if (iapEnabled) {
                            switch (entry) {
                                case 0:
                                    packCurrency = "Cash";
                                    packTier = 1;
                                    break;
                                case 1:
                                    packCurrency = "Cash";
                                    packTier = 2;
                                    break;
                                case 2:
                                    packCurrency = "Cash";
                                    packTier = 3;
                                    break;
                                case 3:
                                    packCurrency = "Cash";
                                    packTier = 4;
                                    break;
                                case 4:
                                    packCurrency = "Coin";
                                    packTier = 1;
                                    break;
                                case 5:
                                    packCurrency = "Coin";
                                    packTier = 2;
                                    break;
                                case 6:
                                    packCurrency = "Coin";
                                    packTier = 3;
                                    break;
                                case 7:
                                    packCurrency = "Coin";
                                    packTier = 4;
                                    break;
                                default:
                                    break;
                            }
                            startPurchase();
                        }
                        // Event 13 fires for every entry below 8, even when purchases are disabled
                        // and no purchase starts.
                        saveSection(13);
                        break;
                    }
                    // Entries 8..11 exchange coins for cash, 12..15 cash for coins
                    if (entry < 12) {
                        if (canAfford(cashPrice, coinPrice)) {
                            // Column 0 of the rate row is the amount credited. The price paid
                            // comes from getItemPrice for the same entry.
                            int amount = partStats[entry][0];
                            bought = 1;
                            addCash(amount);
                            addCoins(-coinPrice);
                        }
                    } else if (entry < 16 && canAfford(cashPrice, coinPrice)) {
                        int amount = partStats[entry][0];
                        bought = 1;
                        addCash(-cashPrice);
                        addCoins(amount);
                    }
                    if (bought != 0) {
                        saveSection(5);
                        actionDelay = 10;
                    }
                    break;
                }
            default:
                break;
        }
        // The purchase sound plays here once more for any successful buy in categories 3 and 4 and
        // for new items. Branches that played it earlier do so as well.
        if (bought != 0) {
            playSound(25);
        }
    }

    private static void buyUpgrade(int category, int item, int stat) {
        redrawNeeded = true;
        int bought = 0;
        switch (category) {
            case 0:
            case 1:
                if (category == 1 && item < 12 && item >= 0) {
                    item += 12;
                }
                if (canUpgradeItem(item, stat)) {
                    int coinPrice = itemUpgradeCost(item, stat, 1);
                    int cashPrice;
                    if (canAfford(cashPrice = itemUpgradeCost(item, stat, 0), coinPrice)) {
                        if (coinPrice > 0) {
                            // The balance is checked again here after canAfford. Bought stays 0
                            // when the chosen currency is short, so the stat, the saves and the
                            // sound are all skipped.
                            if (creditCount >= coinPrice) {
                                addCoins(-coinPrice);
                                bought = 1;
                            }
                        } else if (medkitCount >= cashPrice) {
                            addCash(-cashPrice);
                            bought = 1;
                        }
                        if (bought != 0) {
                            int index = item;
                            // The offset of 1 skips the owned flag, so stat is 0 to 3. Each level
                            // is capped at 4. For item 17 and stat 2 the byte is 17*5+1+2 = 88.
                            storedItems[index * 5 + 1 + stat]++;
                            if (storedItems[index * 5 + 1 + stat] > 4) {
                                storedItems[index * 5 + 1 + stat] = 4;
                            }
                            // In game mode 3 without fullShop, the saves are skipped and the
                            // upgrade stops after refreshVehicle.
                            if (fullShop || inputState != 3) {
                                saveSection(6);
                            }
                            refreshVehicle(item);
                            if (!fullShop && inputState == 3) {
                                break;
                            }
                            saveSection(5);
                        }
                    }
                }
                break;
            case 2:
                if (canUpgradeVehicle(item, stat)) {
                    int coinPrice = vehicleUpgradeCost(item, stat, 1);
                    int cashPrice;
                    if (canAfford(cashPrice = vehicleUpgradeCost(item, stat, 0), coinPrice)) {
                        if (coinPrice > 0) {
                            if (creditCount >= coinPrice) {
                                addCoins(-coinPrice);
                                bought = 1;
                            }
                        } else if (medkitCount >= cashPrice) {
                            addCash(-cashPrice);
                            bought = 1;
                        }
                        if (bought != 0) {
                            int index = item;
                            storedUpgrades[index * 5 + 1 + stat]++;
                            if (storedUpgrades[index * 5 + 1 + stat] > 4) {
                                storedUpgrades[index * 5 + 1 + stat] = 4;
                            }
                            saveSection(7);
                            saveSection(5);
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (bought != 0) {
            playSound(25);
        }
    }

    private static void setShopMode(int mode) {
        // When leaving mode 2, a full redraw is requested and the area behind it is painted over
        // first, so no leftovers of that mode stay on screen.
        if (menuState == 2) {
            redrawNeeded = true;
            quitRequested = true;
            BaseCanvas.setColor(-4341309);
            BaseCanvas.fillRect(0, 0, 200, 200);
        }
        menuState = mode;
        if (tutorialKeys) {
            // Tutorial soft keys: the left key is hidden only when there is no back target and the
            // new mode is not 2.
            if (introTimer == -1 && menuState != 2) {
                setPending(-1, -10, false);
            } else {
                setPending(-7, -10, false);
            }
        } else {
            setPending(-7, -1, false);
        }
        // While the tutorial shop step is ready, it overrides the soft keys chosen above and
        // forces the tutorial key layout on.
        if (autoScroll && isTutorialShopStep() && isTutorialReady()) {
            setPending(-7, -1, false);
            tutorialKeys = true;
        }
        // Dropping the animation means the new mode starts without a leftover animation from the
        // old one.
        activeDialog = null;
    }

    // Opens the scrolling description of the pack under the list cursor.
    private static void openPackDetails() {
        exitTimer = 2;
        int row = cursorOffset + cursorCol;
        int entry = itemKinds[row];
        String currency = null;
        int tier = 0;
        if (iapEnabled) {
            switch (entry) {
                case 0:
                    currency = "Cash";
                    tier = 1;
                    break;
                case 1:
                    currency = "Cash";
                    tier = 2;
                    break;
                case 2:
                    currency = "Cash";
                    tier = 3;
                    break;
                case 3:
                    currency = "Cash";
                    tier = 4;
                    break;
                case 4:
                    currency = "Coin";
                    tier = 1;
                    break;
                case 5:
                    currency = "Coin";
                    tier = 2;
                    break;
                case 6:
                    currency = "Coin";
                    tier = 3;
                    break;
                case 7:
                    currency = "Coin";
                    tier = 4;
                    break;
                default:
                    break;
            }
        }
        packDescription = BaseCanvas.getPurchaseText(tier, currency);
        exitPending = true;
        setPending(-7, -1, false);
        // A negative timer is set so the selection timing starts again from a fixed point after
        // the dialog opens.
        animTime = -100;
        currentText = packDescription;
        // Wraps the text to the width of the text area in layout 38. Element 0 of the result is
        // read later as the line count.
        frameData = sprites[getTableValue(38, 3, 7)].wrapText(currentText, getTableValue(38, 3, 5));
        // The text starts 30 pixels above the bottom of the text area, so the first line is
        // already visible when the dialog opens.
        stageStep = getTableValue(38, 3, 6) - 30;
        // 156 is the resting scroll speed. Holding the keys moves it one step at a time, and it
        // stays within -312 to 312.
        detailsScrollSpeed = 156;
    }

    private static void updatePackDetails() {
        if (isPressed(65536)) {
            playSound(24);
            if (menuState != 3) {
                setShopMode(1);
            }
            exitPending = false;
            actionDelay = 0;
            fireHeld = true;
            lastKey = -1;
            return;
        }
        if (isHeld(2304)) {
            if (detailsScrollSpeed + 1 <= 312) {
                detailsScrollSpeed++;
                playSound(26);
            }
        } else if (isHeld(1028)) {
            // Scrolling back stops once the text has reached its starting position, so it cannot
            // move below its start.
            if (stageStep > 0) {
                detailsScrollSpeed = 0;
            } else if (detailsScrollSpeed - 1 >= -312) {
                detailsScrollSpeed--;
                playSound(26);
            }
        } else {
            // When no scroll key is held, the speed goes back to the resting 156.
            detailsScrollSpeed = 156;
        }
        int lineHeight = sprites[getTableValue(38, 3, 7)].getFontHeight() + sprites[getTableValue(38, 3, 7)].getLineGap();
        // Restart the text from the bottom once it has scrolled past its last line
        if (stageStep > -lineHeight * frameData[0]) {
            stageStep -= detailsScrollSpeed;
            return;
        }
        stageStep = getTableValue(38, 3, 6);
    }

    private static void drawPackDetails() {
        advanceFrame(38);
        runTriggers(38);
        drawStringId(38, 2, 0);
        // Clipping to the text area keeps scrolled lines from drawing over the frame. The full
        // screen clip is set again afterwards.
        BaseCanvas.setClip(getTableValue(38, 3, 2), getTableValue(38, 3, 3), getTableValue(38, 3, 5), getTableValue(38, 3, 6));
        drawTextAligned(currentText, 38, 3, 0);
        BaseCanvas.setClip(0, 0, 176, 204);
    }

    private static void handleListSelect() {
        if (isPressed(1) && isSlideDone()) {
            playSound(25);
            fireHeld = true;
            // Tab 4 is the pack list and opens a details dialog. Every other tab expands or
            // collapses the row under the cursor.
            if (cursorMenu != 4) {
                playSound(26);
                lastRow = cursorMenu;
                int row = cursorOffset + cursorCol;
                // Selecting the expanded row again collapses it
                if (expandedRow == row) {
                    expandedRow = -1;
                    return;
                }
                expandedRow = row;
                animTime = -100;
                return;
            }
            if (forceRefresh) {
                openPackDetails();
            }
        }
    }

    private static void drawSelectButton() {
        short x = getTableValue(26, 131, 2);
        short y = getTableValue(26, 131, 3);
        short width = getTableValue(26, 131, 5);
        short height = getTableValue(26, 131, 6);
        // The caller's clip is saved here and restored at the end, so drawing the button does not
        // change later drawing.
        int clipX = BaseCanvas.getClipX();
        int clipY = BaseCanvas.getClipY();
        int clipWidth = BaseCanvas.getClipWidth();
        int clipHeight = BaseCanvas.getClipHeight();
        BaseCanvas.setColor(3362151);
        // The clip and the fill reach 5 pixels below the button's layout height to cover the area
        // under it.
        BaseCanvas.setClip(x, y, width, height + 5);
        BaseCanvas.fillRect(x, y, width, height + 5);
        if (cursorMenu != 4) {
            int row = cursorOffset + cursorCol;
            if (isExpanded(cursorMenu, row)) {
                drawTextAligned(BaseCanvas.getText(448), 26, 131, 0);
            } else {
                drawTextAligned(BaseCanvas.getText(447), 26, 131, 0);
            }
        } else if (forceRefresh && isSlideDone()) {
            short infoX = getTableValue(26, 132, 2);
            short infoY = getTableValue(26, 132, 3);
            short infoWidth = getTableValue(26, 132, 5);
            short infoHeight = getTableValue(26, 132, 6);
            int innerClipX = BaseCanvas.getClipX();
            int innerClipY = BaseCanvas.getClipY();
            int innerClipWidth = BaseCanvas.getClipWidth();
            int innerClipHeight = BaseCanvas.getClipHeight();
            BaseCanvas.setColor(3362151);
            BaseCanvas.setClip(infoX, infoY, infoWidth, infoHeight);
            BaseCanvas.fillRect(infoX, infoY, infoWidth, infoHeight);
            BaseCanvas.setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
            drawTextAligned(BaseCanvas.getText(522), 26, 132, 0);
        }
        BaseCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static boolean isExpanded(int tab, int row) {
        if (lastRow == tab && expandedRow == row) {
            return true;
        }
        return false;
    }

    private static String formatStat(int category, int item, int statIndex, int level) {
        int fractional = 0;
        int value = 0;
        // Stat columns are three apart, starting at 2: stat 0 uses column 2, stat 1 column 5 and
        // stat 2 column 8.
        int statColumn = 2 + statIndex * 3;
        switch (category) {
            case 0:
            case 1:
                if (category == 1 && item < 12 && item >= 0) {
                    item += 12;
                }
                // Item 12's first stat and the third stat of items with alt units are shown with a
                // fractional part.
                if (item == 12 && statColumn == 2 || inSecondGroup(item) && statColumn == 8) {
                    fractional = 1;
                }
                value = itemStat(item, level, statColumn);
                break;
            case 2:
                value = vehicleStat(item, level, statColumn);
                break;
            default:
                break;
        }
        String text;
        // Fractional values are stored in sixteenths
        if (fractional != 0) {
            // The whole part is the stored value divided by 16. For example, 40 gives 2.
            String whole = "" + value / 16;
            String withPoint = whole + ".";
            text = withPoint + (value % 16 << 4) / 10 + "\\0 S";
        } else if (inSecondGroup(item) && statColumn == 5) {
            text = value + "\\0 S";
        } else {
            text = "" + value;
        }
        return text;
    }

    private static String formatItemName(int category, int item) {
        if (category == 1 && item < 12 && item >= 0) {
            item += 12;
        }
        // The name is prefixed with a text control code, and string 5 of the item's stat table is
        // used.
        return "\\4" + entryText(category, item, 5);
    }

    // Starts the panel slide from the left (0) or from the right.
    private static void startPanelSlide(int direction) {
        partSlot = direction;
        if (direction == 0) {
            // The panel starts a full screen width, 176 pixels, off screen and moves 30 pixels per
            // update. From 176 it reaches 0 after 6 updates, and the last step is clamped.
            slideOffset = -176;
            return;
        }
        slideOffset = 176;
    }

    private static void updatePanelSlide() {
        if (slideOffset != 0) {
            // Direction 1 moves a positive offset down toward 0, and other directions move a
            // negative offset up. Overshooting is clamped to 0.
            if (partSlot == 1) {
                if ((slideOffset -= 30) < 0) {
                    slideOffset = 0;
                    return;
                }
            } else if ((slideOffset += 30) > 0) {
                slideOffset = 0;
            }
        }
    }

    private static void resetPanelClip() {
        BaseCanvas.setClip(0, 80, 176, 200);
        BaseCanvas.setClip(0, 0, 176, 204);
    }

    private static boolean isSlideDone() {
        // Input that selects a row waits for this, so a key press during the slide is ignored.
        if (slideOffset == 0) {
            return true;
        }
        return false;
    }

    private static void stopSlide() {
        slideOffset = 0;
        // Direction -1 marks that no slide is running, and the offset is set to 0 at once.
        partSlot = -1;
    }



   /**
    * Menu screen event handler. Event 0 sets up the menu on entry, 1 advances one tick of input
    * and state, 2 draws, 3 tears down on leave, and 4 marks a repaint while in game. The event
    * numbers are checked in the order 0, 4, 1, 3, 2, so one call only acts on the branch for its
    * own code.
    */
   private static void onStateChanged(int event) {
      if (event == 0) {
         menuState = 0;
         cursorCol = 0;
         cursorMenu = 0;
         blinkTimer = 0;
         playSound(1, 0);
         fireHeld = true;
         redrawNeeded = true;
         quitRequested = true;
         ended = false;
         // The reward, penalty and bonus tables hold one entry per visible column, four in all.
         // They are rebuilt here so that values painted on a previous visit cannot leak into this
         // one.
         bonusTable = new int[4];
         rewardTable = new int[4];
         penaltyTable = new int[4];
         flagO = true;
         // A lastKey of -1 means no single column is marked as changed. The draw pass then
         // repaints every column and the full background.
         lastKey = -1;
         buildItemMap();
         setShopMode(0);
         setTransitionPhase(1);
         // maxCount is shown as "maxCount / 150" in both the grid panel and the detail panel, so
         // it has to be set before the first draw.
         maxCount = foundTotal();
         if (isBattleMode()) {
            setPending(-1, -1, false);
            cursorCol = 0;
            if (isWaveReady()) {
               cursorOffset = 0;
            } else if (isBuildPhase()) {
               cursorOffset = 0;
            }
         } else if (!isEditMode() && (currentState == 8 || currentState == 22)) {
            // Coming back from screen 8 or 22 outside edit mode, the cursor lands on the first
            // slot whose flag is still off. Flag 1 slots are numbered from 12 in the shared index,
            // so 12 is taken off to get a position in panel 1.
            int idx = 0;
            if (!isSlotSatisfied(0)) {
               idx = slotItemId(0);
            } else if (!isSlotSatisfied(1)) {
               idx = slotItemId(1);
               idx -= 12;
               cursorMenu = 1;
            }

            setShopMode(1);
            // A flat slot index becomes a column and a page start with four slots per page. For
            // example, idx 9 gives column 1 and cursorOffset 8.
            cursorCol = idx % 4;
            cursorOffset = idx / 4 << 2;
            if (isSlotSatisfied(1)) {
               int slotVal = getSavedSetting(1);
               // The level is written back only when it differs from the stored slot value. This
               // avoids saving section 9 on every return.
               if (activeLevel != slotVal) {
                  activeLevel = (byte)slotVal;
                  saveSection(9);
               }
            }
         } else if (autoScroll && tutorialKeys && isEditMode() && (currentState == 8 || currentState == 22)) {
            int slotVal = getSavedSetting(1);
            if (activeLevel != slotVal) {
               activeLevel = (byte)slotVal;
               saveSection(9);
               // Changing the active level here forces a redraw, and refreshCountdown starts again
               // at 3.
               redraw = true;
               repaintFrames = 3;
            }

            // A negative result from validateIndex means slot 0 holds no usable cell. The code
            // then tries the direction mapped from slot 1, minus 12 to land in panel 1, and falls
            // back to 0 when that is also negative.
            int cellIdx = validateIndex(getSavedSetting(0));
            cursorMenu = 0;
            if (cellIdx < 0) {
               if ((cellIdx = mapDirection(slotVal) - 12) >= 0) {
                  cursorMenu = 1;
               } else {
                  cellIdx = 0;
               }
            }

            setShopMode(1);
            cursorCol = cellIdx % 4;
            cursorOffset = cellIdx / 4 << 2;
         }

         // After a lost life or game over, the cursor goes to panel 4 at the focused slot, or slot
         // 0 when there is no focus. The focus is cleared afterwards so this jump happens only
         // once.
         if (lostLife || gameOverFlag) {
            cursorMenu = 4;
            int idx = 0;
            if (focusValue() != -1) {
               idx = focusValue();
            }

            cursorCol = idx % 4;
            cursorOffset = idx / 4 << 2;
            setShopMode(1);
            clearFocus();
         }

         // Returning from screen 35 (the purchase dialog) either commits the pending purchase for
         // a high score or puts the cursor back. A cancelled or exiting dialog resets the cursor
         // to the first panel, and clears pendingExit there.
         if (currentState == 35) {
            if (isHighScore && isPendingRaceComplete()) {
               commitPendingRace();
            } else {
               if (!smsPriced && !pendingExit) {
                  cursorMenu = 4;
                  setShopMode(1);
                  cursorCol = cursorPosition % 4;
                  cursorOffset = cursorPosition / 4 << 2;
               } else {
                  cursorMenu = 0;
                  cursorCol = 0;
                  cursorOffset = 0;
                  pendingExit = false;
               }

               if (isHighScore) {
                  // After a high score, the highlight animation runs for 10 ticks.
                  actionDelay = 10;
               }
            }

            clearPendingRace();
            isHighScore = false;
         }
      }

      if (event == 4) {
         fireHeld = true;
         if (inGame) {
            eventArg = 1;
         }
      }

      if (event == 1) {
         // The sound replays only on the 30th tick after entry. blinkTimer keeps counting past 30,
         // so it never fires again during this visit.
         if (++blinkTimer == 30) {
            playSound(1, 0);
         }

         if (actionDelay > 0) {
            --actionDelay;
         }

         // Once an exit is queued, no other input is processed on the ticks that follow.
         if (exitPending) {
            updatePackDetails();
            return;
         }

         if (dialogPending) {
            dialogPending = false;
            // Event 285 is the life-lost or game-over prompt. A choice of 1 jumps to the focused
            // shop slot; any other choice drops the pending state.
            if (eventCode == 285) {
               if (eventArg == 1) {
                  cursorMenu = 4;
                  int idx = 0;
                  if (focusValue() != -1) {
                     idx = focusValue();
                  }

                  cursorCol = idx % 4;
                  cursorOffset = idx / 4 << 2;
                  setShopMode(1);
               } else {
                  clearPendingRace();
               }

               gameOverFlag = false;
               lostLife = false;
               clearFocus();
            }
         } else {
            if (transition != null) {
               transition.update();
               // The transition is dropped once it reports that it is no longer loaded, so later
               // ticks skip it.
               if (!transition.isLoaded()) {
                  transition = null;
               }
            }

            // menuState 3 is the confirm dialog. Left or right toggles dialogChoice between 0 and
            // 1, except when hasHelp is set, which means only one button exists. Choice 0 opens
            // screen 35; choice 1 buys when buying is allowed, then exits.
            if (menuState == 3) {
               setPending(-7, -6, false);
               if (!isPressed(1028) && !isPressed(2304) || hasHelp) {
                  if (isPressed(49184)) {
                     if (lastNetworkState == 0) {
                        playSound(25);
                        queueScreen(35);
                        return;
                     }

                     playSound(25);
                     if (canBuy) {
                        openPackDetails();
                     }

                     exitPending = true;
                     return;
                  }

                  // The back key closes the dialog and returns to the grid, unless an exit is
                  // already pending.
                  if (isPressed(65536) && !exitPending) {
                     fireHeld = true;
                     playSound(24);
                     setShopMode(1);
                  }

                  return;
               }

               playSound(26);
               lastNetworkState = lastNetworkState == 0 ? 1 : 0;
               return;
            }

            if (menuState == 2) {
               advanceFrame(26);
               advanceFrame(28);
            } else {
               advanceFrame(26);
               updatePanelSlide();
            }

            // The outgoing transition (phase -1) blocks all grid input.
            // Drawing also stops at the check on transitionPhase further down.
            if (transitionPhase != -1) {
               if (activeDialog != null) {
                  if (activeDialog.isFinished()) {
                     activeDialog = null;
                  } else {
                     activeDialog.update(BaseCanvas.frameTime);
                  }
               }

               // While a transition is waiting, input is frozen so nothing under it can change.
               if (transition != null && transition.isWaiting()) {
                  return;
               }

               if (isBattleMode()) {
                  updateTutorialStep();
                  // In battle mode, only the stat cursor in the detail view (menuState 2) moves,
                  // and only during the build phase when inputState is not 4. cursorSub wraps
                  // inside the slot's stat count.
                  if (isBuildPhase() && inputState != 4) {
                     if (isPressed(2304)) {
                        fireHeld = true;
                        if (menuState == 2) {
                           ++cursorSub;
                           int count = upgradeSlotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub >= count) {
                              cursorSub = 0;
                           }

                           redrawNeeded = true;
                        }
                     } else if (isPressed(1028)) {
                        fireHeld = true;
                        if (menuState == 2) {
                           --cursorSub;
                           int count = upgradeSlotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub < 0) {
                              cursorSub = count - 1;
                           }

                           redrawNeeded = true;
                        }
                     }
                  }
               } else {
                  if (menuState == 1) {
                     handleListSelect();
                  }

                  // Grid input is taken only once the slide animation has finished, so the cursor
                  // cannot move while the page is still animating.
                  if (isSlideDone()) {
                     if (isPressed(2304)) {
                        fireHeld = true;
                        playSound(26);
                        if (menuState == 0) {
                           setShopMode(1);
                        } else if (menuState == 1) {
                           // lastKey records the old column so the draw pass can repaint just the
                           // old cell and the new one.
                           lastKey = cursorCol;
                           int idx = 0;
                           int idx2;
                           // Panel 4 in buy mode can hold a partial page. Its limit is the page
                           // start plus countSlots for that page, rather than the whole panel's
                           // slot limit.
                           if (canBuy && cursorMenu == 4) {
                              idx2 = (idx = countParts(cursorOffset)) + cursorOffset;
                           } else {
                              idx2 = categorySize(cursorMenu);
                           }

                           // Down moves two columns, which is one row in a 2x2 page, but only when
                           // the target slot exists and is still on this page.
                           if (cursorOffset + cursorCol + 2 < idx2 && cursorCol + 2 < 4) {
                              cursorCol += 2;
                           }

                           activeDialog = null;
                           // When a buy page holds 3 items, a column 1 cursor snaps to column 2
                           // after moving down.
                           if (canBuy && cursorMenu == 4 && idx % 4 == 3 && cursorCol == 1) {
                              cursorCol = 2;
                           }
                        } else if (menuState == 2) {
                           ++cursorSub;
                           int count = upgradeSlotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub >= count) {
                              cursorSub = 0;
                           }

                           redrawNeeded = true;
                        }

                        actionDelay = 0;
                     } else if (isPressed(1028)) {
                        fireHeld = true;
                        playSound(26);
                        if (menuState == 1) {
                           lastKey = cursorCol;
                           // Up from the top row (columns 0 and 1) leaves the grid and returns to
                           // the tab bar (menuState 0).
                           if (cursorCol < 2) {
                              setShopMode(0);
                           } else {
                              cursorCol -= 2;
                           }

                           activeDialog = null;
                        } else if (menuState == 2) {
                           --cursorSub;
                           int count = upgradeSlotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub < 0) {
                              cursorSub = count - 1;
                           }

                           redrawNeeded = true;
                        }

                        actionDelay = 0;
                     } else if (isPressed(4112)) {
                        fireHeld = true;
                        playSound(26);
                        if (menuState == 0) {
                           lastKey = -1;
                           // On the tab bar, left and right cycle cursorMenu through the five
                           // panels, 0 to 4, wrapping at both ends. The cursor goes back to the
                           // first slot of the first page.
                           if (--cursorMenu < 0) {
                              cursorMenu = 4;
                           }

                           cursorCol = 0;
                           cursorOffset = 0;
                        } else if (menuState == 1) {
                           lastKey = cursorCol;
                           // Left from a left-hand column (even) turns to the previous page when
                           // there is one. For ordinary panels, column 0 becomes column 1 and
                           // column 2 becomes column 3, so the cursor stays on the same row.
                           if (cursorCol % 2 == 0) {
                              if (cursorOffset >= 4) {
                                 lastKey = -1;
                                 if (canBuy && cursorMenu == 4) {
                                    // On buy pages the column is recomputed from how many items
                                    // the previous page holds, so the cursor never lands on an
                                    // empty slot.
                                    int idx = countParts(0);
                                    if (cursorCol == 2) {
                                       cursorCol = idx - 1;
                                    } else if (cursorCol == 0) {
                                       if (idx >= 2) {
                                          cursorCol = 1;
                                       } else {
                                          cursorCol = idx - 1;
                                       }
                                    }
                                 } else {
                                    cursorCol = (--cursorCol - 2 + 4) % 4;
                                 }

                                 cursorOffset -= 4;
                                 startPanelSlide(0);
                              }
                           } else {
                              --cursorCol;
                           }

                           // Clamp the column to 0 in case it went negative.
                           if (cursorCol < 0) {
                              cursorCol = 0;
                           }

                           activeDialog = null;
                        }

                        actionDelay = 0;
                     } else if (isPressed(8256)) {
                        fireHeld = true;
                        lastKey = -1;
                        playSound(26);
                        if (menuState == 0) {
                           lastKey = -1;
                           if (++cursorMenu >= 5) {
                              cursorMenu = 0;
                           }

                           cursorCol = 0;
                           cursorOffset = 0;
                        } else if (menuState == 1) {
                           lastKey = cursorCol;
                           int idx = categorySize(cursorMenu);
                           // Right from a right-hand column (odd) turns to the next page only when
                           // a slot exists beyond this page. The column maps 1 to 0 and 3 to 2,
                           // and falls to 0 if that slot is past the limit.
                           if (cursorCol % 2 == 1) {
                              if (cursorOffset + 4 < idx) {
                                 ++cursorCol;
                                 lastKey = -1;
                                 cursorOffset += 4;
                                 cursorCol = (cursorCol + 2) % 4;
                                 if (cursorOffset + cursorCol >= idx) {
                                    cursorCol = 0;
                                 }

                                 startPanelSlide(1);
                              }
                           } else if (canBuy && cursorMenu == 4) {
                              fireHeld = true;
                              lastKey = -1;
                              int idx2 = countParts(cursorOffset);
                              if (cursorCol + 1 < idx2) {
                                 ++cursorCol;
                              } else if (cursorOffset == 0 && cursorOffset + 4 < idx) {
                                 int idx3 = countParts(cursorOffset += 4);
                                 if (cursorCol >= 2) {
                                    if (idx3 > 2) {
                                       cursorCol = 2;
                                    } else {
                                       cursorCol = 0;
                                    }
                                 } else {
                                    cursorCol = 0;
                                 }
                              }
                           } else {
                              // A step right that runs past the panel's last slot is undone.
                              ++cursorCol;
                              if (cursorOffset + cursorCol >= idx) {
                                 --cursorCol;
                              }
                           }

                           activeDialog = null;
                        } else if (menuState == 2) {
                           // Inside the detail view, the right key and the select key both apply
                           // the chosen stat upgrade.
                           buyUpgrade(cursorMenu, cursorOffset + cursorCol, cursorSub);
                           redrawNeeded = true;
                        }

                        actionDelay = 0;
                        redrawNeeded = true;
                     } else if (isPressed(16416)) {
                        fireHeld = true;
                        redrawNeeded = true;
                        quitRequested = true;
                        if (menuState == 2) {
                           buyUpgrade(cursorMenu, cursorOffset + cursorCol, cursorSub);
                        } else if (menuState == 1) {
                           // Selecting a grid slot starts the press animation at the position of
                           // table 26 row 111 + column, then runs the slot's action.
                           activeDialog = new Animation(sprites[9], 0, 0);
                           activeDialog.setAnimation(1, 1);
                           short left = getTableValue(26, 111 + cursorCol, 2);
                           short top = getTableValue(26, 111 + cursorCol, 3);
                           activeDialog.setPosition(left, top);
                           buyOrSelectItem(cursorMenu, cursorOffset + cursorCol);
                        }
                     }
                  }

                  // When the buy panel is cancelled or an exit is requested, the menu closes at
                  // once and this tick's drawing is skipped.
                  if (cursorMenu == 4 && (smsPriced || storeBusy)) {
                     closeMenu();
                     dirty = false;
                     return;
                  }

                  if (isPressed(32768)) {
                     fireHeld = true;
                     // Start leaves for screen 18 after a 1-tick timer, but only when the menu is
                     // active and canProceed allows it.
                     if (tutorialKeys && canProceed()) {
                        if (autoScroll && currentState == 22) {
                           resetStage();
                        }

                        nextScreen = 18;
                        nextState = 1;
                        exitTimer = 1;
                        setTransitionPhase(-1);
                        dirty = false;
                        elapsedTicks = 0L;
                     }

                     actionDelay = 0;
                  } else if (isPressed(65536)) {
                     fireHeld = true;
                     playSound(24);
                     if (menuState != 0 && menuState != 1) {
                        if (menuState == 2) {
                           setShopMode(1);
                        }
                     } else if (introTimer != -1) {
                        nextScreen = introTimer;
                        exitTimer = 4;
                        setTransitionPhase(-1);
                        dirty = false;
                        elapsedTicks = 0L;
                        if (autoScroll && (currentState == 22 || introTimer == 22)) {
                           int col = findColumn(currentChapter, currentLevelType);
                           int idx = currentChapter << 1;
                           // The step flag is chosen from two per world (worldIndex * 2) by the
                           // parity of the tile column.
                           int idx2 = col % 2 == 0 ? 1 : 0;
                           difficulty = MusicData.levelDifficulties[idx + idx2];
                           currentLevelType = cellType(currentChapter, col - 1);
                        }
                     }

                     actionDelay = 0;
                  }
               }
            }
         }

         updatePhase();
         int idx = countParts(cursorOffset);
         // Table 26 is copied again when the panel or the page changes. On buy pages the item
         // cells are then moved to centre a short last page: with 1 item a shift of +40 x and +30
         // y, with 2 items +30 y, with 3 items +40 x on the third cell.
         if (lastRowSel == cursorOffset && partSlot == cursorMenu || cursorMenu != 4) {
            if (partSlot != cursorMenu) {
               copyTable(26);
            }
         } else {
            partSlot = cursorMenu;
            if (lastRowSel != cursorOffset) {
               lastRowSel = cursorOffset;
               copyTable(26);
            }

            if (cursorMenu == 4) {
               if (idx % 4 == 1) {
                  // The loop walks rows 37..104 in steps of 4, touching one column's cell per
                  // four-row group.
                  for (int idx2 = 0; idx2 + 37 <= 104; idx2 += 4) {
                     setTableValue(26, idx2 + 37, 2, getTableValue(26, idx2 + 37, 2) + 40);
                     setTableValue(26, idx2 + 37, 3, getTableValue(26, idx2 + 37, 3) + 30);
                  }
               } else if (idx % 4 == 2) {
                  for (int idx2 = 0; idx2 + 37 <= 104; idx2 += 4) {
                     setTableValue(26, idx2 + 37, 3, getTableValue(26, idx2 + 37, 3) + 30);
                  }

                  for (int idx2 = 1; idx2 + 37 <= 104; idx2 += 4) {
                     setTableValue(26, idx2 + 37, 3, getTableValue(26, idx2 + 37, 3) + 30);
                  }
               } else if (idx % 4 == 3) {
                  for (int idx2 = 2; idx2 + 37 <= 104; idx2 += 4) {
                     setTableValue(26, idx2 + 37, 2, getTableValue(26, idx2 + 37, 2) + 40);
                  }
               }
            }
         }

         partSlot = cursorMenu;
      }

      if (event == 3) {
         try {
            // Pauses of half a second on each side of a GC request give memory time to free before
            // the next screen loads. Interruption is ignored.
            Thread.sleep(500L);
            System.gc();
            Thread.sleep(500L);
         } catch (Exception ignored) {
         }

         if (transition != null) {
            transition.reset();
            Dialogue.releaseLayers();
            transition = null;
         }

         menuState = 0;
         cursorMenu = 0;
         cursorCol = 0;
         cursorOffset = 0;
         cursorSub = 0;
         // Active and auto-scroll state survive only when leaving for screen 35, so that dialog
         // can return into the same context.
         if (lastDir != 35) {
            tutorialKeys = false;
            autoScroll = false;
         }

         activeDialog = null;
         lostLife = false;
         gameOverFlag = false;
         clearFocus();
         stopSlide();
      }

      if (event == 2) {
         if (exitPending) {
            drawPackDetails();
            return;
         }

         if (menuState == 0) {
            // Hide the four name cells of the buy panel while the tab bar is focused.
            cellData[26][61][12] = 0;
            cellData[26][62][12] = 0;
            cellData[26][63][12] = 0;
            cellData[26][64][12] = 0;
         }

         if (menuState == 3) {
            lastKey = -1;
            advanceFrame(34);
            if (hasHelp) {
               setTableValue(34, 6, 10, 0);
            }

            runTriggers(34);
            if (hasHelp) {
               setTableValue(34, 6, 10, 1);
            }

            // The item name for the dialog text. Ids outside 0..7 keep the previous messageText.
            switch(itemAt(cursorPosition)) {
            case 0:
               messageText = itemNames[0];
               break;
            case 1:
               messageText = itemNames[1];
               break;
            case 2:
               messageText = itemNames[2];
               break;
            case 3:
               messageText = itemNames[3];
               break;
            case 4:
               messageText = itemNames[4];
               break;
            case 5:
               messageText = itemNames[5];
               break;
            case 6:
               messageText = itemNames[6];
               break;
            case 7:
               messageText = itemNames[7];
               break;
            default:
               break;
            }

            String plus = "+";
            String secondLabel = "";
            // " 1 " is inserted after the first "+". When indexOf returns -1, it is placed at the
            // front instead. With help on, the text is cut back to the part before the "+", which
            // needs the "+" to be present.
            int plusIndex = messageText.indexOf(plus);
            messageText = messageText.substring(0, plusIndex + 1) + " 1 " + messageText.substring(plusIndex + 1, messageText.length());
            String title;
            String body;
            String firstLabel;
            if (hasHelp) {
               messageText = messageText.substring(0, plusIndex);
               title = getString(566);
               body = Actor.fillPlaceholder(getString(565), messageText);
               firstLabel = getString(564);
            } else {
               title = getString(563);
               body = Actor.fillPlaceholder(getString(562), messageText);
               firstLabel = getString(560);
               secondLabel = getString(561);
            }

            drawTextAligned(title, 34, 3, 0);
            drawTextAligned(body, 34, 4, 0);
            // Help mode shows one button; otherwise two are shown, with the focused one drawn from
            // the highlighted element set.
            int choiceCount = 2;
            if (hasHelp) {
               choiceCount = 1;
            }

            for (int choice = 0; choice < choiceCount; ++choice) {
               drawElement(34, (lastNetworkState == choice ? 7 : 5) + choice);
               drawTextAligned(choice == 0 ? firstLabel : secondLabel, 34, (lastNetworkState == choice ? 11 : 9) + choice, 0);
            }

            if (exitPending) {
               drawPackDetails();
            }

            return;
         }

         // Fast path, used when no full repaint is due and the input state allows it: only the
         // focused cell and overlays are redrawn.
         if (!fireHeld && (inputState > 4 || inputState == -1 || inputState == 1 && isWaveReady() || inputState == 2 && isBuildPhase()) && menuState != 2) {
            if (inGame) {
               if (eventCode == 285) {
                  advanceFrame(30);
                  runTriggers(30);
                  String text1 = "";
                  if (lostLife) {
                     text1 = getString(285);
                  } else if (gameOverFlag) {
                     text1 = getString(286);
                  }

                  drawTextAligned(text1, 30, 2, 0);
                  lastKey = -1;
                  if (eventArg == 1) {
                     paintElement(30, 4, 0, 0);
                     paintElement(30, 5, 0, 0);
                     drawStringId(30, 8, 0);
                     drawStringId(30, 9, 0);
                  } else {
                     paintElement(30, 6, 0, 0);
                     paintElement(30, 3, 0, 0);
                     drawStringId(30, 7, 0);
                     drawStringId(30, 10, 0);
                  }
               } else if (eventCode == 3328) {
                  advanceFrame(38);
                  runTriggers(38);
                  drawStringId(38, 2, 0);
                  drawStringId(38, 3, 0);
               }
            } else {
               if (menuState == 1) {
                  int idx2 = cursorOffset + cursorCol;
                  boolean selected = isSelected(cursorMenu, idx2);
                  if (!isSlideDone()) {
                     drawFrame();
                  }

                  if (cursorCol == -1) {
                     cursorCol = 0;
                  }

                  String text6 = entryText(cursorMenu, cursorOffset + cursorCol, 6);
                  if (iapEnabled && cursorMenu == 4) {
                     String text7 = "";
                     long coinValue = 0L;
                     switch(itemAt(cursorCol + cursorOffset)) {
                     case 0:
                        coinValue = itemPrices[0];
                        break;
                     case 1:
                        coinValue = itemPrices[1];
                        break;
                     case 2:
                        coinValue = itemPrices[2];
                        break;
                     case 3:
                        coinValue = itemPrices[3];
                        break;
                     case 4:
                        coinValue = itemPrices[4];
                        break;
                     case 5:
                        coinValue = itemPrices[5];
                        break;
                     case 6:
                        coinValue = itemPrices[6];
                        break;
                     case 7:
                        coinValue = itemPrices[7];
                        break;
                     default:
                        break;
                     }

                     text6 = text7 + formatThousands((int)coinValue);
                  }

                  // Flag 12 of a text cell hides the cell's own label. It is cleared while the
                  // text is measured and then set again, so the focused cell draws its text by
                  // hand.
                  cellData[26][65 + cursorCol][12] = 0;
                  short[] spriteCell = cellData[26][65 + cursorCol];
                  sprites[spriteCell[7]].setText(text6);
                  cellData[26][65 + cursorCol][12] = 1;
                  if (!selected) {
                     short left = getTableValue(26, 65 + cursorCol, 2);
                     short top = getTableValue(26, 65 + cursorCol, 3);
                     short width = getTableValue(26, 65 + cursorCol, 5);
                     short height = getTableValue(26, 65 + cursorCol, 6);
                     if (inputState != 1 && inputState != 2) {
                        // The clip is widened 3 px above and below the cell so the label's outline
                        // is not cut off.
                        BaseCanvas.setClip(left, top - 3, width, height + 1 + 6);
                     }

                     // The cell background is drawn only for slots that have a label, or in input
                     // state 1. The comparison checks for the same string object, not equal text.
                     if (entryText(cursorMenu, idx2, 6) != "" || inputState == 1) {
                        paintElement(26, 45 + cursorCol, 0, 0);
                        paintElement(26, 49 + cursorCol, 0, 0);
                     }

                     if (inputState == 2) {
                        showHelp();
                        paintElement(26, 111, 0, 0);
                     }

                     if (inputState == 1) {
                        paintElement(26, 81, 0, 0);
                        drawTextAligned("" + entryPrice(cursorMenu, idx2, 0), 26, 57, 0);
                        paintElement(26, 111, 0, 0);
                     }

                     int pVal;
                     if (cursorMenu == 1) {
                        // Panel 1 slots come after the first 12 in the shared index, so 12 is
                        // added before the lookup.
                        pVal = entryIcon(cursorMenu, idx2 + 12);
                     } else {
                        pVal = entryIcon(cursorMenu, idx2);
                     }

                     setTableValue(26, 53 + cursorCol, 7, pVal);
                     paintElement(26, 53 + cursorCol, 0, 0);
                     if (entryText(cursorMenu, idx2, 6) != "") {
                        drawTextAligned(text6, 26, 65 + cursorCol, 0);
                     }

                     if (iapEnabled && cursorMenu == 4) {
                        short left2 = getTableValue(26, 61 + cursorCol, 2);
                        short top2 = getTableValue(26, 61 + cursorCol, 3);
                        short width2 = getTableValue(26, 61 + cursorCol, 5);
                        short height2 = getTableValue(26, 61 + cursorCol, 6);
                        // The clip is saved and restored around the filled name strip so later
                        // drawing keeps the outer clip.
                        int clipX = BaseCanvas.getClipX();
                        int clipY = BaseCanvas.getClipY();
                        int clipW = BaseCanvas.getClipWidth();
                        int clipH = BaseCanvas.getClipHeight();
                        BaseCanvas.setColor(15237393);
                        if (entryText(cursorMenu, idx2, 6) != "") {
                           BaseCanvas.setClip(left2, top2, width2, height2 + 2);
                           BaseCanvas.fillRect(left2, top2, width2, height2 + 1);
                        }

                        int item = itemAt(cursorCol + cursorOffset);
                        drawTextAligned(itemNames[item], 26, 61 + cursorCol, 0);
                        BaseCanvas.setClip(clipX, clipY, clipW, clipH);
                     }
                  } else {
                     BaseCanvas.setClip(getTableValue(26, 73 + cursorCol, 2), getTableValue(26, 73 + cursorCol, 3), getTableValue(26, 73 + cursorCol, 5), getTableValue(26, 73 + cursorCol, 6));
                     paintElement(26, 45 + cursorCol, 0, 0);
                     paintElement(26, 49 + cursorCol, 0, 0);
                     drawTextAligned(formatItemName(cursorMenu, cursorOffset + cursorCol), 26, 73 + cursorCol, 0);
                  }

                  if (cursorMenu == 0 && !selected) {
                     paintElement(26, 89, 0, 0);
                  }
               }

               for (int idx3 = 0; idx3 < 4; ++idx3) {
                  if (cursorMenu == 4 && isSlotOnRow(cursorOffset + idx3)) {
                     BaseCanvas.setClip(getTableValue(26, idx3 + 101, 2), getTableValue(26, idx3 + 101, 3) - 3, getTableValue(26, idx3 + 101, 5), getTableValue(26, idx3 + 101, 6) + 6);
                     paintElement(26, idx3 + 97, 0, 0);
                     BaseCanvas.getClipX();
                     BaseCanvas.getClipY();
                     BaseCanvas.getClipWidth();
                     BaseCanvas.getClipHeight();
                     drawStringId(26, idx3 + 101, 0);
                  }
               }
            }

            if (menuState == 1 && !isBattleMode()) {
               paintElement(26, 3, 0, 0);
               if (!inGame) {
                  drawSelectButton();
               }

               if (autoScroll && isEditMode() && canProceed()) {
                  int clipX = BaseCanvas.getClipX();
                  int clipY = BaseCanvas.getClipY();
                  int clipW = BaseCanvas.getClipWidth();
                  int clipH = BaseCanvas.getClipHeight();
                  BaseCanvas.setClip(0, 0, 176, 204);
                  paintElement(26, 16, 148, 0);
                  BaseCanvas.setClip(clipX, clipY, clipW, clipH);
               }
            }

            return;
         }

         if (!inGame && menuState == 1 && !isBattleMode()) {
            paintElement(26, 3, 0, 0);
            drawSelectButton();
         }

         if (menuState == 0 || menuState == 1) {
            int slotTotal = categorySize(cursorMenu);
            // Page count is the number of slots divided by 4, rounded up. Dots are spaced 20 px
            // apart and centred. For example, 3 pages give offsets -20, 0, 20; 2 pages give -10,
            // 10.
            int pageCount = slotTotal / 4 + (slotTotal % 4 == 0 ? 0 : 1);
            int currentPage = cursorOffset / 4 + 1;
            if (pageCount > 1) {
               for (int page = 0; page < pageCount; ++page) {
                  int dotOffset;
                  if (pageCount % 2 != 0) {
                     dotOffset = (-pageCount / 2 + page) * 20;
                  } else {
                     dotOffset = (-pageCount / 2 + page) * 20 + 10;
                  }

                  paintElement(26, page == currentPage - 1 ? 106 : 105, dotOffset, 0);
               }
            }

            int idx4 = cursorOffset + cursorCol;
            if (isSelected(cursorMenu, idx4)) {
               int offset = 0;
               if (!isSlideDone()) {
                  drawFrame();
                  offset = slideOffset;
               }

               paintElement(26, 45 + cursorCol, offset, 0);
               paintElement(26, 49 + cursorCol, offset, 0);
               drawTextAligned(formatItemName(cursorMenu, cursorOffset + cursorCol), 26, 73 + cursorCol, offset);
               // A selected slot shows its cached reward first, then its penalty, then the bonus
               // text id, as filled in by the last full draw.
               if (rewardTable[cursorCol] > 0) {
                  paintElement(26, 77 + cursorCol, offset, 0);
                  drawTextAligned("" + rewardTable[cursorCol], 26, 57 + cursorCol, offset);
               } else if (penaltyTable[cursorCol] > 0) {
                  paintElement(26, 81 + cursorCol, offset, 0);
                  drawTextAligned("" + penaltyTable[cursorCol], 26, 57 + cursorCol, offset);
               } else {
                  drawTextAligned(getString(bonusTable[cursorCol]), 26, 61 + cursorCol, offset);
               }
            } else {
               lastRow = -1;
            }
         }

         // Skip the full repaint unless something is dirty or a purchase was requested.
         if (!dirty && !buyRequested) {
            return;
         }

         if (transitionPhase == -1) {
            return;
         }

         if (lastKey == -1 && !ended) {
            BaseCanvas.setColor(-4341309);
            // The whole background is cleared only on a full repaint, when no single column is
            // marked and both redraw flags are set.
            if (redrawNeeded && quitRequested) {
               BaseCanvas.fillRect(0, 0, 200, 200);
            }
         }

         if ((menuState == 0 || menuState == 1) && !ended || fireHeld && !hasMap) {
            runTriggers(26);
            drawText("" + getCollectedCoins(), 26, 11);
            drawText("" + getCash(), 26, 10);
            drawText(maxCount + " / " + 150, 26, 12);
            if (isBattleMode()) {
               drawSprite(26, 1, 0, 0, -1, -1);
            }

            for (int tab = 0; tab < 5; ++tab) {
               if (tab == cursorMenu) {
                  paintElement(26, tab + 22, 0, 0);
                  if (menuState == 0) {
                     paintElement(26, tab + 32, 0, 0);
                  } else {
                     paintElement(26, tab + 27, 0, 0);
                  }
               } else if (menuState == 0 || lastKey == -1 || buyRequested) {
                  paintElement(26, tab + 17, 0, 0);
                  paintElement(26, tab + 27, 0, 0);
               }
            }

            Animation highlight = null;
            if (actionDelay > 0) {
               highlight = new Animation(sprites[13], 0, 0);
            }

            if (!isSlideDone()) {
               drawFrame();
            }

            for (int idx3 = 0; idx3 < 4; ++idx3) {
               // Only the changed columns are repainted, unless every column is marked (lastKey
               // -1) or the select key is held.
               if ((idx3 == cursorCol || idx3 == lastKey || lastKey == -1 || isPressed(16416)) && (!ended || fireHeld || hasMap)) {
                  int idx4;
                  // Stop at the first column past the panel's slot limit. Columns after it are
                  // empty.
                  if ((idx4 = cursorOffset + idx3) >= categorySize(cursorMenu)) {
                     break;
                  }

                  boolean selected = isSelected(cursorMenu, idx4);
                  int pVal;
                  if (cursorMenu == 1) {
                     pVal = entryIcon(cursorMenu, idx4 + 12);
                  } else {
                     pVal = entryIcon(cursorMenu, idx4);
                  }

                  if (idx3 == cursorCol && menuState == 1) {
                     if (actionDelay > 0 && highlight != null) {
                        highlight.setFrame(pVal);
                     }

                     // A buy slot whose kind is -1 is an empty placeholder and gets no background.
                     if (cursorMenu != 4 || itemKinds[idx3 + cursorOffset] != -1) {
                        paintElement(26, idx3 + 45, 0, 0);
                        paintElement(26, idx3 + 49, 0, 0);
                     }
                  } else if (cursorMenu != 4 || itemKinds[idx3 + cursorOffset] != -1) {
                     paintElement(26, idx3 + 37, 0, 0);
                     paintElement(26, idx3 + 41, 0, 0);
                  }

                  if (!selected) {
                     setTableValue(26, idx3 + 53, 7, pVal);
                     paintElement(26, idx3 + 53, 0, 0);
                  }

                  if (isUpgradable(cursorMenu)) {
                     if (cursorMenu != 0 && cursorMenu != 1) {
                        if (cursorMenu == 2) {
                           if (isVehicleOwned(idx4)) {
                              int textId;
                              if (isVehicleSelected(idx4)) {
                                 if (idx3 == cursorCol) {
                                    if (!fullShop && currentState != 22 && bannerTimer() <= 1) {
                                       textId = 270;
                                    } else {
                                       textId = 271;
                                    }
                                 } else {
                                    textId = 270;
                                 }
                              } else {
                                 textId = 269;
                              }

                              drawTextAligned(getString(textId), 26, idx3 + 61, 0);
                           } else {
                              int valueA = entryPrice(cursorMenu, idx4, 0);
                              int valueB;
                              if ((valueB = entryPrice(cursorMenu, idx4, 1)) > 0) {
                                 paintElement(26, idx3 + 77, 0, 0);
                                 drawTextAligned("" + valueB, 26, idx3 + 57, 0);
                              } else {
                                 paintElement(26, idx3 + 81, 0, 0);
                                 drawTextAligned("" + valueA, 26, idx3 + 57, 0);
                              }
                           }

                           if (!selected) {
                              String text6 = entryText(cursorMenu, idx4, 6);
                              if (idx3 == cursorCol && menuState != 0) {
                                 cellData[26][idx3 + 65][12] = 1;
                              } else {
                                 cellData[26][idx3 + 65][12] = 0;
                                 short[] spriteCell = cellData[26][idx3 + 65];
                                 sprites[spriteCell[7]].setText(text6);
                                 // Text wider than the cell is cut to 4 characters plus ".". This
                                 // assumes a string of at least 4 characters.
                                 if (Layer.lastTextWidth() > spriteCell[5]) {
                                    text6 = text6.substring(0, 4) + ".";
                                 }
                              }

                              drawTextAligned(text6, 26, idx3 + 65, 0);
                           }
                        }
                     } else {
                        int itemId = idx4;
                        if (cursorMenu == 1) {
                           itemId += 12;
                        }

                        if (isEquipmentOwned(itemId)) {
                           int textId;
                           if (isEquipmentSelected(itemId)) {
                              if (idx3 == cursorCol) {
                                 if (!fullShop && currentState != 22 && bannerTimer() <= 1) {
                                    textId = 270;
                                 } else {
                                    textId = 271;
                                 }
                              } else {
                                 textId = 270;
                              }
                           } else {
                              textId = 269;
                           }

                           // The text ids and values are stored per column so the selected cell
                           // can be redrawn later without looking them up again.
                           bonusTable[idx3] = textId;
                           rewardTable[idx3] = penaltyTable[idx3] = 0;
                           drawTextAligned(getString(textId), 26, idx3 + 61, 0);
                        } else {
                           int valueA = entryPrice(cursorMenu, idx4, 0);
                           int valueB;
                           if ((valueB = entryPrice(cursorMenu, idx4, 1)) > 0) {
                              paintElement(26, idx3 + 77, 0, 0);
                              drawTextAligned("" + valueB, 26, idx3 + 57, 0);
                              rewardTable[idx3] = valueB;
                           } else {
                              paintElement(26, idx3 + 81, 0, 0);
                              drawTextAligned("" + valueA, 26, idx3 + 57, 0);
                              rewardTable[idx3] = 0;
                              penaltyTable[idx3] = valueA;
                           }
                        }

                        if (!selected) {
                           String text6 = entryText(cursorMenu, idx4, 6);
                           if (idx3 == cursorCol && menuState != 0) {
                              cellData[26][idx3 + 65][12] = 1;
                           } else {
                              cellData[26][idx3 + 65][12] = 0;
                              short[] spriteCell = cellData[26][idx3 + 65];
                              sprites[spriteCell[7]].setText(text6);
                              if (Layer.lastTextWidth() > spriteCell[5]) {
                                 text6 = text6.substring(0, 4) + ".";
                              }
                           }

                           drawTextAligned(text6, 26, idx3 + 65, 0);
                        }

                        if (cursorMenu == 0 && !selected) {
                           paintElement(26, idx3 + 89, 0, 0);
                        }
                     }
                  } else {
                     int kind = 0;
                     String text8 = "";
                     if (cursorMenu == 4) {
                        kind = entryPrice(cursorMenu, idx4, 2);
                     }

                     int valueA = entryPrice(cursorMenu, idx4, 0);
                     int valueB;
                     if ((valueB = entryPrice(cursorMenu, idx4, 1)) > 0) {
                        String text7 = formatThousands(valueB);
                        paintElement(26, idx3 + 77, 0, 0);
                        drawTextAligned(text7, 26, idx3 + 57, 0);
                     } else {
                        if (cursorMenu == 4 && kind > 0 && iapEnabled) {
                           switch(itemAt(idx3 + cursorOffset)) {
                           case 0:
                              text8 = itemNames[0];
                              break;
                           case 1:
                              text8 = itemNames[1];
                              break;
                           case 2:
                              text8 = itemNames[2];
                              break;
                           case 3:
                              text8 = itemNames[3];
                              break;
                           case 4:
                              text8 = itemNames[4];
                              break;
                           case 5:
                              text8 = itemNames[5];
                              break;
                           case 6:
                              text8 = itemNames[6];
                              break;
                           case 7:
                              text8 = itemNames[7];
                              break;
                           default:
                              break;
                           }
                        } else {
                           text8 = formatThousands(valueA);
                           if (cursorMenu != 4 || itemKinds[idx3 + cursorOffset] != -1) {
                              paintElement(26, idx3 + 81, 0, 0);
                           }
                        }

                        // The comparison checks for the same string object, so only the empty
                        // literal set above skips drawing.
                        if (text8 != "") {
                           if (menuState != 0 && (menuState != 1 || idx3 == cursorCol)) {
                              cellData[26][idx3 + 61][12] = 1;
                           } else {
                              cellData[26][idx3 + 61][12] = 0;
                              short[] spriteCell = cellData[26][idx3 + 61];
                              sprites[spriteCell[7]].setText(text8);
                              if (Layer.lastTextWidth() > spriteCell[5]) {
                                 text8 = text8.substring(0, 4) + ".";
                              }
                           }

                           if (cursorMenu != 4 || itemKinds[idx3 + cursorOffset] != -1) {
                              drawTextAligned(text8, 26, idx3 + 61, 0);
                           }
                        }
                     }

                     if (cursorMenu == 4 && isSlotOnRow(cursorOffset + idx3)) {
                        paintElement(26, idx3 + 97, 0, 0);
                        drawStringId(26, idx3 + 101, 0);
                     }

                     if (!selected) {
                        String text9 = entryText(cursorMenu, idx4, 6);
                        if (iapEnabled && cursorMenu == 4) {
                           String text6 = "";
                           long coinValue = 0L;
                           switch(itemAt(idx3 + cursorOffset)) {
                           case 0:
                              coinValue = itemPrices[0];
                              break;
                           case 1:
                              coinValue = itemPrices[1];
                              break;
                           case 2:
                              coinValue = itemPrices[2];
                              break;
                           case 3:
                              coinValue = itemPrices[3];
                              break;
                           case 4:
                              coinValue = itemPrices[4];
                              break;
                           case 5:
                              coinValue = itemPrices[5];
                              break;
                           case 6:
                              coinValue = itemPrices[6];
                              break;
                           case 7:
                              coinValue = itemPrices[7];
                              break;
                           default:
                              break;
                           }

                           text9 = text6 + formatThousands((int)coinValue);
                        }

                        if (idx3 == cursorCol && menuState != 0) {
                           cellData[26][idx3 + 65][12] = 1;
                        } else {
                           cellData[26][idx3 + 65][12] = 0;
                           short[] spriteCell = cellData[26][idx3 + 65];
                           sprites[spriteCell[7]].setText(text9);
                           if (Layer.lastTextWidth() > spriteCell[5]) {
                              text9 = text9.substring(0, 4) + ".";
                           }
                        }

                        if (cursorMenu != 4 || itemKinds[idx3 + cursorOffset] != -1) {
                           drawTextAligned(text9, 26, idx3 + 65, 0);
                        }

                        if (cursorMenu == 3) {
                           int total = getTally(idx4);
                           drawTextAligned("X" + total, 26, idx3 + 69, 0);
                        }
                     }
                  }

                  if (selected) {
                     drawTextAligned(formatItemName(cursorMenu, cursorOffset + idx3), 26, idx3 + 73, 0);
                  }
               }
            }

            int slotTotal = categorySize(cursorMenu);
            int pageCount = slotTotal / 4 + (slotTotal % 4 == 0 ? 0 : 1);
            int currentPage = cursorOffset / 4 + 1;
            if (pageCount > 1) {
               for (int page = 0; page < pageCount; ++page) {
                  int dotOffset;
                  if (pageCount % 2 != 0) {
                     dotOffset = (-pageCount / 2 + page) * 20;
                  } else {
                     dotOffset = (-pageCount / 2 + page) * 20 + 10;
                  }

                  paintElement(26, page == currentPage - 1 ? 106 : 105, dotOffset, 0);
               }
            }
         } else if (menuState == 2) {
            lastKey = -1;
            // The detail view triggers run only on a full redraw. quitRequested limits the title,
            // image and description repaint to once, since it is cleared after drawing.
            if (redrawNeeded && quitRequested) {
               runTriggers(28);
            }

            if (redrawNeeded) {
               BaseCanvas.setColor(2500396);
               BaseCanvas.fillRect(getTableValue(28, 9, 2), getTableValue(28, 9, 3), getTableValue(28, 9, 5), getTableValue(28, 9, 6));
               drawText("" + getCollectedCoins(), 28, 9);
               BaseCanvas.setColor(2500396);
               BaseCanvas.fillRect(getTableValue(28, 8, 2), getTableValue(28, 8, 3), getTableValue(28, 8, 5), getTableValue(28, 8, 6));
               drawText("" + getCash(), 28, 8);
            }

            drawText(maxCount + " / " + 150, 28, 10);
            int category = cursorMenu;
            int slot = cursorOffset + cursorCol;
            if (category == 1) {
               slot += 12;
            }

            if (quitRequested) {
               drawElement(28, 11);
            }

            setTableValue(28, 13, 7, entryIcon(cursorMenu, slot));
            if (quitRequested) {
               paintElement(28, 13, 0, 0);
               drawText(entryText(category, slot, 6), 28, 14);
               String description = entryText(category, slot, 1);
               BaseCanvas.setColor(6650510);
               BaseCanvas.fillRect(getTableValue(28, 15, 2), getTableValue(28, 15, 3), getTableValue(28, 15, 5), getTableValue(28, 15, 6));
               quitRequested = false;
               drawText(description, 28, 15);
            }

            int count = upgradeSlotCount(category, slot);
            int premiumPrice = 0;
            int price = 0;
            int levelFrame = 0;

            // Each of up to 3 stats gets its label set before the count check. This keeps the text
            // width known even when the loop stops early.
            for (int stat = 0; stat < 3; ++stat) {
               short[] spriteCell = cellData[28][stat + 26];
               messageText = entryText(category, slot, stat + 2);
               sprites[spriteCell[7]].setText(messageText);
               if (stat >= count) {
                  break;
               }

               if (redrawNeeded) {
                  if (cursorSub == stat) {
                     paintElement(28, stat + 20, 0, 0);
                  } else {
                     paintElement(28, stat + 17, 0, 0);
                  }

                  paintElement(28, stat + 23, 0, 0);
                  if (category != 0 && category != 1) {
                     if (category == 2) {
                        // The level frame is shifted by one, so the upgrade level starts at frame
                        // 1. Frame 0 is used for categories 3 and 4.
                        levelFrame = vehicleLevel(slot, stat + 1) + 1;
                     }
                  } else {
                     levelFrame = itemLevel(slot, stat + 1) + 1;
                  }

                  paintSpriteSimple(BaseCanvas.graphics, 28, stat + 41, levelFrame, 4, false);
               }

               String statText = " : ";
               if (category != 0 && category != 1) {
                  if (category == 2) {
                     if (stat == 0) {
                        statText = statText + vehiclePrimaryLabel(slot, false);
                     } else if (stat == 1) {
                        statText = statText + vehicleSecondaryLabel(slot, false);
                     } else if (stat == 2) {
                        statText = statText + vehicleTertiaryLabel(slot, false);
                     }
                  }
               } else if (stat == 0) {
                  statText = statText + primaryLabel(slot, false);
               } else if (stat == 1) {
                  statText = statText + secondaryLabel(slot, false);
               } else if (stat == 2) {
                  statText = statText + tertiaryLabel(slot, false);
               }

               messageText = entryText(category, slot, stat + 2) + statText;
               if (redrawNeeded) {
                  drawText(messageText, 28, stat + 26);
               }

               // For the focused stat, the line gains "-> next value" when an upgrade is available
               // and is wrapped to the width of cell 16.
               if (cursorSub == stat) {
                  if (category != 0 && category != 1) {
                     if (category == 2 && canUpgradeVehicle(slot, stat)) {
                        if (stat == 0) {
                           messageText = messageText + " -> \\4" + vehiclePrimaryLabel(slot, true);
                        } else if (stat == 1) {
                           messageText = messageText + " -> \\4" + vehicleSecondaryLabel(slot, true);
                        } else if (stat == 2) {
                           messageText = messageText + " -> \\4" + vehicleTertiaryLabel(slot, true);
                        }
                     }
                  } else if (canUpgradeItem(slot, stat)) {
                     if (stat == 0) {
                        messageText = messageText + " -> \\4" + primaryLabel(slot, true);
                     } else if (stat == 1) {
                        messageText = messageText + " -> \\4" + secondaryLabel(slot, true);
                     } else if (stat == 2) {
                        messageText = messageText + " -> \\4" + tertiaryLabel(slot, true);
                     }
                  }

                  sprites[getTableValue(28, 16, 7)].wrapText(messageText, getTableValue(28, 16, 5));
                  BaseCanvas.setColor(6650510);
                  BaseCanvas.fillRect(getTableValue(28, 16, 2), getTableValue(28, 16, 3), getTableValue(28, 16, 5), getTableValue(28, 16, 6));
                  drawText(messageText, 28, 16);
               }

               if (redrawNeeded) {
                  boolean maxed = false;
                  if (category != 0 && category != 1) {
                     if (category == 2) {
                        if (!canUpgradeVehicle(slot, stat)) {
                           maxed = true;
                        } else {
                           premiumPrice = vehicleUpgradeCost(slot, stat, 1);
                           price = vehicleUpgradeCost(slot, stat, 0);
                        }
                     }
                  } else if (!canUpgradeItem(slot, stat)) {
                     maxed = true;
                  } else {
                     premiumPrice = itemUpgradeCost(slot, stat, 1);
                     price = itemUpgradeCost(slot, stat, 0);
                  }

                  if (maxed) {
                     drawText(messageText = "\\4" + getString(276), 28, stat + 38);
                  } else {
                     // A premium price, when above zero, is shown instead of the normal price.
                     if (premiumPrice > 0) {
                        drawElement(28, stat + 29);
                        drawText("" + premiumPrice, 28, stat + 35);
                     } else {
                        drawElement(28, stat + 32);
                        drawText("" + price, 28, stat + 35);
                     }

                     paintElement(28, stat + 44, 0, 0);
                  }
               }
            }

            // Clear the flag so the next tick draws only what changed.
            redrawNeeded = false;
         }

         if (isBattleMode()) {
            drawBattleHud();
         } else if (autoScroll && isEditMode() && canProceed()) {
            paintElement(26, 16, 148, 0);
         }

         if (exitPending) {
            drawPackDetails();
            return;
         }

         if (inGame) {
            if (eventCode == 285) {
               advanceFrame(30);
               runTriggers(30);
               String text1 = "";
               if (lostLife) {
                  text1 = getString(285);
               } else if (gameOverFlag) {
                  text1 = getString(286);
               }

               drawTextAligned(text1, 30, 2, 0);
               lastKey = -1;
               if (eventArg == 1) {
                  paintElement(30, 4, 0, 0);
                  paintElement(30, 5, 0, 0);
                  drawStringId(30, 8, 0);
                  drawStringId(30, 9, 0);
               } else {
                  paintElement(30, 6, 0, 0);
                  paintElement(30, 3, 0, 0);
                  drawStringId(30, 7, 0);
                  drawStringId(30, 10, 0);
               }
            } else if (eventCode == 3328) {
               advanceFrame(38);
               runTriggers(38);
               drawStringId(38, 2, 0);
               drawStringId(38, 3, 0);
            }
         } else {
            if (menuState == 1 && !isBattleMode()) {
               drawSelectButton();
            }

            if (transition != null && transition.isWaiting()) {
               transition.draw();
            }
         }

         // fireHeld forces one full repaint, then is cleared at the end of every draw.
         fireHeld = false;
      }
   }
















    private static boolean isWaveReady() {
        // Runs once: when introTimer reaches 7 and no map exists, it latches lowMemory and enters
        // the wave tutorial phase. The later return depends only on the latched flags.
        if (!fireHeld && introTimer == 7 && !pendingStop) {
            fireHeld = true;
            updateWavePhase();
            setPending(-1, -6, false);
            resetKeys();
        }

        return !pendingStop && fireHeld;
    }

    private static boolean isBuildPhase() {
        // Once sleeping is set it stays latched; before that it is recomputed from difficulty 0,
        // an empty index and state 22 on every call.
        if (!hasMap) {
            if (difficulty == 0 && indexCount() == 0 && state == 22) {
                hasMap = true;
            } else {
                hasMap = false;
            }
        }

        return !autoFire && hasMap;
    }

    private static boolean isPhaseActive() {
        return isWaveReady() || isBuildPhase();
    }

    private static void updateWavePhase() {
        // isWaveReady wins over isBuildPhase, so phase 0 takes precedence when both hold.
        if (isWaveReady()) {
            inputPhase = 0;
            inputState = 0;
        } else if (isBuildPhase()) {
            inputPhase = 2;
            inputState = 0;
        }

        loadTable(29, true, true);
    }

    private static void drawPhaseOverlay() {
        switch (inputPhase) {
            case 0:
                switch (inputState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (state == 31) {
                            renderElement(26, 14, 148, 0);
                            renderElement(26, 15, -148, 0);
                            if (inputState == 1) {
                                renderElement(26, 111, 0, 0);
                            }
                        }

                        if (inputState == 3 && state == 31) {
                            advanceFrame(28);
                            renderElement(28, 47, -148, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (inputState) {
                    case 0:
                        return;
                    case 1:
                    default:
                        return;
                    case 2:
                        if (state != 31) {
                            return;
                        }

                        renderElement(26, 14, 148, 0);
                        renderElement(26, 15, -148, 0);
                        // Always false at this point, since this case is inputState 2; the
                        // highlight at 190 is always drawn.
                        if (inputState != 2) {
                            return;
                        }

                        renderElement(26, 111, 0, 0);
                        return;
                    case 3:
                        renderElement(28, 48, -148, 0);
                        return;
                    case 4:
                        advanceFrame(28);
                        renderElement(28, 47, -148, 0);
                }
            default:
        }
    }

    private static void updateTutorialStep() {
        switch (inputPhase) {
            case 0:
                switch (inputState) {
                    case 0:
                        inputState = 1;
                        return;
                    case 1:
                        setShopMode(1);
                        setPending(-1, -1, false);
                        cursorCol = 0;
                        if (isPressed(16416)) {
                            buyOrSelectItem(cursorMenu, cursorOffset + cursorCol);
                            inputState = 2;
                            setPending(-1, -1, false);
                            // Any previous dialogue is reset and its layers released before a new
                            // one is created.
                            if (transition != null) {
                                transition.reset();
                                Dialogue.releaseLayers();
                                transition = null;
                            }

                            transition = new Dialogue();
                            transition.start(sprites[3], 411, 411, -1);
                            return;
                        }
                        break;
                    case 2:
                        resetKeys();
                        inputState = 3;
                        setPending(-1, -1, false);
                        return;
                    case 3:
                        if (isPressed(65536)) {
                            playSound(24);
                            if (transition != null && transition.isWaiting()) {
                                return;
                            }

                            // Leaves through the screen transition and goes to introTimer; this is
                            // blocked while the dialogue still waits for input.
                            nextScreen = introTimer;
                            exitTimer = 4;
                            setTransitionPhase(-1);
                            dirty = false;
                            elapsedTicks = 0L;
                        }
                }
                break;
            case 2:
                switch (inputState) {
                    case 0:
                        inputState = 1;
                        setPending(-1, -1, false);
                        return;
                    case 1:
                        advanceFrame(6);
                        if (isPressed(32768)) {
                            playSound(25);
                            setFront(31);
                            int tier = tierOf(0);
                            // The tier slot of byteBuffer gets the map index of entry 0.
                            // introTimer 22 is the screen the build tutorial exits to.
                            levelUnlocked[tier] = (byte) toMapIndex(0);
                            introTimer = 22;
                            inputState = 2;
                            return;
                        }
                        break;
                    case 2:
                        setShopMode(1);
                        setPending(-1, -1, false);
                        cursorCol = 0;
                        if (isPressed(16416)) {
                            playSound(25);
                            setShopMode(2);
                            cursorSub = 0;
                            setPending(-1, -1, false);
                            resetKeys();
                            if (transition != null) {
                                transition.reset();
                                Dialogue.releaseLayers();
                                transition = null;
                            }

                            transition = new Dialogue();
                            transition.start(sprites[3], 427, 427, -1);
                        }

                        if (transition != null && transition.isWaiting()) {
                            inputState = 3;
                            return;
                        }
                        break;
                    case 3:
                        if (isPressed(16416) || isPressed(8256)) {
                            if (transition != null && transition.isWaiting()) {
                                return;
                            }

                            buyUpgrade(cursorMenu, cursorOffset + cursorCol, cursorSub);
                            setPending(-1, -1, false);
                            resetKeys();
                            inputState = 4;
                            return;
                        }
                        break;
                    case 4:
                        if (isPressed(65536)) {
                            playSound(24);
                            nextScreen = introTimer;
                            exitTimer = 4;
                            setTransitionPhase(-1);
                            dirty = false;
                            elapsedTicks = 0L;
                            // hasMap is latched and saved only outside debug, which stops
                            // isWaveReady from firing again. In debug the phase stays at state 4.
                            if (!exitPending) {
                                pendingStop = true;
                                saveSection(8);
                                inputState = -1;
                            }

                            clearTable(29, false);
                        }
                }
        }

    }

    public static void enqueueUnit(int id, int count) {
        // Ignores negative ids, modes other than collect or target, and any call after the random
        // selection has run.
        if (id < 0 || !isTypeFourteen() && !isTypeSixteenToNineteen() || bossReady) {
            return;
        }

        // The queue is created lazily on first use, with room for 20 units; further units are
        // dropped once it is full.
        if (itemsA == null) {
            itemsA = new Actor[20];
            queueCount = 0;
            removedCount = 0;
            bossReady = false;
        }

        if (queueCount >= 20) {
            return;
        }

        Actor unit = searchSpriteById(id);
        if (unit != null) {
            boolean found = false;

            // Linear duplicate check, so the same actor is never queued twice.
            for (int k2 = 0; k2 < queueCount; ++k2) {
                if (itemsA[k2] == unit) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                itemsA[queueCount++] = unit;
            }
        }

        // Selection runs only when count is between 1 and the queue size; a count of 0 or above
        // queueCount just leaves the unit queued.
        if (count > 0 && count <= queueCount) {
            // Keep `count` randomly picked units, deactivate the rest
            Actor[] taken = new Actor[count];
            int takenCount = 0;

            while (takenCount < count) {
                // randomInt(0, queueCount) is used as an index here, so it must return values
                // below queueCount; queueCount drops by one each pass and never reaches zero
                // before count picks are made.
                int pick = BaseCanvas.randomRange(0, queueCount);
                taken[takenCount++] = itemsA[pick];
                itemsA[pick] = null;
                int write = 0;

                // Compaction keeps the original order of the remaining units; write ends at
                // queueCount - 1 because exactly one slot was nulled.
                for (int read = 0; read < queueCount; ++read) {
                    if (itemsA[read] != null) {
                        itemsA[write++] = itemsA[read];
                    }
                }
                --queueCount;
            }

            // Every unit left in the queue after the picks is deactivated and dropped, so only the
            // taken units stay in play.
            for (int idx = 0; idx < queueCount; ++idx) {
                itemsA[idx].markSpecialRemoved();
                itemsA[idx] = null;
            }
            queueCount = 0;

            // The taken units are activated and moved back to the front of itemsA, so queueCount
            // ends equal to count.
            for (int idx = 0; idx < takenCount; ++idx) {
                taken[idx].activate();
                itemsA[idx] = taken[idx];
                ++queueCount;
            }
            // Once set, bossReady makes every later enqueueUnit call return at once until
            // resetQueues clears it.
            bossReady = true;
        }
    }

    /**
     * Nulls the slot but does not compact it or lower queueCount; removedCount counts removals,
     * and isQueueEmpty compares it with queueCount.
     */
    public static void dequeueUnit(Actor unit) {
        if (unit == null || itemsA == null) {
            return;
        }
        int idx;
        for (idx = 0; idx < queueCount; ++idx) {
            if (itemsA[idx] == unit) {
                itemsA[idx] = null;
                ++removedCount;
                return;
            }
        }
    }

    public static boolean isQueueEmpty() {
        // True when as many units were removed as were queued; this is also true before anything
        // has been queued, when both are zero.
        return removedCount == queueCount;
    }

    /**
     * Whole seconds are amount / 1000, so an amount under 1000 adds ticks but no bonus. While
     * bonusDelay is non-negative the seconds pile up in queuedBonus; otherwise they start a new
     * pending bonus with a delay of 20.
     */
    public static void addElapsed(int amount) {
        elapsedTicks2 += amount;
        int seconds;
        if ((seconds = amount / 1000) > 0) {
            if (bossIndex >= 0) {
                queuedBonus += seconds;
            } else {
                pendingBonus = seconds;
                queuedBonus = 0;
                bossIndex = 20;
            }
        }
    }

    public static void setElapsed(int value) {
        if (isTypeTwenty() || isTypeTwentyOne() || isTypeTwentyFour()) {
            elapsedTicks2 = value;
        }
    }

    /**
     * Marks enemies as needing a check even when the id resolves to no sprite.
     */
    public static void registerEnemy(int id) {
        checkEnemies = true;
        selectActorAt(id);
        if (trackedEnemies == null) {
            trackedEnemies = new Actor[20];
            trackedEnemyCount = 0;
        }
        Actor enemy;
        if ((enemy = searchSpriteById(id)) == null) {
            return;
        }

        // Duplicate registrations are ignored, so applyEnemyRule runs once per enemy. The array
        // holds 20 entries; further enemies are dropped once it is full.
        for (int idx = 0; idx < trackedEnemyCount; ++idx) {
            if (enemy == trackedEnemies[idx]) {
                return;
            }
        }

        if (trackedEnemyCount >= 20) {
            return;
        }
        trackedEnemies[trackedEnemyCount++] = enemy;
        applyEnemyRule(enemy);
    }

    public static void applyEnemyRule(Actor enemy) {
        if (isTypeTwentySeven()) {
            // Only type 39 enemies that are tracked, active and have neither flag 64 nor flag 16
            // get attributes[1] raised by one and their level reset to match.
            if (enemy.type == 39 && isEnemyTracked(enemy) && enemy.canAct() && !enemy.hasFlags(64) && !enemy.hasFlags(16)) {
                enemy.attrs[1]++;
                enemy.setAnimFrame(enemy.attrs[1], -1);
            }

        }
    }

    public static void boostEnemy(Actor enemy) {
        if (isTypeTwentySeven()) {
            if (enemy.type == 39 && isEnemyTracked(enemy)) {
                enemy.setAnimFrame(enemy.attrs[1] + 1, 1);
            }

        }
    }

    public static boolean isEnemyTracked(Actor enemy) {
        if (trackedEnemies == null) {
            return false;
        } else {
            for (int idx = 0; idx < trackedEnemyCount; ++idx) {
                if (enemy == trackedEnemies[idx]) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns -1 before any enemy has been registered, which keeps alive below any total in
     * drawStatusLine row 8.
     */
    private static int countActiveDrones() {
        if (trackedEnemies == null) {
            return -1;
        } else {
            int count = 0;
            for (int idx = 0; idx < trackedEnemyCount; ++idx) {
                if (trackedEnemies[idx] != null && trackedEnemies[idx].type == 39 && trackedEnemies[idx].canAct() && !trackedEnemies[idx].isLocked() && !trackedEnemies[idx].hasFlags(64) && trackedEnemies[idx].attrs[6] <= 0) {
                    ++count;
                }
            }
            return count;
        }
    }

    private static int sumEnemyValues() {
        if (trackedEnemies == null) {
            return 0;
        } else {
            // As a side effect, activeEnemyCount is set to the number of live, visible, unflagged
            // type 39 enemies that were added into the sum.
            activeEnemyCount = 0;
            int sum = 0;

            for (int idx = 0; idx < trackedEnemyCount; ++idx) {
                if (trackedEnemies[idx] != null && !Actor.isGone(trackedEnemies[idx]) && trackedEnemies[idx].canAct() && !trackedEnemies[idx].isLocked() && !trackedEnemies[idx].hasFlags(64) && trackedEnemies[idx].type == 39) {
                    sum += trackedEnemies[idx].attrs[6];
                    ++activeEnemyCount;
                }
            }

            return sum;
        }
    }

    /**
     * Walks every enemy; dead ones are nulled out of trackedEnemies and cleared from from.selectedTower,
     * and live visible ones are pushed as candidates and compared by pixel distance.
     */
    public static Actor findNearestEnemy(Actor from) {
        if (!isTypeTwentySeven() && !isTypeTwentyOne() && !isTypeSixteenToNineteen()) {
            return null;
        } else {
            Actor nearest = null;
            int bestDist = Integer.MAX_VALUE;
            cellCountCheck(trackedEnemyCount);

            for (int i1 = 0; i1 < trackedEnemyCount; ++i1) {
                Actor cand;
                if ((cand = trackedEnemies[i1]) != null) {
                    if (!Actor.isGone(cand) && cand.canAct() && !cand.isLocked() && !cand.hasFlags(64)) {
                        pushItem((Object) cand);
                        int dist;
                        if ((dist = pixelDistance(cand.posX, cand.posY, from.posX, from.posY)) < bestDist) {
                            bestDist = dist;
                            nearest = cand;
                        }
                    } else if (Actor.isGone(cand)) {
                        if (from.target == cand) {
                            from.target = null;
                        }

                        trackedEnemies[i1] = null;
                    }
                }
            }

            // With about 50% odds, and only when candidates were pushed, a random pushed candidate
            // replaces the nearest one.
            if (BaseCanvas.randomRange(0, 101) < 50 && cachedObjectCount > 0) {
                nearest = (Actor) pickRandomItem();
            }
            return nearest;
        }
    }

    public static Actor resolveTargetFor(Actor unit) {
        if (unit == null) {
            return null;
        }

        // Only types 1 and 22 carry a target id (attributes 32 and 17). Other types, or an id of
        // -1, fall back to fallbackTarget.
        Actor target = unit.target;
        int targetId = -1;
        switch (unit.type) {
            case 1:
                targetId = unit.attrs[32];
                break;
            case 22:
                targetId = unit.attrs[17];
                break;
            default:
                break;
        }

        if (targetId != -1) {
            if (target == null) {
                target = findSpriteById(targetId);
            }

            if (target == null || Actor.isGone(target) || !target.canAct() || target.isLocked() || target.hasFlags(64)) {
                // Retargeting happens only when the old target is dead and a targeting mode is on;
                // the new id is written back so later calls reuse it. An inactive, hidden or
                // flag-64 target falls back instead.
                if (target != null && Actor.isGone(target) && (isTypeTwentySeven() || isTypeTwentyOne() || isTypeSixteenToNineteen())) {
                    if ((target = findNearestEnemy(unit)) != null) {
                        switch (unit.type) {
                            case 1:
                                unit.setParam(32, target.age);
                                break;
                            case 22:
                                unit.setParam(17, target.age);
                                break;
                            default:
                                break;
                        }
                    } else {
                        target = player;
                    }
                } else {
                    target = player;
                }
            }

            return target;
        }

        return player;
    }

    /**
     * Ignored while waves are disabled, outside wave mode, or for non-positive ticks.
     */
    public static void setNextWave(int ticks) {
        if (!Actor.debugOn) {
            return;
        }
        if (isTypeTwentyThree() && ticks > 0) {
            nextWaveTicks = ticks;
        }
    }

    public static void applyMessage(int id, int textId, int frames) {
        // Id 1027 sets up the tutorial animation and the level timer; any other id clears
        // tutorialDone, which changes how drawLabel renders.
        if (id == 1027) {
            tutorialDone = true;
            tutorialAnim = new Animation(sprites[16], 0, 0);
            tutorialAnim.setAnimation(31, 1);
            tutorialAnim.setPosition(88, 102);
            levelTimerEnabled = true;
            active2 = false;
        } else {
            tutorialDone = false;
        }

        if (id == 1024) {
            active2 = true;
            bossSpawned = true;
            playSound(19);
        }

        if (id >= 0) {
            popupText = BaseCanvas.getText(id);
        }

        if (textId >= 0) {
            // textId indexes MusicData.messageBoxX, so it must lie within that array.
            popupX = MusicData.messageBoxX[textId];
        }

        if (frames > 0) {
            messageFrames = frames;
        }

    }

    private static void drawStatusLine(Graphics graphics, String text, int spriteId, int row) {
        int width = 171;
        int height = 40;
        int yOffset = 24;
        int style = 0;
        Layer layer = sprites[3];
        if (spriteId >= 0) {
            layer = sprites[spriteId];
        }

        boolean centered = false;
        // Nothing is drawn while animCounter is positive.
        if (sideBarWidth > 0) {
            return;
        }

        switch (row) {
            case 0: {
                String prefix;
                // cachedLabelId stores which text id is held in cachedLabel, so the lookup and
                // concatenation run only when the row switches to a different label.
                if (cachedLabelId != 1069) {
                    cachedLabelId = 1069;
                    prefix = BaseCanvas.getText(1069);
                    messageText = prefix + ": ";
                }

                prefix = messageText;
                // Shows removed / queued. The first count uses the style 2 escape while units
                // remain, and the style 4 escape once all of them are removed.
                if (removedCount < queueCount) {
                    text = prefix + "\\2" + removedCount + "\\4" + " / " + queueCount;
                } else {
                    text = prefix + "\\4" + removedCount + " / " + queueCount;
                }
                break;
            }
            case 1: {
                String prefix;
                if (cachedLabelId != 1068) {
                    cachedLabelId = 1068;
                    prefix = BaseCanvas.getText(1068);
                    messageText = "\\0" + prefix + ": ";
                }

                prefix = messageText;
                int value = mapData[0];
                text = prefix + "\\4" + value;
                break;
            }
            case 2:
                width = 166;
                height = 128;
                layer = sprites[3];
                text = "\\4+ " + pendingBonus + " s\\0";
                BaseCanvas.setClip(0, 0, 176, 204);
                break;
            case 3:
                centered = true;
                // nextWaveTicks / 18 is shown as the countdown; for example, 90 ticks displays 5.
                text = "\\3Next Wave: " + nextWaveTicks / 18;
                break;
            case 4: {
                String prefix;
                width = 166;
                height = 134;
                int value = mapData[0];
                // Rows 1 and 4 share id 1068 but build different cached strings; alternating
                // between them rebuilds the cache every time, and a row that is drawn repeatedly
                // reuses its own string.
                if (cachedLabelId != 1068) {
                    cachedLabelId = 1068;
                    prefix = BaseCanvas.getText(1068);
                    messageText = "\\0" + prefix + ": " + " \\4";
                }

                prefix = messageText;
                text = prefix + value;
                break;
            }
            case 5:
                width = 88;
                if (isDialogOpen()) {
                    height = 102;
                } else {
                    height = 68;
                }

                yOffset = 3;
                centered = true;
                style = 1;
                break;
            case 7:
                width = 2;
                height = 184;
                yOffset = 36;
                centered = true;
                layer = sprites[5];
                text = "\\0Credits: \\3" + heldKeysNow;
                break;
            case 8: {
                String prefix;
                int total;
                int alive;
                if (cachedLabelId != 1070) {
                    cachedLabelId = 1070;
                    prefix = BaseCanvas.getText(1070);
                    messageText = prefix + ": ";
                }

                prefix = messageText;
                total = trackedEnemyCount;
                // alive is below total when some registered enemies are dead, hidden or no longer
                // count as drones; that case uses the style 2 escape.
                if ((alive = countActiveDrones()) < total) {
                    text = prefix + "\\2" + alive + "/\\4" + total;
                } else {
                    text = prefix + "\\4" + alive + " / " + total;
                }

                height = 37;
                yOffset = 24;
                break;
            }
            default:
                break;
        }

        drawLabel(graphics, text, layer, width, height, yOffset, centered, style);
    }

    public static void drawLabel(Graphics graphics, String text, Layer fontLayer, int x, int y, int alignX, boolean boxed, int style) {
        if (text != null && fontLayer != null) {
            // Difficulty 14 replaces any text with a fixed three-line hint centered at 88.
            if (difficulty == 14) {
                sprites[16].drawFrame(graphics, 87, 88, 102, 3);
                fontLayer.drawString(graphics, "Press a", 88, 90, 3);
                fontLayer.drawString(graphics, "directional key", 88, 102, 3);
                fontLayer.drawString(graphics, "twice to Roll.", 88, 114, 3);
                return;
            }

            short[] widths = fontLayer.wrapText(text, 103);
            int xOffset = 0;

            if (boxed) {
                int textWidth;
                int textHeight;
                // widths[0] is the wrapped line count. Multi-line text uses a fixed width of 97
                // and a height of line height times line count, while a single line is measured
                // exactly.
                if (widths[0] > 1) {
                    textWidth = 97;
                    textHeight = (fontLayer.getFontHeight() + fontLayer.getLineGap()) * widths[0];
                } else {
                    fontLayer.setText(text);
                    textWidth = Layer.lastTextWidth();
                    textHeight = Layer.getTextHeight();
                }

                int w;
                int drawX;
                int drawY;
                // The cases adjust the box origin for alignment: 3 centers it on x,y, 8/24 and 40
                // anchor it right, and 32/36/40 anchor it at the bottom. Each case pads the width
                // by 6.
                switch (alignX) {
                    case 3:
                        w = textWidth + 6;
                        textHeight += 2;
                        drawX = x - w / 2;
                        drawY = y - textHeight / 2;
                        break;
                    case 8:
                    case 24:
                        w = textWidth + 6;
                        drawX = x - w + 3;
                        drawY = y - 2;
                        break;
                    case 32:
                    case 36:
                        w = textWidth + 6;
                        textHeight += 4;
                        drawX = x - 3;
                        drawY = y - textHeight + 2;
                        break;
                    case 40:
                        w = textWidth + 6;
                        textHeight += 4;
                        drawX = x - w + 3;
                        drawY = y - textHeight + 2;
                        break;
                    default:
                        w = textWidth + 6;
                        drawX = x - 3;
                        drawY = y - 2;
                        break;
                }

                if (style == 1 && !tutorialDone) {
                    // Frame built from tiles 14..22 of the frame sprite sheet
                    int tw = sprites[16].getWidth(22);
                    int th = sprites[16].getHeight(22);
                    // Column count rounds up, so a box of width 100 with tiles 8 wide uses 13
                    // columns. Corner and right-edge tiles sit at cols * tw, just past the last
                    // fill column.
                    int cols = w % tw == 0 ? w / tw : w / tw + 1;
                    short rows = widths[0];
                    sprites[16].drawFrame(graphics, 14, drawX, drawY, 0);
                    sprites[16].drawFrame(graphics, 16, drawX + cols * tw, drawY, 0);

                    for (int c1 = 0; c1 < cols; ++c1) {
                        for (int r1 = 0; r1 < rows; ++r1) {
                            sprites[16].drawFrame(graphics, 22, drawX + c1 * tw, drawY + r1 * th, 0);
                            if (c1 == 0) {
                                sprites[16].drawFrame(graphics, 17, drawX + c1 * tw, drawY + r1 * th, 0);
                            }

                            if (c1 == cols - 1) {
                                sprites[16].drawFrame(graphics, 18, drawX + cols * tw, drawY + r1 * th, 0);
                            }

                            if (r1 == 0) {
                                sprites[16].drawFrame(graphics, 15, drawX + c1 * tw, drawY + r1 * th, 0);
                            }

                            if (r1 == rows - 1) {
                                sprites[16].drawFrame(graphics, 20, drawX + c1 * tw, drawY + rows * th, 0);
                            }
                        }
                    }

                    sprites[16].drawFrame(graphics, 19, drawX, drawY + rows * th, 0);
                    sprites[16].drawFrame(graphics, 21, drawX + cols * tw, drawY + rows * th, 0);
                    // Shifts the text right by half the tiling slack, so the tile-rounded frame
                    // keeps the text centered.
                    xOffset = (cols * tw - w + 4) / 2;
                } else if (tutorialDone && tutorialAnim != null) {
                    tutorialAnim.update();
                    tutorialAnim.paint(BaseCanvas.graphics);
                    fontLayer.setPalette(4);
                    fontLayer.drawString(graphics, text, 88, 102, 3);
                    if (levelComplete) {
                        // The sound plays once; levelComplete is cleared right after.
                        playSound(14);
                    }

                    levelComplete = false;
                }
            }

            fontLayer.setPalette(0);
            // While the tutorial is shown, the wrapped text draws only when messageFrames is -1,
            // because the animation branch has already drawn the text centered.
            if (!tutorialDone || messageFrames == -1) {
                fontLayer.drawWrapped(graphics, text, widths, x + xOffset, y, 0, widths[0], alignX);
            }
        }
    }

    /**
     * Clears both unit lists and all per-level counters and flags. The arrays are nulled so the
     * next enqueue or registration recreates them.
     */
    private static void resetQueues() {
        if (itemsA != null) {
            for (int i = 0; i < queueCount; ++i) {
                itemsA[i] = null;
            }

            itemsA = null;
            queueCount = 0;
            removedCount = 0;
            bossReady = false;
        }

        if (trackedEnemies != null) {
            for (int i = 0; i < trackedEnemyCount; ++i) {
                trackedEnemies[i] = null;
            }

            trackedEnemies = null;
            trackedEnemyCount = 0;
        }

        elapsedTicks2 = 0;
        frameCounter2 = 0;
        levelClock = 0;
        checkEnemies = false;
        spawnLimit = 0;
        attackCooldown = 0;
        bossSpawned = false;
        active2 = false;
        levelTimerEnabled = false;
    }

    public static void setSpawnLimit(int limit) {
        if (isTypeTwentySeven() || isTypeTwentyOne() || isTypeSixteenToNineteen()) {
            spawnLimit = limit;
        }
    }

    public static boolean shouldSpawn() {
        if (isTypeTwentySeven()) {
            // In slot mode, spawning needs about 50% odds and attackCooldown below spawnLimit. A
            // spawnLimit of 0 therefore blocks all spawns.
            return BaseCanvas.randomRange(0, 101) < 50 && attackCooldown < spawnLimit;
        } else {
            return false;
        }
    }

    public static int getCurrentStat() {
        int stat = 0;

        if (musicEnabled) {
            // currentChapter indexes both key tables, so it must be valid for whichever one
            // musicEnabled selects.
            stat = Actor.dirOffsetsA[currentChapter];
        } else {
            stat = Actor.altSpriteIds[currentChapter];
        }

        return stat;
    }


    public static void triggerAction(Actor unit) {
        performAction(unit, true);
    }




    public static void performAction(Actor actor, boolean withCoins) {
        // Kind 39 only adds a flat 8000 score: no coins, no reward tally, no cooldown change.
        if (actor.type == 39) {
            Actor.addScore(8000);
            return;
        }
        int base = getCurrentStat();
        int bonus = 0;
        int reward = Actor.lookupValue(actor, base, 3);
        int coins = Actor.lookupValue(actor, base, 2);
        // Coins are still computed and then zeroed, so callers passing false get score and tally
        // but no coins.
        if (!withCoins) {
            coins = 0;
        }
        switch (actor.type) {
            case 1:
                if (actor.isElite())
                    bonus = 1000;
                else if (actor.isArmored())
                    bonus = 1000;
                else if (actor.isBoss()) {
                    reward = 0;
                    coins = 0;
                    bonus = 10000;
                } else if (actor.isSummoned())
                    bonus = 1000;
                else
                    bonus = 1000;
                break;

            case 22:
                bonus = 3000;
                break;
        }
        // [0] counts handled actors, [1] sums their rewards
        mapRowIndex[0]++;
        mapRowIndex[1] += reward;
        // Bonus goes through Actor.addScore and is separate from reward; reward only feeds the
        // running total in mapRowIndex[1].
        Actor.addScore(bonus);
        if (player.hasSpeedBoostFlag())
            coins <<= 1;
        addCoins(coins);
        // Only kills credited to the player in the three stages lower the cooldown, and it is
        // clamped so it never goes below 0.
        if ((isNeutralType() || isTypeThreeOrFour() || isTypeFive()) && actor.target == player && --attackCooldown < 0)
            attackCooldown = 0;
    }

    private static void paintDamagePopups(Graphics g) {
        if (player == null || popupCount == 0)
            return;
        player.selectFrame(0);
        int baseX = Actor.toScreenX(Actor.unpackX(player.packedPos));
        int baseY = Actor.toScreenY(Actor.unpackY(player.packedPos));
        for (int index = 0; index < popupCount; index++) {
            // Offset 0 past the first entry marks a popup that has not started rising, so it is
            // not drawn over the one below.
            if (index > 0 && popupOffsets[index] == 0)
                continue;
            int x = baseX - 20;
            int y = baseY - popupOffsets[index];
            // Clipped to the play area so popups never draw over the top 36 rows.
            BaseCanvas.setClip(0, 36, 176, 168);
            String text = String.valueOf(formatValue(itemIndex[index]));
            Layer font = sprites[4];
            int style = font.getColor();
            // The shared font's style is saved and restored so other users of sprites[4] keep
            // their style.
            font.setPalette(2);
            font.drawString(g, "+" + text, x, y, 5);
            font.setPalette(style);
        }

    }

    private static void updateBattleState() {
        if (!active)
            return;
        // A pending bonus becomes a popup at most once every 8 frames; popupTimer keeps counting
        // down below 0 while nothing is pending.
        if (--popupTimer < 0 && pendingBonus2 > 0) {
            int bonus = pendingBonus2;
            if (popupCount >= 30) {
                // list is full: drop the oldest popup
                for (int index = 0; index < 30; index++) {
                    popupOffsets[index] = popupOffsets[index + 1];
                    itemIndex[index] = itemIndex[index + 1];
                }

                popupOffsets[29] = 0;
                itemIndex[29] = bonus;
            } else {
                popupOffsets[popupCount] = 0;
                itemIndex[popupCount] = bonus;
                popupCount++;
            }
            pendingBonus2 = 0;
            popupTimer = 8;
        }
        int expired = 0;
        // A popup starts rising only after the one before it has risen 15 pixels, so popups form a
        // staggered column 3 pixels per frame apart.
        for (int index = 0; index < popupCount && (index <= 0 || popupOffsets[index - 1] >= 15); index++) {
            popupOffsets[index] += 3;
            // Expired popups are assumed to be at the front: the oldest rise first, so only a
            // leading run passes 40.
            if (popupOffsets[index] > 40)
                expired++;
        }

        // Survivors move down by the expired count, keeping the oldest popup at index 0.
        for (int index = 0; index < popupCount && index < popupCount - expired; index++) {
            popupOffsets[index] = popupOffsets[expired + index];
            itemIndex[index] = itemIndex[expired + index];
        }

        popupCount -= expired;
        if ((isNeutralType() || isTypeThreeOrFour() || isTypeFive()) && checkEnemies) {
            boolean allDefeated = true;
            // A null enemy list or empty slots count as defeated, so a stage with no enemies
            // resets immediately.
            if (trackedEnemies != null) {
                for (int index = 0; index < trackedEnemyCount; index++)
                    if (trackedEnemies[index] != null && !Actor.isGone(trackedEnemies[index])) {
                        allDefeated = false;
                        break;
                    }

            }
            if (allDefeated)
                endLevel();
        }
        if (!isTypeSix() && !isTypeSeven() && currentLevelType != 10 && !isTypeEleven() && !isTypeTwelve() && !isTypeEight()) {
            if (!isTypeFourteen() && currentLevelType != 22 && !isTypeSixteenToNineteen()) {
                if (isOddDifficulty() && isTypeTwenty()) {
                    if (bossReady && isQueueEmpty() && selectedSlot == null && !bossSpawned) {
                        playSound(19);
                        bossSpawned = true;
                        applyMessage(1024, 0, 32);
                    }
                } else
                if (currentLevelType == 26 && player != null && --frameTicks <= 0 && BaseCanvas.frameCounter % 8 == 0) {
                    if (!invincible)
                        player.attrs[4] -= 10;
                    if (player.attrs[4] <= 0)
                        player.setAction(71);
                }
            } else
                elapsedTicks2 += BaseCanvas.frameTime;
        } else
        if (Actor.leader != null && Actor.leader.state == 2)
            elapsedTicks2 += BaseCanvas.frameTime;
        frameCounter2++;
        boolean timeUp = false;
        // levelClock only accumulates while the level timer runs and no transition is shown;
        // 120000 ms is two minutes.
        if (!active2 && levelTimerEnabled && !dialogRunning && transition == null && (levelClock += BaseCanvas.frameTime) >= 120000)
            timeUp = true;
        if (timeUp && difficulty == 1 && (isTypeTwenty() || isTypeTwentyOne() || isTypeSixteenToNineteen()))
            endLevel();
    }

    /**
     * Returns the last matching unit when ids repeat; null if none.
     */
    public static Actor findUnitById(int id) {
        Actor found = null;
        for (int index = 0; index < unitSlots; index++) {
            Actor unit;
            if ((unit = itemsB[index]) != null && unit.age == id)
                found = unit;
        }

        return found;
    }

    /**
     * Only the first slot holding this exact object is cleared; the slot becomes free for
     * trySpawnUnit.
     */
    public static void removeUnit(Actor unit) {
        if (unit == null)
            return;
        for (int index = 0; index < unitSlots; index++)
            if (itemsB[index] == unit) {
                itemsB[index] = null;
                return;
            }

    }

    private static void trySpawnUnit() {
        boolean spawn = false;
        if (difficulty == 2 && isTypeTwelve()) {
            // On difficulty 2 in the shop a spawn is guaranteed every 960 frames; elsewhere every
            // 480 frames with a 10 in 101 chance, values 0 to 9.
            if (frameCounter2 != 0 && frameCounter2 % 960 == 0)
                spawn = true;
        } else
        if (frameCounter2 != 0 && frameCounter2 % 480 == 0 && BaseCanvas.randomRange(0, 101) < 10)
            spawn = true;
        if (!spawn)
            return;
        // pick the last reachable spawn point of kind 4
        Position point = null;
        for (int index = 0; index < Actor.nodeCount; index++) {
            Position candidate;
            // Later spawn points override earlier ones, so the highest reachable index wins.
            if ((candidate = Actor.entities[index]) != null && candidate.kind == 4 && player.stepToward(player.posX, player.posY, candidate.pixelX, candidate.pixelY))
                point = candidate;
        }

        if (point == null)
            return;
        Actor source = findUnitById(point.hitCount);
        if (source == null)
            return;
        Actor spawned;
        if ((spawned = Actor.createUnit(0, 0, 4)) == null)
            return;
        spawned.age = Actor.generateId();
        spawned.setFlags(52);
        spawned.setDepth(source.depth);
        if (source.isGrounded())
            spawned.setFlags(512);
        spawned.setParam(19, source.attrs[19]);
        spawned.setParam(17, point.tag);
        spawned.setParam(15, source.attrs[15]);
        int baseValue;
        if (musicEnabled)
            baseValue = Actor.altSpriteIds[currentChapter];
        else
            baseValue = Actor.dirOffsetsA[currentChapter];
        spawned.setParam(2, Actor.lookupValue(spawned, baseValue, 0));
        // Current value starts equal to the maximum just set in stat 2.
        spawned.setParam(4, spawned.attrs[2]);
        spawned.setParam(1, source.attrs[1]);
        spawned.posX = point.pixelX;
        spawned.posY = point.pixelY;
        spawned.setParam(6, point.counter);
        spawned.activate();
        Actor unit;
        if ((unit = spawned) != null) {
            // With no free slot the unit stays active but is not tracked in itemsB.
            for (int index = 0; index < unitSlots; index++) {
                if (itemsB[index] != null)
                    continue;
                itemsB[index] = unit;
                break;
            }

        }
    }

    private static void initSlot(int slot) {
        // Slots past the end of initData are ignored instead of throwing.
        if (slot > initData.length - 1)
            return;
        Layer.reset(slot);
        Layer.setValue(slot, initData[slot]);
    }

    private static void applyTextStyle(Layer layer, int style) {
        // The style is bounded by initData's length, not by anything in the layer.
        if (style > initData.length - 1)
            return;
        layer.applyStyle(style);
    }



    // event: 0 enter, 1 update, 2 paint, 3 leave
    private static void handleStateEvent(int event) {
        // A state's enter, update and paint are all dispatched through this switch. Any exception
        // thrown inside a handler is swallowed, so a failed resource load leaves the state half
        // initialised instead of ending the game.
        try {
            switch (state) {
                // State 1 is boot. It allocates the sprite tables and reads the JAD flags, then
                // moves to state 2 on its first update.
                case 1:
                    if (event == 0) {
                        BaseCanvas.setResourcePath("/1");
                        BaseCanvas.setEncoding("UTF-8");
                        sprites = new Layer[20];
                        cellData = new short[39][][];
                        spriteModules = new short[39][][];
                        mapVersions = new int[39];
                        // All 39 entries start with no frames or modules and point at the last
                        // slot. A later load has to fill an entry before it is used.
                        for (int index = 0; index < 39; index++) {
                            cellData[index] = null;
                            spriteModules[index] = null;
                            mapVersions[index] = BaseCanvas.slotCount - 1;
                        }
                        loadTable(4, true, true);
                        anyChecked = false;
                        hintsEnabled = false;
                        paused = false;
                        // A missing IAP-EnableIAP property makes getAppProperty return null, and
                        // the resulting exception is caught here. A missing or unreadable property
                        // therefore counts as disabled.
                        try {
                            iapEnabled = BaseCanvas.midlet.getAppProperty("IAP-EnableIAP").equals("1");
                        } catch (Exception ignored) {
                            iapEnabled = false;
                        }
                        // The blood flag works the other way round. Only an explicit "0" turns it
                        // off, and a missing property leaves it on.
                        try {
                            bloodEnabled = !BaseCanvas.midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception ignored) {
                            bloodEnabled = true;
                        }
                    }
                    if (event == 1) {
                        enterMenuState(2);
                    }
                    // Events 4 and 5 arrive as resume and suspend. They only flip the pause flag.
                    if (event == 4) {
                        paused = false;
                    }
                    if (event == 5) {
                        paused = true;
                    }
                    break;
                case 2:
                    // The logo is drawn straight into the back buffer on entry. This means it is
                    // on screen before the first paint event arrives.
                    if (event == 0) {
                        logoImage = Image.createImage("/logo.png");
                        BaseCanvas.graphics.setColor(0);
                        BaseCanvas.graphics.fillRect(0, 0, 176, 204);
                        BaseCanvas.graphics.drawImage(logoImage, (176 - TableSource.logoWidth) / 2, (204 - TableSource.logoHeight) / 2, 0);
                    }
                    if (event == 1) {
                        // Purchase data is read only once, and only when IAP is enabled. The pack
                        // is closed again straight after its value is read.
                        if (!pendingExit && iapEnabled) {
                            BaseCanvas.loadPack("/" + BaseCanvas.getTextPack(), 4);
                            applyPurchaseData(BaseCanvas.readValue());
                            BaseCanvas.closePack(4);
                            loadPurchases(0);
                        }
                        // The locale packs and fonts load only after the logo has been shown for
                        // at least one frame. fontsLoaded keeps them from loading a second time.
                        if (stateTime > 0 && !loaded) {
                            String path;
                            BaseCanvas.loadPack(path = "/" + BaseCanvas.getTextPack(), 0);
                            BaseCanvas.loadPack(path, 3);
                            BaseCanvas.loadPack(path, 2);
                            BaseCanvas.loadPack(path, 1);
                            BaseCanvas.loadResource("/2");
                            sprites[3] = loadLayer(1, false, false);
                            // Slots 3, 4 and 5 share one Sprite object, so setting the palette on
                            // any one of them recolours all three.
                            sprites[4] = sprites[3];
                            sprites[5] = sprites[3];
                            short[] palette = (short[]) BaseCanvas.readSection(4);
                            sprites[4].setColors(palette);
                            sprites[3].setColors(palette);
                            sprites[5].setColors(palette);
                            applyTextStyle(sprites[3], 0);
                            BaseCanvas.flushLoad();
                            // Because of the allocation in state 1 this check never fires. It only
                            // guards against state 2 being entered first.
                            if (sprites == null) {
                                sprites = new Layer[20];
                            }
                            currentScreen = 1;
                            BaseCanvas.loadResource("/5");
                            sprites[16] = loadLayer(3, false, false);
                            sprites[6] = loadLayer(2, false, false);
                            BaseCanvas.flushLoad();
                            applyTextStyle(sprites[16], 0);
                            applyTextStyle(sprites[6], 0);
                            if (dynamicSprites == null) {
                                dynamicSprites = new Layer[17];
                            }
                            BaseCanvas.loadResource("/6");
                            dynamicSprites[3] = loadLayer(3, false, false);
                            dynamicSprites[6] = loadLayer(6, false, false);
                            BaseCanvas.flushLoad();
                            applyTextStyle(dynamicSprites[3], 0);
                            applyTextStyle(dynamicSprites[6], 0);
                            loaded = true;
                        }
                        // On the first update with a non-zero stateTime, the game requests state 4
                        // with transition type 3. This happens right after the fonts have loaded
                        // in the same update.
                        if (stateTime > 0) {
                            nextScreen = 3;
                            nextState = 0;
                            enterMenuState(4);
                        }
                    }
                    if (event == 2) {
                        BaseCanvas.graphics.setColor(0);
                        BaseCanvas.graphics.fillRect(0, 0, 176, 204);
                        BaseCanvas.graphics.drawImage(logoImage, (176 - TableSource.logoWidth) / 2, (204 - TableSource.logoHeight) / 2, 0);
                    }
                    if (event == 3) {
                        logoImage = null;
                        difficulty = 0;
                        volume = 1;
                        initAfterLogo();
                        // The operator link setting is read only when a game is in progress. If
                        // the URL-OPERATOR property is missing, the comparison throws, and the
                        // exception is caught by the outer handler.
                        if (active) {
                            if (BaseCanvas.midlet.getAppProperty("URL-OPERATOR").equals("0")) {
                                operatorLinkEnabled = false;
                                // This break leaves the whole switch, not just the if. Nothing
                                // follows it in this case, so the effect is the same.
                                break;
                            }
                            operatorLinkEnabled = true;
                        }
                    }
                    break;
                case 3:
                    pressKeyScreen(event);
                    break;
                case 4:
                    runTitlePhase(event);
                    break;
                case 7:
                    worldMapScreen(event);
                    break;
                case 8:
                    runPhase(event);
                    break;
                case 9:
                    runMenuPhase(event);
                    break;
                case 11:
                    optionsScreen(event);
                    break;
                case 13:
                    mainMenuScreen(event);
                    break;
                case 16:
                    runLevelPhase(event);
                    break;
                case 18:
                    // State 18 is the in-game state. On entry the checkpoint is cleared unless
                    // continue mode is active, and the start countdown is set to 30 frames.
                    if (event == 0) {
                        pendingStop = true;
                        bossSpawned = true;
                        saveOnEnter = true;
                        if (!active2) {
                            messageFrames = -1;
                        }
                        setTransitionPhase(0);
                        forcedRedrawFrames = 30;
                        if (player != null) {
                            player.resetFromMenu();
                        }
                        setPending(-1, -2, false);
                        nextState = 3;
                        bannerTimer = 6;
                        levelWon = false;
                    }
                    if (event == 1) {
                        // The queued sound plays exactly once, on the frame the countdown reaches
                        // 1. The flag stops it from repeating.
                        if (--forcedRedrawFrames == 1 && resetPending) {
                            playMusic(fadeTimer);
                            resetPending = false;
                        }
                        // In continue mode, a pause key press or an interruption jumps straight to
                        // state 13 before any world update runs.
                        if (active2 && (isPressed(32768) || buyRequested && !paused)) {
                            paused = true;
                            enterMenuState(13);
                            break;
                        }
                        // The labelled block lets the dialog trigger skip this frame's world
                        // update after it fires, while the pause and potion checks below still
                        // run.
                        update: {
                            if (transition != null) {
                                transition.update();
                                // A confirm press while an enabled and ready trigger is attached
                                // fires the trigger. It also closes the dialog and skips the rest
                                // of the update.
                                if (isPressed(65536) && currentDialog != null && currentDialog.active && currentDialog.paused) {
                                    resetKeys();
                                    playSound(25);
                                    currentDialog.resume();
                                    currentDialog.flipped = true;
                                    transition.stop();
                                    transition = null;
                                    break update;
                                }
                                if (!transition.isActive()) {
                                    transition = null;
                                    bannerTimer = 6;
                                }
                            }
                            if (freeCamera) {
                                // Free camera: scroll the view and drag the player along
                                if (isHeld(1028)) {
                                    cameraTargetY -= 14;
                                    if (player != null) {
                                        player.posY -= 3584;
                                    }
                                } else if (isHeld(2304)) {
                                    cameraTargetY += 14;
                                    if (player != null) {
                                        player.posY += 3584;
                                    }
                                } else if (isHeld(4112)) {
                                    cameraTargetX -= 14;
                                    if (player != null) {
                                        player.posX -= 3584;
                                    }
                                } else if (isHeld(8256)) {
                                    cameraTargetX += 14;
                                    if (player != null) {
                                        player.posX += 3584;
                                    }
                                }
                                if (player != null) {
                                    // The player is kept inside the visible area of 176 by 204
                                    // pixels, converted to fixed point with << 8.
                                    player.posX = clamp(player.posX, cameraTargetX << 8, cameraTargetX + 176 << 8);
                                    player.posY = clamp(player.posY, cameraTargetY << 8, cameraTargetY + 204 << 8);
                                }
                                // autoScroll is zeroed while the world updates in free camera
                                // mode, so the view does not drift. The saved value is restored
                                // afterwards.
                                int savedScroll = cameraOffsetY;
                                cameraOffsetY = 0;
                                updateCamera();
                                renderSprites();
                                cameraOffsetY = savedScroll;
                            } else {
                                // spawnTimer counts down one step per frame. spawnWave is expected
                                // to reset it, or a wave would spawn every frame.
                                if (--spawnTimer <= 0) {
                                    trySpawnUnit();
                                }
                                updateCamera();
                                // The player's parts update in the order 1, 0, 2.
                                if (player != null && player.needsUpdate()) {
                                    player.updatePart(1);
                                    player.updatePart(0);
                                    player.updatePart(2);
                                    player.updateCurrentCell();
                                }
                                renderSprites();
                                collectSprites();
                                updateBattleState();
                                refreshHud();
                                // Fade direction 1 fades in and ends by clearing the direction.
                                // Direction 2 ramps up to fadeMax and direction 3 ramps down to 0,
                                // and both then hold their value.
                                switch (timerMode) {
                                    case 1:
                                        if (--fadeLevel <= 0) {
                                            bannerTimer = 6;
                                            fadeLevel = 0;
                                            timerMode = 0;
                                        }
                                        break;
                                    case 2:
                                        if (++fadeLevel >= powerMax) {
                                            fadeLevel = powerMax;
                                        }
                                        break;
                                    case 3:
                                        if (--fadeLevel <= 0) {
                                            fadeLevel = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // This runs even when the dialog trigger skipped the update, so a pause
                        // press is never lost.
                        if (isPressed(32768) || buyRequested && !paused) {
                            playSound(25);
                            paused = true;
                            enterMenuState(13);
                        }
                        // Use a potion once health has dropped to half or less
                        if (isPressed(65536) && player != null && player.attrs[4] > 0 && player.attrs[4] <= player.attrs[3] / 2 && !isPlayerBusy()
                                && !isScripted() && !isLocked()) {
                            // One potion costs 1 required coin and restores full health. The
                            // result is saved right away.
                            if (medkitCount >= 1) {
                                addCash(-1);
                                player.attrs[4] = player.attrs[3];
                                player.attachEffect(createMarker(player.posX, player.posY, 3, 3));
                                redrawButtons = true;
                                saveSection(5);
                                playSound(19);
                            } else {
                                playSound(24);
                            }
                        }
                    }
                    // Painting is skipped while the cheat menu covers the screen.
                    if (event == 2 && !cheatMenuOpen) {
                        renderFrame();
                    }
                    if (event == 4) {
                        paused = false;
                    }
                    if (event == 5) {
                        paused = true;
                    }
                    break;
                case 19:
                    textScreen(event);
                    break;
                case 20:
                    levelEndScreen(event);
                    break;
                case 22:
                    resultsScreen(event);
                    break;
                case 26:
                    runQuitPhase(event);
                    break;
                case 28:
                    textScreen(event);
                    break;
                case 31:
                    onStateChanged(event);
                    break;
                case 35:
                    handleEvent(event);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {}
        // For the listed states, each paint event uses up one of the frames left in the repaint
        // budget. tick() refills that budget when a key is pressed.
        if (event == 2 && (state != 2 && state != 9 && state != 11 && state != 16 && state != 8 && state != 31 && state != 13
                && state != 26 && state != 15 && state != 17 && state != 4 && state != 7 ? 0 : 1) != 0 && repaintFrames > 0) {
            repaintFrames--;
        }
    }

    /**
     * The palette is registered before the worker thread starts, so that background loading sees
     * the colours already set. paletteColors must be assigned before the constructor runs.
     */
    GameScreen(Object first, Object second) {
        super(first, second);
        state = 1;
        currentState = -1;
        lastDir = -1;
        stateChangePending = false;
        stateInitPending = true;
        stateFrames = 0;
        stateTime = 0;
        // animTime starts at -2000, which delays time-based animation by about two seconds of
        // frame time.
        animTime = -2000;
        int length;
        Layer.initPalettes(length = initData.length);
        for (int index = 0; index < length; index++) {
            Layer.setValue(index, initData[index]);
        }
        worker = new PlaybackThread();
        new Thread(worker).start();
    }

    private static String getAppVersion() {
        String appProperty;
        // If the MIDlet-Version attribute is missing, "0.0.0" is returned instead of null.
        if ((appProperty = BaseCanvas.midlet.getAppProperty("MIDlet-Version")) == null) {
            appProperty = "0.0.0";
        }
        return appProperty;
    }

    final void render() {
        try {
            // While a popup is open, the screen behind it is redrawn only when a redraw is
            // requested or after an interruption.
            if (inGame) {
                if (dirty || buyRequested) {
                    handleStateEvent(2);
                    // The pending values are saved and then set to -1, -6 for drawing the popup.
                    // They are restored afterwards so the state keeps its own values.
                    int second = lastCursorY;
                    int first = lastFocused;
                    boolean flag = hasSavedState;
                    if (confirmId == 1) {
                        setPending(-1, -6, true);
                    } else {
                        setPending(-1, -6, true);
                        renderElement(4, 0, 0, 0);
                    }
                    handleInput();
                    setPending(first, second, flag);
                    dirty = true;
                }
            } else {
                handleStateEvent(2);
                handleInput();
                dirty = true;
            }
            Graphics graphics = BaseCanvas.graphics;
            if (sprites != null) {
                Layer font = sprites[3];
                if (cheatUnlocked && !cheatMenuOpen) {
                    graphics.drawString("* open cheat", 88, 0, 17);
                }
                if (cheatMenuOpen) {
                    BaseCanvas.setColor(0);
                    BaseCanvas.fillRect(0, 0, 176, 204);
                    // Visible rows are capped by the length of the label list. cheatScroll plus
                    // row indexes the labels.
                    int rows = cheatLabels.length < cheatVisibleRows ? cheatLabels.length : cheatVisibleRows;
                    if (font != null) {
                        for (int row = 0; row < rows; row++) {
                            font.setPalette(0);
                            if (row == cheatCursor) {
                                font.setPalette(4);
                            }
                            // Items that only work in game are greyed out with palette 2 outside
                            // state 18. This overrides the highlight used for the cursor row.
                            if (cheatInGameOnly[cheatScroll + row] && state != 18) {
                                font.setPalette(2);
                            }
                            font.drawString(graphics, cheatLabels[row + cheatScroll], 10, 20 + row * 20, 20);
                            if (cheatToggleable[cheatScroll + row]) {
                                // Bit n of cheatFlags holds the toggle for item n, which limits
                                // this to 32 items.
                                if ((cheatFlags & 1 << cheatScroll + row) != 0) {
                                    font.drawString(graphics, "YES", 190, 20 + row * 20, 20);
                                } else {
                                    font.drawString(graphics, "NO", 190, 20 + row * 20, 20);
                                }
                            }
                        }
                        font.setPalette(0);
                        font.drawString(graphics, "BACK", 174, 202, 40);
                    }
                    // The arrows are shown only when there are items above or below the visible
                    // window.
                    if (cheatScroll + cheatVisibleRows - 1 < cheatLabels.length - 1) {
                        graphics.setColor(16777215);
                        BaseCanvas.drawArrow(graphics, 199, 184, 184);
                    }
                    if (cheatScroll != 0) {
                        graphics.setColor(16777215);
                        BaseCanvas.drawArrow(graphics, 5, 20, 20);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (showFps) {
            fpsFrameCount++;
            long currentTimeMillis;
            // FPS is recomputed about once a second. For example, 25 frames over 1000 ms gives
            // 1000 * 25 / 1000 = 25.
            if ((currentTimeMillis = System.currentTimeMillis()) - fpsTimestamp > 1000L) {
                fps = 1000 * fpsFrameCount / (int) (currentTimeMillis - fpsTimestamp);
                fpsFrameCount = 0;
                fpsTimestamp = currentTimeMillis;
            }
            BaseCanvas.setClip(0, 0, 176, 204);
            BaseCanvas.graphics.setColor(16711935);
            BaseCanvas.graphics.drawString("FPS = " + fps, 5, 150, 20);
        }
    }

    public final void tick() {
        tickCount++;
        frameDelta = BaseCanvas.frameTime;
        // A key press after a state has booted refills the repaint budget to 3 frames, or 10 in
        // state 7. While a dialog is open the full repaint flag is left alone.
        if (repaintFrames <= 3 && state > 1 && firstPressedKey() != -1 || BaseCanvas.ready) {
            if (transition == null) {
                redraw = true;
            }
            repaintFrames = 3;
            if (state == 7) {
                repaintFrames = 10;
            }
        }
        // The state switch happens in a fixed order. The leave event goes to the old state, the
        // state value changes, and then the enter event runs in the same tick with the frame and
        // time counters reset.
        if (stateChangePending) {
            handleStateEvent(3);
            stateChangePending = false;
            stateInitPending = true;
            currentState = state;
            state = lastDir;
            lastDir = -1;
        }
        if (stateInitPending) {
            stateInitPending = false;
            stateFrames = 0;
            stateTime = 0;
            handleStateEvent(0);
        }
        // After an interruption the key state is cleared, so keys held across the interruption do
        // not fire.
        if (buyRequested) {
            resetKeys();
        }
        if (keysPressed != 0) {
            lastKeys = keysPressed;
            framesSinceKey = 0;
            // Reset the hold timer of every key pressed this frame
            int pressed = keysPressed;
            int keyIndex = 0;
            while (pressed != 0) {
                if (pressed % 2 == 1) {
                    keyTimers[keyIndex] = 0;
                }
                pressed >>= 1;
                keyIndex++;
            }
        }
        for (int keyIndex = 0; keyIndex < 20; keyIndex++) {
            keyTimers[keyIndex]++;
        }
        framesSinceKey++;
        // holdFrames becomes -1 when the set of held keys changes. The following increment puts it
        // at 0 on the first frame of a new hold.
        if (keysTapped != heldKeysNow) {
            fadeTicks = -1;
        }
        if (keysTapped != 0) {
            fadeTicks++;
        }
        keysTapped = heldKeysNow;
        // Keys released in the same tick they were queued are not counted as pressed. The queued
        // and released masks are cleared for the next tick.
        keysPressed = keysDown & ~keysReleased;
        heldKeysNow &= ~keysReleased;
        keysDown = 0;
        keysReleased = 0;
        if (!hasHelp) {
            if (state != 18) {
                debugOverlay = false;
            }
            // Entering the key sequence toggles access to the cheat menu
            if (isPressed(cheatSequence[cheatProgress])) {
                if (++cheatProgress >= cheatSequence.length) {
                    cheatProgress = 0;
                    cheatUnlocked = !cheatUnlocked;
                }
            } else if ((keysPressed != 0 ? 1 : 0) != 0) {
                cheatProgress = 0;
            }
            if (cheatUnlocked && isPressed(262144)) {
                cheatMenuOpen = !cheatMenuOpen;
            }
            if (cheatMenuOpen) {
                if (isPressed(1028)) {
                    int item;
                    // The cursor moves up with wraparound and skips items that only work in game
                    // outside state 18. If every item were like that outside the game, this loop
                    // would never end.
                    do {
                        if (--cheatCursor < 0) {
                            if (cheatScroll > 0) {
                                cheatScroll--;
                                cheatCursor = 0;
                            } else {
                                cheatCursor = cheatLabels.length > cheatVisibleRows ? cheatVisibleRows - 1 : cheatLabels.length - 1;
                                if ((cheatScroll = cheatLabels.length - cheatVisibleRows) < 0) {
                                    cheatScroll = 0;
                                }
                            }
                        }
                        item = cheatScroll + cheatCursor;
                    } while (cheatInGameOnly[item] && state != 18);
                } else if (isPressed(2304)) {
                    int item;
                    // The cursor moves down with scrolling, and past the last item it wraps back
                    // to the top. Items that only work in game are skipped just as when moving up.
                    do {
                        if (++cheatCursor >= cheatVisibleRows) {
                            cheatCursor = cheatVisibleRows - 1;
                            cheatScroll++;
                        }
                        if (cheatScroll + cheatCursor >= cheatLabels.length) {
                            cheatCursor = 0;
                            cheatScroll = 0;
                        }
                        item = cheatScroll + cheatCursor;
                    } while (cheatInGameOnly[item] && state != 18);
                } else if (isPressed(16416)) {
                    int item = cheatScroll + cheatCursor;
                    // The bit is toggled only when the item is usable in the current state. The
                    // action switch below is keyed by the same index.
                    if (cheatInGameOnly[item] && state == 18 || !cheatInGameOnly[item]) {
                        int bit = 1 << item;
                        if ((cheatFlags & bit) != 0) {
                            cheatFlags &= ~bit;
                        } else {
                            cheatFlags |= bit;
                        }
                        int selected;
                        switch (selected = cheatScroll + cheatCursor) {
                            case 0:
                                if (state == 18) {
                                    // Turning the free camera off stops the player and restores
                                    // the standing animation for the player's kind. It also clears
                                    // paths and goals, so no movement is left over from free
                                    // camera mode.
                                    if (!(freeCamera = !freeCamera)) {
                                        player.offsetX = 0;
                                        player.dirY = 0;
                                        player.tryMove(3, -1);
                                        int kind;
                                        if ((kind = player.updateCurrentCell()) == 1) {
                                            player.setAnimFrame(20, -1);
                                            player.flags &= ~0x200;
                                        } else if (kind == 12) {
                                            player.setAnimFrame(70, -1);
                                            player.flags |= 0x200;
                                        }
                                        Player2.resetTables();
                                        player.path = null;
                                        player.goal = null;
                                        overlay = null;
                                    }
                                    cheatMessage = cheatLabels[selected];
                                    if (!freeCamera) {
                                        cheatMessage = cheatMessage + " disable";
                                    }
                                }
                                break;
                            case 1:
                                invincible = !invincible;
                                cheatMessage = cheatLabels[selected];
                                if (!invincible) {
                                    cheatMessage = cheatMessage + " disable";
                                }
                                break;
                            case 2:
                                // This adds a large amount of both coin types. Any overflow
                                // handling is left to addCoins and addRequiredCoins.
                                addCoins(999999);
                                addCash(99999);
                                break;
                            case 3:
                                timeLimitPaused = !timeLimitPaused;
                                break;
                            case 4:
                                Actor.updateAllUnits();
                                break;
                            case 5:
                                cheatMessage = cheatLabels[selected];
                                vibrationEnabled = true;
                                helpVisible = true;
                                active = true;
                                // Unlocking everything also marks a game in progress and saves
                                // section 2 straight away.
                                unlockedCount = 6;
                                saveSection(2);
                                break;
                            case 6:
                                if (state == 18) {
                                    cheatMessage = cheatLabels[selected];
                                    advanceIfLast();
                                    endLevel();
                                    // The level is completed only when no dialog is open. If one
                                    // is open, the level state has been reset but the level stays
                                    // active.
                                    if (!isDialogOpen()) {
                                        levelCompleteCheat = true;
                                        levelWon = true;
                                        levelTimerEnabled = true;
                                    }
                                }
                                break;
                            case 7:
                                showHitboxes = !showHitboxes;
                                cheatMessage = cheatLabels[selected];
                                if (!showHitboxes) {
                                    cheatMessage = cheatMessage + " disable";
                                }
                                break;
                            case 8:
                                showDebugInfo = !showDebugInfo;
                                cheatMessage = cheatLabels[selected];
                                if (!showDebugInfo) {
                                    cheatMessage = cheatMessage + " disable";
                                }
                                break;
                            case 9:
                                showFps = !showFps;
                                cheatMessage = cheatLabels[selected];
                                if (!showFps) {
                                    cheatMessage = cheatMessage + " disable";
                                }
                                break;
                            case 10:
                                if (state == 18) {
                                    debugOverlay = !debugOverlay;
                                    cheatMessage = cheatLabels[selected];
                                    if (player != null) {
                                        player.refresh();
                                    }
                                }
                                break;
                            case 11:
                                if (state == 18) {
                                    cheatMessage = cheatLabels[selected];
                                    endLevel();
                                }
                                break;
                            case 12:
                                if (state == 8) {
                                    // In state 8, the five tiles of the current level are marked
                                    // revealed with state 5. Both save sections are then written
                                    // and the bonus is recomputed.
                                    for (int index = 0; index < 5; index++) {
                                        byte cell = cellAt(currentChapter, index);
                                        cellState[cell] = 5;
                                        levelUnlocked[cell] = 1;
                                        cellRevealed[cell] = true;
                                    }
                                    saveSection(4);
                                    saveSection(10);
                                    countB = computeBonus();
                                }
                                break;
                            default:
                                break;
                        }
                        // Actions that run once close the menu and clear the keys, so the select
                        // press does not reach the game.
                        if (!cheatToggleable[item]) {
                            cheatMenuOpen = false;
                            resetKeys();
                        }
                    }
                    redraw = true;
                    repaintFrames = 3;
                    bannerTimer = 1;
                } else if (isPressed(65536)) {
                    cheatMenuOpen = false;
                    redraw = true;
                    repaintFrames = 3;
                    bannerTimer = 1;
                    resetKeys();
                }
            }
        }
        if (!cheatMenuOpen) {
            if (inGame) {
                if (transitionPhase != -1) {
                    // A two-choice popup switches its choice on a navigation key. The % 2 keeps
                    // popupChoice at 0 or 1.
                    if (confirmId == 1 && isPressed(3332)) {
                        eventArg = (eventArg + 1) % 2;
                        dirty = true;
                        playSound(26);
                    }
                    if (isPressed(49184)) {
                        fireHeld = true;
                        // Choice 1 and message 281 play the confirm sound. Every other case plays
                        // the cancel sound.
                        if (eventArg != 1 && eventCode != 281) {
                            playSound(24);
                        } else {
                            playSound(25);
                        }
                        if (delayedSound) {
                            try {
                                // When popupDelay is set, this blocks the game thread for 1.2
                                // seconds, so the confirm sound can be heard before the popup
                                // closes.
                                Thread.sleep(1200L);
                            } catch (Exception ignored) {}
                        }
                        exitTimer = 3;
                        dialogPending = true;
                        setTransitionPhase(-1);
                        elapsedTicks = 0L;
                        redrawNeeded = true;
                        quitRequested = true;
                    }
                }
                // The countdown runs only for these messages. Frames of a second or longer are
                // ignored, so a long stall does not end the timer in one step. The device vibrates
                // during the last 333 ms.
                if ((eventCode == 46 || eventCode == 41 || eventCode == 45 || confirmId == 0 && cheatCode == BaseCanvas.getText(98)) && musicTimer > 0 && BaseCanvas.frameTime < 1000) {
                    if (musicTimer < 333 && autoFire && !isVibrating()) {
                        vibrate(1, 0);
                    }
                    musicTimer -= BaseCanvas.frameTime;
                }
                // A pause press dismisses a plain popup after a half-second blocking sleep.
                if (confirmId == 0 && isPressed(32768)) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    exitTimer = 3;
                    dialogPending = true;
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                }
                updatePhase();
                // The state gets its update in the same tick the popup closes.
                if (!inGame) {
                    handleStateEvent(1);
                }
            } else {
                handleStateEvent(1);
            }
            stateFrames++;
            stateTime += BaseCanvas.frameTime;
            // Fast animation advances animTime at 1.5 times the rate. For example, a 40 ms frame
            // adds 60.
            if (exitPending) {
                animTime += BaseCanvas.frameTime * 3 / 2;
            } else {
                animTime += BaseCanvas.frameTime;
            }
            // Full repaints stop once the budget has been used up by the paint events.
            if (repaintFrames == 0) {
                redraw = false;
            }
        }
        buyRequested = false;
    }



    // Sounds: entry id of the pack "/3" is sound id; each is played through the PlaybackThread.

    private static void loadSound(int id, boolean reload) {
        if (soundStreams[id] != null && !reload) {
            return;
        }
        soundStreams[id] = new ByteArrayInputStream(BaseCanvas.readPackData(id));
        soundNames[id] = "audio/midi";
    }

    private static void releaseSoundSet(int id) {
        PlaybackThread.stopPlayer();
        soundStreams[id] = null;
    }

    private static void releaseAllSounds() {
        PlaybackThread.stopPlayer();
        for (int i = 0; i < soundStreams.length; i++) {
            soundStreams[i] = null;
        }
    }

    static void playSound(int id) {
        if (soundFxOn && soundStreams[id] != null) {
            lastSoundId = id;
            PlaybackThread.requestSound(id);
        }
    }

    static void playSound(int id, int unused) {
        playMusic(id, unused);
    }

    /** A call for the sound last asked for does nothing while its player stands (stopPlayer drops it). */
    private static void playMusic(int id, int unused) {
        if (musicOn && soundStreams[id] != null && (id != lastSoundId || menuPlayer == null)) {
            lastSoundId = id;
            PlaybackThread.requestSound(id);
        }
    }

    private static void playMusic(int id) {
        playMusic(id, 0);
    }

    private static boolean isMusicPlaying() {
        return menuPlayer != null && menuPlayer.getState() == Player.STARTED;
    }

    static void playDefaultSound() {
        playSound(26);
    }

    // Keys

    static boolean isLeftHeld() {
        return isHeld(4112);
    }

    static boolean isRightHeld() {
        return isHeld(8256);
    }

    static boolean isUpHeld() {
        return isHeld(1028);
    }

    static boolean isDownHeld() {
        return isHeld(2304);
    }

    static boolean isFireHeld() {
        return isHeld(16416);
    }

    static boolean isJumpHeld() {
        return isHeld(2);
    }

    static boolean isMenuHeld() {
        return isHeld(32768);
    }

    static boolean isMenuKeyHeld() {
        return isHeld(65536);
    }

    static boolean isAnyKeyHeld() {
        return keysTapped != 0;
    }

    // Coins: "cash" is the scarce currency kept at save offset 200, "coins" the common one at 196.

    static void addCash(int amount) {
        medkitCount += amount;
        if (medkitCount < 0) {
            medkitCount = 0;
        }
    }

    private static int getCash() {
        return medkitCount;
    }

    static void addCoins(int amount) {
        creditCount += amount;
        if (creditCount < 0) {
            creditCount = 0;
        }
    }

    private static int getCollectedCoins() {
        return creditCount;
    }

    private static boolean canAfford(int cash, int coins) {
        return coins > 0 ? creditCount >= coins : medkitCount >= cash;
    }

    static void addItem(int item, int amount) {
        addTally(item, amount);
        saveSection(11);
    }

    // The chapter table: chapter c holds the level cells cellOrder[c * 7 + i];
    // MusicData.levelTypes gives a level's type.

    /** The goal kind (0-8) of the chapter's level of this type: its cell's entry in gridBytes. */
    private static byte getTileFlag(int chapter, int type) {
        int column = findColumn(chapter, type);
        return column < 0 ? 0 : gridBytes[cellAt(chapter, column)];
    }

    /** Levels of the current chapter that are unlocked: all five once the cheat unlocks them all. */
    private static int countTiles() {
        if (vibrationEnabled) {
            return 5;
        }
        int count = 0;
        for (int i = 0; i < rowLength(currentChapter); i++) {
            if (levelUnlocked[cellAt(currentChapter, i)] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int selectedCount() {
        return chapterIds.length;
    }

    private static boolean isDoubleChapter(int chapter) {
        return LevelData.chapterPairs[(chapter << 1) + 1] >= 0;
    }

    private static int foundTotal() {
        int total = 0;
        for (int i = 0; i < cellState.length; i++) {
            total += cellState[i];
        }
        return total;
    }

    private static int collectedTotal() {
        int total = 0;
        for (int i = 0; i < itemStates.length; i++) {
            total += itemStates[i];
        }
        return total;
    }

    private static int countCollectedItems() {
        return foundTotal() + collectedTotal();
    }

    private static int hintVariant() {
        return findColumn(currentChapter, currentLevelType);
    }

    private static int itemIdFromIndex(int i) {
        return cellOrder[i];
    }

    // Popups

    private static boolean isVibrating() {
        return System.currentTimeMillis() < vibrateUntil;
    }

    private static long vibrateUntil;

    /** Vibrates for count tenths of a second. */
    private static void vibrate(int count, int unused) {
        vibrateUntil = System.currentTimeMillis() + count * 100;
        BaseCanvas.display.vibrate(count * 100);
    }

    // State of play

    static boolean isPaused() {
        return paused || state != 18;
    }

    static boolean isMenuOpen() {
        return state == 13;
    }

    static boolean isTransitioning() {
        return transition != null;
    }

    static boolean isDialogOpen() {
        return difficulty == 14;
    }

    private static boolean isPlayerBusy() {
        return player.state != 0 && player.state != 1;
    }

    private static boolean isScripted() {
        return currentDialog != null && !currentDialog.isFinished();
    }

    private static boolean isLocked() {
        return player.isLocked();
    }

    static boolean isReady() {
        return player != null && !isScripted();
    }

    static int nextRandom() {
        return BaseCanvas.randomRange(0, 4);
    }

    static boolean canSpawn() {
        return backCount < backSprites.length;
    }

    private static int getActorY(Actor actor) {
        return actor.posY;
    }

    static int distance(int x1, int y1, int x2, int y2) {
        int dx = BaseCanvas.abs(x1 - x2) >> 8;
        int dy = BaseCanvas.abs(y1 - y2) >> 8;
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    static boolean isOffScreen(int[] box) {
        return box[2] < Animation.originX() << 8 || box[0] > Animation.originX() + 176 << 8
                || box[3] < Animation.originY() << 8 || box[1] > Animation.originY() + 168 << 8;
    }

    static boolean isSoundOn() {
        return soundFxOn;
    }

    static void clearTargetMarker() {
        overlay = null;
    }

    static void onPlayerDied() {
        messageFrames = 60;
        saveSection(11);
    }

    /** The player is down for good: the level timer stops, and the level ends unrated. */
    static void gameOver() {
        levelTimerEnabled = false;
        endLevel();
    }

    static void setRedraw(int frames) {
        forcedRedrawFrames = frames;
        redraw = true;
    }

    static void bumpCounter() {
        waveCount++;
    }

    private static int waveCount;

    // Script and level helpers

    /** Operand size of script tag 100 and above; 0 for the others. */
    static int isSkipType(int tag) {
        return tag >= 100 ? getItemIndex(tag) : 0;
    }

    /**
     * Script command 23, beside the running level's other values (27, 28, 31): a non-zero value
     * marks the running level's cell seen, so that the chapter screen shows its stars.
     */
    static void setLowFlag(int value) {
        cellRevealed[cellAt(currentChapter, mapSlot())] = value != 0;
    }

    static void setMessageText(int millis) {
        messageText = formatThousands(millis / 1000);
        messageFrames = 30;
    }

    static void setRowValue(int value) {
        mapRowIndex[6] = value;
    }

    static void drawDebug(int id, int value) {
        if (showDebugInfo) {
            cheatMessage = id + ":" + value;
        }
    }

    /** An actor by its id: spawned units from 10000 on, as the scripts look them up; else the level's. */
    static Actor findActor(int id) {
        return id >= 10000 ? findUnitById(id) : searchSpriteById(id);
    }

    static void triggerEvent(int id, int a, int b) {
        if (currentDialog == null && layers != null && ScriptRunner.indexOf(id) >= 0) {
            currentDialog = new ScriptRunner();
            currentDialog.start(ScriptRunner.indexOf(id));
            currentDialog.wake();
        }
    }

    private static int statValue(int i) {
        return i == 0 ? defaultSlot : activeLevel;
    }

    private static int getStatMax(int stat) {
        return player.attrs[stat];
    }

    /** The player's slots are the weapon items 0 to 11 (resetSlotsRound); -1 is none. */
    static int weaponItemFor(int slot) {
        return slot;
    }

    static int weaponLevel(int slot) {
        return itemLevel(weaponItemFor(slot), 1);
    }

    static int levelDefense(int vehicle) {
        return vehicleLevel(vehicle, 1);
    }

    static int livesIndexOf(int slot) {
        return indexInGroup(weaponItemFor(slot));
    }

    static int getModeBonus(int item) {
        return itemStat(item, itemLevel(item, 1), 2);
    }

    static int statTenA() {
        return bonusStat(10, 0, 3);
    }

    static int maxValue() {
        return bonusStat(9, 0, 3);
    }

    static int cellSecond(int item) {
        return itemStat(item, itemLevel(item, 1), 2);
    }

    static int cellThird(int item) {
        return itemStat(item, itemLevel(item, 2), 5);
    }

    static int cellFifth(int item) {
        return itemStat(item, itemLevel(item, 3), 8);
    }

    /**
     * The weapon item (0) or the extra item's index (1) that the level's slot table gives, or the
     * saved choice where it says -2 (slotType); slotType gives a weapon's index in its group.
     */
    static int getSavedSetting(int i) {
        int value = slotType(i);
        if (i != 0 || value < 0) {
            return value;
        }
        int group = readSlot(0);
        return ((group == -2 ? defaultSlot : group) << 2) + value;
    }

    static void applyLoadout() {
        for (int item = 0; item * 5 < storedItems.length; item++) {
            if (storedItems[item * 5] == 1) {
                applyItem(item);
            }
        }
    }

    static int indexInGroup(int item) {
        return item & 3;
    }

    private static void applyRaceType(int type) {
        menuState = type;
        saveSection(13);
    }

    private static int itemAt(int position) {
        return itemKinds[position];
    }

    private static boolean isEquipmentOwned(int item) {
        return storedItems[item * 5] == 1;
    }

    private static boolean isEquipmentSelected(int item) {
        return groupOf(item) >= 0 ? checkpointSlots[groupOf(item)] == indexInGroup(item) : activeLevel == indexInGroup(item);
    }

    private static int ownedItemCount() {
        int count = 0;
        for (int item = 0; item < 14; item++) {
            if (isEquipmentOwned(item)) {
                count++;
            }
        }
        return count;
    }

    /** After an item's upgrade, the player's weapon slots take the new values (resetSlotsRound). */
    private static void refreshVehicle(int item) {
        if (player != null) {
            player.resetSlotsRound();
        }
    }

    private static boolean isTutorialShopStep() {
        return difficulty == 0 && currentLevelType == 0;
    }

    private static boolean isTutorialReady() {
        return ownedItemCount() > 0;
    }

    private static boolean isBattleMode() {
        return currentState == 18 || currentState == 13;
    }

    private static boolean isEditMode() {
        return cursorMenu == 4;
    }

    private static int bannerTimer() {
        return bannerTimer;
    }

    /** Tabs 0 and 1 hold the items (tab 1 from item 12), tab 2 the vehicles. */
    private static boolean isSelected(int category, int item) {
        if (category == 2) {
            return isVehicleSelected(item);
        }
        return isEquipmentSelected(category == 1 && item < 12 ? item + 12 : item);
    }

    private static int focusValue() {
        return expandedRow;
    }

    private static void closeMenu() {
        smsPriced = false;
        setShopMode(1);
    }

    private static void startPurchase() {
        submitEntry(packTier, packCurrency);
        resetAndAdvance();
    }

    private static void queueScreen(int next) {
        lastDir = next;
        exitTimer = 4;
        nextScreen = next;
        setTransitionPhase(-1);
    }

    private static void drawFrame() {
        runTriggers(26);
    }

    private static void drawBattleHud() {
        paintElement(26, 16, 0, 0);
    }

    private static boolean isSlotOnRow(int slot) {
        return slot < itemKinds.length && itemKinds[slot] >= 0;
    }

    private static int itemColor(int item) {
        return cellState[item] > 0 ? 4 : 0;
    }

    // Menus, maps and screens

    private static void animateCursor(int to, int from) {
        startSlide(from, to);
    }

    private static void resetView() {
        dragDy = 0;
        scrollDirection = 0;
    }

    private static void applyModeSwap() {
        saveSection(2);
    }

    private static boolean showPageArrows() {
        return rowLength(currentChapter) > 4;
    }

    private static void prepareArrows() {
        setTableValue(25, 70, 6, currentPage < (rowLength(currentChapter) + 3) / 4 ? 0 : -1);
        setTableValue(25, 71, 6, currentPage > 1 ? 0 : -1);
    }

    private static void clearFocus() {
        inGame = false;
        dialogPending = false;
    }

    /** Moves the level cursor to the next unlocked level of the chapter, from index from. */
    private static void findNextSlot(int from, int step) {
        for (int i = from; i < rowLength(currentChapter); i++) {
            if (levelUnlocked[cellAt(currentChapter, i)] == 0) {
                cursorIndex = i;
                return;
            }
        }
    }

    /** Field 0 is the level's type, field 1 its rank (-1 when not played). */
    private static int slotInfo(int field, int i) {
        if (i >= rowLength(currentChapter)) {
            return -1;
        }
        byte cell = cellAt(currentChapter, i);
        return field == 0 ? cellType(currentChapter, i) : levelRanks[cell] - 1;
    }

    private static int frameFor(int type) {
        return type < 0 ? -1 : 10 + type;
    }

    private static boolean isFooterHidden() {
        return labelOk == null;
    }

    private static void loadLevel(int mode) {
        enterMenuState(4);
        nextScreen = 18;
        nextState = mode;
    }

    private static void resumeSavedGame() {
        difficulty = checkpointChapter;
        active2 = true;
    }

    private static void releaseMenu() {
        for (int i = 0; i < 39; i++) {
            if (i != 4 && i != 2 && i != 10) {
                clearTable(i, true);
            }
        }
    }

    private static int validateIndex(int index) {
        return index >= 0 && index < 12 ? index : -1;
    }

    private static int mapDirection(int index) {
        return index >= 0 && index < 14 ? index + 12 : -1;
    }


    private static int tierSize(int index) {
        return index;
    }

    private static boolean selectionEnabled() {
        return state == 18;
    }

    private static void initAfterLogo() {
        loadState();
        helpVisible = vibrationEnabled;
    }

    private static void paintMessage(Graphics g, String text, int labelId, int row) {
        if (text == null) {
            text = BaseCanvas.getText(labelId >= 0 ? labelId : 1068 + row);
        }
        drawLabel(g, text, sprites[3], 88, 60 + row * 14, 1, false, 0);
    }

    // Level results

    /**
     * State 22, the level's results (layout table 6): the goal's label, the measured value counted
     * up on the bar (row 21), the five thresholds, those passed highlighted, and the coins won.
     * Once the count is done, the left soft key leads to the shop, with the chapter's next level
     * chosen when it is open; the shop starts it or returns to the chapter. With no next level
     * open the shop is not the level's start (autoScroll), so it replays the level or returns to
     * it.
     */
    private static void resultsScreen(int event) {
        if (event == 0) {
            loadTable(6, true, true);
            initLabels();
            startRange();
            setPending(-1, -6, false);
            setTransitionPhase(1);
        }
        if (event == 1) {
            advanceFrame(6);
            dirty = true;
            if (transitionPhase == 0) {
                updateRange();
                if (reachedTarget && isPressed(32768)) {
                    playSound(25);
                    autoScroll = hasNextStep();
                    if (autoScroll) {
                        int col = mapSlot() + 1;
                        difficulty = MusicData.levelDifficulties[(currentChapter << 1) + col % 2];
                        currentLevelType = cellType(currentChapter, col);
                    }
                    nextScreen = 31;
                    introTimer = 8;
                    tutorialKeys = true;
                    exitTimer = 4;
                    setPending(-1, -1, false);
                    setTransitionPhase(-1);
                    elapsedTicks = 0L;
                }
            }
            updatePhase();
        }
        if (event == 2) {
            runTriggers(6);
            drawBoundMarker(currentValue);
            byte kind = getTileFlag(currentChapter, currentLevelType);
            int value = bound(true) < 10 && bound(false) < 10 ? currentValue / 1000 : currentValue;
            drawTextAligned(getText(getMapItem[0]).toUpperCase(), 6, 1, 0);
            drawTextAligned(kind == 0 ? Actor.formatAmount(value, true) : kind == 8 ? value + "%" : formatThousands(value), 6, 2, 0);
            for (int k = 1; k <= 5; k++) {
                drawTextAligned(formatValue(k), 6, (k <= extraCount ? 7 : 2) + k, 0);
            }
            drawTextAligned("+" + accumulator, 6, 13, 0);
        }
        if (event == 3) {
            clearTable(6, false);
        }
    }

    private static int mapSlot() {
        return findColumn(currentChapter, currentLevelType);
    }

    private static int sampleA() {
        return Actor.nodeCount;
    }

    private static int sampleB() {
        return player.attrs[4];
    }

    static boolean canInteract() {
        return state == 18 && !isScripted();
    }

    private static boolean isPlaying() {
        return state == 18;
    }

    private static int computeBonus() {
        return foundTotal() / 5;
    }

    // Waves and towers

    private static int indexCount() {
        return queueCount - removedCount;
    }

    private static void cellCountCheck(int count) {
        if (trackedEnemies == null || trackedEnemies.length < count) {
            trackedEnemies = new Actor[count + 20];
        }
    }

    private static void setFront(int next) {
        nextScreen = next;
    }

    private static int tierOf(int entry) {
        return cellAt(currentChapter, entry);
    }

    private static int toMapIndex(int entry) {
        return cellType(currentChapter, entry);
    }

    static boolean dialogClosed;
    static boolean dialogSliding;
    static int screenShake;

    // Purchase screens (state 35): screenState is the page shown.

    private static void resetSelection() {
        digitsEntered = 0;
        for (int i = 0; i < enteredDigits.length; i++) {
            enteredDigits[i] = -1;
        }
    }

    private static void resetMenu() {
        resetSelection();
        BaseCanvas.resetRequest();
    }

    private static void resetEffects() {
        animator = null;
    }

    private static void resetInterface() {
        transition = null;
        overlay = null;
    }

    /** Palette colours of the menu sprites swapped on screen 2: {from, to} RGB pairs; none. */
    private static int[][] colorRemap = {};

    // Weapons and vehicles of the player

    static int attackPowerFor(int level) {
        return itemStat(weaponItemFor(player.slot), level, 2);
    }

    /** The defense percent of the player's vehicle (the one his hit tested) at this level. */
    static int defensePercentFor(int level) {
        return vehicleStat(player.levelIndex, level, 2);
    }

    static int maxEnergyFor(int level) {
        return itemStat(weaponItemFor(player.slot), level, 8);
    }

    private static int tierCapacity(int tier) {
        return tier < 0 ? 0 : tier;
    }

    static void equipWeapon(int item) {
        selectItem(item);
    }
}
