// Game actor: AI handlers for pursuit, attacks, guarding and death, plus the action switch.
class Actor {

	// Current action (see setAction).
	int state;

	// Action before the current one.
	int previousState;

	// Actor type index.
	int type;

	// World position.
	int posX, posY;

	private int cooldown;

	private int energy;

	// Movement vector X.
	int offsetX;

	// Movement vector Y.
	int dirY;

	int drawX, drawY;

	// Attribute array.
	int[] attrs;

	int bounds [] = new int[4];

	// Collision rectangle, refreshed by updateTargeting2.
	int attackBox [] = new int[4];

	// Path nodes used for pursuit; 50 max.
	public static Position entities[] = new Position[50];

	// Number of nodes in entities[].
	public static int nodeCount = 0;
	
	// Rectangle checked before a melee hit.
	int extra [] = new int[4];

	private int timer;

	// Decremented when this actor dies.
	int bonus2;

	Animation animation;
	
	int     age;

	// Script started when the actor reaches its destination.
	ScriptRunner        effect;

	byte animBytes [] = new byte[13];

	private int cooldown2;

	static boolean debugOn;

	Position attackData; // Path node currently walked to

	Actor target; // Actor being pursued or attacked
	public Position destination; // Point walked to by moveStep
	private int damageCount = 0;
	private long accumulatedTime = 0;
	
	/** Notified when an actor dies. */
	static Actor    leader;

	static int [][] cellCosts;
	
	private void chooseTarget()
	{
		Position bestBest = null;
		int bestBestDist = 0;
		int dist;
		int dist2;
		Position dest;
		
		for (int i = 0; i < nodeCount; i++)
			if (entities[i] != null && entities[i].flagA == 6 && target.isClear(target.posX,target.posY,(dest=entities[i]).pixelX,dest.pixelY))
			{
				if (dest.lastX != -1)
				{
					Position finalDest = getNode(dest.lastX);
					if (isClear(posX,posY,finalDest.pixelX,finalDest.pixelY))
					{
						finalDest.slotI = 1;
						attackData = finalDest;
						
						return;
					}
				}
				else if (dest.lastY != -1)
				{
					Position finalDest = getNode(dest.lastY);
					if (isClear(posX,posY,finalDest.pixelX,finalDest.pixelY))
					{
						finalDest.slotI = 2;
						attackData = finalDest;
						
						return;
					}
				}
			}
		
		for (int i = 0; i < nodeCount; i++)
		{
			dest = entities[i];
			// Second pass: the flagA 2 node nearest the target that the target can see (flagA 5 in
			// domain 6 when alternate nodes exist).
			if (dest != null && (Game.domainId == 6 && Game.hasAltNodes() ? dest.flagA == 5 : dest.flagA == 2) && target.isClear(target.posX,target.posY,dest.pixelX,dest.pixelY))
			{
				// A distance of 0 stands for "nothing chosen yet".
				if (bestBestDist == 0)
				{
					bestBestDist = Game.pixelDistance(target.posX,target.posY,dest.pixelX,dest.pixelY);
					bestBest = dest;
				}
				else if ((dist = Game.pixelDistance(target.posX,target.posY,dest.pixelX,dest.pixelY)) < bestBestDist)
				{
					bestBestDist = dist;
					bestBest = dest;
				}
			}
		}
		
		if (bestBest != null)
		{
			bestBest.slotI = -1;
			
			dist2 = 0;
			Position finalDest = bestBest;
			
			// Walk lastX links from the target-side node until this actor can see one, summing the
			// hop lengths; a chain that ends first scores -1.
			while (!isClear(posX,posY,finalDest.pixelX,finalDest.pixelY))
			{
				int px = finalDest.pixelX,py = finalDest.pixelY;
				
				if ((finalDest = getNode(finalDest.lastX)) == null)
				{
					dist2 = -1; // Set -1 to indicate impossible
					break;
				}
				
				dist2 += Game.pixelDistance(px,py,finalDest.pixelX,finalDest.pixelY);
			}
			
			dist = 0;
			Position otherDest = bestBest;
			
			while (!isClear(posX,posY,otherDest.pixelX,otherDest.pixelY))
			{
				int px = otherDest.pixelX,py = otherDest.pixelY;
				
				if ((otherDest = getNode(otherDest.lastY)) == null)
				{
					dist = -1; // Set -1 to indicate impossible
					break;
				}
				
				dist += Game.pixelDistance(px,py,otherDest.pixelX,otherDest.pixelY);
			}
			
			// Shorter visible route wins; a tie goes to the lastX route (slotI 1), and with no
			// route at all attackData is left null.
			if (dist2 == -1 && dist == -1)
				attackData = null;
			else if (dist2 != -1 && dist == -1)
			{
				finalDest.slotI = 1;
				attackData = finalDest;
			}
			else if (dist2 == -1 && dist != -1 || dist2 > dist)
			{
				otherDest.slotI = 2;
				attackData = otherDest;
			}
			else
			{
				finalDest.slotI = 1;
				attackData = finalDest;
			}
		}
	}
	
