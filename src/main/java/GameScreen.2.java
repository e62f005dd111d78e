public final class GameScreen extends BaseCanvas implements TableSource {
	public static boolean needsRedraw2 = true;
	private static int menuDepth = 3;
	private static boolean skipRemap = true;
	static Player2 player;
	static Actor dataTable;
	static Actor secondaryActor;
	static Actor activeUnit;
	public static Dialogue dialog;
	public static int state;
	private static int purchaseIndex;
	public static Layer[] sprites;
	public static Layer[] dynamicSprites;
	private static String currentText;
	private static long elapsedTicks;
	private static boolean dirty;
	private static int fps;
	private static int frameCounter = 0;
	private static boolean fullRedraw;
	private static int stageMode;
	private static int pendingSound;
	private static int stageStep;
	private static int stageLastStep;
	private static boolean stageRunning;
	private static boolean stageDone;
	private static int currentScreen = -1;
	private static int lastCursorY = -1;
	private static int lastFocused = -1;
	private static boolean hasSavedState = false;
	private static int[] cellX;
	private static int[] digitRows;
	private static int[] heldKeys;
	private static int[] colOffsets;
	private static int[] flags2;
	private static int digitCount;
	private static int cursorIndex;
	private static int scrollOffset;
	private static int itemCount;
	private static int animFrame;
	private static int activeFlag;
	private static int eventCode;
	private static String cheatCode;
	private static int eventArg;
	private static short[][][] altCellData;
	private static short[][][] cellData;
	private static boolean initPending;
	private static String statusText;
	private static String messageText;
	private static String detailText;
	private static int charIndex;
	private static int animStep;
	private static int menuReady;
	private static boolean levelChanged;
	private static int lastCount;
	public static boolean musicEnabled;
	private static boolean hasTarget;
	private static boolean flagA;
	private static boolean[] cellRevealed;
	private static byte[] cellStates;
	private static int[] mapData;
	private static int[] mapTiles;
	private static byte[] gridBytes;
	private static short[] costs;
	private static short[] shortValuesB;
	private static String loadingText;
	public static int difficulty;
	private static byte[] bytesA;
	private static String[] descriptions;
	private static int[] frameTable;
	public static int backCount;
	public static int frontCount;
	private static int animCounter;
	public static PopupDialog currentDialog;
	public static int bannerTimer;
	private static int[] coordsY;
	public static boolean flagO;
	private static int[][] baseTableC;
	private static int[][] baseTableD;
	private static int[][] bonusTableE;
	private static int[][] statTableF;
	private static int[][] priceTable;
	private static short[] rateTable;
	public static boolean redrawNeeded;
	public static boolean quitRequested;
	private static int lastKey;
	private static boolean fireHeld;
	static boolean hasScanner;

	/**
	 * On hide, audio is stopped and the flags are set that force a full reload and redraw when the
	 * canvas is shown again.
	 */
	public final void hideNotify() {
		super.hideNotify();
		AudioPlayer.stopPlayer();
		handleStateEvent(5);
		levelChanged = true;
		fullRedraw = true;
		initPending = true;
		needsRedraw2 = true;
		menuDepth = 3;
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
		fullRedraw = true;
	}

	private static Layer loadLayer(int id, boolean region, boolean prepare) {
		Layer layer = new Layer();
		layer.load(BaseCanvas.readRecord(id), 0);
		// Swap palette colours through the remap table on screen 2
		if (!skipRemap && (id == 1 || id == 2 || id == 5) && currentScreen == 2) {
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
		loadSound(24, false);
		loadSound(25, false);
		BaseCanvas.flushLoad();
	}

	/**
	 * This sets the last step for each mode. stageMode 0 ends after step 37, 1 after step 44 and 2
	 * after step 11. Any other mode keeps the previous stageLastStep.
	 */
	private static void resetStage() {
		stageDone = false;
		stageRunning = true;
		stageStep = 0;
		charIndex = 0;
		animStep = 0;
		switch (stageMode) {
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
		if (stageRunning && stageDone) {
			if (pendingSound != 18) {
				releaseSound(pendingSound);
				pendingSound = -1;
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
			if (stageMode == 0) {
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
					shortValuesB = (short[])BaseCanvas.readSection(7);
					baseTableC = (int[][])BaseCanvas.readSection(9);
					baseTableD = (int[][])BaseCanvas.readSection(10);
					bonusTableE = (int[][])BaseCanvas.readSection(3);
					statTableF = (int[][])BaseCanvas.readSection(4);
					priceTable = (int[][])BaseCanvas.readSection(11);
					Actor.stage = (int[][])BaseCanvas.readSection(5);
					if (musicEnabled) {
						coordsY = (int[])BaseCanvas.readSection(14);
					} else {
						coordsY = (int[])BaseCanvas.readSection(15);
					}
					rateTable = (short[])BaseCanvas.readSection(8);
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
			} else if (stageMode == 1) {
				bannerTimer = 1;
				switch (stageStep) {
				case 0:
					cellData[26] = null;
					loadingText = null;
					cellData[5] = null;
					cellData[8] = null;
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
					loadLevelScripts();
					break;
				case 10:
					loadLayout();
					break;
				case 11:
					BaseCanvas.flushLoad();
					BaseCanvas.selectPage(0);
					BaseCanvas.selectPage(3);
					BaseCanvas.showMessage("/" + BaseCanvas.getVersion(), 1);
					break;
				case 12:
					releaseSoundSet(1);
					int statOne;
					if (player != null) {
						statOne = player.getSlot();
					} else {
						statOne = statValue(0);
					}
					BaseCanvas.loadResource("/3");
					if (!isDialogShown()) {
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
					// One sound from the 10..14 range is chosen, and lastCount remembers which one
					// so it can be matched later.
					lastCount = BaseCanvas.randomRange(10, 14);
					loadSound(lastCount, false);
					loadSound(19, false);
					loadSound(20, false);
					loadSound(23, false);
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
						statOne = player.getSlot();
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
					if (difficulty == 0 && !hasScanner) {
						loadTable(29, false, true);
					}
					BaseCanvas.flushLoad();
				}
			} else if (stageMode == 2) {
				switch (stageStep) {
				case 0:
					releaseAllSounds();
					releaseAll();
					// This clears the first 50 actor entries and resets the actor count.
					for (int i = 0; i < 50; i++) {
						Actor.entries[i] = null;
						Actor.count = 0;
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
									dynamicSprites[i].unload();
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
					BaseCanvas.selectPage(1);
					altCellData[5] = null;
					altCellData[8] = null;
					break;
				case 3:
					loadSpritesForLevel(7);
					BaseCanvas.showMessage("/" + BaseCanvas.getVersion(), 0);
					break;
				case 4:
					BaseCanvas.showMessage("/" + BaseCanvas.getVersion(), 3);
					loadSpritesForLevel(0);
					break;
				case 5:
					BaseCanvas.loadResource("/3");
					loadSound(1, false);
					loadSound(24, false);
					loadSound(25, false);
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
		if (!stageDone) {
			stageStep++;
			if (stageStep > stageLastStep) {
				stageDone = true;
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
		priceTable = (int[][])BaseCanvas.readSection(11);
		BaseCanvas.flushLoad();
	}

	private static void loadScripts(byte[] data) {
		startCountup(16);
		animCounter = 32;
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
				// Kind 0 becomes the player and kind 37 becomes dataTable. When several match, the
				// last loaded actor wins.
				if (loaded.kind == 0) {
					player = (Player2)loaded;
				}
				if (loaded.kind == 37) {
					dataTable = loaded;
				}
			}
			Actor.compact();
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
			if (state == 7 && !flagA && hasTarget) {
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
						if (state == 7 && dialog != null) {
							renderElement(27, 80, 148, 0);
						} else {
							renderElement(4, (isHeld(32768) || isPressed(32768)) ? 13 : 12, 148, 0);
						}
					} else if (lastCursorY == -10) {
						renderElement(4, (isHeld(32768) || isPressed(32768)) ? 15 : 14, 148, 0);
					} else {
						drawTextAligned(BaseCanvas.getKeyName(lastCursorY).toUpperCase(), 4, 1, 0);
					}
				}
				// When a popup is active in state 18, the left position shows the popup's own icon
				// in place of lastFocused.
				if (lastFocused != -1 || (currentDialog != null && currentDialog.active && state == 18)) {
					if (currentDialog == null || !currentDialog.active || state != 18) {
						if (lastFocused == -8) {
							renderElement(4, (isHeld(65536) || isPressed(65536)) ? 7 : 6, 0, 0);
						} else if (lastFocused == -11) {
							if (state == 7 && dialog != null) {
								renderElement(27, 81, -148, 0);
							} else {
								renderElement(4, (isHeld(65536) || isPressed(65536)) ? 17 : 16, -148, 0);
							}
						} else if (lastFocused == -7) {
							renderElement(4, (isHeld(65536) || isPressed(65536)) ? 9 : 8, -148, 0);
						} else {
							drawTextAligned(BaseCanvas.getKeyName(lastFocused).toUpperCase(), 4, 2, 0);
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
			flags2[i] = list[i];
		}
		resetListCursor(index, idx);
	}
    
    private static void setList(int index, int[] list) {
		colOffsets = list;
    	itemCount = list.length;
		digitCount = 49;
		for (int i = 0; i < itemCount; i++) {
			flags2[i] = list[i];
		}
		resetListCursor(-1, 6);
	}
    
    private static void resetListCursor(int index, int idx) {
    	scrollOffset = 0;
    	animFrame = idx;
    	// A negative index starts the cursor at 0. Otherwise the cursor position saved in heldKeys
    	// is restored, and it is reset to 0 if it lies past the item count.
    	cursorIndex = (index < 0 ? 0 : heldKeys[index]);
		if (cursorIndex > itemCount) {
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
     * entry shifts down by one and itemCount shrinks. The shift reads flags2[i + 1], so flags2
     * needs one slot beyond itemCount.
     */
    private static void markListItem(int value, boolean remove) {
		int shift = 0;
		for (int i = 0; i < itemCount; i++) {
			if (flags2[i] == value) {
				flags2[i] |= 0x80000000;
				if (remove) {
					shift = 1;
				}
			}
			if (shift != 0) {
				flags2[i] = flags2[i + 1];
			}
		}
		if (shift != 0) {
			itemCount--;
			if (cursorIndex > itemCount) {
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
			queueSound(26);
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
			} while ((flags2[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
			dirty = true;
		}
		if (isPressed(set1)) {
			queueSound(26);
			do {
				if (++cursorIndex > scrollOffset + animFrame - 1) {
					scrollOffset++;
				}
				if (cursorIndex == itemCount) {
					cursorIndex = 0;
					scrollOffset = 0;
				}
			} while ((flags2[cursorIndex] & 0x80000000) == Integer.MIN_VALUE);
			dirty = true;
		}
	}
    
    private static void setActiveText(int code, int value) {
		// Codes 2068 and 2070 set the text without the cue sound. Apart from that, this matches
		// setActiveTextQuiet.
		if (code != 2068 && code != 2070) {
			queueSound(24);
		}
		activeFlag = 1;
		eventCode = code;
		cheatCode = BaseCanvas.getKeyName(code);
		eventArg = value;
		currentText = sprites[4].measure(cheatCode, 126);
		sprites[4].setText(currentText);
		dirty = true;
	}
    
    private static void setActiveTextQuiet(int code, int value) {
		activeFlag = 1;
		eventCode = code;
		cheatCode = BaseCanvas.getKeyName(code);
		eventArg = value;
		currentText = sprites[4].measure(cheatCode, 126);
		sprites[4].setText(currentText);
		dirty = true;
	}
    
    private static void clearTable(int resource, boolean navCheck) {
		// This returns early only when both arrays are null. If just one is null, the later
		// indexing dereferences it.
		if (altCellData == null && cellData == null) {
			return;
		}
		// When navCheck is true, the altCellData copy stays in place and only cellData is cleared.
		if (!navCheck && altCellData[resource] != null) {
			for (int i = 0; i < altCellData[resource].length; i++) {
				altCellData[resource][i] = null;
			}
			altCellData[resource] = null;
		}
		if (cellData[resource] != null) {
			for (int i = 0; i < cellData[resource].length; i++) {
				cellData[resource][i] = null;
			}
			cellData[resource] = null;
		}
	}

	private static void loadTable(int i, boolean flag, boolean flag1) {
		// A table already present in altCellData is not read again. Its rows are refreshed from
		// cellData only while cellData still holds them.
		if (altCellData[i] != null) {
			if (cellData[i] != null) {
				copyTable(i);
			}
			return;
		}
		if (flag) {
			BaseCanvas.loadResource("/23");
		}
		byte[] raw = BaseCanvas.readRecord(i);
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
		altCellData[i] = new short[count][];
		cellData[i] = new short[count][];
		for (int j = 0; j < count; j++) {
			// The row length is 5 plus the short at offset 8 of the record, so every row holds at
			// least 5 values.
			int len = 5 + BaseCanvas.readShort(raw, pos + 8);
			cellData[i][j] = new short[len];
			altCellData[i][j] = new short[len];
			short[] values = cellData[i][j];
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
		for (int i = cellData[tableId].length - 1; i >= 0; i--) {
			// Each row copies 5 + row[4] values. This matches the length given to the row in
			// loadTable, so row[4] must still hold that count.
			for (int j = 5 + cellData[tableId][i][4] - 1; j >= 0; j--) {
				altCellData[tableId][i][j] = cellData[tableId][i][j];
			}
		}
	}

	static short getTableValue(int resource, int row, int column) {
		return altCellData[resource][row][column];
	}

	private static void setTableValue(int resource, int row, int column, int value) {
		altCellData[resource][row][column] = (short) value;
	}

}
