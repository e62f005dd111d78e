import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements TableSource {
    static Player2 player;
    static Actor selectedSlot;
    static Actor activeUnit;
    static Actor overlay;
    public static Dialogue transition;
    public static Layer[] sprites;
    public static Layer[] dynamicSprites;
    private static int[] isSlotOnRow;
    private static int[] cellX;
    private static int[] heldKeys;
    private static int[] colOffsets;
    private static int[] flags2;
    private static int digitCount;
    private static String bodyText;
    private static String statusText;
    private static boolean active;
    private static int levelNumber;
    private static int flashTime;
    public static boolean musicEnabled;
    static int cursorCol2;
    static int cursorRow2;
    private static int[] mapData;
    public static int difficulty;
    private static byte[] heightBytes;
    private static byte[] bytesA;
    static int clipLeft;
    static int clipTop;
    static int clipBottom;
    static boolean canSpawn;
    static boolean needsRedraw3;
    public static boolean fullscreen;
    private static int[] mapRowIndex;
    static boolean bossReady;
    private static Actor[] enemies2;
    private static int enemyCount;
    private static boolean checkEnemies;
    private static int elapsedTicks2;
    private static int frameCounter2;
    private static int bonusTimer2;
    public static boolean tutorialDone;
    static int attackCooldown;
    private static short[] popupOffsets;
    private static int[] itemIndex;
    private static int popupCount;
    private static int popupTimer;
    private static int pendingBonus2;
    private static boolean bossSpawned;
    private static boolean active2;
    private static boolean levelTimerEnabled;
    static int frameTicks;
    private static int unitSlots;
    private static Actor[] itemsB;
    private static int[] initData;
    public static void performAction(Actor actor, boolean withCoins) {
        // Kind 39 only adds a flat 8000 score: no coins, no reward tally, no cooldown change.
        if (actor.kind == 39) {
            Actor.addScore(8000);
            return;
        }
        int base = currentBaseValue();
        int bonus = 0;
        int reward = Actor.scaleStat(actor, base, 3);
        int coins = Actor.scaleStat(actor, base, 2);
        // Coins are still computed and then zeroed, so callers passing false get score and tally
        // but no coins.
        if (!withCoins) {
            coins = 0;
        }
        switch (actor.kind) {
            case 1:
                if (actor.isElite())
                    bonus = 1000;
                else if (actor.isArmored())
                    bonus = 1000;
                else if (actor.isBoss()) {
                    reward = 0;
                    coins = 0;
                    bonus = 10000;
                } else if (actor.isSummoned())
                    bonus = 1000;
                else
                    bonus = 1000;
                break;

            case 22:
                bonus = 3000;
                break;
        }
        // [0] counts handled actors, [1] sums their rewards
        mapRowIndex[0]++;
        mapRowIndex[1] += reward;
        // Bonus goes through Actor.addScore and is separate from reward; reward only feeds the
        // running total in mapRowIndex[1].
        Actor.addScore(bonus);
        if (player.hasSpeedBoost())
            coins <<= 1;
        addCoins(coins);
        // Only kills credited to the player in the three stages lower the cooldown, and it is
        // clamped so it never goes below 0.
        if ((inStageOne() || inStageTwo() || inStageThree()) && actor.selectedTower == player && --attackCooldown < 0)
            attackCooldown = 0;
    }

    private static void paintDamagePopups(Graphics g) {
        if (player == null || popupCount == 0)
            return;
        player.selectFrame(0);
        int baseX = Actor.toScreenX(Actor.unpackX(player.packedPos));
        int baseY = Actor.toScreenY(Actor.unpackY(player.packedPos));
        for (int index = 0; index < popupCount; index++) {
            // Offset 0 past the first entry marks a popup that has not started rising, so it is
            // not drawn over the one below.
            if (index > 0 && popupOffsets[index] == 0)
                continue;
            int x = baseX - 20;
            int y = baseY - popupOffsets[index];
            // Clipped to the play area so popups never draw over the top 36 rows.
            BaseCanvas.setClip(0, 36, 176, 168);
            String text = String.valueOf(formatValue(itemIndex[index]));
            Layer font = sprites[4];
            int style = font.getStyle();
            // The shared font's style is saved and restored so other users of sprites[4] keep
            // their style.
            font.setStyle(2);
            font.drawString(g, "+" + text, x, y, 5);
            font.setStyle(style);
        }

    }

    private static void updateBattleState() {
        if (!active)
            return;
        // A pending bonus becomes a popup at most once every 8 frames; popupTimer keeps counting
        // down below 0 while nothing is pending.
        if (--popupTimer < 0 && pendingBonus2 > 0) {
            int bonus = pendingBonus2;
            if (popupCount >= 30) {
                // list is full: drop the oldest popup
                for (int index = 0; index < 30; index++) {
                    popupOffsets[index] = popupOffsets[index + 1];
                    itemIndex[index] = itemIndex[index + 1];
                }

                popupOffsets[29] = 0;
                itemIndex[29] = bonus;
            } else {
                popupOffsets[popupCount] = 0;
                itemIndex[popupCount] = bonus;
                popupCount++;
            }
            pendingBonus2 = 0;
            popupTimer = 8;
        }
        int expired = 0;
        // A popup starts rising only after the one before it has risen 15 pixels, so popups form a
        // staggered column 3 pixels per frame apart.
        for (int index = 0; index < popupCount && (index <= 0 || popupOffsets[index - 1] >= 15); index++) {
            popupOffsets[index] += 3;
            // Expired popups are assumed to be at the front: the oldest rise first, so only a
            // leading run passes 40.
            if (popupOffsets[index] > 40)
                expired++;
        }

        // Survivors move down by the expired count, keeping the oldest popup at index 0.
        for (int index = 0; index < popupCount && index < popupCount - expired; index++) {
            popupOffsets[index] = popupOffsets[expired + index];
            itemIndex[index] = itemIndex[expired + index];
        }

        popupCount -= expired;
        if ((inStageOne() || inStageTwo() || inStageThree()) && checkEnemies) {
            boolean allDefeated = true;
            // A null enemy list or empty slots count as defeated, so a stage with no enemies
            // resets immediately.
            if (enemies2 != null) {
                for (int index = 0; index < enemyCount; index++)
                    if (enemies2[index] != null && !Actor.isDefeated(enemies2[index])) {
                        allDefeated = false;
                        break;
                    }

            }
            if (allDefeated)
                resetAll();
        }
        if (!inTitle() && !inHelpScreen() && cursorRow2 != 10 && !inPauseMenu() && !inShop() && !inEndingStage()) {
            if (!inResultScreen() && cursorRow2 != 22 && !inGameOver()) {
                if (inBossStage() && inFinalStage()) {
                    if (bossReady && isQueueEmpty() && selectedSlot == null && !bossSpawned) {
                        queueSound(19);
                        bossSpawned = true;
                        showEffect(1024, 0, 32);
                    }
                } else
                if (cursorRow2 == 26 && player != null && --frameTicks <= 0 && BaseCanvas.frameCount % 8 == 0) {
                    if (!fullscreen)
                        player.stats[4] -= 10;
                    if (player.stats[4] <= 0)
                        player.setAction(71);
                }
            } else
                elapsedTicks2 += BaseCanvas.frameMillis;
        } else
        if (Actor.currentEvent != null && Actor.currentEvent.state == 2)
            elapsedTicks2 += BaseCanvas.frameMillis;
        frameCounter2++;
        boolean timeUp = false;
        // bonusTimer2 only accumulates while the level timer runs and no transition is shown;
        // 120000 ms is two minutes.
        if (!active2 && levelTimerEnabled && !needsRedraw3 && transition == null && (bonusTimer2 += BaseCanvas.frameMillis) >= 120000)
            timeUp = true;
        if (timeUp && difficulty == 1 && (inFinalStage() || inExtraStage() || inGameOver()))
            resetAll();
    }

    /**
     * Returns the last matching unit when ids repeat; null if none.
     */
    public static Actor findUnitById(int id) {
        Actor found = null;
        for (int index = 0; index < unitSlots; index++) {
            Actor unit;
            if ((unit = itemsB[index]) != null && unit.id == id)
                found = unit;
        }

        return found;
    }

    /**
     * Only the first slot holding this exact object is cleared; the slot becomes free for
     * trySpawnUnit.
     */
    public static void removeUnit(Actor unit) {
        if (unit == null)
            return;
        for (int index = 0; index < unitSlots; index++)
            if (itemsB[index] == unit) {
                itemsB[index] = null;
                return;
            }

    }

    private static void trySpawnUnit() {
        boolean spawn = false;
        if (difficulty == 2 && inShop()) {
            // On difficulty 2 in the shop a spawn is guaranteed every 960 frames; elsewhere every
            // 480 frames with a 10 in 101 chance, values 0 to 9.
            if (frameCounter2 != 0 && frameCounter2 % 960 == 0)
                spawn = true;
        } else
        if (frameCounter2 != 0 && frameCounter2 % 480 == 0 && BaseCanvas.randomInt(0, 101) < 10)
            spawn = true;
        if (!spawn)
            return;
        // pick the last reachable spawn point of kind 4
        SpawnPoint point = null;
        for (int index = 0; index < Actor.spawnPointCount; index++) {
            SpawnPoint candidate;
            // Later spawn points override earlier ones, so the highest reachable index wins.
            if ((candidate = Actor.spawnPoints[index]) != null && candidate.kind == 4 && player.canReach(player.posX, ((Actor) (player)).posY, candidate.x, candidate.y))
                point = candidate;
        }

        if (point == null)
            return;
        Actor source = lookupActor(point.ownerId);
        if (source == null)
            return;
        Actor spawned;
        if ((spawned = Actor.spawn(0, 0, 4)) == null)
            return;
        spawned.id = Actor.nextId();
        spawned.addFlags(52);
        spawned.setTeam(source.team);
        if (source.isUpgraded())
            spawned.addFlags(512);
        spawned.setStat(19, source.stats[19]);
        spawned.setStat(17, point.rank);
        spawned.setStat(15, source.stats[15]);
        int baseValue;
        if (musicEnabled)
            baseValue = Actor.altBaseValues[cursorCol2];
        else
            baseValue = Actor.baseValues[cursorCol2];
        spawned.setStat(2, Actor.scaleStat(spawned, baseValue, 0));
        // Current value starts equal to the maximum just set in stat 2.
        spawned.setStat(4, spawned.stats[2]);
        spawned.setStat(1, source.stats[1]);
        spawned.posX = point.x;
        spawned.posY = point.y;
        spawned.setStat(6, point.facing);
        spawned.activate();
        Actor unit;
        if ((unit = spawned) != null) {
            // With no free slot the unit stays active but is not tracked in itemsB.
            for (int index = 0; index < unitSlots; index++) {
                if (itemsB[index] != null)
                    continue;
                itemsB[index] = unit;
                break;
            }

        }
    }

    private static void initSlot(int slot) {
        // Slots past the end of initData are ignored instead of throwing.
        if (slot > initData.length - 1)
            return;
        Layer.reset(slot);
        Layer.setValue(slot, initData[slot]);
    }

    private static void applyTextStyle(Layer layer, int style) {
        // The style is bounded by initData's length, not by anything in the layer.
        if (style > initData.length - 1)
            return;
        layer.applyStyle(style);
    }
}
