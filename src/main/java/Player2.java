/**
 * The player character.
 * Handles the player's input, auto-combat, movement, skills and states.
 */
final class Player2 extends Actor {

    // Flags
    private boolean moving = true;
    /**
     * When false, update releases every key in mask 16350 at the start of its input handling, so
     * held direction input has no effect on the player.
     */
    private boolean active = true;
    /**
     * startMove returns without firing while this is false; resetFromMenu sets it back to true.
     */
    private boolean ready = true;
    /**
     * When true, updateCollide still clears the blocked velocity components but leaves offsetX and
     * dirY as they are; setPaused is the only writer.
     */
    private boolean paused;
    /**
     * Reset to 0 on entering state 7. updateState7 adds BaseCanvas.frameTime to it each frame and
     * switches to state 3 once the sum reaches 1500.
     */
    private int freezeCounter = 0;

    // Bounds and position
    public static int[] bounds = new int[4];
    /**
     * The actor chosen by the auto-aim scan in update, or null when nothing qualifies. States 2, 6
     * and 7 use it to decide facing and transitions, and startMove and updateGuard aim shots at
     * it.
     */
    Actor target;
    /**
     * Written only by setTarget; while it is non-null the moving flag is false and startMove
     * refuses to fire.
     */
    Actor chaser;
    /**
     * Set by attachEffect.
     */
    Actor companion;
    /**
     * update stores posY here at the start of a frame, sets it to 0 before the state code runs,
     * and puts posY back at the end if it is still 0.
     */
    int lastY;
    /**
     * resetPlayer sets this to 3 and endPhase sets it to 0.
     */
    int phase;
    /**
     * Current weapon id, or -1 for no weapon. Ids 0-3, 4-7 and 8-11 form the three weapon groups
     * that isModeTwo, isModeThree and isModeFour test. Ids 4-7 use energy instead of shots.
     */
    int slot;

    // Slots, mode and timers
    private int mode;
    /**
     * Twelve records of three ints each, at index id-slot * 3: the weapon id (-1 marks a free
     * record), the loaded amount, and the reserve. resetPlayer fills all 36 entries with -1.
     */
    private int[] slots = new int[36];
    /**
     * Counts consecutive frames the attack key is held; tickHunger increments it and sets it back
     * to 0 on release.
     */
    private int holdCount = 0;
    /**
     * -1 means no level is set. Otherwise it indexes the start-position tables and the defence
     * lookup, and levels 1 to 4 switch on the level-specific bonuses below.
     */
    int levelIndex;
    /**
     * -1 means no partner, which selects the solo start table in resetPlayer.
     */
    private int choiceIndex;
    /**
     * While above 0, updateChaseState ignores hits. update lowers it by one each frame and clamps
     * it at 0.
     */
    private int cooldown = 0;
    /**
     * While above 0, hits still play their sound and set the cooldown but take nothing from
     * attrs[7] or life; update counts it down each frame.
     */
    public int stun = 0;
    /**
     * Shared across instances. Counts consecutive frames the idle-reload condition in update
     * holds; a hit in updateChaseState sets it back to 0, so taking damage delays the idle reload.
     */
    private static int tickCount = 0;
    /**
     * Despite the name this holds an angle: the aim direction picked by the auto-aim scan or taken
     * from the facing sector.
     */
    private int aimTargetX;
    /**
     * The angle the next shot in state 38 leaves at; startMove copies it from aimTargetX, and
     * updateGuard refreshes it from the target.
     */
    private int aimTargetY;

    // Boost state
    static boolean boostActive = false;
    /**
     * Read through getScoreMultiplier.
     */
    static int scoreMultA;
    /**
     * Read through getLifeBonus.
     */
    static int scoreMultB;
    /**
     * Extra percentage applied to group 4-7 damage, and returned in part by bonusDamage, only
     * while bonusTimer is above 0.
     */
    static int bonusPercent;
    /**
     * Frames left on the bonus; update lowers it once per frame, and isBonusActive is true while
     * it is above 0.
     */
    private static int bonusTimer;
    /**
     * update lowers it by one each frame down to 0; resetPlayer clears it.
     */
    private static int flashTimer;
    /**
     * While above 0, computeShiftedAmount skips the guard slow-down check. update counts it down
     * each frame.
     */
    private static int blockTimer;

    /**
     * Scratch value in the auto-aim scan: the angle from the player to the candidate being tested,
     * copied to aimTargetX when that candidate becomes or stays the target.
     */
    private int candidateScore;
    /**
     * While -1, update runs the full nearest-target scan each frame; any other value keeps aiming
     * at the current target without rescanning. update sets it back to -1 whenever the current
     * target is lost or fails checkCandidate.
     */
    private static int lastFocusIndex = -1;
    /**
     * One row per combo level, indexed by level minus 1. updateAttack steps past each listed
     * frame, so a higher level shortens the charge animation.
     */
    private static int[][] comboTable = {{1, 2}, {1, 2, 4, 6}, {1, 2, 4, 5, 6}};
    /**
     * 0 until the one shot of the current state 38 entry has been spawned, then 1; updateGuard
     * resets it to 0 whenever it leaves or refires.
     */
    private int waitCounter = 0;

    // Jump arc
    private int arcStartX;
    /**
     * Start, control and end points of the quadratic jump arc, all in 24.8 fixed point;
     * prepareAnim fills them and animateFrame reads them.
     */
    private int arcStartY;
    private int arcControlX;
    private int arcControlY;
    private int arcEndX;
    private int arcEndY;
    /**
     * Index of the next arc position; animateFrame draws positions 0 through arcSteps inclusive,
     * so an arc of N steps takes N + 1 frames before the follow-up state.
     */
    private int arcStep;
    private int arcSteps;
    /**
     * Tile offset from the player's tile to the landing tile, used only when a jump faces
     * direction 2 or 6; setCoords must be called before the jump state starts.
     */
    private int coordsX;
    private int coordsY;

    /**
     * Resets the static state.
     */
    public static void resetStatic() {
        // Drops the shared overlay and then restores the bounds table, so the next level starts
        // without the previous overlay.
        GameScreen.overlay = null;
        resetTables();
    }

    /**
     * Resets the bounds table.
     */
    public static void resetTables() {
        // updateCollide compares these with positions shifted right by 8, so the entries hold
        // whole units: [0] and [1] are the minimum x and y, and [2] and [3] are copied from
        // GameScreen.bounds as the maximum.
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = GameScreen.bounds[2];
        bounds[3] = GameScreen.bounds[3];
    }

    /**
     * Sets the chaser.
     *
     * @param newTarget the new chaser
     * @param hasTarget whether to set it (false clears it)
     */
    final void setTarget(Actor newTarget, boolean hasTarget) {
        // Setting a chaser also clears moving, which makes startMove return at once, so the player
        // cannot fire while a chaser is held. Clearing it restores moving.
        if (hasTarget) {
            this.moving = false;
            this.chaser = newTarget;
        } else {
            this.moving = true;
            this.chaser = null;
        }
    }

    /** Starts the timer. */
    private void startTimer(int paramInt) {
        // Starts the cooldown only when the old one has run out and the amount is positive, so a
        // running cooldown is never extended. For example, with 3 frames left, startTimer(9)
        // leaves it at 3.
        if (this.cooldown <= 0 && paramInt > 0) {
            this.cooldown = paramInt;
        }
    }

    /** Sets the timer (only once the current one has run out). */
    final void setStunTimer(int paramInt) {
        // Same rule as startTimer: with stun at 5, setStunTimer(20) keeps 5; only once stun is 0
        // does a new positive value take effect.
        if (this.stun <= 0 && paramInt > 0) {
            this.stun = paramInt;
        }
    }


    /** The current points. */
    public final int getPoints() {
        // Points live in attrs[12], capped at 96000; the mode-0 skill needs at least 32000 of
        // them.
        return this.attrs[12];
    }

    /** Sets the points and marks them for redraw. */
    public final void setPoints(int paramInt) {
        this.attrs[12] = paramInt;
        // Only the upper end is capped: 97000 becomes 96000, and values below 0 are stored as
        // given.
        if (this.attrs[12] >= 96000) {
            this.attrs[12] = 96000;
        }
        GameScreen.redrawBars = true;
    }

    /** Adds points. */
    private void addPoints(int paramInt) {
        // A negative amount, such as the -32000 from updateState34, is added as is; only the 96000
        // cap is applied.
        this.attrs[12] += paramInt;
        if (this.attrs[12] >= 96000) {
            this.attrs[12] = 96000;
        }
        GameScreen.redrawBars = true;
    }

    /**
     * Updates the ability state.
     */
    private void updateAbility() {
        // Runs on a single press of key 1, from states 2 and 6.
        switch (this.mode) {
            case 0:
                // Mode 0: with enough points, enter state 34
                // The mode-0 skill needs boost active and at least 32000 points, which
                // updateState34 then deducts.
                if (boostActive && (this.attrs[12] >= 32000)) {
                    this.changeState(34);
                }
                return;
            case 1:
                // Mode 1: with stat 24 above 0, enter state 36
                Player2 self2 = this;
                if (self2.attrs[24] > 0) {
                    GameScreen.redrawAmmo = true;
                    if (self2.isModeOne()) {
                        self2.changeState(36);
                    }
                }
                break;
        }
    }

    /**
     * Adds to the pending recovery.
     *
     * @param paramInt the amount
     */
    public final void addFood(int paramInt) {
        // attrs[26] is the amount still waiting to be healed and attrs[27] the amount regenerate
        // applies per frame: one 48th of the pending total, and at least 1. For example, adding
        // 100 gives a rate of 2, while adding 30 gives 30 / 48 = 0, which is raised to 1.
        this.attrs[26] += paramInt;
        this.attrs[27] = this.attrs[26] / 48;
        if (this.attrs[27] == 0) {
            this.attrs[27] = 1;
        }
    }

    /**
     * Recovers life.
     */
    private void regenerate() {
        // No recovery in state 71 or at 0 life
        if (this.state == 71 || this.attrs[4] == 0) {
            return;
        }

        // Every 16 frames, the level's extra recovery is added
        if (this.attrs[4] < this.attrs[3] && BaseCanvas.frameCounter % 16 == 0) {
            // On every 16th frame with life below the maximum, the level-4 extra is added to the
            // pending amount, and the rate is set to the whole pending total. As a result the
            // whole pending amount, including any food still waiting, is applied in the block
            // below in this same frame.
            int savedFood = this.attrs[26];
            Actor self = this;
            int bonus = 0;

            // Only level 4 has this extra recovery; on any other level the bonus stays 0, and the
            // rate is still reset to the full pending amount.
            if (GameScreen.player.levelIndex == 4) {
                bonus = GameScreen.vehicle4Secondary();
            }

            // The recovery sound plays only when this extra alone is enough to fill life.
            if (bonus > 0 && self.attrs[4] + bonus >= self.attrs[3]) {
                GameScreen.playSound(19);
            }

            this.attrs[26] = savedFood + bonus;
            this.attrs[27] = this.attrs[26];
        }

        // Moves one rate's worth from pending to life. For example, with pending 10, rate 4 and
        // life 95 of 100, pending becomes 6 and life 99.
        if (this.attrs[26] > 0) {
            this.attrs[26] -= this.attrs[27];
            this.attrs[4] += this.attrs[27];

            // Clamp life first, so that the check below sees a full bar.
            if (this.attrs[4] >= this.attrs[3]) {
                this.attrs[4] = this.attrs[3];
            }

            // Pending is dropped once life is full, so leftover food is not kept for later. It is
            // also dropped when the last step went below zero, for example pending 3 with rate 4
            // gives -1, which becomes 0.
            if (this.attrs[4] == this.attrs[3] || this.attrs[26] < 0) {
                this.attrs[26] = 0;
            }

            GameScreen.redrawBars = true;
        }
    }

    /**
     * The level 1 bonus.
     *
     * @param paramInt the base value
     * @return the bonus
     */
    public static int getBoostBonus(int paramInt) {
        // Integer percentage of the base value, only on level 1. For example, a base of 50 with
        // vehicle1Secondary 20 gives 50 * 20 / 100 = 10; on other levels the result is 0.
        if (GameScreen.player.levelIndex == 1) {
            return paramInt * GameScreen.vehicle1Secondary() / 100;
        }
        return 0;
    }