	/*
	   Moves to attack data.
	 */
	private void pursue()
	{
		int r;
		Position nextPoint;

		// Direct line of sight with both airborne drops the node path and switches to an attack
		// action.
		if (bothAirborne(this,target) && isClear(posX,posY,target.posX,target.posY)) // See target?
		{
			attackData = null;
			
			if (isKindFiveActive())
				setAction(51);
			else
				setAction(5);
			
			return;
		}
		
		if (attackData != null)
		{
			// slotI 1 means the node was reached through lastX links, so advancing toward the
			// target follows lastY; slotI 2 is the reverse.
			int step = attackData.slotI;
			boolean cancel;
			
			r = getStepSize();

			// Within one step of the node: move on to the next one, or cancel when the chain runs
			// out before reaching a node the target can see.
			if ((Game.approxDistance(posX - attackData.pixelX,posY - attackData.pixelY) <= r))
			{
				cancel = false;

				// This loop runs at most once; it only gives the branches below a common break
				// target.
				while (true)
				{
					if (attackData.slotI == 2) // Following lastX links?
					{
						if ((attackData = getNode(attackData.lastX)) == null || attackData.flagA == 6)
							break;

						nextPoint = attackData;

						while (true)
						{
							if ((nextPoint = getNode(nextPoint.lastX)) == null)
							{
								cancel = true;
								break;
							}

							if (target.isClear(target.posX,target.posY,nextPoint.pixelX,nextPoint.pixelY))
								break;

							// Skip ahead to any later node that is already in sight.
							if (isClear(posX,posY,nextPoint.pixelX,nextPoint.pixelY))
								attackData = nextPoint;
						}
					}
					else if (attackData.slotI == 1) // Following lastY links?
					{
						if ((attackData = getNode(attackData.lastY)) == null || attackData.flagA == 6)
							break;

						nextPoint = attackData;

						while (true)
						{
							if ((nextPoint = getNode(nextPoint.lastY)) == null)
							{
								cancel = true;
								break;
							}

							if (target.isClear(target.posX,target.posY,nextPoint.pixelX,nextPoint.pixelY))
								break;

							// Skip ahead to any later node that is already in sight.
							if (isClear(posX,posY,nextPoint.pixelX,nextPoint.pixelY))
								attackData = nextPoint;
						}
					}
					else
					{
						cancel = true;
						break;
					}

					break;
				}

				if (cancel)
					attackData = null;
			}

			if (attackData != null)
			{
				// Just go to the next node.
				attackData.slotI = step;
				faceDirection(attackData.pixelX,attackData.pixelY);
				moveAlong(attackData.pixelX,attackData.pixelY,getStepSize(),getStepSize());
				
				return;
			}
		}
		else
			chooseTarget(); // No node yet: pick one.
	}

	private void checkCaptured()
	{
		if (animation.isFinished())
			setAction(54);
	}
	
	private void attackNearby()
	{
		Actor sprite;
		int attack;
		int h;

		// Hits only land when the countdown reaches 0; the animation check below still runs every
		// call.
		if (tickCountdown2() == 0 && !isKindFour())
		{
			for (h = 0; h < Game.backCount; h++)
				if ((sprite = Game.backSprites[h]) != null && sprite != this && (isTargetType(sprite.type) ||
						sprite.type == 0 || sprite.type == 39) && Game.distanceBetween(this,sprite) <= 40 &&
						bothAirborne(this,sprite))
				{
					attack = getSpeed();

					// Reduced damage for any type other than 0.
					if (sprite.type != 0)
						attack = (attack * 3) / 10;
					

					if (sprite == Game.player)
						hitTarget(sprite,attack,16,0,0,-1);
					else if (sprite.type == 39)
					{
						if (sprite.isStatic())
							hitTarget(sprite,attack,2,0,0,4);
					}
					else
						hitTargetWithOption(sprite,attack,2,0,0,4,false);
				}

			if (Game.distanceBetween(this,Game.player) <= 40 && bothAirborne(this,Game.player))
				hitTarget(Game.player,getSpeed(),16,0,0,-1);
		}

		if (animation.isFinished())
			setAction(55);
	}

