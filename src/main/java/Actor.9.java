class Actor {

    int type;
    int posX;
    int posY;
    int drawX;
    int drawY;
    int offsetX;
    int state;
    int flags;
    int[] attrs;
    int previousState;
    int[] bounds = new int[4];
    int[] attackBox = new int[4];
    int[] altBounds = new int[4];
    int bonus2;
    public static Position[] entities = new Position[50];
    public static int nodeCount = 0;
    Animation animation;
    Animation model;
    int age;
    Actor child;
    public static int phase = 0;
    public static final int[] kindLinks = {5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9};
    private static Actor[][] squads;
    private static Actor[] members = new Actor[50];
    private static int memberCount = 0;
    private static int[] counters = new int[5];
    static Actor leader;

    private void updateState() {
        switch (this.state) {
        case 0:
            Actor.phase = 0;
            startWave(this);
            setState(2);
            game.setRedraw(attrs[12]);
            return;

        case 1:
            // attrs[5] counts frames between waves and is reloaded from attrs[6]. Each new wave
            // adds attrs[1] to attrs[0] before state 0 starts it.
            if (--attrs[5] <= 0) {
                attrs[5] = attrs[6];
                attrs[0] = attrs[0] + attrs[1];
                setState(0);
                return;
            }
            break;

        case 2: {
            Actor game_this = this;
            boolean allWavesComplete = true;

            // The wave is over once every member slot is empty or excluded. Then the state moves
            // to 3 if attrs[2] is used up, and to 1 otherwise.
            for (int i = 0; i < memberCount; i++) {
                Actor member;
                if ((member = members[i]) != null && !isExcluded(member)) {
                    allWavesComplete = false;
                    break;
                }
            }

            if (allWavesComplete) {
                if (game_this.attrs[2] <= 0) {
                    game_this.setState(3);
                    return;
                }
                game_this.setState(1);
                return;
            }

            // Advance to the next squad once the current one is cleared
            if (game_this.hasSquadGroups()) {
                int slot = Actor.leader.attrs[14];
                boolean slotCleared = true;
                for (int i = 0; i < squads[slot].length; i++) {
                    Actor member;
                    if ((member = squads[slot][i]) != null && !isExcluded(member)) {
                        slotCleared = false;
                        break;
                    }
                }
                if (slotCleared) {
                    // After a squad is cleared, spawning pauses while attrs[16] counts down from
                    // 32. Once it drops below zero, the next squad is chosen and spawning
                    // continues in the same frame.
                    if (--game_this.attrs[16] < 0) {
                        game_this.attrs[14]++;
                        // The index stops at the last squad, so that squad stays selected once
                        // reached.
                        if (game_this.attrs[14] >= squads.length) {
                            game_this.attrs[14] = squads.length - 1;
                        }
                        game_this.attrs[16] = 32;
                    } else {
                        return;
                    }
                }
            }
            // Throttle: run spawn logic only every fifth frame
            if (canvas.frameCount % 5 == 0) {

                // Count active enemies
                int enemyCount = 0;
                for (int i = 0; i < game.backCount; i++) {
                    Actor sprite;
                    if (isTargetType((sprite = game.backSprites[i]).type) && !isExcluded(sprite)
                            && (sprite.type != 1 || !sprite.isKindFour())
                            && !sprite.isDead() && sprite.age >= 10000) {
                        enemyCount++;
                    }
                }

                // Only spawn while fewer than two enemies are active
                boolean spawnReady;
                if (Actor.leader.hasSquadGroups()) {
                    spawnReady = enemyCount < 2;
                } else {
                    spawnReady = enemyCount < 2;
                }

                if (spawnReady) {
                    Actor enemy;
                    // Find idle squad member
                    findIdle: {
                        if (Actor.leader.hasSquadGroups()) {
                            int slot = Actor.leader.attrs[14];
                            for (int i = 0; i < squads[slot].length; i++) {
                                Actor candidate;
                                if ((candidate = squads[slot][i]) != null && !isExcluded(candidate)
                                        && !candidate.isBusy()) {
                                    enemy = candidate;
                                    break findIdle;
                                }
                            }
                        } else {
                            for (int i = 0; i < memberCount; i++) {
                                Actor candidate;
                                if ((candidate = members[i]) != null && !isExcluded(candidate)
                                        && !candidate.isBusy()) {
                                    enemy = candidate;
                                    break findIdle;
                                }
                            }
                        }
                        // Reached only when no candidate broke out of the block, so enemy is null
                        // exactly when no idle member exists.
                        enemy = null;
                    }

                    if (enemy != null) {
                        // Type 1 actors appear beside the player on matching terrain
                        if (enemy.type == 1 && enemy.isKindFiveActive() && !game.player.isAggressive()) {
                            Actor destination = game.player;
                            Actor search = enemy;
                            boolean placed;
                            if (destination != null) {
                                int terrain;
                                // On terrain types 2 and 0 no neighbour is tried, and the actor
                                // falls back to the player's own tile below.
                                if ((terrain = game.getTileType(destination.posX >> 8, destination.posY >> 8)) == 2
                                        || terrain == 0) {
                                    placed = false;
                                } else {
                                    // try the eight tiles around the destination, starting at a random one
                                    if (search.isKindFiveActive()) {
                                        // The scan starts at a random one of the eight directions
                                        // and wraps past 7 back to 0. It stops after a full
                                        // circle, so every neighbour is tried exactly once.
                                        int start = game.randomInt(0, 7);
                                        int dir = start;
                                        int teleportX = 0;
                                        int teleportY = 0;
                                        do {
                                            switch (dir) {
                                            case 0:
                                                teleportX = destination.posX;
                                                // 10240 >> 8 is 40, so each candidate lies 40 units
                                                // from the player in the coordinates getTileType
                                                // receives; a posY of 25600 checks tile row 100, and
                                                // the tile above it is row 60.
                                                teleportY = destination.posY - 10240;
                                                break;
                                            case 1:
                                                teleportX = destination.posX + 10240;
                                                teleportY = destination.posY - 10240;
                                                break;
                                            case 2:
                                                teleportX = destination.posX + 10240;
                                                teleportY = destination.posY;
                                                break;
                                            case 3:
                                                teleportX = destination.posX + 10240;
                                                teleportY = destination.posY + 10240;
                                                break;
                                            case 4:
                                                teleportX = destination.posX;
                                                teleportY = destination.posY + 10240;
                                                break;
                                            case 5:
                                                teleportX = destination.posX - 10240;
                                                teleportY = destination.posY + 10240;
                                                break;
                                            case 6:
                                                teleportX = destination.posX - 10240;
                                                teleportY = destination.posY;
                                                break;
                                            case 7:
                                                teleportX = destination.posX - 10240;
                                                teleportY = destination.posY - 10240;
                                                break;
                                            default:
                                                break;
                                            }

                                            if (terrain == game.getTileType(teleportX >> 8, teleportY >> 8)) {
                                                search.posX = teleportX;
                                                search.posY = teleportY;
                                                break;
                                            }

                                            // Position (0,0) doubles as the "not found" marker
                                            // tested after the loop, so a miss leaves the actor
                                            // there.
                                            search.posX = 0;
                                            search.posY = 0;
                                            if (++dir > 7) {
                                                dir = 0;
                                            }
                                        } while (dir != start);
                                    }
                                    if (search.posX != 0 || search.posY != 0) {
                                        // The placed actor copies bonus2 and flag 512 from the
                                        // player, the same as in the fallback.
                                        search.bonus2 = destination.bonus2;
                                        if (destination.hasFlags(512)) {
                                            search.setFlags(512);
                                        }
                                        placed = true;
                                    } else {
                                        placed = false;
                                    }
                                }
                            } else {
                                placed = false;
                            }

                            // fall back to the player's own position
                            if (!placed) {
                                enemy.bonus2 = game.player.bonus2;
                                enemy.posX = game.player.posX;
                                enemy.posY = game.player.posY;
                                if (game.player.hasFlags(512)) {
                                    enemy.setFlags(512);
                                }
                            }
                            enemy.updateBounds();
                            return;
                        }
                        // Collect spawn nodes for the leader
                        Actor enemy_self1 = enemy;
                        Actor dancer = game.player;
                        // The shared item list is reset here and then filled with this leader's
                        // spawn nodes. Only nodes whose hitCount equals the leader's age are
                        // collected.
                        game.resetItems(Actor.nodeCount);

                        for (int i = 0; i < Actor.nodeCount; i++) {
                            Position node;
                            if ((node = Actor.entities[i]) != null && node.flagA == 3
                                    && node.hitCount == Actor.leader.age) {
                                if ((enemy_self1.type == 1 && !enemy_self1.isKindFiveActive() || node.slotG <= 0)
                                        && (node.slotG > 0 || !matchesMask(node.pixelX, node.pixelY))
                                        && node.limit == 0) {
                                    game.pushItem(node);
                                }
                                // Type 22 can also use scripted nodes with limit 1, so such a node
                                // may be pushed twice if it passes both tests.
                                if (enemy_self1.type == 22 && node.limit == 1 && node.slotG > 0) {
                                    game.pushItem(node);
                                }
                            }
                        }
                        // Sort by distance, nearest first
                        int numAdded = game.getItemCount();
                        // Selection-style sort by pixel distance to the player, done in place
                        // through swapItems; n nodes cost n(n-1)/2 comparisons.
                        for (int i = 0; i < numAdded - 1; i++) {
                            for (int j = i + 1; j < numAdded; j++) {
                                Position pI = (Position) game.cachedObjects[i];
                                Position pJ = (Position) game.cachedObjects[j];
                                if (game.pixelDistance(pI.pixelX, pI.pixelY, dancer.posX, dancer.posY)
                                        > game.pixelDistance(pJ.pixelX, pJ.pixelY, dancer.posX, dancer.posY)) {
                                    game.swapItems(i, j);
                                }
                            }
                        }
                        // The leader's attrs[13] is clamped so it never exceeds the number of
                        // nodes collected.
                        game.itemCount2 = game.clamp(Actor.leader.attrs[13], 0, game.getItemCount());

                        // Pick random spawn node
                        Position spawnNode;
                        if ((spawnNode = (Position) game.pickRandomItem()) != null) {
                            // Handle script-based spawn
                            if (spawnNode.slotG > 0 && (enemy.type == 1 || enemy.type == 22)) {
                                // The actor moves only when the script slot is accepted; otherwise
                                // it keeps its old position.
                                if (scriptRunner.setSlot(spawnNode.slotG, enemy.age)) {
                                    enemy.posX = spawnNode.pixelX;
                                    enemy.posY = spawnNode.pixelY;
                                    if (enemy.type == 1) {
                                        // The slot goes to attrs[6] for type 1 and to attrs[10]
                                        // for type 22.
                                        enemy.attrs[6] = spawnNode.slotG;
                                    } else {
                                        enemy.attrs[10] = spawnNode.slotG;
                                    }
                                    enemy.updateBounds();
                                }
                            } else {
                                // Default path
                                enemy.posX = spawnNode.pixelX;
                                enemy.posY = spawnNode.pixelY;
                                // Kind 12 spawns with flag 512 and bonus2 70, the same as children
                                // made in updateSpawn.
                                if (enemy.getKind() == 12) {
                                    enemy.setFlags(512);
                                    enemy.bonus2 = 70;
                                }
                                enemy.updateBounds();
                            }

                            // Find nearest target; when the game is ready, count it and clear the target
                            Actor nearest;
                            if (enemy.isBusy() && (nearest = game.findTarget(enemy)) != null) {
                                // When the game is ready, the cooldown counter is bumped and the
                                // target is cleared with -1 instead of being set to the nearest
                                // actor.
                                if (game.isReady()) {
                                    game.attackCooldown++;
                                    setTarget(enemy, -1);
                                    return;
                                }
                                setTarget(enemy, nearest.age);
                            }
                        }
                    }
                }
            }
            return;
        }

        case 3:
            // A negative attrs[8] skips the final move. The leader reference is cleared before
            // release.
            if (this.attrs[8] >= 0) {
                this.tryMoveToward(this.attrs[8], false);
            }
            Actor.leader = null;
            this.release();
            break;

        default:
            break;
        }
    }

    private void changeState(int value) {
        // The prior state is kept so callers can tell which state was left.
        this.previousState = this.state;
        this.state = value;
    }

    // Slide-in, hold and slide-out animation of a panel
    private void updateAnimation() {
        switch (this.state) {
        case 0: {
            Actor game_this = this;
            // Mode 2 only places bounds at a layer point and then counts attrs[7] up. Modes 0 and
            // 1 slide horizontally.
            if (attrs[0] == 2) {
                game_this.attrs[6] = 0;
                game_this.attrs[7] = 0;
                game_this.bounds = game.ensureRect(game_this.bounds);
                Layer layer;
                int i = (layer = game_this.model.getLayer()).findIndex(game_this.model.getFrame(), 0);
                game_this.bounds[0] = layer.getX(i);
                game_this.bounds[1] = layer.getY(i);
            } else {
                int[] temp_bounds = new int[4];
                game_this.animation.getLayer().getBounds(game_this.animation.getFrame(), 0, 0, temp_bounds, 0);

                if (game_this.attrs[0] == 0) {
                    // Mode 0 starts one frame-width off the left edge and ends at 0. Mode 1 starts
                    // at 176 and ends width pixels inside it. For a 60-wide frame that is 176 to
                    // 116.
                    game_this.attrs[2] = -temp_bounds[2];
                    game_this.attrs[4] = 0;
                } else if (game_this.attrs[0] == 1) {
                    game_this.attrs[2] = 176;
                    game_this.attrs[4] = 176 - temp_bounds[2];
                }

                game_this.attrs[6] = game_this.attrs[2];
                game_this.attrs[7] = 240;

                game_this.bounds = game.ensureRect(game_this.bounds);
                game_this.animation.getLayer().getBounds(game_this.animation.getFrame(), 0, 1, game_this.bounds, 0);
                // Adding half the width and height turns the box origin into its centre. For
                // example, x 10 with width 20 becomes 20.
                game_this.bounds[0] += game_this.bounds[2] >> 1;
                game_this.bounds[1] += game_this.bounds[3] >> 1;

                game_this.altBounds = game.ensureRect(game_this.altBounds);
                game_this.animation.getLayer().getBounds(game_this.animation.getFrame(), 0, 2, game_this.altBounds, 0);
                game_this.altBounds[0] += game_this.altBounds[2] >> 1;
                game_this.altBounds[1] += game_this.altBounds[3] >> 1;
            }

            game_this.changeState(1);
            return;
        }

        case 1:
            if (this.attrs[0] == 2) {
                // Starting from 0 in steps of 3, the value reaches 42 after 14 frames and the
                // panel is released.
                this.attrs[7] += 3;
                if (this.attrs[7] >= 40) {
                    this.changeState(4);
                    return;
                }
            } else {
                // attrs[1] must be positive for mode 0 and negative for mode 1; otherwise the
                // target attrs[4] is never crossed. An overshoot is snapped back to the target.
                this.attrs[6] += this.attrs[1];

                if ((this.attrs[6] > this.attrs[4] && this.attrs[0] == 0) ||
                        (this.attrs[6] < this.attrs[4] && this.attrs[0] == 1)) {
                    this.attrs[6] = this.attrs[4];

                    this.changeState(2);
                    return;
                }
            }
            break;

        case 2:
            // attrs[9] is the hold time, reduced by elapsed frame time rather than by one per
            // frame.
            this.attrs[9] -= canvas.frameDelta;
            if (this.attrs[9] <= 0) {
                this.changeState(3);
                return;
            }
            break;

        case 3:
            // The slide-out reverses the same step back to the start offset attrs[2].
            this.attrs[6] -= this.attrs[1];
            if ((this.attrs[6] <= this.attrs[2] && this.attrs[0] == 0) ||
                    (this.attrs[6] >= this.attrs[2] && this.attrs[0] == 1)) {
                this.attrs[6] = this.attrs[2];
                this.changeState(4);
                return;
            }
            break;

        case 4:
            this.release();
            // Releasing the panel also clears the game's selected slot.
            game.selectedSlot = null;
            break;

        default:
            break;
        }
    }

    // ════════════════════════════════════════════════════════════════
    // ══ ENEMY TYPE DATA ══
    // ════════════════════════════════════════════════════════════════

    private static int getIconIndex(int kind) {
        int icon = 0;
        switch (kind) {
        case 1:
            icon = 16;
            break;
        case 2:
            icon = 0;
            break;
        case 3:
            icon = 8;
            break;
        case 5:
            icon = 35;
            break;
        case 6:
            icon = 43;
            break;
        case 8:
            icon = 55;
            break;
        case 9:
            icon = 51;
            break;
        // Unlisted kinds get icon 0, the same as kind 2.
        default:
            break;
        }
        return icon;
    }

    private static int getSpawnWeight(int kind) {
        int spawnWeight = 0;
        switch (kind) {
        case 1:
            spawnWeight = 35;
            break;

        case 2:
            spawnWeight = 15;
            break;

        case 3:
            spawnWeight = 20;
            break;

        case 8:
            spawnWeight = 2;
            break;

        case 9:
            spawnWeight = 2;
            break;

        case 5:
            spawnWeight = 15;
            break;
        case 6:
            spawnWeight = 50;
            break;
        case 0:
            spawnWeight = 10;
            break;
        default:
            spawnWeight = 0;
            break;
        }

        return spawnWeight;
    }

    /**
     * With the weights above, the total over kinds 0 to 9 is 149. Kinds 4 and 7 weigh 0, and kind
     * 0 counts even though canSpawnType rejects it, so this is the most entries the spawn loop can
     * push.
     */
    private static int getTotalSpawnWeight() {
        int swSum = 0;
        for (int i = 0; i < 10; i++) {
            swSum += getSpawnWeight(i);
        }
        return swSum;
    }

    /**
     * Kinds absent from the switch, 8 and 9, are always allowed. Kinds 0, 4 and 7 never are.
     */
    private static boolean canSpawnType(int aii) {
        boolean canSpawnType = true;
        switch (aii) {
        case 1:
            canSpawnType = game.player.getIconIndex(0) != -1 || game.player.getIconIndex(1) != -1
                    || game.player.getIconIndex(2) != -1 || game.player.getIconIndex(3) != -1;
            break;

        case 5:
            canSpawnType = game.player.getIconIndex(8) != -1 || game.player.getIconIndex(9) != -1
                    || game.player.getIconIndex(10) != -1 || game.player.getIconIndex(11) != -1;
            break;

        case 2:
            canSpawnType = !game.isFull() && !game.isClear();
            break;

        case 3:
            canSpawnType = game.player.hasEnergy();
            break;

        case 6:
            canSpawnType = game.player.resetAnimState();
            break;

        case 0:
            canSpawnType = false;
            break;
        case 4:
            canSpawnType = false;
            break;
        case 7:
            canSpawnType = false;
            break;
        }

        return canSpawnType;
    }

    private void updateSpawn() {
        if (this.isDead() || this.tickCountdown()) {
            return;
        }

        // The cooldown in attrs[4] runs only while no child exists.
        if (this.child == null && this.attrs[4] > 0) {
            this.attrs[4]--;
        }

        // A child carrying flag 65536 is dropped so a new one can be spawned.
        if (this.child != null && this.child.hasFlags(65536)) {
            this.child = null;
        }

        boolean spawnReady = this.child == null && this.attrs[4] <= 0;
        if (spawnReady) {
            if (game.randomInt(0, 100) < this.attrs[2]) {
                int totalWeight = getTotalSpawnWeight();
                game.resetItems(totalWeight);

                for (int i = 0; i < 10; i++) {
                    // attrs[1] is a bitmask in which bit i enables kind i. Each allowed kind is
                    // pushed once per weight point, so with kinds 1 and 3 enabled there are 55
                    // entries and kind 1 wins 35 of 55.
                    if (anyFlag(this.attrs[1], 1 << i) && canSpawnType(i)) {
                        int count = getSpawnWeight(i);
                        for (int j = 0; j < count; j++) {
                            game.pushItem(new Integer(i));
                        }
                    }
                }

                if (game.getItemCount() > 0) {
                    // The chosen kind is mapped through getIconIndex before the cannon is created.
                    int chosenKind = getIconIndex(((Integer) game.pickRandomItem()).intValue());
                    this.child = createCannon(this.posX, this.posY, chosenKind);
                    if (this.child != null && this.hasFlags(512)) {
                        this.child.setFlags(512);
                        this.child.bonus2 = 70;
                    }
                }
            }

            // The cooldown is reloaded whether or not the chance roll succeeded.
            this.attrs[4] = this.attrs[3];
        }
    }

    /**
     * Given a string with an embedded "%s" placeholder, substitute it with the
     * supplied string value and return the completed string.
     */
    static String fillPlaceholder(String text, String replacement) {
        // Stays empty unless the first '%' is followed by 's' or 'S'; text with no '%' at all is
        // returned unchanged above.
        String result = "";
        int startIdx = text.indexOf('%');

        if (startIdx < 0) {
            return text;
        }

        int endIdx = text.indexOf('%', startIdx);
        // Only the first '%' is examined, and endIdx always equals startIdx; any later "%s" in the
        // text is copied unchanged.
        if (text.charAt(endIdx + 1) == 's' || text.charAt(endIdx + 1) == 'S') {
            result = result + text.substring(0, endIdx);
            result = result + replacement;
            result = result + text.substring(endIdx + 2, text.length());
        }

        return result;
    }
}
