public final class GameScreen extends BaseCanvas implements TableSource {
    static Player2 player;
    static Actor activeActor;
    private static int menuState;
    public static int screenState;
    private static int selectionRow;
    private static int selectionColumn;
    private static int lastSelection = -1;
    private static int[] menuItems;
    private static int[] menuOffsets;
    private static int[] menuCounts;
    private static int menuItemCount;
    private static short[][][] textTable;
    private static int textRows;
    private static int textColumns;
    private static byte[] saveData;
    private static boolean menuOpen;
    private static boolean menuLocked;
    private static String statusText;
    private static boolean needsRedraw;
    private static short[] itemNameIds;
    private static short[] itemDescIds;
    private static byte[] selectedInGroup;
    static byte selectedGroup;
    static byte selectedExtra;
    private static boolean proMode;
    private static int[] proThresholds;
    private static int[] equippedParts;
    private static String[] labels;
    public static int credits;
    private static byte[] unlockFlags;
    private static byte[] trackResults;
    private static Layer[] layers;
    public static int statRaces;
    public static int statWins;
    public static int statPodiums;
    public static int statLaps;
    public static int statDistance;
    public static int statPoints;
    public static int[] statTotals;
    public static boolean gameLoaded;
    private static String playerName;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean tutorialShown;
    static boolean paused;
    public static boolean demoMode;
    private static int primaryTarget;
    private static int secondaryTarget;
    private static int[][] itemStats;
    private static int[][] extraItemStats;
    private static int[][] vehicleStats;
    private static int[][] bonusStats;
    private static int[][] partStats;
    private static short[] groupBonuses;
    private static byte[] itemLevels;
    private static byte[] vehicleLevels;
    public static boolean upgradeAvailable;
    static int selectedVehicle;
    static int slotCapacity;
    private static int[] tallies;
    private static int raceType;
    private static int raceClass;
    private static int raceTrack;
    private static int raceCup;
    private static int raceOption;
    private static int pendingRaceType;
    private static int pendingRaceClass;
    private static int pendingRaceCourse;
    private static int pendingRaceOption;
    private static int partSlot;
    public static boolean showHints;
    static boolean autoSave;
    static boolean firstRun;
    private static Actor[] actors;
    private static int[] actorStates;
    private static Actor[] opponents;

    private static void selectItem(int item) {
        if (item != 12 && item != 13) {
            // A selection is taken only with no player or while the menu state is 22.
            if (player == null || menuState == 22) {
                byte group = (byte) groupOf(item);
                byte index = (byte) indexInGroup(item);
                // Items 0 to 11 record their group and their index within that group. The screen
                // is marked dirty only when the selection actually changes, so selecting the same
                // item again does nothing.
                if (selectedGroup != group || selectedInGroup[selectedGroup] != index) {
                    selectedGroup = group;
                    selectedInGroup[selectedGroup] = index;
                    markDirty(9);
                }
            }
        } else if (player == null || menuState == 22) {
            byte index = (byte) indexInGroup(item);
            if (selectedExtra != index) {
                selectedExtra = index;
                markDirty(9);
                return;
            }
        }
    }

    public static int groupOf(int item) {
        if (inFirstGroup(item)) {
            return 0;
        }
        if (inSecondGroup(item)) {
            return 1;
        }
        if (inThirdGroup(item)) {
            return 2;
        }
        // Items outside 0 to 11 return -1, which must not be used as an array index.
        return -1;
    }

    public static int itemLevel(int item, int slot) {
        int level;
        // Stored levels are one-based with 0 meaning none, so a stored 0 or 1 both read as level
        // 0. Entries are laid out five per item, and slot picks the column within those five.
        if ((level = itemLevels[item * 5 + slot] - 1) < 0) {
            level = 0;
        }
        return level;
    }

    private static boolean inFirstGroup(int item) {
        if (item != 0 && item != 1 && item != 2 && item != 3) {
            return false;
        }
        return true;
    }

    private static boolean inThirdGroup(int item) {
        if (item != 8 && item != 9 && item != 10 && item != 11) {
            return false;
        }
        return true;
    }

    private static boolean inSecondGroup(int item) {
        if (item != 4 && item != 5 && item != 6 && item != 7) {
            return false;
        }
        return true;
    }

