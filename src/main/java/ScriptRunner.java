/**
 * Runs step-based scripts stored in GameScreen.layers, where each script is a set of byte layers
 * and each layer is a stream of records tagged with the step at which they apply. begin loads a
 * script and reads each layer's start offset, and wake sets step 0. advance is then called with
 * elapsed time; it takes a step every 62 time units, or on every call while sticky. On each step
 * it consumes the records that are due and interpolates positions toward records still ahead.
 * Record parameters are carried out through runCommand, skipOperand and applyEffect, which act on
 * actors and GameScreen statics. halt ends a run or restarts it if a restart was requested, and
 * advance calls it once every layer is exhausted.
 */
public final class ScriptRunner {
    /**
     * Set by scope-1 command 1, and cleared by begin; it makes the next halt restart the same
     * script instead of dropping it.
     */
    private boolean restartPending;
    /**
     * Time gathered toward the next step; a step is taken once it reaches 62, and begin and the
     * 22/32/42 tags set it to 62 so the next advance steps at once.
     */
    int tickCounter;
    /**
     * Step counter: -1 after begin until wake, -2 after halt, otherwise the step the next advance
     * will process.
     */
    private short state;
    /**
     * Per-layer read position of the next unconsumed record; null after a halt without restart.
     */
    private int[] offsets;
    /**
     * Index into GameScreen.layers rather than the id matched by indexOf; -1 until the first
     * begin.
     */
    private int scriptId    = -1;
    /**
     * When set, it replaces every actor lookup in the layers and in the 34..36 skip check; start
     * passes null.
     */
    private Actor target    = null;
    /**
     * Set while a camera layer (type 1) has run, so that halt restores the camera and clears the
     * rows.
     */
    private boolean hasPending = false;
    /**
     * Set by scope-1 command 12; while set, the key with mask 65536 turns on sticky mode.
     */
    public boolean active = false;
    /**
     * Layers index to switch to at the end of the current advance; reset to -1 at the start of
     * each advance.
     */
    private int queuedId    = -1;
    private int ownerId     = -1;
    /**
     * While set, and unless sticky, advance does nothing at all.
     */
    public boolean paused;
    /**
     * Fast mode: every advance takes a step regardless of time, and sounds and new global
     * dialogues are skipped; wake and halt clear it.
     */
    public boolean sticky;
    /**
     * Toggled by scope-1 command 10 and reset to false by begin.
     */
    public boolean flipped;

    /**
     * Replaces the actor id of the first actor layer (type 2) in the script whose id is
     * {@code dialogId}, unless the actor it currently refers to is locked.
     *
     * @return {@code true} if the id was replaced; {@code false} if the script or its
     *         actor layer was not found or the current actor is locked.
     */
    public static boolean setSlot(int dialogId, int value) {
        // indexOf turns the script id into a layers index, and -1 means that no such script
        // exists.
        int idx = indexOf(dialogId);
        if (idx < 0) {
            return false;
        }

        byte[][] bytecode = GameScreen.layers[idx];
        for (int i = 0; i < bytecode.length; i++) {
            byte[] layer = bytecode[i];
            // Only actor layers carry an actor id, held in bytes 2 and 3.
            if (layer[0] != 2) {
                continue;
            }
            // Little-endian unsigned 16-bit value: bytes 0x34, 0x12 give 0x1234, which is 4660.
            int actorId = (layer[2] & 0xFF) + ((layer[3] & 0xFF) << 8);
            Actor actor = GameScreen.findSpriteById(actorId);
            // A locked actor keeps its id, and the search stops here without trying a later actor
            // layer.
            if (actor != null && actor.isLocked()) {
                return false;
            }
            // Written back little-endian; only the low 16 bits of value are kept, so 70000 is
            // stored as 4464.
            layer[2] = (byte) value;
            layer[3] = (byte) (value >> 8);
            return true;
        }
        return false;
    }

    /**
     * Starts a script with no actor context ({@link #target} stays {@code null}).
     */
    public final void start(int scriptId) {
        begin(scriptId, null);
    }

