public final class GameScreen extends BaseCanvas implements TableSource {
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

	static Player player;
	static Actor dataTable;
	static Actor targetActor;
	static Actor focusActor;
	static Actor overlay;
	static Object[] cachedObjects;
	public static Dialogue transition;
	public static Layer[] sprites;
	public static Layer[] levelLayers;
	private static String messageText;
	private static int tickCount;
	private static long elapsedTicks;
	private static int selection;
	private static int stage;
	private static int frameCounter = 0;
	private static int holdTimer;
	private static int delayTimer;
	private static int bonusValue;
	private static int limitValue;
	private static int[] intValues;
	private static int[] slotValues;
	private static int menuOffset;
	private static int menuTop;
	private static boolean inGame;
	private static short[][][] shortGrid;
	private static byte[] byteBuffer;
	private static int cursorIndex;
	private static int scrollOffset;

	private static int lastDir;
	private static boolean paused;
	private static int exitTimer;
	private static boolean dirty;
	private static int levelCount;

	private static int currentScreen = -1;
	private static int screenState;
	private static int digitsEntered;
	private static boolean dialogPending;
	private static int eventCode;
	private static int eventArg;
	private static String statusText;
	private static boolean canBuy;
	private static boolean isHighScore;
	private static boolean cancelled;
	private static boolean forceRefresh;
	private static int coinCount;
	private static String coinType;

	private static int networkState;
	private static int lastNetworkState;
	private static int timeoutTicks;

	private static int[] enteredDigits;
	private static Animation animator;
	private static String[] menuLabels;
	private static boolean pendingExit;

	public static int difficulty;
	public static int[] bounds;
	private static byte[] bytesA;
	private static byte[] bytesB;
	private static byte[] heightBytes;
	private static byte[] bytesC;
	private static Layer[] chunks;
	private static int[] resourceFlags;
	private static String[] descriptions;
	private static int loadTimeout;
	public static int hitX;
	public static int lowCount;
	public static int hitY;
	public static int viewX;
	public static int viewY;
	private static int[] frameTable;
	static boolean canSpawn;
	public static int frontCount;
	public static Actor[] actors;
	public static int enemyCount2;
	public static Actor[] enemies;
	public static int backCount;
	public static Actor[] backSprites;
	static int subPhase;
	private static boolean cheatUnlocked;
	public static byte[][][] layers;
	public static short[] scriptOffsets;
	public static DialogScript currentDialog;
	private static int eventCount;
	private static int eventIndex;
	private static Position bufferA;
	private static Position bufferB;
	private static int[] keyCodes;
	private static boolean button5Flag;