	private void useItem()
	{
		int attack;

		updateTargeting2(2);

		if (!Game.isRectEmpty(extra) && Game.distanceBetween(this,target) <= 26 && canCollide(this,target))
		{
			attack = getSpeed();
			

			if (target.type == 39)
				Game.queueSound(23);

			hitTarget(target,attack,8,0,0,4);
			attack = Stats.bonusDamage(attack);

			if (target == Game.player && attack > 0)
			{
				// This actor takes the bonus damage itself; if that empties attrs[2], it returns
				// without resetting attrs[21] or changing action.
				inflictDamage(attack,17,-1);

				if (attrs[2] <= 0)
					return;
			}

			attrs[21] = attrs[22];
		}

		if (animation.isFinished())
			setAction(8);
	}

	private void handleWait()
	{
		updateTargeting();

		if (!hasFlags(1 << 29))
		{
			// Going back to action 62 or 20 would restart the turn or wait, so those fall back to
			// an idle action.
			if (previousState == 62 || previousState == 20)
			{
				if (hasNoStatusFlags())
					setAction(29);
				else if (isKindFiveActive())
					setAction(49);
				else
					setAction(1);
			}
			else
				setAction(previousState);
		}
	}

	private void assignGuard()
	{
		if (Game.player.state != 17)
		{
			setAction(1);
			return;
		}

		Game.player.linkedActor = this;

		// attrs[24] is set to 16 by action 21; while positive, the player is not moved to state
		// 18.
		if (!(attrs[24] > 0) && Game.player.state != 18)
			Game.player.changeState(18);
	}

	public final void faceTarget(Actor sprite)
	{
		// The angle points from sprite to this actor, so the vector pushes away from it, and the
		// +4 turn of the 8-way facing looks back at it.
		int dir = FixedMath.angleOf(posX - sprite.posX,posY - sprite.posY);

		offsetX =  FixedMath.fromFixed(2048 * FixedMath.xComponent(dir));
		dirY = FixedMath.fromFixed(2048 * FixedMath.yComponent(dir));

		setFacing((getDirFromAngle(offsetX,dirY) + 4) % 8);
		setAction(23);
	}
	private void reinforce()
	{
		Actor sprite;
		int h;
		boolean collide;

		for (h = 0; h < Game.enemyCount2; h++)
			if ((sprite = Game.enemies[h]).type == 1 && !isExcluded(sprite) && sprite.age != age &&
					sprite.state != 23 && sprite.state != 24 && sprite.state != 25)
			{
				// Both boxes are refreshed before the overlap test, since the test reads
				// attackBox.
				updateTargeting2(1);
				sprite.updateTargeting2(1);

				collide = !Game.isRectEmpty(attackBox) && !Game.isRectEmpty(sprite.attackBox) &&
						Game.rectsOverlap(attackBox,sprite.attackBox);
				if (collide && !sprite.isKindFiveActive() && !sprite.isKindFour())
					sprite.faceTarget(this);
			}

		if (hasFlagBits(1 << 8))
			setAction(24);
	}

	public final void faceTargetSlow(Actor sprite)
	{
		int dir = FixedMath.angleOf(posX - sprite.posX,posY - sprite.posY);

		offsetX =  FixedMath.fromFixed(1024 * FixedMath.xComponent(dir));
		dirY = FixedMath.fromFixed(1024 * FixedMath.yComponent(dir));

		setFacing((getDirFromAngle(offsetX,dirY) + 4) % 8);
		setAction(22);
	}

	private void die()
	{
		
		// attrs[19] is compared with Game.randomInt(0, 100); domains 6 and 3 drop only while drops
		// are not suppressed.
		boolean flag = attrs[15] >= 0 && Game.randomInt(0, 100) < attrs[19]
				&& (Game.domainId != 6 && Game.domainId != 3 || !Game.suppressesDrops());
        
		if (flag)
		{
			if (!tryMoveToward(attrs[15],true))
			{
				int num;
				
				if ((num = checkHealthLevel()) != -1)
					spawnFromCombo(attrs[15],num);

				// Cleared so the drop cannot happen twice; it is kept only when tryMoveToward
				// returns true.
				attrs[15] = -1;
			}
		}
		else
			attrs[15] = -1;
		

		Game.removeSelection(this);
		
		if (leader != null)
			leader.maybeSpawnMinion(this);
		
		bonus2--;

		int act;
		
		// Read state before setAction overwrites it; death actions 56, 58, 59 and 67 have their
		// own follow-ups, all others go to 19.
		switch (state)
		{	
		case 67:
			act = 68;
		
			break;
		case 56:
			act = 57;
		
			break;
		case 58:
			act = 60;
		
			break;
		case 59:
			act = 61;
		
			break;
		default:
			act = 19;
		
			break;
		}
		
		setAction(act);
	}
	
