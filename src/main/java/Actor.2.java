class Actor {
    int state;         // 状态机状态
    int previousState;

    int type;

    int posX, posY;       // X, Y坐标
    int drawX, drawY;     // 绘制坐标
    private int timer;
    Animation animation; // 动画图形
    Animation model;

    int[] attackBox = new int[4]; // 检测范围

    int accelX, accelY;  // 速度
    int flags;        // 各种判断标志
    private int animFrame;
    ScriptRunner effect;
    Dialogue behavior;
    private Actor child;

    byte[] animBytes = new byte[13];

    int[] altBounds = new int[4];
    private static int unitCount = 0;    // units中的单位数量
    int bonus2;
    public static int countdown;
    int offsetX, dirY;
    private int hitTimer;
    private long accumulatedTime = 0L;

    private int cooldown2;
    private int lastAction = -1;
    
    static boolean debugOn;
    
    public static int phase = 0;
    public static boolean paused = false;
    
    int[] attrs;     // 属性
    
    public static Position[] entities = new Position[50];
    public static int nodeCount = 0; // entities数组中节点数量
    public Position activeFrame;
    public static final int[] dirOffsetsA = { 0, -1, -1, 2, -1, -1, -1, 3, 1, -1, 4, 4 };
    public static final int[] altSpriteIds = { 5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9 };
    int[] extra = new int[4];

    private static Actor[] units = new Actor[50];

    private static int[] scratch = new int[5];

    /**
     * Moves by the current velocity, then undoes the move on each axis that ran into a cell
     * handleKey rejects. With an empty attackBox it checks the neighbour cells of the centre;
     * otherwise it checks the box-edge cells. Returns true if any direction was blocked.
     */
    private boolean revertIfBlocked() {
        int origX = posX;
        int origY = posY;
        applyVelocity();
        updateCells();
        boolean blL, blR, blU, blD;

        if (GameScreen.isRectEmpty(attackBox)) {
            blL = offsetX < 0 && !handleKey(animBytes[10]);
            blR = offsetX > 0 && !handleKey(animBytes[11]);
            blU = dirY < 0 && !handleKey(animBytes[9]);
            blD = dirY > 0 && !handleKey(animBytes[12]);
        } else {
            blL = offsetX < 0 && !handleKey(animBytes[0]);
            blR = offsetX > 0 && !handleKey(animBytes[2]);
            blU = dirY < 0 && !handleKey(animBytes[1]);
            blD = dirY > 0 && !handleKey(animBytes[3]);
        }

        if (blL || blR) posX = origX;
        if (blU || blD) posY = origY;

        return blL || blR || blU || blD;
    }

    public final boolean isWithinStep(int step) {
        revertIfBlocked();
        boolean xOk = false, yOk = false;
        // Velocity is set against the sign of the offset, so the actor is pushed back toward zero.
        // The result is true only when both offsets are within one step.
        if (offsetX != 0) accelX = offsetX < 0 ? step : -step;
        if (BaseCanvas.abs(offsetX) <= BaseCanvas.abs(step)) {
            xOk = true;
        }
        if (dirY != 0) accelY = dirY < 0 ? step : -step;
        if (BaseCanvas.abs(dirY) <= BaseCanvas.abs(step)) {
            yOk = true;
        }
        if (xOk && yOk) return true;
        return false;
    }

    /**
     * Uses box corners when both boxes are set; otherwise it uses positions. Type 22 always uses
     * positions.
     */
    public final int angleTo(Actor other, int offX, int offY) {
        int sx, sy, ox, oy;
        updateBoxes(2);
        other.updateBoxes(0);
        boolean a = GameScreen.isRectEmpty(extra);
        boolean b = GameScreen.isRectEmpty(other.altBounds);
        if (a || b) {
            sx = posX;     sy = posY;
            ox = other.posX; oy = other.posY;
        } else {
            sx = extra[0]; sy = extra[1];
            ox = other.getBoxX(0);
            oy = other.getBoxY(0);
            if (type == 22) {
                sx = posX; sy = posY;
                ox = other.posX; oy = other.posY;
            }
        }
        return BaseCanvas.angle(ox - sx, oy - sy);
    }

    static int bonusFor(int band) {
        switch (band) {
        case 0:
            int score = Player2.scoreFor(GameScreen.player.slotLevel());
            // For example, a score of 200 with bonusPercent 50 becomes 300; the difficulty checks
            // below may then double it.
            if (Player2.hasBonusActive()) score = (100 + Player2.bonusPercent) * score / 100;
            if (GameScreen.difficulty == 0 &&
                (GameScreen.runStageStep() || GameScreen.isSlotOnRow() || GameScreen.isSlotOnRow()) ||
                GameScreen.difficulty == 1 &&
                (GameScreen.isTierOne() || GameScreen.isTierTwo())) {
                score <<= 1;
            }
            return score;
        case 4:
            return 100;
        default:
            return 0;
        }
    }

    /**
     * Null counts as gone. Types not listed, and types 4 and 7, are never gone.
     */
    static boolean isGone(Actor actor) {
        if (actor == null) {
            return true;
        } else if (actor.type == 22) {
            if (actor.attrs[1] <= 0) return true;
        } else if (actor.type == 1) {
            if (actor.attrs[2] <= 0) return true;
        } else if (actor.type == 4) {
            return false;
        } else if (actor.type == 19) {
            if (actor.getFrameIndex() == -1) return true;
            return false;
        } else if (actor.type == 39) {
            if (actor.attrs[6] <= 0) return true;
        } else {
            if (actor.type == 7) return false;
        }
        return false;
    }

    final void markRemoved() {
        flags |= 0x10000;
        GameScreen.hasMark = true;
        if (GameScreen.activeUnit != null && GameScreen.activeUnit == this) {
            GameScreen.activeUnit = null;
            GameScreen.clearRect(GameScreen.rowOffsets);
        }
        if (GameScreen.overlay != null && GameScreen.overlay == this) {
            Player2.resetStatic();
        }
        // Marks the whole child chain and drops the link, so a removed parent no longer holds its
        // child.
        if (child != null) {
            child.markRemoved();
            child = null;
        }
    }

    final void clearRefs() {
        if (GameScreen.overlay != null && GameScreen.overlay == this) {
            Player2.resetStatic();
        }
        if (GameScreen.activeUnit != null && GameScreen.activeUnit == this) {
            GameScreen.activeUnit = null;
            GameScreen.clearRect(GameScreen.rowOffsets);
        }
        animation = null;
        model = null;
        effect = null;
        // reset runs before the reference is dropped, so the dialogue state is cleared and not
        // just orphaned.
        if (behavior != null) {
            behavior.reset();
            behavior = null;
        }
    }

    private void setDirty(boolean set) {
        Layer layer = animation.getLayer();
        if (set) {
            layer.dirty |= 0x4000;
        } else {
            layer.dirty &= ~0x4000;
        }
    }

    private static boolean isSpecialType(int btype) {
        if (btype == 2 || btype == 13 || btype == 23) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flag 32 (0x20) is the one markSpecialRemoved sets, so a marked actor cannot act until
     * updateState clears it.
     */
    final boolean canAct() {
        if (!hasFlags(32)) return true;
        return false;
    }

    final boolean isLocked() {
        if (hasFlags(16)) return true;
        return false;
    }

    final void updateState() {
        if (canAct()) return;
        // Reads as type 1 or (type 22 and not paused).
        if (type == 1 || type == 22 && !paused) {
            if (phase < 2) {
                phase++;
            } else {
                // This actor still carries flag 32 here, so it is not counted among the active
                // units.
                int num = 0, i = 0;
                while ((i < unitCount)) {
                    Actor unit;
                    if ((unit = units[i]) != null && !isGone(unit))
                        if (unit.canAct()) num++;
                    i++;
                }
                if (num < 2) phase--;
            }
        }
        if (paused) {
            paused = false;
        }
        GameScreen.selectActor(this);
        clearFlags(32);
        clearFlags(16);
        clearFlags(64);
        if (type == 101) setFlags(4);
        if (type == 100 && attrs[0] == 6) {
            setFlags(4);
            // Restarts the countdown only if it has run out; a running countdown is kept.
            if (countdown <= 0) countdown = 90000;
        }
    }

    final void markSpecialRemoved() {
        flags |= 0x20;
        if (type == 100 && attrs[0] == 6) {
            // Undoes the flag 4 that updateState sets for this type.
            flags &= ~0x4;
        }
        if (GameScreen.activeUnit != null && GameScreen.activeUnit == this) {
            GameScreen.activeUnit = null;
            GameScreen.clearRect(GameScreen.rowOffsets);
        }
        if (GameScreen.overlay != null && GameScreen.overlay == this) {
            Player2.resetStatic();
        }
        if (type == 104) {
            GameScreen.player.partner = null;
        }
    }

    /**
     * Positions carry 8 fractional bits. World 2560 is 10 px before the origin offset; Y adds a
     * fixed 36-pixel shift.
     */
    static int toScreenX(int worldX) {
        return (worldX >> 8) - Animation.originX();
    }

    static int toScreenY(int worldY) {
        return (worldY >> 8) - Animation.originY() + 36;
    }

    final void computeDrawPos() {
        drawX = (posX >> 8) - Animation.originX();
        drawY = (posY >> 8) - Animation.originY() + 36;
        animFrame = hitTimer >> 8;
    }

    final void applyDrawPos() {
        // Addition binds tighter than the shift, so this is (drawX + originX) << 8, the inverse of
        // computeDrawPos except for the dropped fraction.
        posX = drawX + Animation.originX() << 8;
        posY = drawY - 36 + Animation.originY() << 8;
        hitTimer = animFrame << 8;
    }

    final int getBonus2() {
        return bonus2;
    }

    final int resolveBonus2() {
        // 95 makes type 0 actors read attrs[38]; any other value is returned as is.
        if (bonus2 != 95) return bonus2;
        if (type == 0) return attrs[38];
        return bonus2;
    }

    final void setBonus2(int value) {
        bonus2 = value;
    }

    final int updateCurrentCell() {
        // Cells are 14 pixels. For example, posX 7168 is 28 px, which is cell 2.
        int cellX = (posX >> 8) / 14;
        int cellY = (posY >> 8) / 14;
        animBytes[8] = (byte)GameScreen.getCellType(cellX, cellY);
        return animBytes[8];
    }

    /**
     * animBytes layout: 0 to 3 are the left, top, right and bottom box-edge cells; 4 to 7 are the
     * box corners; 8 is the centre cell; 9 to 12 are the cells above, left, right and below the
     * centre. Cell types are cast to byte.
     */
    public final void updateCells() {
        updateBoxes(1);
        int cellX = (posX >> 8) / 14;
        int cellY = (posY >> 8) / 14;
        int minY = (attackBox[1] >> 8) / 14;
        int maxY = (attackBox[3] >> 8) / 14;
        int minX = (attackBox[0] >> 8) / 14;
        int maxX = (attackBox[2] >> 8) / 14;
        animBytes[1] = (byte)GameScreen.getCellType(cellX, minY);
        animBytes[3] = (byte)GameScreen.getCellType(cellX, maxY);
        animBytes[0] = (byte)GameScreen.getCellType(minX, cellY);
        animBytes[2] = (byte)GameScreen.getCellType(maxX, cellY);
        animBytes[4] = (byte)GameScreen.getCellType(minX, minY);
        animBytes[5] = (byte)GameScreen.getCellType(maxX, minY);
        animBytes[6] = (byte)GameScreen.getCellType(minX, maxY);
        animBytes[7] = (byte)GameScreen.getCellType(maxX, maxY);
        animBytes[8] = (byte)GameScreen.getCellType(cellX, cellY);
        animBytes[10] = (byte)GameScreen.getCellType(cellX - 1, cellY);
        animBytes[11] = (byte)GameScreen.getCellType(cellX + 1, cellY);
        animBytes[9] = (byte)GameScreen.getCellType(cellX, cellY - 1);
        animBytes[12] = (byte)GameScreen.getCellType(cellX, cellY + 1);
    }

    /**
     * Reuses the animation while it stays on the same layer; otherwise a new one is made at the
     * draw position. The frame is set only while it is playing.
     */
    private Animation ensureAnim(Layer layer, Animation anim, int id, int frame) {
        if (anim == null || anim.getLayer() != layer) {
            anim = new Animation(layer, drawX, drawY);
        }
        if (anim.isPlaying()) {
            anim.setFrame(id, frame);
        }
        return anim;
    }

    private void refreshModel(int btype) {
        Layer layer = GameScreen.dynamicSprites[5];
        if (btype == 0) {
            int mod = GameScreen.randomInt(9, 12);
            model = ensureAnim(layer, model, mod, 1);
        }
    }

    private boolean attackNearest() {
        updateBoxes(0);
        for (int i = 0; i < GameScreen.frontCount; i++) {
            Actor other;
            if ((other = GameScreen.actors[i]) != null && other.state != 2)
                if (other.attrs[0] != 3)
                    if (GameScreen.actorOverlapsRect(other, altBounds)) {
                        // Base reward scaled by attrs[22] as a percentage. Each charge already
                        // used (attrs[32] minus attrs[31]) cuts it by 30% with truncation: 100
                        // becomes 70, then 49.
                        int bonus = bonusFor(other.attrs[0]) * other.attrs[22] / 100;
                        if (other.attrs[32] > 0) {
                            int t = other.attrs[32] - other.attrs[31];
                            for (int j = 0; j < t; j++)
                                bonus = bonus * 7 / 10;
                        }
                        strikeAt(this, bonus, other.attrs[3], other.attrs[4], other.attrs[0], other.attrs[23]);
                        // Spends one charge; state 2 actors are skipped by the loop above. Only
                        // the first overlapping actor is handled per call.
                        if (--other.attrs[31] <= 0) other.state = 2;
                        return true;
                    }
        }
        return false;
    }

    private void strike(Actor target, int damage, int aiMode, int attackX, int attackY, int unused) {
        dispatchHit(target, damage, aiMode, attackX, attackY, unused, -1, true);
    }

    private void strike(Actor target, int damage, int aiMode, int attackX, int attackY, int unused, boolean allowDodge) {
        dispatchHit(target, damage, aiMode, attackX, attackY, unused, -1, allowDodge);
    }

    private void strikeAt(Actor target, int param, int attackX, int attackY, int unused, int slotIdx) {
        dispatchHit(target, param, 0, attackX, attackY, unused, slotIdx, true);
    }

    /**
     * Routes a hit by the target's type. Type 0 always goes to GameScreen.player, whichever actor
     * was passed in.
     */
    private void dispatchHit(Actor target, int damage, int aiMode, int attackX, int attackY, int unused, int slotIdx, boolean allowDodge) {
        switch (target.type) {
        case 0:
            GameScreen.player.onHit(this, damage, aiMode);
            break;
        case 1:
            target.applyDamage(damage, aiMode, slotIdx, allowDodge);
            // Only aiMode 2 or 3 turns a surviving type 1 target toward the attacker.
            if (aiMode == 2 || aiMode == 3) {
                if (!isGone(target) && !target.isKindFour() && !target.isKindFiveActive())
                    target.faceTarget(this);
            }
            break;
        // Types 4 and 19 take no effect from any hit.
        case 4:
            if (aiMode == 2) break;
        case 19:
            break;
        case 22:
            target.applyDamage(damage, aiMode, allowDodge);
            break;
        case 39:
            target.applyHit(attackX, attackY, damage, aiMode, unused);
        }
    }

    private void hitArea(int damage, int aiMode, int targetMask) {
        hitArea(damage, aiMode, targetMask, true);
    }

    // 对与自身范围重叠的单位造成伤害
    private void hitArea(int damage, int aiMode, int targetMask, boolean allowDodge) {
        updateBoxes(0);
        if (!GameScreen.isRectEmpty(altBounds)) {
            int dealt = damage;
            if (hasBit(targetMask, 1) && (isOpponent(GameScreen.player, this) || aiMode == 2 || aiMode == 3)
                    && GameScreen.rectsOverlap(altBounds, GameScreen.player.attackBox)) {
                strike(GameScreen.player, damage, aiMode, GameScreen.player.posX - posX,
                        ((Actor) GameScreen.player).posY - posY, -1);
            }
            int count = GameScreen.targetCount;
            Actor[] list = GameScreen.targets;
            // aiMode 12 takes the whole scene list and skips the overlap test below, so every
            // hittable scene actor is struck.
            if (aiMode == 12) {
                count = GameScreen.sceneCount;
                list = GameScreen.sceneActors;
            }
            for (int i = 0; i < count; i++) {
                Actor target = list[i];
                if (isOpponent(target, this) || aiMode == 12 || aiMode == 2 || aiMode == 3) {
                    boolean hittable;
                    if (!isGone(target)) {
                        if (target.type != 0 && target.type != 19 && target.type != 1 && target.type != 22) {
                            if (target.type != 39) {
                                hittable = false;
                            } else {
                                hittable = target.canAct() && !target.hasFlags(64) && target.state == 0
                                        && target.isHittable() && (target.attrs[4] & 0x800) != 0;
                            }
                        } else {
                            hittable = true;
                        }
                    } else {
                        hittable = false;
                    }
                    if (hittable && (hasBit(targetMask, 1) || target.type != 0)
                            && (hasBit(targetMask, 4) || !isResistantType(target.type))) {
                        // Resistant types take a tenth of the damage from aiMode 1; they are
                        // reached at all only when hasBit(targetMask, 4) holds.
                        if (isResistantType(target.type) && aiMode == 1) {
                            dealt = damage / 10;
                        }
                        int[] box;
                        if (target.type == 39) {
                            target.updateBoxes(0);
                            box = target.altBounds;
                        } else {
                            target.updateBoxes(1);
                            box = target.attackBox;
                        }
                        if (aiMode == 12 || GameScreen.rectsOverlap(altBounds, box)) {
                            strike(target, dealt, aiMode, target.posX - posX, target.posY - posY, -1, allowDodge);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests whether a straight walk from (sx, sy) to (tx, ty) gets through. It samples points once
     * per 14-pixel cell and stops at the first point that cannot be entered. It also updates flags
     * 512 and 32768 and bonus2 from the tile under the start point, whatever the answer.
     */
    public final boolean stepToward(int sx, int sy, int tx, int ty) {
        boolean mode = hasFlags(512);
        int spd = bonus2;
        if ((spd = bonus2) > 20) {
            spd = 70 - spd;
        } else {
            spd = 20 - spd;
        }
        Actor o = this;
        Position p = null;
        int dx = tx - sx;
        int dy = ty - sy;
        // Sample count is the longer axis in 14-pixel cells plus one. For example, dx = 7168 (28
        // px) gives 2 cells, so 3 steps of 2389 units each; the +1 also keeps a zero-length walk
        // from dividing by zero.
        int steps = BaseCanvas.max((BaseCanvas.abs(dx) >> 8) / 14, (BaseCanvas.abs(dy) >> 8) / 14);
        steps++;
        int stepX = dx / steps;
        int stepY = dy / steps;
        int cx = sx, cy = sy, i = 0;
        while (true) {
            if (i >= steps) {
                p = new Position(tx, ty);
                break;
            }
            cx += stepX;
            cy += stepY;
            if (!o.isBlocked(cx, cy)) {
                p = new Position(cx, cy);
                break;
            } else {
                i++;
            }
        }
        Position np = p;
        Position entityTarget = null;
        entityTarget = new Position(tx, ty);
        int cell;
        if ((cell = GameScreen.getTileType(sx >> 8, sy >> 8)) == 12) {
            setFlags(512);
            bonus2 = 70 - spd;
        } else if (cell == 1) {
            clearFlags(512);
            bonus2 = 20 - spd;
        } else if (cell == 13) {
            setFlags(32768);
            if (mode) {
                setFlags(512);
                bonus2 = 70 - spd;
            } else {
                clearFlags(512);
                bonus2 = 20 - spd;
            }
        }
        p = np;
        // Compared in whole pixels, so the sub-pixel remainder lost in dx / steps does not matter.
        if (entityTarget.pixelX >> 8 == p.pixelX >> 8 && entityTarget.pixelY >> 8 == p.pixelY >> 8) {
            return true;
        }
        return false;
    }

    /**
     * Returns handleKey's answer unchanged. revertIfBlocked treats a false handleKey as a wall, so
     * true here means the point can be entered, despite the name. Every caller below moves only on
     * true.
     */
    private boolean isBlocked(int wx, int wy) {
        return handleKey(GameScreen.getTileType(wx >> 8, wy >> 8));
    }

    /**
     * Moves one step toward the target, sliding around obstacles. Returns true at the target,
     * within threshold, or when a detour ends. activeFrame doubles as detour memory here and as
     * the path node in stepPath, so using both on one actor mixes them.
     */
    private boolean slideToward(int tx, int ty, int speed, int threshold) {
        int ang;
        if (posX == tx && posY == ty) return true;
        int dx = tx - posX, dy = ty - posY;
        ang = BaseCanvas.angle(dx, dy);
        offsetX = speed * BaseCanvas.cos(ang) >> 8;
        dirY = speed * BaseCanvas.sin(ang) >> 8;
        if (GameScreen.approxDistance(dx, dy) <= threshold) {
            offsetX = 0;
            dirY = 0;
            return true;
        }
        boolean result = true;
        int oi = 1, oj = 1;
        boolean f1 = false;
        if (isBlocked(posX + offsetX, posY + dirY)) {
            posX += offsetX;
            posY += dirY;
            activeFrame = null;
        } else if (dirY != 0 && speed <= BaseCanvas.abs(posY - ty)
                && (activeFrame == null || activeFrame.slotI != 0 && activeFrame.slotI != 1)) {
            // Both axes still have at least a step to go. Try pure horizontal, then pure vertical,
            // then the two diagonals with one component mirrored; if none is open, give up for
            // this call.
            if (offsetX != 0 && speed <= BaseCanvas.abs(posX - tx)
                    && (activeFrame == null || activeFrame.slotI != 2 && activeFrame.slotI != 3)) {
                if (isBlocked(posX + offsetX * speed / BaseCanvas.abs(offsetX), posY)) {
                    posX += offsetX * speed / BaseCanvas.abs(offsetX);
                } else if (isBlocked(posX, posY + dirY * speed / BaseCanvas.abs(dirY))) {
                    posY += dirY * speed / BaseCanvas.abs(dirY);
                } else if (isBlocked(posX + offsetX, posY - dirY)) {
                    posX += offsetX;
                    posY -= dirY;
                } else if (isBlocked(posX - offsetX, posY + dirY)) {
                    posX -= offsetX;
                    posY += dirY;
                } else {
                    result = false;
                }
            } else {
                // Only vertical progress counts here. slotI 2 or 3 remembers a sideways detour
                // (right or left), so later calls keep sliding the same way until the vertical
                // step opens.
                if (isBlocked(posX, posY + dirY * speed / BaseCanvas.abs(dirY))) {
                    posY += dirY * speed / BaseCanvas.abs(dirY);
                    activeFrame = null;
                    return true;
                }
                if (activeFrame == null) {
                    // 先向左再向右横向寻找可纵向通过的位置
                    int cx = posX, i = 0;
                    // Each scan is capped at 20 steps of speed. The left scan stops early at a
                    // point that cannot be entered; if it finds no gap, oi stays 1 and the right
                    // scan runs, continuing from where cx stopped rather than from posX.
                    while (true) {
                        i++;
                        cx -= speed;
                        if (!isBlocked(cx, posY)) {
                            break;
                        } else if (isBlocked(cx, posY + dirY * speed / BaseCanvas.abs(dirY))) {
                            f1 = true;
                            oi = 0;
                            oj = -1;
                            break;
                        } else if (i >= 20) {
                            oi = 1;
                            break;
                        }
                    }
                    i = 0;
                    while (oi != 0) {
                        i++;
                        cx += speed;
                        if (!isBlocked(cx, posY)) {
                            oi = 0;
                            break;
                        } else if (isBlocked(cx, posY + dirY * speed / BaseCanvas.abs(dirY))) {
                            oi = 1;
                            oj = 1;
                            break;
                        } else if (i >= 20) {
                            oi = 0;
                            break;
                        }
                    }
                    if (f1 || oi != 0) {
                        activeFrame = new Position();
                        if (oj == 1) {
                            activeFrame.slotI = 2;
                        } else if (oj == -1) {
                            activeFrame.slotI = 3;
                        }
                        posX += oj * speed;
                    } else {
                        result = false;
                    }
                } else if (activeFrame.slotI == 2) {
                    posX += speed;
                } else if (activeFrame.slotI == 3) {
                    posX -= speed;
                } else {
                    activeFrame = null;
                    return true;
                }
            }
        } else {
            // Horizontal counterpart. offsetX * speed / |offsetX| is a full speed step in the sign
            // of offsetX. slotI 0 and 1 record a detour down or up.
            if (isBlocked(posX + offsetX * speed / BaseCanvas.abs(offsetX), posY)) {
                posX += offsetX * speed / BaseCanvas.abs(offsetX);
                activeFrame = null;
                return true;
            }
            if (activeFrame == null) {
                // 先向上再向下纵向寻找可横向通过的位置
                int cj = posY, i = 0;
                while (true) {
                    i++;
                    cj -= speed;
                    if (!isBlocked(posX, cj)) {
                        break;
                    } else if (isBlocked(posX + offsetX * speed / BaseCanvas.abs(offsetX), cj)) {
                        f1 = true;
                        oi = 0;
                        oj = -1;
                        break;
                    } else if (i >= 20) {
                        oi = 1;
                        break;
                    }
                }
                i = 0;
                while (oi != 0) {
                    i++;
                    cj += speed;
                    if (!isBlocked(posX, cj)) {
                        oi = 0;
                        break;
                    } else if (isBlocked(posX + offsetX * speed / BaseCanvas.abs(offsetX), cj)) {
                        oi = 1;
                        oj = 1;
                        break;
                    } else if (i >= 20) {
                        oi = 0;
                        break;
                    }
                }
                if (f1 || oi != 0) {
                    activeFrame = new Position();
                    if (oj == 1) {
                        activeFrame.slotI = 0;
                    } else if (oj == -1) {
                        activeFrame.slotI = 1;
                    }
                    posY += oj * speed;
                } else {
                    result = false;
                }
            } else if (activeFrame.slotI == 0) {
                posY += speed;
            } else if (activeFrame.slotI == 1) {
                posY -= speed;
            } else {
                activeFrame = null;
                return true;
            }
        }
        // Only this exit clears offsetX and dirY; the early returns inside the detour branches
        // leave them set.
        offsetX = 0;
        dirY = 0;
        return result;
    }

    /**
     * Points each linked entity's lastY back at the entity that names it through lastX.
     */
    public static void refreshLinks() {
        for (int i = 0; i < nodeCount; i++) {
            Position far;
            if (entities[i] == null || entities[i].lastX < 0) continue;
            if ((far = findEntityById(entities[i].lastX)) == null) continue;
            far.lastY = entities[i].flagB;
        }
    }

    /**
     * Linear search; returns the first match, and null for negative ids or when nothing matches.
     */
    public static Position findEntityById(int id) {
        if (id < 0) return null;
        for (int i = 0; i < nodeCount; i++) {
            if (entities[i] == null || entities[i].flagB != id) continue;
            return entities[i];
        }
        return null;
    }

    public static int indexOfEntity(int id) {
        if (id < 0) return -1;
        for (int i = 0; i < nodeCount; i++) {
            if (entities[i] == null || entities[i].flagB != id) continue;
            return i;
        }
        return -1;
    }

    /**
     * Return codes: 1 means no node or the chain ended, 2 means at the node but its resolved count
     * is still positive, 3 means still moving, 4 means it advanced to the node whose flagB equals
     * lastX.
     */
    public final int stepPath(int speed, int walkFrame) {
        if (activeFrame == null) {
            return 1;
        }
        int tx = activeFrame.pixelX;
        int ty = activeFrame.pixelY;
        if (approachTarget(this, tx, ty, speed)) {
            activeFrame.resolved -= walkFrame;
            if (activeFrame.resolved <= 0) {
                activeFrame = Actor.findEntityById(activeFrame
                        .lastX);
                if (activeFrame == null) {
                    return 1;
                }
                activeFrame.resolveTarget();
                return 4;
            }
            return 2;
        }
        return 3;
    }

    /**
     * Snaps onto the target when the remaining distance on the dominant axis is within one step,
     * so the actor never overshoots and jitters. The offsets are always cleared before returning.
     */
    private static boolean approachTarget(Actor u, int tx, int ty, int mv) {
        if (u.posX == tx && u.posY == ty) return true;
        int ang = BaseCanvas.angle(tx - u.posX, ty - u.posY);
        u.offsetX = mv * BaseCanvas.cos(ang) >> 8;
        u.dirY = mv * BaseCanvas.sin(ang) >> 8;
        if (BaseCanvas.abs(u.offsetX) > BaseCanvas.abs(u.dirY)) {
            if (BaseCanvas.abs(u.posX - tx) <= BaseCanvas.abs(u.offsetX)) {
                u.posX = tx;
                u.posY = ty;
                u.offsetX = 0;
                u.dirY = 0;
                return true;
            }
        } else if (BaseCanvas.abs(u.posY - ty) <= BaseCanvas.abs(u.dirY)) {
            u.posX = tx;
            u.posY = ty;
            u.offsetX = 0;
            u.dirY = 0;
            return true;
        }
        u.posX += u.offsetX;
        u.posY += u.dirY;
        u.offsetX = 0;
        u.dirY = 0;
        return false;
    }
}