    public static void applyItem(int item) {
        if (!inFirstGroup(item) && !inThirdGroup(item)) {
            // Item 12 sets the Player2 extra stats from its slot 1 and slot 3 levels. Other items
            // outside the first and third groups change nothing.
            if (!inSecondGroup(item) && item == 12) {
                Player2.extraPrimaryStat = itemStat(12, itemLevel(12, 1), 2);
                Player2.extraTertiaryStat = itemStat(12, itemLevel(12, 3), 8);
            }
        } else {
            int secondary = secondaryValue(item);
            int primary = primaryValue(item);
            int index;
            // Attributes hold five columns per row, with row equal to the index within the group.
            // Columns 0 and 4 both take the secondary value and column 1 takes the primary value.
            setAttribute(index = indexInGroup(item), 0, secondary);
            setAttribute(index, 4, secondary);
            setAttribute(index, 1, primary);
            if (player != null && !inFirstGroup(item) && inThirdGroup(item)) {
                return;
            }
        }
    }

    public static int groupBonusFor(int position) {
        int item;
        // Only first and third group items earn a group bonus. Every other item returns 0.
        if (!inFirstGroup(item = itemAt(position)) && !inThirdGroup(item)) {
            return 0;
        }
        int group = groupOf(item);
        return groupBonuses[group];
    }

    private static void setAttribute(int row, int column, int value) {
        GameData.attributes[row * 5 + column] = value;
    }

    // Each level row of a stat table holds 11 columns.
    private static int itemStat(int item, int level, int column) {
        int offset = level * 11 + column;
        if (item >= 12) {
            return extraItemStats[item - 12][offset];
        }
        return itemStats[item][offset];
    }

    private static int itemPrice(int item, int priceType) {
        int price;
        if (priceType == 0) {
            price = itemStat(item, 0, 0);
        } else {
            price = itemStat(item, 0, 1);
        }
        return adjustPrice(price);
    }

    // Outside pro mode prices are three quarters, rounded up.
    private static int adjustPrice(int price) {
        if (!proMode) {
            // Rounding up keeps a non-multiple of four from losing its fraction: price 10 gives 30
            // / 4 = 7 plus 1 for the remainder, so 8. Price 8 gives exactly 6. Very large prices
            // can overflow in price * 3 before the division.
            price = price * 3 / 4 + (price * 3 % 4 != 0 ? 1 : 0);
        }
        return price;
    }

    private static int itemUpgradeCost(int item, int slot, int priceType) {
        int column;
        int nextLevel;
        // The slot maps to the stat column of that upgrade: slot 0 to column 2, slot 1 to 5, slot
        // 2 to 8. Any other slot returns the sentinel -9999 instead of a cost.
        switch (column = 2 + slot * 3) {
            case 2:
                nextLevel = itemLevel(item, 1) + 1;
                break;
            case 5:
                nextLevel = itemLevel(item, 2) + 1;
                break;
            case 8:
                nextLevel = itemLevel(item, 3) + 1;
                break;
            default:
                return -9999;
        }
        // The cost is read from the row of the next level, one column past the value column for
        // price type 0 and two past for any other type. Slot 0 at level 1 reads offset 2 * 11 + 3
        // = 25 for type 0.
        if (priceType == 0) {
            return itemStat(item, nextLevel, column + 3 - 2);
        }
        return itemStat(item, nextLevel, column + 4 - 2);
    }

    public static int primaryValue(int item) {
        if (item == 12) {
            return 0;
        }
        return itemStat(item, itemLevel(item, 1), 2);
    }

    private static String primaryLabel(int item, boolean next) {
        int level = itemLevel(item, 1);
        // The preview level is capped at 3, so the next level at the maximum shows the current
        // level.
        if (next && level + 1 <= 3) {
            level++;
        }
        return upgradeLabel(raceClass, item, 0, level);
    }

    public static int secondaryValue(int item) {
        if (!inFirstGroup(item) && !inThirdGroup(item) && item != 12 && item != 13) {
            return 0;
        }
        return itemStat(item, itemLevel(item, 2), 5);
    }

    private static String secondaryLabel(int item, boolean next) {
        int level = itemLevel(item, 2);
        if (next && level + 1 <= 3) {
            level++;
        }
        return upgradeLabel(raceClass, item, 1, level);
    }

    public static int secondGroupValue(int item) {
        if (inSecondGroup(item)) {
            return itemStat(item, itemLevel(item, 2), 5);
        }
        return 0;
    }

    private static String tertiaryLabel(int item, boolean next) {
        int level = itemLevel(item, 3);
        if (next && level + 1 <= 3) {
            level++;
        }
        return upgradeLabel(raceClass, item, 2, level);
    }

