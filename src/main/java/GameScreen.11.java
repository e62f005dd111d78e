import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends BaseCanvas implements TableSource {

    static Player2 player;
    static Actor initialObject;
    static Actor target;
    static Object[] cachedObjects;
    static int itemCount2;
    public static Dialogue transition;
    public static int state;
    private static int sortKey;
    public static Layer[] sprites;
    public static Layer[] tileImages;
    private static String currentText;
    private static int menuIndex;
    private static long elapsed_ms;
    private static short[] frameData;
    private static long fpsTime;
    private static int[] keyCodes = { 2048, 2049, 2050, 2051, 2052, 2053 };
    private static int[] cellX;
    private static int cursorIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static String cheatCode;
    private static short[][][] cellData;
    private static int cellB;
    private static int animFrame2;
    private static int cursorPos;
    private static int cursorMax;
    private static int[] spriteIndex;
    private static boolean atEnd;
    private static String labelOk;
    private static String bodyText;
    private static String statusText;
    private static String hintText;
    private static String footerText;
    public static String statusMessage;
    private static String labelExit;
    private static byte[] paletteBytes;
    private static byte[] pixelBytes;
    static int cursorCol2;
    static int cursorRow2;
    private static byte[] cellState;
    private static boolean[] cellRevealed;
    private static byte[] cellMarks;
    private static byte[] cellStates;
    private static byte[] cellFlags;
    private static byte[] gridBytes;
    private static byte[] byteBuffer;
    static byte activeIndex;
    private static String coinType;
    private static Animation animator;
    public static int score;
    public static int[] bounds;
    private static byte[] bytesB;
    private static byte[] heightBytes;
    static int clipRight;
    static int clipBottom;
    public static int frontCount;
    public static Actor[] actors;
    public static final int[] colors;
    public static int actorCount;
    public static Actor[] sortedActors;
    private static int pressedKeys;
    private static int keysDown;
    private static int heldKeysNow;
    private static int keysTapped;
    static int fadeTicks;
    private static int keysUp;
    private static int comboKey;
    private static int comboCount;
    public static int limit;
    private static int animCounter;
    private static int idleTicks2;
    private static int powerMax;
    public static int bestScore;
    private static int spawnTimer;
    public static byte[][][] layers;
    public static short[] scriptOffsets;
    public static ScriptRunner currentDialog;
    private static int[] indexMap;
    private static int eventCount;
    private static int eventIndex;
    private static Image background;
    public static boolean paintEnabled;
    private static Actor[] pool;
    private static int poolCount;
    private static Position bufferA;
    private static Position bufferB;
    private static boolean atTarget;
    public static Player currentPlayer;
    private static int[] highScores;
    static int attackCooldown;

    // Depth used for draw ordering: the y position, or the ground line for type 0 actors
    private static int sortDepth(Actor actor) {
        if (actor.type != 0) {
            return actor.y;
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
                if (sortedActors[i].depth > sortedActors[j].depth || sortedActors[i].depth == -1) {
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
        keysTapped |= keysDown;
        heldKeysNow |= keysDown;
    }

    protected final void keyReleased(int key) {
        keysUp |= keyToBit(key);
        heldKeysNow &= ~keysUp;
    }

    public static boolean isHeld(int mask) {
        if ((keysTapped & mask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isComboReady(int mask) {
        // A combo counts only while exactly the same key set is pressed and fewer than limit
        // repeats have occurred.
        if ((pressedKeys & mask) != 0 && pressedKeys == comboKey && comboCount < limit) {
            return true;
        }

        return false;
    }

    private static int firstPressedKey() {
        // Scans the low 20 bits, matching the masks keyToBit produces; returns -1 when none is
        // pressed.
        for (int i = 0; i < 20; i++) {
            if ((pressedKeys & 1 << i) != 0) {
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
        pressedKeys = 0;
        keysDown = 0;
        keysUp = 0;
        fadeTicks = -1;
    }

    public static void releaseKeys(int mask) {
        keysTapped &= ~mask;
        pressedKeys &= ~mask;
    }

    public static void resetItems(int count) {
        itemCount2 = 0;
        // The array only grows; a smaller count keeps the larger array, but all slots are nulled.
        if (cachedObjects == null || count > cachedObjects.length) {
            cachedObjects = new Object[count];
        }

        for (int i = 0; i < cachedObjects.length; i++) {
            cachedObjects[i] = null;
        }

    }

    public static int getItemCount() {
        return itemCount2;
    }

    public static void swapItems(int first, int second) {
        Object temp = cachedObjects[first];
        cachedObjects[first] = cachedObjects[second];
        cachedObjects[second] = temp;
    }

    public static void pushItem(Object item) {
        // No capacity check: callers must push at most the count passed to resetItems.
        cachedObjects[itemCount2] = item;
        ++itemCount2;
    }

    public static Object pickRandomItem() {
        // Picks uniformly from the filled slots; with no items it reads slot 0, which is null.
        int idx = BaseCanvas.randomRange(0, itemCount2 - 1 + 1);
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
        return (screenX >> 8) - Animation.getCameraX();
    }

    public static int screenToLogicalY(int screenY) {
        return (screenY >> 8) - Animation.getCameraY() + 36;
    }

    public static int logicalToScreenX(int logicalX) {
        // The shift binds after the addition, so the camera offset is applied in pixels before
        // scaling.
        return logicalX + Animation.getCameraX() << 8;
    }

    public static int logicalToScreenY(int logicalY) {
        return logicalY - 36 + Animation.getCameraY() << 8;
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
                int left = actor.motionData[1] << 8;
                int top = actor.motionData[2] << 8;
                int right = actor.x;
                int bottom = actor.y;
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
        return pixelDistance(a.x, a.y, b.x, b.y);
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
        int col1 = BaseCanvas.toPixels(x1) / 14;
        int row1 = BaseCanvas.toPixels(y1) / 14;
        int col2 = BaseCanvas.toPixels(x2) / 14;
        int row2 = BaseCanvas.toPixels(y2) / 14;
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
        if (idleTicks2 == 2 && animCounter >= powerMax) {
            return true;
        } else {
            return false;
        }
    }

    public static void startCountdownDefault() {
        startCountdown(16);
    }

    public static void startCountdown(int max) {
        idleTicks2 = 2;
        animCounter = 0;
        powerMax = max;
    }

    public static void startCountupDefault() {
        startCountup(16);
    }

    public static void startCountup(int start) {
        idleTicks2 = 1;
        animCounter = start;
        powerMax = start;
    }

    public static void stopTimer() {
        idleTicks2 = 0;
    }

    private static void paintTimerBar() {
        BaseCanvas.setClip(0, 0, 176, 204);
        if (idleTicks2 == 0) {
            return;
        } else {
            BaseCanvas.setColor(0);
            // Bar height runs from 0 at animCounter 0 up to half the screen, e.g. powerMax 16 and
            // animCounter 8 gives 102 - 51 = 51; powerMax must not be 0.
            int h = 204 / 2 - 204 / 2 * (powerMax - animCounter) / powerMax;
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
        eventCount = 0;
        eventIndex = 4;
    }

    public static void setSlideOut() {
        eventCount = 22;
        eventIndex = -4;
    }

    private static void loadBackground() {
        if (background == null) {
            int tier;
            if (player != null) {
                tier = player.getTier();
            } else {
                tier = elapsedFor(0);
            }

            // A tier of -1 leaves the background unset so a later call tries again.
            if (tier != -1) {
                int capacity = tierCapacity(validateIndex(tier));
                Layer layer;
                int frame = (layer = tileImages[3]).getFrame(capacity, 0);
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
        if (highScores[8] > 0 || Player2.anyUnlocked()) {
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
            layer = tileImages[spriteIndex[code]];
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
            layer = tileImages[spriteIndex[code]];
        } else {
            layer = sprites[code];
        }

        int frame = getTableValue(col, row, 6);
        short seq;
        if ((seq = getTableValue(col, row, 7)) >= 0) {
            frame = layer.getFrame(seq, 0);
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
        if (seq >= 0) {
            renderElement(col, row, 0, 0);
        } else {
            int shakeY = 0;
            int shakeX = 0;
            int cellFrame = frame;
            short[] cell = cellData[col][row];
            int baseFrame = cell[6];
            short layerCode = cell[5];
            short sequence = cell[7];
            short delayOffset = cell[14];
            short moveX = cell[15];
            short moveY = cell[16];
            short drawFlags = cell[17];
            if (cellFrame != -1) {
                baseFrame = cellFrame;
            }

            Layer layer1;
            if (layerCode > 0x13) {
                layer1 = tileImages[spriteIndex[layerCode]];
            } else {
                layer1 = sprites[layerCode];
            }

            short sequenceMode = cell[18];
            if (layer1 != null) {
                // Eased slide-in / slide-out offset of the element
                if (menuIndex == -1 || menuIndex == 1) {
                    if (elapsed_ms < cellB) {
                        // Time still left for this element, with its own delay subtracted so
                        // elements can start staggered.
                        int remaining = cellB - cursorPos - (int) elapsed_ms - delayOffset;
                        int startX = -(moveX * cursorMax) / 100;
                        int startY = -(moveY * cursorMax) / 100;
                        int step;
                        // A non-negative step means the element is still easing in; negative means
                        // it is in the trailing cursorPos window.
                        if ((step = remaining * animFrame2 / 1000) >= 0) {
                            int steps = (cellB - cursorPos) * animFrame2 / 1000;
                            int sumAll = 0;
                            int sumDone = 0;

                            // Triangular sums give an eased curve: the offset shrinks faster near
                            // the end, e.g. 4 steps with step 3 gives (10 - 7) / 10 of moveX.
                            for (int n = 1; n <= steps; ++n) {
                                sumAll += n;
                                if (n >= step) {
                                    sumDone += n;
                                }
                            }

                            // sumAll is 0 when steps is below 1, which would divide by zero, so
                            // cellB - cursorPos must span at least one frame's worth of time.
                            shakeX += startX + moveX * (sumAll - sumDone) / sumAll;
                            shakeY += startY + moveY * (sumAll - sumDone) / sumAll;
                        } else {
                            int steps = cursorPos * animFrame2 / 1000;
                            int sumAll = 0;
                            int sumDone = 0;

                            for (int n = 1; n <= steps; ++n) {
                                sumAll += n;
                                if (n >= -step) {
                                    sumDone += n;
                                }
                            }

                            shakeX += startX * sumDone / sumAll;
                            shakeY += startY * sumDone / sumAll;
                        }
                    }
                }

                int saved = layer1.getPalette();
                if (cell[9] == 1) {
                    layer1.setPalette(cell[8]);
                }

                if (sequence >= 0 || sequenceMode <= -1) {
                    if (sequence < 0) {
                        layer1.drawFrame(BaseCanvas.screenGraphics, baseFrame, cell[2] + shakeX, cell[3] + shakeY, drawFlags, 0, 0);
                    } else {
                        // Bit 1024 marks a sequence drawn only while cell[12] is 0; bits 512 and
                        // 1024 are masked off before drawing.
                        if ((sequence & 1024) == 0 || cell[12] == 0) {
                            layer1.drawSequence(BaseCanvas.screenGraphics, sequence & -1537, baseFrame, cell[2] + shakeX, cell[3] + shakeY, 0, 0, 0);
                        }
                    }
                }

                // The layer palette is shared, so it is always restored after an element tints it.
                layer1.setPalette(saved);
            }

        }

        BaseCanvas.setClip(0, 0, 176, 204);
        if (col == 6 && row == 21) {
            if (sprites[11] != null) {
                if (atTarget) {
                    sprites[11].draw(g, 9, x, y, 0);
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
        bufferA = Actor.markerPosition(min);
        bufferB = Actor.markerPosition(max);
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
                            inside = actor.x >= bufferA.pixelX && actor.y >= bufferA.pixelY
                                    && actor.x <= bufferB.pixelX && actor.y <= bufferB.pixelY ? 1 : 0;
                        }

                        if (actor.isActive() && !actor.hasFlag(64) && !Actor.isExcluded(actor) && !actor.isBusy() && inside != 0) {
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

    public static void resetAll() {
        PlaybackThread.stopPlayer();
        setPending(-1, -1, false);
        resetBuffer(20);
    }

    public static void reset2() {
        resetAll();
    }
}
