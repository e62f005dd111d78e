import java.io.ByteArrayInputStream;

public final class GameScreen extends BaseCanvas implements TableSource {
    static Actor activeActor;
    private static int gameState;
    public static Font[] fonts;
    private static String detailsText;
    private static short[] detailsLines;
    private static int scrollX;
    private static int detailsScrollY;
    private static int scrollY;
    private static int pendingScreen = -1;
    private static int pendingTab = -1;
    private static int[] slotValues;
    private static int[] slotCounts;
    private static int[] slotOrder;
    private static int dialogState;
    private static int selectionTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static byte[] saveBuffer;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTarget;
    private static int animFrame;
    private static int animTimer;
    private static int detailsScrollSpeed;
    private static boolean[] unlockFlags;
    private static short[] layoutData;
    private static boolean tutorialActive;
    private static boolean purchasesEnabled;
    private static boolean packsEnabled;
    private static boolean purchaseInProgress;
    private static String packDescription;
    private static int packTier;
    private static String packCurrency;
    private static int selectedPack;
    private static int[] shopEntries;
    private static byte[] progressData;
    private static String[] itemNames;
    public static int activeVehicle;
    public static int activeEquipment;
    public static int activeLevel;
    public static int[] levelScores;
    public static final int[] layoutValues;
    public static int bonusValue;
    public static boolean soundEnabled;
    static ByteArrayInputStream[] resourceStreams;
    private static int cash;
    private static int coins;
    private static int[][] exchangeRates;
    private static byte[] vehicleUpgrades;
    private static byte[] equipmentUpgrades;
    public static boolean redrawNeeded;
    public static boolean fullRedraw;
    private static int shopMode;
    private static int shopTab;
    private static int listCursor;
    private static int listScroll;
    private static int modeCursor;
    private static boolean storeBusy;
    private static int purchaseFlash;
    private static int backTarget;
    private static boolean tutorialKeys;
    private static Animation currentAnimation;
    private static int expandedTab;
    private static int expandedRow;
    private static boolean detailsOpen;
    private static int lastKeyAction;
    private static int slideOffset;
    private static int slideDirection;
    private static boolean shopChanged;
    private static boolean showVehicleEvents;
    private static boolean fullShop;
    private static byte gameMode;
    private static Actor[] actors;

