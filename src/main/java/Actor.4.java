class Actor {

	int state;
	int previousState;
	int type;
	int posX;
	int posY;
	private int posZ;
	int offsetX;
	int velZ;
	int drawX;
	int drawY;
	int flags;
	int[] attrs;
	int[] bounds = new int[4];
	int[] attackBox = new int[4];
	int[] altBounds = new int[4];
	public static int nodeCount = 0;

	private int cooldown;

	int bonus2;

	Animation model;
	int age;
	private Actor linkedCreature;
	Actor guard;
	private int cooldown2;
	private int lastAction = -1;
	private static long frameClock = 0L;
	public static boolean paused = false;

	public static final int[] altSpriteIds = {5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9};
	public static int countdown;

	private static int lastOffsetIndex = -1;

	private int damageCount = 0;
	private long accumulatedTime = 0L;

	private boolean dirty = false;

	private static int unitCount = 0;

	static Actor leader;
	private static int respawnTimer = 0;
	private static int limit = 10000;

	private void updateTrigger() {
		Actor[] sources = new Actor[3];
		Actor[] targets = new Actor[3];
		int anyLinked = 0;

		// attrs[3..5] hold source ids and attrs[6..8] the paired target ids. A negative id means
		// the slot is empty.
		for (int slot = 0; slot < 3; ++slot) {
			if (attrs[slot + 3] >= 0) {
				sources[slot] = GameScreen.findActor(attrs[slot + 3]);
			}
			if (attrs[slot + 6] >= 0) {
				targets[slot] = GameScreen.findActor(attrs[slot + 6]);
			}

			if (sources[slot] != null || targets[slot] != null) {
				anyLinked = 1;
			}
		}

		// Mode 6 is a pure timer, so it runs even when no source or target was found.
		if (anyLinked != 0 || attrs[0] == 6) {
			switch (attrs[0]) {
				case 0:
					for (int idx = 0; idx < 3; ++idx) {
						if (sources[idx] != null && sources[idx].isFinished() && targets[idx] != null) {
							targets[idx].activate();
						}
					}
					break;
				case 2:
					// An empty source slot fires its target on every update. A filled slot fires
					// only once that source is cleared.
					for (int idx = 0; idx < 3; ++idx) {
						if (sources[idx] == null) {
							if (targets[idx] != null) {
								targets[idx].activate();
							}
						} else if (isCleared(sources[idx]) && targets[idx] != null) {
							targets[idx].activate();
						}
					}
					break;
				case 4:
					if (bothAirborne(this, GameScreen.player) && GameScreen.pointInRect(GameScreen.player.posX, GameScreen.player.posY, bounds)) {
						for (int idx = 0; idx < 3; ++idx) {
							if (targets[idx] != null) {
								targets[idx].activate();
							}
						}

						remove();
						return;
					}

					return;
				case 6:
					// The countdown drops by the frame time only while play is running, or while
					// the leader is in state 2 without the debug overlay. It is clamped at 0.
					if ((!GameScreen.isGamePaused() && !GameScreen.isMenuOpen() || leader != null && leader.state == 2 && !GameScreen.debugOverlay) && (countdown -= BaseCanvas.frameTime) < 0) {
						countdown = 0;
					}

					if (countdown <= 0) {
						remove();

						for (int idx = 0; idx < 3; ++idx) {
							if (targets[idx] != null)
							targets[idx].activate();
						}
					}
					break;
				case 7:
					if (GameScreen.player.currentAmount() <= 0) {
						for (int idx = 0; idx < 3; ++idx) {
							if (targets[idx] != null)
							targets[idx].activate();
						}
					}
					break;
				case 8:
					// Fires and removes itself only after every existing source is cleared. Empty
					// slots do not block it.
					for (int idx = 0; idx < 3; ++idx) {
						if (sources[idx] != null && !isCleared(sources[idx]))
							return;
					}

					for (int idx = 0; idx < 3; ++idx) {
						if (targets[idx] != null) {
							targets[idx].activate();
						}
					}

					remove();
					return;
				case 10:
					// Fires while the player's attrs[4] is at most a fifth of attrs[3]: with 100,
					// at 20 or less. The division rounds down.
					if (GameScreen.player.attrs[4] <= GameScreen.player.attrs[3] / 5) {
						for (int idx = 0; idx < 3; ++idx) {
							if (targets[idx] != null) {
								targets[idx].activate();
							}
						}
					}
					break;
				case 24:
					boolean allFinished = true;

					int idx;
					// Empty source slots count as finished. The targets fire on every update while
					// all sources stay finished.
					for (idx = 0; idx < 3; ++idx) {
						if (sources[idx] != null && !sources[idx].isFinished()) {
							allFinished = false;
						}
					}

					for (idx = 0; idx < 3; ++idx) {
						if (allFinished && targets[idx] != null) {
							targets[idx].activate();
						}
					}
			}
		}
	}

	private void handleClick() {
		if (!GameScreen.isSelectable(this)) {
			return;
		}

		updateDrawPosition();
		if (BaseCanvas.hitTest(88, 102, drawX, drawY, 0, 0, 176, 204) == 0) {
			return;
		}

		updateBoxes(0);
		if (!canMoveUp(0)) {
			// 45-degree sector of the direction from the centre point
			int sector = (23 + BaseCanvas.normalizeAngle(BaseCanvas.angleTo(drawX - 88, drawY - 102))) / 45;

			int cell = sector + 8;

			// Type 39 uses its own run of marker cells from 17, and type 15 never shows a marker.
			if (type == 39) {
				cell = sector + 17;
			} else if (type == 15) {
				return;
			}

			int anchorX, anchorY;
			// Pick the anchor on the side of the screen the actor is on
			if (drawX < BaseCanvas.anchorPoints[0][0]) {
				anchorX = BaseCanvas.anchorPoints[0][0];
				anchorY = BaseCanvas.anchorPoints[0][1];
			} else {
				anchorX = BaseCanvas.anchorPoints[1][0];
				anchorY = BaseCanvas.anchorPoints[1][1];
			}

			int x, y;
			// Keep the marker inside the screen margins
			if (anchorX <= 0) {
				x = 0 + 8;
			} else if (anchorX >= 176) {
				x = anchorX - 8;
			} else {
				x = anchorX;
			}

			if (anchorY <= 36) {
				y = 36 + 8;
			} else if (anchorY >= 204) {
				y = anchorY - 8;
			} else {
				y = anchorY;
			}

			if (placeAt(cell, GameScreen.logicalToScreenX(x), GameScreen.logicalToScreenY(y))) {
				flagChildActive();
			}
		}
	}

	/**
	 * Moves the linked creature to the given position, spawning it first if needed.
	 *
	 * @param anim Animation of the linked creature
	 * @param x New horizontal (X) position
	 * @param y New vertical (Y) position
	 * @return {@code true} on success
	 */
	private boolean placeAt(int anim, int x, int y) {
		// A negative animation never creates or moves a marker, so callers get false and skip
		// activation.
		if (anim < 0) {
			return false;
		}

		// If no creature is currently linked to the actor...
		if (linkedCreature == null) {
			Actor marker = create(9, new short[]{9, -1, (short) x, (short) y, (short) anim, 0, 100, 50, 50, 0, 0, 0, 0, 0, 0});
			if (marker != null) {
				linkedCreature = marker;
				// Mode 3 makes updateMode return at once, so the marker's flags are changed only
				// by flagChildActive and flagChildHeld.
				linkedCreature.attrs[7] = 3;
				return true;
			} else {
				return false;
			}
		} else if (linkedCreature != null) {
			linkedCreature.setAnimation(anim, -1);
			linkedCreature.posX = x;
			linkedCreature.posY = y;
			return true;
		}

		return false;
	}

	/**
	 * Activates the linked creature.
	 */
	private void flagChildActive() {
		// If a creature is linked to the actor...
		if (linkedCreature != null) {
			// Active and held are opposite states: active clears 0x10 and sets 8 and 4, and held
			// does the reverse.
			linkedCreature.flags &= ~0x10;
			linkedCreature.flags |= 8;
			linkedCreature.flags |= 4;
		}
	}

	final void flagChildHeld() {
		// If a creature is linked to the actor...
		if (linkedCreature != null) {
			linkedCreature.flags |= 0x10;
			linkedCreature.flags &= ~8;
			linkedCreature.flags &= ~4;
		}
	}

	/**
	 * Places the linked creature and activates it on success.
	 *
	 * @param anim Animation of the linked creature
	 * @param x New horizontal (X) position
	 * @param y New vertical (Y) position
	 */
	private void placeAndFlag(int anim, int x, int y) {
		if (placeAt(anim, x, y)) {
			flagChildActive();
		}
	}

	/**
	 * Updates particular actor's flags.
	 */
	private void updateMode() {
		switch (attrs[7]) {
			case 0:
			case 2:
			case 6:
				// attrs[3] = 1 records that the player has touched this actor. When the player
				// leaves, attrs[4] == 1 removes the actor, and any other value only changes its
				// flags.
				if (bothAirborne(this, GameScreen.player) && GameScreen.rectsIntersect(GameScreen.player.attackBox, bounds)) {
					flags &= ~0x10;
					attrs[3] = 1;
					break;
				} else if (attrs[3] == 1) {
					if (attrs[4] == 1) {
						remove();
						model = null;
					} else {
						flags |= 0x10;
						model = null;
					}
				}
				break;
			case 1:
				if (bothAirborne(this, GameScreen.player) && GameScreen.rectsIntersect(GameScreen.player.attackBox, bounds)) {
					if ((flags & 0x20) == 0) {
						if (((Actor) GameScreen.player).linkedCreature == null || (((Actor) GameScreen.player).linkedCreature.flags & 0x10) > 0) {
							flags &= ~0x10;
						} else {
							flags |= 0x10;
						}
					}

					attrs[3] = 1;
				} else if (attrs[3] == 1 && attrs[4] == 1) {
					remove();
					model = null;
				}
				break;
			case 3:
				return;
			case 4:
				if (bothAirborne(this, GameScreen.player) && GameScreen.rectContains(bounds, GameScreen.hitBoxes)) {
					remove();
				}
				break;
			case 5:
				if (bothAirborne(this, GameScreen.player) && GameScreen.rectsIntersect(GameScreen.player.attackBox, bounds)) {
					setFlags(0x10);
					attrs[3] = 1;
				} else if (attrs[3] == 1) {
					if (attrs[4] == 1) {
						remove();
					} else {
						clearFlags(0x10);
					}
				}
				break;
			default:
		}
	}

	/**
	 * Spawns a pickup of the given kind, or returns {@code null} when it is not allowed here.
	 */
	private static Actor createCannon(int x, int y, int type) {
		// Restricted mode refuses kinds 16 and 35, and limited mode refuses kind 0. Callers must
		// handle a null result.
		boolean allowed = true;
		if (GameScreen.isRestrictedMode()) {
			switch (type) {
				case 16:
				case 35:
					allowed = false;
					break;
				default:
			}
		} else if (GameScreen.isLimitedMode() && type == 0) {
			allowed = false;
		}

		// Kind 0 is also refused once two type-15 actors of kind 0 already exist.
		if (type == 0) {
			int found = 0;

			for (int idx = 0; idx < GameScreen.actorCount; ++idx) {
				Actor other = GameScreen.sortedActors[idx];
				if (other.type == 15 && other.attrs[0] == type && ++found >= 2 && type == 0) {
					allowed = false;
				}
			}
		}

		if (!allowed) {
			return null;
		} else {
			Actor pickup = create(15, new short[]{15, -1, (short) BaseCanvas.toUnits(x), (short) BaseCanvas.toUnits(y), (short) type, 0, 20, (short) animFrame(type)});
			if (GameScreen.hidePickups()) {
				pickup.setFlags(4);
			}

			// Variant 12 starts with flag 0x200 and bonus2 70. A drop that lands on tile 1 clears
			// the flag and sets bonus2 to 20.
			if (pickup.variantId() == 12) {
				pickup.setFlags(0x200);
				pickup.bonus2 = 70;
			}

			return pickup;
		}
	}

	/**
	 * Animation id for a pickup of the given kind, or -1.
	 */
	private static int animFrame(int weaponType) {
		switch (weaponType) {
			case 0:
				return 202;
			case 4:
				return 204;
			case 8:
				return 206;
			case 12:
				return 207;
			case 16:
				return 208;
			case 23:
				return 211;
			case 27:
				return 212;
			default:
				return -1;
		}
	}

	private void updateTargeting() {
		if (guard != null && ((Actor) guard).type == 4 && GameScreen.actionCodes[guard.attrs[0]] == 15) {
			applyVelocity();
			// Within distance 10 of the guard, the actor spawns from itself and stops following.
			if (GameScreen.distanceBetween(this, guard) < 10) {
				bonus2 = 9;
				spawnFrom(this, 9999, 17, 0, 0, -1, false);
				return;
			}
		} else {
			if (state == 62) {

				if (hasNoStatusFlags()) {
					setAction(29);
				} else if (isKindFiveActive()) {
					setAction(49);
				} else {
					setAction(1);
				}
			}

			clearVelocity();
		}
	}

	/**
	 * Fills the player's current slot to its capacity when it holds an item.
	 *
	 * @return {@code true} if the current slot held an item
	 */
	private static boolean transferTop() {
		// The current selection is saved and restored, so filling the slot leaves the player's
		// selection as it was.
		int slot = GameScreen.player.checkHealthLevel();
		if (GameScreen.player.getIconIndex(slot) != -1) {
			int previous = GameScreen.player.checkHealthLevel();
			GameScreen.player.selectSlot(slot);
			int amount = Player2.maxAmount(Player2.itemForSlot(slot));
			GameScreen.player.setSlotAmount(GameScreen.player.checkHealthLevel(), amount);
			GameScreen.player.selectSlot(previous);
			return true;
		}

		return false;
	}

	private void executeAction() {
		flagChildHeld();
		// attrs[2] is a drop phase. 1 waits until the actor is off tile 1 or 12, and 2 falls until
		// it reaches one of them. velZ 1024 moves it 4 pixels (1024 >> 8) per update.
		if (attrs[2] != 0) {
			velZ = 1024;
			int tile = GameScreen.getTileType(posX >> 8, posY + velZ >> 8);
			if (attrs[2] == 1) {
				if (tile != 1 && 12 != tile) {
					attrs[2] = 2;
				}
			} else if (attrs[2] == 2 && (tile == 1 || tile == 12)) {
				// 3584 is 14 << 8, one 14-pixel cell in 8-bit fixed point.
				posY += 3584;
				clearVelocity();
				attrs[2] = 0;
				if (tile == 1) {
					clearFlags(0x200);
					bonus2 = 20;
				}
			}

			posY += velZ;
		}

		switch (state) {
			case 0:
				updateBoxes(0);
				if (GameScreen.player.state == 71 || !canCollide(this, GameScreen.player) || !GameScreen.rectsIntersect(altBounds, GameScreen.player.attackBox)) {
					break;
				}

				boolean needsKey;
				// Some pickups must be confirmed with a key press
				switch (attrs[0]) {
					case 12:
					case 27:
					case 31:
						needsKey = true;
						break;
					default:
						needsKey = false;
				}

				boolean keyRequired = needsKey;
				if (needsKey) {
					placeAndFlag(30, GameScreen.player.posX + ((Actor) GameScreen.player).offsetX, GameScreen.player.bounds[1]);
				}

				if (!keyRequired || GameScreen.isPressed(16416)) {
					// When taken stays false, state stays 0, so the pickup remains and is tried
					// again on the next update.
					boolean taken = true;
					switch (attrs[0]) {
						case 0:
							// Heals a quarter of attrs[3]: 100 heals 25.
							GameScreen.player.heal(GameScreen.player.attrs[3] / 4);
							break;
						case 4:
							GameScreen.player.restock(0);
							break;
						case 8:
							GameScreen.player.addBoost(96000);
							break;
						case 12: {
							GameScreen.player.selectSlot(0);
							int item = GameScreen.player.getIconIndex(GameScreen.player.checkHealthLevel());
							int amount = 0;
							if (item == -1) {
								item = GameScreen.player.countLiveUnits();
							} else {
								amount = GameScreen.player.currentAmount();
							}

							GameScreen.player.assignSlot(GameScreen.player.checkHealthLevel(), item);

							if (amount > 0) {
								GameScreen.player.setSlotAmount(GameScreen.player.checkHealthLevel(), amount);
							}

							GameScreen.player.refreshSlots();
							break;
						}
						case 16:
							if (GameScreen.player.canAcceptItem()) {
								taken = transferTop();
							} else {
								taken = false;
							}
							break;
						case 31: {
							GameScreen.player.selectSlot(8);
							int item = GameScreen.player.getIconIndex(GameScreen.player.checkHealthLevel());
							int amount = 0;
							if (item == -1) {
								item = GameScreen.player.countLiveUnits();
							} else {
								amount = GameScreen.player.currentAmount();
							}

							GameScreen.player.assignSlot(GameScreen.player.checkHealthLevel(), item);

							if (amount > 0) {
								GameScreen.player.setSlotAmount(GameScreen.player.checkHealthLevel(), amount);
							}

							GameScreen.player.refreshSlots();
							break;
						}
						case 35:
							if (GameScreen.player.canAcceptAltItem()) {
								taken = transferTop();
							} else {
								taken = false;
							}
							break;
						case 43:
							int maxCharges = GameScreen.cellFifth(13);
							if (GameScreen.player.chargeCount() < maxCharges) {
								GameScreen.player.addCharges(1);
							} else {
								taken = false;
							}
							break;
						case 51:
							GameScreen.player.applyBonus(GameScreen.statTenA());
							GameScreen.flagM = true;
							break;
						case 55:
							Player2.restore(100, GameScreen.maxValue());
							GameScreen.flagM = true;
							break;
						default:
					}

					if (taken) {
						if (attrs[0] == 23 || attrs[0] == 39) {
							GameScreen.queueSound(14);
						} else {
							GameScreen.queueSound(19);
						}

						if (linkedCreature != null) {
							linkedCreature.remove();
							linkedCreature = null;
						}

						// Keys are reset only after a confirmed pickup, so a single press cannot
						// also trigger something else.
						if (keyRequired) {
							GameScreen.resetKeys();
						}

						state = 1;
					}
				}
				break;
			case 1:
				if (attrs[0] != 0) {
					if (attrs[1] == 202) {
						attrs[1] = animFrame(attrs[0]);
					}
				}

				if (!GameScreen.isBossStage() || !GameScreen.bossReady || !GameScreen.isBossActive()) {
					if (GameScreen.selectedSlot != null) {
						GameScreen.selectedSlot.remove();
						GameScreen.selectedSlot = null;
					}

					// Only one collected-item display exists at a time. The old one is removed
					// before the new one is created.
					GameScreen.selectedSlot = create(16, new short[]{16, -1, -1, -1, 3, (short) (3 + attrs[0]), 2, (short) 2060, 101, (short) attrs[1]});
				}

				GameScreen.markCollected(this);
				GameScreen.releaseActor(this);
				remove();
		}

		handleClick();
	}

	private void collectItem() {
		switch (attrs[0]) {
			case 0:
				GameScreen.currentDialog = null;
				if (attrs[1] > 0) {
					if (GameScreen.currentDialog == null) {
						GameScreen.currentDialog = new ScriptRunner();
					}

					if (!GameScreen.currentDialog.isRunning()) {
						int scriptIndex = ScriptRunner.indexOf(attrs[1]);
						if (scriptIndex >= 0) {
							GameScreen.currentDialog.start(scriptIndex);
							GameScreen.currentDialog.wake();
						}

						GameScreen.player.haltForDialog();
						remove();
					}
				}
				break;
			default:
		}
	}

	private void applyEffect() {
		boolean done = false;
		GameScreen.limit = 30;
		clearFlags(16);
		if (bothAirborne(this, GameScreen.player) && GameScreen.pointInRect(GameScreen.player.posX, GameScreen.player.posY, bounds)) {
			GameScreen.canSpawn = true;
			GameScreen.player.clearVelocity();
			GameScreen.player.setMode(2);
			if (attrs[8] != -1) {
				GameScreen.player.playAnimation(attrs[8], -1);
			}

			// attrs[5] is a key bit index, and attrs[6] chooses the check: pressed, held, combo,
			// or pressed without the scanner effect.
			int keyMask = GameScreen.adjustKeyMask(1 << attrs[5]);
			switch (attrs[6]) {
				case 0:
					if (GameScreen.isPressed(keyMask)) {
						GameScreen.canSpawn = false;
						done = true;
						if (!GameScreen.hasScanner) {
							GameScreen.currentDialog = null;
							GameScreen.needsRedraw = false;
							GameScreen.messageFrames = -1;
							GameScreen.spawnEffect(GameScreen.player.posX, GameScreen.player.posY);
							GameScreen.hasScanner = true;
							GameScreen.saveSection(8);
						}
					}
					break;
				case 1:
					if (GameScreen.isHeld(keyMask)) {
						GameScreen.canSpawn = false;
						done = true;
					}
					break;
				case 2:
					if (GameScreen.isComboReady(keyMask)) {
						GameScreen.canSpawn = false;
						done = true;
						GameScreen.currentDialog = null;
						GameScreen.needsRedraw = false;
						GameScreen.messageFrames = -1;
					}
					break;
				case 3:
					if (GameScreen.isPressed(keyMask)) {
						GameScreen.canSpawn = false;
						done = true;
					}
					break;
				default:
			}
		} else {
			// Flag 16 is set only while the player is outside this area and is cleared at the
			// start of each update.
			setFlags(16);
		}

		if (done) {
			if (attrs[7] > 0) {
				tryMoveToward(attrs[7], false);
			}

			remove();
			// Mode 2 leaves the keys as they are after it completes.
			if (attrs[6] != 2) {
				GameScreen.resetKeys();
			}
		}
	}

	public final void checkPath() {
		if (state != 1) {
			return;
		}

		int startX = attrs[8];
		int startY = attrs[9];
		int endX = attrs[10];
		int endY = attrs[11];

		Actor obj = this;
		// Positions are 8-bit fixed point and cells are 14 pixels: 7168 >> 8 = 28 pixels, and 28 /
		// 14 = cell 2.
		int pixelStartX = startX >> 8;
		int pixelStartY = startY >> 8;
		int pixelEndX = endX >> 8;
		int pixelEndY = endY >> 8;
		int cellX = pixelStartX / 14;
		int endCellX = pixelEndX / 14;
		int cellY = pixelStartY / 14;
		int endCellY = pixelEndY / 14;
		int dx = endCellX - cellX;
		int dy = endCellY - cellY;
		int stepX = 1;
		int stepY = 1;
		if (dx < 0) {
			dx = -dx;
			stepX = -1;
		}

		if (dy < 0) {
			dy = -dy;
			stepY = -1;
		}

		// Walk the grid cells on the line between the two points
		boolean blocked;
		// Steps one cell at a time along the longer axis. The error term starts at half that axis
		// and moves the other axis by one cell each time it passes the longer delta. The start
		// cell is tested but the end cell is not. When both points share a cell, nothing is tested
		// and the path counts as clear.
		if (dx > dy) {
			int error = dx >> 1;

			while (true) {
				if (cellX == endCellX) {
					blocked = false;
					break;
				}

				if (obj.tryPlaceAt(1, cellX, cellY)) {
					blocked = true;
					break;
				}

				cellX += stepX;
				error += dy;
				if (error > dx) {
					error -= dx;
					cellY += stepY;
				}
			}
		} else {
			int error = dy >> 1;

			while (true) {
				if (cellY == endCellY) {
					blocked = false;
					break;
				}

				if (obj.tryPlaceAt(1, cellX, cellY)) {
					blocked = true;
					break;
				}

				cellY += stepY;
				error += dx;
				if (error > dy) {
					error -= dy;
					cellX += stepX;
				}
			}
		}

		// A blocked path moves to state 2 and resets attrs[19]. A clear path stays in state 1 and
		// is checked again next time.
		if (blocked) {
			state = 2;
			attrs[19] = 0;
			return;
		}
	}
}