    /**
     * Applies the level 2 bonus.
     *
     * @param paramInt the base value
     * @return the value with the bonus
     */
    public static int applyModeTwoBonus(int paramInt) {
        if (GameScreen.player.levelIndex == 2) {
            // Scales the base value up by the level-2 percentage. For example, 40 with 25 gives 40
            // * 125 / 100 = 50; other levels return the base unchanged.
            return paramInt * (GameScreen.vehicle2Secondary() + 100) / 100;
        }
        return paramInt;
    }

    /**
     * Applies the level 3 bonus.
     *
     * @param paramInt the base value
     * @return the value with the bonus
     */
    public static int applyModeThreeBonus(int paramInt) {
        if (GameScreen.player.levelIndex == 3) {
            // Same scaling with the level-3 percentage. collectNearby passes group 4-7 attack
            // power through it.
            return paramInt * (GameScreen.vehicle3Secondary() + 100) / 100;
        }
        return paramInt;
    }

    /** Sets the level index. */
    public final void setLevel(int paramInt) {
        // Also stores the level as GameScreen.checkpointChapter, which is where resetPlayer reads
        // the level back from.
        this.levelIndex = paramInt;
        GameScreen.checkpointChapter = paramInt;
    }

    /** Whether the level index is unset. */
    private boolean isSlotNone() {
        return this.levelIndex == -1;
    }

    /** Whether the choice index is unset. */
    private boolean hasNoPartner() {
        return this.choiceIndex == -1;
    }

    /**
     * Uses a recovery item by itself when life is at a quarter or less.
     */
    private void updateIdle() {
        // Acts only while life is above 0 and at most a quarter of the maximum. With a maximum of
        // 100, life 25 uses an item but life 26 does not. The max / 4 is integer division.
        if (this.attrs[4] == 0 || this.attrs[4] > this.attrs[3] / 4) {
            return;
        }

        // Is there any recovery item?
        int total = 0;
        // Items 0 to 3 are the recovery items this method can use; if none are held, nothing
        // happens.
        for (int i = 0; i <= 3; i++) {
            total += GameScreen.getTally(i);
        }
        if (total == 0) {
            return;
        }

        int changed = 1;

        // Used in item number order
        if (GameScreen.getTally(0) > 0) {
            GameScreen.addItem(0, -1);
            int heal = this.attrs[3] * GameScreen.bonus0Value() / 100;
            this.attrs[4] += heal;
        } else if (GameScreen.getTally(1) > 0) {
            GameScreen.addItem(1, -1);
            int heal = this.attrs[3] * GameScreen.bonus1Value() / 100;
            this.attrs[4] += heal;
        } else if (GameScreen.getTally(2) > 0) {
            GameScreen.addItem(2, -1);
            int heal = this.attrs[3] * GameScreen.bonus2Value() / 100;
            this.attrs[4] += heal;
        } else if (GameScreen.getTally(3) > 0) {
            GameScreen.addItem(3, -1);
            int heal = this.attrs[3] * GameScreen.bonus3Value() / 100;
            this.attrs[4] += heal;
            setStunTimer(GameScreen.bonus3Extra());
        } else {
            changed = 0;
        }

        // Clamp to the maximum; for example, with max 100, a 50% heal from 20 life gives 70, but
        // from 60 life it would give 110 and is cut back to 100.
        if (this.attrs[4] >= this.attrs[3]) {
            this.attrs[4] = this.attrs[3];
        }
        GameScreen.redrawBars = true;

        if (changed != 0) {
            GameScreen.playSound(19);
        }
    }

    /**
     * Whether stat 5 is active.
     *
     * @return true if stat 5 is above 0
     */
    public final boolean hasSpeedBoostFlag() {
        // These three flags read the actor parameters that resetPlayer sets from starting items 8,
        // 9 and 10.
        return getParam(5) > 0;
    }

    /**
     * Whether stat 6 is active.
     *
     * @return true if stat 6 is above 0
     */
    public final boolean hasShieldBoostFlag() {
        return getParam(6) > 0;
    }

    /**
     * Whether stat 7 is active.
     *
     * @return true if stat 7 is above 0
     */
    public final boolean hasFreezeBoostFlag() {
        return getParam(7) > 0;
    }

    /**
     * The boost's added value.
     *
     * @return the boost's added value
     */
    public final int getBoostBonusAmount() {
        // Parameter 6 is converted with BaseCanvas.toFixed so it can be added directly to the
        // fixed-point move speed in computeShiftedAmount.
        return BaseCanvas.toFixed(getParam(6));
    }

