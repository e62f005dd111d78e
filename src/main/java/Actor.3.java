import javax.microedition.lcdui.Graphics;

class Actor {
    public static final int MAX_ACTORS = 50;
    public static final int SIDE_OR_BIT = 64;
    public static final int KILL_ON_SIDE_BIT = 512;
    public static final int CRAWL_BIT = 2048;

    int state;
    int previousState;
    int type;
    int posX;
    int posY;
    private int hitTimer;
    int altitude;
    private int cooldown;
    int offsetX;
    int drawX;
    int drawY;
    private int animFrame;
    int flags;
    int[] attrs;
    int[] bounds = new int[4];
    int[] attackBox = new int[4];
    int[] altBounds = new int[4];
    /**
     * Shared by all actors and filled by type 102. nodeCount is its fill level.
     */
    public static Position[] entities = new Position[MAX_ACTORS];
    public static int nodeCount = 0;
    int[] extra = new int[4];
    private int timer;
    int bonus2;

    Animation animation;
    Animation model;
    Animation effectSprite;
    Dialogue behavior;
    int age;
    ScriptRunner effect;
    private int cooldown2;

    private static long frameClock = 0L;
    Position attackData;

    /**
     * Both tables are indexed by Game.cursorCol2, and their -1 entries are passed as-is to
     * lookupValue.
     */
    public static final int[] dirOffsetsA = {0, -1, -1, 2, -1, -1, -1, 3, 1, -1, 4, 4};
    public static final int[] altSpriteIds = {5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9};
    public static int activeCount = 0;
    private static int[] scratchValues = new int[5];

    /**
     * Returns true when the key is consumed. Flags 16384 and 32768 mark a pending choice: key 16
     * opens the first and key 13 the second, and a following 12 or 1 closes it. The 16384 branch
     * is tested first, so with both set a 12 or 1 resolves 16384.
     */
    final boolean handleKey(int key) {
        if (key == 16 && (isAirborne2() || hasFlags(KILL_ON_SIDE_BIT))) {
            setFlags(16384);
            bonus2 = 70;
            return true;
        } else if (!hasFlags(32768) && key == 13 && (isAirborne2() || hasFlags(KILL_ON_SIDE_BIT))) {
            setFlags(32768);
            return true;
        } else if (hasFlags(16384) && (key == 12 || key == 1)) {
            if (key == 12) {
                setFlags(KILL_ON_SIDE_BIT);
                bonus2 = 70;
            } else if (key == 1) {
                clearFlags(KILL_ON_SIDE_BIT);
                bonus2 = 20;
            }
            clearFlags(16384);
            return true;
        } else if (hasFlags(32768) && (key == 12 || key == 1)) {
            // The answer must differ from the current side. A 1 is refused while the bit is set
            // and a 12 while it is clear, and 32768 stays pending.
            if (hasFlags(KILL_ON_SIDE_BIT) && key == 1) {
                return false;
            } else if (!hasFlags(KILL_ON_SIDE_BIT) && key == 12) {
                return false;
            } else {
                clearFlags(32768);
                return true;
            }
        } else if (hasFlags(KILL_ON_SIDE_BIT)) {
            if (key == 12 || key == 13) {
                return true;
            }
            return false;
        } else if (key == 1 || key == 15 || key == 13 || key == 15) {
            return true;
        } else {
            return false;
        }
    }

    final boolean isImmobile() {
        // Type 2 actors also get CRAWL_BIT in initFromData.
        return (flags & CRAWL_BIT) != 0 || type == 2 || type == 31;
    }

