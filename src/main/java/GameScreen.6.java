import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements TableSource {
    static Actor selectedActor;
    static Actor focusActor;
    static Object[] cachedObjects;
    public static Dialogue dialog;
    private static int currentState;
    private static int overlayState;
    public static Layer[] sprites;
    private static String aboutText;
    private static int activeMenu;
    private static long stateTimer;
    private static short[] textLines;
    private static boolean needsRedraw;
    private static boolean fullRedraw;
    private static int loadingMode;
    private static int nextState;
    private static int scrollOffset;
    private static int splashStage = -1;
    private static boolean screenFlag = false;
    private static int[] mainMenuItems = {2048, 2049, 2050, 2051, 2052, 2053};
    private static int[] optionsMenuItems;
    private static int[] itemFlags;
    private static int[] itemStates;
    private static int[] itemValues;
    private static int[] savedValues;
    private static int[] menuItemData;
    private static int[] menuItems;
    private static int menuLabelId;
    private static int menuCursor;
    private static int menuTop;
    private static int menuItemCount;
    private static int menuVisibleCount;
    private static int transitionType;
    private static boolean confirmActive;
    private static boolean confirmAnswered;
    private static int confirmId;
    private static int confirmChoice;
    private static int menuAnimOffset;
    private static boolean inputBlocked;
    private static boolean keyRepeat;
    private static String menuFooterText;
    private static String statusText;
    private static String titleText;
    private static int musicTimer;
    private static boolean gameInProgress;
    private static String supportUrl;
    private static boolean urlPending;
    private static int scrollStep;
    private static boolean textDirty;
    private static int currentPage;
    private static int lastPage;
    private static int toggleSoundId;
    private static boolean soundPromptDone;
    private static boolean restartRequested;
    private static byte[] selectedRows;
    private static byte[] tableCells;
    private static int slideActive;
    private static int slideStepX;
    private static int slideStepY;
    private static int viewX;
    private static int viewY;
    private static int slideSteps;
    private static int slideKeys;
    private static boolean operatorMode;
    private static byte[] cellScores;
    private static byte[] cellValues;
    private static boolean useBuiltInUrl;
    public static int gameMode;
    private static int levelIndex;
    public static int screenMode;
    public static final int[] presetValues;
    static int refreshMode;
    private static int[] rowBuffer;
    public static int resultValue;
    public static int resultLimit;
    public static boolean menuShown;
    private static boolean audioEnabled;
    private static boolean musicOn;
    private static boolean soundFxOn;
    private static boolean resumePending;
    private static int returnState;
    private static boolean altSoftKeys;

    // Screen handlers take an event: 0 enter, 1 update, 2 paint, 3 leave.
    private static void optionsScreen(int event) {
        if (event == 0) {
            initMenu(-1, optionsMenuItems, 11);
            setSoftKeys(-7, -6, false);
            loadScreen(15, true, true);
            setRepaintMode(1);
            needsRedraw = true;
        }
        if (event == 3) {
            saveSettings(1);
        }
        if (event == 1) {
            animateScreen(15);
            if (activeMenu != -1) {
                scrollMenu(true, true);
                if (isKeyPressed(49184)) {
                    // Item ids keep flag bits in the top nibble, which is masked off before
                    // comparing. Bit 31 marks a disabled item.
                    if ((menuItems[menuCursor] & 0xfffffff) == 2057) {
                        // Both audioEnabled and musicOn are updated in one expression.
                        // audioEnabled stays true while either music or sound effects are on.
                        audioEnabled = (musicOn = !musicOn) || soundFxOn;
                        if (!musicOn) {
                            Audio.stop();
                        }
                        // Inside the game (state 13) only a sound effect confirms the toggle.
                        // Elsewhere, menu music is restarted.
                        if (currentState == 13) {
                            playSound(toggleSoundId);
                        } else {
                            playMusic(1, 0);
                        }
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 2058) {
                        soundFxOn = !soundFxOn;
                        audioEnabled = musicOn || soundFxOn;
                        playSound(25);
                    }
                } else if (isKeyPressed(65536)) {
                    playSound(24);
                    transitionType = 4;
                    // Back reloads the current state, which sends the player to the state the
                    // options screen was opened from.
                    nextState = currentState;
                    setRepaintMode(-1);
                    stateTimer = 0L;
                }
            }
            finishFrame();
        }
        if (event == 2) {
            if (!needsRedraw && !fullRedraw) {
                return;
            }
            drawLayout(15);
            drawText(BaseCanvas.getText(2050), 15, 6, 0);
            for (int row = 0; row < (menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount); row++) {
                int index;
                // Rows wrap modulo the item count, so a scrolled menu shows items from the start
                // again.
                if ((index = (menuTop + row) % menuItemCount) >= 0) {
                    String label = (menuItemData != null ? BaseCanvas.getText(menuItems[index] & 0xfffffff)
                            : new StringBuffer().append(BaseCanvas.getText(menuLabelId)).append(" ").append(index + 1).toString()).toUpperCase();
                    String prefix = new StringBuffer().append(label).append(": ").toString();
                    String line;
                    if (menuItems[index] == 2057) {
                        line = new StringBuffer().append(prefix).append(musicOn ? BaseCanvas.getText(2055) : BaseCanvas.getText(2056)).toString();
                    } else {
                        line = new StringBuffer().append(prefix).append(soundFxOn ? BaseCanvas.getText(2055) : BaseCanvas.getText(2056)).toString();
                    }
                    if (row == menuCursor) {
                        drawItem(15, row + 9, 0, 0);
                        drawText(line, 15, row + 13, 0);
                    } else {
                        drawItem(15, row + 7, 0, 0);
                        drawText(line, 15, row + 11, 0);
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
            menuShown = true;
            if (isMusicPlaying() && currentState == 18) {
                Audio.stop();
            }
            initMenu(4, mainMenuItems, 6);
            setSoftKeys(-7, -6, false);
            setRepaintMode(1);
            needsRedraw = true;
            String appProperty;
            // The support entry is disabled when URL-SUPPORT is missing, empty, or "0".
            if ((appProperty = ((MIDlet) GloftSPHO.instance).getAppProperty("URL-SUPPORT")) == null || appProperty.length() == 0
                    || appProperty.trim().equals("0")) {
                disableMenuItem(2048, true);
            }
            // "Continue"-style entry 2052 is disabled when no game is in progress.
            if (!gameInProgress) {
                disableMenuItem(2052, false);
            }
            // Entering from state 18 starts at the top. Other entries restore the cursor saved on
            // leave in savedValues[4] and [13].
            if (currentState == 18) {
                menuCursor = 0;
                menuTop = 0;
            } else {
                menuCursor = savedValues[4];
                menuTop = savedValues[13];
            }
            menuAnimOffset = -100;
        }
        if (event == 3) {
            savedValues[4] = menuCursor;
            savedValues[13] = menuTop;
            if (nextState == 18) {
                Audio.stop();
            }
        }
        if (event == 1) {
            if (confirmAnswered) {
                confirmAnswered = false;
                // Only a "yes" (choice 1) to confirmation 2068 starts a load. Game mode 14 reloads
                // through state 3 and marks a restart.
                if (confirmId == 2068 && confirmChoice == 1) {
                    if (gameMode == 14) {
                        loadingMode = 2;
                        nextState = 3;
                        changeState(4);
                        restartRequested = true;
                    } else {
                        loadingMode = 2;
                        nextState = 7;
                        changeState(4);
                    }
                    setSoftKeys(-1, -1, false);
                    return;
                }
                // A "yes" to 2070 saves settings before destroying the app, because nothing runs
                // after destroyApp.
                if (confirmId == 2070 && confirmChoice == 1) {
                    Audio.stop();
                    saveSettings(2);
                    GloftSPHO.instance.destroyApp(true);
                    return;
                }
            } else if (activeMenu != -1) {
                int backAllowed;
                // Entry 2071 hides the left soft key and blocks the back key, since selecting it
                // already leads back to state 18.
                if ((menuItems[menuTop + menuCursor] & 0xfffffff) == 2071) {
                    setSoftKeys(-1, -6, false);
                    backAllowed = 0;
                } else {
                    setSoftKeys(-7, -6, false);
                    backAllowed = 1;
                }
                if (isKeyPressed(1028)) {
                    playSound(26);
                    // move up, wrapping to the end and skipping disabled items
                    do {
                        if (--menuCursor < 0) {
                            // Moving up from the very top jumps to the last page, with the cursor
                            // on the last visible row.
                            if (menuTop == 0) {
                                menuCursor = menuItemCount > menuVisibleCount ? menuVisibleCount - 1 : menuItemCount - 1;
                                menuTop = menuItemCount - menuVisibleCount > 0 ? menuItemCount - menuVisibleCount : 0;
                            } else {
                                menuCursor = 0;
                                menuTop--;
                            }
                        }
                    } while ((menuItems[menuTop + menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                } else if (isKeyPressed(2304)) {
                    playSound(26);
                    // move down, wrapping to the start and skipping disabled items
                    do {
                        menuCursor++;
                        // Moving past the last item wraps to the top. Moving past the visible area
                        // scrolls the window by one instead.
                        if (menuTop + menuCursor >= menuItemCount) {
                            menuCursor = 0;
                            menuTop = 0;
                        } else if (menuCursor >= menuVisibleCount) {
                            menuTop++;
                            menuCursor--;
                        }
                    } while ((menuItems[menuTop + menuCursor] & 0x80000000) == Integer.MIN_VALUE);
                } else if (isKeyPressed(49184)) {
                    int selected = menuTop + menuCursor;
                    playSound(25);
                    if ((menuItems[selected] & 0xfffffff) == 2071) {
                        transitionType = 4;
                        nextState = 18;
                        setSoftKeys(-1, -1, false);
                    } else {
                        if ((menuItems[selected] & 0xfffffff) == 2048) {
                            // openUrl returns control to the menu immediately, so no transition or
                            // repaint mode is set for this entry.
                            supportUrl = " ";
                            if (useBuiltInUrl) {
                                supportUrl = BaseCanvas.getDefaultSupportUrl();
                            } else {
                                supportUrl = BaseCanvas.midlet.getAppProperty("URL-SUPPORT");
                            }
                            BaseCanvas.openUrl(supportUrl);
                            playSound(25);
                            return;
                        }
                        if ((menuItems[selected] & 0xfffffff) == 2049) {
                            transitionType = 4;
                            nextState = 26;
                        } else if ((menuItems[selected] & 0xfffffff) == 2072) {
                            transitionType = 4;
                            nextState = 31;
                            returnState = 13;
                        } else if ((menuItems[selected] & 0xfffffff) == 2051) {
                            transitionType = 4;
                            nextState = 16;
                        } else if ((menuItems[selected] & 0xfffffff) == 2050) {
                            transitionType = 4;
                            nextState = 11;
                        } else if ((menuItems[selected] & 0xfffffff) == 2052) {
                            // Confirmations use transition type 2 and stay on this screen,
                            // answered through confirmAnswered on a later frame.
                            transitionType = 2;
                            showConfirm(2068, 0);
                        } else if ((menuItems[selected] & 0xfffffff) == 2053) {
                            transitionType = 2;
                            showConfirm(2070, 0);
                        }
                    }
                    setRepaintMode(-1);
                    stateTimer = 0L;
                } else if (isKeyPressed(65536) && backAllowed != 0) {
                    playSound(24);
                    transitionType = 4;
                    nextState = 18;
                    setRepaintMode(-1);
                    stateTimer = 0L;
                    setSoftKeys(-1, -1, false);
                }
                finishFrame();
            }
        }
        if (event == 2) {
            if (!needsRedraw && !fullRedraw) {
                return;
            }
            if (confirmActive) {
                if (confirmId == 2068 || confirmId == 2070) {
                    animateScreen(8);
                    drawLayout(8);
                    drawLayoutFrame(8, 14, 0, 0, -1, -1);
                    if (confirmId == 2068) {
                        drawTitle(BaseCanvas.getText(2068), 8, 5);
                    } else {
                        drawTitle(BaseCanvas.getText(2070), 8, 5);
                    }
                    if (confirmChoice == 1) {
                        drawItem(8, 7, 0, 0);
                        drawItem(8, 8, 0, 0);
                        drawText(BaseCanvas.getText(2066), 8, 11, 0);
                        drawText(BaseCanvas.getText(2067), 8, 12, 0);
                    } else {
                        drawItem(8, 9, 0, 0);
                        drawItem(8, 6, 0, 0);
                        drawText(BaseCanvas.getText(2066), 8, 10, 0);
                        drawText(BaseCanvas.getText(2067), 8, 13, 0);
                    }
                }
            } else if (overlayState == -1) {
                animateScreen(5);
                drawLayout(5);
                for (int row = 0; row < (menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount); row++) {
                    String label = (menuItemData != null ? BaseCanvas.getText(menuItems[menuTop + row] & 0xfffffff)
                            : new StringBuffer().append(BaseCanvas.getText(menuLabelId)).append(" ").append(row + 1).toString()).toUpperCase();
                    drawItem(5, (menuCursor == row ? 12 : 5) + row, 0, 0);
                    int element = (menuCursor == row ? 26 : 19) + row;
                    if ((menuItems[menuTop + row] & 0x80000000) == Integer.MIN_VALUE) {
                        // disabled items are drawn with a temporary layout value
                        short savedValue = getLayoutValue(5, element, 8);
                        setLayoutValue(5, element, 8, 5);
                        drawText(label, 5, element, 0);
                        setLayoutValue(5, element, 8, savedValue);
                    } else {
                        drawText(label, 5, element, 0);
                    }
                    if (menuCursor == row) {
                        // Passes the highlighted label to the layer that renders it, for example
                        // for scrolling text.
                        sprites[getLayoutValue(5, row + 19, 7)].setCurrentText(label);
                    }
                }
                if (!isFooterHidden()) {
                    drawItem(5, 34, 0, 0);
                    drawText(menuFooterText, 5, 36, 0);
                }
            }
        }
        if (event == 4) {
            if (confirmActive) {
                // With a confirmation open, the reset only returns the answer to "no".
                confirmChoice = 0;
                return;
            }
            menuCursor = 0;
        }
    }

    private static void textScreen(int event) {
        if (event == 0) {
            if (currentState == 28) {
                setSoftKeys(-1, -6, false);
                playMusic(1, 0);
                musicTimer = 0;
            } else {
                setSoftKeys(-7, -1, false);
            }
            aboutText = BaseCanvas.formatText(aboutText = BaseCanvas.getText(3326), buildInfo());
            loadScreen(20, true, true);
            textLines = sprites[getLayoutValue(20, 2, 7)].wrapText(aboutText, getLayoutValue(20, 2, 5));
            textDirty = true;
            scrollOffset = 0;
            currentPage = 1;
            // Pages are 156 pixels tall. lastPage is the zero-based index of the final page: with
            // a 13-pixel line and 30 lines, 390 / 156 = 2, shown as "1 / 3".
            lastPage = (sprites[getLayoutValue(20, 2, 7)].getFontHeight() + sprites[getLayoutValue(20, 2, 7)].getLineGap()) * textLines[0] / 156;
            scrollStep = 156;
        }
        if (event == 1) {
            animateScreen(20);
            // In operator mode, the first confirm press only sets urlPending and shows a notice.
            // The second press opens URL-OPERATOR and leaves the screen.
            if (operatorMode && urlPending) {
                if (isKeyPressed(32768) && currentState == 28) {
                    BaseCanvas.openUrl(BaseCanvas.midlet.getAppProperty("URL-OPERATOR"));
                    playSound(25);
                    changeState(7);
                    savedValues[1] = 0;
                    viewX = 0;
                    viewY = 0;
                }
                return;
            }
            playMusic(1, 0);
            needsRedraw = true;
            if (isKeyPressed(32768) && currentState == 28) {
                playSound(25);
                if (operatorMode) {
                    urlPending = true;
                    return;
                }
                changeState(7);
                savedValues[1] = 0;
                viewX = 0;
                viewY = 0;
            }
            if (isKeyPressed(65536) && currentState != 28) {
                playSound(24);
                changeState(9);
            } else if (isKeyPressed(8256)) {
                scrollOffset -= scrollStep;
                textDirty = true;
            } else if (isKeyPressed(4112)) {
                scrollOffset += scrollStep;
                textDirty = true;
            }
            int lineHeight = sprites[getLayoutValue(20, 2, 7)].getFontHeight() + sprites[getLayoutValue(20, 2, 7)].getLineGap();
            // Scrolling down makes scrollOffset negative, so -312 / 156 + 1 = page 3.
            currentPage = -scrollOffset / 156 + 1;
            // wrap around at both ends of the text
            if (scrollOffset < -lineHeight * textLines[0]) {
                scrollOffset = 0;
                currentPage = 1;
            } else if (scrollOffset == 156) {
                scrollOffset = -lastPage * 156;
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
            if (operatorMode && urlPending) {
                drawLayer(20, 0);
                // Temporarily overrides the y value of element 2 to place the notice. It is
                // restored so the normal text layout is unchanged.
                short savedValue = getLayoutValue(20, 2, 3);
                setLayoutValue(20, 2, 3, 68);
                drawText(BaseCanvas.getText(179), 20, 2, 0);
                setLayoutValue(20, 2, 3, savedValue);
                return;
            }
            if (textDirty) {
                textDirty = false;
            } else if (!fullRedraw) {
                return;
            }
            drawLayout(20);
            drawText(BaseCanvas.getText(90).toUpperCase(), 20, 1, 0);
            // Clips to the 157-pixel text window so lines outside the current page are not drawn.
            // The clip is reset to the full 176 x 204 screen right after.
            BaseCanvas.setClip(getLayoutValue(20, 2, 2), getLayoutValue(20, 2, 3), getLayoutValue(20, 2, 5), 157);
            drawTextBlock(aboutText, 20, 2, 0, scrollOffset, 0, 999);
            BaseCanvas.setClip(0, 0, 176, 204);
            drawText(new StringBuffer().append("").append(currentPage).append(" / ").append(lastPage + 1).toString(), 20, 5, 0);
        }
        if (event == 3) {
            urlPending = false;
            unloadScreen(20, false);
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
            if (!soundPromptDone && !restartRequested) {
                setSoftKeys(-1, -6, false);
                showQuestion(30, 1);
                confirmActive = true;
                loadScreen(2, true, true);
                setRepaintMode(1);
            } else {
                if (!soundPromptDone && !restartRequested) {
                    musicOn = true;
                    soundFxOn = true;
                }
                audioEnabled = musicOn || soundFxOn;
                playMusic(1, 1);
            }
            loadScreen(3, true, true);
            musicTimer = 0;
            // Layer 1 is loaded from pack "/5" only if it is not already in memory. It is released
            // again on leave.
            BaseCanvas.openPack("/5");
            splashStage = 1;
            if (sprites[1] == null) {
                sprites[1] = loadLayer(1, true, true);
            }
            BaseCanvas.closePack();
        }
        if (event == 3) {
            // Layout 2 was loaded only for the sound question, so it is unloaded only when that
            // question was part of this visit.
            if (!soundPromptDone) {
                unloadScreen(2, false);
            }
            unloadScreen(3, false);
            if (sprites[1] != null) {
                sprites[1].release();
                sprites[1] = null;
            }
        }
        if (event == 1) {
            // While the sound question is open, keys are consumed by it and nothing else on this
            // screen reacts.
            if (!soundPromptDone && !restartRequested && confirmAnswered) {
                confirmAnswered = false;
                if (confirmId == 30) {
                    if (confirmChoice == 1) {
                        musicOn = true;
                        soundFxOn = true;
                        audioEnabled = musicOn || soundFxOn;
                        playMusic(1, 1);
                    } else {
                        musicOn = false;
                        soundFxOn = false;
                        audioEnabled = musicOn || soundFxOn;
                    }
                    setSoftKeys(-1, -1, false);
                }
                return;
            }
            if (isKeyPressed(16416)) {
                // With no game in progress, a new game starts at level 0 through the loading state
                // (4), then moves on to state 18.
                if (!gameInProgress) {
                    levelIndex = 0;
                    changeState(4);
                    nextState = 18;
                    loadingMode = 1;
                    savedValues[1] = 0;
                    viewX = 0;
                    viewY = 0;
                    gameMode = 14;
                } else if (resumePending) {
                    resumeSavedGame();
                    loadLevel(3);
                    savedValues[1] = 0;
                    viewX = 0;
                    viewY = 0;
                    savedValues[0] = 0;
                    returnState = 7;
                } else {
                    savedValues[1] = 0;
                    viewX = 0;
                    viewY = 0;
                    savedValues[0] = 0;
                    changeState(7);
                }
                playSound(25);
            }
        }
        if (event == 2) {
            if (!soundPromptDone && !restartRequested && confirmActive) {
                drawLayout(2);
                drawTitle(BaseCanvas.getText(getLayoutValue(2, 5, 16)), 2, 5);
                drawItem(2, confirmChoice == 1 ? 8 : 6, 0, 0);
                drawItem(2, confirmChoice == 0 ? 9 : 7, 0, 0);
                drawLayoutText(2, confirmChoice == 1 ? 12 : 10, 0);
                drawLayoutText(2, confirmChoice == 0 ? 13 : 11, 0);
                animateScreen(2);
            } else {
                animateScreen(3);
                drawLayout(3);
                if (blinkOn()) {
                    drawLayoutText(3, 2, 0);
                }
                drawLayoutText(3, 3, 0);
            }
        }
        if (event == 4) {
            // The sound question defaults to "yes".
            confirmChoice = 1;
        }
    }

    private static void updateSlide() {
        // a new key in the sliding direction ends the slide at once
        if (isKeyPressed(8256) && (slideKeys & 0x2000) != 0 || isKeyPressed(4112) && (slideKeys & 0x1000) != 0) {
            slideKeys = 0;
            viewX += slideStepX * slideSteps;
            viewY += slideStepY * slideSteps;
            slideActive = 0;
            slideStepX = 0;
            slideStepY = 0;
            if (altSoftKeys) {
                setSoftKeys(-11, -9, false);
                return;
            }
            setSoftKeys(-11, -1, false);
            return;
        }
        // Decrement before testing, so exactly slideSteps moves happen after startSlide.
        if (--slideSteps < 0) {
            slideActive = 0;
            slideStepX = 0;
            slideStepY = 0;
            return;
        }
        viewX += slideStepX;
        viewY += slideStepY;
    }

    /**
     * Moves the view between two anchor points of layout 27 (elements 51 + index) in 6 equal
     * steps. Integer division truncates, so a distance of 20 gives a step of 3 and the slide
     * covers 18.
     */
    private static void startSlide(int from, int to) {
        short fromX = getLayoutValue(27, from + 51, 2);
        short fromY = getLayoutValue(27, from + 51, 3);
        short toX = getLayoutValue(27, to + 51, 2);
        short toY = getLayoutValue(27, to + 51, 3);
        slideStepX = (toX - fromX) / 6;
        slideStepY = (toY - fromY) / 6;
        slideActive = 1;
        // updateSlide applies a step while the decremented count is still >= 0. That means 6 moves
        // (counts 5..0), and the slide ends on the frame the count reaches -1.
        slideSteps = 6;
    }

    private static byte cellType(int row, int column) {
        byte cell = cellAt(row, column);
        return CellData.types[cell];
    }

    private static byte cellAt(int row, int column) {
        // The table is stored row-major with a fixed stride of 7 cells per row. Cell (2, 3) is
        // therefore index 17, even for rows that rowLength reports as 6 long.
        return tableCells[row * 7 + column];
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
        return cellValues[cell];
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
                byte cell = cellAt(selectedRows[r], column);
                total += cellScores[cell];
            }
        }
        return total;
    }

    // Formats a number with "," between groups of three digits.
    private static String formatThousands(int value) {
        String prefix = "";
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        // The lowest group is always written as three digits: 1234567 % 1000 = 567, and 1005 %
        // 1000 = 5 becomes "005".
        int lowPart = value % 1000;
        String result = new StringBuffer().append(prefix).append(lowPart / 100).append(lowPart % 100 / 10).append(lowPart % 10).toString();
        do {
            // Shifts one group left each pass. The loop runs until fewer than three digits' worth
            // of groups remain above the current one.
            int group = (value /= 1000) % 1000;
            String separator = ",";
            // Middle groups keep their leading zeros. Only the top group is written without
            // padding, so the result never starts with "0".
            if (value >= 1000) {
                result = new StringBuffer().append("").append(group / 100).append(group % 100 / 10).append(group % 10).append(separator)
                        .append(result).toString();
            } else {
                result = new StringBuffer().append("").append(value % 1000).append(separator).append(result).toString();
            }
        } while (value / 1000 != 0);
        return result;
    }
}