    /**
     * Reassigns all slots.
     */
    public final void resetSlotsRound() {
        try {
            // For each weapon id 0 to 11, it reuses that id's record or takes a free one, rebuilds
            // it from the stat table (a full clip plus the rest of the maximum as reserve), and
            // then adds the id's previous loaded-plus-reserve total on top of the reserve. For
            // example, with clip 10 and maximum 50, an old record of 4 loaded and 6 reserve
            // becomes 10 loaded and 40 + 10 = 50 reserve.
            int savedSlot = this.slot;

            for (int i = 0; i <= 11; i++) {
                // selectSlot changes this.slot, which findSlotFor, slotTotal and assignSlot all
                // read, so it must come first in each pass.
                selectSlot(i);
                int index = findSlotFor(this.slot);
                int amount = 0;

                if (index == -1) {
                    // No slot holds it yet: find an empty one
                    index = findFreeSlot();
                } else {
                    // Slot found: keep its total
                    amount = slotTotal();
                }

                assignSlot(this.slot, index);

                if (amount > 0) {
                    addSlotCapacity(this.slot, amount);
                }
            }

            // Restore the original slot
            if (savedSlot != -1) {
                selectSlot(savedSlot);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /** Selects a slot. */
    public final void selectSlot(int paramInt) {
        this.slot = paramInt;
        // Equipping happens on every call, including the temporary selections made inside
        // assignSlot and resetSlotsRound.
        GameScreen.equipWeapon(GameScreen.weaponItemFor(paramInt));

        int slotClass = GameScreen.groupOf(GameScreen.weaponItemFor(paramInt));

        // If the slot's category changed, update and save
        if (GameScreen.defaultSlot != slotClass && slotClass >= 0 && !GameScreen.isDialogOpen()) {
            GameScreen.defaultSlot = (byte) slotClass;
            GameScreen.saveSection(9); // saves the settings
        }
    }

    /**
     * Changes the mode.
     *
     * @param newMode the new mode
     */
    public final void changeMode(int newMode) {
        // Mode 0 turns on the shared boost flag, which makes points grow each frame in update.
        // Mode 1 adds mode bonus 13 to stat 24, the mode-1 use count.
        this.mode = newMode;

        switch (newMode) {
            case 0:
                boostActive = true;
                break;
            case 1:
                addStat(GameScreen.getModeBonus(13));
                break;
        }

        // Save the mode setting
        if (GameScreen.activeLevel != newMode && !GameScreen.isDialogOpen()) {
            GameScreen.activeLevel = (byte) newMode;
            GameScreen.saveSection(9);
        }
    }

    /** Adds to stat 24. */
    public final void addStat(int paramInt) {
        // Stat 24 is the ammunition shown for mode 1, so its display is flagged for redraw before
        // the change.
        GameScreen.redrawAmmo = true;
        this.attrs[24] += paramInt;
    }

    /** Stat 24. */
    public final int getStatTwentyFour() {
        return this.attrs[24];
    }

    /** Whether the mode is 0. */
    public final boolean isModeZero() {
        return this.mode == 0;
    }

    /** Whether the mode is 1. */
    public final boolean isModeOne() {
        return this.mode == 1;
    }

    /** The current slot. */
    public final int getSelectedSlot() {
        return this.slot;
    }

    /** Whether the slot is -1. */
    public final boolean isSlotMinusOne() {
        return this.slot == -1;
    }

    /** Whether the current slot is in 0-3. */
    public final boolean isModeTwo() {
        // The names aside, these three checks split weapon ids into the groups 0-3, 4-7 and 8-11;
        // an id of -1 matches none of them.
        return this.slot == 0 || this.slot == 1 || this.slot == 2 || this.slot == 3;
    }

    /** Whether the current slot is in 4-7. */
    public final boolean isModeThree() {
        return this.slot == 4 || this.slot == 5 || this.slot == 6 || this.slot == 7;
    }

    /** Whether the current slot is in 8-11. */
    public final boolean isModeFour() {
        return this.slot == 8 || this.slot == 9 || this.slot == 10 || this.slot == 11;
    }

    /** Finds an empty slot. */
    public final int findFreeSlot() {
        // Record ids sit at every third entry, so record i's id is at slots[i * 3]. Returns the
        // first record whose id is -1, or -1 when all twelve are in use.
        for (int i = 0; i < 12; i++) {
            if (this.slots[i * 3] == -1) {
                return i;
            }
        }
        return -1;
    }

    /** Finds the slot that holds an id. */
    public final int findSlotFor(int paramInt) {
        // Returns the record index, from 0 to 11, of the first record holding this id, or -1 when
        // the id is not carried.
        for (int i = 0; i < 12; i++) {
            if (paramInt == this.slots[i * 3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Assigns a slot.
     *
     * @param slotId the slot id
     * @param index the index
     */
    public final void assignSlot(int slotId, int index) {
        // Temporarily selects slotId so that slotMaxHealthValue reads that weapon's stats, then
        // restores the previous selection. Both selectSlot calls may also equip and save settings.
        int savedSlot = this.slot;
        selectSlot(slotId);

        int base = index * 3;
        this.slots[base] = slotId;
        // The loaded amount starts at a full clip (stats entry 0), and the reserve is the weapon
        // maximum (entry 4) minus that clip. For example, with clip 12 and maximum 60, the record
        // holds 12 loaded and 48 reserve.
        this.slots[base + 1] = slotMaxHealthValue();
        this.slots[base + 2] = MusicData.slotStats[this.slot * 5 + 4] - slotMaxHealthValue();

        selectSlot(savedSlot);
    }

    /** Finds the slot's index in the table. */
    int indexOfSlot(int paramInt) {
        for (int i = 0; i < 12; i++) {
            if (paramInt == this.slots[i * 3]) {
                return i;
            }
        }
        return -1;
    }

    /** The current slot's maximum. */
    private int slotMaxHealthValue() {
        // MusicData.slotStats has five entries per weapon id: [0] the clip size, [1] the level,
        // [2] the reload frames, [3] the cost per shot, and [4] the maximum total.
        return MusicData.slotStats[this.slot * 5];
    }

    /**
     * Looks up the slot's index.
     *
     * @param paramInt the slot id
     * @return the index
     */
    public static int getLivesIndex(int paramInt) {
        return GameScreen.livesIndexOf(paramInt);
    }

    /** The current slot's level. */
    public final int slotLevel() {
        return MusicData.slotStats[this.slot * 5 + 1];
    }

    /** The slot's current value. */
    public final int slotValue() {
        // Looks up the current weapon's record; the current weapon needs a record in slots for the
        // index to point at a valid entry.
        int index = indexOfSlot(this.slot);
        return this.slots[index * 3 + 1];
    }

    /** The slot's reserve. */
    public final int slotCapacity() {
        int index = indexOfSlot(this.slot);
        return this.slots[index * 3 + 2];
    }

    /** The slot's current value plus its reserve. */
    public final int slotTotal() {
        // This total being 0 or less means the weapon is used up: startMove then switches to the
        // melee state 45, and update stops auto-aiming.
        return slotValue() + slotCapacity();
    }

    /**
     * Sets the slot's current value.
     *
     * @param slotId the slot id
     * @param value the current value
     */
    public final void setSlotValue(int slotId, int value) {
        // These setters and adders address a record by weapon id, not by record index, and go
        // through indexOfSlot.
        int index = indexOfSlot(slotId);
        this.slots[index * 3 + 1] = value;
    }

    /**
     * Sets the slot's reserve.
     *
     * @param slotId the slot id
     * @param value the reserve
     */
    public final void setSlotCapacity(int slotId, int value) {
        int index = indexOfSlot(slotId);
        this.slots[index * 3 + 2] = value;
    }

    /**
     * Adds to the slot's current value.
     *
     * @param slotId the slot id
     * @param amount the amount to add
     */
    private void addSlotValue(int slotId, int amount) {
        // Flags the counter display for redraw before the change, like addSlotCapacity.
        GameScreen.redrawCounters = true;
        int index = indexOfSlot(slotId);
        this.slots[index * 3 + 1] += amount;
    }

    /**
     * Adds to the slot's reserve.
     *
     * @param slotId the slot id
     * @param amount the amount to add
     */
    public final void addSlotCapacity(int slotId, int amount) {
        GameScreen.redrawCounters = true;
        int index = indexOfSlot(slotId);
        this.slots[index * 3 + 2] += amount;
    }

    /** Resets the player's state. */
    public final void resetPlayerState() {
        // Stops the player, drops the chaser and the target, and enters state 2, whose entry code
        // picks the idle animation for the current weapon group.
        clearVelocity();
        dropAll();
        changeState(2);
    }

    /** Resets the player's state again. */
    public final void resetPlayerStateAgain() {
        resetPlayerState();
    }

    /** Whether the attack key is pressed. */
    private static boolean isTimerUp() {
        // Mask 16416 is the attack key set; this is a fresh press check, used when a weapon is
        // empty and for the extra shot in state 7.
        return GameScreen.isPressed(16416);
    }

    /** Whether the attack key is held; counts the frames it is held. */
    private boolean tickHunger() {
        // Held-key variant of the attack check; holdCount grows each held frame and goes back to 0
        // on the first frame it is not held.
        if (GameScreen.isHeld(16416)) {
            this.holdCount++;
            return true;
        } else {
            this.holdCount = 0;
            return false;
        }
    }

    /** The points' first bonus. */
    public static int getScoreMultiplier() {
        return scoreMultA;
    }

    /** The points' second bonus. */
    public static int getLifeBonus() {
        return scoreMultB;
    }

    /** The energy maximum of the current weapon level. */
    static int slotStatValue() {
        // Maximum energy for the current weapon level, shifted left by 4 (times 16); for example,
        // 5 gives 80. Energy in attrs[14] is measured on this scale.
        return GameScreen.maxEnergyFor(GameScreen.weaponLevel(GameScreen.player.slot)) << 4;
    }

    /** Whether a boost is active. */
    static boolean isBonusActive() {
        return bonusTimer > 0;
    }

    /**
     * Sets the boost.
     *
     * @param percent the percentage
     * @param timer the time
     */
    static void setBonus(int percent, int timer) {
        // Percent and duration in frames; for example, setBonus(100, 300) doubles group 4-7 damage
        // for the next 300 updates, and setBonus(0, 0) ends it.
        bonusPercent = percent;
        bonusTimer = timer;
    }

    /**
     * Sets stat 7.
     *
     * @param paramInt the value
     */
    final void addLivesFrom(int paramInt) {
        setParam(7, paramInt);
    }


    /**
     * The range an action number falls in.
     *
     * @param paramInt the action number
     * @return the range (0, 1 or 2)
     */
    private static int classifyBand(int paramInt) {
        // Action numbers 2 to 133 give 0, 138 to 151 give 1, and everything else gives 2,
        // including 0, 1, 134 to 137, -1 and 152 and above. For example, 33 gives 0, 142 gives 1,
        // and 152 gives 2.
        int val1;
        val1 = paramInt;
        if (val1 > 1 && val1 < 134)
            return 0;

        if (val1 > 137 && val1 < 152) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Returns attrs[34], the facing sector that setDirection writes.
     */
    final int getStatTwentyFourValue() {
        return this.attrs[34];
    }

    /**
     * attrs[35] is set with the facing by setDirection and set to -1 in update after the early
     * returns, so it holds a direction only if one was set later in that frame.
     */
    final int getStatThirtyFive() {
        return this.attrs[35];
    }

    final int getStatusValue() {
        // During the three jump-flight states this reports the facing sector; otherwise it reports
        // stat 24.
        if (this.state == 26 || this.state == 29 || this.state == 32) {
            return this.attrs[34];
        } else {
            return getStatusBase();
        }
    }

    /** Checks for a given action number. */
    private boolean checkBand(int paramInt) {
        int val1;
        // Uses the same band split as tryMove, so it asks whether the given action number matches
        // the current animation in its band.
        val1 = classifyBand(paramInt);

        return isInRange(paramInt, val1);
    }

    /** Sets the direction from the keys. */
    private void updateSearch() {
        // Maps held keys to the eight sectors used throughout: 0 up, 1 up-right, 2 right, 3
        // down-right, 4 down, 5 down-left, 6 left and 7 up-left. Left and right are tested first,
        // so holding left and up together gives 6, not 0 or 7. With no key held, the facing is
        // left as it is.
        if (GameScreen.isHeld(4112)) {
            setDirection(6);
        } else if (GameScreen.isHeld(8256)) {
            setDirection(2);
        } else if (GameScreen.isHeld(2)) {
            setDirection(7);
        } else if (GameScreen.isHeld(128)) {
            setDirection(5);
        } else if (GameScreen.isHeld(512)) {
            setDirection(3);
        } else if (GameScreen.isHeld(8)) {
            setDirection(1);
        } else if (GameScreen.isHeld(1028)) {
            setDirection(0);
        } else if (GameScreen.isHeld(2304)) {
            setDirection(4);
        }
    }

    /**
     * Sets the direction.
     *
     * @param paramInt the direction
     */
    public final void setDirection(int paramInt) {
        // Both fields take the same value; update resets attrs[35] to -1 each frame, while
        // attrs[34] keeps the facing.
        this.attrs[34] = paramInt;
        this.attrs[35] = paramInt;
    }

    /**
     * Finds and applies the action for a number and the current direction.
     *
     * @param actionId the action number
     * @param repeat the repeat argument
     */
    public final void tryMove(int actionId, int repeat) {
        int val1;
        val1 = actionId;
        Actor self = this;
        // The animation is chosen from the action number, its band and the current facing, so
        // setDirection must run before tryMove for the new direction to show. An index of -1 means
        // no match, and the current animation is then kept.
        int index = self.advanceAnim(val1, classifyBand(val1), self.attrs[34]);

        if (index > -1) {
            self.setAnimFrame(index, repeat);
        }
    }

    /** Resets the state that stands apart. */
    public final void resetFromMenu() {
        resetTables();

        // attrs[19] and attrs[20] store the position at this reset.
        this.attrs[19] = this.posX;
        this.attrs[20] = this.posY;

        this.moving = true;
        this.ready = true;

        resetTimers();

        // -1 means no state is waiting; updateGuard treats a negative value as state 2.
        this.nextState = -1;
    }

    /** Resets the player. */
    private void resetPlayer() {
        // Keeps the screen redrawing in full for 80 frames after the reset.
        GameScreen.forcedRedrawFrames = 80;

        resetFromMenu();
        this.attrs[1] = -1;
        flashTimer = 0;

        setBonus(0, 0);
        boostActive = false;

        // Reset the stats
        this.attrs[12] = 96000;
        setParam(7, 0);
        this.attrs[21] = 0;
        this.attrs[39] = 0;
        this.attrs[25] = 0;
        if (this.attrs[25] >= 9) {
            this.attrs[25] = 9;
        }

        // Clear the slot table
        for (int i = 0; i < 36; i++) {
            this.slots[i] = -1;
        }

        // Saved setting 0 is the last weapon id; a saved -1 means no weapon, which skips the
        // record setup below.
        selectSlot(GameScreen.getSavedSetting(0));
        if (!GameScreen.player.isSlotMinusOne()) {
            int index;

            // Find or assign a slot
            index = GameScreen.player.findSlotFor(GameScreen.player.slot);
            if (index == -1) {
                index = GameScreen.player.findFreeSlot();
            }

            GameScreen.player.assignSlot(GameScreen.player.slot, index);

            // Extra reserve from GameScreen is added on top of the fresh clip-and-reserve record,
            // but only when it is positive.
            int bonusValue = GameScreen.getSlotValue();

            if (bonusValue > 0) {
                GameScreen.player.addSlotCapacity(GameScreen.player.slot, bonusValue);
            }
        }

        GameScreen.player.resetPlayerState();
        // changeMode runs after resetPlayerState, so mode 0 re-enables the boost that was switched
        // off above, and mode 1 adds its use bonus again.
        changeMode(GameScreen.getSavedSetting(1));
        setLevel(GameScreen.checkpointChapter);
        int choice;

        // The checkpoint scene decides between solo and partner starts; -1 means no partner.
        choiceIndex = choice = GameScreen.checkpointScene;
        GameScreen.checkpointScene = choice;

        // Set the start position
        // The spawn position comes from the level and partner tables. With no level set, only
        // stats[1] distinguishes having a partner.
        if (isSlotNone()) {
            if (this.hasNoPartner()) {
                this.attrs[1] = -1;
            } else {
                this.attrs[1] = 1;
            }
            this.attrs[2] = 0;
        } else if (this.hasNoPartner()) {
            // Each table row holds two values per level: [0] goes to attrs[1] and [1] to attrs[2].
            this.attrs[1] = MusicData.soloStartTable[this.levelIndex][0];
            this.attrs[2] = MusicData.soloStartTable[this.levelIndex][1];
        } else {
            this.attrs[1] = MusicData.partnerStartTable[this.levelIndex][0];
            this.attrs[2] = MusicData.partnerStartTable[this.levelIndex][1];
        }

        // Set directly, so changeState(2)'s entry code does not run again; resetPlayerState has
        // already run it once above.
        this.state = 2;
        this.active = true;
        this.moving = true;
        this.phase = 3;

        // Use the starting items
        GameScreen.applyLoadout();
        // Each starting item from 7 to 10 is consumed once if held: 7 gives a 100% damage bonus
        // for unlimitedValue frames, 8 sets parameter 5 to 1, and 9 and 10 set parameters 6 and 7
        // from their item values.
        if (GameScreen.getTally(7) > 0) {
            GameScreen.addItem(7, -1);
            setBonus(100, GameScreen.unlimitedValue());
        }
        Actor self2 = this;

        if (GameScreen.getTally(8) > 0) {
            GameScreen.addItem(8, -1);
            self2.setParam(5, 1);
        }
        self2 = this;

        if (GameScreen.getTally(9) > 0) {
            GameScreen.addItem(9, -1);
            self2.setParam(6, GameScreen.bonus9Value());
        }
        self2 = this;

        if (GameScreen.getTally(10) > 0) {
            GameScreen.addItem(10, -1);
            self2.setParam(7, GameScreen.bonus10Value());
        }
    }

    /** State 2: waits for input. */
    private void updateApproach() {
        // State 2, standing: attack starts firing, direction keys start a dash or a walk, and key
        // 1 triggers the mode ability.
        this.moveSpeed = 12800;

        boolean z = tickHunger();
        // With the slots used up, only single presses count
        if (slotTotal() <= 0 && !isSlotMinusOne()) {
            z = isTimerUp();
        }
        if (z) {
            // The attack keys are released before firing, so a press is not read again by the
            // state startMove switches to.
            if (!isSlotMinusOne()) {
                GameScreen.releaseKeys(16416);
                startMove(this.state);
            }
        } else if (GameScreen.isHeld(16350)) {
            GameScreen.clearTargetMarker();
            updateCells();
            if (GameScreen.isComboReady(16350)) {
                updateSearch();
                changeState(5);
                return;
            } else if (handleKey(this.animBytes[8])) {
                updateSearch();
                tryMove(33, -1);
                changeState(3);
            }
        } else if (!GameScreen.isPressed(524288)) {
            if (GameScreen.isPressed(1)) {
                updateAbility();
            }
        }
        // This check runs last, so a target found by auto-aim switches to state 6 even after a
        // walk was chosen above; only the dash returns early and escapes it.
        if (this.target != null) {
            changeState(6);
        }
    }

    private int computeShiftedAmount(int paramInt) {
        int val2;
        int enumTwo;
        // Gives the move speed for one frame. It is cut to a fifth while the player's position
        // lies inside the altBounds of a guard actor of type 39 or 4 that is still present, and
        // the guard is forgotten once the player leaves it. Any non-zero speed then gets the
        // parameter-6 boost added. For example, 1792 inside a guard becomes 358, plus the boost.
        if (blockTimer > 0) {
            val2 = 0;
        } else {
            enumTwo = 0;
            // Slow down on touching an overlapping object
            if (this.guard != null) {
                if ((this.guard.type == 39 || this.guard.type == 4)) {
                    this.guard.updateBoxes(0);
                    if (GameScreen.pointInRect(this.posX, this.posY, this.guard.altBounds)
                            && !Actor.isGone(this.guard)) {
                        enumTwo = 1;
                    } else {
                        // The guard is only cleared for types 39 and 4; guards of other types stay
                        // set and never slow the player.
                        this.guard = null;
                    }
                }
            }
            val2 = enumTwo;
        }
        if (val2 != 0) {
            paramInt /= 5;
        }
        if (paramInt != 0) {
            paramInt += getBoostBonusAmount();
        }
        return paramInt;
    }

    /** Chooses the move speed by state. */
    private int chooseAmount() {
        int val2;
        // States 7 and 70 (strafing at a target and walking while reloading) move at 1536; every
        // other state uses 1792.
        if (this.state != 7 && this.state != 70) {
            val2 = 1792;
        } else {
            val2 = 1536;
        }
        return this.computeShiftedAmount(val2);
    }

    /** Stops. */
    final void setPaused(boolean paramBoolean) {
        this.paused = paramBoolean;
    }

    /** Checks the move at this speed against the bounds and tiles. */
    private void updateCollide() {
        // Predicts where the hitbox edge would be after this frame's velocity plus damping and
        // tests the tiles there. The x test uses the new column with the box's top and bottom
        // rows. The y test uses the new row with the left, right and middle columns. Leaving
        // Player2.bounds counts as blocked on that axis.
        updateBoxes(1);
        int nextX = this.posX;
        int nextY = this.posY;
        int edgeX = 0;
        int edgeY = 0;
        // A zero-width box has no leading edge, so the position itself is advanced instead, and
        // the bounds are not tested.
        if (attackBox[0] != attackBox[2]) {
            if (offsetX != 0) {
                if (offsetX > 0) {
                    nextX = attackBox[2] + offsetX + dampX;
                    if (nextX >> 8 >= Player2.bounds[2])
                        edgeX = 1;
                } else {
                    nextX = attackBox[0] + offsetX + dampX;
                    if (nextX >> 8 <= Player2.bounds[0])
                        edgeX = 1;
                }
            }
            if (dirY != 0) {
                if (dirY > 0) {
                    nextY = attackBox[3] + dirY + dampY;
                    if (nextY >> 8 >= Player2.bounds[3])
                        edgeY = 1;
                } else {
                    nextY = attackBox[1] + dirY + dampY;
                    if (nextY >> 8 <= Player2.bounds[1])
                        edgeY = 1;
                }
            }
        } else {
            nextX += offsetX + dampX;
            nextY += dirY + dampY;
        }
        int tileX = nextX >> 8;
        int tileY = nextY >> 8;
        int tileTop = GameScreen.getTileType(tileX, attackBox[1] >> 8);
        boolean blockedTop = edgeX != 0 || this.blocked(tileTop);
        int tileBottom = GameScreen.getTileType(tileX, attackBox[3] >> 8);
        boolean blockedX = blockedTop || this.blocked(tileBottom);
        int tileLeft = GameScreen.getTileType(attackBox[0] >> 8, tileY);
        boolean blockedLeft = edgeY != 0 || this.blocked(tileLeft);
        int tileRight = GameScreen.getTileType(attackBox[2] >> 8, tileY);
        boolean blockedRight = blockedLeft || this.blocked(tileRight);
        // Adding both x edges and shifting right by 9 both halves the sum and drops the 8 fraction
        // bits, which gives the middle column.
        int tileMid = GameScreen.getTileType(attackBox[2] + attackBox[0] >> 9, tileY);
        boolean blockedY = blockedRight || this.blocked(tileMid);
        if (blockedX || blockedY) {
            int oldVelX = offsetX;
            int oldVelY = dirY;
            if (blockedX && oldVelX != 0) {
                if (oldVelY == 0) {
                    clearVelocityX();
                } else {
                    clearVelocityX();
                }
            } else if (blockedY && oldVelY != 0) {
                clearVelocityY();
            }
            // Blocked on both axes stops the player fully, even if only one axis had speed.
            if (blockedX && blockedY) {
                clearVelocity();
            }
            // While paused, only the clear calls above act, and offsetX and dirY keep their
            // values.
            if (!this.paused) {
                if (blockedX)
                    offsetX = 0;
                if (blockedY)
                    dirY = 0;
            }
        }
    }

    /** Whether the tile blocks. */
    private boolean blocked(int paramInt) {
        // Bit 0x80 is masked off before the test, so 0x85 and 0x05 block alike; the tile blocks
        // whenever handleKey rejects it.
        if (!this.handleKey(paramInt & ~0x80))
            return true;
        else
            return false;
    }

    private boolean updateSteer(int paramInt) {
        // Returns true while a direction is held, even when the cell ahead refuses entry. In state
        // 14, left or right alone counts as held. When nothing is held, the player stops, moves to
        // fallbackState, and the method returns false.
        boolean buttonDown = GameScreen.isHeld(16350);

        if (this.state == 14 && (GameScreen.isHeld(4112) || GameScreen.isHeld(8256))) {
            buttonDown = true;
        }

        if (buttonDown) {
            updateCells();
            if (!handleKey(this.animBytes[8])) {
                return true;
            }

            // Move
            offsetX = 0;
            dirY = 0;
            int amountX = chooseAmount();
            int amountY;
            if (this.state != 7 && this.state != 70) {
                amountY = this.computeShiftedAmount(1792);
            } else {
                amountY = this.computeShiftedAmount(1536);
            }
            // Diagonal speed is multiplied by about 0.707
            if (GameScreen.isHeld(2) || GameScreen.isHeld(1028) && GameScreen.isHeld(4112)) {

                offsetX = -amountX * 707 / 1000;
                dirY = -amountY * 707 / 1000;
            } else if (GameScreen.isHeld(128) || GameScreen.isHeld(2304) && GameScreen.isHeld(4112)) {

                offsetX = -amountX * 707 / 1000;
                dirY = amountY * 707 / 1000;
            } else if (GameScreen.isHeld(8) || GameScreen.isHeld(1028) && GameScreen.isHeld(8256)) {

                offsetX = amountX * 707 / 1000;
                dirY = -amountY * 707 / 1000;
            } else if (GameScreen.isHeld(512) || GameScreen.isHeld(2304) && GameScreen.isHeld(8256)) {

                offsetX = amountX * 707 / 1000;
                dirY = amountY * 707 / 1000;
            } else if (GameScreen.isHeld(1028)) {
                dirY = -amountY;
            } else if (GameScreen.isHeld(2304)) {
                dirY = amountY;
            } else if (GameScreen.isHeld(4112)) {
                offsetX = -amountX;
            } else if (GameScreen.isHeld(8256)) {
                offsetX = amountX;
            }

            // State 14 moves only horizontally and skips the collision test.
            if (this.state == 14) {
                clearVelocityY();
            }

            if (this.state != 14) {
                updateCollide();
            }

            // When collision has cancelled all motion, the facing comes from the keys instead of
            // the zero velocity.
            if (offsetX == 0 && dirY == 0) {
                updateSearch();
            } else {
                setDirection(Actor.getDirFromAngle(offsetX, dirY));
            }

            // State 7 keeps the strafe animation that updateRetreat sets; state 70 shows the
            // reload walk, and every other state shows the plain walk.
            if (this.state != 7) {
                if (this.state == 70) {
                    updateChaseRetreat();
                } else {
                    updateApproachTarget();
                }
            }
            return true;
        }
        // With no direction key, stop and change to the given state
        clearVelocity();
        changeState(paramInt);
        return false;
    }

    private void updateState18() {
        // updateBoxes(2) writes the attack box into lastPos; the target is hit on every frame that
        // box is non-empty, not once per swing.
        updateBoxes(2);
        if (!GameScreen.isRectEmpty(this.lastPos) && this.target != null) {
            this.target.receiveHit(this);
            GameScreen.playSound(23);
        }
        // Once the animation ends, go back to state 2
        if (isAnimationEnded()) {
            GameScreen.clearTargetMarker();
            this.changeState(2);
            this.target = null;
        }
    }

    /**
     * Updates state 34: the skill that spends points.
     */
    private void updateState34() {
        updateBoxes(2);

        // Runs on every frame the skill's box is non-empty, each time taking 32000 points unless
        // the game is invincible; the entry check in updateAbility asks for 32000 points only
        // once.
        if (!GameScreen.isRectEmpty(this.lastPos)) {
            GameScreen.playSound(40);

            if (!GameScreen.invincible) {
                this.addPoints(-32000);
                GameScreen.redrawBars = true;
            }

            // An explosion at the target, or at the player
            if (this.target != null) {
                GameScreen.spawnEffect(this.target.posX, this.target.posY);
            } else {
                GameScreen.spawnEffect(this.posX, this.posY);
            }
        }

        // Once the animation ends
        if (isAnimationEnded()) {
            this.changeState(2);
        }
    }

    private void updateState36() {
        // Mode 1 ability: when the animation ends, one use of stat 24 is spent, and a marker of
        // kind 13 is dropped at the player's feet, one depth layer below the player.
        GameScreen.redrawAmmo = true;

        if (isAnimationEnded()) {
            GameScreen.playSound(14);

            if (!GameScreen.invincible) {
                this.addStat(-1);
            }

            Actor fx = GameScreen.createMarker(this.posX, this.posY, 13, 1);
            fx.setAnimFrame(1, -1);
            fx.setFlags(4);

            // Flag 512 is copied onto the marker when the player is grounded.
            if (this.isGrounded()) {
                fx.setFlags(512);
            }

            fx.setDepth(this.getDepth() - 1);

            this.changeState(2);
        }
    }

    private void updateRetreat() {
        // Strafe animation for state 7; weapon groups 4-7 and no weapon keep whatever animation is
        // current.
        if (this.isModeTwo()) {
            this.tryMove(53, -1);
        } else if (this.isModeFour()) {
            this.tryMove(88, -1);
        }
    }

    private void updateState7() {
        // State 7, moving while locked on: steering falls back to state 6 when keys are released,
        // the player keeps facing the target, and a fresh attack press fires.
        this.moveSpeed = 12800;

        this.updateSteer(6);

        // With a target, turn toward it
        if (this.target != null) {
            this.turnToward(this.target);
            this.updateRetreat();
        }

        if (isTimerUp()) {
            this.startMove(6);
        }

        this.freezeCounter += BaseCanvas.frameTime;

        // Checked after steering, so after 1500 of summed frame time, or when canMoveDown(3)
        // fails, the player goes to state 3 even if steering just chose state 6.
        if (this.freezeCounter >= 1500 || !this.canMoveDown(3)) {
            this.changeState(3);
        }
    }

    private void updateApproachTarget() {
        // Walk animation per weapon group: 33 with no weapon, 38 for ids 0-3, 113 for 4-7 and 93
        // for 8-11.
        if (this.isSlotMinusOne()) {
            this.tryMove(33, -1);
            return;
        }

        if (this.isModeTwo()) {
            this.tryMove(38, -1);
            return;
        }

        if (this.isModeThree()) {
            this.tryMove(113, -1);
            return;
        }

        if (this.isModeFour()) {
            this.tryMove(93, -1);
        }
    }

    /**
     * Updates state 3.
     */
    private void updateChaseTarget() {
        // State 3, walking: steering returns to state 2 when keys are released, and holding attack
        // with a weapon fires, with state 2 to resume.
        this.moveSpeed = 12800;

        this.updateSteer(2);

        if (this.tickHunger() && !this.isSlotMinusOne()) {
            this.startMove(2);
        }
    }

    /** Updates state 5: the dash. */
    private void updateBlocked() {
        // While the dash animation runs, a damping of 1024 is pushed along the axis that has
        // speed, in the facing's sign; the vertical axis wins on diagonals. When the animation
        // finishes, the screen shakes for 7 and the player goes back to state 2.
        if (this.animation.isFinished()) {
            GameScreen.screenShake = 7;
            this.changeState(2);
            return;
        }
        int dir = this.attrs[34];
        if (this.dirY != 0) {
            if (dir == 0 || dir == 7 || dir == 1) {
                this.dampY = -1024;
            } else if (dir == 4 || dir == 5 || dir == 3) {
                this.dampY = 1024;
            }
        } else if (this.offsetX != 0) {
            if (dir == 6 || dir == 7 || dir == 5) {
                this.dampX = -1024;
            } else if (dir == 2 || dir == 1 || dir == 3) {
                this.dampX = 1024;
            }
        }
        // Standing on a moving guard of type 4 adds half of its velocity, so the dash carries the
        // platform's motion.
        if (this.guard != null && this.guard.type == 4 && this.guard.isMoving()) {
            this.offsetX += this.guard.offsetX / 2;
            this.dirY += this.guard.dirY / 2;
        }
        // Caps each axis so velocity plus damping is at most 2048 either way. For example, offsetX
        // 2500 with dampX 1024 becomes 2048 - 1024 = 1024.
        if (this.offsetX < -2048 || this.offsetX > 2048) {
            this.offsetX = (this.offsetX < 0 ? -2048 : 2048) - this.dampX;
        }
        if (this.dirY < -2048 || this.dirY > 2048) {
            this.dirY = (this.dirY < 0 ? -2048 : 2048) - this.dampY;
        }

        this.updateCollide();
    }

    private int modeCheckValue() {
        // Passed to spawnSprite as the projectile kind: 1 for weapon ids 8-11, and 0 for
        // everything else.
        int val3;
        if (this.isModeFour()) {
            val3 = 1;
        } else {
            val3 = 0;
        }
        return val3;
    }

    /** Whether an actor can be a target. */
    private boolean checkCandidate(Actor candidate) {
        // A candidate counts when it is an animated type 19 and the player is standing still, or a
        // type 1 that canAttack, a type 22 that canBeAttacked, or a type 39 that canSpawn. It is
        // then rejected if it is gone, if it is outside the facing cone and farther than 42, or if
        // Actor.hasClearPath(this, candidate, 0) returns true.
        int distance = GameScreen.distanceBetween(candidate, this);
        boolean idleTarget = candidate.type == 19 && candidate.animation != null
                && this.offsetX == 0 && this.dirY == 0;
        if (!idleTarget && (candidate.type != 1 || !candidate.canAttack())
                && (candidate.type != 22 || !candidate.canBeAttacked())
                && (candidate.type != 39 || !candidate.canSpawn())
                || Actor.isGone(candidate)
                || !this.inRange(candidate) && distance > 42
                || Actor.hasClearPath(this, candidate, 0)) {
            return false;
        }
        return true;
    }

    private boolean inRange(Actor actor) {
        int angle;
        // The angle from the player to the actor is compared against the facing sector in
        // attrs[34], so the result depends on the current facing.
        angle = BaseCanvas.angleOf(actor.posX - this.posX, actor.posY - this.posY);
        return Actor.isNearAngle(this.attrs[34], angle);
    }

    private void turnToward(Actor other) {
        if (other == null) {
            return;
        }

        // Faces the sector of the vector from the player to the other actor; a null actor leaves
        // the facing unchanged.
        int val2 = other.posX;
        int val3 = other.posY;
        int val1 = val2 - this.posX;
        val3 = val3 - this.posY;
        val2 = Actor.getDirFromAngle(val1, val3);
        this.setDirection(val2);
    }

    final boolean isNotSpecialAction() {
        // States 17, 18 and 89 keep their target when auto-aim is skipped; every other state drops
        // it.
        if (this.state != 17 && this.state != 18 && this.state != 89) {
            return true;
        }
        return false;
    }

    private void pickRoute() {
        // Firing animation: 83 for ids 8-11, and 18 for all other weapons.
        int route = 18;
        if (this.isModeTwo()) {
            route = 18;
        } else if (this.isModeFour()) {
            route = 83;
        }
        this.tryMove(route, -1);
    }

    private void startMove(int resumeState) {
        // Tries to fire. With a chaser held, nothing happens. With the weapon used up, it switches
        // to melee (state 45). With an empty clip but some reserve, it waits for update to reload.
        // Weapons 4-7 start the charge (state 42) unless energy is already full. Everything else
        // enters state 38.
        if (!this.moving) {
            return;
        }

        if (this.slotTotal() <= 0 && !this.isSlotMinusOne()) {
            this.clearVelocity();
            this.changeState(45);
            return;
        }
        if (this.slotValue() <= 0) {
            return;
        }

        if (this.isModeThree()) {
            if (!this.isEnergyFull()) {
                this.clearVelocity();
                this.changeState(42);
                return;
            }

            GameScreen.playSound(19);
            return;
        }

        // Refiring from state 38 passes 38, which keeps the state recorded on the first shot, so
        // the shooting chain returns where it began.
        if (resumeState != 38) {
            this.nextState = resumeState;
        }

        // State 38 is set directly rather than through changeState, so only pickRoute sets the
        // animation.
        if (this.target == null) {
            if (!this.ready)
                return;
            this.clearVelocity();
            this.state = 38;
            this.moveSpeed = 12800;
            // With no target, the shot follows the facing.
            this.aimTargetX = Actor.sectorToAngle(this.attrs[34]);
            this.pickRoute();
        } else {
            if (!this.ready)
                return;

            this.clearVelocity();
            this.moveSpeed = 12800;
            this.state = 38;
            // With a target, the player turns to face the auto-aim angle before firing.
            this.setDirection(Actor.angleToSector(this.aimTargetX));
            this.pickRoute();
        }

        this.aimTargetY = this.aimTargetX;
    }

    /** Damages the enemies it touches. */
    private void collectNearby() {
        // Damages every enemy whose altBounds overlap the player's attack box in lastPos; it needs
        // updateBoxes(2) to have filled lastPos first.
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            Actor enemy = GameScreen.enemies[i];

            if ((Actor.isTargetType(enemy.type) || enemy.type == 39) && !Actor.isGone(enemy) && Actor.canCollide(enemy, this)) {
                enemy.updateBoxes(0);

                if (!GameScreen.isRectEmpty(enemy.altBounds) && GameScreen.rectsIntersect(enemy.altBounds, this.lastPos)) {
                    int damage = 10;
                    int hitType = 17;
                    int hitParam = -1;

                    // 5% chance of a knock-back
                    boolean knockBack = GameScreen.randomRange(0, 100) < 5;

                    // Weapons 4-7 deal their weapon-level power, scaled by the level-3 bonus and
                    // then by the active bonus percent, and never knock back. For example, power
                    // 40 with a 25% level bonus gives 50, and a 50% bonus makes it 75. All other
                    // weapons deal 10.
                    if (this.isModeThree()) {
                        hitType = 19;
                        hitParam = 3;
                        damage = applyModeThreeBonus(GameScreen.attackPowerFor(GameScreen.weaponLevel(GameScreen.player.slot)));
                        if (isBonusActive()) {
                            damage = (100 + bonusPercent) * damage / 100;
                        }
                        knockBack = false;
                    }

                    if (enemy.type == 1) {
                        enemy.moveTowards(this);
                        enemy.inflictDamage(damage, hitType, hitParam);
                        // The 5% push only turns enemies of type 1 that survive and are not
                        // immune, recoiling or bosses.
                        if (knockBack && !Actor.isGone(enemy) && !enemy.isImmune()
                                && !enemy.isRecoiling() && !enemy.isBoss()) {
                            enemy.faceTarget(this);
                        }
                    } else if (enemy.type == 22) {
                        enemy.followCreature(this);
                        enemy.takeDamage(damage, hitType);
                    } else if (enemy.type == 39) {
                        enemy.applyHit(0, 0, damage, 17, -1);
                    }
                    // The hit sound only plays for the plain hit type; weapon 4-7 hits are silent
                    // here.
                    if (hitType == 17) {
                        GameScreen.playSound(23);
                    }
                }
            }
        }
    }

    private void updateState45() {
        // Melee when out of ammunition: enemies are hit on every frame the box is non-empty, and
        // the player goes back to state 2 once the animation ends.
        updateBoxes(2);

        if (!GameScreen.isRectEmpty(this.lastPos)) {
            collectNearby();
            GameScreen.playSound(23);
        }

        if (isAnimationEnded()) {
            this.changeState(2);
        }
    }

    public final boolean isAttackState() {
        // States 42, 43 and 44 are the charge, loop and release of weapons 4-7.
        if (this.state != 42 && this.state != 43 && this.state != 44) {
            return false;
        } else {
            return true;
        }
    }

    /** Whether the energy is full. */
    private boolean isEnergyFull() {
        // Full means at or above slotStatValue; attrs[14] holds the charge.
        if (this.attrs[14] >= slotStatValue())
            return true;
        else
            return false;
    }

    /** The energy. */
    public final int getEnergy() {
        return this.attrs[14];
    }

    /** Adds energy. */
    private void addEnergy(int paramInt) {
        GameScreen.redrawSpecialBar = true;

        this.attrs[14] += paramInt;

        // Reaching the maximum clamps the value and sets attrs[15] to 48, which delays update's
        // next per-frame energy change by that many frames.
        if (isEnergyFull()) {
            // At the maximum
            this.attrs[15] = 48;
            this.attrs[14] = slotStatValue();
        } else if (this.attrs[14] < 0) {
            this.attrs[14] = 0;
        }
    }

    /** Updates state 42: frames are skipped in a combo. */
    private void updateAttack() {
        // Charge start for weapons 4-7. The weapon's level-3 item value picks a combo row; 0 means
        // no skipping. Any other weapon reads item 4's value.
        int weapon = 4;

        switch (this.slot) {
            case 4:
                weapon = 4;
                break;
            case 5:
                weapon = 5;
                break;
            case 6:
                weapon = 6;
                break;
            case 7:
                weapon = 7;
                break;
            default:
                break;
        }

        int combo = GameScreen.itemLevel(weapon, 3);
        if (combo > 0) {
            combo--;
            int length = comboTable[combo].length;

            // The frame is read again in each pass, so consecutive listed frames are skipped in
            // one update. For example, with row {1, 2, 4, 6} and the animation at frame 1, the
            // first pass moves it to 2 and the second moves it to 3.
            for (int i = 0; i < length; i++) {
                int frame = this.getSpriteFrame();
                int frames = this.getSpriteSize();

                // A frame in the table, and not the last, moves on one frame
                if (frame == comboTable[combo][i] && frame + 1 < frames) {
                    this.animation.setFrame(this.getSpriteFrame() + 1);
                }
            }
        }

        if (isAnimationEnded()) {
            changeState(43);
        }
    }

    private void updateDone() {
        // Charge loop (state 43): plays a sound every 10th frame and hits touching enemies each
        // frame, while update adds 2 energy at a time here.
        if (BaseCanvas.frameCounter % 10 == 0) {
            GameScreen.playSound(39);
        }

        collectNearby();

        if (this.isAnimationEnded()) {
            // Go on while the energy is not full and the attack key is held
            if (!this.isEnergyFull() && this.tickHunger()) {
                this.changeState(43);
            } else {
                changeState(44);
            }
        }
    }

    private void updateRetreatTarget() {
        // Idle-with-target animation for state 6: 13 for ids 0-3 and 78 for 8-11; other weapons
        // keep the current one.
        if (this.isModeTwo()) {
            this.tryMove(13, -1);
        } else if (this.isModeFour()) {
            this.tryMove(78, -1);
        }
    }

    /**
     * Updates state 6.
     */
    private void updateStrike() {
        // State 6, standing while locked on: the player keeps facing the target, and holding
        // attack fires.
        if (this.target != null) {
            this.turnToward(this.target);
            this.updateRetreatTarget();
        }

        if (this.tickHunger()) {
            this.startMove(this.state);
            return;
        }

        if (GameScreen.isHeld(16350)) {
            updateCells();
            if (GameScreen.isComboReady(16350)) {
                updateSearch();
                changeState(5);
                return;
            } else if (handleKey(this.animBytes[8])) {
                updateSearch();
                // Moving toward a target-type actor strafes (state 7); any other movement walks
                // (state 3).
                if (this.target != null && Actor.isTargetType(this.target.type)) {
                    changeState(7);
                    return;
                } else {
                    changeState(3);
                }
            }
        } else if (!GameScreen.isPressed(524288)) {
            if (GameScreen.isPressed(1)) {
                updateAbility();
            }
        }
    }

    /**
     * Updates state 38: firing.
     */
    private void updateGuard() {
        // Leaves state 38 at once when checkBand(3) reports a match.
        if (this.checkBand(3)) {
            this.changeState(2);
            this.waitCounter = 0;
            return;
        }

        // The animation's last frame
        if (this.getSpriteFrame() == this.getSpriteSize() - 1) {
            if (this.tickHunger() && this.slotValue() > 0) {
                this.startMove(this.nextState);
            } else {
                if (this.nextState < 0) {
                    this.nextState = 2;
                }
                this.changeState(this.nextState);
                this.nextState = -1;
            }

            this.waitCounter = 0;
            return;
        }

        // Fires once per entry
        if (this.waitCounter == 0) {
            int nNewAim;

            if (this.target != null) {
                // The aim follows the target each frame until the shot is spawned.
                this.aimTargetY = this.angleTo(this.target, 0, 0);
            }

            this.updateBoxes(2);

            if (!GameScreen.isRectEmpty(this.lastPos)) {
                nNewAim = this.aimTargetY;

                // Against a type 1 target, the shot aims from the muzzle to
                // GameScreen.selectedSlot's position. When the muzzle already overlaps the target,
                // it fires along the facing instead.
                if (this.target != null && this.target.type == 1) {
                    nNewAim = BaseCanvas.angleOf(GameScreen.selectedSlot.posX - this.lastPos[0],
                            GameScreen.selectedSlot.posY - this.lastPos[1]);
                    if (GameScreen.rectsIntersect(this.lastPos, this.target.altBounds)) {
                        nNewAim = Actor.sectorToAngle(this.attrs[34]);
                    }
                }

                // A target outside the facing cone is not aimed at, and the shot follows the
                // facing.
                if (this.target != null && !this.inRange(this.target)) {
                    nNewAim = Actor.sectorToAngle(this.attrs[34]);
                }

                Actor projectile;
                // Flag 512 is added to the shot when either the target or the player carries it.
                if (this.target != null && (this.target.hasFlags(512) || this.hasFlags(512))) {
                    projectile = GameScreen.spawnSprite(this.modeCheckValue(), nNewAim, this.lastPos[0],
                            this.lastPos[1], this.getDirection(), posX, posY, true, 0, this.flags | 0x200, this.target);
                } else {
                    projectile = GameScreen.spawnSprite(this.modeCheckValue(), nNewAim, this.lastPos[0],
                            this.lastPos[1], this.getDirection(), posX, posY, true, 0, this.flags, this.target);
                }

                projectile.owner = this;

                // Each shot costs the weapon's stats entry 3 from the loaded amount.
                this.addSlotValue(slot, -MusicData.slotStats[slot * 5 + 3]);

                this.waitCounter = 1;
            }
        }
    }

    /**
     * Resets the counters.
     */
    public final void resetTimers() {
        // attrs[36] is the counter that update lowers by one each frame.
        this.attrs[36] = 0;
    }

    /** Takes damage. */
    final void updateChaseState(Actor attacker, int amount, int hitKind) {
        boolean b1;

        // Handles a hit on the player. Hits are ignored while the cooldown runs or when the amount
        // is 0 or less.
        if (this.cooldown <= 0 && amount > 0) {

            int damage = amount;

            // The level's defence lowers the damage
            if (!this.isSlotNone()) {
                damage = (100 - GameScreen.defensePercentFor(
                        GameScreen.levelDefense(this.levelIndex))) * damage / 100;
            }

            // Any hit restarts the 32-frame idle-reload count in update.
            tickCount = 0;

            if (!GameScreen.invincible && stun <= 0 && !GameScreen.isDialogOpen()) {
                // Stat 7 is spent first, then life
                if (this.attrs[7] > 0) {
                    this.attrs[7] -= damage;
                } else {
                    this.attrs[4] -= damage;
                }
                GameScreen.redrawBars = true;
                GameScreen.redrawButtons = true;
            }

            // The sound and the death check below run even when invincibility or stun kept the
            // damage from applying.
            GameScreen.playSound(20);

            // At life <= 0, the player dies
            if (this.attrs[4] <= 0) {
                this.attrs[4] = 0;
                this.changeState(71);
                GameScreen.onPlayerDied();

                return;
            }

            Actor self3 = this;

            // Knock-back hits (kind 1) always react while walking, dashing, reloading or firing.
            // Other hits react only outside the busy states listed, such as firing, charging, the
            // skills, melee and an ongoing flinch.
            if ((this.state != 3 && self3.state != 5 && self3.state != 69 && self3.state != 70 && self3.state != 38)
                    || hitKind != 1) {
                if (self3.state == 69 || self3.state == 70 || self3.state == 3 || self3.state == 5
                        || self3.state == 34 || self3.state == 36 || self3.state == 38 || self3.state == 42
                        || self3.state == 44 || self3.state == 45 || self3.state == 60) {
                    b1 = false;
                } else {
                    b1 = true;
                }
            } else {
                b1 = true;
            }

            if (b1) {
                switch (hitKind) {
                    // Flinch kinds enter state 60 only when the cooldown is exactly 0. update
                    // clamps it there, so a player who took no hit last frame flinches.
                    case 0:
                    case 8:
                    case 9:
                    case 10:
                        if (this.cooldown == 0) {
                            this.changeState(60);
                        }
                        break;
                    case 1:
                        // Knocked back away from the attacker
                        int angle;
                        // Kind 1 pushes the player away from the attacker at 3072 fixed-point
                        // speed and turns the player to face back at it. For example, a push to
                        // the right (sector 2) leaves the player facing sector 6.
                        angle = BaseCanvas.angleOf(this.posX - attacker.posX,
                                this.posY - attacker.posY);

                        this.offsetX = BaseCanvas.fromFixed(3072
                                * BaseCanvas.cos(angle));
                        this.dirY = BaseCanvas.fromFixed(3072
                                * BaseCanvas.sin(angle));

                        this.setDirection((Actor.getDirFromAngle(this.offsetX, this.dirY) + 4) % 8);
                        this.changeState(61);

                        break;
                    case 2:
                    case 16:
                        this.changeState(60);
                        break;
                }
            }

            // Knock-back and kind 2 hits give 9 frames of cooldown; the others give 2.
            if (damage > 0) {
                if (hitKind == 1 || hitKind == 2) {
                    GameScreen.player.startTimer(9);
                    return;
                }
                this.startTimer(2);
            }
        }
    }

    private void updateWallCheck() {
        // State 19 waits for its animation and then stops in state 20.
        if (this.animation.isFinished()) {
            this.clearVelocity();
            this.changeState(20);
        }
    }

    private void updateFlash() {
        // State 61 ends once velocity has reached zero and neither flag 256 nor flag 512 is set.
        if (this.checkStopped(768)) {
            this.clearVelocity();
            this.changeState(2);
        }
    }

    /**
     * Stops when the animation ends and goes back to state 2.
     */
    private void checkStoppedState() {
        // Flinch end: the player stops, refreshes the cells, and returns to state 2.
        if (this.animation.isFinished()) {
            this.offsetX = 0;
            this.dirY = 0;

            this.updateCells();

            this.changeState(2);
        }
    }

    private void updateChaseRetreat() {
        // Reload-walk animation for state 70: 68 for ids 0-3 and 103 for 8-11.
        if (this.isModeTwo()) {
            this.tryMove(68, -1);
        } else if (this.isModeFour()) {
            this.tryMove(103, -1);
        }
    }

    /** Refills the current value from the reserve. */
    private void moveBack() {
        // Moves the smaller of the clip shortfall and the reserve. For example, with clip 10, 3
        // loaded and 5 in reserve, 5 is moved, leaving 8 loaded and 0 in reserve.
        int val2 = this.slotMaxHealthValue() - this.slotValue();
        if (this.slotCapacity() < val2) {
            val2 = this.slotCapacity();
        }

        this.addSlotCapacity(this.slot, -val2);
        this.addSlotValue(this.slot, val2);
    }

    /** Updates state 70. */
    private void updateRetreatStep() {
        // Reload while walking; releasing the keys returns to the standing reload in state 69 with
        // the same countdown.
        this.updateSteer(69);

        // Once the time is up, refill and go back
        if (--this.attrs[31] < 0) {
            this.moveBack();
            this.changeState(2);
            this.model = null;
        }
    }

    /** Updates state 69. */
    private void updateFlee() {
        // A dash cancels the reload without refilling, and holding a direction continues it while
        // walking.
        if (GameScreen.isComboReady(16350)) {
            updateSearch();
            changeState(5);
            return;
        } else if (GameScreen.isHeld(16350)) {
            updateSearch();
            changeState(70);
            return;
        }

        // Once the time is up, refill and go back
        if (--this.attrs[31] < 0) {
            moveBack();
            changeState(2);
            this.model = null;
        }
    }

    /** Updates state 73. */
    private void updateDeath() {
        // Follows the path toward activeFrame at normal speed; stepPath returning 1 means it has
        // arrived, and the player resets to standing.
        if (this.stepPath(this.chooseAmount(), GameScreen.frameDelta) == 1) {
            this.resetPlayerState();
            return;
        }

        this.setDirection(Actor.angleToSector(BaseCanvas.angleOf(this.activeFrame.pixelX - this.posX,
                this.activeFrame.pixelY - this.posY)));

        this.tryMove(33, -1);
    }

    /**
     * Updates state 71: tries to use a revive item.
     */
    private void updateRecover() {
        // Death state: revive items 4, 5 and 6 are tried in that order, one per frame. Each
        // restores its percentage of maximum life and starts the stun timer.
        this.clearVelocity();

        int nTotalTreasure = 0;
        for (int i = 4; i <= 6; i++) {
            nTotalTreasure += GameScreen.getTally(i);
        }

        if (nTotalTreasure != 0) {
            boolean bHasItem = true;

            if (GameScreen.getTally(4) > 0) {
                GameScreen.addItem(4, -1);
                int heal = this.attrs[3] * GameScreen.bonus4Value() / 100;
                this.attrs[4] += heal;
                this.setStunTimer(GameScreen.bonus4Extra());
            } else if (GameScreen.getTally(5) > 0) {
                GameScreen.addItem(5, -1);
                int heal = this.attrs[3] * GameScreen.bonus5Value() / 100;
                this.attrs[4] += heal;
                this.setStunTimer(GameScreen.bonus5Extra());
            } else if (GameScreen.getTally(6) > 0) {
                GameScreen.addItem(6, -1);
                int heal = this.attrs[3] * GameScreen.bonus6Value() / 100;
                this.attrs[4] += heal;
                this.setStunTimer(GameScreen.bonus6Extra());
            } else {
                bHasItem = false;
            }

            GameScreen.redrawBars = true;

            if (bHasItem) {
                GameScreen.playSound(19);
            }
        }

        // Any life left after the item returns to play and clears flag 16; with none, the game
        // ends.
        if (this.attrs[4] > 0) {
            this.clearFlags(16);
            this.changeState(2);
            return;
        }
        GameScreen.gameOver();
    }

    public final boolean isSpecialFlag() {
        // States 25 to 33 are the three jump sequences; update skips trap damage and auto-aim
        // while in them.
        if (this.state == 25 || this.state == 26 || this.state == 27 || this.state == 28 || this.state == 29
                || this.state == 30 || this.state == 31 || this.state == 32 || this.state == 33) {
            return true;
        }
        return false;
    }

    /** Sets the jump's tile offset. */
    public final void setCoords(int paramInt1, int paramInt2) {
        this.coordsX = paramInt1;
        this.coordsY = paramInt2;
    }

    /** Works out the jump arc's start, control and end points. */
    private void prepareAnim() {
        // Tile size is 14 pixels, and tiles are located from the pixel position. Up (sector 0)
        // climbs to the nearest cell of type 12 above. Sectors 2 and 6 land on the tile offset
        // given by setCoords. Every other facing drops to the nearest cell of type 1 or 12 below.
        // Landing points are tile centres, +7.
        this.arcStep = 0;
        this.arcSteps = this.getArcLength();
        this.arcStartX = this.posX;
        this.arcStartY = this.posY;
        int dir = this.attrs[34];
        int tileX = BaseCanvas.fromFixed(this.posX) / 14;
        int tileY = BaseCanvas.fromFixed(this.posY) / 14;
        if (dir != 0) {
            if (dir == 2 || dir == 6) {
                int destX = tileX + this.coordsX;
                int destY = tileY + this.coordsY;
                this.arcEndX = BaseCanvas.toFixed(destX * 14 + 7);
                this.arcEndY = BaseCanvas.toFixed(destY * 14 + 7);
            } else {
                int tile;
                do {
                    tileY++;
                } while ((tile = GameScreen.getCellType(tileX, tileY)) != 1 && tile != 12);
                this.arcEndX = this.posX;
                this.arcEndY = BaseCanvas.toFixed(tileY * 14 + 7);
            }
        } else {
            do {
                tileY--;
            } while (GameScreen.getCellType(tileX, tileY) != 12);
            this.arcEndX = this.posX;
            this.arcEndY = BaseCanvas.toFixed(tileY * 14 + 7);
        }

        this.arcControlX = (this.arcStartX + this.arcEndX) / 2;
        // The control point sits midway in x and 3584 (14 pixels in 24.8) above the higher end, so
        // every jump rises at least one tile.
        this.arcControlY = (this.arcStartY < this.arcEndY ? this.arcStartY : this.arcEndY) - 3584;
    }

    /** State 25: goes to 26 once the animation ends. */
    private void updateState25() {
        // Each jump runs as wind-up, flight and landing: 25 to 26 to 27, 28 to 29 to 30, and 31 to
        // 32 to 33. Each wind-up and landing just waits for its animation.
        if (this.isAnimationEnded()) {
            this.changeState(26);
        }
    }

    /** State 27: goes to 2 once the animation ends. */
    private void updateState27() {
        if (this.isAnimationEnded()) {
            this.changeState(2);
        }
    }

    /** State 28: goes to 29 once the animation ends. */
    private void updateState28() {
        if (this.isAnimationEnded()) {
            this.changeState(29);
        }
    }

    /** State 30: goes to 2 once the animation ends. */
    private void updateState30() {
        if (this.isAnimationEnded()) {
            this.changeState(2);
        }
    }

    /** State 31: goes to 32 once the animation ends. */
    private void updateState31() {
        if (this.isAnimationEnded()) {
            this.changeState(32);
        }
    }

    /** State 33: goes to 2 once the animation ends. */
    private void updateState33() {
        if (this.isAnimationEnded()) {
            this.changeState(2);
        }
    }

    /**
     * Moves along the jump arc, a step a frame.
     */
    private void animateFrame() {
        // The arc parameter is arcStep * curveScale / arcSteps, so step 0 gives the start point
        // and step arcSteps gives the end point.
        if (this.arcStep <= this.arcSteps) {
            BaseCanvas.bezier(GameScreen.screenToLogicalX(this.arcStartX),
                    GameScreen.screenToLogicalY(this.arcStartY), GameScreen.screenToLogicalX(this.arcControlX),
                    GameScreen.screenToLogicalY(this.arcControlY), GameScreen.screenToLogicalX(this.arcEndX),
                    GameScreen.screenToLogicalY(this.arcEndY), this.arcStep * BaseCanvas.curveScale
                            / this.arcSteps);

            this.drawX = BaseCanvas.curveX;
            this.drawY = BaseCanvas.curveY;

            this.applyDrawPos();

            this.arcStep++;
        } else if (this.state == 26) {
            // Landing from the first jump sets flag 512 and depth 70, the second clears the flag
            // and sets depth 20, and the third keeps both.
            this.setFlags(512);
            this.setDepth(70);
            this.changeState(27);
        } else if (this.state == 29) {
            this.clearFlags(512);
            this.setDepth(20);
            this.changeState(30);
        } else if (this.state == 32) {
            this.changeState(33);
        }
    }

    /**
     * Changes the state.
     *
     * @param newState the new state
     */
    public final void changeState(int newState) {
        // Runs the entry code for the new state, such as animation, velocity and timers, and
        // assigns state last, so entry code still sees the old state.
        Player2 self;

        switch (newState) {
            case 2:
                self = this;
                if (self.isSlotMinusOne()) {
                    self.tryMove(3, -1);
                } else if (self.isModeTwo()) {
                    self.tryMove(8, -1);
                } else if (self.isModeThree()) {
                    self.tryMove(108, -1);
                } else if (self.isModeFour()) {
                    self.tryMove(73, -1);
                }
                // Every entry into standing stops the player.
                this.clearVelocity();
                break;
            case 3:
                this.updateApproachTarget();
                break;
            case 5:
                // Dash: the speed follows the current direction
                this.clearVelocity();
                this.tryMove(63, 1);
                // Dash velocity is 1024 per axis in the facing's direction, so a diagonal dash
                // covers both axes at full speed, unlike walking.
                switch (this.attrs[34]) {
                    case 0:
                        this.dirY = -1024;
                        break;
                    case 1:
                        this.offsetX = 1024;
                        this.dirY = -1024;
                        break;
                    case 2:
                        this.offsetX = 1024;
                        break;
                    case 3:
                        this.offsetX = 1024;
                        this.dirY = 1024;
                        break;
                    case 4:
                        this.dirY = 1024;
                        break;
                    case 5:
                        this.offsetX = -1024;
                        this.dirY = 1024;
                        break;
                    case 6:
                        this.offsetX = -1024;
                        break;
                    case 7:
                        this.offsetX = -1024;
                        this.dirY = -1024;
                        break;
                    default:
                        break;
                }
                // Collision runs on entry so that a dash into a wall is stopped before the first
                // frame.
                this.updateCollide();
                break;
            case 6:
                this.updateRetreatTarget();
                break;
            case 7:
                this.freezeCounter = 0;

                // With a target, face it
                if (this.target != null) {
                    self = this;
                    self.turnToward(self.target);
                    self = this;
                    self.updateRetreat();
                }
                break;
            case 18:
                this.tryMove(48, 1);
                this.clearVelocity();
                break;
            case 19:
                // Action number -1 falls in band 2.
                this.tryMove(-1, 1);
                this.clearVelocity();
                break;
            case 20:
                this.tryMove(-1, 1);
                break;
            case 25:
                this.tryMove(139, 1);
                this.clearVelocity();
                break;
            case 26:
                this.tryMove(142, 1);
                this.prepareAnim();
                break;
            case 27:
                this.tryMove(145, 1);
                break;
            case 28:
                this.tryMove(139, 1);
                this.clearVelocity();
                break;
            case 29:
                this.tryMove(142, 1);
                this.prepareAnim();
                break;
            case 30:
                this.tryMove(145, 1);
                break;
            case 31:
                this.tryMove(139, 1);
                this.clearVelocity();
                break;
            case 32:
                this.tryMove(142, 1);
                this.prepareAnim();
                break;
            case 33:
                this.tryMove(145, 1);
                break;
            case 34:
                this.tryMove(148, 1);
                break;
            case 36:
                this.tryMove(152, 1);
                break;
            case 42:
                this.tryMove(118, 1);
                break;
            case 43:
                this.tryMove(123, 1);
                break;
            case 44:
                this.tryMove(128, 1);
                break;
            case 45:
                this.tryMove(48, 1);
                break;
            // Case 60 falls through into 61, so both use animation 43, and only the flinch also
            // stops the player.
            case 60:
                this.clearVelocity();
            case 61:
                self = this;
                if (self.isSlotMinusOne()) {
                    self.tryMove(43, 1);
                } else if (self.isModeTwo()) {
                    self.tryMove(43, 1);
                } else if (self.isModeThree()) {
                    self.tryMove(43, 1);
                } else if (self.isModeFour()) {
                    self.tryMove(43, 1);
                }
                break;
            case 69:
                this.clearVelocity();

                this.updateCells();
                this.moveSpeed = 12800;

                self = this;
                if (self.isModeTwo()) {
                    self.tryMove(58, -1);
                } else if (self.isModeFour()) {
                    self.tryMove(98, -1);
                }
                break;
            case 70:
                this.updateChaseRetreat();
                break;
            case 71:
                // The state being left is recorded when the player dies.
                this.nextState = this.state;
                this.attrs[4] = 0;
                break;
            case 72:
                this.clearVelocity();
                this.tryMove(3, -1);
                break;
            case 73:
                // The path state turns toward the next path point on entry, as updateDeath does
                // each frame.
                this.setDirection(Actor.angleToSector(BaseCanvas.angleOf(
                        this.activeFrame.pixelX - this.posX, this.activeFrame.pixelY - this.posY)));
                this.tryMove(33, -1);
                break;
            default:
                break;
        }
        this.state = newState;
    }

    public final void update(boolean checkBlocked) {
        // Per-frame update. Timers and animations tick first. A screen transition returns early,
        // and so does a blocked or won level after the cooldown and stun have ticked. Then come
        // reload, traps, auto-aim, movement, points, healing and energy, and finally the state
        // code.
        this.tickWait();

        if (bonusTimer > 0) {
            --bonusTimer;
        }

        if (flashTimer > 0) {
            --flashTimer;
        }

        if (blockTimer > 0) {
            --blockTimer;
        }

        // updateCells runs before the state code, so handleKey decisions use this frame's cells.
        this.updateCells();

        this.lastY = this.posY;

        if (this.attrs[36] > 0) {
            --this.attrs[36];
        }

        if (this.attrs[37] > 0) {
            --this.attrs[37];
        }

        // Animation parts advance here only while the player is on screen. updateAnimation at the
        // end advances them again for every state except 61.
        if (this.isOnScreen()) {
            if (this.animation != null) {
                this.animation.update(GameScreen.frameDelta);
            }
            if (this.model != null) {
                this.model.update(GameScreen.frameDelta);
            }
            if (this.effectSprite != null) {
                this.effectSprite.update(GameScreen.frameDelta);
            }
        }

        if (GameScreen.transition != null && GameScreen.transition.isActive()) {
            return;
        }

        if (this.dialogue != null) {
            this.dialogue.update();
            if (!this.dialogue.isActive()) {
                this.dialogue = null;
            }
        }

        // An inactive player has its direction keys released every frame.
        if (!this.active) {
            GameScreen.releaseKeys(16350);
        }

        if (--this.cooldown <= 0) {
            this.cooldown = 0;
        }

        if (--this.stun <= 0) {
            this.stun = 0;
        }

        // This reads as (checkBlocked && !isBlocked()) || levelWon. Everything below is skipped
        // in either case, but timers and animation above have already ticked.
        if (checkBlocked && !this.isBlocked() || GameScreen.levelWon) {
            return;
        }

        // attrs[35] is marked as not set for this frame before the state code can set it again.
        this.attrs[35] = -1;

        // Weapons 4-7 and no weapon skip the automatic reload.
        if (!this.isSlotMinusOne() && !this.isModeThree()) {
            // Idle and not full: refill by itself
            boolean reload = (this.state == 2 || this.state == 6) && this.target == null
                    && this.slotCapacity() > 0 && this.slotValue() < this.slotMaxHealthValue();

            // Used up: refill at once
            boolean forceReload = this.state != 0 && this.state != 69 && this.state != 70 && this.state != 38
                    && this.state != 71 && this.state != 18 && this.state != 5 && this.state != 34
                    && this.slotCapacity() > 0 && this.slotValue() <= 0;

            if (reload) {
                // The idle reload starts on the 32nd consecutive idle frame; any frame that is not
                // idle sets the count back to 0.
                reload = ++tickCount >= 32;
            } else {
                tickCount = 0;
            }

            // During a knock-back the clip refills at once; otherwise the player stops and enters
            // the standing reload (state 69) for the weapon's reload frames.
            if (reload || forceReload) {
                GameScreen.playSound(19);

                if (this.state != 61) {
                    this.offsetX = 0;
                    this.dirY = 0;
                    this.nextState = 2;

                    this.changeState(69);

                    this.attrs[31] = MusicData.slotStats[this.slot * 5 + 2];
                } else {
                    this.moveBack();
                }
            }
        }

        // Traps
        if (this.state != 61 && this.state != 20 && this.state != 18
                && this.state != 19 && !this.isSpecialFlag() && this.state != 71
                && this.state != 89 && this.state != 72 && !this.isBusy()) {
            for (int i = 0; i < GameScreen.frontCount; ++i) {
                Actor trap = GameScreen.actors[i];
                if (trap != null && trap.state != 2 && trap.attrs[0] == 3
                        && GameScreen.actorOverlapsRect(trap, this.altBounds)) {
                    this.updateChaseState(trap, Actor.bonusFor(trap.attrs[0]), 0);
                    trap.state = 2;
                }
            }
        }

        // The target marker is cleared except in states 6, 7 and 60, and in state 2 when
        // checkBand(-1) finds no match.
        if ((this.state != 2 || this.state == 2 && this.checkBand(-1))
                && this.state != 6 && this.state != 7 && this.state != 60) {
            GameScreen.clearTargetMarker();
        }

        // Auto-aim
        if (this.state != 0 && this.state != 5 && this.state != 18 && this.state != 36
                && this.state != 25 && this.state != 26 && this.state != 27 && this.state != 28
                && this.state != 29 && this.state != 30 && this.state != 31 && this.state != 32
                && this.state != 33 && this.state != 20 && this.slotTotal() > 0
                && !this.isSlotMinusOne()
                && !this.isModeThree()) {
            // A target that fails canMoveDown(0) or checkCandidate is dropped, which forces a full
            // scan.
            if (this.target != null && !this.target.canMoveDown(0) || this.target == null
                    || !this.checkCandidate(this.target)) {
                lastFocusIndex = -1;
            }

            if (lastFocusIndex != -1) {
                this.aimTargetX = this.angleTo(this.target, 0, 0);
            } else {
                Actor previous = null;

                if (this.target != null) {
                    previous = this.target;
                } else {
                    GameScreen.clearTargetMarker();
                }

                if (!this.checkBand(-1) || this.target != null
                        && (!this.target.canMoveDown(0) || !this.checkCandidate(this.target))) {
                    this.target = null;
                }

                // Find the nearest target in range
                int minDist = 224;

                for (int i = 0; i < GameScreen.enemyCount; ++i) {
                    Actor candidate = GameScreen.enemies[i];

                    if (candidate != null && this.checkCandidate(candidate)) {
                        int maxDist = minDist;
                        int newDist = GameScreen.distance(candidate.posX, candidate.posY, this.posX, this.posY);
                        int found;

                        if (newDist > maxDist) {
                            found = -1;
                        } else {
                            final int coneTolerance = BaseCanvas.degrees(180);
                            this.candidateScore = this.angleTo(candidate, 0, 0);

                            // Candidates within range must also pass the angle test on
                            // BaseCanvas.deltaAt against 180 degrees.
                            if (BaseCanvas.angleOf(BaseCanvas.deltaAt(0), BaseCanvas.deltaAt(1)) > coneTolerance) {
                                found = -1;
                            } else {
                                found = newDist;
                            }
                        }

                        // Once a valid target is held and checkBand(-1) matches, later candidates
                        // do not replace it. When checkBand(-1) does not match, each nearer
                        // candidate takes over. For example, enemies at 150 and 100 end on the one
                        // at 100, and one at 180 after them is skipped.
                        if (found != -1 && (!this.checkBand(-1) || this.target == null
                                || !this.checkCandidate(this.target))) {
                            this.target = candidate;
                            minDist = found;
                            this.aimTargetX = this.candidateScore;
                        }

                        if (this.target == candidate) {
                            this.aimTargetX = this.candidateScore;
                        }
                    }
                }

                // A new target clears the old marker.
                if (this.target != null && previous != this.target) {
                    GameScreen.clearTargetMarker();
                }
            }
        } else if (this.isNotSpecialAction()) {
            this.target = null;
        }

        this.applyVelocity();

        // The boost adds 100 points each frame, or 200 while firing at a target, up to the cap.
        // From 0, the 32000 needed for the mode-0 skill takes 320 frames at the slower rate.
        if (boostActive && this.attrs[12] < 96000) {
            if (this.state == 38 && this.target != null) {
                this.addPoints(200);
            } else {
                this.addPoints(100);
            }
        }

        this.regenerate();

        // attrs[15] is a delay shared with addEnergy. Once it is below zero, weapons 4-7 gain 2
        // energy a frame while charging in state 43 and lose 1 in any other state.
        if (this.isModeThree() && --this.attrs[15] < 0) {
            if (this.state == 43) {
                this.addEnergy(2);
            } else {
                this.addEnergy(-1);
            }
        }

        this.updateIdle();

        this.lastY = 0;
        switch (this.state) {
            // State 0 is a reset request: resetPlayer ends by setting state 2, so the reset runs
            // once.
            case 0:
                this.resetPlayer();
                break;
            case 2:
                this.updateApproach();
                break;
            case 3:
                this.updateChaseTarget();
                break;
            case 5:
                this.updateBlocked();
                break;
            case 6:
                this.updateStrike();
                break;
            case 7:
                this.updateState7();
                break;
            case 18:
                this.updateState18();
                break;
            case 19:
                this.updateWallCheck();
                break;
            case 20:
                if (this.isAnimationEnded()) {
                    this.changeState(2);
                }
                break;
            case 25:
                this.updateState25();
                break;
            case 26:
            case 29:
            case 32:
                this.animateFrame();
                break;
            case 27:
                this.updateState27();
                break;
            case 28:
                this.updateState28();
                break;
            case 30:
                this.updateState30();
                break;
            case 31:
                this.updateState31();
                break;
            case 33:
                this.updateState33();
                break;
            case 34:
                this.updateState34();
                break;
            case 36:
                this.updateState36();
                break;
            case 38:
                this.updateGuard();
                break;
            case 42:
                this.updateAttack();
                break;
            case 43:
                this.updateDone();
                break;
            case 44:
                if (this.isAnimationEnded()) {
                    this.changeState(2);
                }
                break;
            case 45:
                this.updateState45();
                break;
            case 60:
                this.checkStoppedState();
                break;
            case 61:
                this.updateFlash();
                break;
            case 69:
                this.updateFlee();
                break;
            case 70:
                this.updateRetreatStep();
                break;
            case 71:
                this.updateRecover();
                break;
            case 73:
                this.updateDeath();
                break;
            default:
                break;
        }

        // State 61 does not advance its animation parts.
        if (this.state != 61) {
            this.updateAnimation();
        }

        if (this.lastY == 0) {
            this.lastY = this.posY;
        }
    }

    // The player members that the other classes call.

    /** The state the script runner had the player in; cleared when the script lets go. */
    Object action;
    /** The script runner that drives the player, if any. */
    ScriptRunner link;
    /** The path and goal node of free movement. */
    Position path;
    Position goal;
    /** The ground line of a jump, in 24.8. */
    int groundY;
    /** Id of the actor that owns the player's shots. */
    int ownerId;
    /** The spawn point of a shot: x in the high 16 bits, y in the low ones, in pixels. */
    int packedPos;
    static int extraPrimaryStat;
    static int extraTertiaryStat;
    /**
     * Lives start at 3 and change only through addLives.
     */
    private int lives = 3;
    private int charges;
    private int speechId = -1;

    /** Score of a weapon level. */
    static int levelValue(int level) {
        // For example, level 2 scores 300.
        return (level + 1) * 100;
    }

    /** The part of a hit on the player that goes back to the attacker: the bonus's share while it runs. */
    static int bonusDamage(int damage) {
        // While the bonus runs, returns its percent of the damage. For example, 40 at 50% gives
        // 20; otherwise it gives 0.
        return isBonusActive() ? damage * bonusPercent / 100 : 0;
    }

    static boolean anyUnlocked() {
        return extraPrimaryStat > 0 || extraTertiaryStat > 0;
    }

    static int getSpecialChargeMax() {
        return 100;
    }

    /**
     * Sets life, rather than adding to it, to the given percentage of maximum, capped at max. For
     * example, maximum 200 at 50% with max 80 gives 80.
     */
    static void restore(int percent, int max) {
        Player2 p = GameScreen.player;
        p.attrs[4] = Math.min(p.attrs[3] * percent / 100, max);
    }

    /**
     * Masking with 7 keeps only the low three bits, so only ids 0 to 7 are reachable: item 9 reads
     * weapon 1's maximum.
     */
    static int maxAmount(int item) {
        return MusicData.slotStats[(item & 7) * 5 + 4];
    }

    int getTier() {
        return getWeaponIndex();
    }

    int getWeaponIndex() {
        return GameScreen.weaponItemFor(slot);
    }

    boolean isPoweredUp() {
        return boostActive;
    }

    boolean hasAmmo() {
        return slotValue() > 0;
    }

    int getPrimaryCount() {
        return GameScreen.getTally(0);
    }

    int getSecondaryCount() {
        return GameScreen.getTally(1);
    }

    boolean hasSpecialWeapon() {
        return getEnergy() > 0;
    }

    int getSpecialCharge() {
        // Charge as a whole percentage of the maximum. Math.max keeps the divisor at least 1. For
        // example, 40 of 80 gives 50.
        return getEnergy() * 100 / Math.max(1, slotStatValue());
    }

    boolean hasEnergy() {
        return getEnergy() > 0;
    }

    boolean hasFirstUnlock() {
        return extraPrimaryStat > 0;
    }

    boolean hasSecondUnlock() {
        return extraTertiaryStat > 0;
    }

    boolean hasThirdUnlock() {
        // True only when both extra stats are above 0, unlike the two checks above, which each
        // need one.
        return extraPrimaryStat > 0 && extraTertiaryStat > 0;
    }

    int moveDirection() {
        // -1 moving left, 1 moving right, 0 when still.
        return offsetX < 0 ? -1 : offsetX > 0 ? 1 : 0;
    }

    int aimDirection() {
        return aimTargetX < posX ? -1 : 1;
    }

    boolean inSlowCameraState() {
        return state == 26 || state == 36;
    }

    boolean inAimState() {
        return target != null && isAttackState();
    }

    int currentSpeed() {
        return moveSpeed;
    }

    boolean needsUpdate() {
        return !GameScreen.freeCamera;
    }

    /** Part 0 is the body, 1 the weapon, 2 the effect. */
    void updatePart(int part) {
        // Parts that are null are skipped.
        Animation a = part == 0 ? animation : part == 1 ? model : effectSprite;
        if (a != null) {
            a.update(GameScreen.frameDelta);
        }
    }

    void prepareFrame(boolean full) {
        updateSpritePos();
        // The full variant also rebuilds all hit boxes.
        if (full) {
            updateBoxes(3);
        }
    }

    void selectFrame(int frame) {
        if (animation != null) {
            animation.setFrame(frame);
        }
    }

    void refresh() {
        computeDrawPos();
        updateBoxes(3);
    }

    void clearAction() {
        // State 0 makes the next update run the full resetPlayer.
        action = null;
        clearVelocity();
        changeState(0);
    }

    void endPhase() {
        phase = 0;
        link = null;
    }

    void refreshView() {
        // Puts the view origin 88 pixels left of and 102 above the player.
        GameScreen.setOrigin(BaseCanvas.fromFixed(posX) - 88, BaseCanvas.fromFixed(posY) - 102);
    }

    void moveBy(int dx, int dy) {
        // Pixel arguments are shifted into 24.8; for example, dx 3 adds 768 to posX.
        posX += dx << 8;
        posY += dy << 8;
    }

    void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    boolean isScripted() {
        return link != null;
    }

    void heal(int amount) {
        // Life is capped at the maximum; for example, 90 of 100 healed by 25 becomes 100.
        attrs[4] = Math.min(attrs[3], attrs[4] + amount);
        GameScreen.redrawBars = true;
    }

    /** An ammo pickup: the reserve of the weapon, when the player carries it, gains one clip. */
    void restock(int slotId) {
        // The weapon must already be carried. For example, with a clip of 10, the pickup adds 10
        // to its reserve.
        if (indexOfSlot(slotId) >= 0) {
            addSlotCapacity(slotId, MusicData.slotStats[slotId * 5]);
        }
    }

    void addBoost(int amount) {
        addPoints(amount);
    }

    boolean canAcceptItem() {
        // True while at least one of the twelve records is free.
        return findFreeSlot() >= 0;
    }

    boolean canAcceptAltItem() {
        return slotValue() < slotCapacity();
    }

    void refreshSlots() {
        GameScreen.redrawCounters = true;
    }

    int chargeCount() {
        return charges;
    }

    void addCharges(int n) {
        charges += n;
        GameScreen.redrawSpecialBar = true;
    }

    int getLives() {
        return lives;
    }

    void addLives(int n) {
        lives += n;
        GameScreen.redrawBars = true;
    }

    void haltForDialog() {
        // Same reset request as clearAction, but it keeps action.
        clearVelocity();
        changeState(0);
    }

    void setSpeech(int id) {
        speechId = id;
    }

    void applyBonus(int amount) {
        // A 100% bonus for the given number of frames.
        setBonus(100, amount);
    }

    boolean isAggressive() {
        return isAttackState();
    }

    boolean resetAnimState() {
        return isAnimationEnded();
    }

    /** Lets go of what the player holds and of its target; the weapon slots stay. */
    private void dropAll() {
        // setTarget with false clears the chaser and sets moving back to true, which re-enables
        // firing.
        setTarget(null, false);
        target = null;
    }

    private int getStatusBase() {
        return attrs[24];
    }

    /** True while none of the mask flags is set and the player stands still. */
    private boolean checkStopped(int mask) {
        // Used by state 61 with mask 768, which is flags 256 and 512.
        return (flags & mask) == 0 && offsetX == 0 && dirY == 0;
    }

    /** Steps of the jump arc: one every 8 pixels of its length, at least 4. */
    private int getArcLength() {
        // Manhattan distance in pixels, divided by 8, with a minimum of 4. For example, 56 across
        // plus 14 up is 70 pixels, which gives 8 steps; a 14-pixel hop gives the minimum of 4.
        int steps = (BaseCanvas.abs(arcEndX - arcStartX) + BaseCanvas.abs(arcEndY - arcStartY) >> 8) / 8;
        return steps < 4 ? 4 : steps;
    }

    private boolean isBlocked() {
        // update returns early when checkBlocked is set and this is false.
        return GameScreen.canInteract();
    }

    private boolean isOnScreen() {
        return !isOffScreen();
    }

    private void updateAnimation() {
        // Body, then weapon, then effect, with the same frame delta.
        updatePart(0);
        updatePart(1);
        updatePart(2);
    }

    /** An effect actor that follows the player and is updated with it. */
    void attachEffect(Actor effect) {
        // The effect actor replaces any earlier one.
        companion = effect;
    }
}