    /**
     * Returns true as soon as the tile walk meets a blocking cell, and false once it reaches the
     * target's column or row. Positions are fixed point with 8 fractional bits and tiles are 14
     * pixels wide, so a posX of 5120 is pixel 20, which is column 1. The starting tile is tested
     * but the target's own tile is not, so two actors on one tile yield false.
     */
    public static boolean hasClearPath(Actor from, Actor to, int unused) {
        int fromX = from.posX >> 8;
        int fromY = from.posY >> 8;
        int toX = to.posX >> 8;
        int toY = to.posY >> 8;
        int fromCol = fromX / 14;
        int toCol = toX / 14;
        int fromRow = fromY / 14;
        int toRow = toY / 14;
        boolean fromSet = from.hasFlags(KILL_ON_SIDE_BIT);
        boolean toSet = to.hasFlags(KILL_ON_SIDE_BIT);
        int state;
        // The walk mode decides what blocks. In mode 4 only cell type 2 blocks. Mode 1 passes
        // anything until it enters a type 12 cell, then needs type 12 to continue. In mode 2 a
        // type 12 cell blocks.
        if (fromSet) {
            state = 4;
        } else if (toSet) {
            state = 1;
        } else {
            state = 2;
        }

        int dx = toCol - fromCol;
        int dy = toRow - fromRow;
        int stepX;
        if (dx >= 0) {
            stepX = 1;
        } else {
            dx = -dx;
            stepX = -1;
        }
        int stepY;
        if (dy >= 0) {
            stepY = 1;
        } else {
            dy = -dy;
            stepY = -1;
        }

        // Walk the tile line between both actors (Bresenham)
        if (dx > dy) {
            // The error starts at half the major distance, so the minor axis steps near the
            // midpoint. It steps only when the error strictly exceeds the major distance.
            int error = dx >> 1;
            while (fromCol != toCol) {
                state = stepTile(fromCol, fromRow, state);
                if (state < 0) return true;
                fromCol += stepX;
                error += dy;
                if (error > dx) {
                    fromRow += stepY;
                    error -= dx;
                }
            }
        } else {
            int error = dy >> 1;
            while (fromRow != toRow) {
                state = stepTile(fromCol, fromRow, state);
                if (state < 0) return true;
                fromRow += stepY;
                error += dx;
                if (error > dy) {
                    fromCol += stepX;
                    error -= dy;
                }
            }
        }
        return false;
    }

    /**
     * Returns the next walk mode, or -1 when the cell blocks. Type 2 blocks in every mode, and
     * mode 0 blocks on anything but type 12. Mode 1 turns into mode 0 on its first type 12 cell.
     */
    private static int stepTile(int col, int row, int state) {
        if (Game.getCellType(col, row) == 2) {
            return -1;
        }
        if (state == 0 && Game.getCellType(col, row) != 12) {
            return -1;
        }
        if (state == 1 && Game.getCellType(col, row) == 12) {
            return 0;
        }
        if (state == 2 && Game.getCellType(col, row) == 12) {
            return -1;
        }
        return state;
    }

    /**
     * Succeeds only on a type 2 cell, so attrs[15] always receives 2. The new position is random
     * within the 14-pixel tile.
     */
    private boolean tryPlaceAt(int c, int x, int y) {
        boolean res = Game.getCellType(x, y) == 2;
        if (!res) return false;

        attrs[15] = Game.getCellType(x, y);
        state = 2;

        // If attrs[3] is 0, X is kept and Y is randomised inside row y, then offset by attrs[14].
        // If attrs[4] is 0, X is randomised and Y is kept.
        if (attrs[3] == 0) {
            posY = (y * 14 + Util.randomRange(0, 14)) << 8;
            posY += attrs[14];
        } else if (attrs[4] == 0) {
            posX = (x * 14 + Util.randomRange(0, 14)) << 8;
        } else if (attrs[3] != 0 && attrs[4] != 0) {
            // Otherwise Y follows a line of slope attrs[4]/attrs[3] through (attrs[5], attrs[6]).
            // Example: ix 30, attrs[5] >> 8 of 10 and slope 1/2 give v of 10, so posY is attrs[6]
            // + 2560. The division truncates toward zero.
            int ix = (x * 14 + Util.randomRange(0, 14));
            int v = (ix - (attrs[5] >> 8)) * attrs[4] / attrs[3];
            posX = ix << 8;
            posY = attrs[6] + (v << 8);
        }

        return true;
    }