    /**
     * Loads the script at layers index scriptId and resets the per-run state, leaving state at -1
     * so that nothing runs until wake.
     */
    private void begin(int scriptId, Actor target) {
        this.target = target;
        // 62 equals the step threshold, so the first advance after wake takes a step at once.
        tickCounter = 62;
        state = -1;
        hasPending = false;
        restartPending = false;
        flipped = false;

        byte[][] bytecode = GameScreen.layers[scriptId];
        offsets = new int[bytecode.length];
        for (int i = 0; i < bytecode.length; i++) {
            byte[] layer = bytecode[i];
            // The last two bytes of each layer hold, little-endian, the offset of its first
            // record; they also mark its end, since a layer is exhausted once its offset reaches
            // length - 2.
            offsets[i] = (layer[layer.length - 2] & 0xFF)
                    + ((layer[layer.length - 1] & 0xFF) << 8);
        }
        this.scriptId = scriptId;
    }

    /**
     * Must follow begin: state 0 lets advance run, starting with step 0.
     */
    public final void wake() {
        sticky = false;
        state = 0;
    }

    public final void halt() {
        active = false;
        sticky = false;
        // -2 makes isFinished true and isRunning false.
        state = -2;

        // Only the global dialog runner releases the active unit and a scripted player's link.
        if (GameScreen.currentDialog == this) {
            GameScreen.activeUnit = null;
            if (GameScreen.player != null && GameScreen.player.isScripted()) {
                GameScreen.player.link = null;
            }
        }

        // A camera layer ran during this script, so the camera goes back to mode 1 unless mode 10
        // is set, and the rows are cleared.
        if (hasPending) {
            if (GameScreen.cameraMode != 10) {
                GameScreen.setCameraMode(1);
            }
            GameScreen.clearRect(GameScreen.rowOffsets);
        }

        // The restart keeps the same script index and target and sets state 0 directly, so the
        // runner loops without a wake call; begin clears restartPending, so each loop needs
        // command 1 again.
        if (restartPending) {
            this.active = false;
            begin(scriptId, target);
            state = 0;
        } else {
            // scriptId is kept, so isFinished keeps reporting true through state -2.
            offsets = null;
            target = null;
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Finds the index of the script whose id in {@link GameScreen#scriptOffsets}
     * equals {@code value}.
     *
     * @return index into {@code scriptOffsets}, or {@code -1} if not found.
     */
    public static int indexOf(int value) {
        // Linear scan; when ids repeat, the first index wins.
        for (int i = 0; i < GameScreen.scriptOffsets.length; i++) {
            if (GameScreen.scriptOffsets[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** True while the script waits, paused, for a dialogue to close. */
    public final boolean isWaiting() {
        return paused;
    }

    public final boolean isRunning() {
        // False both before wake (state -1) and after halt (state -2).
        return scriptId >= 0 && state >= 0;
    }

    public final boolean isFinished() {
        // A runner that never loaded a script counts as finished; one begun but not woken is
        // neither running nor finished.
        if (scriptId < 0) {
            return true;
        }
        return state == -2;
    }

    /**
     * Takes at most one step per call and reads at most one record per layer during that step.
     */
    public final void advance(int delta) {
        // Sticky mode overrides pause.
        if (paused && !sticky) {
            return;
        }

        queuedId = -1;

        Actor actor = null;

        // This runs even when no script is loaded: it plays sound 25, starts the banner timer and
        // clears the keys so that the press is not seen again.
        if (active && GameScreen.isPressed(65536)) {
            GameScreen.playSound(25);
            sticky = true;
            GameScreen.bannerTimer = 6;
            GameScreen.resetKeys();
        }

        if (scriptId < 0 || state < 0) {
            return;
        }

        int weight = 1;
        byte[][] bytecode = GameScreen.layers[scriptId];
        // prevState is the step processed in this call; state moves on to the next one below.
        short prevState = state;

        // Example with delta 20: after begin tickCounter is 62, so the first call steps (62 - 62 +
        // 20 = 20), the next three calls only add (40, 60, 80), and the fifth steps with 80 - 62 +
        // 20 = 38. While sticky, every call steps and tickCounter can fall below zero.
        if (sticky || tickCounter >= 62) {
            tickCounter -= 62;
            tickCounter += delta;
            state++;
        } else {
            tickCounter += delta;
            return;
        }

        for (int i = 0; i < bytecode.length; i++) {
            Actor sub = null;
            byte[] layer = bytecode[i];

            // An exhausted layer is skipped entirely, including its actor lookup.
            if (offsets[i] < layer.length - 2) {
                // A camera layer forces camera mode 2 on every step and records that halt must
                // restore it.
                if (layer[0] == 1) {
                    GameScreen.setCameraMode(2);
                    hasPending = true;
                } else if (layer[0] == 2) {
                    int actorId = (layer[2] & 0xFF) + ((layer[3] & 0xFF) << 8);
                    if (target != null) {
                        sub = target;
                    } else if (actorId >= 10000) {
                        sub = Actor.findUnitById(actorId);
                        if (sub == null) {
                            sub = GameScreen.findUnitById(actorId);
                        }
                    } else {
                        sub = GameScreen.searchSpriteById(actorId);
                    }
                    // On step 0 the actor's two low flag bits are cleared.
                    if (prevState == 0 && sub != null) {
                        sub.flags &= ~3;
                    }
                } else if (layer[0] == 3) {
                    int mixedId = (layer[2] & 0xFF) + ((layer[3] & 0xFF) << 8);
                    // The signed 16-bit id goes to the high half, the script index times 256 and
                    // the layer index are added below it: id 5, script 2, layer 1 give 5 * 65536 +
                    // 2 * 256 + 1 = 328193.
                    int composedId = (short) mixedId << 16;
                    composedId += (scriptId << 8) + i;
                    if (target != null) {
                        sub = target;
                    } else {
                        sub = GameScreen.searchSpriteById(composedId);
                    }
                }

                // A record is a 16-bit step, a signed count byte and count parameters. It is
                // consumed only once its step is at or behind prevState, so a record still ahead
                // is reread on every step and serves as the goal for interpolation.
                int offset = offsets[i];
                int tx = 0;
                int ty = 0;
                // Stays -1 unless a position parameter lies at or ahead of this step; it then
                // holds the step at which that position is reached.
                short range = -1;

                short opcode = (short) ((layer[offset] & 0xFF) + ((layer[offset + 1] & 0xFF) << 8));
                int count = layer[offset + 2];

                offset += 3;

                for (int j = 0; j < count; j++) {
                    // Each parameter starts with a signed tag byte; tags 100 and up carry operands
                    // whose length skipOperand reports.
                    int param = layer[offset++];

                    if (param >= 100) {
                        // skipOperand always returns the full operand length, whether or not it
                        // acted.
                        offset += skipOperand(param, layer, offset, prevState, opcode);
                        // Tag 110 at its exact step ends the whole call: later layers, the
                        // exhausted check and any queued switch are not handled, and this record
                        // is consumed on the next step instead.
                        if (param == 110 && prevState == opcode) {
                            return;
                        }
                        continue;
                    }

                    switch (param) {

                        case 11:
                        case 21:
                        case 31:
                        case 41:
                        case 12: {
                            // Signed 16-bit x and y.
                            short x = (short) ((layer[offset] & 0xFF) + ((layer[offset + 1] & 0xFF) << 8));
                            short y = (short) ((layer[offset + 2] & 0xFF) + ((layer[offset + 3] & 0xFF) << 8));
                            offset += 4;
                            // Only a goal at or ahead of this step sets the interpolation target.
                            if (prevState <= opcode) {
                                tx = x;
                                ty = y;
                                // Tag 12 shifts the point by -88, -102; tags 11 and 12 are clamped
                                // to bounds 7..10, while 21, 31 and 41 are not.
                                if (param == 12) {
                                    tx -= 88;
                                    ty -= 102;
                                }
                                if (param == 11 || param == 12) {
                                    tx = GameScreen.clamp(tx, GameScreen.bounds[7], GameScreen.bounds[8]);
                                    ty = GameScreen.clamp(ty, GameScreen.bounds[9], GameScreen.bounds[10]);
                                }
                                // If a record holds several position parameters, the last one
                                // wins.
                                range = opcode;
                            }
                            break;
                        }

                        case 22:
                        case 32:
                        case 42:
                            // A signed 16-bit frame, applied once the step is reached or passed;
                            // the offset moves on in either case.
                            if (opcode <= prevState) {
                                short flagBits = BaseCanvas.readShort(layer, offset);
                                if (sub != null) {
                                    sub.setAnimFrame(flagBits, -1);
                                    if (sub.effect != null) {
                                        // Setting the actor's own runner to 62 makes its next
                                        // advance take a step at once.
                                        sub.effect.tickCounter = 62;
                                    }
                                }
                            }
                            offset += 2;
                            break;

                        case 23:
                        case 43:
                            if (opcode <= prevState) {
                                // A little-endian 32-bit mask that is ORed into the flags, which
                                // are then synced.
                                int flagBits = (layer[offset] & 0xFF)
                                        + ((layer[offset + 1] & 0xFF) << 8)
                                        + ((layer[offset + 2] & 0xFF) << 16)
                                        + ((layer[offset + 3] & 0xFF) << 24);
                                if (sub != null) {
                                    sub.flags |= flagBits;
                                    sub.syncFlags();
                                }
                            }
                            offset += 4;
                            break;

                        case 24:
                        case 44:
                            if (opcode <= prevState) {
                                // A 32-bit mask whose bits are cleared from flags, without a
                                // syncFlags call.
                                int flagBits = (layer[offset] & 0xFF)
                                        + ((layer[offset + 1] & 0xFF) << 8)
                                        + ((layer[offset + 2] & 0xFF) << 16)
                                        + ((layer[offset + 3] & 0xFF) << 24);
                                if (sub != null) {
                                    sub.flags &= ~flagBits;
                                }
                            }
                            offset += 4;
                            break;

                        // Tag 25 applies its 4 operand bytes only on its exact state; at other
                        // states the offset is advanced past them.
                        case 25:
                            if (opcode == prevState) {
                                int effectIdW = (layer[offset] & 0xFF)
                                        + ((layer[offset + 1] & 0xFF) << 8);
                                offset += 2;
                                int effectValueW = (layer[offset] & 0xFF)
                                        + ((layer[offset + 1] & 0xFF) << 8);
                                offset += 2;
                                if (sub != null) {
                                    applyEffect(sub, effectIdW, effectValueW);
                                }
                            } else {
                                offset += 4;
                            }
                            break;

                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39: {
                            // 34..36 carry an actor id that makes the command be skipped
                            if (param <= 36) {
                                int skipId = (layer[offset] & 0xFF) + ((layer[offset + 1] & 0xFF) << 8);
                                offset += 2;
                                // With a target set, every 34..36 command is skipped, since actor
                                // is then never null.
                                if (target != null) {
                                    actor = target;
                                } else {
                                    actor = GameScreen.searchSpriteById(skipId);
                                }
                            }

                            // operand count cycles 1, 2, 3 over the command codes
                            int effectCount = (param - 34) % 3 + 1;
                            int effectType = -1;
                            int actorId = -1;
                            int effectValue = -1;

                            if (effectCount >= 1) {
                                effectType = (layer[offset] & 0xFF) + ((layer[offset + 1] & 0xFF) << 8);
                                offset += 2;
                            }

                            if (effectCount >= 2) {
                                actorId = (layer[offset] & 0xFF) + ((layer[offset + 1] & 0xFF) << 8);
                                offset += 2;
                            }

                            if (effectCount >= 3) {
                                effectValue = (layer[offset] & 0xFF) + ((layer[offset + 1] & 0xFF) << 8);
                                offset += 2;
                            }

                            // A found skip actor cancels the command at any step, and actor is
                            // cleared so the next parameter starts fresh.
                            if (actor != null) {
                                actor = null;
                            } else if (prevState <= opcode
                                    && effectCount == 3
                                    && effectType == 8) {
                                // Type 8 with three operands moves an attribute of sprite id
                                // toward the value: at 0, with value 100, opcode 5 and prevState
                                // 2, it gains 100 / 4 = 25, and at the exact step the divisor is
                                // 1, so it lands on the value. runCommand never sees this type.
                                // sub now names this sprite, so the position step below moves it
                                // too.
                                sub = GameScreen.searchSpriteById(actorId);
                                int steps = opcode - prevState + 1;
                                if (sub != null && sub.type == 0) {
                                    // Type 0 actors use attrs 32 and type 4 actors use attrs 4;
                                    // other types are left alone.
                                    sub.attrs[32] += (effectValue - sub.attrs[32]) / steps;
                                } else if (sub != null && sub.type == 4) {
                                    sub.attrs[4] += (effectValue - sub.attrs[4]) / steps;
                                }
                            } else if (opcode == prevState) {
                                // All other commands run only at their exact step.
                                runCommand(effectType, actorId, effectValue, effectCount);
                                // Type 2 with no positive id replaces the dialog runner and halts
                                // the current one; if that is this runner, its offsets may be
                                // gone, so the step stops here.
                                if (effectType == 2 && actorId <= 0 && effectCount == 3) {
                                    return;
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }

                // A layer that is behind catches up by one record per step.
                if (opcode == prevState) {
                    offsets[i] = offset;
                } else if (opcode < prevState) {
                    offsets[i] = offset;
                }

                // Any layer with records left keeps the run alive.
                if (offsets[i] < layer.length - 2)
                    weight = 0;

                // Each step covers 1 / (range - prevState + 1) of the remaining distance: going
                // from 0 to 100 with range 5, prevState 1 moves 20, prevState 2 moves 80 / 4 = 20,
                // and at prevState 5 the divisor is 1. The division truncates toward zero.
                if (range >= 0) {
                    if (layer[0] == 1) {
                        // Camera layers move the view origin, clamped to the clip rectangle.
                        int originX = GameScreen.viewX + (tx - GameScreen.viewX) / (range - prevState + 1);
                        int originY = GameScreen.viewY + (ty - GameScreen.viewY) / (range - prevState + 1);
                        GameScreen.setOrigin(
                                GameScreen.clamp(originX, GameScreen.clipLeft, GameScreen.clipRight),
                                GameScreen.clamp(originY, GameScreen.clipTop, GameScreen.clipBottom)
                        );
                    } else if (sub != null) {
                        // Positions are fixed point with 8 fraction bits: posX 25600 is 100; with
                        // tx 140 and 4 steps left, stepX is 10 and is added as 2560.
                        int stepX = (tx - (sub.posX >> 8)) / (range - prevState + 1);
                        int stepY = (ty - (sub.posY >> 8)) / (range - prevState + 1);
                        sub.posX += stepX << 8;
                        sub.posY += stepY << 8;
                    }
                }
            }

        }
        // With every layer exhausted the run ends, or restarts if command 1 asked for it.
        if (weight != 0) {
            halt();
        }

        // A switch of this runner's own script is done last, after the step has used the old
        // layers.
        if (queuedId != -1) {
            halt();
            begin(queuedId, null);
            wake();
        }
    }

    /**
     * Executes a script command; {@code scope} is the number of operands that were
     * read for it ({@code type}, then {@code id}, then {@code arg}).
     */
    private void runCommand(int type, int id, int arg, int scope) {
        // Scope 1 carries only a type; unknown types do nothing, and the return keeps them away
        // from the later scopes.
        if (scope == 1) {
            switch (type) {
                case 1: {
                    // Acted on by the next halt.
                    restartPending = true;
                    break;
                }
                case 2: {
                    GameScreen.setSlideIn();
                    if (GameScreen.currentDialog != null) {
                        // Only the dialog runner zeroes the player's offsetX and dirY.
                        if (GameScreen.currentDialog == this) {
                            ((Actor) GameScreen.player).offsetX = 0;
                            ((Actor) GameScreen.player).dirY = 0;
                        }
                    }
                    break;
                }
                case 3:
                    GameScreen.setSlideOut();
                    break;
                case 12:
                    // Turns on the skip key check in advance.
                    active = true;
                    break;
                case 9:
                    GameScreen.endLevel();
                    break;
                case 8: {
                    // Like type 9, but it also calls advanceIfLast and sets levelWon.
                    GameScreen.endLevel();
                    GameScreen.advanceIfLast();
                    GameScreen.levelWon = true;
                    break;
                }
                case 4: {
                    // Clears the player's action and returns the camera to mode 1 before
                    // refreshing the view.
                    GameScreen.player.action = null;
                    GameScreen.player.clearAction();
                    GameScreen.setCameraMode(1);
                    GameScreen.player.refreshView();
                    break;
                }
                case 5: {
                    GameScreen.startCountdownDefault();
                    break;
                }
                case 6: {
                    GameScreen.startCountupDefault();
                    break;
                }
                case 24:
                    GameScreen.stopTimer();
                    break;
                case 30: {
                    GameScreen.player.endPhase();
                    break;
                }
                case 10: {
                    flipped = !flipped;
                    break;
                }
            }
            return;
        }

        if (scope == 2) {
            switch (type) {
                case 21: {
                    Actor target = GameScreen.findSpriteById(id);
                    // Only actors of type 1 are sent action 5.
                    if (target != null && target.type == 1) {
                        target.setAction(5);
                    }
                    break;
                }
                // Ids 0..5 map to camera modes 0, 1, 3, 5, 10 and 2; any other id leaves the mode
                // as it is.
                case 1:
                    if (id == 0) {
                        GameScreen.setCameraMode(0);
                    } else if (id == 1) {
                        GameScreen.setCameraMode(1);
                    } else if (id == 2) {
                        GameScreen.setCameraMode(3);
                    } else if (id == 3) {
                        GameScreen.setCameraMode(5);
                    } else if (id == 4) {
                        GameScreen.setCameraMode(10);
                    } else if (id == 5) {
                        GameScreen.setCameraMode(2);
                    }
                    break;
                case 27:
                    GameScreen.setLevel(id);
                    break;
                case 23:
                    GameScreen.setLowFlag(id);
                    break;
                case 34: {
                    // Skipped while hasScanner is set.
                    if (!GameScreen.hasScanner) {
                        Actor sprite = GameScreen.searchSpriteById(id);
                        if (sprite != null) {
                            sprite.activate();
                        }
                    }
                    break;
                }
                case 25:
                    GameScreen.selectActorAt(id);
                    break;
                case 28:
                    GameScreen.setScore(id);
                    break;
                case 31:
                    GameScreen.setRowValue(id);
                    break;
                case 26:
                    GameScreen.setRedraw(id);
                    break;
                case 32:
                    break;
                case 33:
                    break;
            }
            return;
        }

        if (scope == 3) {
            switch (type) {
                case 0: {
                    if (sticky) {
                        break;
                    }
                    break;
                }
                case 2: {
                    // A positive id targets a sprite's own runner; zero or less targets the global
                    // dialog runner.
                    if (id > 0) {
                        Actor sprite = GameScreen.searchSpriteById(id);
                        if (sprite != null) {
                            if (sprite.effect != null) {
                                // Another runner on the sprite is halted first, while this runner
                                // keeps going until the end of advance.
                                if (sprite.effect != this) {
                                    sprite.effect.halt();
                                }
                            } else {
                                sprite.effect = new ScriptRunner();
                            }

                            // arg is a script id, turned into a layers index; for this runner the
                            // switch is queued for the end of advance rather than done in the
                            // middle of the step.
                            if (arg > 0) {
                                int newArg = indexOf(arg);
                                if (sprite.effect == this) {
                                    queuedId = newArg;
                                } else {
                                    sprite.effect.begin(newArg, null);
                                    sprite.effect.wake();
                                }
                            } else {
                                // An arg of 0 or less detaches the sprite's runner; one other than
                                // this runner was already halted above.
                                sprite.effect = null;
                            }
                            break;
                        }
                    } else {
                        // Sticky mode and camera mode 2 are carried over to the new dialog runner.
                        boolean wasSticky = sticky;
                        boolean inCameraModeTwo = GameScreen.cameraMode == 2;
                        if (GameScreen.currentDialog != null) {
                            GameScreen.currentDialog.halt();
                            GameScreen.currentDialog = null;
                        }
                        // An arg of 0 or less only closes the current dialog.
                        if (arg > 0) {
                            GameScreen.currentDialog = new ScriptRunner();
                            int dialogId = indexOf(arg);
                            GameScreen.currentDialog.begin(dialogId, null);
                            GameScreen.currentDialog.wake();
                            GameScreen.currentDialog.sticky = wasSticky;
                            if (inCameraModeTwo) {
                                GameScreen.setCameraMode(2);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    Actor.foundIndex = id;
                    Actor.pendingValue = arg;
                    break;
                }
                case 6: {
                    // The player is moved only while GameScreen.isTransitioning() is true; 7 below
                    // sets the position instead of moving it.
                    if (GameScreen.isTransitioning()) {
                        GameScreen.player.moveBy(id, arg);
                    }
                    break;
                }
                case 7: {
                    if (GameScreen.isTransitioning()) {
                        GameScreen.player.setPosition(id, arg);
                    }
                    break;
                }
                case 10: {
                    // The id is scaled by 1000, so id 30 gives 30000.
                    Actor.countdown = id * 1000;
                    GameScreen.setMessageText(Actor.countdown);
                    break;
                }
                case 13: {
                    if (GameScreen.isTransitioning()) {
                        // Operands are read as unsigned 16-bit, so 65535 is turned into -1 here.
                        if (id == 65535) {
                            id = -1;
                        }
                        GameScreen.player.setDirection(id);
                        // When not busy, the selected slot is bound to its existing slot, or to a
                        // free one when findSlotFor gives -1.
                        if (!GameScreen.player.isBusy()) {
                            int flag;
                            if ((flag = GameScreen.player.findSlotFor(GameScreen.player.getSelectedSlot())) == -1) {
                                flag = GameScreen.player.findFreeSlot();
                            }
                            GameScreen.player.assignSlot(GameScreen.player.getSelectedSlot(), flag);
                        }
                        GameScreen.player.refreshView();
                    }
                    break;
                }
                case 19: {
                    Position pos;
                    if ((pos = Actor.findEntityById(id)) != null) {
                        pos.hitCount = arg;
                    }
                    break;
                }
                case 21: {
                    if (GameScreen.isTransitioning()) {
                        if (id == 65535) {
                            id = -1;
                        }
                        GameScreen.player.changeMode(id);
                    }
                    break;
                }
                case 30: {
                    GameScreen.setOrigin(id, arg);
                    break;
                }
                case 31: {
                    GameScreen.drawDebug(id, arg);
                    break;
                }
                case 18: {
                    break;
                }
                case 20: {
                    // The entity gets hitCount -1 and its slot in Actor.entities is emptied; the
                    // case then falls through into 11, which only breaks.
                    Position position = Actor.findEntityById(id);
                    int positionIdx = Actor.indexOfEntity(id);
                    if (position != null) {
                        position.hitCount = -1;
                        Actor.entities[positionIdx] = null;
                    }
                }
                case 11:
                    break;
            }
        }
    }

    /**
     * Returns the operand length from GameScreen.isSkipType; the offset changes made here stay
     * local and never reach the caller.
     */
    private int skipOperand(int tag, byte[] bytecode, int offset, int prevState, int state) {
        int headerLength = GameScreen.isSkipType(tag);

        // Acts only at the record's exact step, or for tag 110 while ownerId is 0 or more.
        if ((ownerId >= 0 && tag == 110) || prevState == state) {
            switch (tag) {
                case 116:
                    // Tags 116 and 114 read a 16-bit sound id and are muted in sticky mode.
                    if (!sticky) {
                        GameScreen.playSound((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8), 0);
                    }
                    break;
                case 114:
                    if (!sticky) {
                        GameScreen.playSound((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    }
                    break;
                case 100:
                    // Three signed 16-bit values: a sprite id, then the effect and the value for
                    // applyEffect.
                    short targetId = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    offset += 2;
                    short data = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    offset += 2;
                    short mode = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));

                    Actor actor = GameScreen.searchSpriteById(targetId);
                    if (actor != null) {
                        applyEffect(actor, data, mode);
                    }
                    break;
                case 102:
                    short actorId = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    offset += 2;
                    // One byte between the actor id and the text ids is not used.
                    offset++;
                    short firstText = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    offset += 2;
                    short lastText = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    offset += 2;
                    short delay = (short) ((bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8));
                    Actor speaker = GameScreen.searchSpriteById(actorId);
                    // With no speaker sprite, the global transition dialogue is reset and
                    // released, and a new one opens only outside sticky mode, so skipping closes
                    // dialogue without opening more.
                    if (speaker == null) {
                        if (GameScreen.transition != null) {
                            GameScreen.transition.reset();
                            Dialogue.releaseLayers();
                            GameScreen.transition = null;
                        }

                        if (!sticky) {
                            GameScreen.transition = new Dialogue();
                            GameScreen.transition.start(GameScreen.sprites[3], firstText, lastText, delay);
                        }
                    } else {
                        // A speaker's earlier dialogue is reset and replaced, in sticky mode as
                        // well.
                        if (speaker.dialogue != null) {
                            speaker.dialogue.reset();
                            speaker.dialogue = null;
                        }
                        speaker.dialogue = new Dialogue();
                        speaker.dialogue.start(GameScreen.sprites[3], firstText, lastText, delay);
                    }
                    break;
                case 115:
                    int eventId = (bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8);
                    offset += 2;
                    int second = (bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8);
                    offset += 2;
                    int third = (bytecode[offset] & 0xFF) + ((bytecode[offset + 1] & 0xFF) << 8);
                    // The third operand is passed before the second.
                    GameScreen.triggerEvent(eventId, third, second);
                    break;
            }
        }

        return headerLength;
    }

    private static void applyEffect(Actor actor, int effect, int value) {
        switch (effect) {
            case 0:
                // A negative value leaves the state unchanged.
                if (value >= 0) {
                    actor.setState(value);
                }
                break;
            case 1:
                switch (value) {
                    case 0:
                        // Values 0, 1 and 3 toggle flag bits 2048, 16 and 64.
                        if (actor.hasFlags(2048)) {
                            actor.clearFlags(2048);
                        } else {
                            actor.setFlags(2048);
                        }
                        break;
                    case 1:
                        if (actor.hasFlags(16)) {
                            actor.clearFlags(16);
                        } else {
                            actor.setFlags(16);
                        }
                        break;
                    case 2:
                        if (actor.hasFlags(32)) {
                            // With flag 32 set, the static Actor.paused is set and the actor
                            // activated; otherwise markSpecialRemoved is called.
                            Actor.paused = true;
                            actor.activate();
                        } else {
                            actor.markSpecialRemoved();
                        }
                        break;
                    case 3:
                        if (actor.hasFlags(64)) {
                            actor.clearFlags(64);
                        } else {
                            actor.setFlags(64);
                        }
                        break;
                    case 4:
                        actor.activate();
                        // Clears flag bits 4 and 8, which make up mask 12.
                        actor.clearFlags(12);
                        break;
                }
                // Called after every effect-1 call, even for unknown values.
                GameScreen.boostEnemy(actor);
                break;
            case 2:
                actor.clearTarget();
                GameScreen.applyEnemyRule(actor);
                break;
            case 8:
                int oldValue = actor.getFrameIndex();
                // Setting -1 first and then the saved index sets the same frame again after a
                // change.
                actor.setAnimFrame(-1, 1);
                actor.setAnimFrame(oldValue, 1);
                break;
            default:
                break;
        }
    }

}
