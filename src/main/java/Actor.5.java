/**
 * Game actor whose attrs slots change meaning by handler: attrs[1] is health in update(), an edge
 * bitmask in updateScrollLock() and an animation id in updateLever().
 */
class Actor {
    int state;
    int previousState;
    int type;
    int posX, posY;
    private int speed;
    private int energy;
    int offsetX;
    int dirY;
    int drawX, drawY;
    private int animFrame;
    int flags;
    int[] attrs;
    int[] bounds = new int[4];
    int[] attackBox = new int[4];
    int[] altBounds = new int[4];
    public static Position[] entities = new Position[50];
    public static int nodeCount = 0;
    int[] extra = new int[4];
    private int timer;
    int bonus2;
    Animation animation;
    Dialogue behavior;
    int age;
    ScriptRunner effect;
    private Actor linkedCreature;
    private int cooldown2;
    static boolean debugOn;
    private int lastAction = -1;
    Position attackData;
    Actor target;
    public Position chaseNode;
    public static final int[] dirTable = {5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9};
    public static int foundIndex = 0;
    public static int pendingValue = 0;
    private long accumulatedTime = 0L;
    private static Actor[][] actorGrid;
    static Actor leader;
    private static int spawnCounter;

    /**
     * Runs the per-type action for attrs[0]; whichever branch runs, the actor is deactivated once
     * its animation is missing or finished.
     */
    private void dispatchAction() {
        dispatch:
        switch (attrs[0]) {
            case 12:
                switch (getFrameIndex()) {
                    case 0:
                    case 2:
                        int cost = 350;
                        // Frame 0 takes the cost from the player's slot level; frame 2 keeps 350.
                        if (getFrameIndex() == 0) {
                            cost = Player2.levelValue(GameScreen.player.slotLevel());
                        }
                        // Integer scaling, for example a cost of 350 with bonusPercent 25 gives
                        // 125 * 350 / 100 = 437.
                        if (Player2.hasBonusActive() && anyFlag(attrs[11], 4)) cost = (100 + Player2.bonusPercent) * cost / 100;
                        strikeAt(cost, 2, attrs[11]);
                        break;
                }
                break;
            case 5:
                if (getFrameIndex() == 13) strikeAt(0, 12, 6);
                break;
            case 13:
                flagChildHeld();
                switch (getFrameIndex()) {
                    case 0:
                        int shotCost = 700;
                        if (getFrameIndex() == 0) {
                            shotCost = Player2.levelValue(GameScreen.cellSecond(13));
                        }
                        applyShot(shotCost, 2, 7, true);
                        break dispatch;
                    case 1:
                        for (int index = 0; index < GameScreen.backCount; ++index) {
                            Actor sprite = GameScreen.backSprites[index];
                            if (!isTargetType(sprite.type) || isBlockedBy(sprite) || !bothAirborne(sprite, this) || GameScreen.distanceBetween(this, sprite) > 42)
                                continue;
                            setAnimFrame(2, 1);
                        }
                        // A life is offered only while the player is below this cap and within 28.
                        int maxLives = GameScreen.cellFifth(13);
                        if (bothAirborne(this, GameScreen.player) && GameScreen.player.getLives() < maxLives && GameScreen.distanceBetween(this, GameScreen.player) <= 28) {
                            placeAndFlag(33, GameScreen.player.posX + ((Actor) GameScreen.player).offsetX, GameScreen.player.bounds[1] + ((Actor) GameScreen.player).dirY);
                            if (GameScreen.isPressed(1)) {
                                GameScreen.resetKeys();
                                GameScreen.player.addLives(1);
                                // This break leaves the inner switch, so granting a life falls
                                // through to deactivate() below.
                                break;
                            }
                        }
                        // Labelled breaks skip deactivate() and leave removal to the animation
                        // check at the end.
                        break dispatch;
                    case 2:
                        if (animation.isDone()) {
                            setAnimFrame(3, 1);
                            bonus2 += 2;
                        }
                        break dispatch;
                    case 3:
                        if (animation.isDone()) {
                            int spawnX = posX;
                            int spawnY = posY;
                            Actor source = this;
                            foundIndex = 0;
                            GameScreen.queueSound(17);
                            Actor marker = null;
                            if (foundIndex >= 0 && (marker = GameScreen.createMarker(spawnX, spawnY, 13, foundIndex)) != null) {
                                int tier = 0;
                                switch (foundIndex) {
                                    case 0:
                                        tier = GameScreen.cellThird(13);
                                        break;
                                }
                                int markerLevel = 0;
                                // Tiers 1 to 3 map to 110, 120 and 130; any other tier leaves
                                // markerLevel at 0 and the marker's attrs[3] untouched.
                                switch (tier) {
                                    case 1:
                                        markerLevel = 110;
                                        break;
                                    case 2:
                                        markerLevel = 120;
                                        break;
                                    case 3:
                                        markerLevel = 130;
                                        break;
                                }
                                // pendingValue is a static hand-off and is reset to 0 once it is
                                // written to the marker.
                                pendingValue = markerLevel;
                                if (markerLevel > 0) {
                                    marker.attrs[3] = pendingValue;
                                    pendingValue = 0;
                                }
                            }
                            if (source == null) {
                                source = GameScreen.player;
                            }
                            marker.setFlags(2048);
                            if (source.hasFlags(512)) marker.setFlags(512);
                            // Falls through to deactivate(), so the actor spawns one marker and is
                            // removed.
                            break;
                        }
                        break dispatch;
                    default:
                        break dispatch;
                }
                deactivate();
                break;
            default:
                break;
        }
        if (animation == null || animation.isDone()) deactivate();
    }

