import javax.microedition.lcdui.Graphics;

class Actor {
    int state;
    int previousState;
    int type;
    int posX;
    int posY;
    private int duration;
    private int ttl;
    int stepX;
    int stepY;
    int anchorX;
    int anchorY;
    private int spareValue;
    int[] params;
    int[] triggerRect = new int[4];
    int[] boundsRect = new int[4];
    public static Position[] nodes = new Position[50];
    int drawDepth;
    Animation animation;
    int id;
    ScriptRunner script;
    private Actor linkedActor;
    Actor destination;
    Actor attachedActor;
    byte[] attributes = new byte[13];
    private int spareCount;
    static boolean sharedFlag;
    Actor target;
    public Position currentNode;
    public static int globalCounter = 0;
    private int spareTimer = 0;
    private long lastChaseTime = 0L;
    private boolean chaseTimerActive = false;
    private static Actor[][] squads;
    private static Actor[] waveUnits = new Actor[50];
    private static int waveUnitCount = 0;
    private static int[] unitCountsByType = new int[5];
    static Actor currentSpawner;
    private static int waveNumber = 0;
    private static int nextId = 10000;
    private static int messageTimer;
    static int[][] cellCosts;

    private void updateAi() {
        if (runScript()) {
            return;
        }
        target = Game.findTarget(this);
        preUpdate();
        if (canAttack()) {
            stopMoving();
        }
        // These timers count down once per tick and stop at 0, never going negative.
        if (params[14] > 0) {
            params[14]--;
        }
        if (params[20] > 0) {
            params[20]--;
        }
        if (params[24] > 0) {
            params[24]--;
        }
        if (params[21] > 0) {
            params[21]--;
        }
        if (params[36] > 0) {
            params[36]--;
        }
        if (!isBusy()) {
            resetAnimState();
        }
        Position position;
        // Any actor outside the listed states that stands on a node of kind 12 or 4 claims it and
        // switches to state 36. It does this before the state switch, so the new state takes
        // effect this tick.
        if (!isBuilding() && !isKindFour() && state != 9 && state != 11 && state != 28 && state != 0 && state != 3
                && state != 36 && state != 37 && state != 20 && state != 54 && state != 62
                && (position = getNode(params[17])) != null && (position.kind == 12 || position.kind == 4)) {
            currentNode = position;
            if (currentNode != null) {
                currentNode.occupy();
            }
            setAction(36);
        }
        // Kind-four actors live on params[36], which is set to 320 when they spawn. When it runs
        // out they are released and destroyed, except in state 0.
        if (isKindFour() && state != 0 && params[36] <= 0) {
            Game.releaseActor(this);
            destroy();
        }
        switch (state) {
            case 0:
                if (params[18] == 1) {
                    if (!isKindFiveActive() && !isKindFour()) {
                        setAction(1);
                    } else {
                        params[36] = 320;
                        setAction(48);
                    }
                } else if (params[18] == 0) {
                    if (isKindFour()) {
                        params[36] = 320;
                        setAction(49);
                    } else {
                        setAction(2);
                    }
                }
                if (params[6] > 0) {
                    script = new ScriptRunner();
                    script.start(ScriptRunner.indexOf(params[6]));
                    script.wake();
                    // Setting the id to -1 stops the start-up script from being created again.
                    params[6] = -1;
                    runScript();
                }
                break;
            case 1:
            case 49:
                if (shouldWander()) {
                    if (isKindFiveActive()) {
                        setAction(50);
                        break;
                    }
                    if (isKindFour()) {
                        setAction(65);
                        break;
                    }
                    setAction(3);
                    break;
                }
                if (!isKindFiveActive() && Game.randomInt(0, 100) < 5) {
                    if (isKindFour()) {
                        setAction(65);
                        break;
                    }
                    setAction(4);
                }
                break;
            case 2:
                if (animation.getFrame() != params[0]) {
                    setAnimation(params[0], -1);
                }
                if (shouldWander()) {
                    if (isKindFiveActive()) {
                        setAction(50);
                        break;
                    }
                    setAction(3);
                }
                break;
            case 3:
                if (!isKindFour()) {
                    moveTowards(Game.player);
                }
                if (params[23] > 0) {
                    params[23]--;
                    break;
                }
                if (!isKindOne() && !isKindTwo()) {
                    if (isKindFiveActive()) {
                        setAction(50);
                        break;
                    }
                    if (isKindFour()) {
                        Position node = getNode(params[17]);
                        if (node != null && node.kind == 12) {
                            currentNode = node;
                            if (currentNode != null) {
                                currentNode.occupy();
                            }
                            setAction(37);
                        }
                        break;
                    }
                    setAction(5);
                    break;
                }
                setAction(6);
                break;
            case 4:
            case 65:
                if (shouldWander()) {
                    if (isKindFour()) {
                        setAction(66);
                        break;
                    }
                    setAction(3);
                    break;
                }
                // A new diagonal is chosen whenever either component is zero. Both components get
                // the same size with random signs.
                if (stepX == 0 || stepY == 0) {
                    int stepSize = getStepSize();
                    stepX = (Game.coinFlip() ? 1 : -1) * stepSize;
                    stepY = (Game.coinFlip() ? 1 : -1) * stepSize;
                }
                moveStep(posX + stepX, posY + stepY);
                // Clearing the step when the path check fires forces a new random diagonal on the
                // next tick.
                if (checkPath()) {
                    stepX = 0;
                    stepY = 0;
                }
                // There is a 2% chance per tick to stop wandering. Idle actors in state 1 start
                // wandering at 5% per tick.
                if (Game.randomInt(0, 100) < 2) {
                    if (isKindFour()) {
                        setAction(49);
                        break;
                    }
                    setAction(1);
                }
                break;
            case 5:
            case 51: {
                boolean mayGiveUp = true;
                if (!Game.isFireHeld()) {
                    chaseTimerActive = false;
                    mayGiveUp = false;
                }
                // The chase may only be dropped while fire is held and at least 5000 ms have
                // passed since the last stamp taken during a chase. Releasing fire cancels the
                // stamp.
                if (chaseTimerActive && System.currentTimeMillis() - lastChaseTime <= 5000L) {
                    mayGiveUp = false;
                }
                // Give up only when behind the target and either sight or a hit is blocked.
                if (mayGiveUp && isBehind()
                        && (!hasLineOfSight(posX, posY, target.posX, target.posY) || !canHit(this, target))) {
                    chaseTimerActive = false;
                    setAction(45);
                    break;
                }
                moveTowards(target);
                // Attack starts within a distance of 23, and only if a hit is possible. Otherwise
                // the actor keeps circling the target.
                if (Game.distanceBetween(target, this) <= 23 && canHit(this, target)) {
                    if (isKindFiveActive()) {
                        setAction(53);
                        break;
                    }
                    setAction(7);
                    break;
                }
                moveAround(target.posX, target.posY, getStepSize(), getStepSize());
                if (Game.isFireHeld()) {
                    chaseTimerActive = true;
                    lastChaseTime = System.currentTimeMillis();
                }
                break;
            }
            case 6:
            case 50:
                if (animation.isFinished()) {
                    if (isKindFiveActive()) {
                        setAction(51);
                        break;
                    }
                    setAction(5);
                }
                break;
            case 7:
                updateAttack();
                break;
            case 8:
                if (params[21] <= 0) {
                    setAction(1);
                }
                break;
            case 9:
            case 11:
                if (animation.isFinished()) {
                    setAction(5);
                }
                break;
            case 12:
                if (checkFlag(32)) {
                    setAction(15);
                }
                break;
            case 15:
            case 16:
            case 55:
            case 56:
            case 58:
            case 59:
            case 67:
                die();
                break;
            case 19:
            case 57:
            case 60:
            case 61:
            case 68:
                // params[25] is the number of ticks the body stays before removal. The unit leaves
                // the wave lists before it is destroyed.
                if (--params[25] <= 0) {
                    removeUnit(this);
                    if (isKindFour()) {
                        Game.releaseActor(this);
                    }
                    destroy();
                }
                break;
            case 20:
                updateState20();
                break;
            case 21:
                updateState21();
                break;
            case 22:
                if (isReady() && checkFlag(256)) {
                    setAction(1);
                }
                break;
            case 23:
                updateState23();
                break;
            case 24:
                if (animation.isFinished()) {
                    setAction(25);
                }
                break;
            case 25:
                if (animation.isFinished()) {
                    setAction(1);
                }
                break;
            case 36:
            case 37:
                updateNodeState();
                break;
            case 45:
            case 52:
                updateState45();
                break;
            case 48:
                if (animation.isFinished()) {
                    setAction(49);
                }
                break;
            case 53:
                updateState53();
                break;
            case 54:
                updateState54();
                break;
            case 62:
                updateState62();
                break;
            case 66:
                if (stepX == 0 && stepY == 0) {
                    // The direction is taken from the player-to-actor vector, so the actor moves
                    // away from the player.
                    int direction = getDirFromAngle(posX - Game.player.posX, posY - Game.player.posY);
                    if (!tryMoveDirection(direction)) {
                        // try neighbouring directions, starting on a random side
                        for (int offset = 1; offset <= 3; offset++) {
                            int sign = Game.coinFlip() ? 1 : -1;
                            if (tryMoveDirection(direction - sign * offset) || tryMoveDirection(direction + sign * offset)) {
                                break;
                            }
                        }
                    }
                    // params[37] is reloaded from params[7] only when a new direction is picked.
                    params[37] = params[7];
                }
                moveStep(posX + stepX, posY + stepY);
                // A blocked next step clears the direction so a new one is picked next tick. The
                // move is committed only when the following step is also clear.
                if (!canMoveTo(posX + stepX, posY + stepY)) {
                    stepX = 0;
                    stepY = 0;
                    break;
                }
                commitMove();
                break;
            default:
                break;
        }
        postUpdate();
    }

