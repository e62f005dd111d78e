public final class GameScreen extends BaseCanvas implements TableSource {
   public static boolean redraw = true;
   private static int repaintCount = 3;
   static Actor primaryActor;
   static Actor secondaryActor;
   public static Dialogue dialogue;
   private static int gameMode;
   public static Layer[] layers;
   private static String statusText;
   private static int focusIndex;
   private static long stateTimer;
   private static boolean screenVisible;
   private static boolean overlayVisible;
   private static int nextState;
   private static boolean lastFlag;
   private static int loadStage = -1;
   private static int[] savedValues;
   private static int[] optionValues;
   private static int[] scores;
   private static int[] softKeyIds;
   private static int[] cursors;
   private static int[] chapterTitles;
   private static int[] chapterTitleIds;
   private static int chapterLabelId;
   private static int chapterCursor;
   private static int transitionType;
   private static boolean promptOpen;
   private static boolean promptAnswered;
   private static int promptId;
   private static int promptChoice;
   private static boolean holdFlag;
   private static boolean skipFlag;
   private static boolean menuFlag;
   private static String titleText;
   private static String infoText;
   private static int scrollOffset;
   private static boolean progressLoaded;
   private static boolean altModeSelected;
   public static boolean altMode;
   private static boolean altModeUnlocked;
   private static int forcedRedrawFrames;
   private static byte[] chapterIds;
   private static int collectedCount;
   static int currentChapter;
   private static int dragState;
   private static int mapOffsetX;
   private static int mapOffsetY;
   private static int scrollDirection;
   private static boolean menuOpen;
   private static int menuCursor;
   private static int menuSlide;
   private static boolean operatorLinkEnabled;
   private static boolean saveOnEnter;
   private static int menuItemCount;
   static int screenType;
   private static byte[] itemsFound;
   private static byte[] itemsFoundAlt;
   private static byte[] chapterFlags;
   private static byte[] chapterFlagsAlt;
   private static int[] unlockThresholds;
   private static short[] slotTable;
   private static short[] defaultSlots;
   private static byte[] slotItems;
   static byte defaultSlot;
   static byte defaultSlotValue;
   private static int starCount;
   private static int slotPosition;
   private static String lastText;
   public static int stage;
   public static int stageProgress;
   private static int[] extraValues;
   public static final int[] frameTable;
   static int frameCounter;
   private static boolean drawSuspended;
   private static boolean unlockAll;
   public static int score;
   public static int highScore;
   private static int[] savedOrder;
   public static int bonus;
   public static boolean trialMode;
   private static int unlockedCount;
   private static int[] extraTable;
   static int pendingChapter;
   private static int loadingTarget;
   private static int[] foundCounts;
   private static int[] totalCounts;
   private static boolean fullMapMode;
   private static byte selectedEntry;
   static int hintIndex;

   // Phase 0 enters the screen, 1 updates it, 2 draws it, 3 leaves it, 4 sets a prompt's default answer
   private static void setPhase(int phase) {
      // Layer 13 is loaded from archive "/5" only the first time the screen is entered and is kept
      // afterwards, so re-entering skips the load.
      if (phase == 0) {
         if (layers[13] == null) {
            loadStage = 1;
            BaseCanvas.openArchive("/5");
            layers[13] = loadLayer(10, true, true);
            BaseCanvas.closeArchive();
         }

         // Entry is always in this order: music, soft key labels, dialogue, transition, then the
         // derived counters and cursor, which the draw phase reads.
         playMusic(4);
         setSoftKeyLabels(-1, softKeyIds);
         if (fullMapMode) {
            setSoftKeys(-11, -9, false);
         } else {
            loadScreen(10, true, true);
            // Any earlier dialogue is reset and its layers released before a new one is made, so
            // only one dialogue owns the shared layers at a time.
            if (dialogue != null) {
               dialogue.reset();
               Dialogue.releaseLayers();
               dialogue = null;
            }

            dialogue = new Dialogue();
            setSoftKeys(-1, -1, false);
            // Which text pair the dialogue opens with depends on how the screen was reached:
            // 407–409 only when the mode is not 31 and no entry is selected, otherwise 412–413.
            if (gameMode != 31 && selectedEntry == -1) {
               dialogue.start(layers[3], 407, 409, -1);
            } else {
               dialogue.start(layers[3], 412, 413, -1);
            }
         }

         startTransition(1);
         // The unlocked count is recomputed on every entry because it depends on the found items
         // saved since the last visit.
         unlockedCount = computeUnlockedCount();
         chapterCursor = cursors[1];
         dragState = 0;
         collectedCount = countCollectedItems();
         // The map is positioned from table 27 rows 51 onward, one row per chapter, using columns
         // 2 and 3 as the x and y of that chapter.
         short x = getTableValue(27, 51 + chapterCursor, 2);
         short y = getTableValue(27, 51 + chapterCursor, 3);
         // Once set, the unlocked flag is never cleared here. It is taken from the first chapter
         // flag of the mode that is not in use: the alt table while in the normal mode, the main
         // table while in alt mode.
         if (!altModeUnlocked) {
            if (!altMode) {
               altModeUnlocked = chapterFlagsAlt[0] == 1;
            } else {
               altModeUnlocked = chapterFlags[0] == 1;
            }
         }

         // In mode 28, once the alt mode is unlocked, the opening dialogue is replaced by text 568
         // alone.
         if (gameMode == 28 && altModeUnlocked) {
            loadScreen(10, true, true);
            if (dialogue != null) {
               dialogue.reset();
               Dialogue.releaseLayers();
               dialogue = null;
            }

            dialogue = new Dialogue();
            dialogue.start(layers[3], 568, 568, -1);
         }

         // The map is offset so the chapter point lands at 88, 102. For a point at 120, 150 this
         // gives offsets 32 and 48.
         mapOffsetX = x - 88;
         mapOffsetY = y - 102;
         scrollOffset = 0;
         // Settings are written only when a flag asks for it, and the flag is cleared straight
         // after so the next entry does not save again.
         if (saveOnEnter) {
            saveSettings(1, 0);
         }

         saveOnEnter = false;
         menuOpen = false;
         // The menu starts closed and fully slid out at 132, with the cursor on the last item.
         menuCursor = menuItemCount - 1;
         menuSlide = 132;
         resetView();
      }

      if (phase == 3) {
         if (dialogue != null) {
            dialogue.reset();
            Dialogue.releaseLayers();
            dialogue = null;
         }

         // The chapter cursor is stored back into slot 1 of the shared cursors on leaving, and is
         // read back from there on the next entry.
         cursors[1] = chapterCursor;
      }

      if (phase == 1) {
         // A pending prompt answer is handled once and cleared, and no other input is read on that
         // frame.
         if (promptAnswered) {
            promptAnswered = false;
            // For prompt 41, answer 1 saves record 2 and quits. The return stops the rest of the
            // update from running after quit.
            if (promptId == 41 && promptChoice == 1) {
               saveRecord(2);
               BaseCanvas.quit();
               return;
            }

            if (promptId == 41 && promptChoice == 0) {
               chapterCursor = 0;
            } else if (promptId == 567 && promptChoice == 1 && altModeUnlocked) {
               // Swapping the mode flips both the selection and the active flag, so the selection
               // always mirrors the active mode.
               altModeSelected = !altModeSelected;
               altMode = !altMode;
               redraw = true;
               applyModeSwap();
               // Swap the found items and chapter flags of both modes
               byte[] swap = new byte[84];
               System.arraycopy(itemsFound, 0, swap, 0, itemsFound.length - 1);
               System.arraycopy(itemsFoundAlt, 0, itemsFound, 0, itemsFound.length - 1);
               System.arraycopy(swap, 0, itemsFoundAlt, 0, itemsFound.length - 1);
               saveRecord(4);
               System.arraycopy(chapterFlags, 0, swap, 0, chapterFlags.length - 1);
               System.arraycopy(chapterFlagsAlt, 0, chapterFlags, 0, chapterFlags.length - 1);
               System.arraycopy(swap, 0, chapterFlagsAlt, 0, chapterFlags.length - 1);
               // Counts and cursor are rebuilt from the newly active arrays so the map shows the
               // other mode's progress.
               unlockedCount = computeUnlockedCount();
               chapterCursor = 0;
               dragState = 0;
               collectedCount = countCollectedItems();
               saveRecord(10);
            }
         } else if (!fullMapMode) {
            selectTable(27);
            if (gameMode != 31 && selectedEntry == -1) {
               // Input is ignored while the dialogue waits. Otherwise key 32768 leaves for state
               // 31 with loading target 7.
               if ((dialogue == null || !dialogue.isWaiting()) && isKeyPressed(32768)) {
                  playSound(25);
                  nextState = 31;
                  transitionType = 4;
                  loadingTarget = 7;
                  startTransition(-1);
                  screenVisible = false;
                  stateTimer = 0L;
                  processKeys();
               }
            } else if ((dialogue == null || !dialogue.isWaiting()) && isKeyPressed(16416) && chapterCursor < unlockedCount) {
               currentChapter = chapterIds[chapterCursor];
               playSound(25);
               starCount = countCollected();
               nextState = 8;
               cursors[10] = 0;
               transitionType = 4;
               startTransition(-1);
               stateTimer = 0L;
               processKeys();
            }
         } else if (dialogue == null || !dialogue.isWaiting()) {
            selectTable(27);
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

               if (isKeyPressed(1028)) {
                  playSound(26);
                  // Item 1 is the operator link. When the link is off the cursor steps over it,
                  // and it wraps around at both ends.
                  if (++menuCursor == 1 && !operatorLinkEnabled) {
                     menuCursor++;
                  }

                  if (menuCursor >= menuItemCount) {
                     menuCursor = 0;
                  }
               } else if (isKeyPressed(2304)) {
                  playSound(26);
                  if (--menuCursor == 1 && !operatorLinkEnabled) {
                     menuCursor--;
                  }

                  if (menuCursor < 0) {
                     menuCursor = menuItemCount - 1;
                  }
               } else if (isKeyPressed(16416)) {
                  playSound(25);
                  if (menuCursor == 2) {
                     transitionType = 4;
                     nextState = 9;
                     cursors[2] = 0;
                     startTransition(-1);
                     screenVisible = false;
                     stateTimer = 0L;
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
                        transitionType = 2;
                        showExitPrompt(41, 0);
                        startTransition(-1);
                        stateTimer = 0L;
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

               if (dragState == 1) {
                  updateDrag();
               } else if (focusIndex != -1) {
                  if (isKeyPressed(6416)) {
                     playSound(26);
                     // The chapter cursor is clamped to 0–5 (6 chapters). It only animates when it
                     // actually moved.
                     if (--chapterCursor < 0) {
                        chapterCursor = 0;
                     } else {
                        scrollDirection = 0;
                        scrollDirection = 4096;
                        animateCursor(chapterCursor + 1, chapterCursor);
                     }
                  } else if (isKeyPressed(9284)) {
                     playSound(26);
                     if (++chapterCursor >= 6) {
                        chapterCursor--;
                     } else {
                        scrollDirection = 0;
                        scrollDirection = 8192;
                        animateCursor(chapterCursor - 1, chapterCursor);
                     }
                  } else if (isKeyPressed(16416) && chapterCursor < unlockedCount) {
                     currentChapter = chapterIds[chapterCursor];
                     playSound(25);
                     starCount = countCollected();
                     nextState = 8;
                     cursors[10] = 0;
                     transitionType = 4;
                     startTransition(-1);
                     stateTimer = 0L;
                  }
               }
            }

            if (isKeyPressed(65536)) {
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
            } else if (isKeyPressed(32768)) {
               if (fullMapMode) {
                  playSound(25);
                  nextState = 31;
                  transitionType = 4;
                  loadingTarget = 7;
                  startTransition(-1);
                  screenVisible = false;
                  stateTimer = 0L;
               }
            } else if (isKeyPressed(262144) && altModeUnlocked && !menuOpen) {
               transitionType = 2;
               showModePrompt(567, 1);
               startTransition(-1);
               stateTimer = 0L;
            }

            processKeys();
         }

         if (dialogue != null && (!fullMapMode || gameMode == 28)) {
            dialogue.update();
            // When the dialogue finishes, it is dropped and a full redraw is forced for three
            // repaints.
            if (!dialogue.isLoaded()) {
               dialogue = null;
               redraw = true;
               repaintCount = 3;
            }
         }
      }

      if (phase == 2) {
         // Nothing is drawn while drawing is suspended, or while neither the screen nor the
         // overlay is visible.
         if (drawSuspended) {
            return;
         }

         if (!screenVisible && !overlayVisible) {
            return;
         }

         if (promptOpen) {
            if (promptId == 41) {
               selectTable(7);
               drawTableBackground(7);
               drawLabel(7, 5, 0);
               // On prompt 41, the highlighted and plain graphics swap with the choice: 1
               // highlights element 8 and label 11, 0 highlights element 9 and label 13.
               drawElement(7, promptChoice == 1 ? 8 : 6);
               drawElement(7, promptChoice == 0 ? 9 : 7);
               drawLabel(7, promptChoice == 1 ? 11 : 10, 0);
               drawLabel(7, promptChoice == 0 ? 13 : 12, 0);
            } else if (promptId == 567) {
               selectTable(31);
               drawTableBackground(31);
               drawTextElement(new StringBuffer().append(text(567)).append(text(altMode ? 569 : 570)).toString(), 31, 3, 0);
               if (promptChoice == 1) {
                  drawElementOffset(31, 5, 0, 0);
                  drawElementOffset(31, 6, 0, 0);
                  drawLabel(31, 9, 0);
                  drawLabel(31, 10, 0);
               } else {
                  drawElementOffset(31, 7, 0, 0);
                  drawElementOffset(31, 4, 0, 0);
                  drawLabel(31, 8, 0);
                  drawLabel(31, 11, 0);
               }
            }
         } else {
            // The counter goes down every draw, and redraw is forced while it is still positive. A
            // value of 4 gives three forced frames.
            if (--forcedRedrawFrames > 0) {
               redraw = true;
            }

            if (redraw) {
               drawPanel(27, 0);
            }

            if (redraw) {
               drawElement(27, 1);
            }

            if (redraw) {
               if (altMode && altModeUnlocked) {
                  drawElement(27, 4);
               } else {
                  drawElement(27, 3);
               }
            }

            if (redraw) {
               drawPanel(27, 5);
               drawElement(27, 6);
               drawElement(27, 7);
               drawElement(27, 8);
               drawElement(27, 9);
               drawElement(27, 11);
               drawElement(27, 13);
               drawElement(27, 10);
               drawElement(27, 2);
               drawValue(new StringBuffer().append("").append(foundTotal()).toString(), 27, 12);
               drawValue(new StringBuffer().append("").append(collectedTotal()).toString(), 27, 14);
               drawValue(new StringBuffer().append("").append(collectedCount).append(" / ").append(150).toString(), 27, 15);
            }

            drawElement(27, 2);
            if (chapterCursor < unlockedCount) {
               // Chapter details are drawn only when the menu is closed and fully slid out
               // (menuSlide at 132).
               if (!menuOpen && (menuSlide >= 132 || menuOpen)) {
                  if (fullMapMode && (dialogue == null && gameMode == 28 || gameMode != 28)) {
                     short left = getTableValue(27, 82, 2);
                     short top = getTableValue(27, 82, 3);
                     short width = getTableValue(27, 82, 5);
                     short height = getTableValue(27, 82, 6);
                     BaseCanvas.setColor(3362151);
                     BaseCanvas.fillRect(left, top, width, height);
                     drawLabel(27, 82, 0);
                  }

                  drawElement(27, 18 + chapterCursor);
                  if (redraw) {
                     drawElement(27, 16);
                     // Without a title table, the title is the chapter label text plus the number
                     // starting at 1. With one, only the low 28 bits of the id select the text.
                     drawValue((chapterTitles != null ? text(chapterTitleIds[chapterCursor] & 0xfffffff)
                           : new StringBuffer().append(text(chapterLabelId)).append(" ").append(chapterCursor + 1).toString())
                           .toUpperCase(), 27, 17);
                  }

                  drawElementOffset(27, 46, 0, 0);
                  drawElementOffset(27, 47, 0, 0);
                  int found = 0;
                  // Progress adds up the found flags of the chapter's 7 items and shows them
                  // against a fixed 25.
                  for (int slot = 0; slot < 7; slot++) {
                     byte item = chapterItem(chapterIds[chapterCursor], slot);
                     found += itemsFound[item];
                  }

                  drawProgressBar(BaseCanvas.graphics, 27, 48, found, 25, false, 0, 0);
                  String progress = new StringBuffer().append("").append(found).append(" / ").append(25).toString();
                  drawElementOffset(27, 50, 0, 0);
                  drawTextElement(progress, 27, 49, 0);
               }
            } else if (!menuOpen && (menuSlide >= 132 || menuOpen)) {
               drawElement(27, 30 + chapterCursor);
               drawElementOffset(27, 16, 0, 0);
               drawTextElement(text(231).toUpperCase(), 27, 17, 0);
               drawElementOffset(27, 42, 0, 0);
               drawElementOffset(27, 43, 0, 0);
               drawElementOffset(27, 44, 0, 0);
               // A locked chapter shows the total of found items it needs.
               drawTextElement(new StringBuffer().append("").append(unlockThresholds[chapterCursor]).toString(), 27, 45, 0);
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

                  drawElementOffset(27, (item == menuCursor ? 67 : 63) + item, -148, menuSlide);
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

                  drawElementOffset(27, 71 + menuCursor, -58, 0);
                  if (menuCursor > 1 && !operatorLinkEnabled) {
                     short y = getTableValue(27, 75 + menuCursor - 1, 3);
                     setTableValue(27, 75 + menuCursor, 3, y);
                  }

                  drawLabel(27, 75 + menuCursor, -58);
               }
            }

            if (!fullMapMode) {
               if (gameMode != 31 && selectedEntry == -1) {
                  drawElementOffset(27, 81, -148, 0);
                  drawElementOffset(27, 80, 148, 0);
                  if (dialogue == null || !dialogue.isWaiting()) {
                     selectTable(27);
                     drawElementOffset(27, 79, 148, 0);
                  }
               } else {
                  drawElementOffset(27, 81, -148, 0);
                  drawElementOffset(27, 80, 148, 0);
                  if (dialogue == null || !dialogue.isWaiting()) {
                     short left = getTableValue(27, 82, 2);
                     short top = getTableValue(27, 82, 3);
                     short width = getTableValue(27, 82, 5);
                     short height = getTableValue(27, 82, 6);
                     BaseCanvas.setColor(3362151);
                     BaseCanvas.fillRect(left, top, width, height);
                     drawLabel(27, 82, 0);
                  }
               }
            }
         }

         if (dialogue != null && (!fullMapMode || gameMode == 28)) {
            dialogue.draw();
         }
      }

      // A prompt's default answer is 1 for the mode prompt and 0 for all others.
      if (phase == 4 && promptOpen) {
         if (promptId == 567) {
            promptChoice = 1;
            return;
         }

         promptChoice = 0;
      }
   }

   public static boolean isTerminal() {
      return stage == 14;
   }

   public static boolean isOddDifficulty() {
      // Stage parity splits the stages into two groups. Stage 14 is the terminal stage.
      return stage % 2 == 1;
   }

   public static boolean isEvenDifficulty() {
      return stage % 2 == 0;
   }

   public static boolean isNeutralType() {
      return screenType == 0 || screenType == 13 || screenType == 1 || screenType == 2;
   }

   public static boolean isTypeThreeOrFour() {
      return screenType == 3 || screenType == 4;
   }

   public static boolean isTypeFive() {
      return screenType == 5;
   }

   public static boolean isTypeSix() {
      return screenType == 6;
   }

   public static boolean isTypeSeven() {
      return screenType == 7;
   }

   public static boolean isTypeEleven() {
      return screenType == 11;
   }

   public static boolean isTypeTwelve() {
      return screenType == 12;
   }

   public static boolean isTypeEight() {
      return screenType == 8;
   }

   public static boolean isTypeFourteen() {
      return screenType == 14;
   }

   public static boolean isTypeSixteenToNineteen() {
      return screenType == 16 || screenType == 18 || screenType == 19;
   }

   public static boolean isTypeTwenty() {
      return screenType == 20;
   }

   public static boolean isTypeTwentyOne() {
      return screenType == 21;
   }

   public static boolean isTypeTwentyFour() {
      return screenType == 24;
   }

   public static boolean isTypeTwentyThree() {
      return screenType == 23;
   }

   public static boolean isTypeTwentySeven() {
      return screenType == 27;
   }

   // Number of chapters unlocked by the total of found items; marks their first item as reached
   private static int computeUnlockedCount() {
      // With everything unlocked, all 6 chapters count as unlocked. Before progress has loaded,
      // none do.
      if (unlockAll) {
         return 6;
      } else if (!progressLoaded) {
         return 0;
      } else {
         int uc = 0;
         int nc = 0;

         // The total covers all 12 × 7 found items of the active mode.
         for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 7; j++) {
               nc += itemsFound[i * 7 + j];
            }
         }

         // The thresholds are scanned from the highest down, and the first one reached gives the
         // count. For example, with a total of 30 and thresholds 0, 10, 20, 40…, the result is 3.
         for (int i = 5; i >= 0; i--) {
            if (nc >= unlockThresholds[i]) {
               uc = i + 1;
               break;
            }
         }

         // The first item of every unlocked chapter is flagged as reached. Record 10 is saved only
         // when a flag changes.
         for (int i = 0; i < uc; i++) {
            byte fu = chapterItem(chapterIds[i], 0);
            if (chapterFlags[fu] != 1) {
               chapterFlags[fu] = 1;
               saveRecord(10);
            }
         }

         return uc;
      }
   }

   // Flags set in the two tables of the current chapter, at most 5
   private static int countCollected() {
      if (unlockAll) {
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
               if (chapterFlags[ns * 7 + nn] == 1) {
                  nc++;
               }

               nn++;
            }

            ns = LevelData.chapterPairs[(currentChapter << 1) + 1];
            nn = 3;

            while (nn < 7) {
               if (chapterFlags[ns * 7 + nn] == 1) {
                  np++;
               }

               nn++;
            }

            return nc + np > 5 ? 5 : nc + np;
         } else {
            byte ns = LevelData.chapterPairs[currentChapter << 1];
            int nn = 0;

            while (nn < 4) {
               if (chapterFlags[ns * 7 + nn] == 1) {
                  nc++;
               }

               nn++;
            }

            ns = LevelData.chapterPairs[(currentChapter << 1) + 1];
            nn = 0;

            while (nn < 3) {
               if (chapterFlags[ns * 7 + nn] == 1) {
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
      if (stage == 14) {
         return -1;
      } else {
         for (int i = 0; i < 7; i++) {
            byte ct = LevelData.stageScreens[stage * 7 + i];
            if (screenType == ct) {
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
         boolean firstOk = slot0 != -2 && slot0 != -1 ? slotItems[slot0] >= 0 : true;
         int slot1 = slotItemId(1);
         boolean secondOk = slot1 < 0 ? true : hasItem(slot1);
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

               if (slotItems[defaultSlot] < 0) {
                  slotItems[defaultSlot] = 0;
               }

               return slotItems[defaultSlot];
            } else {
               return i == -1 ? -1 : slotItems[i];
            }
         } else {
            // For positions other than 0, -2 maps to the default value and other values are
            // returned as they are.
            return i == -2 ? defaultSlotValue : (i == -1 ? -1 : i);
         }
      }
   }

   private static boolean isSlotSatisfied(int position) {
      int i = readSlot(position);
      if (i < 0) {
         return true;
      } else if (position == 0) {
         return slotItems[i] != -1;
      } else {
         return isSlotUnlocked(itemIdAt(i));
      }
   }

   private static int readSlot(int position) {
      // slotTable holds 3 shorts per item position and 7 positions per chapter. Chapter 2,
      // position 3, field 1 gives (14+3)×3+1 = 52.
      int i = (currentChapter * 7 + slotPosition) * 3 + position;
      if (position == 0) {
         // Field 0 is stored multiplied by 4 when non-negative, so 13 reads as 3. The negative
         // markers -1 and -2 pass through unchanged.
         return slotTable[i] >= 0 ? slotTable[i] / 4 : slotTable[i];
      } else {
         return slotTable[i];
      }
   }

   private static String slotName(int position) {
      int i = readSlot(position);
      if (i < 0) {
         return "";
      } else {
         // Field 0 rebuilds the stored multiple of 4 (i << 2) before looking up the item.
         return position == 0
               ? itemName(0, itemIdFromIndex(0 + (i << 2)), 0)
               : itemName(1, itemIdAt(i), 0);
      }
   }

   private static int slotItemId(int position) {
      int i = readSlot(position);
      if (i < 0) {
         return -1;
      } else {
         return position == 0 ? itemIdFromIndex(0 + (i << 2)) : itemIdAt(i);
      }
   }

   private static int getRequired(int position, int index) {
      // This reads a field of any position of the current chapter without the ÷4 decoding of field
      // 0.
      int i = (currentChapter * 7 + index) * 3 + position;
      return slotTable[i];
   }

   // Shows the name of the first slot whose item is still missing
   private static void drawSlotPrompt() {
      selectTable(33);
      drawTableBackground(33);
      String template = BaseCanvas.getString(308);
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

      drawTextElement(Actor.format(template, new StringBuffer().append("\\4").append(name).append("\\0").toString()), 33, 4, 0);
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
      drawElementAlt(33, 3, 0, 0);
      if (promptChoice == 1) {
         drawElementAlt(33, 6, 0, 0);
         drawElementAlt(33, 7, 0, 0);
         drawLabel(33, 10, 0);
         drawLabel(33, 11, 0);
         return;
      }

      drawElementAlt(33, 8, 0, 0);
      drawElementAlt(33, 5, 0, 0);
      drawLabel(33, 9, 0);
      drawLabel(33, 12, 0);
   }
}