    public final void followCreature(Actor other) {
        if (other == null) return;
        setDestination(other.posX, other.posY);
    }

    private void setDestination(int x, int y) {
        int direction = getDirFromAngle(x - posX, y - posY);
        if (attrs[4] != direction) {
            attrs[4] = direction;
            // The state animation restarts only when the facing direction changes, not on every
            // update.
            setState(state);
        }
    }

    private boolean isVisibleToPlayer() {
        // Outside frozen or countdown states the actor always counts as visible.
        if (!GameScreen.isFrozen() && !GameScreen.isCountingDown()) return true;
        return matchesMask(posX, posY);
    }

    private boolean isReady() {
        if (attrs[6] == 0) return true;
        return false;
    }

    private boolean isWaiting() {
        if (attrs[6] == 2) return true;
        return false;
    }

    private boolean isCasterType() {
        // True for states 7 and 13, entered when health reaches zero, and their follow-ups 8 and
        // 14.
        if (state != 7 && state != 8 && state != 14 && state != 13) return false;
        return true;
    }

    public final boolean canBeAttacked() {
        if (hasCountdown()) return false;
        // State 0 is the setup state handled on the next update, so a fresh actor cannot be hit.
        if (isAlive() && !hasFlags(64) && !isCasterType() && state != 0) return true;
        return false;
    }

    public final void takeDamage(int amount, int damageType) {
        applyDamage(amount, damageType, true);
    }

    private void applyDamage(int amount, int damageType, boolean triggerEvent) {
        if (!canBeAttacked()) return;
        // Damage type 12 ignores the passed amount and uses the life bonus instead; a bonus of
        // zero or less means no damage.
        if (damageType == 12) {
            checkSpecialAnim();
            if ((amount = Player2.getLifeBonus()) <= 0) return;
        }
        attrs[1] = attrs[1] - amount;
        if (attrs[1] > 0) {
            // attrs[12] is a 32-update counter ticked down in update().
            attrs[12] = 32;
            boolean bossHit = true;
            // Types 17, 1 and 22 cause a hit reaction only 5% of the time; every other type,
            // including the -1 used for reflected damage, always does.
            if (damageType == 17 || damageType == 1 || damageType == 22)
                bossHit = GameScreen.randomInt(0, 100) < 5;
            if (state != 6 && isReady() && !isCasterType() && !hasFlags(0x20000000) && bossHit)
                setState(6);
        } else {
            GameScreen.performAction(this, triggerEvent);
            // Death states are entered only when attrs[6] is 0 or 2; type 1 leads to 13 then 14,
            // the rest to 7 then 8.
            if (isReady() || isWaiting()) {
                if (damageType == 1) setState(13);
                else setState(7);
            }
            if (canMoveUp(3)) GameScreen.queueSound(30);
        }
        // The phase is set even when the hit was fatal.
        if (damageType == 1) setPhase(3);
        else setPhase(0);
    }