    private void paintUnit(Graphics g) {
        boolean active3 = false;
        if (Game.player.target != null) {
            Actor t = (Actor) Game.player.target;
            int x1;
            int y1;
            int x2;
            int y2;
            if (t.type == 104) {
                x1 = Game.screenToLogicalX(Game.player.target.bounds[0]);
                y1 = Game.screenToLogicalY(Game.player.target.bounds[1]);
                int ix2 = Game.screenToLogicalX(Game.player.target.bounds[2]);
                int iy2 = Game.screenToLogicalY(Game.player.target.bounds[3]);
                x2 = ix2 - x1;
                y2 = iy2 - y1;
            } else {
                int frameIndex = currentGrid().frameFor(getFrameIndex(), getSpriteFrame());
                int heightOf = currentGrid().heightOf(frameIndex);
                // Example: heightOf 40 at distance 10 gives hgt 30, h 25 and animFrame -7. A
                // distance beyond heightOf makes the offset positive, and it is then clamped to 0.
                int hgt = heightOf - Game.distanceBetween(Game.player, Game.player.target);
                x1 = 0;
                y1 = Game.player.drawY - heightOf;
                x2 = 176;
                int h = heightOf - (hgt / 2);
                animFrame = -((heightOf - h) / 2);
                if (animFrame > 0) {
                    animFrame = 0;
                }
                active3 = true;
                // Reaching -10 needs heightOf minus the distance to be at least 40. The player
                // then takes a 9999 hit unless fullscreen, and the effect sprite is not drawn.
                if (animFrame <= -10 && state != 3) {
                    if (!Game.fullscreen) {
                        Game.player.applyHitEffect(null, 9999, 0);
                    }
                    active3 = false;
                }
                y2 = h;
            }
            Util.setClip(x1, y1, x2, y2);
        }

        Actor self = this;
        Layer grid2 = self.currentGrid();
        grid2.setFrame(self.attrs[1]);
        // The shield is dropped only for the shadow draw and restored right after, so the shadow
        // never shows the shielded look.
        if (self.timer > 0) {
            self.setShielded(false);
        }

        // Blink while the player is flashing
        boolean doShadow = true;
        if (Game.player.animFrame > 0) {
            // Draws the shadow on three ticks out of every four.
            doShadow = Util.frameTick % 4 <= 2;
        }
        if (doShadow) {
            self.drawShadow();
        }
        if (self.timer > 0) {
            self.setShielded(true);
        }

        if (self.state != 69 && self.model != null) {
            if (self.model.currentFrame() != Game.dynamicSprites[5]) {
                self.model.setPosition(self.drawX, self.drawY);
                self.model.advance();
            }
        }

        // Resets the target clip before the effect sprite, so the effect is drawn in the normal
        // play area.
        Util.setClip(0, 36, 176, 168);

        if (active3) {
            // Created once and reused on later frames.
            if (effectSprite == null) {
                effectSprite = spawnEffect(Game.dynamicSprites[15], effectSprite, 5, -1);
            }
            drawSprite(effectSprite, drawX, drawY, 0);
        }

        // Cleared so this frame's offset does not carry into the next.
        animFrame = 0;
    }