    // Buys the given item if it is not owned yet, otherwise selects it.
    private static void buyOrSelectItem(int category, int item) {
        // Category 1 items follow the first twelve entries of category 0
        if (category == 1 && item < 12 && item >= 0) {
            // Category 1 shares the vehicle tables with category 0 and starts at index 12. Item 5
            // of category 1 becomes item 17, whose record is at bytes 85 to 89.
            item += 12;
        }
        int coinPrice = getItemPrice(category, item, 1);
        int cashPrice = getItemPrice(category, item, 0);
        int bought = 0;
        switch (category) {
            case 0:
            case 1:
                if (!isVehicleOwned(item)) {
                    if (canAfford(cashPrice, coinPrice)) {
                        playSound(25);
                        // When an item has a coin price, only coins are charged and the cash price
                        // is ignored. Cash is charged only when the coin price is zero or less.
                        if (coinPrice > 0) {
                            addCoins(-coinPrice);
                        } else {
                            addCash(-cashPrice);
                        }
                        int index = item;
                        // Each item owns five bytes here: byte 0 is the owned flag and bytes 1 to
                        // 4 are the levels of its four upgradable stats. Buying sets the flag and
                        // raises each stat by one, so item 3 touches indices 15 to 19.
                        vehicleUpgrades[index * 5] = 1;
                        for (int stat = 1; stat < 5; stat++) {
                            vehicleUpgrades[index * 5 + stat]++;
                        }
                        if (showVehicleEvents) {
                            triggerEvent(6);
                        }
                        selectVehicle(item);
                        if (tutorialActive && isTutorialShopStep() && isTutorialReady()) {
                            setSoftKeys(-7, -1, false);
                            tutorialKeys = true;
                        }
                        purchaseFlash = 10;
                        if (showVehicleEvents) {
                            triggerEvent(5);
                        }
                        bought = 1;
                    }
                    break;
                }
                if (!isVehicleSelected(item)) {
                    selectVehicle(item);
                    playSound(25);
                    if (tutorialActive && isTutorialShopStep() && isTutorialReady()) {
                        setSoftKeys(-7, -1, false);
                        tutorialKeys = true;
                    }
                    break;
                }
                // The item is already owned and selected, so the shop would move into mode 2.
                // Without fullShop, that only happens while more than one item is owned.
                if (!fullShop && ownedItemCount() <= 1) {
                    break;
                }
                playSound(25);
                selectVehicle(item);
                setShopMode(2);
                modeCursor = 0;
                break;
            case 2:
                if (!isEquipmentOwned(item)) {
                    if (canAfford(cashPrice, coinPrice)) {
                        playSound(25);
                        if (coinPrice > 0) {
                            addCoins(-coinPrice);
                        } else {
                            addCash(-cashPrice);
                        }
                        int index = item;
                        equipmentUpgrades[index * 5] = 1;
                        for (int stat = 1; stat < 5; stat++) {
                            equipmentUpgrades[index * 5 + stat]++;
                        }
                        triggerEvent(7);
                        selectEquipment(item);
                        purchaseFlash = 10;
                        triggerEvent(5);
                        bought = 1;
                    }
                    break;
                }
                if (!isEquipmentSelected(item)) {
                    selectEquipment(item);
                    playSound(25);
                    break;
                }
                if (!fullShop && ownedItemCount() <= 1) {
                    break;
                }
                playSound(25);
                setShopMode(2);
                modeCursor = 0;
                break;
            case 3:
                if (canAfford(cashPrice, coinPrice)) {
                    if (coinPrice > 0) {
                        addCoins(-coinPrice);
                    } else {
                        addCash(-cashPrice);
                    }
                    grantConsumable(item, 1);
                    purchaseFlash = 10;
                    triggerEvent(5);
                    bought = 1;
                }
                break;
            case 4:
                {
                    // The highlighted pack is not changed while a store operation or a purchase is
                    // running, so a purchase in progress keeps its own selection.
                    if (!storeBusy && !purchaseInProgress) {
                        selectedPack = item;
                    }
                    int entry;
                    // Entries below 8 are purchasable packs
                    if ((entry = shopEntries[item]) < 8) {
                        if (purchasesEnabled) {
                            switch (entry) {
                                case 0:
                                    packCurrency = "Cash";
                                    packTier = 1;
                                    break;
                                case 1:
                                    packCurrency = "Cash";
                                    packTier = 2;
                                    break;
                                case 2:
                                    packCurrency = "Cash";
                                    packTier = 3;
                                    break;
                                case 3:
                                    packCurrency = "Cash";
                                    packTier = 4;
                                    break;
                                case 4:
                                    packCurrency = "Coin";
                                    packTier = 1;
                                    break;
                                case 5:
                                    packCurrency = "Coin";
                                    packTier = 2;
                                    break;
                                case 6:
                                    packCurrency = "Coin";
                                    packTier = 3;
                                    break;
                                case 7:
                                    packCurrency = "Coin";
                                    packTier = 4;
                                    break;
                                default:
                                    break;
                            }
                            startPurchase();
                        }
                        // Event 13 fires for every entry below 8, even when purchases are disabled
                        // and no purchase starts.
                        triggerEvent(13);
                        break;
                    }
                    // Entries 8..11 exchange coins for cash, 12..15 cash for coins
                    if (entry < 12) {
                        if (canAfford(cashPrice, coinPrice)) {
                            // Column 0 of the rate row is the amount credited. The price paid
                            // comes from getItemPrice for the same entry.
                            int amount = exchangeRates[entry][0];
                            bought = 1;
                            addCash(amount);
                            addCoins(-coinPrice);
                        }
                    } else if (entry < 16 && canAfford(cashPrice, coinPrice)) {
                        int amount = exchangeRates[entry][0];
                        bought = 1;
                        addCash(-cashPrice);
                        addCoins(amount);
                    }
                    if (bought != 0) {
                        triggerEvent(5);
                        purchaseFlash = 10;
                    }
                    break;
                }
            default:
                break;
        }
        // The purchase sound plays here once more for any successful buy in categories 3 and 4 and
        // for new items. Branches that played it earlier do so as well.
        if (bought != 0) {
            playSound(25);
        }
    }