    private void setState(int newState) {
        int dir = attrs[4];
        switch (newState) {
            case 1:
                startAnimation(0, -1, dir);
                break;
            case 2:
                startAnimation(5, -1, dir);
                break;
            case 3:
                startAnimation(15, 1, dir);
                break;
            case 4:
                startAnimation(0, -1, dir);
                break;
            case 6:
                startAnimation(10, 1, dir);
                break;
            case 7:
                startAnimation(25, 1, dir);
                resetAnimState();
                attrs[1] = 0;
                break;
            case 8:
                // attrs[18] counts down in states 8 and 14; the actor is deactivated on the 32nd
                // update.
                attrs[18] = 32;
                startAnimation(20, -1, dir);
                break;
            case 9:
                startAnimation(5, -1, dir);
                break;
            case 10:
                // State 10 starts no animation; it holds until flag 0x20000000 is cleared
                // elsewhere and then returns to previousState.
                attrs[14] = Player2.getScoreMultiplier();
                setFlags(0x20000000);
                clearVelocity();
                timer = 1;
                break;
            case 11:
                startAnimation(5, -1, dir);
                break;
            case 12:
                startAnimation(5, -1, dir);
                break;
            case 13:
                resetAnimState();
                attrs[1] = 0;
                break;
            case 14:
                attrs[18] = 32;
                break;
        }
        // previousState is written before state so state 10 can resume it; calling setState(state)
        // to refresh the animation therefore overwrites previousState with the current state.
        previousState = state;
        state = newState;
    }