    private void paintHealthBar(Graphics g) {
        if (hasFlags(SIDE_OR_BIT) || !isAlive() || isDead()) {
            return;
        }
        if (Game.currentDialog != null && Game.currentDialog.isWaiting() && Game.needsRedraw3) {
            return;
        }

        int barX = drawX - 17;
        int barY = drawY;
        int val = 0;
        int maxVal = 0;
        int length = 35;
        int color = 0xFF00;

        switch (type) {
            case 1:
                barY -= 60;
                val = attrs[2];
                maxVal = attrs[4];
                break;
            case 39:
                val = attrs[6];
                maxVal = attrs[5];
                updateBoxes(1);
                if (!Game.isRectEmpty(attackBox)) {
                    length = Util.measureText(attackBox[2] - attackBox[0]);
                    int cx = centerX(attackBox);
                    int cy = centerY(attackBox);
                    // Attack box coordinates are fixed point, hence the shift by 8 before centring
                    // the bar.
                    barX = (cx >> 8) - Animation.width() - length / 2;
                    barY = (cy >> 8) - Animation.height() + 36;
                }
                break;
        }

        // Only types 1 and 39 set these values, so every other type, and an empty bar, draws
        // nothing.
        if (maxVal <= 0 || val <= 0) return;

        g.setColor(0xFFFFFF);
        Util.fillBar(g, barX, barY, length, 3);
        g.setColor(0x000000);
        Util.outlineBar(g, barX, barY, length, 3);

        // Uses integer thirds: with maxVal 100 the bar turns red at 33 or less.
        if (val <= maxVal / 3) {
            color = 0xFF0000;
        }
        g.setColor(color);
        // Example: val 10, maxVal 100 and length 35 give 340 / 100 = 3 pixels. The minimum of 1
        // keeps any positive value visible. The fill stays inside the frame only while val does
        // not exceed maxVal.
        int fill = val * (length - 1) / maxVal;
        if (fill == 0) fill = 1;
        Util.fillBar(g, barX + 1, barY + 1, fill, 2);
    }


