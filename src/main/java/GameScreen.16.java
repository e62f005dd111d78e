import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Global {
    static Player2 fallbackTarget;
    static Actor selectedSlot;
    static Actor activeUnit;
    static Actor overlay;
    static int itemCount2;

    private static Image backdrop;

    public static Dialogue dialog;
    private static int[] keyCodes2 = new int[]{2048, 2049, 2050, 2051, 2052, 2053};

    private static int[] rectBounds;
    private static int[] slotStates;
    private static int[] flags2;

    public static Layer[] sprites;
    public static Layer[] dynamicSprites;
    private static String textDivider;

    public static int state;

    private static long elapsedTicks;
    private static int exitTimer;
    private static int currentScreen = -1;
    private static int nextScreen;
    private static boolean dirty;
    private static int hintTimer;

    private static String bodyText;
    private static String statusText;
    private static String messageText;
    private static int charIndex;
    private static int animStep;
    private static byte inputState;
    private static int menuReady;
    public static boolean musicEnabled;
    private static int cursorMenu;
    private static int cursorOffset;
    private static int cursorCol;
    private static int cursorSub;
    private static byte inputPhase;
    static int cursorCol2;
    private static byte[] byteBuffer;
    private static int[] mapRowIndex;
    static byte activeIndex;
    static byte activeLevel;
    public static int difficulty;
    private static byte[] bytesB;
    private static int coins;
    private static String[] descriptions;
    public static int highScore;
    public static int frontCount;
    static int wave;

    private static int animCounter;

    public static boolean debugOverlay;

    public static boolean shouldClose;

    private static int[] indexMap;

    public static boolean paintEnabled;

    private static int introTimer;
    private static boolean hasMap;
    private static boolean freeMode;
    private static byte[] cellLevels;
    private static Position bufferA;
    static boolean debugFlag;
    private static boolean lowMemory;
    private static boolean sleeping;
    private static int queueCount;
    private static int removedCount;
    static boolean bossReady;
    private static Actor[] itemsA;
    private static int pendingBonus;
    private static int queuedBonus;
    private static int bonusDelay;
    private static Actor[] enemies2;
    private static int enemyCount;
    private static boolean checkEnemies;
    private static int activeEnemyCount;
    private static int elapsedTicks2;
    private static int frameCounter2;
    private static int bonusTimer2;
    private static int nextWaveTicks;
    static int messageFrames;
    private static String messageText2;
    private static int messageX;
    public static boolean tutorialDone;
    private static Animation tutorialAnim;
    private static String cachedLabel;
    private static int cachedLabelId;
    private static boolean levelComplete;
    private static int spawnLimit;
    static int attackCooldown;
    private static boolean bossSpawned;
    private static boolean active2;
    private static boolean levelTimerEnabled;
    private static int[] initData;

    private static boolean isWaveReady() {
        // Runs once: when introTimer reaches 7 and no map exists, it latches lowMemory and enters
        // the wave tutorial phase. The later return depends only on the latched flags.
        if (!lowMemory && introTimer == 7 && !hasMap) {
            lowMemory = true;
            updatePhase();
            setPending(-1, -6, false);
            resetKeys();
        }

        return !hasMap && lowMemory;
    }

    private static boolean isBuildPhase() {
        // Once sleeping is set it stays latched; before that it is recomputed from difficulty 0,
        // an empty index and state 22 on every call.
        if (!sleeping) {
            if (difficulty == 0 && indexCount() == 0 && state == 22) {
                sleeping = true;
            } else {
                sleeping = false;
            }
        }

        return !freeMode && sleeping;
    }

    private static boolean isPhaseActive() {
        return isWaveReady() || isBuildPhase();
    }

    private static void updatePhase() {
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
                        setScreen(1);
                        setPending(-1, -1, false);
                        cursorCol = 0;
                        if (isPressed(16416)) {
                            handleAction(cursorMenu, cursorOffset + cursorCol);
                            inputState = 2;
                            setPending(-1, -1, false);
                            // Any previous dialogue is reset and its layers released before a new
                            // one is created.
                            if (dialog != null) {
                                dialog.reset();
                                Dialogue.releaseLayers();
                                dialog = null;
                            }

                            dialog = new Dialogue();
                            dialog.start(sprites[3], 411, 411, -1);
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
                            queueSound(24);
                            if (dialog != null && dialog.isWaiting()) {
                                return;
                            }

                            // Leaves through the screen transition and goes to introTimer; this is
                            // blocked while the dialogue still waits for input.
                            nextScreen = introTimer;
                            exitTimer = 4;
                            setPhase2(-1);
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
                            queueSound(25);
                            setFront(31);
                            int tier = tierOf(0);
                            // The tier slot of byteBuffer gets the map index of entry 0.
                            // introTimer 22 is the screen the build tutorial exits to.
                            byteBuffer[tier] = (byte) toMapIndex(0);
                            introTimer = 22;
                            inputState = 2;
                            return;
                        }
                        break;
                    case 2:
                        setScreen(1);
                        setPending(-1, -1, false);
                        cursorCol = 0;
                        if (isPressed(16416)) {
                            queueSound(25);
                            setScreen(2);
                            cursorSub = 0;
                            setPending(-1, -1, false);
                            resetKeys();
                            if (dialog != null) {
                                dialog.reset();
                                Dialogue.releaseLayers();
                                dialog = null;
                            }

                            dialog = new Dialogue();
                            dialog.start(sprites[3], 427, 427, -1);
                        }

                        if (dialog != null && dialog.isWaiting()) {
                            inputState = 3;
                            return;
                        }
                        break;
                    case 3:
                        if (isPressed(16416) || isPressed(8256)) {
                            if (dialog != null && dialog.isWaiting()) {
                                return;
                            }

                            applyCommand(cursorMenu, cursorOffset + cursorCol, cursorSub);
                            setPending(-1, -1, false);
                            resetKeys();
                            inputState = 4;
                            return;
                        }
                        break;
                    case 4:
                        if (isPressed(65536)) {
                            queueSound(24);
                            nextScreen = introTimer;
                            exitTimer = 4;
                            setPhase2(-1);
                            dirty = false;
                            elapsedTicks = 0L;
                            // hasMap is latched and saved only outside debug, which stops
                            // isWaveReady from firing again. In debug the phase stays at state 4.
                            if (!debugFlag) {
                                hasMap = true;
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
        if (id < 0 || !isCollectMode() && !isTargetMode() || bossReady) {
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
                int pick = BaseCanvas.randomInt(0, queueCount);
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
                itemsA[idx].deactivate();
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
            if (bonusDelay >= 0) {
                queuedBonus += seconds;
            } else {
                pendingBonus = seconds;
                queuedBonus = 0;
                bonusDelay = 20;
            }
        }
    }

    public static void setElapsed(int value) {
        if (isTimedMode() || isPhaseActive2() || isCountdownMode()) {
            elapsedTicks2 = value;
        }
    }

    /**
     * Marks enemies as needing a check even when the id resolves to no sprite.
     */
    public static void registerEnemy(int id) {
        checkEnemies = true;
        selectActorAt(id);
        if (enemies2 == null) {
            enemies2 = new Actor[20];
            enemyCount = 0;
        }
        Actor enemy;
        if ((enemy = searchSpriteById(id)) == null) {
            return;
        }

        // Duplicate registrations are ignored, so applyEnemyRule runs once per enemy. The array
        // holds 20 entries and the count is not checked against that size.
        for (int idx = 0; idx < enemyCount; ++idx) {
            if (enemy == enemies2[idx]) {
                return;
            }
        }

        enemies2[enemyCount++] = enemy;
        applyEnemyRule(enemy);
    }

    public static void applyEnemyRule(Actor enemy) {
        if (isSlotOnRow()) {
            // Only type 39 enemies that are tracked, active and have neither flag 64 nor flag 16
            // get attributes[1] raised by one and their level reset to match.
            if (enemy.type == 39 && isEnemyTracked(enemy) && enemy.isActive() && !enemy.hasFlag(64) && !enemy.hasFlag(16)) {
                enemy.attributes[1]++;
                enemy.setLevel(enemy.attributes[1], -1);
            }

        }
    }

    public static void boostEnemy(Actor enemy) {
        if (isSlotOnRow()) {
            if (enemy.type == 39 && isEnemyTracked(enemy)) {
                enemy.setLevel(enemy.attributes[1] + 1, 1);
            }

        }
    }

    public static boolean isEnemyTracked(Actor enemy) {
        if (enemies2 == null) {
            return false;
        } else {
            for (int idx = 0; idx < enemyCount; ++idx) {
                if (enemy == enemies2[idx]) {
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
        if (enemies2 == null) {
            return -1;
        } else {
            int count = 0;
            for (int idx = 0; idx < enemyCount; ++idx) {
                if (enemies2[idx] != null && ((Actor) enemies2[idx]).type == 39 && enemies2[idx].isActive() && !enemies2[idx].isHidden() && !enemies2[idx].hasFlag(64) && enemies2[idx].attributes[6] <= 0) {
                    ++count;
                }
            }
            return count;
        }
    }

    private static int sumEnemyValues() {
        if (enemies2 == null) {
            return 0;
        } else {
            // As a side effect, activeEnemyCount is set to the number of live, visible, unflagged
            // type 39 enemies that were added into the sum.
            activeEnemyCount = 0;
            int sum = 0;

            for (int idx = 0; idx < enemyCount; ++idx) {
                if (enemies2[idx] != null && !Actor.isDead(enemies2[idx]) && enemies2[idx].isActive() && !enemies2[idx].isHidden() && !enemies2[idx].hasFlag(64) && ((Actor) enemies2[idx]).type == 39) {
                    sum += enemies2[idx].attributes[6];
                    ++activeEnemyCount;
                }
            }

            return sum;
        }
    }

    /**
     * Walks every enemy; dead ones are nulled out of enemies2 and cleared from from.selectedTower,
     * and live visible ones are pushed as candidates and compared by pixel distance.
     */
    public static Actor findNearestEnemy(Actor from) {
        if (!isSlotOnRow() && !isPhaseActive2() && !isTargetMode()) {
            return null;
        } else {
            Actor nearest = null;
            int bestDist = Integer.MAX_VALUE;
            cellCountCheck(enemyCount);

            for (int i1 = 0; i1 < enemyCount; ++i1) {
                Actor cand;
                if ((cand = enemies2[i1]) != null) {
                    if (!Actor.isDead(cand) && cand.isActive() && !cand.isHidden() && !cand.hasFlag(64)) {
                        pushItem((Object) cand);
                        int dist;
                        if ((dist = pixelDistance(cand.x, cand.y, from.x, from.y)) < bestDist) {
                            bestDist = dist;
                            nearest = cand;
                        }
                    } else if (Actor.isDead(cand)) {
                        if (from.selectedTower == cand) {
                            from.selectedTower = null;
                        }

                        enemies2[i1] = null;
                    }
                }
            }

            // With about 50% odds, and only when candidates were pushed, a random pushed candidate
            // replaces the nearest one.
            if (BaseCanvas.randomInt(0, 101) < 50 && itemCount2 > 0) {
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
        Actor target = unit.selectedTower;
        int targetId = -1;
        switch (unit.type) {
            case 1:
                targetId = unit.attributes[32];
                break;
            case 22:
                targetId = unit.attributes[17];
                break;
            default:
                break;
        }

        if (targetId != -1) {
            if (target == null) {
                target = findSpriteById(targetId);
            }

            if (target == null || Actor.isDead(target) || !target.isActive() || target.isHidden() || target.hasFlag(64)) {
                // Retargeting happens only when the old target is dead and a targeting mode is on;
                // the new id is written back so later calls reuse it. An inactive, hidden or
                // flag-64 target falls back instead.
                if (target != null && Actor.isDead(target) && (isSlotOnRow() || isPhaseActive2() || isTargetMode())) {
                    if ((target = findNearestEnemy(unit)) != null) {
                        switch (unit.type) {
                            case 1:
                                unit.setAttribute(32, target.id);
                                break;
                            case 22:
                                unit.setAttribute(17, target.id);
                                break;
                            default:
                                break;
                        }
                    } else {
                        target = fallbackTarget;
                    }
                } else {
                    target = fallbackTarget;
                }
            }

            return target;
        }

        return fallbackTarget;
    }

    /**
     * Ignored while waves are disabled, outside wave mode, or for non-positive ticks.
     */
    public static void setNextWave(int ticks) {
        if (!Actor.wavesEnabled) {
            return;
        }
        if (isWaveMode() && ticks > 0) {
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
            queueSound(19);
        }

        if (id >= 0) {
            messageText2 = BaseCanvas.getText(id);
        }

        if (textId >= 0) {
            // textId indexes MusicData.trackTypes, so it must lie within that array.
            messageX = MusicData.trackTypes[textId];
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
        if (animCounter > 0) {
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
                    cachedLabel = (new StringBuffer()).append(prefix).append(": ").toString();
                }

                prefix = cachedLabel;
                // Shows removed / queued. The first count uses the style 2 escape while units
                // remain, and the style 4 escape once all of them are removed.
                if (removedCount < queueCount) {
                    text = (new StringBuffer()).append(prefix).append("\\2").append(removedCount).append("\\4").append(" / ").append(queueCount).toString();
                } else {
                    text = (new StringBuffer()).append(prefix).append("\\4").append(removedCount).append(" / ").append(queueCount).toString();
                }
                break;
            }
            case 1: {
                String prefix;
                if (cachedLabelId != 1068) {
                    cachedLabelId = 1068;
                    prefix = BaseCanvas.getText(1068);
                    cachedLabel = (new StringBuffer()).append("\\0").append(prefix).append(": ").toString();
                }

                prefix = cachedLabel;
                int value = mapRowIndex[0];
                text = (new StringBuffer()).append(prefix).append("\\4").append(value).toString();
                break;
            }
            case 2:
                width = 166;
                height = 128;
                layer = sprites[3];
                text = (new StringBuffer()).append("\\4+ ").append(pendingBonus).append("").append(" s\\0").toString();
                BaseCanvas.setClip(0, 0, 176, 204);
                break;
            case 3:
                centered = true;
                // nextWaveTicks / 18 is shown as the countdown; for example, 90 ticks displays 5.
                text = (new StringBuffer()).append("\\3Next Wave: ").append(nextWaveTicks / 18).toString();
                break;
            case 4: {
                String prefix;
                width = 166;
                height = 134;
                int value = mapRowIndex[0];
                // Rows 1 and 4 share id 1068 but build different cached strings; alternating
                // between them rebuilds the cache every time, and a row that is drawn repeatedly
                // reuses its own string.
                if (cachedLabelId != 1068) {
                    cachedLabelId = 1068;
                    prefix = BaseCanvas.getText(1068);
                    cachedLabel = (new StringBuffer()).append("\\0").append(prefix).append(": ").append(" \\4").toString();
                }

                prefix = cachedLabel;
                text = (new StringBuffer()).append(prefix).append(value).toString();
                break;
            }
            case 5:
                width = 88;
                if (isDialogShown()) {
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
                text = (new StringBuffer()).append("\\0Credits: \\3").append(coins).toString();
                break;
            case 8: {
                String prefix;
                int total;
                int alive;
                if (cachedLabelId != 1070) {
                    cachedLabelId = 1070;
                    prefix = BaseCanvas.getText(1070);
                    cachedLabel = (new StringBuffer()).append(prefix).append(": ").toString();
                }

                prefix = cachedLabel;
                total = enemyCount;
                // alive is below total when some registered enemies are dead, hidden or no longer
                // count as drones; that case uses the style 2 escape.
                if ((alive = countActiveDrones()) < total) {
                    text = (new StringBuffer()).append(prefix).append("\\2").append(alive).append("").append("/\\4").append(total).toString();
                } else {
                    text = (new StringBuffer()).append(prefix).append("\\4").append(alive).append(" / ").append(total).toString();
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
                    textHeight = (fontLayer.getCharHeight() + fontLayer.getLineSpacing()) * widths[0];
                } else {
                    fontLayer.measure(text);
                    textWidth = Layer.getTextWidth();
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
                    int tw = sprites[16].getFrameWidth(22);
                    int th = sprites[16].getFrameHeight(22);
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
                    tutorialAnim.paint(BaseCanvas.screen);
                    fontLayer.setPalette(4);
                    fontLayer.drawString(graphics, text, 88, 102, 3);
                    if (levelComplete) {
                        // The sound plays once; levelComplete is cleared right after.
                        queueSound(14);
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

        if (enemies2 != null) {
            for (int i = 0; i < enemyCount; ++i) {
                enemies2[i] = null;
            }

            enemies2 = null;
            enemyCount = 0;
        }

        elapsedTicks2 = 0;
        frameCounter2 = 0;
        bonusTimer2 = 0;
        checkEnemies = false;
        spawnLimit = 0;
        attackCooldown = 0;
        bossSpawned = false;
        active2 = false;
        levelTimerEnabled = false;
    }

    public static void setSpawnLimit(int limit) {
        if (isSlotOnRow() || isPhaseActive2() || isTargetMode()) {
            spawnLimit = limit;
        }
    }

    public static boolean shouldSpawn() {
        if (isSlotOnRow()) {
            // In slot mode, spawning needs about 50% odds and attackCooldown below spawnLimit. A
            // spawnLimit of 0 therefore blocks all spawns.
            return BaseCanvas.randomInt(0, 101) < 50 && attackCooldown < spawnLimit;
        } else {
            return false;
        }
    }

    public static int getCurrentStat() {
        int stat = 0;

        if (musicEnabled) {
            // cursorCol2 indexes both key tables, so it must be valid for whichever one
            // musicEnabled selects.
            stat = Actor.keyCodes[cursorCol2];
        } else {
            stat = Actor.altKeyCodes[cursorCol2];
        }

        return stat;
    }


    public static void triggerAction(Actor unit) {
        performAction(unit, true);
    }


}
