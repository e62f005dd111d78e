import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas; each screen has a handler taking a phase: 0 enter, 1 update, 2 paint, 3 leave, 4 reset.
public final class GameScreen extends BaseCanvas implements TableSource {
    static Player2 player;
    static Actor dataTable;
    static Actor selectedSlot;
    static Actor activeUnit;
    public static Dialogue dialog;
    private static int returnScreen;
    private static int sortMode;
    public static Layer[] sprites;
    private static String currentText;
    private static int menuIndex;
    private static long elapsedTicks;
    private static short[] frameData;
    private static boolean dirty;
    private static int frameCounter = 0;
    private static boolean buyRequested;
    private static int nextState;
    private static int nextScreen;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean dirty2;
    private static boolean exitRequested;
    private static int[] slotIds;
    private static int[] digitRows;
    private static int[] heldKeys;
    private static int[] colOffsets;
    private static int[] flags2;
    private static int digitCount;
    private static int cursorIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int animFrame;
    private static int exitTimer;
    private static boolean inGame;
    private static boolean dialogPending;
    private static int activeFlag;
    private static int eventCode;
    private static String cheatCode;
    private static int eventArg;
    private static int animTime;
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
    private static String messageText;
    private static String detailText;
    private static String footerText;
    public static String statusMessage;
    private static int charIndex;
    private static int animStep;
    private static int menuReady;
    private static boolean active;
    private static int levelNumber;
    private static boolean levelChanged;
    private static boolean dialogDirty;
    private static boolean resetPending;
    private static int fadeTimer;
    private static boolean introDone;
    public static boolean musicEnabled;
    private static boolean flagA;
    static int cursorCol2;
    private static byte[] cellState;
    private static boolean[] cellRevealed;
    private static byte[] cellMarks;
    private static byte[] cellStates;
    private static byte[] cellFlags;
    private static byte[] byteBuffer;
    static byte activeIndex;
    static byte activeLevel;
    private static boolean canBuy;
    public static int difficulty;
    private static boolean exitRequested3;
    private static byte[] bytesA;
    private static int[] frameTable;
    public static int frontCount;
    public static int backCount;
    static int fadeTicks;
    private static int[] keyHoldTimes;
    private static boolean cheatUnlocked;
    private static boolean aborted;
    public static ScriptRunner currentDialog;
    private static int[] indexMap;
    private static Image background;
    private static int hideDelay;
    private static boolean delayedSound;
    private static int coinsHeld;
    private static int bestTime;
    private static byte[] cellLevels;
    private static byte[] cellCounter;
    static int currentChoice;
    static int choiceCount;
    private static int[] highScores;
    private static boolean hasMap;
    private static boolean freeMode;
    private static boolean hasRadar;
    static boolean hasScanner;
    private static boolean lowMemory;
    private static boolean sleeping;
    static int frameTicks;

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
            // Entering clears every cached string so that the texts for the current difficulty and
            // level are fetched again on the first update and paint.
            resetPending = true;
            labelOk = null;
            bodyText = null;
            statusText = null;
            hintText = null;
            messageText = null;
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
                idleTicks = BaseCanvas.pickInRange(3329, 3356);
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
                        statusText = new StringBuffer()
                                .append(BaseCanvas.getText(3241 + difficulty * 7 + levelOffset()))
                                .append("\n\n").append(BaseCanvas.getText(idleTicks)).toString();
                    }
                    cursorTimer = 6;
                    currentText = statusText;
                }
                frameData = sprites[3].wrap(currentText, getTableValue(1, 4, 5));
                hitFlash = 0;
                atEnd = true;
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
                    queueSound(25);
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
                    releaseSound(nextScreen);
                } else if (atEnd && isPressed(1028)) {
                    // Scrolling up is clamped at 0. The sound only plays when the view actually
                    // moved.
                    firstLine--;
                    initMenu = true;
                    if (firstLine < 0) {
                        firstLine = 0;
                    } else {
                        queueSound(26);
                    }
                } else if (atEnd && isPressed(2304)
                        && frameData[0] - firstLine > cursorTimer) {
                    firstLine++;
                    queueSound(26);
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
            if (canvasWidth > canvasHeight && nextScreen != 18) {
                return;
            }
            if (initMenu) {
                runTriggers(1);
            }
            if (nextScreen == 18 && !hasDialog()) {
                // The two side panels are drawn only when their lookups return a non-negative
                // index. A negative value means there is nothing to show.
                int s = validateIndex(elapsedFor(0));
                if (initMenu && s >= 0) {
                    renderElement(1, 12, 0, 0);
                    if (background == null) {
                        loadBackground();
                    }
                    short x = getTableValue(1, 13, 2);
                    short y = getTableValue(1, 13, 3);
                    BaseCanvas.graphics.drawImage(background, x - background.getWidth() / 2,
                            y - background.getHeight() / 2, 0);
                    if (messageText == null) {
                        messageText = formatSlot(0, s, 6);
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
                    drawTextAligned(messageText, 1, 19, 0);
                }
                int second = mapDirection(elapsedFor(1));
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
                        detailText = formatSlot(1, second, 6);
                    }
                    drawTextAligned(detailText, 1, 20, 0);
                }
            }
            if (!exitRequested) {
                renderElement(1, 0, 0, 0);
                paintSpriteSimple(BaseCanvas.graphics, 1, 1, canvasWidth, canvasHeight, false);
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
                            labelOk = BaseCanvas.getText(3072 + difficulty * 7 + levelOffset());
                            bodyText = BaseCanvas.getText(3156 + difficulty * 7 + levelOffset());
                            hintText = BaseCanvas.getText(38);
                            statusMessage = BaseCanvas.getText(530);
                            // This StringBuffer is built and then discarded; nothing reads it.
                            new StringBuffer().append(
                                    "*********************************************************==")
                                    .append(BaseCanvas.getText(530));
                        }
                        if (initMenu) {
                            drawTextInSlot(labelOk, 5);
                        }
                        BaseCanvas.setColor(6586001);
                        BaseCanvas.fillRect(getTableValue(1, 6, 2), getTableValue(1, 6, 3),
                                getTableValue(1, 6, 5), getTableValue(1, 6, 6));
                        drawTextInSlot(bodyText, 6);
                    }
                    frameData = sprites[3].wrap(currentText,
                            getTableValue(1, 4, 5));
                    sprites[3].setStyle(0);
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
                                if ((i1 != highlightLine) || (!isBlinkOn())) {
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
                                // Scrolling moves 2 pixels per frame. After 14 pixels the window
                                // has advanced one whole line, so the offset resets and the scroll
                                // ends.
                                if (loaded) {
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
                        if (isBlinkOn()) {
                            drawTextAligned(footerText, 1, 3, 0);
                        }
                    } else {
                        // Table slot 2 column 7 chooses which sprite set prepares the hint text.
                        short image = getTableValue(1, 2, 7);
                        sprites[image].prepare(hintText);
                        drawTextAligned(hintText, 1, 2, 0);
                    }
                } else if ((hintText != null) && (!exitRequested)) {
                    short image = getTableValue(1, 2, 7);
                    sprites[image].prepare(hintText);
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
                l.drawString(g, new StringBuffer().append("\\4")
                        .append(text).toString(), x, y, anchor);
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
        l.drawString(g, new StringBuffer().append("\\4").append(buffer.toString()).toString(), x, y,
                anchor);
        charIndex++;
    }

    // Main menu screen.
    private static void runMenuPhase(int action) {
        if (action == 0) {
            setListAt(2, digitRows, 11);
            setPending(-7, -6, false);
            setPhase2(1);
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
            heldKeys[2] = cursorIndex;
            clearTable(14, false);
            clearTable(17, false);
            saveSection(1);
        }
        if (action == 1) {
            advanceFrame(14);
            if (dialogPending) {
                dialogPending = false;
                setPhase2(-1);
                elapsedTicks = 0L;
                if (activeFlag == 1) {
                    // Event 97 with argument 1 is a confirmed new game. Every progress array and
                    // flag goes back to its starting value before section 3 is saved.
                    if (eventCode == 97 && eventArg == 1) {
                        musicEnabled = false;
                        flagA = false;
                        hideDelay = 0;
                        exitRequested3 = false;
                        active = false;
                        hasMap = false;
                        hasRadar = false;
                        freeMode = false;
                        sleeping = false;
                        hasScanner = false;
                        lowMemory = false;
                        cursorCol2 = 0;
                        musicEnabled = false;
                        for (int idx = 0; idx < cellState.length; idx++) {
                            cellState[idx] = 0;
                            cellMarks[idx] = 0;
                        }
                        for (int idx = 0; idx < cellRevealed.length; idx++) {
                            cellRevealed[idx] = false;
                        }
                        for (int idx = 0; idx < cellLevels.length; idx++) {
                            cellLevels[idx] = 0;
                        }
                        for (int idx = 0; idx < cellCounter.length; idx++) {
                            cellCounter[idx] = 0;
                        }
                        for (int idx = 0; idx < cellStates.length; idx++) {
                            // Only the first cell starts in state 1. All other cells start locked
                            // at 0.
                            if (idx == 0) {
                                cellStates[idx] = 1;
                                cellFlags[idx] = 0;
                            } else {
                                cellStates[idx] = 0;
                                cellFlags[idx] = 0;
                            }
                        }
                        currentChoice = -1;
                        choiceCount = -1;
                        for (int idx = 0; idx < byteBuffer.length; idx++) {
                            byteBuffer[idx] = -1;
                        }
                        for (int idx = 0; idx < highScores.length; idx++) {
                            highScores[idx] = 0;
                        }
                        activeIndex = -1;
                        activeLevel = -1;
                        // A new game starts with 3500 coins and a best time of 1.
                        coinsHeld = 3500;
                        bestTime = 1;
                        saveSection(3);
                        aborted = false;
                        markListItem(94, false);
                        exitTimer = 2;
                        String text = BaseCanvas.getText(98);
                        activeFlag = 0;
                        eventCode = -1;
                        cheatCode = text;
                        // The message is fitted to 126 px and prepared in sprite set 4 before it
                        // is shown on the in-game panel.
                        currentText = sprites[4].fitToWidth(cheatCode, 126);
                        sprites[4].prepare(currentText);
                        dirty = true;
                        inGame = true;
                        cursorIndex = 0;
                    }
                } else if (activeFlag == 0) {
                    introDone = true;
                    exitTimer = 4;
                    nextScreen = 3;
                    setPending(-1, -1, false);
                    dirty = false;
                }
            } else if (menuIndex != -1) {
                if (isPressed(1028)) {
                    queueSound(26);
                    // Moving up wraps from the first item to the last. Items whose flag word has
                    // the top bit set are disabled and skipped. This loop only ends if at least
                    // one item is enabled.
                    do
                        if (--cursorIndex < 0) {
                            cursorIndex = itemCount + cursorIndex;
                        }
                    while ((flags2[cursorIndex]
                            & 0x80000000) == Integer.MIN_VALUE);
                } else if (isPressed(2304)) {
                    queueSound(26);
                    // Moving down wraps from the end back to index 0 and skips disabled items in
                    // the same way.
                    do
                        if (++cursorIndex >= itemCount) {
                            cursorIndex -= itemCount;
                        }
                    while ((flags2[cursorIndex]
                            & 0x80000000) == Integer.MIN_VALUE);
                } else if (isPressed(49184)) {
                    queueSound(25);
                    // The low 28 bits of a flag word hold the item's text id, and that id decides
                    // the action taken.
                    if ((flags2[cursorIndex] & 0xfffffff) == 88) {
                        exitTimer = 4;
                        nextScreen = 16;
                    } else if ((flags2[cursorIndex] & 0xfffffff) == 90) {
                        exitTimer = 4;
                        nextScreen = 19;
                    } else if ((flags2[cursorIndex] & 0xfffffff) == 94) {
                        exitTimer = 2;
                        setActiveTextQuiet(97, 0);
                        animTime = -100;
                    } else if ((flags2[cursorIndex] & 0xfffffff) == 31) {
                        exitTimer = 4;
                        nextScreen = 11;
                    }
                    setPhase2(-1);
                    elapsedTicks = 0L;
                } else if (isPressed(65536)) {
                    queueSound(24);
                    // Going back before the game has started skips straight to screen 3 and marks
                    // the intro as done.
                    if (!active) {
                        introDone = true;
                        exitTimer = 4;
                        nextScreen = 3;
                        setPending(-1, -1, false);
                    } else {
                        exitTimer = 4;
                        nextScreen = 7;
                    }
                    setPhase2(-1);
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
                    short[] lines = sprites[3].wrap(currentText, 156);
                    sprites[3].drawWrapped(BaseCanvas.graphics, currentText, lines, 88, 82, 0, -1, 3);
                } else {
                    runTriggers(17);
                    String text;
                    if (canBuy) {
                        text = BaseCanvas.getText(97);
                    } else {
                        text = BaseCanvas.getText(514);
                    }
                    drawTextAligned(BaseCanvas.getText(94), 17, 5, 0);
                    if (isBlinkOn()) {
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
                            text = BaseCanvas.getText(flags2[itemId] & 0xfffffff);
                        } else {
                            text = new StringBuffer().append(BaseCanvas
                                    .getText(digitCount)).append(" ").append(itemId + 1)
                                    .toString();
                        }
                        // The disabled test and the cursor test use the row index idx, not itemId,
                        // so they only line up with the items when scrollOffset is 0.
                        if ((flags2[idx] & 0x80000000) == Integer.MIN_VALUE) {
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
            menuReady = 1000;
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
                queueSound(26);
                dialogDirty = true;
                levelChanged = true;
            }
            if (isPressed(8256)) {
                if (++levelNumber > 6) {
                    levelNumber = 1;
                }
                currentText = BaseCanvas.getText(2073 + (levelNumber - 1));
                queueSound(26);
                dialogDirty = true;
                levelChanged = true;
            }
            if (isPressed(65536)) {
                queueSound(24);
                releaseSound(returnScreen);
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
                text = new StringBuffer().append("").append(levelNumber).append(" / ").append(6).toString();
                drawTextAligned(text, 19, 3, 0);
                levelChanged = false;
            }
            renderElement(19, 5, 0, 0);
            renderElement(19, 4, 0, 0);
        }
        if (action == 4) {
            menuReady = 1000;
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
                queueSound(26);
            } else if (isPressed(49184)) {
                if (cursorIndex == 0) {
                    queueSound(25);
                    resetPending = true;
                    fadeTimer = 30;
                    if (sprites[13] != null) {
                        sprites[13] = null;
                    }
                    if (sprites[7] != null) {
                        sprites[7] = null;
                    }
                    cheatUnlocked = false;
                    releaseAll();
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
                        Actor.instances[idx] = null;
                        Actor.count = 0;
                    }
                    // State, layout and scripts are rebuilt in that order before the actors are
                    // sorted, so sortActors sees the fresh set.
                    resetState();
                    loadLayout();
                    loadScripts(bytesA);
                    sortActors(0);
                    if (player != null) {
                        Player2.resetTables();
                        setPhase(0);
                    }
                    releaseSound(18);
                } else {
                    queueSound(24);
                    releaseSound(13);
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
}
