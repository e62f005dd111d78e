import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements GameConstants {
    public static boolean repaintRequested = true;
    private static int repaintFrames = 3;
    private static boolean bloodEnabled = true;
    static Entity player;
    static Creature targetActor;
    static Creature selectedActor;
    public static Dialog dialog;
    private static int previousState;
    public static int state;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateInitPending;
    private static int stateFrames;
    private static int stateTime;
    private static boolean paused;
    public static Sprite[] sprites;
    public static Sprite[] extraSprites;
    private static String infoText;
    private static int popupId;
    private static long popupStartTime;
    private static boolean popupRedraw;
    private static int fpsFrameCount;
    private static int fps;
    private static long fpsTimestamp;
    private static BackgroundTask worker;
    private static int tickCount = 0;
    private static boolean interrupted;
    private static int transitionStep;
    private static int transitionType;
    private static boolean demoMode;
    private static boolean tutorialMode;
    private static int fontIndex = -1;
    private static int pendingSecond = -1;
    private static int pendingFirst = -1;
    private static boolean pendingFlag = false;
    private static int[] bufferX;
    private static int[] bufferY;
    private static int popupResult;
    private static boolean popupActive;
    private static boolean popupClosing;
    private static int popupType;
    private static int popupMessageId;
    private static String popupText;
    private static int popupChoice;
    private static int animTime;
    private static short[][][] spriteFrames;
    private static short[][][] spriteModules;
    private static int[] spriteSlots;
    private static int[] spriteFlags;
    private static boolean assetsReady;
    private static Image logoImage;
    private static boolean fontsLoaded;
    private static boolean secondaryLoaded;
    private static String messageText;
    private static String titleText;
    private static int popupTimer;
    private static boolean fullVersion;
    private static int bonusCount;
    private static int comboCount;
    private static int pendingSound;
    private static boolean pendingSoundFlag;
    private static int startDelay;
    static int currentLevel;
    private static boolean operatorLinkEnabled;
    private static boolean inGame;
    private static byte[] cellState;
    private static boolean[] cellRevealed;
    private static byte[] cellStates;
    private static byte[] stageData;
    private static int bonusTimer;
    private static boolean iapEnabled;
    private static boolean cheatsBlocked;
    private static boolean iapLoaded;
    public static int menuIndex;
    private static int menuPage;
    private static boolean allUnlocked;
    private static byte[] saveData;
    public static int autoScroll;
    public static int cameraX;
    public static int cameraY;
    public static int score;
    public static Creature[] enemies;
    public static final int[] CONFIG_TABLE;
    private static int keysPressed;
    private static int keysQueued;
    private static int keysHeld;
    private static int keysHeldPrevious;
    static int holdFrames;
    private static int keysReleased;
    private static int lastKeys;
    private static int framesSinceKey;
    private static int[] keyTimers;
    private static int[] cheatSequence;
    private static String[] cheatLabels;
    private static boolean[] cheatToggleable;
    private static boolean[] cheatInGameOnly;
    private static int cheatProgress;
    private static boolean freeCamera;
    private static boolean showHitboxes;
    private static boolean showDebugInfo;
    private static boolean showFps;
    public static boolean invincible;
    public static boolean oneHitKill;
    private static String cheatMessage;
    private static boolean cheatMenuOpen;
    private static boolean cheatUnlocked;
    private static boolean extrasUnlocked;
    private static boolean debugOverlay;
    private static boolean levelCompleted;
    private static int cheatCursor;
    private static int cheatScroll;
    private static int cheatVisibleRows;
    private static int cheatFlags;
    private static int fadeLevel;
    private static int fadeDirection;
    private static int fadeMax;
    private static int spawnTimer;
    public static int frameDelta;
    public static Trigger trigger;
    public static int hudRefresh;
    public static boolean potionUsed;
    private static int unlockedChapter;
    static boolean levelWon;
    private static boolean gameStarted;
    private static boolean introDone;
    private static boolean vibrationEnabled;
    private static boolean popupDelay;
    private static int potionCount;
    public static boolean popupJustClosed;
    public static boolean inputConsumed;
    private static int[] keyCodes;
    private static boolean fastAnimation;
    private static boolean popupConfirmed;
    static int checkpoint;
    private static boolean levelActive;
    private static boolean continueMode;
    private static boolean exitPending;
    private static int[] paletteColors;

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
                        sprites = new Sprite[20];
                        spriteFrames = new short[39][][];
                        spriteModules = new short[39][][];
                        spriteSlots = new int[39];
                        // All 39 entries start with no frames or modules and point at the last
                        // slot. A later load has to fill an entry before it is used.
                        for (int index = 0; index < 39; index++) {
                            spriteFrames[index] = null;
                            spriteModules[index] = null;
                            spriteSlots[index] = BaseCanvas.slotCount - 1;
                        }
                        loadResources(4, true, true);
                        introDone = false;
                        assetsReady = false;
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
                        requestState(2);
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
                        BaseCanvas.graphics.drawImage(logoImage, (176 - GameConstants.LOGO_WIDTH) / 2, (204 - GameConstants.LOGO_HEIGHT) / 2, 0);
                    }
                    if (event == 1) {
                        // Purchase data is read only once, and only when IAP is enabled. The pack
                        // is closed again straight after its value is read.
                        if (!iapLoaded && iapEnabled) {
                            BaseCanvas.loadPack(new StringBuffer().append("/").append(BaseCanvas.getLocaleDir()).toString(), 4);
                            applyPurchaseData(BaseCanvas.readValue());
                            BaseCanvas.closePack(4);
                        }
                        // The locale packs and fonts load only after the logo has been shown for
                        // at least one frame. fontsLoaded keeps them from loading a second time.
                        if (stateTime > 0 && !fontsLoaded) {
                            String path;
                            BaseCanvas.loadPack(path = new StringBuffer().append("/").append(BaseCanvas.getLocaleDir()).toString(), 0);
                            BaseCanvas.loadPack(path, 3);
                            BaseCanvas.loadPack(path, 2);
                            BaseCanvas.loadPack(path, 1);
                            BaseCanvas.openPack("/2");
                            sprites[3] = loadSprite(1, false, false);
                            // Slots 3, 4 and 5 share one Sprite object, so setting the palette on
                            // any one of them recolours all three.
                            sprites[4] = sprites[3];
                            sprites[5] = sprites[3];
                            short[] palette = (short[]) BaseCanvas.getPackEntry(4);
                            sprites[4].setColors(palette);
                            sprites[3].setColors(palette);
                            sprites[5].setColors(palette);
                            registerSprite(sprites[3], 0);
                            BaseCanvas.closeOpenPack();
                            // Because of the allocation in state 1 this check never fires. It only
                            // guards against state 2 being entered first.
                            if (sprites == null) {
                                sprites = new Sprite[20];
                            }
                            fontIndex = 1;
                            BaseCanvas.openPack("/5");
                            sprites[16] = loadSprite(3, false, false);
                            sprites[6] = loadSprite(2, false, false);
                            BaseCanvas.closeOpenPack();
                            registerSprite(sprites[16], 0);
                            registerSprite(sprites[6], 0);
                            if (extraSprites == null) {
                                extraSprites = new Sprite[17];
                            }
                            BaseCanvas.openPack("/6");
                            extraSprites[3] = loadSprite(3, false, false);
                            extraSprites[6] = loadSprite(6, false, false);
                            BaseCanvas.closeOpenPack();
                            registerSprite(extraSprites[3], 0);
                            registerSprite(extraSprites[6], 0);
                            fontsLoaded = true;
                        }
                        // On the first update with a non-zero stateTime, the game requests state 4
                        // with transition type 3. This happens right after the fonts have loaded
                        // in the same update.
                        if (stateTime > 0) {
                            transitionType = 3;
                            transitionStep = 0;
                            requestState(4);
                        }
                    }
                    if (event == 2) {
                        BaseCanvas.graphics.setColor(0);
                        BaseCanvas.graphics.fillRect(0, 0, 176, 204);
                        BaseCanvas.graphics.drawImage(logoImage, (176 - GameConstants.LOGO_WIDTH) / 2, (204 - GameConstants.LOGO_HEIGHT) / 2, 0);
                    }
                    if (event == 3) {
                        logoImage = null;
                        menuIndex = 0;
                        menuPage = 1;
                        initAfterLogo();
                        // The operator link setting is read only in the full version. If the
                        // URL-OPERATOR property is missing, the comparison throws, and the
                        // exception is caught by the outer handler.
                        if (fullVersion) {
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
                    stepState3(event);
                    break;
                case 4:
                    stepState4(event);
                    break;
                case 7:
                    stepState7(event);
                    break;
                case 8:
                    stepState8(event);
                    break;
                case 9:
                    stepState9(event);
                    break;
                case 11:
                    stepState11(event);
                    break;
                case 13:
                    stepState13(event);
                    break;
                case 16:
                    stepState16(event);
                    break;
                case 18:
                    // State 18 is the in-game state. On entry the checkpoint is cleared unless
                    // continue mode is active, and the start countdown is set to 30 frames.
                    if (event == 0) {
                        gameStarted = true;
                        levelActive = true;
                        inGame = true;
                        if (!continueMode) {
                            checkpoint = -1;
                        }
                        setInputDelay(0);
                        startDelay = 30;
                        setPending(-1, -2, false);
                        transitionStep = 3;
                        hudRefresh = 6;
                        levelWon = false;
                    }
                    if (event == 1) {
                        // The queued sound plays exactly once, on the frame the countdown reaches
                        // 1. The flag stops it from repeating.
                        if (--startDelay == 1 && pendingSoundFlag) {
                            playSound(pendingSound);
                            pendingSoundFlag = false;
                        }
                        // In continue mode, a pause key press or an interruption jumps straight to
                        // state 13 before any world update runs.
                        if (continueMode && (wasKeyPressed(32768) || interrupted && !paused)) {
                            paused = true;
                            requestState(13);
                            break;
                        }
                        // The labelled block lets the dialog trigger skip this frame's world
                        // update after it fires, while the pause and potion checks below still
                        // run.
                        update: {
                            if (dialog != null) {
                                dialog.update();
                                // A confirm press while an enabled and ready trigger is attached
                                // fires the trigger. It also closes the dialog and skips the rest
                                // of the update.
                                if (wasKeyPressed(65536) && trigger != null && trigger.enabled && trigger.ready) {
                                    resetKeys();
                                    playSound(25);
                                    trigger.fire();
                                    trigger.fired = true;
                                    dialog.close();
                                    dialog = null;
                                    break update;
                                }
                                if (!dialog.isActive()) {
                                    dialog = null;
                                    hudRefresh = 6;
                                }
                            }
                            if (freeCamera) {
                                // Free camera: scroll the view and drag the player along
                                if (isKeyDown(1028)) {
                                    cameraY -= 14;
                                    if (player != null) {
                                        ((Creature) player).posY -= 3584;
                                    }
                                } else if (isKeyDown(2304)) {
                                    cameraY += 14;
                                    if (player != null) {
                                        ((Creature) player).posY += 3584;
                                    }
                                } else if (isKeyDown(4112)) {
                                    cameraX -= 14;
                                    if (player != null) {
                                        player.posX -= 3584;
                                    }
                                } else if (isKeyDown(8256)) {
                                    cameraX += 14;
                                    if (player != null) {
                                        player.posX += 3584;
                                    }
                                }
                                if (player != null) {
                                    // The player is kept inside the visible area of 176 by 204
                                    // pixels, converted to fixed point with << 8.
                                    player.posX = clamp(player.posX, cameraX << 8, cameraX + 176 << 8);
                                    ((Creature) player).posY = clamp(((Creature) player).posY, cameraY << 8, cameraY + 204 << 8);
                                }
                                // autoScroll is zeroed while the world updates in free camera
                                // mode, so the view does not drift. The saved value is restored
                                // afterwards.
                                int savedScroll = autoScroll;
                                autoScroll = 0;
                                updateCamera();
                                updateWorld();
                                autoScroll = savedScroll;
                            } else {
                                // spawnTimer counts down one step per frame. spawnWave is expected
                                // to reset it, or a wave would spawn every frame.
                                if (--spawnTimer <= 0) {
                                    spawnWave();
                                }
                                updateCamera();
                                // The player's parts update in the order 1, 0, 2.
                                if (player != null && player.needsUpdate()) {
                                    player.updatePart(1);
                                    player.updatePart(0);
                                    player.updatePart(2);
                                    player.getKind();
                                }
                                updateWorld();
                                updateEffects();
                                updateProjectiles();
                                updateHud();
                                // Fade direction 1 fades in and ends by clearing the direction.
                                // Direction 2 ramps up to fadeMax and direction 3 ramps down to 0,
                                // and both then hold their value.
                                switch (fadeDirection) {
                                    case 1:
                                        if (--fadeLevel <= 0) {
                                            hudRefresh = 6;
                                            fadeLevel = 0;
                                            fadeDirection = 0;
                                        }
                                        break;
                                    case 2:
                                        if (++fadeLevel >= fadeMax) {
                                            fadeLevel = fadeMax;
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
                        if (wasKeyPressed(32768) || interrupted && !paused) {
                            playSound(25);
                            paused = true;
                            requestState(13);
                        }
                        // Use a potion once health has dropped to half or less
                        if (wasKeyPressed(65536) && player != null && player.stats[4] > 0 && player.stats[4] <= player.stats[3] / 2 && !isPlayerBusy()
                                && !isScripted() && !isLocked()) {
                            // One potion costs 1 required coin and restores full health. The
                            // result is saved right away.
                            if (potionCount >= 1) {
                                addRequiredCoins(-1);
                                player.stats[4] = player.stats[3];
                                player.attachEffect(spawnEffect(3, 0, 3));
                                potionUsed = true;
                                saveSection(5);
                                playSound(19);
                            } else {
                                playSound(24);
                            }
                        }
                    }
                    // Painting is skipped while the cheat menu covers the screen.
                    if (event == 2 && !cheatMenuOpen) {
                        drawGame();
                    }
                    if (event == 4) {
                        paused = false;
                    }
                    if (event == 5) {
                        paused = true;
                    }
                    break;
                case 19:
                    stepState19(event);
                    break;
                case 20:
                    stepState20(event);
                    break;
                case 22:
                    stepState22(event);
                    break;
                case 26:
                    stepState26(event);
                    break;
                case 28:
                    stepState28(event);
                    break;
                case 31:
                    stepState31(event);
                    break;
                case 35:
                    stepState35(event);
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
    GameCanvas(Object first, Object second) {
        super(first, second);
        state = 1;
        previousState = -1;
        nextState = -1;
        stateChangePending = false;
        stateInitPending = true;
        stateFrames = 0;
        stateTime = 0;
        // animTime starts at -2000, which delays time-based animation by about two seconds of
        // frame time.
        animTime = -2000;
        int length;
        Sprite.initPalettes(length = paletteColors.length);
        for (int index = 0; index < length; index++) {
            Sprite.setGlobalColor(index, paletteColors[index]);
        }
        worker = new BackgroundTask();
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
            if (popupActive) {
                if (popupRedraw || interrupted) {
                    handleStateEvent(2);
                    // The pending values are saved and then set to -1, -6 for drawing the popup.
                    // They are restored afterwards so the state keeps its own values.
                    int second = pendingSecond;
                    int first = pendingFirst;
                    boolean flag = pendingFlag;
                    if (popupType == 1) {
                        setPending(-1, -6, true);
                    } else {
                        setPending(-1, -6, true);
                        renderElement(4, 0, 0, 0);
                    }
                    handleInput();
                    setPending(first, second, flag);
                    popupRedraw = true;
                }
            } else {
                handleStateEvent(2);
                handleInput();
                popupRedraw = true;
            }
            Graphics graphics = BaseCanvas.graphics;
            if (sprites != null) {
                Sprite font = sprites[3];
                if (cheatUnlocked && !cheatMenuOpen) {
                    graphics.drawString("* open cheat", 88, 0, 17);
                }
                if (cheatMenuOpen) {
                    BaseCanvas.dimScreen(0);
                    BaseCanvas.fillOverlay(0, 0, 176, 204);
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
            BaseCanvas.graphics.drawString(new StringBuffer().append("FPS = ").append(fps).toString(), 5, 150, 20);
        }
    }

    public final void tick() {
        tickCount++;
        frameDelta = BaseCanvas.frameTime;
        // A key press after a state has booted refills the repaint budget to 3 frames, or 10 in
        // state 7. While a dialog is open the full repaint flag is left alone.
        if (repaintFrames <= 3 && state > 1 && firstPressedKey() != -1 || BaseCanvas.anyKeyPressed) {
            if (dialog == null) {
                repaintRequested = true;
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
            previousState = state;
            state = nextState;
            nextState = -1;
        }
        if (stateInitPending) {
            stateInitPending = false;
            stateFrames = 0;
            stateTime = 0;
            handleStateEvent(0);
        }
        // After an interruption the key state is cleared, so keys held across the interruption do
        // not fire.
        if (interrupted) {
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
        if (keysHeldPrevious != keysHeld) {
            holdFrames = -1;
        }
        if (keysHeldPrevious != 0) {
            holdFrames++;
        }
        keysHeldPrevious = keysHeld;
        // Keys released in the same tick they were queued are not counted as pressed. The queued
        // and released masks are cleared for the next tick.
        keysPressed = keysQueued & ~keysReleased;
        keysHeld &= ~keysReleased;
        keysQueued = 0;
        keysReleased = 0;
        if (!cheatsBlocked) {
            if (state != 18) {
                debugOverlay = false;
            }
            // Entering the key sequence toggles access to the cheat menu
            if (wasKeyPressed(cheatSequence[cheatProgress])) {
                if (++cheatProgress >= cheatSequence.length) {
                    cheatProgress = 0;
                    cheatUnlocked = !cheatUnlocked;
                }
            } else if ((keysPressed != 0 ? 1 : 0) != 0) {
                cheatProgress = 0;
            }
            if (cheatUnlocked && wasKeyPressed(262144)) {
                cheatMenuOpen = !cheatMenuOpen;
            }
            if (cheatMenuOpen) {
                if (wasKeyPressed(1028)) {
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
                } else if (wasKeyPressed(2304)) {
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
                } else if (wasKeyPressed(16416)) {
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
                                        ((Creature) player).moveX = 0;
                                        ((Creature) player).moveY = 0;
                                        player.tryMove(3, -1);
                                        int kind;
                                        if ((kind = player.getKind()) == 1) {
                                            player.setAnimation(20);
                                            player.flags &= ~0x200;
                                        } else if (kind == 12) {
                                            player.setAnimation(70);
                                            player.flags |= 0x200;
                                        }
                                        Entity.resetTables();
                                        player.path = null;
                                        player.goal = null;
                                        selectedActor = null;
                                    }
                                    cheatMessage = cheatLabels[selected];
                                    if (!freeCamera) {
                                        cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                                    }
                                }
                                break;
                            case 1:
                                invincible = !invincible;
                                cheatMessage = cheatLabels[selected];
                                if (!invincible) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                                }
                                break;
                            case 2:
                                // This adds a large amount of both coin types. Any overflow
                                // handling is left to addCoins and addRequiredCoins.
                                addCoins(999999);
                                addRequiredCoins(99999);
                                break;
                            case 3:
                                oneHitKill = !oneHitKill;
                                break;
                            case 4:
                                Creature.resetActors();
                                break;
                            case 5:
                                cheatMessage = cheatLabels[selected];
                                allUnlocked = true;
                                extrasUnlocked = true;
                                fullVersion = true;
                                // Unlocking everything also sets the full version flag and saves
                                // section 2 straight away.
                                unlockedChapter = 6;
                                saveSection(2);
                                break;
                            case 6:
                                if (state == 18) {
                                    cheatMessage = cheatLabels[selected];
                                    advanceIfLast();
                                    resetAll();
                                    // The level is completed only when no dialog is open. If one
                                    // is open, the level state has been reset but the level stays
                                    // active.
                                    if (!isDialogOpen()) {
                                        levelCompleted = true;
                                        levelWon = true;
                                        exitPending = true;
                                    }
                                }
                                break;
                            case 7:
                                showHitboxes = !showHitboxes;
                                cheatMessage = cheatLabels[selected];
                                if (!showHitboxes) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                                }
                                break;
                            case 8:
                                showDebugInfo = !showDebugInfo;
                                cheatMessage = cheatLabels[selected];
                                if (!showDebugInfo) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                                }
                                break;
                            case 9:
                                showFps = !showFps;
                                cheatMessage = cheatLabels[selected];
                                if (!showFps) {
                                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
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
                                    resetAll();
                                }
                                break;
                            case 12:
                                if (state == 8) {
                                    // In state 8, the five tiles of the current level are marked
                                    // revealed with state 5. Both save sections are then written
                                    // and the bonus is recomputed.
                                    for (int index = 0; index < 5; index++) {
                                        byte cell = getTileAt(currentLevel, index);
                                        cellState[cell] = 5;
                                        cellStates[cell] = 1;
                                        cellRevealed[cell] = true;
                                    }
                                    saveSection(4);
                                    saveSection(10);
                                    bonusTimer = computeBonus();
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
                    repaintRequested = true;
                    repaintFrames = 3;
                    hudRefresh = 1;
                } else if (wasKeyPressed(65536)) {
                    cheatMenuOpen = false;
                    repaintRequested = true;
                    repaintFrames = 3;
                    hudRefresh = 1;
                    resetKeys();
                }
            }
        }
        if (!cheatMenuOpen) {
            if (popupActive) {
                if (popupId != -1) {
                    // A two-choice popup switches its choice on a navigation key. The % 2 keeps
                    // popupChoice at 0 or 1.
                    if (popupType == 1 && wasKeyPressed(3332)) {
                        popupChoice = (popupChoice + 1) % 2;
                        popupRedraw = true;
                        playSound(26);
                    }
                    if (wasKeyPressed(49184)) {
                        popupConfirmed = true;
                        // Choice 1 and message 281 play the confirm sound. Every other case plays
                        // the cancel sound.
                        if (popupChoice != 1 && popupMessageId != 281) {
                            playSound(24);
                        } else {
                            playSound(25);
                        }
                        if (popupDelay) {
                            try {
                                // When popupDelay is set, this blocks the game thread for 1.2
                                // seconds, so the confirm sound can be heard before the popup
                                // closes.
                                Thread.sleep(1200L);
                            } catch (Exception ignored) {}
                        }
                        popupResult = 3;
                        popupClosing = true;
                        setInputDelay(-1);
                        popupStartTime = 0L;
                        popupJustClosed = true;
                        inputConsumed = true;
                    }
                }
                // The countdown runs only for these messages. Frames of a second or longer are
                // ignored, so a long stall does not end the timer in one step. The device vibrates
                // during the last 333 ms.
                if ((popupMessageId == 46 || popupMessageId == 41 || popupMessageId == 45 || popupType == 0 && popupText == BaseCanvas.getText(98)) && popupTimer > 0 && BaseCanvas.frameTime < 1000) {
                    if (popupTimer < 333 && vibrationEnabled && !isVibrating()) {
                        vibrate(1, 0);
                    }
                    popupTimer -= BaseCanvas.frameTime;
                }
                // A pause press dismisses a plain popup after a half-second blocking sleep.
                if (popupType == 0 && wasKeyPressed(32768)) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    popupResult = 3;
                    popupClosing = true;
                    setInputDelay(-1);
                    popupStartTime = 0L;
                }
                updatePopup();
                // The state gets its update in the same tick the popup closes.
                if (!popupActive) {
                    handleStateEvent(1);
                }
            } else {
                handleStateEvent(1);
            }
            stateFrames++;
            stateTime += BaseCanvas.frameTime;
            // Fast animation advances animTime at 1.5 times the rate. For example, a 40 ms frame
            // adds 60.
            if (fastAnimation) {
                animTime += BaseCanvas.frameTime * 3 / 2;
            } else {
                animTime += BaseCanvas.frameTime;
            }
            // Full repaints stop once the budget has been used up by the paint events.
            if (repaintFrames == 0) {
                repaintRequested = false;
            }
        }
        interrupted = false;
    }
}