    public static int tertiaryLevel(int item) {
        if (!inThirdGroup(item) && item != 13) {
            return 0;
        }
        return itemLevel(item, 3);
    }

    public static int toVehicleIndex(int value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    private static int vehicleIndex(int value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    private static boolean isVehicleSelected(int vehicle) {
        // Only vehicles 0 to 4 can match; anything else is false without looking anything up.
        if (vehicle >= 0 && vehicle < 5) {
            if (selectedVehicle == vehicleIndex(vehicle)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void selectVehicle(int vehicle) {
        // A value outside 0 to 4 stores -1 and passes -1 on to the player.
        selectedVehicle = vehicleIndex(vehicle);
        if (player != null) {
            player.setVehicle(selectedVehicle);
        }
        markDirty(9);
    }

    private static String vehiclePrimaryLabel(int vehicle, boolean next) {
        int level = vehicleLevel(vehicle, 1);
        if (next && level + 1 <= 3) {
            level++;
        }
        return upgradeLabel(raceClass, vehicle, 0, level);
    }

    private static String vehicleSecondaryLabel(int vehicle, boolean next) {
        int level = vehicleLevel(vehicle, 2);
        if (next && level + 1 <= 3) {
            level++;
        }
        return upgradeLabel(raceClass, vehicle, 1, level);
    }

    private static String vehicleTertiaryLabel(int vehicle, boolean next) {
        int level = vehicleLevel(vehicle, 3);
        if (next && level + 1 <= 3) {
            level++;
        }
        return upgradeLabel(raceClass, vehicle, 2, level);
    }

    private static int vehicleStat(int vehicle, int level, int column) {
        if (level < 0) {
            level = 0;
        }
        return vehicleStats[vehicle][level * 11 + column];
    }

    private static int vehicleLevel(int vehicle, int slot) {
        int level;
        if ((level = vehicleLevels[vehicle * 5 + slot] - 1) < 0) {
            level = 0;
        }
        return level;
    }

    private static boolean isVehicleOwned(int vehicle) {
        // Column 0 of an entry's five values is the owned flag, and only the exact value 1 counts
        // as owned.
        if (vehicleLevels[vehicle * 5] == 1) {
            return true;
        }
        return false;
    }

    private static boolean canUpgradeVehicle(int vehicle, int slot) {
        // The stored level is one-based, so a stored value below 4 means the slot has not reached
        // the top level 3 yet.
        if (vehicleLevels[vehicle * 5 + 1 + slot] < 4) {
            return true;
        }
        return false;
    }

    private static int vehicleUpgradeCost(int vehicle, int slot, int priceType) {
        int column;
        int nextLevel;
        switch (column = 2 + slot * 3) {
            case 2:
                nextLevel = vehicleLevel(vehicle, 1) + 1;
                break;
            case 5:
                nextLevel = vehicleLevel(vehicle, 2) + 1;
                break;
            case 8:
                nextLevel = vehicleLevel(vehicle, 3) + 1;
                break;
            default:
                return -9999;
        }
        if (priceType == 0) {
            return vehicleStat(vehicle, nextLevel, column + 3 - 2);
        }
        return vehicleStat(vehicle, nextLevel, column + 4 - 2);
    }

    public static int vehiclePrimaryValue(int vehicle) {
        switch (vehicle) {
            case 0:
                return vehicleStat(0, vehicleLevel(0, 1), 2);
            case 1:
                return vehicleStat(1, vehicleLevel(1, 1), 2);
            case 2:
                return vehicleStat(2, vehicleLevel(2, 1), 2);
            case 3:
                return vehicleStat(3, vehicleLevel(3, 1), 2);
            case 4:
                return vehicleStat(4, vehicleLevel(4, 1), 2);
            default:
                return 0;
        }
    }

    public static int vehicle1Secondary() {
        return vehicleStat(1, vehicleLevel(1, 2), 5);
    }

    public static int vehicle2Secondary() {
        return vehicleStat(2, vehicleLevel(2, 2), 5);
    }

    public static int vehicle3Secondary() {
        return vehicleStat(3, vehicleLevel(3, 2), 5);
    }

    public static int vehicle4Secondary() {
        return vehicleStat(4, vehicleLevel(4, 2), 5);
    }

    public static void addTally(int index, int amount) {
        tallies[index] += amount;
        markDirty(11);
    }

    public static int getTally(int index) {
        return tallies[index];
    }

    private static int bonusStat(int bonus, int level, int column) {
        // The level argument is ignored, because each bonus row holds a single set of columns.
        return bonusStats[bonus][column];
    }

    public static int bonus0Value() {
        return bonusStat(0, 0, 2);
    }

    public static int bonus1Value() {
        return bonusStat(1, 0, 2);
    }

    public static int bonus2Value() {
        return bonusStat(2, 0, 2);
    }

    public static int bonus3Value() {
        return bonusStat(3, 0, 2);
    }

    public static int bonus3Extra() {
        return bonusStat(3, 0, 3);
    }

    public static int bonus4Value() {
        return bonusStat(4, 0, 2);
    }

    public static int bonus4Extra() {
        return bonusStat(4, 0, 3);
    }

    public static int bonus5Value() {
        return bonusStat(5, 0, 2);
    }

    public static int bonus5Extra() {
        return bonusStat(5, 0, 3);
    }

    public static int bonus6Value() {
        return bonusStat(6, 0, 2);
    }

    public static int bonus6Extra() {
        return bonusStat(6, 0, 3);
    }

    public static int unlimitedValue() {
        return Integer.MAX_VALUE;
    }

    public static int bonus9Value() {
        return bonusStat(9, 0, 2);
    }

    public static int bonus10Value() {
        return bonusStat(10, 0, 2);
    }

    private static int categorySize(int category) {
        switch (category) {
            case 0:
                return 12;
            case 1:
                return 2;
            case 2:
                return 5;
            case 3:
                return 11;
            case 4:
                return partSlotCount();
            default:
                return 0;
        }
    }

    /**
     * Gives the number of upgrade slots per entry: categories 0 and 1 have 3, vehicle 0 has 1, and
     * vehicles 1 to 4 have 2. Categories 3, 4 and any unknown category have none.
     */
    private static int upgradeSlotCount(int category, int entry) {
        switch (category) {
            case 0:
            case 1:
                return 3;
            case 2:
                switch (entry) {
                    case 0:
                        return 1;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return 2;
                    default:
                        return 0;
                }
            case 3:
                return 0;
            case 4:
                return 0;
            default:
                return 0;
        }
    }

    private static boolean isUpgradable(int category) {
        if (category != 0 && category != 1 && category != 2) {
            return false;
        }
        return true;
    }

    private static int itemIcon(int item) {
        int icon = 41;
        switch (item) {
            case 0:
            case 1:
            case 2:
            case 3:
                icon = 14;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                icon = 29;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                icon = 33;
                break;
            case 12:
                icon = 6;
                break;
            case 13:
                icon = 45;
                break;
            default:
                break;
        }
        return icon;
    }

    private static int groupIcon(int item) {
        if (item >= 0 && item < 4) {
            return 15;
        }
        if (item >= 4 && item < 8) {
            return 30;
        }
        if (item >= 8 && item <= 11) {
            return 34;
        }
        return 0;
    }

    private static int entryIcon(int category, int entry) {
        int icon = 0;
        switch (category) {
            case 0:
            case 1:
                {
                    int index = entry;
                    // In category 1 the extra entries 0 to 11 become item numbers 12 and up, so
                    // the icon cases 12 and 13 apply to them.
                    if (category == 1 && entry < 12 && entry >= 0) {
                        index = entry + 12;
                    }
                    switch (index) {
                        case 0:
                            icon = 6;
                            break;
                        case 1:
                            icon = 7;
                            break;
                        case 2:
                            icon = 8;
                            break;
                        case 3:
                            icon = 9;
                            break;
                        case 4:
                            icon = 10;
                            break;
                        case 5:
                            icon = 11;
                            break;
                        case 6:
                            icon = 12;
                            break;
                        case 7:
                            icon = 13;
                            break;
                        case 8:
                            icon = 14;
                            break;
                        case 9:
                            icon = 15;
                            break;
                        case 10:
                            icon = 16;
                            break;
                        case 11:
                            icon = 17;
                            break;
                        case 12:
                            icon = 3;
                            break;
                        case 13:
                            icon = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                switch (entry) {
                    case 0:
                        icon = 18;
                        break;
                    case 1:
                        icon = 19;
                        break;
                    case 2:
                        icon = 20;
                        break;
                    case 3:
                        icon = 21;
                        break;
                    case 4:
                        icon = 22;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (entry) {
                    case 0:
                        icon = 23;
                        break;
                    case 1:
                        icon = 24;
                        break;
                    case 2:
                        icon = 25;
                        break;
                    case 3:
                        icon = 26;
                        break;
                    case 4:
                        icon = 27;
                        break;
                    case 5:
                        icon = 28;
                        break;
                    case 6:
                        icon = 29;
                        break;
                    case 7:
                        icon = 33;
                        break;
                    case 8:
                        icon = 34;
                        break;
                    case 9:
                        icon = 35;
                        break;
                    case 10:
                        icon = 36;
                        break;
                    case 100:
                        icon = 30;
                        break;
                    case 101:
                        icon = 31;
                        break;
                    case 102:
                        icon = 32;
                        break;
                    default:
                        icon = 0;
                        break;
                }
                break;
            case 4:
                // Part ids that differ by 8 or 12 share an icon, so each icon covers one position
                // within its block of four part ids. A slot holding -1 keeps icon 0.
                switch (equippedParts[entry]) {
                    case 0:
                    case 12:
                        icon = 41;
                        break;
                    case 1:
                    case 13:
                        icon = 42;
                        break;
                    case 2:
                    case 14:
                        icon = 43;
                        break;
                    case 3:
                    case 15:
                        icon = 44;
                        break;
                    case 4:
                    case 8:
                        icon = 45;
                        break;
                    case 5:
                    case 9:
                        icon = 46;
                        break;
                    case 6:
                    case 10:
                        icon = 47;
                        break;
                    case 7:
                    case 11:
                        icon = 48;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return icon;
    }

    private static String entryText(int category, int entry, int field) {
        String text = "";
        // Field 6 is valid only in category 0, where it picks the per-item text. Other categories
        // read field 0 instead.
        if (category != 0 && field == 6) {
            field = 0;
        }
        switch (category) {
            case 0:
                {
                    short textId;
                    if (field != 6) {
                        int group = groupOf(entry);
                        textId = GameData.groupTextIds[group][field];
                    } else {
                        textId = GameData.itemTextIds[entry];
                    }
                    text = BaseCanvas.getText(textId);
                    break;
                }
            case 1:
                if (category == 1 && entry >= 12) {
                    entry -= 12;
                }
                text = BaseCanvas.getText(GameData.extraTextIds[entry][field]);
                break;
            case 2:
                text = BaseCanvas.getText(GameData.vehicleTextIds[entry][field]);
                break;
            case 3:
                {
                    short textId;
                    if (field == 5) {
                        textId = GameData.bonusAltTextIds[entry];
                    } else {
                        textId = GameData.bonusTextIds[entry];
                    }
                    text = BaseCanvas.getText(textId);
                    break;
                }
            case 4:
                // An entry of -1, or a slot holding -1, leaves the text empty.
                if (entry != -1) {
                    entry = equippedParts[entry];
                }
                if (entry != -1) {
                    text = new StringBuffer().append("").append(formatStat(partStats[entry][0])).toString();
                }
                break;
            default:
                break;
        }
        return text;
    }

    private static int entryPrice(int category, int entry, int priceType) {
        int price = 0;
        switch (category) {
            case 0:
                price = itemPrice(entry, priceType);
                break;
            case 1:
                if (entry < 12 && entry >= 0) {
                    entry += 12;
                }
                price = itemPrice(entry, priceType);
                break;
            case 2:
                {
                    int type = priceType;
                    int vehicle = entry;
                    int basePrice;
                    if (type == 0) {
                        basePrice = vehicleStat(vehicle, 0, 0);
                    } else {
                        basePrice = vehicleStat(vehicle, 0, 1);
                    }
                    price = adjustPrice(basePrice);
                    break;
                }
            case 3:
                {
                    int bonus = entry;
                    int basePrice;
                    if (priceType == 0) {
                        basePrice = bonusStat(bonus, 0, 0);
                    } else {
                        basePrice = bonusStat(bonus, 0, 1);
                    }
                    price = adjustPrice(basePrice);
                    break;
                }
            case 4:
                {
                    int part;
                    // An empty slot (-1) leaves the price at 0. Price type 0 reads column 3, type
                    // 2 column 1 and type 1 column 2. Any other type keeps -1, which adjustPrice
                    // outside pro mode turns into 0.
                    if ((part = equippedParts[entry]) != -1) {
                        int type = priceType;
                        int partIndex = part;
                        int basePrice = -1;
                        if (type == 0) {
                            basePrice = partStats[partIndex][3];
                        } else if (type == 2) {
                            basePrice = partStats[partIndex][1];
                        } else if (type == 1) {
                            basePrice = partStats[partIndex][2];
                        }
                        price = adjustPrice(basePrice);
                    }
                    break;
                }
            default:
                break;
        }
        return price;
    }

    private static boolean canUpgradeItem(int item, int slot) {
        if (itemLevels[item * 5 + 1 + slot] < 4) {
            return true;
        }
        return false;
    }

    private static void clearPendingRace() {
        pendingRaceType = -1;
        pendingRaceClass = -1;
        pendingRaceCourse = -1;
        pendingRaceOption = -1;
        markDirty(13);
    }

    private static boolean isPendingRaceComplete() {
        if (pendingRaceType != -1 && pendingRaceClass != -1 && pendingRaceCourse != -1) {
            return true;
        }
        return false;
    }

    private static void commitPendingRace() {
        raceType = pendingRaceType;
        raceClass = pendingRaceClass;
        raceOption = pendingRaceOption;
        // The course number packs a cup and a track with four tracks per cup: course 9 gives track
        // 1 and cup (9 / 4) << 2 = 8. choosePartSlot rebuilds the course as cup + track, so that
        // round trip must stay consistent.
        raceTrack = pendingRaceCourse % 4;
        raceCup = pendingRaceCourse / 4 << 2;
        applyRaceType(raceType);
        // Clearing runs last because the race fields are copied from the pending values first.
        clearPendingRace();
    }

    // Picks the first equipped part slot of the matching kind whose value reaches the needed threshold.
    private static void choosePartSlot(int primaryAmount, int secondaryAmount) {
        // On screen state 31 the current race is copied back into the pending fields so it can be
        // committed again later.
        if (screenState == 31) {
            pendingRaceType = raceType;
            pendingRaceClass = raceClass;
            pendingRaceCourse = raceCup + raceTrack;
            pendingRaceOption = raceOption;
            markDirty(13);
        }
        int threshold;
        // A positive secondary amount measures the remaining secondary target, otherwise the
        // primary target is used. The amount is subtracted from the target before computeThreshold
        // is applied.
        if (secondaryAmount > 0) {
            threshold = BaseCanvas.computeThreshold(secondaryTarget - secondaryAmount);
        } else {
            threshold = BaseCanvas.computeThreshold(primaryTarget - primaryAmount);
        }
        // Stays -1 when no equipped part of the matching kind is found.
        partSlot = -1;
        for (int slot = 0; slot < partSlotCount(); slot++) {
            int part;
            if ((part = equippedParts[slot]) >= 0) {
                int value;
                if (proMode) {
                    // In pro mode the value comes from proThresholds, otherwise from column 0 of
                    // the part's stat row.
                    value = proThresholds[part];
                } else {
                    value = partStats[part][0];
                }
                // Each case looks at a block of four part ids, chosen by which target applies and
                // by pro mode. The last slot of that kind seen is kept even when no part reaches
                // the threshold, and the scan stops early at the highest id of the block.
                if (secondaryAmount > 0) {
                    if (proMode) {
                        if (part >= 0 && part < 4) {
                            partSlot = slot;
                            if (value >= threshold) {
                                return;
                            }
                            if (part == 3) {
                                return;
                            }
                        }
                    } else if (part >= 12 && part < 16) {
                        partSlot = slot;
                        if (value >= threshold) {
                            return;
                        }
                        if (part == 15) {
                            return;
                        }
                    }
                } else if (proMode) {
                    if (part >= 4 && part < 8) {
                        partSlot = slot;
                        if (value >= threshold) {
                            return;
                        }
                        if (part == 7) {
                            return;
                        }
                    }
                } else if (part >= 8 && part < 12) {
                    partSlot = slot;
                    if (value >= threshold || part == 11) {
                        return;
                    }
                }
            }
        }
    }

    private static void clearPartSlot() {
        partSlot = -1;
    }

    private static int getPartSlot() {
        return partSlot;
    }

    private static int countParts(int firstSlot) {
        int count = 0;
        // Counts the filled slots among four consecutive slots starting at firstSlot. A slot
        // counts as empty when it holds a negative id.
        for (int slot = firstSlot; slot < firstSlot + 4; slot++) {
            if (equippedParts[slot] >= 0) {
                count++;
            }
        }
        return count;
    }
}