    private void update() {
        boolean flag;
        // A running countdown suspends the whole update, including the counters below.
        if (tickCountdown()) return;
        flagChildHeld();
        target = GameScreen.findNearestTarget(this);
        refreshCounters();
        // These counters stop at zero instead of going negative.
        if (attrs[12] > 0) --attrs[12];
        if (attrs[13] > 0) --attrs[13];
        if (attrs[14] > 0) --attrs[14];
        if (attrs[15] > 0) --attrs[15];
        if (attrs[20] > 0) --attrs[20];
        if (attrs[14] > 0) {
            flag = true;
        } else {
            flag = false;
        }
        // resetAnimState runs on every update while attrs[14] is zero.
        if (!flag) resetAnimState();
        if (!isCasterType() && state != 0 && state != 11) {
            flag = true;
        } else {
            flag = false;
        }
        Position node;
        // A node with flagA 12 at attrs[11] pulls the actor into state 11 unless it is dying,
        // being set up or already there.
        if (flag && (node = getNode(attrs[11])) != null && node.flagA == 12) {
            chaseNode = node;
            if (chaseNode != null) chaseNode.resolveTarget();
            if (isReady()) setState(11);
        }
        switch (state) {
            case 0: {
                int level = GameScreen.nextRandom();
                if (age < 10000) {
                    level = GameScreen.clampLevel(level);
                    if (!GameScreen.canSpawn()) {
                        int score = lookupValue(this, level, 0);
                        attrs[1] = score;
                        attrs[2] = score;
                        if (age == 3471 && GameScreen.cursorRow2 == 8 && GameScreen.cursorCol2 == 10) {
                            attrs[1] = GameScreen.musicEnabled ? 8000 : 5000;
                            attrs[2] = GameScreen.musicEnabled ? 8000 : 5000;
                        }
                    }
                }
                attrs[3] = level;
                setState(1);
                // The script starts only once; attrs[10] becomes -1 so this check fails from then
                // on.
                if (attrs[10] > 0) {
                    effect = new ScriptRunner();
                    effect.start(ScriptRunner.indexOf(attrs[10]));
                    effect.wake();
                    attrs[10] = -1;
                    tickCountdown();
                }
                break;
            }
            case 1:
                if (isWaiting()) {
                    if (target != null) followCreature(target);
                }
                if (isVisibleToPlayer()) {
                    if (isReady()) setState(9);
                    break;
                }
                // About a 5% chance per update to start wandering while idle and out of view.
                if (GameScreen.randomInt(0, 100) < 5 && isReady()) setState(2);
                break;
            case 2:
                if (isVisibleToPlayer()) {
                    if (isReady()) setState(9);
                    break;
                }
                // Picks a new diagonal step of plus or minus 1536 on each axis whenever either
                // component is zero, for example after reaching the last goal.
                if (offsetX == 0 || dirY == 0) {
                    offsetX = (GameScreen.coinFlip() ? 1 : -1) * 1536;
                    dirY = (GameScreen.coinFlip() ? 1 : -1) * 1536;
                }
                setDestination(posX + offsetX, posY + dirY);
                if (reachedGoal()) {
                    offsetX = 0;
                    dirY = 0;
                }
                if (GameScreen.randomInt(0, 100) < 2 && isReady()) setState(1);
                break;
            case 3:
                updateBoxes(2);
                if (!GameScreen.isRectEmpty(extra) && GameScreen.distanceBetween(this, target) <= 28 && canCollide(this, target)) {
                    if (target.type == 39) GameScreen.queueSound(23);
                    attrs[15] = attrs[16];
                    int strength = lookupValue(this, attrs[3], 1);
                    strikeTarget(target, strength, 8, 0, 0, 4);
                    int reflected = Player2.absorbHit(strength);
                    // Only hits on the player can be reflected; if the reflection kills this
                    // actor, the move to state 4 is skipped.
                    if (target == GameScreen.player && reflected > 0) {
                        applyDamage(reflected, -1, true);
                        if (attrs[1] <= 0) break;
                    }
                }
                if (animation.isDone() && isReady()) setState(4);
                break;
            case 4:
                // Waits out the attack cooldown copied from attrs[16] before going idle.
                if (attrs[15] <= 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (flag && isReady()) setState(1);
                break;
            case 6:
                followCreature(target);
                if (animation.isDone()) setState(1);
                break;
            case 7:
            case 13:
                // attrs[19] is the per-update percent chance; attrs[9] is cleared after one
                // successful move, so the move happens once.
                if (attrs[9] >= 0 && GameScreen.randomInt(0, 100) < attrs[19]) {
                    // On difficulty 3 or 6 during a boss level the move is skipped and attrs[15]
                    // is set to -1 instead.
                    if (GameScreen.difficulty != 6 && GameScreen.difficulty != 3 || !GameScreen.isBossLevel()) {
                        if (tryMoveToward(attrs[9], true)) {
                            attrs[9] = -1;
                        }
                    } else {
                        attrs[15] = -1;
                    }
                }
                if (animation.isDone()) {
                    // State 7 leads to 8 and 13 to 14; the fallback of 1 is never reached from
                    // these two states.
                    int nextState = (state != 7) ? ((state != 13) ? 1 : 14) : 8;
                    setState(nextState);
                    GameScreen.removeSelection(this);
                    if (leader != null) leader.maybeSpawnMinion(this);
                    --bonus2;
                }
                break;
            case 8:
            case 14:
                if (--attrs[18] <= 0) {
                    onDeathFinished(this);
                    deactivate();
                }
                break;
            case 9:
                // With a projectile nearby and either no line of sight or no possible collision,
                // switches to waypoint following.
                if (hasNearbyProjectile() && (!hasLineOfSight(posX, posY, target.posX, target.posY) || !canCollide(this, target))) {
                    if (isReady()) setState(12);
                    break;
                }
                followCreature(target);
                steerToward(target.posX, target.posY, 1536, 1536);
                if (GameScreen.distanceBetween(target, this) <= 28 && canCollide(this, target) && isReady())
                    setState(3);
                break;
            case 10:
                if (!hasFlags(0x20000000)) {
                    setState(previousState);
                }
                break;
            case 11:
                if (chaseNode != null) {
                    setDestination(chaseNode.pixelX, chaseNode.pixelY);
                }
                if (tickTimer(1536, BaseCanvas.frameStep) == 1) {
                    if (isReady()) setState(1);
                    // Clearing attrs[11] keeps the node check above from pulling the actor
                    // straight back into state 11.
                    attrs[11] = -1;
                }
                break;
            case 12:
                // Back to a direct chase as soon as both are airborne and the target is in sight
                // again.
                if (bothAirborne(this, target) && hasLineOfSight(posX, posY, target.posX, target.posY)) {
                    attackData = null;
                    if (isReady()) setState(9);
                    break;
                }
                // Within 1536 position units of the current node, slotI 2 follows lastX links and
                // slotI 1 follows lastY links; any other kind drops the waypoint.
                if (attackData != null) {
                    int prevKind = attackData.slotI;
                    // Once the current waypoint is reached, follow its chain to the farthest node still in sight
                    nodeReached:
                    {
                        if (GameScreen.approxDistance(posX - attackData.pixelX, posY - attackData.pixelY) <= 1536) {
                            chainEnded:
                            {
                                if (attackData.slotI == 2) {
                                    attackData = getNode(attackData.lastX);
                                    Position candidate;
                                    // No lookahead from a node whose flagA is 6 or while flag
                                    // 32768 is set; the next node is taken as it is.
                                    if ((candidate = attackData) != null && candidate.flagA != 6 && !hasFlags(32768)) {
                                        // Looks ahead along the chain, adopting each node this
                                        // actor can see, and stops at the first node the target
                                        // can see; running off the end of the chain drops the
                                        // waypoint altogether.
                                        while (candidate != null) {
                                            if ((candidate = getNode(candidate.lastX)) == null)
                                                break chainEnded;
                                            if (target.hasLineOfSight(target.posX, target.posY, candidate.pixelX, candidate.pixelY))
                                                break;
                                            if (hasLineOfSight(posX, posY, candidate.pixelX, candidate.pixelY))
                                                attackData = candidate;
                                        }
                                    }
                                    break nodeReached;
                                }
                                if (attackData.slotI == 1) {
                                    attackData = getNode(attackData.lastY);
                                    Position candidate2;
                                    if ((candidate2 = attackData) != null && candidate2.flagA != 6 && !hasFlags(32768)) {
                                        while (candidate2 != null) {
                                            if ((candidate2 = getNode(candidate2.lastY)) == null)
                                                break chainEnded;
                                            if (target.hasLineOfSight(target.posX, target.posY, candidate2.pixelX, candidate2.pixelY))
                                                break;
                                            if (hasLineOfSight(posX, posY, candidate2.pixelX, candidate2.pixelY))
                                                attackData = candidate2;
                                        }
                                    }
                                    break nodeReached;
                                }
                            }
                            attackData = null;
                        }
                    }
                    if (attackData != null) {
                        // Keeps the original link kind so the chain is walked the same way even if
                        // the new node carries another slotI.
                        attackData.slotI = prevKind;
                        setDestination(attackData.pixelX, attackData.pixelY);
                        steerToward(attackData.pixelX, attackData.pixelY, 1536, 1536);
                    }
                    break;
                }
                // No waypoint left, so a fresh one is chosen.
                chooseTarget();
                break;
            default:
                break;
        }
        postUpdate();
    }

    private void updateScrollLock() {
        // Only one unit holds the scroll lock at a time; it is taken while the player stands
        // inside bounds and released, with the offsets cleared, when the player leaves.
        if (GameScreen.pointInRect(GameScreen.player.posX, ((Actor) GameScreen.player).posY, bounds) && (GameScreen.activeUnit == null || GameScreen.activeUnit == this)) {
            GameScreen.activeUnit = this;
            // Bits 1, 2, 4 and 8 of attrs[1] choose the left, top, right and bottom edges to lock;
            // an unset bit writes 0.
            if ((attrs[1] & 1) != 0) {
                GameScreen.rowOffsets[0] = bounds[0] >> 8;
            } else {
                GameScreen.rowOffsets[0] = 0;
            }

            if ((attrs[1] & 2) != 0) {
                GameScreen.rowOffsets[1] = bounds[1] >> 8;
            } else {
                GameScreen.rowOffsets[1] = 0;
            }

            if ((attrs[1] & 4) != 0) {
                GameScreen.rowOffsets[2] = (bounds[2] >> 8) - 176;
            } else {
                GameScreen.rowOffsets[2] = 0;
            }

            if ((attrs[1] & 8) != 0) {
                GameScreen.rowOffsets[3] = (bounds[3] >> 8) - 204 + 36;
            } else {
                GameScreen.rowOffsets[3] = 0;
            }
        } else if (GameScreen.activeUnit == this) {
            GameScreen.activeUnit = null;
            GameScreen.clearRect(GameScreen.rowOffsets);
        }
    }

    private void updateCameraClamp() {
        if (!isAlive()) {
            return;
        }
        // One actor at a time owns the overlay; attrs[0] from 0 to 3 picks which view limit to
        // set, and only while the player is past posX or posY on that side.
        if (GameScreen.rectsIntersect(bounds, GameScreen.hitBoxes) && (GameScreen.overlay == null || GameScreen.overlay == this)) {
            GameScreen.overlay = this;
            Player2.resetTables();
            if (attrs[0] == 0 && GameScreen.player.posX >= posX) {
                Player2.viewLimits[0] = posX >> 8;
                // Horizontal limits are clamped to bounds[7] through bounds[2], vertical ones to
                // bounds[9] through bounds[3].
                Player2.viewLimits[0] = GameScreen.clamp(Player2.viewLimits[0], GameScreen.bounds[7], GameScreen.bounds[2]);
            } else if (attrs[0] == 1 && GameScreen.player.posX <= posX) {
                Player2.viewLimits[2] = posX >> 8;
                Player2.viewLimits[2] = GameScreen.clamp(Player2.viewLimits[2], GameScreen.bounds[7], GameScreen.bounds[2]);
            } else if (attrs[0] == 2 && ((Actor) GameScreen.player).posY >= posY) {
                Player2.viewLimits[1] = posY >> 8;
                Player2.viewLimits[1] = GameScreen.clamp(Player2.viewLimits[1], GameScreen.bounds[9], GameScreen.bounds[3]);
            } else if (attrs[0] == 3 && ((Actor) GameScreen.player).posY <= posY) {
                Player2.viewLimits[3] = posY >> 8;
                Player2.viewLimits[3] = GameScreen.clamp(Player2.viewLimits[3], GameScreen.bounds[9], GameScreen.bounds[3]);
            }
        } else if (GameScreen.overlay == this) {
            Player2.resetStatic();
        }
    }

    private void checkLaunchPad() {
        Player2 player;
        // The pad reacts only while the player is in state 2, 3, 6 or 7.
        if ((player = GameScreen.player).state == 3 || player.state == 2 || player.state == 6 || player.state == 7) {
            if (bothAirborne(this, GameScreen.player) && GameScreen.pointInRect(player.posX, ((Actor) player).posY, bounds)) {
                player.setPaused(false);
                // attrs[6] counts updates spent on the pad and drops to 0 once the player leaves
                // it.
                ++attrs[6];
                // attrs[3] selects which held key mask must match, and fadeTicks must also be
                // above zero.
                if (GameScreen.fadeTicks > 0 && (attrs[3] == 0 && GameScreen.isHeld(8256) || attrs[3] == 1 && GameScreen.isHeld(4112) || attrs[3] == 2 && GameScreen.isHeld(1028) || attrs[3] == 3 && GameScreen.isHeld(2304)) && attrs[6] > 0) {
                    GameScreen.queueSound(22);
                    // Type 6 accepts directions 0 to 2 and enters state 25, type 7 accepts 3, 0
                    // and 1 and enters state 28, and type 8 accepts any direction and enters state
                    // 31.
                    if (attrs[0] == 6) {
                        if (attrs[3] == 2 || attrs[3] == 0 || attrs[3] == 1) {
                            if (attrs[3] == 2) {
                                player.setDirection(0);
                            } else if (attrs[3] == 0) {
                                player.setDirection(2);
                            } else if (attrs[3] == 1) {
                                player.setDirection(6);
                            }
                            player.bonus2 = 70;
                            player.setOffset(attrs[4], attrs[5]);
                            player.changeState(25);
                            return;
                        }
                    } else if (attrs[0] == 7) {
                        if (attrs[3] == 3 || attrs[3] == 0 || attrs[3] == 1) {
                            if (attrs[3] == 3) {
                                player.setDirection(4);
                            } else if (attrs[3] == 0) {
                                player.setDirection(2);
                            } else if (attrs[3] == 1) {
                                player.setDirection(6);
                            }
                            player.setOffset(attrs[4], attrs[5]);
                            player.changeState(28);
                            return;
                        }
                    } else if (attrs[0] == 8) {
                        if (attrs[3] == 2) {
                            player.setDirection(0);
                        } else if (attrs[3] == 3) {
                            player.setDirection(4);
                        } else if (attrs[3] == 0) {
                            player.setDirection(2);
                        } else if (attrs[3] == 1) {
                            player.setDirection(6);
                        }
                        player.changeState(31);
                        return;
                    }
                }
            } else {
                attrs[6] = 0;
            }
        }
    }

    private void updateLever() {
        // The lever works only while its current animation id equals attrs[1]; otherwise a
        // negative frame is clamped to the last frame.
        if ((attrs[1] == animation.getAnimId() ? 1 : 0) == 0) {
            if (animation.getFrame() < 0) {
                animation.setFrame(animation.getLength() - 1);
            }
            return;
        }
        flagChildHeld();
        updateBoxes(1);
        if (GameScreen.pointInRect(GameScreen.player.posX, ((Actor) GameScreen.player).posY, attackBox)) {
            GameScreen.player.setTarget(this, true);
            if (attackData == null) {
                attackData = getNode(attrs[8]);
            }
            // attrs[10] is hold progress in frame steps: a press starts it, holding adds to it,
            // and letting go drains it back to 0.
            if (attrs[10] == 0 && GameScreen.isPressed(16416)) {
                attrs[10] = attrs[10] + BaseCanvas.frameStep;
            }
            if (GameScreen.isHeld(16416) && attrs[10] > 0) {
                attrs[10] = attrs[10] + BaseCanvas.frameStep;
                if (placeAt(31, attackData.pixelX, attackData.pixelY)) {
                    flagChildActive();
                }
                // A positive attrs[11] overrides the 10000 hold threshold.
                int maxTime = 10000;
                if (attrs[11] > 0) {
                    maxTime = attrs[11];
                }
                if (attrs[10] >= maxTime) {
                    // Progress is pinned at 10000 once the lever fires.
                    attrs[10] = 10000;
                    animation.startPlayback(attrs[2], 1);
                    flagChildHeld();
                    GameScreen.player.setTarget(this, false);
                    GameScreen.resetKeys();
                    Actor linkedActor = GameScreen.searchSpriteById(attrs[7]);
                    // A living type 4 actor with positive age gets flag 0x10 set and flags 0x8 and
                    // 0x4 cleared; any other actor is moved instead.
                    if (linkedActor.type == 4 && linkedActor.age > 0 && linkedActor.isAlive()) {
                        linkedActor.flags |= 0x00000010;
                        linkedActor.flags &= ~0x00000008;
                        linkedActor.flags &= ~0x00000004;
                    } else {
                        tryMoveToward(attrs[7], false);
                    }
                    // attrs[9] equal to 1 makes this lever count toward statB.
                    if (attrs[9] == 1) {
                        ++GameScreen.statB;
                    }
                    GameScreen.queueSound(14);
                    return;
                }
            } else {
                attrs[10] = attrs[10] - BaseCanvas.frameStep;
                if (attrs[10] < 0) {
                    attrs[10] = 0;
                }
                if (placeAt(31, attackData.pixelX, attackData.pixelY)) {
                    flagChildActive();
                    if (linkedCreature != null) {
                        linkedCreature.setFlags(8192);
                        return;
                    }
                }
            }
        } else if (GameScreen.player.chaser == this) {
            attrs[10] = 0;
            GameScreen.player.setTarget(this, false);
        }
    }

    /**
     * Returning to state 0 makes the next update rerun the setup branch.
     */
    public final void resetState() {
        state = 0;
    }
}
