import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements TableSource {
    static Player player;
    static Actor selectedSlot;
    static Actor overlay;
    static Actor secondaryActor;
    public static int state;
    private static int anchorIndex;
    public static Layer[] tileImages;
    private static long fpsTime;
    private static int nextScreen;
    private static int lastCursorY = -1;
    private static int lastFocused = -1;
    private static int[] sortIndex;
    private static int digitCount;
    private static short[][][] cellData;
    private static char[] charTable;
    private static byte[] byteTable;
    private static Image backdrop;
    private static String labelOk;
    private static String statusText;
    private static int menuReady;
    private static byte[] cellState;
    private static byte[] byteBuffer;
    private static Animation animator;
    public static int[] bounds;
    private static int loadTimeout;
    public static int hitX;
    private static int dirX;
    private static int dirY;
    private static int anchorX;
    private static int anchorY;
    public static int offsetX;
    public static int highScore;
    public static int lowCount;
    public static int hitY;
    private static int speed;
    public static int viewX;
    public static int viewY;
    private static int idleCount;
    public static int[] hitBoxes;
    private static int[] hitBoxesLarge;
    private static int[] hitBoxesWide;
    private static int[] frameTable;
    public static int[] rowOffsets;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static boolean canSpawn;
    public static int frontCount;
    public static Actor[] actors;
    private static boolean initialized;
    public static final int[] actionCodes;
    public static int actorCount;
    public static Actor[] sortedActors;
    public static int enemyCount2;
    public static Actor[] enemies;
    public static int backCount;
    public static Actor[] backSprites;
    static boolean needsRedraw3;
    public static boolean hasMark;
    private static boolean godMode;
    public static int frameDelay;
    public static ScriptRunner currentDialog;
    private static Actor[] pool;
    private static int poolCount;
    private static int[] coordsY;
    static int messageFrames;

    public static void updateCamera() {
        if (canSpawn) return;
        switch (hitX) {
            case 0: {
                offsetX = -88;
                highScore = -102;
                int newOffsetX = getPlayerX() + offsetX;
                int newOffsetY = getPlayerY() + highScore;
                idleCount = 0;
                setOrigin(newOffsetX, newOffsetY);
                setPhase(1);
                clearRect(rowOffsets);
                break;
            }
            case 1: {
                idleCount = 0;
                if (loadTimeout == 5) {
                    setAnchorFor(player.facingDirection());
                    if (rectContains(player.hitBox, hitBoxes)) loadTimeout = 0;
                } else {
                    setAnchorFor(player.facingDirection());
                    int dx;
                    if (player.action == 6 || player.action == 2 || player.action == 38 || player.inSlowCameraState()) {
                        dx = player.facingDirection();
                    } else {
                        dx = player.moveDirection();
                    }
                    boolean aiming;
                    if (player.action != 5 && player.action != 61 && player.action != 3 && player.action != 7
                            && !player.inAimState()) {
                        if (player.action != 2 && player.action != 38 && !player.inSlowCameraState()
                                && player.action != 6) {}
                        aiming = false;
                    } else {
                        aiming = true;
                    }
                    if (aiming) {
                        dx = player.aimDirection();
                    }
                    // A direction of -1 means no input. After more than 54 idle frames with no
                    // target, the camera switches to the slow anchor drift of mode 2.
                    if (dx == -1) {
                        idleCount++;
                        if (player.target != null) idleCount = 0;
                        if (idleCount > 54) {
                            loadTimeout = 2;
                        } else if (loadTimeout != 0) {
                            loadTimeout = 3;
                        }
                        dirX = 0;
                        dirY = 0;
                    } else {
                        idleCount = 0;
                        int newDirX = 0;
                        int newDirY = 0;
                        // Directions 0..7 run clockwise from up. 1..3 lean right, 5..7 lean left,
                        // 3..5 lean down and 7, 0, 1 lean up, so diagonals set both axes.
                        if (dx >= 1 && dx <= 3) {
                            newDirX = 1;
                        } else if (dx >= 5 && dx <= 7) {
                            newDirX = -1;
                        }
                        if (dx >= 3 && dx <= 5) {
                            newDirY = 1;
                        } else if (dx <= 1 || dx >= 7) {
                            newDirY = -1;
                        }
                        // Look-ahead mode 1 is entered only when the direction matches last
                        // frame's, so a change of direction costs one frame before the camera
                        // starts leading.
                        if (dirX == newDirX) {
                            loadTimeout = 1;
                        } else {
                            dirX = newDirX;
                        }
                        if (dirY == newDirY) {
                            loadTimeout = 1;
                        } else {
                            dirY = newDirY;
                        }
                    }
                }
                int prevOffsetX = getPlayerX();
                int prevOffsetY = getPlayerY();
                // Camera modes: 0 centres on the player at speed 4, 1 looks ahead in the movement
                // direction, 2 drifts slowly to the facing anchor, 3 recentres quickly, 4 frames
                // the midpoint between player and target, and 5 moves to the anchor at a
                // distance-scaled speed.
                switch (loadTimeout) {
                    case 0:
                        lowCount = prevOffsetX - 88;
                        hitY = prevOffsetY - 102;
                        speed = 4;
                        break;
                    case 1:
                        if (dirX != 0) {
                            // The look-ahead leads 35 px horizontally and 31 px vertically past
                            // the centred view. The vertical base is 104 rather than 102, so the
                            // leading view also sits 2 px higher.
                            lowCount = prevOffsetX - 88 + dirX * 35;
                        } else {
                            lowCount = prevOffsetX + offsetX;
                        }
                        if (dirY != 0) {
                            hitY = prevOffsetY - 104 + dirY * 31;
                        } else {
                            hitY = prevOffsetY + highScore;
                        }
                        if ((player.action == 7 || player.action == 6)
                                && player.target != null) {
                            player.target.updateBox(3);
                            // The view box and the target box are merged in 8.8 fixed point. The
                            // view edge on the facing side is then placed 14 px outside the merged
                            // box, so the target stays in frame.
                            int[] lockOnBounds = new int[4];
                            lockOnBounds[0] = BaseCanvas.toFixed(lowCount);
                            lockOnBounds[1] = BaseCanvas.toFixed(hitY);
                            lockOnBounds[2] = BaseCanvas.toFixed(lowCount + 176);
                            lockOnBounds[3] = BaseCanvas.toFixed(hitY + 204);
                            int[] targetBox = player.target.hitBox;
                            lockOnBounds[0] = BaseCanvas.min(lockOnBounds[0], targetBox[0]);
                            lockOnBounds[1] = BaseCanvas.min(lockOnBounds[1], targetBox[1]);
                            lockOnBounds[2] = BaseCanvas.max(lockOnBounds[2], targetBox[2]);
                            lockOnBounds[3] = BaseCanvas.max(lockOnBounds[3], targetBox[3]);
                            if (((Actor) player).facingX != 0) {
                                if (((Actor) player).facingX > 0) {
                                    lowCount = BaseCanvas.toPixels(lockOnBounds[0]) - 14;
                                } else {
                                    lowCount =
                                            BaseCanvas.toPixels(lockOnBounds[2]) + 14 - 176;
                                }
                            }
                            if (((Actor) player).facingY != 0) {
                                if (((Actor) player).facingY > 0) {
                                    hitY = BaseCanvas.toPixels(lockOnBounds[1]) - 14;
                                } else {
                                    hitY =
                                            BaseCanvas.toPixels(lockOnBounds[3]) + 14 - 204;
                                }
                            }
                        }
                        if (player.action == 6 || player.action == 2
                                || player.action == 38
                                || player.inSlowCameraState()) {
                            speed = 2;
                        } else if (player.action == 5) {
                            speed = 8;
                        } else {
                            // The chase speed grows with the player's own speed. It is 7 px per
                            // frame plus the player's speed converted to whole pixels.
                            speed = 7 + BaseCanvas.toPixels(player.currentSpeed());
                        }
                        break;
                    case 2:
                        lowCount = anchorX;
                        hitY = anchorY;
                        speed = 1;
                        break;
                    case 3:
                        lowCount = prevOffsetX + offsetX;
                        hitY = prevOffsetY + highScore;
                        speed = 8;
                        break;
                    case 4:
                        if (player.target != null) {
                            lowCount = (prevOffsetX + (player.target.x >> 8)) / 2 - 88;
                            hitY = (prevOffsetY + (((Actor) player.target).y >> 8)) / 2 - 102;
                            speed = 2;
                        }
                        break;
                    case 5:
                        lowCount = anchorX;
                        hitY = anchorY;
                        // The speed scales with the remaining distance, so the camera reaches the
                        // anchor in about the same number of frames however far away it is.
                        speed = approxDistance(viewX - lowCount, viewY - hitY) / 8;
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (hasResourceFlags()) {
            clipLeft = bounds[7];
            clipTop = bounds[9];
            clipRight = bounds[8];
            clipBottom = bounds[10];
            if (hitX != 2) {
                if (rowOffsets[0] != 0) {
                    clipLeft = clamp(rowOffsets[0],
                            bounds[7], bounds[8]);
                }
                if (rowOffsets[1] != 0) {
                    clipTop = clamp(rowOffsets[1],
                            bounds[9], bounds[10]);
                }
                if (rowOffsets[2] != 0) {
                    clipRight = clamp(rowOffsets[2],
                            bounds[7], bounds[8]);
                }
                if (rowOffsets[3] != 0) {
                    clipBottom = clamp(rowOffsets[3],
                            bounds[9], bounds[10]);
                }
            }
            // The target is clamped into the level clip range. Non-zero rowOffsets entries narrow
            // that range, but only when hitX is not 2.
            lowCount = clamp(lowCount, clipLeft, clipRight);
            hitY = clamp(hitY, clipTop, clipBottom);
            int clampedX = lowCount;
            int clampedY = hitY;
            if (hitX == 1) {
                if (loadTimeout == 1) {
                    // While leading, the camera never moves back against the direction of travel,
                    // even when clamping pulled the target behind the current view.
                    if (dirX > 0 && viewX > clampedX
                            || dirX < 0 && viewX < clampedX) {
                        clampedX = viewX;
                    }
                    if (dirY > 0 && viewY > clampedY
                            || dirY < 0 && viewY < clampedY) {
                        clampedY = viewY;
                    }
                }
                int targetDx = clampedX - viewX;
                int targetDy = clampedY - viewY;
                int absDx = BaseCanvas.abs(viewX - clampedX);
                int absDy = BaseCanvas.abs(viewY - clampedY);
                // Scale the step on the shorter axis so the camera moves in a straight line.
                int maxStepX;
                int maxStepY;
                if (absDx != 0 && absDy != 0) {
                    if (absDx >= absDy) {
                        // Example: with absDx 40, absDy 10 and speed 8, maxStepX is 8 and maxStepY
                        // is 8*10/40 = 2.
                        maxStepX = speed;
                        maxStepY = speed * absDy / absDx;
                    } else {
                        maxStepY = speed;
                        maxStepX = speed * absDx / absDy;
                    }
                } else {
                    maxStepX = speed;
                    maxStepY = speed;
                }
                // Only hitX 12 passes true, which skips the halving in clampStep and moves the
                // full capped distance each frame.
                if (hitX != 12) {
                    viewX += clampStep(targetDx, maxStepX, false);
                    viewY += clampStep(targetDy, maxStepY, false);
                } else {
                    viewX += clampStep(targetDx, maxStepX, true);
                    viewY += clampStep(targetDy, maxStepY, true);
                }
                // The offsets are re-derived from the actual view, so mode 3 and the no-direction
                // look-ahead keep the current framing relative to the player.
                offsetX = viewX - getPlayerX();
                highScore = viewY - getPlayerY();
            }
            Animation.setCamera(viewX, viewY);
        }
        // Screen rectangle and its enlarged variants, in 8.8 fixed point.
        hitBoxes[1] = viewY << 8;
        hitBoxes[0] = viewX << 8;
        hitBoxes[3] = viewY + 204 << 8;
        hitBoxes[2] = viewX + 176 << 8;
        hitBoxesLarge[1] = viewY - 14 << 8;
        hitBoxesLarge[0] = viewX - 14 << 8;
        hitBoxesLarge[3] = viewY + 204 + 28 << 8;
        hitBoxesLarge[2] = viewX + 176 + 28 << 8;
        hitBoxesWide[1] = viewY - 40 << 8;
        hitBoxesWide[0] = viewX - 35 << 8;
        hitBoxesWide[3] = viewY + 204 + 40 << 8;
        hitBoxesWide[2] = viewX + 176 + 35 << 8;
        frameTable[1] = viewY - 204 << 8;
        frameTable[0] = viewX - 176 << 8;
        frameTable[3] = viewY + 204 + 204 << 8;
        frameTable[2] = viewX + 176 + 176 << 8;
    }

    /**
     * Actor coordinates are in 8.8 fixed point. The shift drops the fraction to give whole pixels.
     */
    private static int getPlayerX() {
        return player.x >> 8;
    }

    private static int getPlayerY() {
        return (((Actor) player).y) >> 8;
    }

    /**
     * The anchor offsets shift the player off centre. With direction 0 the view top is 119 px
     * above the player instead of 102, which shows more of the area above.
     */
    private static void setAnchorFor(int anchor) {
        int px = getPlayerX();
        int py = getPlayerY();
        switch (anchor) {
            case 0:
                anchorX = px - 88;
                anchorY = py - 119;
                break;
            case 1:
                anchorX = px - 77;
                anchorY = py - 119;
                break;
            case 2:
                anchorX = px - 77;
                anchorY = py - 102;
                break;
            case 3:
                anchorX = px - 77;
                anchorY = py - 98;
                break;
            case 4:
                anchorX = px - 88;
                anchorY = py - 98;
                break;
            case 5:
                anchorX = px - 91;
                anchorY = py - 98;
                break;
            case 6:
                anchorX = px - 91;
                anchorY = py - 102;
                break;
            case 7:
                anchorX = px - 91;
                anchorY = py - 119;
                break;
        }
    }

    /**
     * When half is false the distance is halved first, which gives an easing approach, and the
     * result is then capped to plus or minus limit. Example: value 30, limit 7 gives 15, then 7;
     * value -4 gives -2.
     */
    private static int clampStep(int value, int limit, boolean half) {
        if (!half) value /= 2;
        if (value > limit) value = limit;
        else if (value < -limit) value = -limit;
        return value;
    }

    /**
     * Positions and velocities are in 8.8 fixed point and are stored in spawnData as whole pixels.
     * The sound is skipped only on the very first call.
     */
    public static Actor spawnSprite(int kind, int baseX, int startX, int startY, int slot, int originX, int originY, boolean flip, int extraA, int flagsIn, Actor target) {
        if (initialized) {
            switch (kind) {
                case 0: queueSound(38); break;
                case 1:
                case 2:
                case 3: queueSound(36); break;
            }
        }
        initialized = true;
        int jitteredX = baseX;
        if (kind == 0 && player.isPoweredUp()) {
            int jitterRange;
            if (player.target != null) {
                if (selectedSlot.getAnimationId() != 4) {
                    jitterRange = 4;
                } else if (selectedSlot.getFrame() >= selectedSlot.getFrameCount() - 1) {
                    jitterRange = 4;
                } else {
                    jitterRange = 2;
                }
            } else {
                jitterRange = 2;
            }
            // randomRange's upper bound is exclusive here, so the spread is symmetric. Example:
            // range 4 picks from -4 to 4.
            jitteredX = baseX + BaseCanvas.randomRange(-jitterRange, jitterRange + 1);
        }
        int speedScale;
        if (kind == 1 || kind == 2 || kind == 3) {
            speedScale = 15;
        } else if (kind == 0 && player.isPoweredUp()) {
            speedScale = 56;
        } else {
            speedScale = 45;
        }
        int cosBase = BaseCanvas.cos(jitteredX);
        int sinBase = BaseCanvas.sin(jitteredX);
        int startWorldX = speedScale * cosBase;
        int startWorldY = speedScale * sinBase;
        int endX = startWorldX;
        int endY = startWorldY;
        if (target != null) {
            int angle = BaseCanvas.angleOf(target.x - originX, target.y
                            - originY);
            int cos = BaseCanvas.cos(angle);
            int sin = BaseCanvas.sin(angle);
            endX = speedScale * cos;
            endY = speedScale * sin;
        }
        // Lifespans are in 8.8 fixed point. 10240 to 12800 is 40 to 50, and 7680 is 30. The short
        // lifespan is used 80% of the time when the relevant range value is 5120.
        int lifespan = BaseCanvas.randomRange(10240, 12800);
        if (kind == 0) {
            if (player.target != null && player.target.rangeValue == 5120) {
                if (BaseCanvas.randomRange(0, 101) < 80) {
                    lifespan = 7680;
                } else {
                    lifespan = BaseCanvas.randomRange(10240, 12801);
                }
            }
        } else if (kind == 4 && player.rangeValue == 5120) {
            if (BaseCanvas.randomRange(0, 101) < 80) {
                lifespan = 7680;
            } else {
                lifespan = BaseCanvas.randomRange(10240, 12801);
            }
        }
        short[] spawnData = new short[10];
        spawnData[0] = (short) kind;
        spawnData[1] = -1;
        spawnData[2] = (short) (startX >> 8);
        spawnData[3] = (short) (startY >> 8);
        spawnData[4] = (short) (startWorldX >> 8);
        spawnData[5] = (short) (startWorldY >> 8);
        spawnData[6] = (short) lifespan;
        spawnData[7] = (short) (slot + 1);
        spawnData[8] = (short) baseX;
        spawnData[9] = 100;
        Actor sprite = Actor.create(2, spawnData);
        sprite.addFlags(4096);
        int taskIdMask = flagsIn;
        // Only the bits in 0x610 of flagsIn are copied onto the sprite.
        sprite.flags |= taskIdMask & 0x610;
        if (sprite != null) {
            sprite.params[8] = originX;
            sprite.params[9] = originY;
            sprite.params[10] = originX;
            sprite.params[11] = originY;
            sprite.params[12] = endX;
            sprite.params[13] = endY;
            // Param 14 holds the vertical distance from the origin, which requires the sprite's y
            // to be set by Actor.create before this line.
            sprite.params[14] = sprite.y - originY;
            sprite.params[20] = 9;
            sprite.applyParams();
            if (kind == 1 || kind == 2 || kind == 3) {
                sprite.animation = new Animation(tileImages[12],
                        sprite.width, sprite.height);
                sprite.animation.play(1, -1);
            }
        }
        if (kind == 0 && player.isPoweredUp()) {
            int spriteNameIndex = validateIndex(player.getWeaponIndex());
            sprite.params[31] = baseValue(spriteNameIndex,
                    cellValue(spriteNameIndex, 3), 8);
            sprite.params[32] = sprite.params[31];
        }
        sprite.params[23] = player.ownerId;
        return sprite;
    }

    public static Actor createMarker(int x, int y, int w, int h) {
        short[] markerData = new short[6];
        markerData[0] = 7;
        markerData[1] = -1;
        markerData[2] = (short) (x >> 8);
        markerData[3] = (short) (y >> 8);
        markerData[4] = (short) w;
        markerData[5] = (short) h;
        return Actor.create(7, markerData);
    }

    public static void spawnEffect(int x, int y) {
        Actor marker = createMarker(x, y, 5, 13);
        marker.setDepth(player.getDepth() - 1);
        if (marker.getGroundType() == 12) {
            marker.addFlags(512);
            marker.setDepth(70);
        }
        queueSound(40);
    }

    /**
     * The search matches the action code 15 and returns the first matching index, or -1 if none
     * matches.
     */
    public static int indexOfSpawn(int kind) {
        for (int i = 0; i < actionCodes.length; i++) {
            if (15 == actionCodes[i]) return i;
        }
        return -1;
    }

    private static void insertSprite(Actor[] list, Actor sprite, int index,
            int count) {
        // An out-of-range index is ignored and the list is left unchanged.
        if (index < 0 || index >= list.length) return;
        for (int k = count; k > index; k--) {
            list[k] = list[k - 1];
        }
        list[index] = sprite;
    }

    private static void renderSprites() {
        needsRedraw3 = false;
        // A non-skippable dialog leaves currentDialog set and keeps running on later frames. A
        // skippable one is run to completion within this frame before the keys are released.
        dialog: {
            if (currentDialog != null) {
                if (currentDialog.isActive()) {
                    currentDialog.step(frameDelay);
                    if (!currentDialog.passive) needsRedraw3 = true;
                }
                if (!currentDialog.isFinished()) {
                    if (!currentDialog.skippable) break dialog;
                    while (!currentDialog.isFinished()) {
                        currentDialog.step(frameDelay);
                    }
                }
                currentDialog = null;
                releaseKeys(16416);
                releaseKeys(32768);
                releaseKeys(65536);
            }
        }
        for (int i = 0; i < frontCount; i++) {
            actors[i].update(needsRedraw3);
        }
        int enemyCount = 0;
        // Only the first enemy in backSprites updates every frame. Later enemies update on even
        // frames, as do most non-enemy sprites when detailLevel is 2.
        for (int i = 0; i < backCount; i++) {
            if (Actor.isEnemyType(backSprites[i].type)) {
                if (enemyCount == 0) {
                    backSprites[i].update(needsRedraw3);
                } else if (BaseCanvas.frameCounter % 2 == 0) {
                    backSprites[i].update(needsRedraw3);
                }
                enemyCount++;
            }
            if (!Actor.isEnemyType(backSprites[i].type)) {
                if (Actor.detailLevel == 2 && (backSprites[i].type != 100
                                || backSprites[i].params[0] != 6)) {
                    if (BaseCanvas.frameCounter % 2 == 0) {
                        backSprites[i].update(needsRedraw3);
                    }
                } else {
                    backSprites[i].update(needsRedraw3);
                }
            }
        }
        selectedSlot.update(needsRedraw3);
        if (player.attachment != null) player.attachment.update(needsRedraw3);
        player.update(needsRedraw3);
        for (int i = 0; i < frontCount; i++) {
            actors[i].postUpdate();
        }
    }

    private static void collectSprites() {
        enemyCount2 = 0;
        backCount = 0;
        frontCount = 0;
        player.prepareFrame(true);
        // Actors flagged 65536 are released and the rest are compacted in place. Relative order is
        // kept, so sortedActors stays ordered by id for searchSpriteById.
        if (hasMark) {
            int writeIdx = 0;
            for (int i = 0; i < actorCount; i++) {
                if ((sortedActors[i].flags & 65536) != 0) {
                    sortedActors[i].release();
                    sortedActors[i] = null;
                } else {
                    if (writeIdx != i) {
                        sortedActors[writeIdx] = sortedActors[i];
                        sortedActors[i] = null;
                    }
                    writeIdx++;
                }
            }
            actorCount = writeIdx;
        }
        hasMark = false;
        for (int i = 0; i < actorCount; i++) {
            Actor cur = sortedActors[i];
            // Flag 524288 marks an actor whose box no longer needs per-frame refresh. 1048576
            // defers the refresh to when the actor's position is within frameTable.
            if ((cur.flags & 524288) == 0) {
                if ((cur.flags & 1048576) != 0) {
                    if (pointInRect(cur.x, cur.y, frameTable)) {
                        if (cur.type != 1 && cur.type != 0
                                && cur.type != 22) {
                            cur.updateBox(3);
                            cur.addFlags(524288);
                        } else {
                            cur.updateBox(3);
                        }
                    }
                } else if (cur.type == 100 || cur.type == 104
                        || cur.type == 103
                        || cur.type == 9
                        || cur.type == 106
                        || cur.type == 107
                        || cur.type == 109
                        || cur.type == 113
                        || cur.type == 36) {
                    cur.updateBox(3);
                    cur.addFlags(524288);
                } else {
                    cur.updateBox(3);
                    cur.addFlags(1048576);
                }
            }
            boolean shouldHide = false;
            if (cur.type == 100 && cur.params[0] == 6
                            && (cur.flags & 16) == 0) {
                shouldHide = true;
            } else if (cur.type == 9 && cur.params[7] == 4 && rectsIntersect(cur.hitBox, hitBoxesWide)) {
                shouldHide = true;
            } else if (cur.type != 37) {
                if ((cur.flags & 16) != 0
                        || (cur.flags & 65536) != 0) {
                    shouldHide = false;
                } else if (!godMode && (cur.type == 100
                                || cur.type == 101
                                || cur.type == 13
                                || cur.type == 104
                                || cur.type == 103)) {
                    shouldHide = false;
                } else if ((cur.flags & 8) == 0 && !rectsIntersect(cur.hitBox, hitBoxes)) {
                    shouldHide = false;
                } else {
                    shouldHide = true;
                }
            }
            // enemies is kept sorted by depth, then by y, using an insertion sort. Equal keys go
            // after existing entries, which keeps frame-to-frame order stable.
            if (shouldHide) {
                // insertSprite shifts into list[count], so each list needs a slot past its count.
                // The caps of 49, 249 and 9 keep the counts from growing past those limits.
                if (enemyCount2 < 49) {
                    int pos = 0;
                    while (true) {
                        if (pos >= enemyCount2) {
                            insertSprite(enemies, cur, enemyCount2, enemyCount2);
                            enemyCount2++;
                            break;
                        }
                        Actor other = enemies[pos];
                        boolean law = cur.getDepth() < other.getDepth()
                                        || cur.getDepth() == other.getDepth()
                                                && getActorY(cur) < getActorY(other);
                        if (law) {
                            insertSprite(enemies, cur, pos, enemyCount2);
                            enemyCount2++;
                            break;
                        }
                        pos++;
                    }
                }
            }
            // Type 2 sprites always go to actors, in collection order, and are never placed in
            // backSprites.
            if (cur.type == 2) {
                if (frontCount <= 9) {
                    insertSprite(actors, cur, frontCount, frontCount);
                    frontCount++;
                }
            } else {
                boolean isHidden;
                switch (cur.type) {
                    case 0:
                    case 2:
                    case 37:
                    case 200:
                    case 201:
                    case 203:
                        isHidden = true;
                        break;
                    default:
                        isHidden = false;
                        break;
                }
                if (!isHidden) {
                    boolean hitSomething;
                    if ((cur.flags & 65536) != 0
                            || (cur.flags & 32) != 0) {
                        hitSomething = false;
                    } else if ((cur.type != 4
                            || rectContains(cur.hitBox, hitBoxesLarge))
                            && ((cur.flags & 4) != 0
                            || rectsIntersect(cur.hitBox, hitBoxesWide))) {
                        hitSomething = true;
                    } else {
                        hitSomething = false;
                    }
                    if (hitSomething) {
                        if (backCount < 249) {
                            insertSprite(backSprites, cur, backCount, backCount);
                            backCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a linear search limited to the sprites collected into backSprites this frame. An id
     * below 0 returns null.
     */
    static Actor findSpriteById(int id) {
        if (id < 0) return null;
        for (int i = 0; i < backCount; i++) {
            if (backSprites[i].id == id) {
                return backSprites[i];
            }
        }
        return null;
    }

    // Binary search over sortedActors, which are ordered by ascending id.
    static Actor searchSpriteById(int id) {
        if (id < 0) return null;
        // This relies on ids being unique and ascending, with entry i having an id of at least i,
        // so hi can start at id. Empty slots with id -1 are treated as larger than any id.
        int hi = BaseCanvas.min(actorCount - 1, id);
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int sp = sortedActors[mid].id;
            if (sp == -1 || sp > id) {
                hi = mid - 1;
            } else if (sp < id) {
                lo = mid + 1;
            } else {
                return sortedActors[mid];
            }
        }
        return null;
    }

    static void refreshHud() {
        selectedSlot.refresh();
    }

    private static void drawBox(int[] box, int color) {
        if (box == null) return;
        BaseCanvas.setColor(color);
        // Width and height are converted from 8.8 fixed point to pixels. The subtraction happens
        // before the shift.
        BaseCanvas.drawRect(screenToLogicalX(box[0]), screenToLogicalY(box[1]), box[2] - box[0] >> 8, box[3]
                                                                    - box[1] >> 8);
    }

    private static void releaseAll() {
        if (pool != null) {
            for (int i = 0; i < poolCount; i++) {
                pool[i] = null;
            }
            pool = null;
            poolCount = 0;
        }
        // When the next screen is 22, loaded resources are kept. Actors are always released.
        if (nextScreen != 22) {
            unloadResources();
        }
        for (int i = 0; i < actorCount; i++) {
            sortedActors[i].release();
            sortedActors[i] = null;
        }
        actorCount = 0;
    }
}