	private void moveStep()
	{
		int r = getStepSize();
		if (destination != null)
		{
			faceDirection(destination.pixelX,destination.pixelY);
			
			if (isKindFour())
			{
				attrs[6] = destination.slotG;
				// Kind-four actors take their script and speed from the node, e.g. slotH 3 gives
				// 768.
				r = destination.slotH << 8;
			}
		}
		
		if (advanceTimer(r,FixedMath.unit) == 1)
		{
			if (isKindFiveActive())
				setAction(49);
			else if (isKindFour())
			{
				Game.removeUnit(this);

				releaseTarget();
			}
			else
				setAction(1);

			// The arrival script starts once; attrs[6] is then set to -1 so it is not started
			// again.
			if (attrs[6] > 0)
			{
				effect = new ScriptRunner();
				effect.start(ScriptRunner.indexOf(attrs[6]));
				effect.wake();

				attrs[6] = -1;
				tickCountdown();
			}

			attrs[17] = -1;
		}
		
	}
	
	public final void setAction(int act)
	{
		switch (act)
		{
			case 1:
				playAnimation(0,-1);
				
				break;
			case 2:
				if (attrs[0] >= 0)
					setAnimFrame(attrs[0],-1);
				
				break;
			case 3:
				playAnimation(0,-1);
				
				break;
			case 4:
				playAnimation(3,-1);
				
				break;
			case 5:
				attrs[34] = -1;
				attrs[35] = -1;

				playAnimation(23,-1);
				
				break;
			case 6:
				moveTowards(target);
				playAnimation(8,1);
				
				break;
			case 7:
				playAnimation(43,1);
				
				break;
			case 8:
				playAnimation(0,1);
				
				break;
			case 9:
				moveTowards(target);
				playAnimation(13,1);
				
				break;
			case 11:
				playAnimation(33,1);
				
				break;
			case 12:
			{
				int dir = FixedMath.angleOf(Game.player.posX - posX,Game.player.posY - posY);

				offsetX = FixedMath.fromFixed(512 * FixedMath.xComponent(dir));
				dirY = FixedMath.fromFixed(512 * FixedMath.yComponent(dir));

				playAnimation(3,-1);
				clearVelocity();
				
				break;
			}
			case 15:
				playAnimation(28,1);
				attrs[2] = 0;
				clearVelocity();
				
				break;
			case 19:
				attrs[25] = 16;
				
				break;
			case 20:
				attrs[20] = Stats.getScoreMultiplier();

				setFlags(1 << 29);
				begin7Day();
				timer = 1;
				
				break;
			case 21:
				attrs[24] = 16;
				playAnimation(18,-1);
				
				break;
			case 36:
				playAnimation(23,-1);
				
				break;
			case 37:
				playAnimation(66,-1);
				
				break;
			case 45:
				playAnimation(23,-1);
				
				break;
			case 48:
				playAnimation(51,1);
				
				break;
			case 49:
				playAnimation(56,-1);
				
				break;
			case 50:
				moveTowards(target);
				playAnimation(61,1);
				
				break;
			case 51:
				attrs[34] = -1;
				attrs[35] = -1;

				playAnimation(66,-1);
				
				break;
			case 52:
				playAnimation(66,-1);
				
				break;
			case 53:
				playAnimation(71,1);
				
				break;
			case 54:
				attrs[2] = 0;

				playAnimation(76,1);
				clearVelocity();

				Game.queueSound(17);

				break;
			case 55:
				attrs[2] = 0;
				attrs[25] = 16;

				playAnimation(81,1);
				clearVelocity();
				
				break;
			case 56:
				attrs[2] = 0;

				setAnimFrame(28,1);
				clearVelocity();
				
				break;
			case 58:
				playAnimation(33,1);
				clearVelocity();
				
				break;
			case 59:
				playAnimation(33,1);
				clearVelocity();
				
				break;
			case 60:
				attrs[25] = 16;
				playAnimation(33,-1);
				clearVelocity();
				
				break;
			case 61:
				attrs[25] = 16;
				playAnimation(33,-1);
				clearVelocity();
				
				break;
			case 62:
			{
				int frame = animation.currentFrame();
				
				if (attrs[7] >= 5)
					frame = (frame - 8) + attrs[7];
				else
					frame = frame - attrs[7];
				
				setFacing((attrs[7] + 4) % 8);
				
				playAnimation(frame,-1);
				
				break;
			}
			case 65:
				playAnimation(66,-1);
				
				break;
			case 66:
			{
				int moveUnits = getStepSize();
				
				attrs[37] = -1;
				// Each axis is signed away from the player, e.g. step 4 to the right of the player
				// gives offsetX 4.
				offsetX = (posX > Game.player.posX ? 1 : -1) * moveUnits;
				dirY = (posY > Game.player.posY ? 1 : -1) * moveUnits;
				playAnimation(66,-1);
				
				break;
			}
			default:
				break;
		}
		// previousState is updated after the switch, so the cases above still see the old state.
		previousState = state;
		state = act;
	}
	
}
