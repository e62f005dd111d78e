import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements TableSource {

    static Player2 player;
    static Actor hudActor;
    static Actor selectedActor;
    static Actor focusActor;
    public static Dialog dialog;
    public static int state;
    public static Layer[] sprites;
    public static Layer[] layers;
    private static int spriteSetState = -1;
    private static int[] tableBuffer;
    private static int[] lookupTable;
    private static int[] tileFlags;
    private static int[] tileTypes;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static byte[] byteTable;
    private static byte[] rmsHeader;
    private static boolean hintsEnabled;
    private static int[] palette;
    private static boolean levelLoaded;
    private static String versionText;
    private static String statusText;
    private static boolean bonusContentUnlocked;
    public static boolean continueAvailable;
    static int cursorCol2;
    static int cursorRow2;
    private static byte[] itemCounts;
    private static boolean[] itemCollected;
    private static byte[] itemStates;
    private static byte[] levelUnlocked;
    private static byte[] levelRanks;
    private static byte[] checkpointSlots;
    static byte checkpointWeapon;
    static byte checkpointMode;
    private static int difficulty;
    public static int currentLevel;
    private static int volume;
    private static boolean vibrationEnabled;
    private static byte[] doorStates;
    public static int viewX;
    public static int viewY;
    private static int[] scoreTable;
    public static int actorCount;
    public static Actor[] enemies;
    private static boolean hudHidden;
    private static boolean showHitboxes;
    private static boolean showGrid;
    public static int selectedIndex;
    private static int messagePause;
    private static int animCounter;
    private static int letterboxHeight;
    private static int letterboxStep;
    private static int sideBarWidth;
    private static Image hudIcon;
    public static int bannerTimer;
    public static boolean redrawAmmo;
    public static boolean redrawCounters;
    public static boolean redrawBars;
    public static boolean redrawSpecialBar;
    public static boolean clearTopBar;
    public static boolean redrawButtons;
    private static int statCounter;
    static boolean restartRequested;
    private static boolean soundEnabled;
    private static int creditCount;
    private static int medkitCount;
    private static byte[] storedItems;
    private static byte[] storedUpgrades;
    static int checkpointChapter;
    static int checkpointScene;
    private static int[] statistics;
    private static int statKills;
    private static int statShots;
    private static int statHits;
    private static int statDeaths;
    private static boolean perfectRun;
    private static boolean mapUnlocked;
    private static boolean freeCamUnlocked;
    private static boolean radarUnlocked;
    static boolean scannerUnlocked;
    private static int pendingBonus;
    private static int queuedBonus;
    private static int bonusDelay;
    private static int sceneTimer;
    static int messageFrames;
    private static String messageText;
    private static int messageStyle;
    private static boolean resetAfterMessage;

    /**
     * Writes the fields of one save section into byteTable at fixed byte offsets, then stores the
     * whole table as the "SpaceHorror" record. The offsets must match the reads in loadState.
     * Store failures are swallowed, so a failed save leaves only the in-memory table updated.
     */
    public static void saveSection(int which) {
        switch (which) {
            case 0: {
                // Section 0 also resets level progress and checkpoint slots in memory before
                // writing them, so it starts a fresh profile rather than just saving one.
                BaseCanvas.writeByte(byteTable, 21, (byte) (continueAvailable ? 1 : 0));
                BaseCanvas.writeShort(byteTable, 23, (short) statCounter);
                BaseCanvas.writeByte(byteTable, 4, (byte) (soundEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 7, (byte) (hintsEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 5, (byte) volume);
                BaseCanvas.writeInt(byteTable, 196, creditCount);
                BaseCanvas.writeInt(byteTable, 200, medkitCount);
                BaseCanvas.writeByte(byteTable, 25, (byte) (bonusContentUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 211, (byte) (mapUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 212, (byte) (radarUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 213, (byte) (scannerUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 214, (byte) (freeCamUnlocked ? 1 : 0));

                // Fresh progress: only the first level is unlocked
                for (int i = 0; i < levelUnlocked.length; i++) {
                    if (i == 0) {
                        levelUnlocked[i] = 1;
                        levelRanks[i] = 0;
                    } else {
                        levelUnlocked[i] = 0;
                        levelRanks[i] = 0;
                    }
                }

                // Unlock flags go at 26+i and ranks at 111+i, so levelUnlocked may hold at most 85
                // entries before the flags run into the ranks.
                for (int i = 0; i < levelUnlocked.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 26, levelUnlocked[i]);
                    BaseCanvas.writeByte(byteTable, i + 111, levelRanks[i]);
                }

                BaseCanvas.writeByte(byteTable, 204, (byte) checkpointChapter);
                BaseCanvas.writeByte(byteTable, 205, (byte) checkpointScene);

                // A value of -1 marks an empty checkpoint slot. The slots occupy 206 upward and
                // the checkpoint weapon is at 209, so there can be at most three slots.
                for (int i = 0; i < checkpointSlots.length; i++) {
                    checkpointSlots[i] = -1;
                    BaseCanvas.writeByte(byteTable, i + 206, checkpointSlots[i]);
                }

                BaseCanvas.writeByte(byteTable, 209, checkpointWeapon);
                BaseCanvas.writeByte(byteTable, 210, checkpointMode);
                break;
            }

            case 1: {
                // This section holds settings only. Vibration at offset 6 is written here and in
                // sections 2 and 3, but not in section 0.
                BaseCanvas.writeByte(byteTable, 4, (byte) (soundEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 7, (byte) (hintsEnabled ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 5, (byte) volume);
                BaseCanvas.writeByte(byteTable, 6, (byte) (vibrationEnabled ? 1 : 0));
                break;
            }

            // Sections 2 and 3 perform the same full save of settings, progress, items and
            // checkpoint.
            case 2:
            case 3: {
                BaseCanvas.writeByte(byteTable, 5, (byte) volume);
                BaseCanvas.writeByte(byteTable, 6, (byte) (vibrationEnabled ? 1 : 0));
                BaseCanvas.writeShort(byteTable, 20, (short) currentLevel);
                BaseCanvas.writeShort(byteTable, 23, (short) statCounter);
                BaseCanvas.writeInt(byteTable, 196, creditCount);
                BaseCanvas.writeInt(byteTable, 200, medkitCount);

                BaseCanvas.writeByte(byteTable, 211, (byte) (mapUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 212, (byte) (radarUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 213, (byte) (scannerUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 214, (byte) (freeCamUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 25, (byte) (bonusContentUnlocked ? 1 : 0));

                // Item data uses three blocks of 84 bytes: counts at 215..298, states at 300..383
                // and collected flags at 500..583. Offset 583 is the last byte of the 585-byte
                // table.
                for (int i = 0; i < 84; i++) {
                    BaseCanvas.writeByte(byteTable, i + 215, itemCounts[i]);
                    BaseCanvas.writeByte(byteTable, i + 300, itemStates[i]);
                    BaseCanvas.writeByte(byteTable, i + 500, (byte) (itemCollected[i] ? 1 : 0));
                }

                BaseCanvas.writeByte(byteTable, 21, (byte) (continueAvailable ? 1 : 0));
                // Stored items start at 385, so storedItems may hold at most 71 entries before it
                // reaches the upgrades at 456.
                for (int i = 0; i < storedItems.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 385, storedItems[i]);
                }
                // Stored upgrades start at 456, so storedUpgrades may hold at most 26 entries
                // before it reaches the statistics at 482.
                for (int i = 0; i < storedUpgrades.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 456, storedUpgrades[i]);
                }
                for (int i = 0; i < levelUnlocked.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 26, levelUnlocked[i]);
                    BaseCanvas.writeByte(byteTable, i + 111, levelRanks[i]);
                }
                BaseCanvas.writeByte(byteTable, 204, (byte) checkpointChapter);
                BaseCanvas.writeByte(byteTable, 205, (byte) checkpointScene);

                for (int i = 0; i < checkpointSlots.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 206, checkpointSlots[i]);
                }
                BaseCanvas.writeByte(byteTable, 209, checkpointWeapon);
                BaseCanvas.writeByte(byteTable, 210, checkpointMode);
                break;
            }

            case 4: {
                for (int i = currentLevel * 7; i < 7; i++) {
                    BaseCanvas.writeByte(byteTable, i + 215, itemCounts[i]);
                    BaseCanvas.writeByte(byteTable, i + 300, itemStates[i]);
                }
                BaseCanvas.writeByte(byteTable, 21, (byte) (continueAvailable ? 1 : 0));
                break;
            }

            case 5: {
                BaseCanvas.writeInt(byteTable, 196, creditCount);
                BaseCanvas.writeInt(byteTable, 200, medkitCount);
                break;
            }

            case 6: {
                for (int i = 0; i < storedItems.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 385, storedItems[i]);
                }
                break;
            }

            case 7: {
                for (int i = 0; i < storedUpgrades.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 456, storedUpgrades[i]);
                }
                break;
            }

            case 8: {
                BaseCanvas.writeByte(byteTable, 211, (byte) (mapUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 212, (byte) (radarUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 213, (byte) (scannerUnlocked ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 214, (byte) (freeCamUnlocked ? 1 : 0));
                break;
            }

            case 9: {
                BaseCanvas.writeByte(byteTable, 204, (byte) checkpointChapter);
                BaseCanvas.writeByte(byteTable, 205, (byte) checkpointScene);

                for (int i = 0; i < checkpointSlots.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 206, checkpointSlots[i]);
                }
                BaseCanvas.writeByte(byteTable, 209, checkpointWeapon);
                BaseCanvas.writeByte(byteTable, 210, checkpointMode);
                break;
            }

            case 10: {
                for (int i = 0; i < levelUnlocked.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 26, levelUnlocked[i]);
                    BaseCanvas.writeByte(byteTable, i + 111, levelRanks[i]);
                }
                BaseCanvas.writeByte(byteTable, 21, (byte) (continueAvailable ? 1 : 0));
                break;
            }

            case 11: {
                // Each statistic is cut to one byte. Statistics start at 482, so there may be at
                // most 12 of them before they reach the counters at 494.
                for (int i = 0; i < statistics.length; i++) {
                    BaseCanvas.writeByte(byteTable, i + 482, (byte) statistics[i]);
                }
                break;
            }

            case 12: {
                BaseCanvas.writeInt(byteTable, 8, (int) System.currentTimeMillis() / 1000);
                BaseCanvas.writeLong(byteTable, System.currentTimeMillis());
                break;
            }

            case 13: {
                // These counters are stored as single bytes. A value above 127 wraps, and because
                // readByte gives a signed byte it comes back negative.
                BaseCanvas.writeByte(byteTable, 494, (byte) statKills);
                BaseCanvas.writeByte(byteTable, 495, (byte) statShots);
                BaseCanvas.writeByte(byteTable, 496, (byte) statHits);
                BaseCanvas.writeByte(byteTable, 497, (byte) statDeaths);
                BaseCanvas.writeByte(byteTable, 498, (byte) (perfectRun ? 1 : 0));
                BaseCanvas.writeByte(byteTable, 499, (byte) difficulty);
                break;
            }

            case 14: {
                for (int i = 0; i < 84; i++) {
                    BaseCanvas.writeByte(byteTable, i + 500, (byte) (itemCollected[i] ? 1 : 0));
                }
                break;
            }

            default:
                break;
        }

        // The record is written for every section number, including unknown ones, so the current
        // table is always persisted.
        try {
            BaseCanvas.saveRecord("SpaceHorror", byteTable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the header record with the running app version on every launch, then loads the save
     * table or creates a fresh one.
     */
    private static void loadState() {
        try {
            if ((rmsHeader = BaseCanvas.loadRecord("RMSHeader")) == null) {
                rmsHeader = new byte[4];
            } else if (rmsHeader.length < 4) {
                rmsHeader = null;
                rmsHeader = new byte[4];
            }
            rmsHeader[0] = 0;
            String version = getAppVersion();
            // This expects a version of the form "d.d.d" with single digits: "1.2.3" gives bytes
            // 1, 2 and 3. Any other form throws, and the catch block then leaves the header
            // unsaved.
            rmsHeader[1] = (byte) Integer.parseInt(version.substring(0, 1));
            rmsHeader[2] = (byte) Integer.parseInt(version.substring(2, 3));
            rmsHeader[3] = (byte) Integer.parseInt(version.substring(4, 5));
            BaseCanvas.saveRecord("RMSHeader", rmsHeader);
        } catch (Exception e) {
        }

        byteTable = null;

        try {
            byteTable = BaseCanvas.loadRecord("SpaceHorror");
        } catch (Exception e) {
        }

        // A missing save, or one shorter than 585 bytes, is replaced by a fresh table that
        // saveSection(0) initialises. A shorter table is discarded, not padded.
        if (byteTable == null || byteTable.length < 585) {
            if (byteTable == null) {
                // A new array is already all zero, so offsets 8 and 12 are zero here too.
                byteTable = new byte[585];
            } else if (byteTable.length < 585) {
                byteTable = null;
                byteTable = new byte[585];
            }

            // Offsets 8 and 12 hold the timestamps and are left as they are
            for (int i = 0; i < 585; i++) {
                if (i != 12 && i != 8) {
                    byteTable[i] = 0;
                }
            }

            saveSection(0);
        } else {
            // Every flag is restored as true only when its stored byte is exactly 1.
            statCounter = BaseCanvas.readShort(byteTable, 23);
            vibrationEnabled = BaseCanvas.readByte(byteTable, 6) == 1;
            volume = BaseCanvas.readByte(byteTable, 5);
            bonusContentUnlocked = BaseCanvas.readByte(byteTable, 25) == 1;
            mapUnlocked = BaseCanvas.readByte(byteTable, 211) == 1;
            radarUnlocked = BaseCanvas.readByte(byteTable, 212) == 1;
            scannerUnlocked = BaseCanvas.readByte(byteTable, 213) == 1;
            freeCamUnlocked = BaseCanvas.readByte(byteTable, 214) == 1;
            continueAvailable = BaseCanvas.readByte(byteTable, 21) == 1;

            // itemCounts, itemStates and itemCollected must already be allocated with at least 84
            // entries, or this loop throws.
            for (int i = 0; i < 84; i++) {
                itemCounts[i] = BaseCanvas.readByte(byteTable, i + 215);
                itemStates[i] = BaseCanvas.readByte(byteTable, i + 300);
                itemCollected[i] = BaseCanvas.readByte(byteTable, i + 500) == 1;
            }

            hintsEnabled = BaseCanvas.readByte(byteTable, 7) == 1;
            // Credits and medkits are full 4-byte ints, so they do not wrap the way the byte
            // fields do.
            creditCount = BaseCanvas.readInt(byteTable, 196);
            medkitCount = BaseCanvas.readInt(byteTable, 200);

            for (int i = 0; i < storedItems.length; i++) {
                storedItems[i] = BaseCanvas.readByte(byteTable, i + 385);
            }
            for (int i = 0; i < storedUpgrades.length; i++) {
                storedUpgrades[i] = BaseCanvas.readByte(byteTable, i + 456);
            }
            for (int i = 0; i < levelUnlocked.length; i++) {
                levelUnlocked[i] = BaseCanvas.readByte(byteTable, i + 26);
                levelRanks[i] = BaseCanvas.readByte(byteTable, i + 111);
            }
            for (int i = 0; i < statistics.length; i++) {
                statistics[i] = BaseCanvas.readByte(byteTable, i + 482);
            }

            checkpointChapter = BaseCanvas.readByte(byteTable, 204);
            checkpointScene = BaseCanvas.readByte(byteTable, 205);

            for (int i = 0; i < checkpointSlots.length; i++) {
                checkpointSlots[i] = BaseCanvas.readByte(byteTable, i + 206);
            }

            checkpointWeapon = BaseCanvas.readByte(byteTable, 209);
            checkpointMode = BaseCanvas.readByte(byteTable, 210);
            statKills = BaseCanvas.readByte(byteTable, 494);
            statShots = BaseCanvas.readByte(byteTable, 495);
            statHits = BaseCanvas.readByte(byteTable, 496);
            statDeaths = BaseCanvas.readByte(byteTable, 497);
            perfectRun = BaseCanvas.readByte(byteTable, 498) == 1;
            difficulty = BaseCanvas.readByte(byteTable, 499);
        }
    }

    private static void renderFrame() {
        // The clip limits drawing to the play area below the 36-pixel HUD strip: 176 by 168
        // pixels, covering y from 36 to 204.
        BaseCanvas.setClip(0, 36, 176, 168);
        TileMap.paint(BaseCanvas.graphics, 0, 36, 0);
        // The clip is set again because the tile painter may have changed it.
        BaseCanvas.setClip(0, 36, 176, 168);

        for (int i = 0; i < actorCount; i++) {
            Actor enemy = enemies[i];
            // Actors of type 0 are always handled here. Other actors are skipped when they carry
            // flag 1024.
            if (enemy.type == 0 || !enemy.hasFlag(1024)) {
                // Actors with flag 8192 are painted later, above the HUD. Type 106 is never
                // painted in this pass.
                if (!enemy.hasFlag(8192) && enemy.type != 106) {
                    enemy.paint(BaseCanvas.graphics);
                }

                if (showHitboxes) {
                    enemy.computeBox(3);
                    int x = toScreenX(enemy.bodyBox[0]);
                    int y = toScreenY(enemy.bodyBox[1]);
                    BaseCanvas.setColor(-1);
                    BaseCanvas.fillRect(x, y - 10, 35, 10);
                    BaseCanvas.setColor(0);
                    BaseCanvas.drawString(Integer.toString(enemy.id), x, y, 36);
                    drawBox(enemy.bodyBox, 255);
                    if (enemy == player || enemy == player.linkedActor) {
                        BaseCanvas.setColor(-1);
                        x = toScreenX(enemy.bodyBox[0]);
                        y = toScreenY(enemy.bodyBox[1]);
                        BaseCanvas.fillRect(x, y, 30, 20);
                        BaseCanvas.setColor(0);
                        // Positions are fixed point with 8 fractional bits: posX 2560 shows as 10.
                        BaseCanvas.drawString(Integer.toString(enemy.posX >> 8), x, y, 20);
                        BaseCanvas.drawString(Integer.toString(enemy.posY >> 8), x, y + 10, 20);
                    }

                    enemy.computeBox(1);
                    drawBox(enemy.hitBox, 65280);
                    enemy.computeBox(0);
                    drawBox(enemy.attackBox, 16711680);
                    BaseCanvas.setColor(16711680);
                    BaseCanvas.drawRect(enemy.anchorX, enemy.anchorY, 1, 1);
                }
            }
        }

        if (!hudActor.hasFlag(16)) {
            hudActor.paint(BaseCanvas.graphics);
        }

        // Progress bar above the player's current target
        if (player.target != null && player.target.stats[10] > 0
                && player.target.sprite.getAnimation() != player.target.stats[2]) {
            int x = toScreenX(player.target.attachedActor.anchorX);
            int y = toScreenY(player.target.attachedActor.anchorY);
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(x - 10, y + 10, 20, 6);
            BaseCanvas.setColor(16711680);
            BaseCanvas.fillRect(x - 9, y + 11, 18, 4);
            BaseCanvas.setColor(65280);
            int max = 10000;
            if (player.target.stats[11] > 0) {
                max = player.target.stats[11];
            }

            BaseCanvas.fillRect(x - 9, y + 11, 18 * player.target.stats[10] / max, 4);
        }

        if (showGrid) {
            // Grid cells are 14 pixels. The row range is offset by 36 so it covers the play area
            // below the HUD.
            int col = viewX / 14;
            int firstRow = (viewY + 36) / 14;
            int lastCol = (viewX + 176) / 14;
            int lastRow = (viewY + 204 + 36) / 14;
            int cellX = col * 14 - viewX;
            for (; col <= lastCol; col++) {
                int cellY = firstRow * 14 - viewY;
                for (int row = firstRow; row <= lastRow; row++) {
                    int tileType;
                    if ((tileType = getCellType((cellX + viewX) / 14, (cellY + viewY) / 14)) > 0) {
                        BaseCanvas.setColor(palette[tileType]);
                        BaseCanvas.drawRect(cellX, cellY, 14, 14);
                        BaseCanvas.drawString("" + tileType, cellX + 7, cellY + 7, 0);
                    }

                    cellY += 14;
                }

                cellX += 14;
            }
        }

        // The HUD, messages and overlays are drawn only in state 18 and only while the HUD is not
        // hidden.
        if (!hudHidden && state == 18) {
            if (player != null && player.animator != null && player.animator.getLayer() == layers[5]) {
                player.animator.restart();
            }

            // Java precedence groups this as (no letterbox and animCounter 0 and no dialog) or
            // clearTopBar. clearTopBar alone is enough to repaint the top bar.
            if (letterboxHeight <= 0 && animCounter == 0 && dialog == null || clearTopBar) {
                // The medkit hint shows while health is positive and at most half of stats[3]. The
                // icon differs depending on whether a medkit is owned.
                if (player != null && player.stats[4] > 0 && player.stats[4] <= player.stats[3] / 2
                        && !isFull() && !isBlocked() && !isDrained()) {
                    if (medkitCount >= 1) {
                        renderElement(9, 13, -138, 0);
                    } else {
                        renderElement(9, 14, -138, 0);
                    }
                }

                BaseCanvas.setClip(0, 0, 176, 36);
                // While the banner runs, every redraw flag is forced on so the whole top bar is
                // rebuilt each frame.
                if (bannerTimer > 0) {
                    redrawAmmo = true;
                    redrawCounters = true;
                    redrawBars = true;
                    redrawSpecialBar = true;
                    redrawButtons = true;
                    renderElement(9, 0, 0, 0);
                    renderElement(9, 2, 0, 0);
                    renderElement(9, 1, 0, 0);
                    if (!player.hasAmmo()) {
                        setTableValue(9, 7, 8, 1);
                    }

                    renderElement(9, 7, 0, 0);
                    if (!player.hasKey()) {
                        if (hudIcon == null) {
                            loadHudIcon();
                        }

                        short iconX = getTableValue(9, 10, 2);
                        short iconY = getTableValue(9, 10, 3);
                        BaseCanvas.graphics.drawImage(hudIcon, iconX - hudIcon.getWidth() / 2,
                                iconY - hudIcon.getHeight() / 2, 0);
                    }
                }

                if (redrawButtons) {
                    redrawButtons = false;
                    paintMenuButtons();
                }

                if (redrawBars) {
                    redrawBars = false;
                    renderElement(9, 3, 0, 0);
                    renderElement(9, 6, 0, 0);
                    paintProgressBar(9, 3, player.stats[4], 2500, 16711680);
                    if (Player2.boosted) {
                        paintProgressBar(9, 6, player.getEnergy(), 96000, 65535);
                    } else {
                        paintProgressBar(9, 6, player.getEnergy(), 96000, 4278866);
                    }
                }

                if (redrawCounters) {
                    redrawCounters = false;
                    renderElement(9, 4, 0, 0);
                    int count;
                    if ((count = player.getPrimaryCount()) < 0) {
                        count = 0;
                    }

                    // Counts are shown as two digits: 7 shows as "07". Values above 99 produce
                    // more than two characters.
                    paintLabel(9, 11, String.valueOf(count / 10) + String.valueOf(count % 10));
                    if ((count = player.getSecondaryCount()) < 0) {
                        count = 0;
                    }

                    paintLabel(9, 12, String.valueOf(count / 10) + String.valueOf(count % 10));
                }

                if (redrawAmmo) {
                    redrawAmmo = false;
                    int ammoMax = getStatMax(13);
                    String ammoText;
                    if (!player.hasAmmo()) {
                        // Only the escape prefix differs between the two cases. It depends on
                        // whether the player has ammo.
                        ammoText = "\\5" + player.getAmmo() + "/" + ammoMax;
                    } else {
                        ammoText = "\\4" + player.getAmmo() + "/" + ammoMax;
                    }

                    paintElementDefault(9, 9);
                    drawTextAligned(ammoText, 9, 8, 0);
                }

                // The flag stays set while no special weapon is held, so the bar is drawn once one
                // is gained.
                if (redrawSpecialBar && player.hasSpecialWeapon()) {
                    redrawSpecialBar = false;
                    paintProgressBar(9, 5, player.getSpecialCharge(), Player2.getSpecialChargeMax(), 16711680);
                }

                if (bannerTimer > 0) {
                    bannerTimer--;
                }

                if (clearTopBar) {
                    if (letterboxHeight > 0) {
                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, 0, 176, letterboxHeight);
                    }

                    clearTopBar = false;
                }

                // Restores the play-area clip for the actor and message drawing that follows.
                BaseCanvas.setClip(0, 36, 176, 168);
            }

            for (int i = 0; i < actorCount; i++) {
                Actor actor = enemies[i];
                if (actor.hasFlag(8192)) {
                    actor.paint(BaseCanvas.graphics);
                }
            }

            Actor.paintOverlays(BaseCanvas.graphics);
            Graphics graphics = BaseCanvas.graphics;
            if (messageFrames >= 0) {
                paintMessage(graphics, messageText, messageStyle, 5);
                // While messagePause is nonzero the message stays on screen without counting down.
                if (messagePause == 0) {
                    messageFrames--;
                }

                // When a message flagged for reset expires, all state is reset and a restart is
                // requested, once only.
                if (resetAfterMessage && messageFrames < 0) {
                    resetAll();
                    restartRequested = true;
                    resetAfterMessage = false;
                }
            }

            if (!isDialogActive()) {
                if (getTileFlag(cursorCol2, cursorRow2) == 2 || isAlert()) {
                    paintMessage(graphics, (String) null, -1, 0);
                }

                if (getTileFlag(cursorCol2, cursorRow2) == 3 || currentLevel == 10 && isGoal()) {
                    paintMessage(graphics, (String) null, -1, 1);
                }

                if ((isClear() || isBossPhase()) && bonusDelay >= 0) {
                    paintMessage(graphics, (String) null, -1, 2);
                    // Once the current bonus message ends, show the queued one
                    if (--bonusDelay < 0 && queuedBonus != 0) {
                        pendingBonus = queuedBonus;
                        queuedBonus = 0;
                        bonusDelay = 20;
                    }
                }

                paintDamagePopups(graphics);
                if (getTileFlag(cursorCol2, cursorRow2) == 5 || cursorRow2 == 31) {
                    paintMessage(graphics, (String) null, -1, 8);
                }

                if (!isClear() && !isBossPhase() && cursorRow2 != 17 && currentLevel != 9) {
                    byte tileFlag = getTileFlag(cursorCol2, cursorRow2);
                    if (currentLevel == 1 && (isAlert() || isHazard() || isBlocked())) {
                        // On level 1 in these states the bar shows the time left out of 120000
                        // instead of the elapsed sceneTimer.
                        Actor.paintBar(graphics, 120000 - sceneTimer);
                    } else if (tileFlag == 0) {
                        Actor.paintBar(graphics, sceneTimer);
                    }
                }
            }

            // The letterbox grows or shrinks by letterboxStep each frame and is capped at 22
            // pixels. It is drawn at both the top and the bottom of the 204-pixel screen.
            letterboxHeight += letterboxStep;
            if (letterboxHeight > 0) {
                if (letterboxHeight >= 22) {
                    letterboxHeight = 22;
                }

                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, 176, letterboxHeight);
                BaseCanvas.fillRect(0, 204 - letterboxHeight, 176, letterboxHeight);
            }

            // The side bars are drawn at the same width on both edges of the 176-pixel screen.
            if (sideBarWidth > 0) {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, sideBarWidth, 204);
                BaseCanvas.fillRect(176 - sideBarWidth, 0, sideBarWidth, 204);
            }

            paintTimerBar();
            if (dialog != null) {
                dialog.paint();
            }
        }
    }

    /**
     * Releases the slot and clears it to null, so calling this again on the same index does
     * nothing.
     */
    private static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
    }

    /**
     * Loads or frees sprite slots on entering certain levels. Level 6 frees the slots filled for
     * level 0 (and slot 13), and level 10 frees those filled for level 5. Each load happens
     * between openPack and closePack.
     */
    private static void loadSpritesForLevel(int level) {
        if (level == 0 && bonusContentUnlocked) {
            spriteSetState = 1;
            BaseCanvas.openPack("/5");
            sprites[9] = loadLayer(8, true, true);
            sprites[7] = loadLayer(4, true, true);
            sprites[17] = loadLayer(5, true, true);
            sprites[18] = loadLayer(9, true, true);
            BaseCanvas.closePack();
        } else if (level == 1) {
            spriteSetState = 1;
        } else if (level == 5) {
            spriteSetState = 1;
            BaseCanvas.openPack("/5");
            sprites[11] = loadLayer(6, true, true);
            sprites[15] = loadLayer(7, true, true);
            BaseCanvas.closePack();
        } else if (level == 6) {
            releaseSprite(9);
            releaseSprite(13);
            releaseSprite(7);
            releaseSprite(17);
            releaseSprite(18);
        } else if (level == 7) ;
        else if (level == 10) {
            releaseSprite(11);
            releaseSprite(15);
        }
    }
}
