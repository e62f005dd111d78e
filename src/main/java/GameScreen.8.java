import java.util.Vector;

public final class GameScreen extends BaseCanvas implements TableSource {
    public static boolean needsRedraw2 = true;
    private static int menuState = 3;
    static Actor dataTable;
    static Actor selectedSlot;
    static Object[] sharedObjects;
    public static Dialogue transition;
    private static int currentMap;
    private static int currentScreen;
    private static int inputState2;
    private static int screenState2;
    public static Layer[] sprites;
    public static Layer[] tileImages;
    private static String loadingText;
    private static int menuIndex;
    private static long elapsedTicks;
    private static boolean dirty;
    private static PlaybackThread loader;
    private static boolean buyRequested;
    private static int nextState;
    private static int nextScreen;
    private static int disclaimerIdx = -1;
    private static int[] tiledata;
    private static int[] strdata;
    private static int[] indexMap;
    private static int[] heldKeys;
    private static int[] nameIds;
    private static int[] flags2;
    private static int digitCount;
    private static int cursorIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int animFrame;
    private static int exitTimer;
    private static boolean inGame;
    private static boolean dialogPending;
    private static int eventCode;
    private static int eventArg;
    private static int animTime;
    private static int focusIndex;
    private static boolean isLocked;
    private static boolean negativeStatus;
    private static String bodyText;
    private static String statusText;
    private static String detailText;
    private static int fadeTicks;
    private static int maxCount;
    static int cursorCol2;
    static int cursorRow2;
    private static byte[] cellState;
    private static boolean[] cellRevealed;
    private static int[] rowWidths;
    private static byte[] cellStates;
    private static int bonusTimer;
    private static boolean needsRedraw;
    private static boolean autoScroll;
    private static int countB;
    private static boolean iapEnabled;
    private static boolean canBuy;
    private static boolean cancelled;
    private static boolean skipLogo;
    private static boolean forceRefresh;
    private static boolean smsPriced;
    private static boolean hasHelp;
    private static String promptText;
    private static String[] itemNames;
    private static int[] altSizes;
    private static int coinCount;
    private static int networkState;
    private static int lastNetworkState;
    private static int timeoutTicks;
    private static int screenState;
    private static int digitsEntered;
    private static int cursorPosition;
    private static int[] itemKinds;
    private static int[] enteredDigits;
    private static Animation animator;
    public static int difficulty;
    public static int bestScore;
    static int gameState;
    private static int[] colOffsets;
    public static int currentLevel;
    private static int[] indexBuffer;
    public static int unlockedLevels;
    static boolean debugFlag;
    private static int[] isSlotOnRow;
    private static boolean bSoundHold;
    static int itemIndex;
    private static boolean exitRequested2;
    private static int introTimer;
    private static boolean isActive;
    private static boolean lostLife;
    private static boolean gameOverFlag;
    private static int[] keys;
    private static int[] rowCounts;
    private static boolean atEnd;
    private static boolean hasMap;
    private static byte inputState;