    private void checkArrival() {
        // Leaving the trigger rectangle always resets the sequence to state 0. Standing inside
        // moves it from 0 to 1, and then, once the countdown finishes, the player is moved to the
        // node.
        if (Game.pointInRect(Game.player.posX, Game.player.posY, triggerRect)) {
            if (state == 0) {
                Game.player.setSpeech(72);
                Game.startCountdown(4);
                state = 1;
                if (params[4] > 0) {
                    script = new ScriptRunner();
                    script.start(ScriptRunner.indexOf(params[4]));
                    script.wake();
                    runScript();
                }
                return;
            }
            if (state == 1 && Game.isTimerDone()) {
                if (currentNode == null) {
                    // The node from params[2] is looked up once and kept for later arrivals.
                    currentNode = getNode(params[2]);
                }
                Game.player.currentNode = currentNode;
                Game.player.setSpeech(73);
                Game.player.posX = currentNode.x;
                Game.player.posY = currentNode.y;
                // The player gets the same flag 512 and draw depth 70 on kind-12 nodes that
                // spawned drops get in maybeSpawnMinion. Otherwise both are reset to 20.
                if (Game.player.getKind() == 12) {
                    Game.player.setFlags(512);
                    Game.player.drawDepth = 70;
                } else {
                    Game.player.clearFlags(512);
                    Game.player.drawDepth = 20;
                }
                // Positions carry 8 fractional bits, so >> 8 gives whole units before the fixed
                // offsets are applied.
                Game.setOrigin((currentNode.x >> 8) - 88, (currentNode.y >> 8) - 102);
                Game.offsetX = -88;
                Game.offsetY = -102;
                // The destination is looked up by id only once. An id of -1 means there is none.
                if (params[3] != -1 && destination == null) {
                    destination = Game.searchSpriteById(params[3]);
                }
                if (destination != null) {
                    if (Game.activeUnit != null) {
                        Game.activeUnit = null;
                        Game.clearRect(Game.rowOffsets);
                    }
                    // The destination is updated with the origin at the node, then the saved
                    // origin is restored. A frame is advanced after each step.
                    destination.update(false);
                    Game.advanceFrame();
                    Game.setOrigin(Game.savedOriginX, Game.savedOriginY);
                    Game.advanceFrame();
                }
                if (Game.activeUnit != null) {
                    Game.activeUnit = null;
                    Game.clearRect(Game.rowOffsets);
                }
                Game.startCountup(4);
            }
        } else {
            state = 0;
        }
    }

