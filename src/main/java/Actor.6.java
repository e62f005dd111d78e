import javax.microedition.lcdui.Graphics;

class Actor {
    int state;
    int previousState;
    int type;
    int posX;
    int posY;
    private int cooldown;
    int stepX;
    int stepY;
    int drawX;
    int drawY;
    private int animFrame;
    int[] attrs;
    int[] bounds = new int[4];
    int[] attackBox = new int[4];
    int[] altBounds = new int[4];
    public static Position[] entities = new Position[50];
    public static int nodeCount = 0;
    private int timer;
    int bonus2;
    Animation animation;
    Animation model;
    Animation effectSprite;
    Dialogue behavior;
    ScriptRunner effect;
    Actor guard;
    private int cooldown2;
    Actor target;
    public static final int[] altSpriteIds = {5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9};
    public static int created = 0;
    private int damageCount = 0;
    private static Actor[] units = new Actor[50];
    private static int[] scratch = new int[5];
    static int[][] cellCosts;

    /** Follows the player's locked target with the targeting marker animation. */
    private void updateMoving() {
	target = GameScreen.player.lockedTarget;
	// A target flagged 65536 drops the player's lock, and nothing is drawn this frame.
	if (target != null && target.hasFlags(65536)) {
	    GameScreen.player.lockedTarget = null;
	    return;
	}
	// Flag 16 is cleared at the start of each update and set again on the hidden-marker return
	// below.
	clearFlags(16);
	if ((GameScreen.currentDialog != null && GameScreen.currentDialog.isWaiting()
			&& GameScreen.needsRedraw3)
		|| target == null || GameScreen.player.state == 18) {
	    setFlags(16);
	    return;
	}
	switch (state) {
	case 0:
	    target = GameScreen.player.lockedTarget;
	    if (target != null) {
		if (animation == null) {
		    animation = new Animation(GameScreen.dynamicSprites[5], 0, 0);
		}
		animation.setAnim(5, 1);
		posX = target.getBoxX(0);
		posY = target.getBoxY(0);
		state = 1;
	    }
	    return;
	case 1:
	    GameScreen.player.phase = 3;
	    int int2;
	    if (GameScreen.player.isModeTwo()) {
		if (GameScreen.player.state == 38) {
		    // The frame advances one step every third tick, up to frame 8.
		    if (BaseCanvas.frameCounter % 3 == 0
			    && (int2 = getFrameIndex() + 1) <= 8) {
			setAnimFrame(int2, 1);
		    }
		} else if (getFrameIndex() <= 5) {
		    if (getFrameIndex() != 4) {
			setAnimFrame(4, 1);
		    }
		} else if ((int2 = getFrameIndex() - 1) >= 5) {
		    setAnimFrame(int2, 1);
		}
	    } else if (animation.isDone()) {
		// After frame 8 the marker returns to state 0, which restarts it on the current lock next
		// frame.
		if ((int2 = getFrameIndex() + 1) > 8) {
		    state = 0;
		} else {
		    setAnimFrame(int2, 1);
		}
	    }
	    posX = target.getBoxX(0);
	    posY = target.getBoxY(0);
	    break;
	default:
	    break;
	}
    }

    /** Damages every enemy whose box overlaps this actor's area. */
    private void attackNearby(int int1) {
	updateBoxes(0);
	if (!GameScreen.isOffScreen(altBounds)) {
	    for (int int2 = 0; int2 < GameScreen.enemyCount2; int2++) {
		Actor actor = GameScreen.enemies[int2];
		boolean hittable;
		if (actor.type == 1 || actor.type == 22) {
		    hittable = (attrs[4] & 0x10) != 0;
		} else {
		    hittable = actor.type == 0 && (attrs[4] & 8) != 0;
		}
		if (hittable) {
		    actor.updateBoxes(1);
		    if (GameScreen.boxesOverlap(altBounds, actor.attackBox)) {
			dealDamage(actor, attrs[8], int1, 0, 0, -1);
		    }
		}
	    }
	}
    }