    private void initFromData(int kind, short[] data) {
        cooldown2 = 0;
        type = kind;
        age = data[1];

        // Map coordinates are stored as fixed point with 8 fractional bits.
        posX = data[2] << 8;
        posY = data[3] << 8;

        resetState();
        short startFrame = 0;
        int loopMode = -1;
        int overrideSprite = -1;

        switch (type) {
            case 0:
                attrs = new int[44];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                flags = data[5];
                bonus2 = data[6];
                attrs[3] = data[7];
                attrs[4] = attrs[3];
                if (Game.isNightMode() || Game.isHardcore() || Game.isTutorial()) {
                    attrs[4] = 1;
                }
                attrs[13] = 720;
                attrs[12] = (attrs[11] = 96000);
                attrs[32] = data[8];
                attrs[33] = 0;
                altitude = 12800;
                state = 0;
                break;
            case 1:
                attrs = new int[39];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                flags = data[5];
                bonus2 = data[6];
                timer = data[9];
                attrs[1] = timer;
                // Takes 30 percent of data[7], truncated: 200 gives 60.
                attrs[3] = data[7] * 30 / 100;
                attrs[2] = data[7];
                int d1;
                // Both tables have 12 entries, so cursorCol2 must lie in 0..11. Which table is
                // used depends on musicEnabled.
                if (Game.musicEnabled) {
                    d1 = altSpriteIds[Game.cursorCol2];
                } else {
                    d1 = dirOffsetsA[Game.cursorCol2];
                }
                attrs[2] = lookupValue(this, d1, 0);
                attrs[4] = data[7];
                if (Game.isTutorial() || Game.isInTransition()) {
                    attrs[2] = 1;
                    attrs[4] = 1;
                }
                attrs[6] = data[11];
                attrs[7] = data[8];
                attrs[8] = data[12];
                attrs[9] = data[14];
                attrs[10] = data[15];
                attrs[11] = 200;
                if (age == 3110) {
                    attrs[2] = Game.musicEnabled ? 5000 : 3000;
                    attrs[11] = Game.musicEnabled ? 2000 : 1500;
                }
                attrs[12] = 512;
                attrs[13] = data[10];
                attrs[15] = data[13];
                attrs[17] = data[16];
                attrs[18] = data[18];
                attrs[19] = data[19];
                attrs[22] = data[20];
                attrs[23] = data[21];
                attrs[32] = data[22];
                attrs[16] = 1023;

                int mask = 0;
                // Bits 0, 1 and 2 of data[17] clear 4, 2 and 48 from attrs[16]; higher bits are
                // ignored. data[17] must be non-negative, because an arithmetic shift of a
                // negative value never reaches zero.
                for (int j = 0; data[17] >> j != 0; j++) {
                    if (((data[17] >> j) & 1) != 0) {
                        if (j == 0) mask |= 4;
                        else if (j == 1) mask |= 2;
                        else if (j == 2) mask |= 48;
                    }
                }
                attrs[16] = maskOff(attrs[16], mask);
                break;
            case 2:
                attrs = new int[33];
                attrs[0] = data[0];
                attrs[1] = data[2];
                attrs[2] = data[3];
                attrs[3] = data[4] << 8;
                attrs[4] = data[5] << 8;
                attrs[7] = 178;
                attrs[16] = data[8];
                attrs[22] = data[9];
                attrs[21] = -1;
                altitude = data[6];
                bonus2 = data[7];
                // CRAWL_BIT makes this actor immobile.
                flags |= 2048 | 8;
                state = 0;
                break;
            case 4:
                attrs = new int[5];
                attrs[0] = data[4];
                attrs[1] = data[5];
                startFrame = (short)attrs[1];
                flags = data[6];
                bonus2 = data[7];
                attrs[3] = data[10];
                timer = data[11];
                attrs[2] = data[12];
                attrs[4] = data[13];
                overrideSprite = Game.actionCodes[attrs[0]];
                break;
            case 7:
                attrs = new int[12];
                startFrame = (short)(attrs[1] = data[5]);
                overrideSprite = attrs[0] = data[4];
                attrs[3] = -1;
                bonus2 = 101;
                flags = 12;
                loopMode = 1;
                break;
            case 9:
                attrs = new int[10];
                startFrame = (short)(attrs[0] = data[4]);
                attrs[1] = data[7];
                attrs[2] = data[8];
                attrs[3] = 0;
                attrs[4] = data[9];
                attrs[5] = data[10];
                attrs[6] = data[11];
                attrs[7] = data[12];
                attrs[8] = data[13];
                attrs[9] = data[14];
                flags = data[5];
                bonus2 = data[6];
                if (attrs[7] != 1 && attrs[7] != 5) {
                    flags |= 16;
                }
                break;
            case 13:
                attrs = new int[17];
                flags = data[4];
                bonus2 = data[5];
                attrs[0] = data[6];
                attrs[1] = data[7];
                attrs[2] = data[8];
                // A -1 in the data means no limit.
                if (attrs[2] == -1) {
                    attrs[2] = Integer.MAX_VALUE;
                }
                attrs[3] = data[9];
                attrs[4] = data[10];
                attrs[5] = data[11];
                attrs[6] = attrs[5];
                attrs[7] = data[12];
                attrs[8] = data[13];
                attrs[9] = data[14];
                attrs[10] = data[15];
                if (Game.cursorCol2 == 8) {
                    attrs[10] += 20;
                }
                attrs[11] = data[16];
                if (Game.musicEnabled) {
                    attrs[11] = altSpriteIds[Game.cursorCol2];
                } else {
                    attrs[11] = dirOffsetsA[Game.cursorCol2];
                }
                attrs[12] = data[17];
                attrs[13] = data[18];
                attrs[15] = data[19];
                setFlags(4);
                setState3(0);
                break;
            case 15:
                attrs = new int[3];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                attrs[1] = data[7];
                flags = data[5];
                bonus2 = data[6];
                state = 0;
                break;
            case 16:
                flags = data[7];
                bonus2 = data[8];
                attrs = new int[10];
                attrs[0] = data[6];
                if (attrs[0] == 0) {
                    attrs[1] = 10;
                } else if (attrs[0] == 1) {
                    attrs[1] = -10;
                }
                attrs[8] = data[9];
                attrs[9] = 5000;
                overrideSprite = 3;
                startFrame = 20;
                model = new Animation(Game.dynamicSprites[data[4]], drawX, drawY);
                model.play(data[5], -1);
                break;
            case 17:
                attrs = new int[4];
                attrs[0] = data[4];
                attrs[1] = data[5];
                attrs[2] = data[6];
                attrs[3] = data[7];
                break;
            case 19:
                attrs = new int[12];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[4] = data[8];
                // Indices inside the colors table are mapped through it, and larger values are
                // used directly as a sprite index.
                if (data[4] < Game.colors.length) {
                    overrideSprite = attrs[0] = Game.colors[data[4]];
                } else {
                    overrideSprite = attrs[0] = data[4];
                }
                // Keeps the spawn position, in fixed point.
                attrs[6] = posX;
                attrs[7] = posY;
                flags = data[6];
                bonus2 = data[7];
                break;
            case 22:
                attrs = new int[22];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                flags = data[5];
                bonus2 = data[6];
                timer = data[9];
                attrs[21] = timer;
                attrs[1] = data[7];
                int d3;
                if (Game.musicEnabled) {
                    d3 = altSpriteIds[Game.cursorCol2];
                } else {
                    d3 = dirOffsetsA[Game.cursorCol2];
                }
                attrs[1] = lookupValue(this, d3, 0);
                attrs[2] = attrs[1];
                if (Game.isTutorial()) {
                    attrs[1] = 1;
                    attrs[2] = 1;
                }
                attrs[4] = data[8];
                attrs[5] = data[10];
                attrs[6] = data[12];
                attrs[7] = data[14];
                attrs[8] = data[15];
                attrs[9] = data[13];
                attrs[10] = data[11];
                attrs[11] = data[16];
                attrs[16] = data[17];
                attrs[17] = data[18];
                attrs[19] = data[19];
                break;
            case 23:
                attrs = new int[8];
                attrs[0] = data[5];
                attrs[1] = data[6];
                attrs[2] = data[7];
                attrs[3] = data[8];
                attrs[4] = data[9];
                attrs[5] = data[10];
                attrs[6] = data[11];
                attrs[7] = data[12];
                flags = data[4] | 4;
                bonus2 = 100;
                break;
            case 31:
                attrs = new int[2];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[0] = data[4];
                bonus2 = data[7];
                flags = data[6];
                overrideSprite = Game.actionCodes[attrs[0]];
                break;
            case 36:
                attrs = new int[12];
                overrideSprite = attrs[0] = Game.actionCodes[data[4]];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[2] = data[6];
                flags = data[7];
                bonus2 = data[8];
                attrs[3] = data[9];
                attrs[4] = data[10];
                attrs[5] = data[11];
                attrs[6] = data[12];
                attrs[7] = data[13];
                attrs[8] = data[14];
                attrs[9] = data[15];
                attrs[11] = data[16];
                // At load, each actor with attrs[9] equal to 1 adds one to Game.targetCount.
                if (attrs[9] == 1) {
                    Game.targetCount++;
                }
                break;
            case 37:
                attrs = new int[4];
                startFrame = data[4];
                flags = data[5];
                // 2052 is CRAWL_BIT (2048) plus 4.
                setFlags(2052);
                bonus2 = data[6];
                Game.resetRect(altBounds);
                break;
            case 39:
                attrs = new int[19];
                overrideSprite = attrs[0] = Game.actionCodes[data[4]];
                flags = data[8];
                bonus2 = data[9];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[2] = data[6];
                attrs[3] = data[7];
                attrs[5] = attrs[6] = data[10];
                if (Game.isTutorial()) {
                    attrs[5] = 1;
                    attrs[6] = 1;
                }
                attrs[4] = data[11];
                timer = attrs[7] = data[12];
                attrs[8] = data[13];
                attrs[12] = data[14];
                attrs[13] = data[15];
                attrs[14] = data[16];
                attrs[16] = data[17];
                attrs[15] = attrs[16];
                attrs[18] = data[18];
                attrs[17] = attrs[18];
                break;
            case 43:
                attrs = new int[6];
                attrs[0] = data[4];
                attrs[1] = data[7];
                attrs[2] = data[8];
                attrs[3] = data[9];
                // Only attrs[3] is cut in easy mode, so 90 becomes 30, while attrs[4] keeps the
                // full data value.
                if (Game.isEasyMode()) {
                    attrs[3] /= 3;
                }
                attrs[4] = data[9];
                attrs[5] = data[10];
                flags = data[5];
                bonus2 = data[6];
                break;
            case 100:
                flags = data[6];
                attrs = new int[9];
                attrs[0] = data[7];
                attrs[1] = data[4];
                attrs[2] = data[5];
                attrs[3] = data[8];
                attrs[4] = data[9];
                attrs[5] = data[10];
                attrs[6] = data[11];
                attrs[7] = data[12];
                attrs[8] = data[13];
                break;
            case 101:
                attrs = new int[2];
                attrs[0] = data[4];
                attrs[1] = data[6];
                flags = data[5];
                setFlags(4);
                break;
            case 102:
                // Kept in the shared entities array instead of attrs. nodeCount is not reset here
                // and must stay below MAX_ACTORS, or the store throws
                // ArrayIndexOutOfBoundsException.
                Position lc = new Position(posX, posY);
                lc.flagB = age;
                lc.flagA = data[4];
                lc.lastX = data[5];
                lc.hitCount = data[6];
                lc.limit = data[7];
                lc.slotI = data[8];
                lc.slotG = data[9];
                lc.slotH = data[11];

                entities[nodeCount++] = lc;
                break;
            case 103:
                attrs = new int[4];
                attrs[0] = data[5];
                attrs[1] = data[6];
                attrs[3] = data[8];
                attrs[2] = data[7];
                flags = data[4];
                break;
            case 104:
                attrs = new int[18];
                attrs[0] = data[4];
                attrs[1] = data[5];
                attrs[2] = data[7];
                attrs[3] = data[8];
                attrs[4] = data[8];
                attrs[6] = data[9];
                attrs[7] = data[10];
                attrs[8] = data[11];
                attrs[9] = data[11];
                if (attrs[2] == 43) {
                    attrs[9] = 0;
                }
                attrs[10] = data[12];
                attrs[11] = data[13];
                attrs[14] = data[14];
                attrs[15] = data[15];
                attrs[16] = data[16];
                attrs[17] = 0;
                flags = data[6];
                break;
            case 106:
                attrs = new int[1];
                attrs[0] = data[4];
                flags = data[5];
                break;
            case 107:
                attrs = new int[7];
                attrs[0] = data[4];
                attrs[1] = data[6];
                attrs[2] = data[7];
                attrs[3] = data[8];
                attrs[4] = data[9];
                attrs[5] = data[10];
                flags = data[5];
                break;
            case 109:
                attrs = new int[9];
                startFrame = (short)(attrs[0] = data[4]);
                flags = data[5];
                bonus2 = data[6];
                attrs[5] = data[11];
                attrs[6] = data[12];
                attrs[7] = data[13];
                attrs[1] = data[7];
                attrs[2] = data[8];
                attrs[3] = data[9];
                attrs[4] = data[10];
                attrs[8] = data[14];
                animation = new Animation(Game.dynamicSprites[6], drawX, drawY);
                animation.play(startFrame, -1);
                break;
            case 113:
                attrs = new int[5];
                flags = data[7];
                bonus2 = data[6];
                attrs[0] = data[4];
                attrs[1] = data[5];
                attrs[2] = data[8];
                attrs[3] = data[9];
                attrs[4] = data[10];
                break;
            case 203:
                bonus2 = data[4];
                // ORs into the existing flags instead of replacing them.
                flags |= 32 | 8;
                break;
            default:
                // Unknown kinds are marked -1 and get no sprite.
                type = -1;
                break;
        }

        // Types below 100 get their default sprite unless one was chosen above
        if (type >= 0 && type < 100) {
            if (!isExcluded(type)) {
                if (overrideSprite < 0) {
                    overrideSprite = Game.keyCodes[type];
                }
                if (overrideSprite >= 0) {
                    animation = new Animation(Game.dynamicSprites[overrideSprite], drawX, drawY);
                    animation.play(startFrame, loopMode);
                    if (isFlipped()) {
                        setMirrored(true);
                    } else {
                        setMirrored(false);
                    }
                }
            }
        }
    }

}