    private static void runPhase(int phase)
    {
        if (phase == 0)
        {
            rowWidths = new int[5];
            for (int i = 0; i < rowWidths.length; i++)
                rowWidths[i] = getTileAt(cursorCol2, i) + 3072;
            setListAt(10, rowWidths, 4);
            if (hasMap)
                setPending(-7, -9, false);
            else
                setPending(-1, -1, false);

            // heldKeys[10] holds the absolute slot, which is split into a page base and a position
            // on the page. For example, 6 gives cursorIndex 2 and scrollOffset 4.
            cursorIndex = heldKeys[10] % 4;
            scrollOffset = (heldKeys[10] / 4) << 2;
            // stepFlags has two entries per column, one for each column of the 2x2 grid. The index
            // is column*2 plus 0 for a left slot or 1 for a right slot.
            difficulty = MusicData.stepFlags[(cursorCol2 << 1) + (cursorIndex % 2)];
            cursorRow2 = getTileCode(cursorCol2, heldKeys[10]);
            bonusTimer = countTiles();
            // A count of 6 or 7 is capped at 5, so the locked slot can never be past the last of
            // the five rows.
            if (bonusTimer == 6 || bonusTimer == 7)
                bonusTimer = 5;
            setPhase2(1);
            
            if (!hasMap)
            {
            	loadTable(10, true, true);
                if (transition != null)
                {
                    transition.reset();
                    Dialogue.releaseLayers();
                    transition = null;
                }
                transition = new Dialogue();
                transition.start(sprites[3], 415, 416, -1);
            }
            needsRedraw = false;
            maxCount = computeTotalCost();
        }


        if (phase == 3)
        {
            // The absolute slot is written back here, and phase 0 splits it again when the screen
            // reopens.
            heldKeys[10] = (cursorIndex + scrollOffset);
            if (transition != null)
            {
                transition.reset();
                Dialogue.releaseLayers();
                transition = null;
            }
        }

        if (phase == 1)
        {
            if (transition != null && !hasMap)
            {
                transition.update();
                if (!transition.isLoaded())
                {
                    transition = null;
                    needsRedraw2 = true;
                    menuState = 3;
                }
            }
            
            if (needsRedraw) {
                needsRedraw = false;
                setPhase2(-1);
                elapsedTicks = 0;
            }
            
            if (dialogPending)
            {
                dialogPending = false;
                if (eventCode == 282 && eventArg == 1)
                {
                    // Unlocking the next slot costs 2 required coins, the same "2" drawn on the
                    // locked slot. The coins are saved before the tile state so the spend is
                    // stored first.
                    if (getRequiredCoins() >= 2)
                    {
                        addRequiredCoins(-2);
                        saveSection(5);
                        int column = findTileColumn(cursorCol2, cursorRow2);
                        byte cell = getTileAt(cursorCol2, column);
                        // Marking the tile's cell as 1 changes what countTiles returns, so
                        // bonusTimer is recounted right after and the next slot becomes the locked
                        // one.
                        cellStates[cell] = 1;
                        bonusTimer = countTiles();
                        saveSection(10);
                    }
                    else
                    {
                        // There are not enough coins. The dialog for event 285 is queued instead,
                        // and lostLife decides which message it shows.
                        exitTimer = 2;
                        setActiveText(285, 1);
                        inGame = true;
                        lostLife = true;
                        findNextSlot(0, 2);
                    }
                }
                else if (eventCode == 308 && eventArg == 1)
                {
                    nextScreen = 31;
                    exitTimer = 4;
                    introTimer = 8;
                    autoScroll = true;
                    isActive = true;
                    needsRedraw = true;
                    setPending(-1, -1, false);
                }
                else if (eventCode == 285)
                {
                    if (eventArg == 1)
                    {
                        lostLife = true;
                        nextScreen = 31;
                        exitTimer = 4;
                        introTimer = 8;
                        needsRedraw = true;
                        setPending(-1, -1, false);
                    }
                    else
                    {
                        lostLife = false;
                        clearFocus();
                    }
                }
            }
            else
            {
                if (!hasMap)
                {
                    // the list becomes active once the intro dialogue is gone or no longer waiting
                    if (transition == null || !transition.isWaiting())
                    {
                        setPending(-7, -9, false);
                        hasMap = true;
                        atEnd = true;
                        saveSection(8);
                        saveSection(5);
                        saveSection(6);
                        inputState = -1;
                    }
                }
                else
                {
                    advanceFrame(25);
                    if (menuIndex != -1)
                    {
                        if (isPressed(5140))
                        {
                        	queueSound(26);
                            if (isPressed(4112))
                            {
                                // Pressing left or up. On a right-hand slot the cursor moves left.
                                // On the left column it goes back one page and lands on the
                                // right-hand slot.
                                if ((cursorIndex % 2) != 0)
                                    --cursorIndex;
                                else if (scrollOffset > 0)
                                {
                                    scrollOffset -= animFrame;
                                    ++cursorIndex;
                                }
                            }
                            else if (cursorIndex >= 2)
                                    cursorIndex -= 2;
                            difficulty = MusicData.stepFlags[(cursorCol2 << 1) + (cursorIndex % 2)];
                            cursorRow2 = getTileCode(cursorCol2, (cursorIndex + scrollOffset));
                            animTime = -100;
                        }
                        else if (isPressed(10560))
                        {
                        	queueSound(26);
                            if (isPressed(8256))
                            {
                                // The cursor moves right only while the next absolute slot is
                                // below 5. From a right-hand slot it pages forward to the first
                                // slot of the next page.
                                if ((cursorIndex % 2) == 0 && ((scrollOffset + cursorIndex) + 1 < 5))
                                    ++cursorIndex;
                                else if ((cursorIndex % 2) != 0)
                                {
                                    cursorIndex = 0;
                                    scrollOffset += animFrame;
                                }
                            }
                            else if (cursorIndex < 2 && (cursorIndex + 2 + scrollOffset) < 5)
                                    cursorIndex += 2;
                            difficulty = MusicData.stepFlags[(cursorCol2 << 1) + (cursorIndex % 2)];
                            cursorRow2 = getTileCode(cursorCol2, (cursorIndex + scrollOffset));
                            animTime = -100;
                        }
                        else if (isPressed(16416))
                        {
                        	queueSound(25);
                            if (bSoundHold)
                                try
                                {
                                    Thread.sleep(1200);
                                }
                                catch (Exception ex)
                                {
                                }
                            countB = (scrollOffset + cursorIndex);
                            if ((scrollOffset + cursorIndex) < bonusTimer)
                                if (countTiles2())
                                {
                                    nextScreen = 18;
                                    nextState = 1;
                                    exitTimer = 1;
                                    needsRedraw = true;
                                    setPending(-1, -1, false);
                                }
                                else
                                {
                                    exitTimer = 2;
                                    setActiveText(308, 1);
                                    setPhase2(-1);
                                    elapsedTicks = 0;
                                }
                            else if ((scrollOffset + cursorIndex) == bonusTimer)
                            {
                                exitTimer = 2;
                                setActiveText(282, 1);
                                setPhase2(-1);
                                elapsedTicks = 0;
                            }
                            else
                            {
                                exitTimer = 2;
                                setActiveText(281, 1);
                                setPhase2(-1);
                                elapsedTicks = 0;
                            }
                        }
                        else if (isPressed(32768))
                        {
                        	queueSound(25);
                            nextScreen = 31;
                            exitTimer = 4;
                            introTimer = 8;
                            dirty = false;
                            elapsedTicks = 0;
                            setPhase2(-1);
                        }
                        else if (isPressed(65536))
                        {
                        	queueSound(24);
                            nextScreen = 7;
                            exitTimer = 4;
                            setPhase2(-1);
                            dirty = false;
                            elapsedTicks = 0;
                        }
                    }
                    updatePhase();
                }
            }
        }


        if (phase == 2)
        {
            if (dirty || buyRequested)
            {
                // A menuIndex of -1 means no layout is ready, so nothing is drawn.
                if (menuIndex == -1)
                    return;
                if (needsRedraw2)
                    runTriggers(25);
                      
                String string = "";
                short posX, posY;
                
                if ((cursorIndex + scrollOffset) < bonusTimer) {
                	if (transition == null && !inGame) {
                        drawElement(25, 2);
                        drawText(string = getString(3156 + ((difficulty * 7) + hintVariant())), 25, 4);
                	}
                }else{
                	if (needsRedraw2) {
                		 drawElement(25 , 5);
                		 drawElement(25 , 6);
                		 drawElement(25 , 7);
                		 drawElement(25 , 9);
                         drawElement(25 , 10);
                         drawElement(25 , 8);
                         drawText("" + getCollectedCoins(), 25, 12);
                         drawText("" + getRequiredCoins(), 25, 13);
                         drawText("" + maxCount + " / " + 150, 25, 11);
                     }
                }

        if (needsRedraw2)
        {
            // At most animFrame slots are drawn, and never more than itemCount. The break below
            // stops at the end of the list on a partly filled last page.
            for (int i = 0; i < (itemCount < animFrame ? itemCount : animFrame); ++i)
            {
                int j = (scrollOffset + i) % itemCount;
                if ((scrollOffset + i) >= itemCount)
                	break;
                // 1 for the locked slot right after the last unlocked one
                int isScary = (scrollOffset + i) == bonusTimer ? 1 : 0;

                if (j <= bonusTimer)
                {
                    if (j >= 0)
                    {
                        string = (nameIds != null ? getString(flags2[j] & 0xfffffff) : getString(digitCount) + " " + (j + 1)).toUpperCase();

                        if (i == cursorIndex)
                        {
                            paintElement(25, (18 + i), 0, 0);
                        }
                        else
                        {
                            paintElement(25, (14+i), 0, 0);
                        }
                        drawTextAligned(string, 25, (i + 44), 0);
                    }
                    if (isScary == 0)
                    {
                        posX = getTableValue(25, (i+64), 2);
                        posY = getTableValue(25, (i+64), 3);
                        byte cell = getTileAt(cursorCol2, j);

                        drawElement(25, (i == cursorIndex ? 30 : 26) + i);
                        if (!cellRevealed[cell])
                        {
                            drawStringId(25, i + 52, 0);
                        }
                        else
                        {
                            byte stars = cellState[cell];
                            // Five star frames are drawn. The first 'stars' of them use the filled
                            // frames starting at 39, and the rest use the empty frames starting at
                            // 34.
                            for (int k = 0; k < 5; ++k)
                            {
                                int frame;
                                if (k < stars)
                                    frame = 39;
                                else
                                    frame = 34;
                                paintElement(25, frame + k, posX, posY);
                            }
                        }
                    }
                    else
                    {
                        drawElement(25, (i == cursorIndex ? 76 : 72) + i);
                        drawText("2", 25, i + 80);
                    }
                }
                else
                {
                    paintElement(25, (cursorIndex == i ? 18 : 22) + i, 0, 0);
                    paintElement(25, i + 56, 0, 0);
                    drawTextAligned(string = (nameIds != null ? getString(flags2[j] & 0xfffffff) : getString(digitCount) + " " + (j + 1)).toUpperCase(), 25, i + 44, 0);
                }
                
                int iconId = slotInfo(0, scrollOffset + i);
                int badge = slotInfo(1, scrollOffset + i);
                int iconFrame = frameFor(iconId);
                int badgeFrame = 4;
                if(badge == 0)
                     badgeFrame = 7;
                if(badge == 1)
                     badgeFrame = 46; 
              
                Animation an = new Animation(tileImages[3], 0, 0);
                // The four slots form a 2x2 grid. Even i is the left column and i of 2 or more is
                // the bottom row, so for example i=3 is drawn at (129,150).
                int xx = i%2 == 0 ? 40 : 129;
                int yy = i>=2 ? 150 : 65;
                 // When both icon and badge exist they are drawn side by side, 25 to the right and
                 // 20 to the left. When only one exists it is centred on the slot.
                 if(badge>=0&&iconId>=0) {
                    an.setFrame(badgeFrame);
                    an.setPosition(xx+25,yy);
                    an.paint();
                    an.setFrame(iconFrame);
                    an.setPosition(xx-20,yy);
                    an.paint();
                } else if(badge>=0||iconId>=0) {
                    if(iconId>=0)
                	    an.setFrame(iconFrame);
                    else
                        an.setFrame(badgeFrame);
                    an.setPosition(xx,yy);
                    an.paint();
                }
            }
            }
            
            {
            	int currentPage, pageCount;
                // The page is numbered from 1. An offset that is not a multiple of 4 rounds up, so
                // for example an offset of 2 is shown as page 2.
                if (scrollOffset == 0)
                     currentPage = 1;
                else if(scrollOffset % 4 != 0)
                    currentPage = scrollOffset / 4 + 1 + 1;
                else
                     currentPage = scrollOffset / 4 + 1;
                pageCount = getStride(cursorCol2);
                // This is the ceiling of stride/4. For example, a stride of 5 gives 2 pages.
                pageCount = (pageCount / 4) + (pageCount % 4 == 0 ? 0 : 1);
                short x2 = getTableValue(25, 85, 2);
                short y2 = getTableValue(25, 85, 3);
                short w2 = getTableValue(25, 85, 5);
                short h2 = getTableValue(25, 85, 6);
            	BaseCanvas.setColor(3362151);
            	BaseCanvas.fillRect(x2,y2,w2,h2);
                if(pageCount>1)
                for(int i=0;i<pageCount;++i){
                	int offsetX;
                	// The page dots are 20 apart and centred. An even count shifts them by half a
                	// step, so 2 pages sit at -10 and +10.
                	if(pageCount%2 != 0)
                		 offsetX = (-pageCount/2+i)*20;
                	else
                		 offsetX = (-pageCount/2+i)*20 + 10;
                	paintElement (25, currentPage-1==i?69:68, offsetX, 0);
                }
                if (showPageArrows())
                {
                    prepareArrows();
                    paintElement(25, 70, 148, 0);
                    paintElement(25, 71, -148, 0);
                }
            }

            if (inGame)
            {
                if (eventCode == 282 || eventCode == 285)
                {
                    advanceFrame(30);
                    runTriggers(30);
                    if (eventCode == 282)
                        string = (getString(282) + " " + getString(283));
                    else if (eventCode == 285)
                    {
                        string = "";
                        if (lostLife)
                            string = getString(285);
                        else if (gameOverFlag)
                            string = getString(286);
                    }
                    drawTextAligned(string, 30, 2, 0);
                    if (eventArg == 1)
                    {
                        paintElement(30, 4, 0, 0);
                        paintElement(30, 5, 0, 0);
                        drawStringId(30, 8, 0);
                        drawStringId(30, 9, 0);
                    }
                    else
                    {
                        paintElement(30, 6, 0, 0);
                        paintElement(30, 3, 0, 0);
                        drawStringId(30, 7, 0);
                        drawStringId(30, 10, 0);
                    }
                }
                else if (eventCode == 281)
                {
                    advanceFrame(29);
                    runTriggers(29);
                    drawTextAligned(getString(281), 29, 2, 0);
                    paintElement(29, 3, 0, 0);
                    drawStringId(29, 4, 0);
                }
                else if (eventCode == 308)
                    drawMapPopup();
            }
            else if (hasMap && !needsRedraw)
            {
                if ((scrollOffset + cursorIndex) < bonusTimer)
                {
                	short x2 = getTableValue(25, 85, 2);
                 	short y2 = getTableValue(25, 85, 3);
                 	short w2 = getTableValue(25, 85, 5);
                    short h2 = getTableValue(25, 85, 6);
            		BaseCanvas.setColor(3362151);
            		BaseCanvas.fillRect(x2,y2,w2,h2);
            		drawTextAligned(getString(405), 25, 85, 0);
                }
                else if ((scrollOffset + cursorIndex) == bonusTimer)
                {
                        drawTextAligned(getString(524), 25, 85, 0);
                }
            }
            if (transition != null && !hasMap)
                transition.draw();
        }
        }

        if (phase == 4 && inGame)
            eventArg = 1;
    }
    