    public final boolean canSpawn() {
	if (isActive() && !hasFlags(64) && state == 0 && canMove() && isAggressive()
		&& (attrs[4] & 0x2000) != 0) {
	    return true;
	}
	return false;
    }

    public final void applyHit(int int1, int int2, int int3, int int4, int int5) {
	if (!(state == 0 && !isAlive(this))) {
	    return;
	}
	// Damage kind 8 needs the 0x100 bit and kind 17 needs the 0x80 bit, or the hit is ignored
	// before any health is lost.
	if (int4 == 8 && !isStatic() || int4 == 17 && !canMove()) {
	    return;
	}
	BaseCanvas.flashAt(int1, int2);
	attrs[6] -= int3;
	if (int4 == 1) {
	    setStateCode(3);
	} else if (int5 >= 0 && int4 != 17 && int4 != 8) {
	    updateBoxes(0);
	}
	// When attrs[0] is 4, the state code goes back to 0 after every hit, even one that just set it
	// to 3.
	if (attrs[0] == 4) {
	    setStateCode(0);
	}
	GameScreen.refreshActor(this);
	// refreshActor runs first, so the actor is refreshed even on the hit that kills it.
	if (attrs[6] <= 0) {
	    GameScreen.killActor(this);
	}
    }

    private void renderUnit(Graphics graphics) {
	// Difficulty 0 or 6 selects mode 0, and 1 or 7 selects mode 1. Other difficulties keep the
	// current timer.
	if (animation.getSprite() == GameScreen.dynamicSprites[4]) {
	    if (GameScreen.difficulty != 0 && GameScreen.difficulty != 6) {
		if (GameScreen.difficulty == 1 || GameScreen.difficulty == 7) {
		    timer = 1;
		    setAnimLoop(false);
		}
	    } else {
		timer = 0;
		setAnimLoop(false);
	    }
	}
	animation.setMode(timer);
	animation.setPosition(drawX + attrs[9], drawY + attrs[10]);
	animation.advance();
	if ((attrs[4] & 0x200) != 0 && state == 0 && attrs[5] > 0) {
	    paintHealthBar(graphics);
	}
	if (model != null && !model.isDone()) {
	    int int1 = GameScreen.screenToLogicalX(getBoxX(3));
	    int int2 = GameScreen.screenToLogicalY(getBoxY(3));
	    drawActor(model, int1, int2, animation.anchor);
	}
    }

    private boolean isStatic() {
	if ((attrs[4] & 0x100) != 0) {
	    return true;
	}
	return false;
    }

    private boolean canMove() {
	if ((attrs[4] & 0x80) != 0) {
	    return true;
	}
	return false;
    }

    private boolean isAggressive() {
	if ((attrs[4] & 0x20) != 0) {
	    return true;
	}
	return false;
    }

    private void setState2(int newState) {
	previousState = this.state;
	this.state = newState;
	switch (newState) {
	case 0:
	    setAnimFrame(attrs[1], -1);
	    return;
	case 1:
	    setAnimFrame(attrs[2], 1);
	    return;
	case 2:
	    setAnimFrame(attrs[3], 1);
	    break;
	default:
	    break;
	}
    }