    private static void buyUpgrade(int category, int item, int stat) {
        redrawNeeded = true;
        int bought = 0;
        switch (category) {
            case 0:
            case 1:
                if (category == 1 && item < 12 && item >= 0) {
                    item += 12;
                }
                if (canUpgradeVehicle(item, stat)) {
                    int coinPrice = vehicleUpgradePrice(item, stat, 1);
                    int cashPrice;
                    if (canAfford(cashPrice = vehicleUpgradePrice(item, stat, 0), coinPrice)) {
                        if (coinPrice > 0) {
                            // The balance is checked again here after canAfford. Bought stays 0
                            // when the chosen currency is short, so the stat, the events and the
                            // sound are all skipped.
                            if (coins >= coinPrice) {
                                addCoins(-coinPrice);
                                bought = 1;
                            }
                        } else if (cash >= cashPrice) {
                            addCash(-cashPrice);
                            bought = 1;
                        }
                        if (bought != 0) {
                            int index = item;
                            // The offset of 1 skips the owned flag, so stat is 0 to 3. Each level
                            // is capped at 4. For item 17 and stat 2 the byte is 17*5+1+2 = 88.
                            vehicleUpgrades[index * 5 + 1 + stat]++;
                            if (vehicleUpgrades[index * 5 + 1 + stat] > 4) {
                                vehicleUpgrades[index * 5 + 1 + stat] = 4;
                            }
                            // In game mode 3 without fullShop, the vehicle events are skipped and
                            // the upgrade stops after refreshVehicle.
                            if (fullShop || gameMode != 3) {
                                triggerEvent(6);
                            }
                            refreshVehicle(item);
                            if (!fullShop && gameMode == 3) {
                                break;
                            }
                            triggerEvent(5);
                        }
                    }
                }
                break;
            case 2:
                if (canUpgradeEquipment(item, stat)) {
                    int coinPrice = equipmentUpgradePrice(item, stat, 1);
                    int cashPrice;
                    if (canAfford(cashPrice = equipmentUpgradePrice(item, stat, 0), coinPrice)) {
                        if (coinPrice > 0) {
                            if (coins >= coinPrice) {
                                addCoins(-coinPrice);
                                bought = 1;
                            }
                        } else if (cash >= cashPrice) {
                            addCash(-cashPrice);
                            bought = 1;
                        }
                        if (bought != 0) {
                            int index = item;
                            equipmentUpgrades[index * 5 + 1 + stat]++;
                            if (equipmentUpgrades[index * 5 + 1 + stat] > 4) {
                                equipmentUpgrades[index * 5 + 1 + stat] = 4;
                            }
                            triggerEvent(7);
                            triggerEvent(5);
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (bought != 0) {
            playSound(25);
        }
    }

    private static void setShopMode(int mode) {
        // When leaving mode 2, a full redraw is requested and the area behind it is painted over
        // first, so no leftovers of that mode stay on screen.
        if (shopMode == 2) {
            redrawNeeded = true;
            fullRedraw = true;
            BaseCanvas.setColor(-4341309);
            BaseCanvas.fillRect(0, 0, 200, 200);
        }
        shopMode = mode;
        if (tutorialKeys) {
            // Tutorial soft keys: the left key is hidden only when there is no back target and the
            // new mode is not 2.
            if (backTarget == -1 && shopMode != 2) {
                setSoftKeys(-1, -10, false);
            } else {
                setSoftKeys(-7, -10, false);
            }
        } else {
            setSoftKeys(-7, -1, false);
        }
        // While the tutorial shop step is ready, it overrides the soft keys chosen above and
        // forces the tutorial key layout on.
        if (tutorialActive && isTutorialShopStep() && isTutorialReady()) {
            setSoftKeys(-7, -1, false);
            tutorialKeys = true;
        }
        // Dropping the animation means the new mode starts without a leftover animation from the
        // old one.
        currentAnimation = null;
    }

    // Opens the scrolling description of the pack under the list cursor.
    private static void openPackDetails() {
        dialogState = 2;
        int row = listScroll + listCursor;
        int entry = shopEntries[row];
        String currency = null;
        int tier = 0;
        if (purchasesEnabled) {
            switch (entry) {
                case 0:
                    currency = "Cash";
                    tier = 1;
                    break;
                case 1:
                    currency = "Cash";
                    tier = 2;
                    break;
                case 2:
                    currency = "Cash";
                    tier = 3;
                    break;
                case 3:
                    currency = "Cash";
                    tier = 4;
                    break;
                case 4:
                    currency = "Coin";
                    tier = 1;
                    break;
                case 5:
                    currency = "Coin";
                    tier = 2;
                    break;
                case 6:
                    currency = "Coin";
                    tier = 3;
                    break;
                case 7:
                    currency = "Coin";
                    tier = 4;
                    break;
                default:
                    break;
            }
        }
        packDescription = BaseCanvas.getPurchaseText(tier, currency);
        detailsOpen = true;
        setSoftKeys(-7, -1, false);
        // A negative timer is set so the selection timing starts again from a fixed point after
        // the dialog opens.
        selectionTimer = -100;
        detailsText = packDescription;
        // Wraps the text to the width of the text area in layout 38. Element 0 of the result is
        // read later as the line count.
        detailsLines = fonts[getLayoutValue(38, 3, 7)].wrapText(detailsText, getLayoutValue(38, 3, 5));
        // The text starts 30 pixels above the bottom of the text area, so the first line is
        // already visible when the dialog opens.
        detailsScrollY = getLayoutValue(38, 3, 6) - 30;
        // 156 is the resting scroll speed. Holding the keys moves it one step at a time, and it
        // stays within -312 to 312.
        detailsScrollSpeed = 156;
    }

    private static void updatePackDetails() {
        if (isKeyPressed(65536)) {
            playSound(24);
            if (shopMode != 3) {
                setShopMode(1);
            }
            detailsOpen = false;
            purchaseFlash = 0;
            shopChanged = true;
            lastKeyAction = -1;
            return;
        }
        if (isKeyDown(2304)) {
            if (detailsScrollSpeed + 1 <= 312) {
                detailsScrollSpeed++;
                playSound(26);
            }
        } else if (isKeyDown(1028)) {
            // Scrolling back stops once the text has reached its starting position, so it cannot
            // move below its start.
            if (detailsScrollY > 0) {
                detailsScrollSpeed = 0;
            } else if (detailsScrollSpeed - 1 >= -312) {
                detailsScrollSpeed--;
                playSound(26);
            }
        } else {
            // When no scroll key is held, the speed goes back to the resting 156.
            detailsScrollSpeed = 156;
        }
        int lineHeight = fonts[getLayoutValue(38, 3, 7)].getHeight() + fonts[getLayoutValue(38, 3, 7)].getLineGap();
        // Restart the text from the bottom once it has scrolled past its last line
        if (detailsScrollY > -lineHeight * detailsLines[0]) {
            detailsScrollY -= detailsScrollSpeed;
            return;
        }
        detailsScrollY = getLayoutValue(38, 3, 6);
    }

    private static void drawPackDetails() {
        drawWindow(38);
        drawWindowTitle(38);
        drawLayoutSprite(38, 2, 0);
        // Clipping to the text area keeps scrolled lines from drawing over the frame. The full
        // screen clip is set again afterwards.
        BaseCanvas.setClip(getLayoutValue(38, 3, 2), getLayoutValue(38, 3, 3), getLayoutValue(38, 3, 5), getLayoutValue(38, 3, 6));
        drawLayoutText(detailsText, 38, 3, 0);
        BaseCanvas.setClip(0, 0, 176, 204);
    }

    private static void handleListSelect() {
        if (isKeyPressed(1) && isSlideDone()) {
            playSound(25);
            shopChanged = true;
            // Tab 4 is the pack list and opens a details dialog. Every other tab expands or
            // collapses the row under the cursor.
            if (shopTab != 4) {
                playSound(26);
                expandedTab = shopTab;
                int row = listScroll + listCursor;
                // Selecting the expanded row again collapses it
                if (expandedRow == row) {
                    expandedRow = -1;
                    return;
                }
                expandedRow = row;
                selectionTimer = -100;
                return;
            }
            if (packsEnabled) {
                openPackDetails();
            }
        }
    }

    private static void drawSelectButton() {
        short x = getLayoutValue(26, 131, 2);
        short y = getLayoutValue(26, 131, 3);
        short width = getLayoutValue(26, 131, 5);
        short height = getLayoutValue(26, 131, 6);
        // The caller's clip is saved here and restored at the end, so drawing the button does not
        // change later drawing.
        int clipX = BaseCanvas.getClipX();
        int clipY = BaseCanvas.getClipY();
        int clipWidth = BaseCanvas.getClipWidth();
        int clipHeight = BaseCanvas.getClipHeight();
        BaseCanvas.setColor(3362151);
        // The clip and the fill reach 5 pixels below the button's layout height to cover the area
        // under it.
        BaseCanvas.setClip(x, y, width, height + 5);
        BaseCanvas.fillRect(x, y, width, height + 5);
        if (shopTab != 4) {
            int row = listScroll + listCursor;
            if (isExpanded(shopTab, row)) {
                drawLayoutText(BaseCanvas.getText(448), 26, 131, 0);
            } else {
                drawLayoutText(BaseCanvas.getText(447), 26, 131, 0);
            }
        } else if (packsEnabled && isSlideDone()) {
            short infoX = getLayoutValue(26, 132, 2);
            short infoY = getLayoutValue(26, 132, 3);
            short infoWidth = getLayoutValue(26, 132, 5);
            short infoHeight = getLayoutValue(26, 132, 6);
            int innerClipX = BaseCanvas.getClipX();
            int innerClipY = BaseCanvas.getClipY();
            int innerClipWidth = BaseCanvas.getClipWidth();
            int innerClipHeight = BaseCanvas.getClipHeight();
            BaseCanvas.setColor(3362151);
            BaseCanvas.setClip(infoX, infoY, infoWidth, infoHeight);
            BaseCanvas.fillRect(infoX, infoY, infoWidth, infoHeight);
            BaseCanvas.setClip(innerClipX, innerClipY, innerClipWidth, innerClipHeight);
            drawLayoutText(BaseCanvas.getText(522), 26, 132, 0);
        }
        BaseCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static boolean isExpanded(int tab, int row) {
        if (expandedTab == tab && expandedRow == row) {
            return true;
        }
        return false;
    }

    private static String formatStat(int category, int item, int statIndex, int level) {
        int fractional = 0;
        int value = 0;
        // Stat columns are three apart, starting at 2: stat 0 uses column 2, stat 1 column 5 and
        // stat 2 column 8.
        int statColumn = 2 + statIndex * 3;
        switch (category) {
            case 0:
            case 1:
                if (category == 1 && item < 12 && item >= 0) {
                    item += 12;
                }
                // Item 12's first stat and the third stat of items with alt units are shown with a
                // fractional part.
                if (item == 12 && statColumn == 2 || hasAltUnits(item) && statColumn == 8) {
                    fractional = 1;
                }
                value = getVehicleStat(item, level, statColumn);
                break;
            case 2:
                value = getEquipmentStat(item, level, statColumn);
                break;
            default:
                break;
        }
        String text;
        // Fractional values are stored in sixteenths
        if (fractional != 0) {
            // The whole part is the stored value divided by 16. For example, 40 gives 2.
            String whole = new StringBuffer().append("").append(value / 16).toString();
            String withPoint = new StringBuffer().append(whole).append(".").toString();
            text = new StringBuffer().append(withPoint).append((value % 16 << 4) / 10).append("\\0 S").toString();
        } else if (hasAltUnits(item) && statColumn == 5) {
            text = new StringBuffer().append("").append(value).append("\\0 S").toString();
        } else {
            text = new StringBuffer().append("").append(value).toString();
        }
        return text;
    }

    private static String formatItemName(int category, int item) {
        if (category == 1 && item < 12 && item >= 0) {
            item += 12;
        }
        // The name is prefixed with a text control code, and string 5 of the item's stat table is
        // used.
        return new StringBuffer().append("\\4").append(getStatString(category, item, 5)).toString();
    }

    // Starts the panel slide from the left (0) or from the right.
    private static void startSlide(int direction) {
        slideDirection = direction;
        if (direction == 0) {
            // The panel starts a full screen width, 176 pixels, off screen and moves 30 pixels per
            // update. From 176 it reaches 0 after 6 updates, and the last step is clamped.
            slideOffset = -176;
            return;
        }
        slideOffset = 176;
    }

    private static void updateSlide() {
        if (slideOffset != 0) {
            // Direction 1 moves a positive offset down toward 0, and other directions move a
            // negative offset up. Overshooting is clamped to 0.
            if (slideDirection == 1) {
                if ((slideOffset -= 30) < 0) {
                    slideOffset = 0;
                    return;
                }
            } else if ((slideOffset += 30) > 0) {
                slideOffset = 0;
            }
        }
    }

    private static void resetPanelClip() {
        BaseCanvas.setClip(0, 80, 176, 200);
        BaseCanvas.setClip(0, 0, 176, 204);
    }

    private static boolean isSlideDone() {
        // Input that selects a row waits for this, so a key press during the slide is ignored.
        if (slideOffset == 0) {
            return true;
        }
        return false;
    }

    private static void stopSlide() {
        slideOffset = 0;
        // Direction -1 marks that no slide is running, and the offset is set to 0 at once.
        slideDirection = -1;
    }
}