    private static void buildItemMap() {
        if (itemKinds == null) {
            itemKinds = new int[16];
            for (int i = 0; i < itemKinds.length; ++i)
                itemKinds[i] = -1;

            int j = 0;
            if (canBuy) {
                // Paid item kinds are packed in order, skipping empty labels. Coin items always
                // start at slot 4 once any cash item exists, so the two groups stay apart.
                for (int k = 0; k < itemNames.length; ++k) {
                    if (k == 4 && j != 0)
                        j = 4;
                    if (itemNames[k] != null && !itemNames[k].equals(" ") && !itemNames[k].equals(""))
                        itemKinds[j++] = k;
                }
            } else {
                // Without purchasing, slots 0 to 7 hold kinds 8 to 15.
                for (int k = 8; k < 16; ++k)
                    itemKinds[j++] = k;
            }
        }

    }

    private static int mapItemAt(int i) {
        return itemKinds[i];
    }

    private static boolean containsItem(int i) {
        for (int k = 0; k < countItems(); ++k) {
            if (itemKinds[k] == i)
                return true;
        }

        return false;
    }

    private static boolean isItemAllowed(int i) {
        int j = itemKinds[i];
        // Kinds 3, 7, 11 and 15 are always allowed. For other kinds, only the highest kind present
        // in the same group of four is allowed.
        if (j == 3 || j == 7 || j == 11 || j == 15)
            return true;

        if (j >= 0 && j <= 3) {
            for (int k = 3; k >= 0; --k) {
                if (containsItem(k)) {
                    if (k == j)
                        return true;
                    break;
                }
            }

            return false;
        } else {
            for (int l = 7; l >= 4; --l) {
                if (containsItem(l)) {
                    if (l == j)
                        return true;
                    break;
                }
            }

            return false;
        }
    }