    private void updateBehaviour() {
	switch (state) {
	case 0:
	    resetAimState();
	    if (isAggressive()) {
		updateBoxes(0);
		for (int int1 = 0; int1 < GameScreen.frontCount; int1++) {
		    Actor actor;
		    if ((actor = GameScreen.actors[int1]) != null && actor.state != 2 && canMove()
			    && GameScreen.isAlive(actor, altBounds)) {
			attackTarget(this, typeScale(actor.attrs[0]) * actor.attrs[22] / 100, actor.attrs[3],
			    actor.attrs[4], actor.attrs[0], actor.attrs[23]);
			// Marking the actor as state 2 keeps it from hitting again, and the break stops the
			// scan, so at most one actor hits per frame.
			actor.state = 2;
			break;
		    }
		}
	    }
	    if (animation.isDone() && (GameScreen.isLeftHeld() || GameScreen.isRightHeld()
			|| GameScreen.isFireHeld())
		    && GameScreen.isSelectable(this) && (attrs[4] & 0x4000) != 0) {
		setState2(0);
	    }
	    if ((attrs[4] & 1) != 0) {
		if ((attrs[4] & 0x4000) != 0) {
		    // Cycle: wait, wind up, attack while active, recover.
		    switch (damageCount) {
		    // attrs[15] counts down the wait and is reloaded from attrs[16]. attrs[17] counts down
		    // the active phase and is reloaded from attrs[18].
		    case 0:
			attrs[15]--;
			if (attrs[15] < 0) {
			    setAnimFrame(attrs[12], 1);
			    damageCount = 1;
			}
			break;
		    case 1:
			if (animation.isDone()) {
			    setAnimFrame(attrs[13], -1);
			    // The +10 to bonus2 for kind 9 is undone in case 3, so every entry into case 2
			    // must pass through case 3.
			    damageCount = 2;
			    if (attrs[0] == 9) {
				bonus2 += 10;
			    }
			    attrs[17] = attrs[18];
			}
			break;
		    case 2:
			{
			    attrs[17]--;
			    if (attrs[17] < 0) {
				setAnimFrame(attrs[14], 1);
				damageCount = 3;
			    }
			    int int1 = 14;
			    if (attrs[0] == 9) {
				int1 = 1;
			    }
			    // This runs on every active frame, including the frame that starts the recovery
			    // animation.
			    attackNearby(int1);
			    break;
			}
		    case 3:
			if (animation.isDone()) {
			    setAnimFrame(attrs[1], -1);
			    if (attrs[0] == 9) {
				bonus2 -= 10;
			    }
			    damageCount = 0;
			    attrs[15] = attrs[16];
			}
			break;
		    default:
			break;
		    }
		} else {
		    attackNearby(14);
		}
	    }
	    if (attrs[6] <= 0) {
		setState2(1);
	    }
	    if ((attrs[4] & 0x40) != 0) {
		updateBoxes(0);
		if (GameScreen.pointInRect(GameScreen.player.posX, ((Actor) GameScreen.player).posY, altBounds)) {
		    GameScreen.player.guard = this;
		}
	    }
	    if ((attrs[4] & 0x1000) != 0) {
		updateBoxes(0);
		for (int int1 = 0; int1 < GameScreen.enemyCount2; int1++) {
		    Actor actor;
		    if ((actor = GameScreen.enemies[int1]) != null && actor.type == 1
			    && GameScreen.pointInRect(actor.posX, actor.posY, altBounds)) {
			actor.guard = this;
		    }
		}
	    }
	    finishTurn();
	    return;
	case 1:
	    if ((attrs[4] & 2) != 0) {
		attackNearby(13);
	    }
	    if (animation.isDone()) {
		setState2(2);
		GameScreen.removeSelection(this);
		return;
	    }
	    break;
	case 2:
	    if ((attrs[4] & 4) != 0) {
		attackNearby(13);
	    }
	    break;
	default:
	    break;
	}
    }

    public static void updateAllUnits() {
	for (int int1 = 0; int1 < GameScreen.backCount; int1++) {
	    Actor actor;
	    if ((isTargetType((actor = GameScreen.backSprites[int1]).type) || actor.type == 39)
		    && !isAlive(actor)) {
		if (actor.type == 1) {
		    // 9999 is far above any health set here, so each branch kills the unit in a single
		    // call.
		    actor.inflictDamage(9999, 17, -1);
		} else if (actor.type == 22) {
		    actor.takeHit(9999, 0, true);
		} else if (actor.type == 39 && actor.canMove() && !actor.isBuilding()
			&& !actor.hasFlags(64)) {
		    actor.applyHit(0, 0, 9999, 0, -1);
		}
	    }
	}
    }

    public static boolean isTargetType(int int1) {
	switch (int1) {
	case 1:
	case 22:
	    return true;
	default:
	    return false;
	}
    }

