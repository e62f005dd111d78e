public final class GameScreen extends BaseCanvas implements TableSource {
   public static boolean needsRedraw2 = true;
   private static int refreshCountdown = 3;
   static Actor primaryActor;
   static Actor secondaryActor;
   static Object[] sharedObjects;
   public static Dialogue transition;
   private static int callerScreen;
   private static int activeScreen;
   public static Layer[] sprites;
   private static String statusText;
   private static int menuIndex;
   private static long elapsedTicks;
   private static boolean dirty;
   private static boolean buyRequested;
   private static int nextState;
   private static int nextScreen;
   private static int pendingValue;
   private static int currentScreen = -1;
   private static int currentPhase = -1;
   private static int pendingScreen = -1;
   private static int[] rowValues;
   private static int[] columnValues;
   private static int[] tileColumns;
   private static int[] slotValues;
   private static int exitTimer;
   private static boolean inGame;
   private static boolean dialogPending;
   private static int eventCode;
   private static int eventArg;
   private static int animTime;
   private static short[][][] cellData;
   private static short[][][] backupCellData;
   private static int cursorPos;
   private static int cursorMax;
   private static int scrollPos;
   private static int scrollMax;
   private static int scrollStep;
   private static byte[] flags;
   private static int firstLine;
   private static int highlightLine;
   private static int cursorTimer;
   private static int idleTicks;
   private static int waitTicks;
   private static String titleText;
   private static int animStep;
   private static int animFrame;
   private static boolean active;
   private static int maxCount;
   static int worldIndex;
   static int currentLevel;
   private static short[] levelCosts;
   private static byte[] byteBuffer;
   static byte activeLevel;
   private static boolean autoScroll;
   private static boolean iapEnabled;
   private static boolean canBuy;
   private static boolean isHighScore;
   private static boolean cancelled;
   private static boolean hasHelp;
   private static String[] itemNames;
   private static int[] itemPrices;
   private static int dialogChoice;
   private static int cursorPosition;
   private static int[] itemKinds;
   private static String[] menuLabels;
   private static boolean pendingExit;
   public static int difficulty;
   private static String[] descriptions;
   public static int frontCount;
   public static int backCount;
   public static int sideCount;
   public static int[] upgradeTable;
   public static int queuedScreen;
   public static final int[] keyCodes;
   public static final int[] actionCodes;
   static int fadeTicks;
   public static int bestScore;
   public static int bannerTicks;
   public static boolean secondaryMode;
   private static int[] rowIndices;
   private static int[] mapItems;
   public static boolean menuOpened;
   private static byte[] cellLevels;
   private static byte[] tierFlags;
   public static boolean redrawNeeded;
   public static boolean quitRequested;
   private static int menuState;
   private static int cursorMenu;
   private static int cursorCol;
   private static int cursorOffset;
   private static int cursorSub;
   private static boolean exitRequested;
   private static int actionDelay;
   private static int returnScreen;
   private static boolean isActive;
   private static Animation activeDialog;
   private static boolean lostLife;
   private static boolean gameOverFlag;
   private static int lastRow;
   private static boolean exitPending;
   private static int lastKey;
   private static int slideOffset;
   private static int lastMenuPanel;
   private static int lastRowSel;
   private static int[] bonusTable;
   private static int[] rewardTable;
   private static int[] penaltyTable;
   public static boolean ended;
   private static boolean fireHeld;
   private static int blinkTimer;
   private static boolean hasMap;
   private static boolean freeMode;
   private static byte inputState;
   static boolean bossReady;
   private static String messageText;
   private static int[] itemIndex;
   static int frameTicks;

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
         menuOpened = true;
         // A lastKey of -1 means no single column is marked as changed. The draw pass then
         // repaints every column and the full background.
         lastKey = -1;
         buildMenuMap();
         setScreen(0);
         setPhase(1);
         // maxCount is shown as "maxCount / 150" in both the grid panel and the detail panel, so
         // it has to be set before the first draw.
         maxCount = computeTotalCost();
         if (isBattleMode()) {
            setPending(-1, -1, false);
            cursorCol = 0;
            if (isWaveReady()) {
               cursorOffset = 0;
            } else if (isBuildPhase()) {
               cursorOffset = 0;
            }
         } else if (!isEditMode() && (callerScreen == 8 || callerScreen == 22)) {
            // Coming back from screen 8 or 22 outside edit mode, the cursor lands on the first
            // slot whose flag is still off. Flag 1 slots are numbered from 12 in the shared index,
            // so 12 is taken off to get a position in panel 1.
            int idx = 0;
            if (!isFlagOn(0)) {
               idx = rowIndexOf(0);
            } else if (!isFlagOn(1)) {
               idx = rowIndexOf(1);
               idx -= 12;
               cursorMenu = 1;
            }

            setScreen(1);
            // A flat slot index becomes a column and a page start with four slots per page. For
            // example, idx 9 gives column 1 and cursorOffset 8.
            cursorCol = idx % 4;
            cursorOffset = idx / 4 << 2;
            if (isFlagOn(1)) {
               int slotVal = readSlot(1);
               // The level is written back only when it differs from the stored slot value. This
               // avoids saving section 9 on every return.
               if (activeLevel != slotVal) {
                  activeLevel = (byte)slotVal;
                  saveSection(9);
               }
            }
         } else if (autoScroll && isActive && isEditMode() && (callerScreen == 8 || callerScreen == 22)) {
            int slotVal = readSlot(1);
            if (activeLevel != slotVal) {
               activeLevel = (byte)slotVal;
               saveSection(9);
               // Changing the active level here forces a redraw, and refreshCountdown starts again
               // at 3.
               needsRedraw2 = true;
               refreshCountdown = 3;
            }

            // A negative result from validateIndex means slot 0 holds no usable cell. The code
            // then tries the direction mapped from slot 1, minus 12 to land in panel 1, and falls
            // back to 0 when that is also negative.
            int cellIdx = validateIndex(readSlot(0));
            cursorMenu = 0;
            if (cellIdx < 0) {
               if ((cellIdx = mapDirection(slotVal) - 12) >= 0) {
                  cursorMenu = 1;
               } else {
                  cellIdx = 0;
               }
            }

            setScreen(1);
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
            setScreen(1);
            clearFocus();
         }

         // Returning from screen 35 (the purchase dialog) either commits the pending purchase for
         // a high score or puts the cursor back. A cancelled or exiting dialog resets the cursor
         // to the first panel, and clears pendingExit there.
         if (callerScreen == 35) {
            if (isHighScore && hasPending()) {
               commitPending();
            } else {
               if (!cancelled && !pendingExit) {
                  cursorMenu = 4;
                  setScreen(1);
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

            resetPending();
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
            exitMenu();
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
                  setScreen(1);
               } else {
                  resetPending();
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
                     if (dialogChoice == 0) {
                        queueSound(25);
                        queueScreen(35);
                        return;
                     }

                     queueSound(25);
                     if (canBuy) {
                        loadSelectedItem();
                     }

                     exitPending = true;
                     return;
                  }

                  // The back key closes the dialog and returns to the grid, unless an exit is
                  // already pending.
                  if (isPressed(65536) && !exitPending) {
                     fireHeld = true;
                     queueSound(24);
                     setScreen(1);
                  }

                  return;
               }

               queueSound(26);
               dialogChoice = dialogChoice == 0 ? 1 : 0;
               return;
            }

            if (menuState == 2) {
               advanceFrame(26);
               advanceFrame(28);
            } else {
               advanceFrame(26);
               updateSlide();
            }

            // A menuIndex of -1 blocks all grid input. Drawing also stops at the check on
            // menuIndex further down.
            if (menuIndex != -1) {
               if (activeDialog != null) {
                  if (activeDialog.isDone()) {
                     activeDialog = null;
                  } else {
                     activeDialog.advance(BaseCanvas.frameTime);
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
                           int count = slotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub >= count) {
                              cursorSub = 0;
                           }

                           redrawNeeded = true;
                        }
                     } else if (isPressed(1028)) {
                        fireHeld = true;
                        if (menuState == 2) {
                           --cursorSub;
                           int count = slotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub < 0) {
                              cursorSub = count - 1;
                           }

                           redrawNeeded = true;
                        }
                     }
                  }
               } else {
                  if (menuState == 1) {
                     handleSelect();
                  }

                  // Grid input is taken only once the slide animation has finished, so the cursor
                  // cannot move while the page is still animating.
                  if (isSlideDone()) {
                     if (isPressed(2304)) {
                        fireHeld = true;
                        queueSound(26);
                        if (menuState == 0) {
                           setScreen(1);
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
                              idx2 = (idx = countSlots(cursorOffset)) + cursorOffset;
                           } else {
                              idx2 = slotLimit(cursorMenu);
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
                           int count = slotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub >= count) {
                              cursorSub = 0;
                           }

                           redrawNeeded = true;
                        }

                        actionDelay = 0;
                     } else if (isPressed(1028)) {
                        fireHeld = true;
                        queueSound(26);
                        if (menuState == 1) {
                           lastKey = cursorCol;
                           // Up from the top row (columns 0 and 1) leaves the grid and returns to
                           // the tab bar (menuState 0).
                           if (cursorCol < 2) {
                              setScreen(0);
                           } else {
                              cursorCol -= 2;
                           }

                           activeDialog = null;
                        } else if (menuState == 2) {
                           --cursorSub;
                           int count = slotCount(cursorMenu, cursorOffset + cursorCol);
                           if (cursorSub < 0) {
                              cursorSub = count - 1;
                           }

                           redrawNeeded = true;
                        }

                        actionDelay = 0;
                     } else if (isPressed(4112)) {
                        fireHeld = true;
                        queueSound(26);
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
                                    int idx = countSlots(0);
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
                                 renderSprites(0);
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
                        queueSound(26);
                        if (menuState == 0) {
                           lastKey = -1;
                           if (++cursorMenu >= 5) {
                              cursorMenu = 0;
                           }

                           cursorCol = 0;
                           cursorOffset = 0;
                        } else if (menuState == 1) {
                           lastKey = cursorCol;
                           int idx = slotLimit(cursorMenu);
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

                                 renderSprites(1);
                              }
                           } else if (canBuy && cursorMenu == 4) {
                              fireHeld = true;
                              lastKey = -1;
                              int idx2 = countSlots(cursorOffset);
                              if (cursorCol + 1 < idx2) {
                                 ++cursorCol;
                              } else if (cursorOffset == 0 && cursorOffset + 4 < idx) {
                                 int idx3 = countSlots(cursorOffset += 4);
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
                           applyCommand(cursorMenu, cursorOffset + cursorCol, cursorSub);
                           redrawNeeded = true;
                        }

                        actionDelay = 0;
                        redrawNeeded = true;
                     } else if (isPressed(16416)) {
                        fireHeld = true;
                        redrawNeeded = true;
                        quitRequested = true;
                        if (menuState == 2) {
                           applyCommand(cursorMenu, cursorOffset + cursorCol, cursorSub);
                        } else if (menuState == 1) {
                           // Selecting a grid slot starts the press animation at the position of
                           // table 26 row 111 + column, then runs the slot's action.
                           activeDialog = new Animation(sprites[9], 0, 0);
                           activeDialog.setScale(1, 1);
                           short left = getTableValue(26, 111 + cursorCol, 2);
                           short top = getTableValue(26, 111 + cursorCol, 3);
                           activeDialog.setOffset(left, top);
                           handleAction(cursorMenu, cursorOffset + cursorCol);
                        }
                     }
                  }

                  // When the buy panel is cancelled or an exit is requested, the menu closes at
                  // once and this tick's drawing is skipped.
                  if (cursorMenu == 4 && (cancelled || exitRequested)) {
                     closeMenu();
                     dirty = false;
                     return;
                  }

                  if (isPressed(32768)) {
                     fireHeld = true;
                     // Start leaves for screen 18 after a 1-tick timer, but only when the menu is
                     // active and canStart allows it.
                     if (isActive && canStart()) {
                        if (autoScroll && callerScreen == 22) {
                           resetStage();
                        }

                        nextScreen = 18;
                        nextState = 1;
                        exitTimer = 1;
                        setPhase(-1);
                        dirty = false;
                        elapsedTicks = 0L;
                     }

                     actionDelay = 0;
                  } else if (isPressed(65536)) {
                     fireHeld = true;
                     queueSound(24);
                     if (menuState != 0 && menuState != 1) {
                        if (menuState == 2) {
                           setScreen(1);
                        }
                     } else if (returnScreen != -1) {
                        nextScreen = returnScreen;
                        exitTimer = 4;
                        setPhase(-1);
                        dirty = false;
                        elapsedTicks = 0L;
                        if (autoScroll && (callerScreen == 22 || returnScreen == 22)) {
                           int col = findTileColumn(worldIndex, currentLevel);
                           int idx = worldIndex << 1;
                           // The step flag is chosen from two per world (worldIndex * 2) by the
                           // parity of the tile column.
                           int idx2 = col % 2 == 0 ? 1 : 0;
                           difficulty = MusicData.stepFlags[idx + idx2];
                           currentLevel = getTileCode(worldIndex, col - 1);
                        }
                     }

                     actionDelay = 0;
                  }
               }
            }
         }

         updatePhase();
         int idx = countSlots(cursorOffset);
         // Table 26 is copied again when the panel or the page changes. On buy pages the item
         // cells are then moved to centre a short last page: with 1 item a shift of +40 x and +30
         // y, with 2 items +30 y, with 3 items +40 x on the third cell.
         if (lastRowSel == cursorOffset && lastMenuPanel == cursorMenu || cursorMenu != 4) {
            if (lastMenuPanel != cursorMenu) {
               copyTable(26);
            }
         } else {
            lastMenuPanel = cursorMenu;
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

         lastMenuPanel = cursorMenu;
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
         if (activeScreen != 35) {
            isActive = false;
            autoScroll = false;
         }

         activeDialog = null;
         lostLife = false;
         gameOverFlag = false;
         clearFocus();
         resetSlide();
      }

      if (event == 2) {
         if (exitPending) {
            drawHeader();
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
            switch(getMapItem(cursorPosition)) {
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
               body = Actor.format(getString(565), messageText);
               firstLabel = getString(564);
            } else {
               title = getString(563);
               body = Actor.format(getString(562), messageText);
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
               drawElement(34, (dialogChoice == choice ? 7 : 5) + choice);
               drawTextAligned(choice == 0 ? firstLabel : secondLabel, 34, (dialogChoice == choice ? 11 : 9) + choice, 0);
            }

            if (exitPending) {
               drawHeader();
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

                  String text6 = formatSlot(cursorMenu, cursorOffset + cursorCol, 6);
                  if (iapEnabled && cursorMenu == 4) {
                     String text7 = "";
                     long coinValue = 0L;
                     switch(getMapItem(cursorCol + cursorOffset)) {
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

                     text6 = text7 + formatNumber((int)coinValue);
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
                     if (formatSlot(cursorMenu, idx2, 6) != "" || inputState == 1) {
                        paintElement(26, 45 + cursorCol, 0, 0);
                        paintElement(26, 49 + cursorCol, 0, 0);
                     }

                     if (inputState == 2) {
                        showHelp();
                        paintElement(26, 111, 0, 0);
                     }

                     if (inputState == 1) {
                        paintElement(26, 81, 0, 0);
                        drawTextAligned("" + slotValue(cursorMenu, idx2, 0), 26, 57, 0);
                        paintElement(26, 111, 0, 0);
                     }

                     int pVal;
                     if (cursorMenu == 1) {
                        // Panel 1 slots come after the first 12 in the shared index, so 12 is
                        // added before the lookup.
                        pVal = slotIndex(cursorMenu, idx2 + 12);
                     } else {
                        pVal = slotIndex(cursorMenu, idx2);
                     }

                     setTableValue(26, 53 + cursorCol, 7, pVal);
                     paintElement(26, 53 + cursorCol, 0, 0);
                     if (formatSlot(cursorMenu, idx2, 6) != "") {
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
                        if (formatSlot(cursorMenu, idx2, 6) != "") {
                           BaseCanvas.setClip(left2, top2, width2, height2 + 2);
                           BaseCanvas.fillRect(left2, top2, width2, height2 + 1);
                        }

                        int item = getMapItem(cursorCol + cursorOffset);
                        drawTextAligned(itemNames[item], 26, 61 + cursorCol, 0);
                        BaseCanvas.setClip(clipX, clipY, clipW, clipH);
                     }
                  } else {
                     BaseCanvas.setClip(getTableValue(26, 73 + cursorCol, 2), getTableValue(26, 73 + cursorCol, 3), getTableValue(26, 73 + cursorCol, 5), getTableValue(26, 73 + cursorCol, 6));
                     paintElement(26, 45 + cursorCol, 0, 0);
                     paintElement(26, 49 + cursorCol, 0, 0);
                     drawTextAligned(formatLabel(cursorMenu, cursorOffset + cursorCol), 26, 73 + cursorCol, 0);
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
                  drawSelection();
               }

               if (autoScroll && isEditMode() && canStart()) {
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
            drawSelection();
         }

         if (menuState == 0 || menuState == 1) {
            int slotTotal = slotLimit(cursorMenu);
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
               drawTextAligned(formatLabel(cursorMenu, cursorOffset + cursorCol), 26, 73 + cursorCol, offset);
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

         if (menuIndex == -1) {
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
            drawText("" + getRequiredCoins(), 26, 10);
            drawText("" + maxCount + " / " + 150, 26, 12);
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
                  if ((idx4 = cursorOffset + idx3) >= slotLimit(cursorMenu)) {
                     break;
                  }

                  boolean selected = isSelected(cursorMenu, idx4);
                  int pVal;
                  if (cursorMenu == 1) {
                     pVal = slotIndex(cursorMenu, idx4 + 12);
                  } else {
                     pVal = slotIndex(cursorMenu, idx4);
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

                  if (isKnownTier(cursorMenu)) {
                     if (cursorMenu != 0 && cursorMenu != 1) {
                        if (cursorMenu == 2) {
                           if (hasFirstFlag(idx4)) {
                              int textId;
                              if (isChoice(idx4)) {
                                 if (idx3 == cursorCol) {
                                    if (!freeMode && callerScreen != 22 && bannerTimer() <= 1) {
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
                              int valueA = slotValue(cursorMenu, idx4, 0);
                              int valueB;
                              if ((valueB = slotValue(cursorMenu, idx4, 1)) > 0) {
                                 paintElement(26, idx3 + 77, 0, 0);
                                 drawTextAligned("" + valueB, 26, idx3 + 57, 0);
                              } else {
                                 paintElement(26, idx3 + 81, 0, 0);
                                 drawTextAligned("" + valueA, 26, idx3 + 57, 0);
                              }
                           }

                           if (!selected) {
                              String text6 = formatSlot(cursorMenu, idx4, 6);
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

                        if (canAfford(itemId)) {
                           int textId;
                           if (isLevelComplete(itemId)) {
                              if (idx3 == cursorCol) {
                                 if (!freeMode && callerScreen != 22 && bannerTimer() <= 1) {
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
                           drawTextAligned(getString(textId), 26, idx3 + 61, 0);
                        } else {
                           int valueA = slotValue(cursorMenu, idx4, 0);
                           int valueB;
                           if ((valueB = slotValue(cursorMenu, idx4, 1)) > 0) {
                              paintElement(26, idx3 + 77, 0, 0);
                              drawTextAligned("" + valueB, 26, idx3 + 57, 0);
                              rewardTable[idx3] = valueB;
                           } else {
                              paintElement(26, idx3 + 81, 0, 0);
                              drawTextAligned("" + valueA, 26, idx3 + 57, 0);
                              penaltyTable[idx3] = valueA;
                           }
                        }

                        if (!selected) {
                           String text6 = formatSlot(cursorMenu, idx4, 6);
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
                        kind = slotValue(cursorMenu, idx4, 2);
                     }

                     int valueA = slotValue(cursorMenu, idx4, 0);
                     int valueB;
                     if ((valueB = slotValue(cursorMenu, idx4, 1)) > 0) {
                        String text7 = "" + formatNumber(valueB);
                        paintElement(26, idx3 + 77, 0, 0);
                        drawTextAligned(text7, 26, idx3 + 57, 0);
                     } else {
                        if (cursorMenu == 4 && kind > 0 && iapEnabled) {
                           switch(getMapItem(idx3 + cursorOffset)) {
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
                           text8 = "" + formatNumber(valueA);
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
                        String text9 = formatSlot(cursorMenu, idx4, 6);
                        if (iapEnabled && cursorMenu == 4) {
                           String text6 = "";
                           long coinValue = 0L;
                           switch(getMapItem(idx3 + cursorOffset)) {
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

                           text9 = text6 + formatNumber((int)coinValue);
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
                           int total = getTotal(idx4);
                           drawTextAligned("X" + total, 26, idx3 + 69, 0);
                        }
                     }
                  }

                  if (selected) {
                     drawTextAligned(formatLabel(cursorMenu, cursorOffset + idx3), 26, idx3 + 73, 0);
                  }
               }
            }

            int slotTotal = slotLimit(cursorMenu);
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
               drawText("" + getRequiredCoins(), 28, 8);
            }

            drawText("" + maxCount + " / " + 150, 28, 10);
            int category = cursorMenu;
            int slot = cursorOffset + cursorCol;
            if (category == 1) {
               slot += 12;
            }

            if (quitRequested) {
               drawElement(28, 11);
            }

            setTableValue(28, 13, 7, slotIndex(cursorMenu, slot));
            if (quitRequested) {
               paintElement(28, 13, 0, 0);
               drawText(formatSlot(category, slot, 6), 28, 14);
               String description = formatSlot(category, slot, 1);
               BaseCanvas.setColor(6650510);
               BaseCanvas.fillRect(getTableValue(28, 15, 2), getTableValue(28, 15, 3), getTableValue(28, 15, 5), getTableValue(28, 15, 6));
               quitRequested = false;
               drawText(description, 28, 15);
            }

            int count = slotCount(category, slot);
            int premiumPrice = 0;
            int price = 0;
            int levelFrame = 0;

            // Each of up to 3 stats gets its label set before the count check. This keeps the text
            // width known even when the loop stops early.
            for (int stat = 0; stat < 3; ++stat) {
               short[] spriteCell = cellData[28][stat + 26];
               messageText = formatSlot(category, slot, stat + 2);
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
                        levelFrame = gearUpgradeLevel(slot, stat + 1) + 1;
                     }
                  } else {
                     levelFrame = upgradeLevel(slot, stat + 1) + 1;
                  }

                  drawSpriteSimple(BaseCanvas.panelImage, 28, stat + 41, levelFrame, 4, false);
               }

               String statText = " : ";
               if (category != 0 && category != 1) {
                  if (category == 2) {
                     if (stat == 0) {
                        statText = statText + primaryGearStatText(slot, false);
                     } else if (stat == 1) {
                        statText = statText + secondaryGearStatText(slot, false);
                     } else if (stat == 2) {
                        statText = statText + tertiaryGearStatText(slot, false);
                     }
                  }
               } else if (stat == 0) {
                  statText = statText + primaryStatText(slot, false);
               } else if (stat == 1) {
                  statText = statText + secondaryStatText(slot, false);
               } else if (stat == 2) {
                  statText = statText + tertiaryStatText(slot, false);
               }

               messageText = formatSlot(category, slot, stat + 2) + statText;
               if (redrawNeeded) {
                  drawText(messageText, 28, stat + 26);
               }

               // For the focused stat, the line gains "-> next value" when an upgrade is available
               // and is wrapped to the width of cell 16.
               if (cursorSub == stat) {
                  if (category != 0 && category != 1) {
                     if (category == 2 && canUpgradeGear(slot, stat)) {
                        if (stat == 0) {
                           messageText = messageText + " -> \\4" + primaryGearStatText(slot, true);
                        } else if (stat == 1) {
                           messageText = messageText + " -> \\4" + secondaryGearStatText(slot, true);
                        } else if (stat == 2) {
                           messageText = messageText + " -> \\4" + tertiaryGearStatText(slot, true);
                        }
                     }
                  } else if (canUpgrade(slot, stat)) {
                     if (stat == 0) {
                        messageText = messageText + " -> \\4" + primaryStatText(slot, true);
                     } else if (stat == 1) {
                        messageText = messageText + " -> \\4" + secondaryStatText(slot, true);
                     } else if (stat == 2) {
                        messageText = messageText + " -> \\4" + tertiaryStatText(slot, true);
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
                        if (!canUpgradeGear(slot, stat)) {
                           maxed = true;
                        } else {
                           premiumPrice = gearUpgradePrice(slot, stat, 1);
                           price = gearUpgradePrice(slot, stat, 0);
                        }
                     }
                  } else if (!canUpgrade(slot, stat)) {
                     maxed = true;
                  } else {
                     premiumPrice = upgradePrice(slot, stat, 1);
                     price = upgradePrice(slot, stat, 0);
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
         } else if (autoScroll && isEditMode() && canStart()) {
            paintElement(26, 16, 148, 0);
         }

         if (exitPending) {
            drawHeader();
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
               drawSelection();
            }

            if (transition != null && transition.isWaiting()) {
               transition.draw();
            }
         }

         // fireHeld forces one full repaint, then is cleared at the end of every draw.
         fireHeld = false;
      }
   }
}