    private static int countItems() {
        // This returns the length up to the last filled slot, not the number of filled slots,
        // because slots inside the range may still be -1.
        for (int i = itemKinds.length; i > 0; --i) {
            if (itemKinds[i - 1] >= 0)
                return i;
        }

        return 0;
    }

    private static String[] splitList(String s) {
        if (s == null)
            return null;
        Vector vector = new Vector();
        // Only parts ending in ';' are kept. Text after the last separator is dropped, which is
        // why loadPurchases adds a trailing ';' to the profile list.
        for (int i = 0; i < s.length();) {
            int j = s.indexOf(';', i);
            if (j != -1) {
                vector.addElement(s.substring(i, j));
                i = j + 1;
                continue;
            }
            i = s.length();
        }

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    private static void loadPurchases(int i) {
        if (!canBuy && isPurchaseAvailable())
            canBuy = true;
        if (!canBuy) {
            iapEnabled = false;
            return;
        }
        switch (i) {
            default:
                break;

            case 0:
                String testProperty;
                if ((testProperty = midlet.getAppProperty("IAP-Test")) == null)
                    testProperty = "";
                String profiles = midlet.getAppProperty("IAP-Profiles");
                // This call needs the IAP-Profiles property to be present, or length() throws.
                if (profiles.length() > 0 && profiles.charAt(profiles.length() - 1) != ';')
                    profiles = profiles + ";";
                String noSmsIds[] = {
                    "1617", "1619", "1621", "1623", "2006", "2008", "2010", "2012", "2124", "2126", 
                    "2128", "2130"
                };
                String directBillIds[] = {
                    "5136", "5138", "5140", "5142", "5031", "5033", "5133", "5135"
                };
                String priceSuffix = "";
                String profileIds[] = splitList(profiles);
                for (int j = 0; j < profileIds.length; j++) {
                    for (int k = 0; k < noSmsIds.length; k++) {
                        if (profileIds[j].equals(noSmsIds[k])) {
                            // A price suffix is added only when IAP-Test is exactly "0". Without
                            // that property it is treated as empty and no suffix is added.
                            if (testProperty.equals("0")) {
                                if (profileIds[j].equals("2006") || profileIds[j].equals("2008") || profileIds[j].equals("2010") || profileIds[j].equals("2012") || profileIds[j].equals("1617") || profileIds[j].equals("1619") || profileIds[j].equals("1621") || profileIds[j].equals("1623")) {
                                    hasHelp = true;
                                    priceSuffix = " +ALM. SMSTAKST";
                                } else {
                                    priceSuffix = " +SMS price";
                                }
                                smsPriced = true;
                            }
                            // The first match decides the result for this profile.
                            break;
                        }
                    }

                }

                BaseCanvas.applyProfile(BaseCanvas.currentProfile());
                for (int l = 0; l < 8; l++) {
                    if (l < 4) {
                        itemNames[l] = getItemLabel(l + 1,"Cash");
                        // These checks compare references, not contents, so they catch only the
                        // same string instances that getItemLabel returns.
                        if (itemNames[l] != " " && itemNames[l] != "")
                            itemNames[l] = itemNames[l] + priceSuffix;
                        // Slots 0 to 3 are cash amounts based on 20, and slots 4 to 7 are coin
                        // amounts based on 40000, with tier l+1 in each group.
                        altSizes[l] = (int) getItemAmount(20L, l + 1);
                    } else {
                        itemNames[l] = getItemLabel((l - 4) + 1,"Coin");
                        if (itemNames[l] != " " && itemNames[l] != "")
                            itemNames[l] = itemNames[l] + priceSuffix;
                        altSizes[l] = (int) getItemAmount(40000L, (l - 4) + 1);
                    }
                }

                skipLogo = true;
                int m;
                // The loop stops at the first slot that has a label. It reaches 8 only when all
                // eight labels are blank.
                for (m = 0; m < 8 && ((itemNames[m] == " " || itemNames[m] == "")); m++);
                // no item has a label: purchasing is switched off
                if(m==8) {
                    iapEnabled=false;
                    canBuy=false;
                }
        }
    }

    private static void resetAndAdvance() {
        loadTable(7, true, true);
        loadTable(34, true, true);
        loadTable(35, true, true);
        loadTable(36, true, true);
        loadTable(37, true, true);
        digitsEntered = 0;
        // The SMS price screen follows only when prices carry an SMS suffix and no purchase is
        // pending or was cancelled.
        if (smsPriced && !exitRequested2 && !cancelled)
        {
            setScreen(3);
            animTime = -100;
        }
        else
        {
            releaseSound(35);
        }
    }

    private static void runMenuAction(int i) {
        switch (i) {
            case 1:
                digitsEntered = 1;
                setPending(-7, -6, false);
                exitRequested2 = true;
                saveSection(13);
                forceRefresh = false;
                animTime = -100;
                break;

            case 2:
                setPending(-1, -1, false);
                try{
                	// different timeout when running on the GL emulator
                	Class clazz = Class.forName("emulator.GLEmulator");
                	if(clazz!=null){
                		// This gives 33000 ticks instead of the default. Class.forName throws when
                		// the class is missing, so the catch keeps the default.
                		timeoutTicks=1000*60-27000;
                	}
                } catch (Exception ex)
                {
                }
                animTime = -100;
                break;

            case 3:
                animator = null;
                for (int j = 0; j < 5; j++)
                    enteredDigits[j] = -1;

                digitsEntered = 0;
                resetKeys();
                setPending(-7, -1, false);
                cancelled = true;
                animTime = -100;
                break;

            case 4:
                setPending(-1, -6, false);
                int slot = cursorPosition;
                int kind = itemKinds[slot];
                // The item kind indexes altSizes directly, so the slot must hold a kind of 0 or
                // more.
                int amount = altSizes[kind];
                int isCash;
                if (kind >= 0 && kind < 4)
                    isCash = 1;
                else
                    isCash = 0;
                // Kinds 0 to 3 add to the required coins and the other kinds add to the collected
                // coins. Both are saved together in section 5.
                if (isCash != 0)
                    addRequiredCoins(amount);
                else
                    addCoins(amount);
                saveSection(5);
                coinCount = -1;
                exitRequested2 = false;
                // The pending flag is cleared and saved only after the coins are stored, so a
                // restart does not credit the purchase twice.
                saveSection(13);
                animTime = -100;
                break;
               

            case 5:
                setPending(-1, -1, false);
                animTime = -100;
                break;

            case 6:
                networkState = -1;
                lastNetworkState = -1;
                forceRefresh = false;
                setPending(-1, -6, false);
                animTime = -100;
                break;
        }
        // Every action records itself as the current purchase screen state, including unknown
        // values.
        screenState = i;
    }

    private static void resetMenuItems() {
        releaseTable(34, false);
        releaseTable(35, false);
        releaseTable(36, false);
        releaseTable(37, false);
        // -1 marks the purchase flow as closed, and screenState follows.
        digitsEntered = -1;
        screenState = -1;
        dirty = false;
    }

    private static void drawPurchaseLines() {
        runTriggers(35);
        drawStringId(35, 3, 0);
        String s1 = BaseCanvas.getText(getTableValue(35, 4, 16));
        drawTextElement(s1, null, 35, 4, 0, 0, true);
        drawStringId(35, 5, 0);
    }

    private static void drawItemDetails() {
        String s1;
        int idx = cursorPosition;
        int tIdx = itemKinds[idx];
        int altSize = altSizes[tIdx];
        runTriggers(37);
        // Kinds 4 to 7 are coin packs and show the coin text and icon. All other kinds show the
        // cash text.
        if (tIdx >= 4 && tIdx < 8) {
            s1 = BaseCanvas.getText(528);
            renderElement(37, 4, 0, 0);
        } else {
            s1 = BaseCanvas.getText(501);
            renderElement(37, 3, 0, 0);
        }
        drawTextAligned(formatNumber(altSize), 37, 5, 0);
        drawTextAligned(BaseCanvas.getText(505), 37, 6, 0);
        drawTextAligned(s1, 37, 7, 0);
        drawTextAligned(BaseCanvas.getText(1), 37, 9, 0);
    }

    private static void drawNotice(String s) {
        runTriggers(37);
        drawTextAligned(BaseCanvas.getText(506), 37, 6, 0);
        drawTextAligned(s, 37, 7, 0);
        drawTextAligned(BaseCanvas.getText(1), 37, 9, 0);
        setPending(-1, -6, false);
    }

}