    private void startAnimation(int int1, int int2, int int3) {
	setAnimFrame(advanceAnim(int1, 0, int3), int2);
    }

    private void paintPanel(Graphics graphics) {
	boolean boolean1;
	if (guard != null && guard.type == 4) {
	    int int1 = currentGrid().lookupCell(getFrameIndex(), getSpriteFrame());
	    int int2 = currentGrid().rowHeight(int1);
	    int int3 = int2 - GameScreen.distanceBetween(this, guard);
	    int int4 = drawY - int2 + 36 + 10;
	    int int5 = int2 - int3 / 2;
	    // Example: with a row height of 40 and a distance of 10, int3 is 30, int5 is 25 and the
	    // offset is -(15)/2 = -7. It is clamped to 0 or less.
	    animFrame = -(int2 - int5) / 2;
	    if (animFrame > 0) {
		animFrame = 0;
	    }
	    boolean1 = true;
	    BaseCanvas.drawBar(0, int4, 176, int5);
	} else {
	    boolean1 = false;
	}
	if (isKindFiveActive() && state != 20) {
	    setAnimLoop(true);
	} else {
	    setAnimLoop(false);
	}
	currentGrid().setRow(-1);
	if (isKindTwoAlt() && !isBusy()) {
	    timer = 3;
	} else if (isKindFour()) {
	    timer = 2;
	}
	attachToTarget(animation, animation.anchor);
	BaseCanvas.drawBar(0, 36, 176, 168);
	if (boolean1) {
	    if (effectSprite == null) {
		effectSprite = createSprite(GameScreen.dynamicSprites[15], effectSprite, 5, 1);
	    }
	    drawActor(effectSprite, drawX, drawY, 0);
	} else if (effectSprite != null && effectSprite.getSprite() == GameScreen.dynamicSprites[15]) {
	    effectSprite = null;
	}
	// The offset is reset once the panel is drawn, so it applies only to this draw.
	animFrame = 0;
	if (model != null && !model.isDone()) {
	    updateBoxes(0);
	    int int6 = GameScreen.screenToLogicalX(getBoxX(0));
	    int int7 = GameScreen.screenToLogicalY(getBoxY(0));
	    drawActor(model, int6, int7, animation.anchor);
	}
	if (isKindFour() && !isDying()) {
	    paintHealthBar(graphics);
	}
    }

    public static Actor createUnit(int int1, int int2, int int3) {
	short[] values;
	(values = new short[23])[0] = 1;
	values[1] = -1;
	values[2] = (short) BaseCanvas.toSpriteUnit(int1);
	values[3] = (short) BaseCanvas.toSpriteUnit(int2);
	values[4] = 0;
	values[5] = 0;
	values[6] = 20;
	values[9] = 0;
	// attrs[7] is 40, 50 or 60 by kind. During a transition it is always 10.
	if (int3 == 2) {
	    values[7] = 40;
	} else if (int3 == 5) {
	    values[7] = 50;
	} else {
	    values[7] = 60;
	}
	if (GameScreen.isTransitioning()) {
	    values[7] = 10;
	}
	values[11] = -1;
	values[8] = 0;
	values[12] = (short) int3;
	values[14] = -1;
	values[15] = -1;
	values[10] = -1;
	values[13] = -1;
	values[16] = -1;
	values[18] = 1;
	values[19] = 0;
	values[20] = (short) GameScreen.randomInt(16, 48);
	values[21] = 0;
	values[22] = -1;
	return create(1, values);
    }

    private void moveAlong(int int1, int int2) {
	setAnimFrame(advanceAnim(int1, 0, attrs[7]), int2);
    }

    public final void moveTowards(Actor actor) {
	if (actor == null) {
	    return;
	}
	faceDirection(actor.posX, actor.posY);
    }

    private void faceDirection(int int1, int int2) {
	int int3 = getDirFromAngle(int1 - posX, int2 - posY);
	if (attrs[7] != int3) {
	    attrs[7] = int3;
	    setAction(state);
	}
    }