	private static void runCodeEntry() {
		clearTable(36);
		drawItem(TBL_36, 3, 0);
		drawItem(TBL_36, 5, 0);
		drawItem(TBL_36, 6, 0);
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
					setMenuState(4);
					cancelled = false;
				} else {
					isHighScore = false;
					setMenuState(5);
				}
			}
		} else if (isPressed(262144)) {
			resetRequest();
			hasKey = true;
			forceRefresh = true;
			animX = getTableValue(TBL_36, 16, 2);
			animY = getTableValue(TBL_36, 16, 3);
		} else if (isPressed(65536)) {
			openScreen(31);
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
				animator.draw();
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
		if (isBlinkOn() && digitsEntered < MAX_DIGITS) {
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
				setMenuState(SCR_3);
			}
			pendingExit = false;
			// Table 13 is loaded only once and kept; later calls reuse it.
			if (sprites[13] == null) {
				currentScreen = 1;
				openPack("/5");
				sprites[13] = loadTable(10, true, true);
				closePack();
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
					setMenuState(SCR_3);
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
						setMenuState(SCR_3);
					} else {
						queueSound(25);
						exitTimer = 2;
						setActiveTextQuiet(41, 0);
						setPhase2(-1);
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
					openScreen(31);
					setScreen(SCR_1);
					cancelled = false;
				}
				break;
			case SCR_6:
				if (isPressed(49184) && screenState != SCR_3) {
					if (cancelled) {
						setMenuState(SCR_3);
					} else {
						resetSelection();
						openScreen(31);
						setScreen(SCR_1);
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
					openScreen(31);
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
					setMenuState(SCR_3);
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
								setMenuState(SCR_2);
								// Starts the wait for a reply; it counts down by frameTime while
								// the state stays 1.
								timeoutTicks = 60000;
								break;
							case 2:
								setMenuState(SCR_1);
								break;
							case 3:
								setMenuState(SCR_6);
								forceRefresh = false;
								setPending(-1, -6, false);
								timeoutTicks = 0;
								break;
							case 8:
								setMenuState(SCR_6);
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
									saved[i] = Storage.load(menuLabels[i]);
								}
								clearRecords();
								processRequest(currentRequest());
								coinCount = -1;
								for (i = 0; i < cnt; i++) {
									Storage.save(menuLabels[i], saved[i]);
								}
								setMenuState(SCR_6);
							}
							break;
						case 6:
							if (timeoutTicks > 0) {
								timeoutTicks -= frameTime;
							} else if (coinCount >= 0) {
								submitEntry(coinCount, coinType);
							}
							break;
						case 7:
							setMenuState(SCR_4);
							break;
						case 10:
							if (coinCount >= 0) {
								submitEntry(coinCount, coinType);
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
					setDrawColor(0);
					fillRect(0, 0, 176, 204);
					advanceFrame(7);
					clearTable(7);
					drawItem(7, 5, 0);
					renderElement(7, eventArg == 1 ? 8 : 6, 0, 0);
					renderElement(7, eventArg == 0 ? 9 : 7, 0, 0);
					drawItem(7, eventArg == 1 ? 11 : 10, 0);
					drawItem(7, eventArg == 0 ? 13 : 12, 0);
				}
				return;
			}
			try {
				// Class.forName throws when the class is absent, so this block runs only under the
				// emulator.
				if (Class.forName("emulator.GLEmulator") != null && timeoutTicks > 0) {
					advanceFrame(35);
					refreshMenu();
				}
			} catch (Exception e) {
			}
			switch (networkState) {
			case 2:
				// Moves to screen 1 unless a final or result screen is showing; screen 3 gives way
				// only when forceRefresh is set.
				if (screenState != 5 && screenState != 6 && screenState != 1 && (screenState != 3 || forceRefresh) && screenState != 4) {
					setMenuState(SCR_1);
				}
				break;
			case 3:
			case 8:
				setPending(-1, -6, false);
				if (isPressed(49184) && screenState != SCR_3) {
					if (cancelled) {
						setMenuState(SCR_3);
					} else {
						resetSelection();
						openScreen(31);
						pendingExit = true;
					}
				}
				drawStatusText(getText(503));
				break;
			case 7:
				setPending(-1, -6, false);
				showResults();
				break;
			default:
				break;
			}
			switch (screenState) {
			case SCR_1:
				clearTable(34);
				drawItem(34, 3, 0);
				drawItem(34, 4, 0);
				for (i = 0; i < 2; i++) {
					renderElement(34, (digitsEntered == i ? 7 : 5) + i, 0, 0);
					drawItem(34, (digitsEntered == i ? 11 : 9) + i, 0);
				}
				break;
			case SCR_2:
				if (networkState != 8) {
					advanceFrame(35);
					refreshMenu();
				}
				break;
			case SCR_3:
				runCodeEntry();
				break;
			case SCR_4:
				showResults();
				return;
			case SCR_5:
				drawStatusText(getText(504));
				break;
			case SCR_6:
				drawStatusText(getText(503));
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
		if ((resourceFlags[difficulty] & 3) != 0) {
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
			setPhase(0);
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
									// Opcode 37 skips 4 bytes, 38 skips 6 and 39 skips 8; unlisted
									// opcodes have no payload.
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
		closePack();
	}

	private static void loadTiles(boolean flg) {
		int fBits;
		if (flg) {
			// Descriptions hold two entries per difficulty; the odd one names this pack.
			openPack(descriptions[(difficulty << 1) + 1]);
		}
		bytesB = readPackData(2);
		for (int i = 0; i < bytesB.length; i++) {
			byte b;
			if ((b = bytesB[i]) != -1) {
				// Non-zero entries in bytesC become bit 7; the low bits hold the height plus one,
				// so an empty cell (-1) becomes 0 and stays distinct from height 0.
				fBits = bytesC[bytesB[i]];
				if (fBits != 0) {
					fBits = 128;
				}
				bytesB[i] = (byte) (fBits | (heightBytes[b] + 1));
			} else {
				bytesB[i] = 0;
			}
		}
		if (flg) {
			closePack();
		}
	}

	private static void loadTileData() {
		openPack("/7");
		// Both tables are loaded once and kept across levels.
		if (heightBytes == null) {
			Layer t = loadTable(0, false, false);
			heightBytes = new byte[t.getRowCount()];
			for (int i = 0; i < heightBytes.length; i++) {
				heightBytes[i] = (byte) t.getValue(i, 0);
			}
		}
		if (bytesC == null) {
			bytesC = readPackData(1);
		}
		closePack();
	}

	private static void loadChunks() {
		chunks = new Layer[5];
		chunks[0] = loadTable(0, true, true);
	}

	private static void releaseImages() {
		releaseTable(9, false);
		releaseTable(10, false);
		releaseTable(22, false);
		releaseTable(23, false);
		releaseTable(29, false);
	}

	private static void releaseAll() {
		resetEffects();
		resetInterface();
		clearGameState(true);
		releaseImages();
		// Resetting poolCount inside the loop leaves it at zero once the loop ends.
		for (int i = 0; i < 50; i++) {
			Actor.pool[i] = null;
			Actor.poolCount = 0;
		}
		if (levelLayers != null) {
			for (int i = 0; i < 17; i++) {
				// Layers 3 and 6 are kept when releasing everything.
				if (i != 3 && i != 6 && levelLayers[i] != null) {
					levelLayers[i].clear();
					levelLayers[i].dispose();
					levelLayers[i] = null;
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
		Actor.setCurrent(null);
		Actor.clearAll();
		if (cachedObjects != null) {
			for (int i = 0; i < cachedObjects.length; i++) {
				cachedObjects[i] = null;
			}
			cachedObjects = null;
		}
		bufferA = null;
		bufferB = null;
		Actor.activeCount = 0;
		Actor.spawnCount = 0;
		Actor.enabled = true;
		canSpawn = false;
		player = null;
		focusActor = null;
		overlay = null;
		dataTable = null;
		enemyCount2 = 0;
		eventCount = 0;
		eventIndex = 0;
		if (transition != null) {
			transition.reset();
			Dialogue.releaseLayers();
			transition = null;
		}
		Actor.removedCount = 0;
		eventCount = 0;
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
		frontCount = 0;
		if (actors != null) {
			for (int i = 0; i < 10; i++) {
				if (actors[i] != null) {
					actors[i] = null;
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

	public static void setPhase(int i) {
		// Phases 13 and above are ignored and leave hitX unchanged.
		if (i >= 13) {
			return;
		} else {
			// Entering phase 1 sets loadTimeout to 5 from phase 2 and to 2 from any other phase
			// but 1, where it stays as it was.
			if (i == 1) {
				if (hitX == 2) {
					loadTimeout = 5;
				} else if (hitX != 1) {
					loadTimeout = 2;
				}
			}
			hitX = i;
			return;
		}
	}

	public static void setOrigin(int x, int y) {
		lowCount = x;
		viewX = x;
		hitY = y;
		viewY = y;
	}

}