    /**
     * Ids count up from 10000, and resetCounters starts them there again.
     */
    public static int generateId() {
        int newId = nextId;
        nextId++;
        return newId;
    }

    public static void paintMessage(Graphics graphics) {
        if (!Game.isPaused() && !Game.isTransitioning() && currentSpawner != null) {
            String str = "";
            if ("" != "") {
                Game.drawSpriteText(graphics, str, Game.sprites[5], 171, 40, 24, true, 0);
            }
            // messageTimer is set to 5 and drops once per paint, so the message shows for at most
            // 5 paints.
            if (--messageTimer >= 0) {
                String str2 = "";
                if (currentSpawner.state != 1) {
                    str2 = fillPlaceholder(new StringBuffer().append("\\0").append(Game.statusMessage).toString(),
                            new StringBuffer().append("").append(waveNumber).toString());
                    Game.tutorialDone = false;
                }
                if (str2 != "") {
                    Game.drawSpriteText(graphics, str2, Game.sprites[3], 88, 68, 3, true, 1);
                    return;
                }
                Game.tutorialDone = false;
            }
        }
    }

    public static void resetCounters() {
        waveNumber = 0;
        nextId = 10000;
    }

    public static void startWave(Actor spawner) {
        // All wave and squad state is cleared before the spawner is checked, so passing null just
        // ends the current wave.
        waveUnitCount = 0;
        for (int i2 = 0; i2 < waveUnits.length; i2++) {
            waveUnits[i2] = null;
        }
        for (int i3 = 0; i3 < unitCountsByType.length; i3++) {
            unitCountsByType[i3] = 0;
        }
        if (squads != null) {
            for (int i4 = 0; i4 < squads.length; i4++) {
                for (int i5 = 0; i5 < squads[i4].length; i5++) {
                    squads[i4][i5] = null;
                }
                squads[i4] = null;
            }
            squads = null;
        }
        currentSpawner = spawner;
        if (spawner != null) {
            // Each wave uses up one of the spawner's params[2].
            currentSpawner.params[2]--;
            messageTimer = 5;
            // The counter is bumped for every wave except the first since the last reset.
            if (waveNumber > 0) {
                Game.bumpCounter();
            }
            waveNumber++;
            Actor source = currentSpawner;
            int firstType = -1;
            for (int unitType = 0; unitType < unitCountsByType.length; unitType++) {
                // Only the lowest enabled bit in params[7] gets params[3] units. Any other enabled
                // types get units only through the redistribution below.
                if (hasBit(source.params[7], 1 << unitType)) {
                    unitCountsByType[unitType] = source.params[3];
                    firstType = unitType;
                    break;
                }
            }
            if (firstType == -1) {
                System.out.println("must have at least one enemy type!");
                return;
            }
            if (totalUnitCost() < source.params[0]) {
                // move units from the first type to the other enabled types until the cost budget is met
                int length = unitCountsByType.length;
                // Each pass moves one unit at a time from the first enabled type to each later
                // type that params[7] enables, checking the cost after every move. Reaching
                // params[0] exactly ends the loop. A move that overshoots is undone, and length
                // drops to that type, so it and every type after it are never tried again. If the
                // cost is still short, the next type is tried. A new pass starts only while some
                // enabled type is still in range and the budget is not met exactly.
                distribute: while (true) {
                    int skipped = 0;
                    int unitType = firstType + 1;
                    while (true) {
                        if (unitType < length) {
                            if (!hasBit(source.params[7], 1 << unitType)) {
                                skipped++;
                                unitType++;
                                continue;
                            }
                            unitCountsByType[firstType]--;
                            unitCountsByType[unitType]++;
                            if (totalUnitCost() > source.params[0]) {
                                unitCountsByType[firstType]++;
                                unitCountsByType[unitType]--;
                                length = unitType;
                            } else if (totalUnitCost() != source.params[0]) {
                                unitType++;
                                continue;
                            }
                        }
                        if (skipped != length - (firstType + 1) && firstType + 1 != length
                                && totalUnitCost() != source.params[0]) {
                            break;
                        }
                        break distribute;
                    }
                }
            } else {
                // Cost is already at or over budget, so the first type is resized to fit. For
                // example, a budget of 20 at a cost of 3 per unit gives 6 units, and the remaining
                // 2 points go unused.
                unitCountsByType[firstType] = source.params[0] / MusicData.trackIndices[firstType];
            }
            for (int unitType = 0; unitType < unitCountsByType.length; unitType++) {
                for (int n = 0; n < unitCountsByType[unitType]; n++) {
                    Actor unit = null;
                    int targetIndex = source.params[12];
                    switch (unitType) {
                        case 0: {
                            int variant = Game.randomInt(0, 1);
                            unit = spawnUnit(source.posX, source.posY, variant);
                            break;
                        }
                        case 1:
                            unit = spawnUnit(source.posX, source.posY, 2);
                            break;
                        case 2:
                            unit = spawnUnit(source.posX, source.posY, 5);
                            break;
                        case 3:
                            unit = spawnUnit(source.posX, source.posY, 1);
                            break;
                        case 4: {
                            short[] spawnData = new short[20];
                            spawnData[0] = 22;
                            spawnData[1] = -1;
                            spawnData[2] = (short) Coords.fromFixed(source.posX);
                            spawnData[3] = (short) Coords.fromFixed(source.posY);
                            spawnData[4] = 0;
                            spawnData[5] = 0;
                            spawnData[6] = 20;
                            spawnData[9] = 0;
                            spawnData[7] = 50;
                            spawnData[8] = 0;
                            spawnData[10] = -1;
                            spawnData[12] = 0;
                            spawnData[14] = -1;
                            spawnData[15] = -1;
                            spawnData[13] = -1;
                            spawnData[11] = -1;
                            spawnData[17] = (short) Game.randomInt(16, 48);
                            spawnData[18] = -1;
                            unit = create(22, spawnData);
                            break;
                        }
                        default:
                            break;
                    }
                    setTargetIndex(unit, targetIndex);
                    unit.id = generateId();
                    unit.setFlags(52);
                    // Only the first 50 units are tracked. Units beyond that still spawn but are
                    // not in any wave list.
                    if (unit != null && waveUnitCount < waveUnits.length) {
                        waveUnits[waveUnitCount] = unit;
                        waveUnitCount++;
                    }
                }
            }
            // Each slot swaps with any random slot, so units from different types are mixed before
            // being cut into consecutive squads.
            for (int n = 0; n < waveUnitCount; n++) {
                int swapIndex = Game.randomInt(0, waveUnitCount - 1);
                Actor swapped = waveUnits[n];
                waveUnits[n] = waveUnits[swapIndex];
                waveUnits[swapIndex] = swapped;
            }
            if (source.hasSquads()) {
                // params[14] is the index of the active squad. Resetting it to 0 makes the
                // lightest squad first once sorting is done.
                source.params[14] = 0;
                int squadCount = source.params[15];
                // Each squad gets the live-unit count divided by the squad count, and the last
                // squad also takes the remainder. For example, 10 units in 3 squads gives sizes 3,
                // 3 and 4.
                int perSquad = countLiveUnits() / squadCount;
                // per squad: start index, size, total weight
                int[][] squadInfo = new int[squadCount][3];
                int squad = 0;
                int filled = 0;
                for (int n = 0; n < waveUnitCount; n++) {
                    Actor unit = waveUnits[n];
                    filled++;
                    if (n % perSquad == 0) {
                        if (squad < squadCount - 1 && filled >= perSquad) {
                            squad++;
                            filled = 0;
                        }
                        squadInfo[squad][0] = n;
                        if (squad < squadCount - 1) {
                            squadInfo[squad][1] = perSquad;
                        } else {
                            squadInfo[squad][1] = perSquad + countLiveUnits() % squadCount;
                        }
                    }
                    int[] info = squadInfo[squad];
                    int weightSoFar = info[2];
                    int weight;
                    switch (unit.type) {
                        case 1:
                            weight = unit.isKindOne() ? 1 : unit.isKindTwo() ? 3 : unit.isKindFiveActive() ? 4 : 5;
                            break;
                        case 22:
                            weight = 6;
                            break;
                        default:
                            weight = 0;
                            break;
                    }
                    info[2] = weightSoFar + weight;
                }
                // This sorts squads by total weight, ascending, so squads[0] is always the
                // lightest. Start, size and weight are swapped together so each row stays
                // consistent.
                for (int i18 = 0; i18 < squadInfo.length - 1; i18++) {
                    for (int i19 = i18 + 1; i19 < squadInfo.length; i19++) {
                        if (squadInfo[i18][2] > squadInfo[i19][2]) {
                            int start = squadInfo[i18][0];
                            int size = squadInfo[i18][1];
                            int weight = squadInfo[i18][2];
                            squadInfo[i18][0] = squadInfo[i19][0];
                            squadInfo[i18][1] = squadInfo[i19][1];
                            squadInfo[i18][2] = squadInfo[i19][2];
                            squadInfo[i19][0] = start;
                            squadInfo[i19][1] = size;
                            squadInfo[i19][2] = weight;
                        }
                    }
                }
                squads = new Actor[squadCount][];
                for (int i23 = 0; i23 < squadInfo.length; i23++) {
                    int unitIndex = squadInfo[i23][0];
                    squads[i23] = new Actor[squadInfo[i23][1]];
                    for (int i25 = 0; i25 < squadInfo[i23][1]; i25++) {
                        squads[i23][i25] = waveUnits[unitIndex];
                        unitIndex++;
                    }
                }
            }
        }
    }