    private int getStepSize() {
	int int1 = 512;
	if (state == 23) {
	    int1 = 2048;
	} else if (state == 36 || state == 5 || state == 37 || state == 45) {
	    if (isKindTwo()) {
		int1 = 1536;
	    } else if (isKindOne()) {
		int1 = 768;
	    } else {
		int1 = 512;
	    }
	} else if (state == 12) {
	    int1 = 512;
	} else if (state == 26 || state == 35 || state == 46) {
	    if (attrs[8] == 2) {
		int1 = 512;
	    } else {
		int1 = 256;
	    }
	} else if (state == 51 || state == 52) {
	    int1 = 1024;
	} else if (state == 66) {
	    int1 = 1024;
	}
	// Standing inside a live guard's area halves the step.
	boolean boolean2;
	if (guard != null && guard.type != 104) {
	    guard.updateBoxes(0);
	    if (GameScreen.pointInRect(posX, posY, guard.altBounds) && !isAlive(guard)) {
		boolean2 = true;
	    } else {
		// The guard is dropped once the position leaves its area, so later calls use the full step
		// until a new guard is assigned.
		guard = null;
		boolean2 = false;
	    }
	} else {
	    boolean2 = false;
	}
	if (boolean2) {
	    // Example: 1536 becomes 768 while inside the guard's area.
	    int1 >>= 1;
	}
	return int1;
    }

    private int getSpeed() {
	int int1 = centerY(this, attrs[5], 1);
	if (GameScreen.difficulty == 0
		    && (GameScreen.isAnyKeyHeld() || GameScreen.isLeftHeld() || GameScreen.isLeftHeld())
		|| GameScreen.difficulty == 1
		    && (GameScreen.isUpHeld() || GameScreen.isDownHeld())) {
	    // Holding the listed keys for difficulty 0 or 1 halves the speed, for example 6 to 3.
	    int1 >>= 1;
	}
	return int1;
    }

    private void setFacing(int int1) {
	attrs[7] = int1;
    }

    private boolean shouldWander() {
	if (attrs[14] > 0 && !isKindFour()) {
	    return true;
	}
	if (!isKindFour()) {
	    if (!GameScreen.isMenuKeyHeld() && !GameScreen.isSoundOn()) {
		return true;
	    }
	    return matchesMask(posX, posY);
	}
	return false;
    }

    private boolean isDying() {
	if (state != 15 && state != 16 && state != 12 && state != 19 && state != 13 && state != 14
		&& state != 17 && state != 18 && state != 55 && state != 57 && state != 56
		&& state != 60 && state != 61 && state != 58 && state != 59) {
	    return false;
	}
	return true;
    }

    public final boolean canAttack() {
	if (isDisabled()) {
	    return false;
	}
	if (isActive() && !hasFlags(64) && !isDying() && state != 0
		&& state != 54 && state != 48) {
	    return true;
	}
	return false;
    }

    private boolean isBusy() {
	if (attrs[20] > 0) {
	    return true;
	}
	return false;
    }

    private boolean hasNearbyProjectile() {
	boolean found = false;
	// Only the listed difficulties scan for projectiles. The scan calls target directly, so target
	// must be non-null.
	if (GameScreen.difficulty != 0 && GameScreen.difficulty != 6 && GameScreen.difficulty != 7
		&& GameScreen.difficulty != 2 && GameScreen.difficulty != 4 && GameScreen.difficulty != 5
		&& GameScreen.difficulty != 10 && GameScreen.difficulty != 8) {
	    return false;
	}
	for (int i = 0; i < nodeCount; i++) {
	    Position position;
	    if ((position = entities[i]) != null && position.flagA == 2
		    && target.canCollideAt(target.posX, target.posY, position.pixelX, position.pixelY)) {
		found = true;
		break;
	    }
	}
	return found;
    }

    private boolean hasNoStatusFlags() {
	if (anyFlag(attrs[16], 16) && anyFlag(attrs[16], 32)) {
	    return false;
	}
	return true;
    }

