public final class GameScreen
extends BaseCanvas
implements TableSource {
    static Player2 fallbackTarget;
    static Actor mainActor;
    static Actor altActor;
    public static Dialogue dialog;
    private static String currentText;
    private static int menuIndex;
    private static int pendingRow;
    private static int nextState;
    private static int nextScreen;
    private static int[] cellIndex;
    private static int[] itemFlags;
    private static int[] heldKeys;
    private static int animFrame;
    private static int exitTimer;
    private static int activeFlag;
    private static int eventCode;
    private static int[] mapVersions;
    private static int[] spriteIndex;
    private static boolean active;
    private static boolean finished;
    public static boolean musicEnabled;
    private static boolean flagA;
    static int cursorCol2;
    private static boolean flagB;
    static int cursorRow2;
    private static byte[] cellState;
    private static byte[] cellStates;
    private static int[] mapData;
    private static int bonusTimer;
    private static int countB;
    public static int difficulty;
    private static boolean exitRequested3;
    public static int score;
    public static int statB;
    private static byte[] bytesA;
    public static int frontCount;
    static int fadeTicks;
    public static boolean fullscreen;
    private static boolean flagD;
    private static int[] indexMap;
    public static int bannerTimer;
    private static int[] mapRowIndex;
    static boolean debugFlag;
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
    private static boolean pendingStop;
    public static String[] labels;
    private static int[] auxTable;
    private static int savedA;
    private static int bonusTimer2;
    private static boolean active2;
    private static int[] initData;

    private static void handleEvent2(int event) {
        if (event == 0) {
            byte flag;
            if (active2) {
                debugFlag = true;
                if (difficulty != 14) {
                    switch (flag = getTileFlag(cursorCol2, cursorRow2)) {
                        case 0: {
                            mapRowIndex[6] = bonusTimer2;
                            break;
                        }
                        case 1: {
                            mapRowIndex[6] = sampleA();
                            break;
                        }
                        case 2: {
                            mapRowIndex[6] = savedA;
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
                            mapRowIndex[6] = fallbackTarget.slotTotal();
                            break;
                        }
                        case 8: {
                            mapRowIndex[6] = mapRowIndex[4];
                            debugFlag = true;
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
                    // flagD forces the top result: full match and the last threshold as the value,
                    // scaled back to units for flag 0. It is cleared so it applies once.
                    if (flagD) {
                        matchIndex = 5;
                        mapRowIndex[6] = mapData[rowBase + 5 - 1];
                        if (flag == 0) {
                            mapRowIndex[6] = mapRowIndex[6] * 1000;
                        }
                        flagD = false;
                    }
                    // mapRowIndex[7] holds the match count 0..5; a new best per difficulty and
                    // slot is stored in cellState and saved.
                    mapRowIndex[7] = matchIndex;
                    if (mapRowIndex[7] > cellState[difficulty * 7 + mapSlot()]) {
                        cellState[difficulty * 7 + mapSlot()] = (byte)mapRowIndex[7];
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
                    flagB = false;
                } else {
                    flagB = true;
                }
            } else {
                int tileCol = GameScreen.findTileColumn(cursorCol2, cursorRow2);
                // Column 11 with tile column 4 and debugFlag set marks the exit case; flagA is set
                // only when music is off.
                if (cursorCol2 == 11 && tileCol == 4 && debugFlag) {
                    exitRequested3 = true;
                    if (!musicEnabled) {
                        flagA = true;
                    }
                } else {
                    exitRequested3 = false;
                }
            }
            GameScreen.saveSection(2);
        }
        if (event == 1) {
            // Difficulty 14 takes its own ending route and never bumps countB; elsewhere countB
            // counts only columns other than 4.
            if (difficulty == 14) {
                Animation.update();
                nextState = 2;
                nextScreen = 7;
                GameScreen.applyStep(4);
                GameScreen.setPhase2(-1);
                finished = true;
            } else {
                if (GameScreen.findTileColumn(cursorCol2, cursorRow2) != 4) {
                    ++countB;
                }
                nextScreen = 22;
                nextState = 2;
                GameScreen.applyStep(4);
            }
        }
        if (event == 2) {
            BaseCanvas.resetCanvas(0);
            // 176 by 204 is the full clip area restored after drawing.
            BaseCanvas.setClipRect(0, 0, 176, 204);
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
        score = 0;
        statB = 0;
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
        switch (GameScreen.getTileFlag(cursorCol2, cursorRow2)) {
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
        bonusTimer = GameScreen.maxSlots();
        int tileCol = GameScreen.findTileColumn(cursorCol2, cursorRow2);
        // True only for a valid column that is not the last of the maxSlots slots.
        return tileCol < bonusTimer - 1 && tileCol >= 0;
    }

    static void advanceIfLast() {
        if (difficulty == 14) {
            return;
        }
        bonusTimer = GameScreen.maxSlots();
        int tileCol = GameScreen.findTileColumn(cursorCol2, cursorRow2);
        // On the last column, and only while fewer than 5 slots exist, the tile in the next column
        // is unlocked and saved.
        if (tileCol == bonusTimer - 1 && tileCol >= 0 && bonusTimer < 5) {
            byte nextTile = GameScreen.getTileAt(cursorCol2, tileCol + 1);
            cellStates[nextTile] = 1;
            GameScreen.saveSection(10);
            GameScreen.saveSection(5);
        }
    }

    private static String formatValue(int index) {
        int base = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        // index runs 1..5, so index - 1 picks one of the row's five thresholds.
        int value = mapData[base + index - 1];
        byte tileType = GameScreen.getTileFlag(cursorCol2, cursorRow2);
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
                text = text + GameScreen.formatNumber(value);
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
        if (GameScreen.getTileFlag(cursorCol2, cursorRow2) == 0) {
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
        drawProgressBar(BaseCanvas.graphics, 6, 21, pos, span, true);
    }

    private static void startRange() {
        int lowBound = GameScreen.bound(false);
        int highBound = GameScreen.bound(true);
        currentValue = lowBound;
        targetValue = mapRowIndex[6];
        int base = difficulty * 7 * 5 + GameScreen.mapSlot() * 5;
        int maxVal = mapData[base + 5 - 1];
        if (GameScreen.getTileFlag(cursorCol2, cursorRow2) == 0) {
            maxVal *= 1000;
        }
        int small = 0;
        if (highBound < 10 && lowBound < 10) {
            small = 1;
        }
        if (small != 0) {
            lowBound *= 1000;
            highBound *= 1000;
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
            if (GameScreen.getTileFlag(cursorCol2, cursorRow2) == 0) {
                stepValue *= 1000;
            }
            if (currentValue >= stepValue && lowBound < highBound || currentValue <= stepValue && lowBound > highBound) {
                ++extraCount;
                GameScreen.queueSound(19);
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
        // This reads coordsY at offset minus 1 even when mapRowIndex[7] is 0.
        if (accumulator >= coordsY[base + mapRowIndex[7] - 1]) {
            accumulator = coordsY[base + mapRowIndex[7] - 1];
        }
        // skip the animation on key press
        if (GameScreen.isPressed(16416)) {
            GameScreen.queueSound(25);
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
        if (GameScreen.getTileFlag(cursorCol2, cursorRow2) == 0) {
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
        switch (GameScreen.getTileFlag(cursorCol2, cursorRow2)) {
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
}