    private static void removeUnit(Actor actor) {
        if (actor != null && currentSpawner != null) {
            for (int i3 = 0; i3 < waveUnitCount; i3++) {
                if (waveUnits[i3] == actor) {
                    waveUnits[i3] = null;
                    break;
                }
            }
            // Only the active squad (params[14]) is searched. A unit already cleared from
            // waveUnits above may stay listed in other squads.
            if (currentSpawner.hasSquads()) {
                int squad = currentSpawner.params[14];
                for (int i5 = 0; i5 < squads[squad].length; i5++) {
                    if (squads[squad][i5] == actor) {
                        squads[squad][i5] = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Slots nulled by removeUnit and dead units are both left out of the count.
     */
    private static int countLiveUnits() {
        int count = 0;
        for (int i3 = 0; i3 < waveUnitCount; i3++) {
            Actor actor = waveUnits[i3];
            if (actor != null && !isDead(actor)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The last matching slot wins. Removed units are null and are skipped.
     */
    public static Actor findUnitById(int unitId) {
        Actor actor = null;
        for (int i3 = 0; i3 < waveUnitCount; i3++) {
            Actor candidate = waveUnits[i3];
            if (candidate != null && candidate.id == unitId) {
                actor = candidate;
            }
        }
        return actor;
    }

    private void maybeSpawnMinion(Actor actor) {
        // params[10] is a percent chance. Each drop type enabled in params[9] and allowed is
        // pushed once per weight point, so the pick is proportional to weight. For example,
        // weights 1 and 3 give 25% and 75%.
        if (Game.randomInt(0, 100) < params[10]) {
            Game.resetItems(getDropPoolSize());
            for (int i2 = 0; i2 < 10; i2++) {
                if (hasBit(params[9], 1 << i2) && isDropAllowed(i2)) {
                    int spawnWeight = getSpawnWeight(i2);
                    for (int i3 = 0; i3 < spawnWeight; i3++) {
                        Game.pushItem(new Integer(i2));
                    }
                }
            }
            if (Game.getItemCount() > 0) {
                int iconIndex = getIconIndex(((Integer) Game.pickRandomItem()).intValue());
                Actor actor2;
                // A drop from an actor flagged 512 inherits that flag and draw depth 70.
                if ((actor2 = createBuilding(actor.posX, actor.posY, iconIndex)) != null && actor.hasFlags(512)) {
                    actor2.setFlags(512);
                    actor2.drawDepth = 70;
                }
            }
        }
    }

    private static int totalUnitCost() {
        int total = 0;
        for (int i3 = 0; i3 < unitCountsByType.length; i3++) {
            total += unitCountsByType[i3] * MusicData.trackIndices[i3];
        }
        return total;
    }

    public static int lookupValue(Actor actor, int group, int index) {
        if (actor == null) {
            // A null actor gives -1 rather than a table value.
            return -1;
        }
        int row = 0;
        switch (actor.type) {
            case 1:
                if (actor.isKindThree()) {
                    row = 1;
                } else if (actor.isKindTwoAlt()) {
                    row = 2;
                } else if (actor.isKindFive()) {
                    row = 4;
                } else if (actor.isKindOne()) {
                    row = 0;
                }
                break;
            case 22:
                row = 5;
                break;
            default:
                break;
        }
        // Each group spans 4 columns, so index must be 0 to 3. For example, group 2 with index 1
        // reads column 9. Actor types other than 1 and 22 use row 0.
        return cellCosts[row][(group << 2) + index];
    }

    private boolean hasSquads() {
        // A wave is split into squads only when params[15] asks for 2 or more.
        if (params[15] >= 2) {
            return true;
        }
        return false;
    }

    private static void setTargetIndex(Actor actor, int targetIndex) {
        // The index is stored only while fire, jump or menu is held. Type 1 keeps it in params[32]
        // and type 22 in params[17].
        if (Game.isFireHeld() || Game.isJumpHeld() || Game.isMenuHeld()) {
            if (actor != null) {
                switch (actor.type) {
                    case 1:
                        actor.params[32] = targetIndex;
                        return;
                    case 22:
                        actor.params[17] = targetIndex;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void changeState(int newState) {
        switch (newState) {
            // Entering state 1 restarts the 5-paint message timer. The old state is kept in
            // previousState.
            case 1:
                messageTimer = 5;
                break;
            default:
                break;
        }
        previousState = state;
        state = newState;
    }
}