    public final boolean isKindOne() {
	if (attrs[8] == 1) {
	    return true;
	}
	return false;
    }

    public final boolean isKindFour() {
	if (attrs[8] == 4) {
	    return true;
	}
	return false;
    }

    public final boolean isKindFiveActive() {
	if (!hasNoStatusFlags() && attrs[8] == 5) {
	    return true;
	}
	return false;
    }

    private boolean isKindTwo() {
	if (attrs[8] == 2) {
	    return true;
	}
	return false;
    }

    public final boolean isKindTwoAlt() {
	if (attrs[8] == 2) {
	    return true;
	}
	return false;
    }

    public final boolean isKindFive() {
	if (attrs[8] == 5) {
	    return true;
	}
	return false;
    }

    public final boolean isKindFourAlt() {
	if (attrs[8] == 4) {
	    return true;
	}
	return false;
    }

    /** Returns the health stage just crossed (0..3), or -1 if none. */
    private int checkHealthLevel() {
	int int2;
	// attrs[19] remembers the last stage passed (75, 50, 25, 0), so each stage is reported only
	// once. Example: with attrs[4] at 100 and health at 60, the first call returns 0 and sets 75,
	// and a second call at 60 returns -1.
	if ((int2 = attrs[2]) < attrs[4] * 3 / 4 && attrs[19] > 75) {
	    attrs[19] = 75;
	    return 0;
	}
	// (attrs[4] << 1) / 4 is half of attrs[4]. For example, 100 gives 50.
	if (int2 < (attrs[4] << 1) / 4 && attrs[19] > 50) {
	    attrs[19] = 50;
	    return 1;
	}
	if (int2 < attrs[4] / 4 && attrs[19] > 25) {
	    attrs[19] = 25;
	    return 2;
	}
	if (int2 <= 0 && attrs[19] > 0) {
	    attrs[19] = 0;
	    return 3;
	}
	return -1;
    }

    public final void inflictDamage(int int1, int int2, int int3) {
	applyDamage(int1, int2, int3, true);
    }

    private void applyDamage(int int1, int int2, int int3, boolean bump) {
	if (!canAttack()) {
	    return;
	}
	// For damage kind 12 the amount comes from the life bonus. A bonus of 0 or less means no
	// damage at all.
	if (int2 == 12) {
	    resetAimState2();
	    if ((int1 = Player2.getLifeBonus()) <= 0) {
		return;
	    }
	}
	// Kind four and active kind five turn any nonzero mode into -1. Mode 0 keeps its doubled
	// damage.
	if ((isKindFour() || isKindFiveActive()) && int3 != 0) {
	    int3 = -1;
	}
	int int4 = 0;
	if (int3 == -1) {
	    if (isKindFour()) {
		int int5;
		// Coins are a fifth of the damage, with a minimum of 1. For example, 12 gives 2 and 3
		// gives 1.
		GameScreen.addCoins((int5 = int1 / 5) > 0 ? int5 : 1);
	    }
	    attrs[2] -= int1;
	} else {
	    if (int3 == 0) {
		int int5 = int1 << 1;
		if (isKindFour()) {
		    int int6;
		    // Example: an amount of 10 doubles to 20, and (40)/5 gives 8 coins. That becomes 16
		    // when the player's timer is done.
		    int int7 = (int6 = (int5 << 1) / 5) > 0 ? int6 : 1;
		    if (GameScreen.player.isTimerDone()) {
			int7 <<= 1;
		    }
		    GameScreen.addCoins(int7);
		} else if (attrs[2] <= 0) {
		    int4 = 1;
		    int3 = 0;
		    GameScreen.bumpCounterA();
		}
		attrs[2] -= int5;
	    } else if (int3 == 3 || int3 == 1 || int3 == 2) {
		attrs[2] -= int1;
		// The 25% roll is split evenly, so each secondary effect has a 12.5% chance.
		if (GameScreen.randomInt(0, 100) < 25) {
		    if (GameScreen.randomInt(0, 100) < 50) {
			int4 = 2;
			int3 = 1;
		    } else {
			int4 = 4;
			int3 = 2;
		    }
		}
	    }
	    // int4 is always 1 << int3, so a status bit in attrs[16] is cleared only when that same
	    // bit is set.
	    if (int4 != 0 && ((1 << int3) & attrs[16]) != 0) {
		attrs[16] = attrs[16] & ~int4;
	    }
	    if (int2 == 20 && attrs[2] <= 0 && GameScreen.randomInt(0, 100) < 50) {
		int3 = 0;
	    }
	}
	if (isKindFour()) {
	    int int5;
	    if (attrs[15] >= 0 && (int5 = checkHealthLevel()) != -1) {
		spawnFromCombo(attrs[15], int5);
	    }
	} else {
	    attrs[17] = -1;
	}
	if (attrs[2] > 0) {
	    // 32 frames of attrs[14] make shouldWander return true for actors that are not kind four.
	    attrs[14] = 32;
	    boolean react = true;
	    // Damage kinds 17 and 22 trigger the flinch action only 5% of the time.
	    if (int2 == 17 || int2 == 22) {
		react = GameScreen.randomInt(0, 100) < 5;
	    }
	    if (state != 6 && state != 50 && state != 9 && state != 11
		    && !isKindFiveActive() && !isKindFour() && !hasFlags(536870912)
		    && react) {
		setAction(9);
	    }
	} else {
	    GameScreen.performAction(this, bump);
	    if (!isKindFiveActive() && !isKindFour()) {
		if (int2 == 1) {
		    setAction(15);
		} else if (int2 == 2 || int2 == 3) {
		    setAction(56);
		} else if (int2 == 19) {
		    setAction(15);
		} else if (int2 == 25) {
		    setAction(67);
		} else if (state == 5 && GameScreen.randomInt(0, 100) < 50) {
		    setAction(12);
		} else if (int3 == 0 && int2 != 20 && GameScreen.randomInt(0, 100) < 50) {
		    setAction(16);
		} else {
		    setAction(15);
		}
	    } else {
		setAction(54);
	    }
	    if (hasTrait(3)) {
		GameScreen.queueSound(30);
	    }
	}
	// Damage kind 1 leaves the state code as it was.
	if (int2 != 1) {
	    setStateCode(0);
	}
    }

    /** Sets the step for one of 8 directions if that cell is passable. */
    private boolean tryMoveDirection(int int1) {
	int int2 = 1;
	int int3 = 1;
	// The wrap is done only once, so inputs from -8 to 15 map into 0..7. For example, -1 becomes 7
	// and 8 becomes 0.
	if (int1 < 0) {
	    int1 += 8;
	} else if (int1 > 7) {
	    int1 -= 8;
	}
	// The direction stored in attrs[37] is refused, and the step fields are left unchanged.
	if (int1 == attrs[37]) {
	    return false;
	}
	switch (int1) {
	case 0:
	    int2 = -1;
	    int3 = 0;
	    break;
	case 1:
	    int2 = 1;
	    int3 = -1;
	    break;
	case 2:
	    int2 = 1;
	    int3 = 0;
	    break;
	case 3:
	    int2 = 1;
	    int3 = 1;
	    break;
	case 4:
	    int2 = 0;
	    int3 = 1;
	    break;
	case 5:
	    int2 = -1;
	    int3 = 1;
	    break;
	case 6:
	    int2 = -1;
	    int3 = 0;
	    break;
	case 7:
	    int2 = -1;
	    int3 = -1;
	    break;
	default:
	    break;
	}
	int int4 = getStepSize();
	boolean boolean2;
	// The probe point is one full step away. For example, direction 3 with a step size of 512 sets
	// stepX and stepY to 512. When it is blocked, the previous step stays.
	if (isPassable(posX + int2 * int4, posY + int3 * int4)) {
	    stepX = int2 * int4;
	    stepY = int3 * int4;
	    boolean2 = true;
	} else {
	    boolean2 = false;
	}
	return boolean2;
    }
}
