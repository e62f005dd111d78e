class Actor {
   int id;
   int state;
   int type;
   int posX;
   int posY;
   private int actionType;
   int altitude;
   private int cooldown;
   private int energy;
   int offsetX;
   int dirY;
   int accelX;
   int accelY;
   int drawX;
   int drawY;
   private int animFrame;
   int flags;
   int[] attrs;
   int[] bounds = new int[4];
   int[] attackBox = new int[4];
   int[] altBounds = new int[4];
   public static Attachment[] attachments = new Attachment[50];
   public static int attachmentCount = 0;
   int[] extra = new int[4];
   private int timer;
   int bonus2;
   Animation animation;
   Animation model;
   Animation extraAnimation;
   Controller controller;
   int power;
   Effect effect;
   private Actor linkedCreature;
   Actor guard;
   Actor child;
   Actor child2;
   byte[] animBytes = new byte[13];
   private int cooldown2;
   static boolean debugOn;
   private int lastAction = -1;
   private static long frameClock = 0L;
   Attachment attachment;
   Actor partner;
   public static int activeCount = 0;
   public static boolean suspended = false;
   public Attachment heldAttachment;
   public static final int[] primaryAnims = { 0, -1, -1, 2, -1, -1, -1, 3, 1, -1, 4, 4 };
   public static final int[] secondaryAnims = { 5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9 };
   public static int playerHP;
   private static String lastMessage = "";
   private static int lastIndex = -1;
   public static int scrollX = 0;
   public static int scrollY = 0;
   private int damageCount = 0;
   private long accumulatedTime = 0L;
   private boolean dirty = false;
   private static Actor[][] actorTable;
   private static Actor[] actors = new Actor[50];
   private static int actorCount = 0;
   private static int[] slotBuffer = new int[5];
   static Actor currentActor;
   private static int frameCounter = 0;
   private static int spawnDelay = 10000;
   private static int spawnTimer;
   static int[][] levelData;

   /**
    * Type 2 is refused once 10 front actors exist. Type 102 is built but never added to the
    * screen.
    */
   public static Actor create(int type, short[] data) // creates a new actor of the given type
   {
      Actor npc;
      if (type == 0) {
         npc = new Player2();
         npc.initFromData(type, data);
         GameScreen.addActor(npc);
      } else if (type == 2 && GameScreen.frontCount >= 10) {
         return null;
      } else {
         npc = new Actor();
         npc.initFromData(type, data);
         if (type != 102) {
            GameScreen.addActor(npc);
         }
      }

      return npc;
   }

   /**
    * Bit 0 of flags is the horizontal mirror and must match bit 0 of animation.slot. -2 clears
    * only that bit. animation must not be null here.
    */
   private void setMirrored(boolean mirrored) {
      if (mirrored) {
         flags |= 1;
         animation.slot |= 1;
      } else {
         flags &= -2;
         animation.slot &= -2;
      }
   }

   final void syncFlags() {
      if (animation == null) {
         return;
      }
      if ((this.flags & 1) != 0) {
         this.animation.slot |= 1;
      } else {
         if ((this.flags & 1) == 0) {
            this.animation.slot &= -2;
         }
      }
   }

   public final boolean isGrounded() {
      return hasFlags(512);
   }

   private boolean isAirborne2() {
      if (hasFlags(512)) {
         return false;
      }
      return true;
   }

   /**
    * True when both actors share the same state of flag 512, whether both set or both clear.
    */
   private static boolean bothAirborne(Actor a1, Actor a2) {
      boolean bothAerial = a1.hasFlags(512) && a2.hasFlags(512);
      if (!bothAerial) {
         bothAerial = a1.isAirborne2() && a2.isAirborne2();
      }
      return bothAerial;
   }

   /**
    * Actors collide when they share that state or either one carries flag 16384.
    */
   public static boolean canCollide(Actor a1, Actor a2) {
      boolean ret = bothAirborne(a1, a2);
      if (!ret) {
         ret = a1.hasFlags(16384) || a2.hasFlags(16384);
      }
      return ret;
   }

   final void setFlags(int flagMask) {
      flags |= flagMask;
   }

   final void clearFlags(int flagMask) {
      // x ^ -1 equals ~x, so only the bits in flagMask are cleared.
      flags &= flagMask ^ -1;
   }

   final boolean hasFlags(int flagMask) {
      return (this.flags & flagMask) != 0;
   }

   private static int maskOff(int value, int flags) {
      return value &= flags ^ -1;
   }

   private static boolean anyFlag(int value, int flags) {
      return (value & flags) != 0;
   }

   final void setParam(int index, int value) {
      attrs[index] = value;
   }

   final int getParam(int index) {
      return attrs[index];
   }

   /**
    * The frame's draw offset is stored in 24.8 and negated for a horizontal mirror (bit 0) or a
    * vertical flip (bit 1).
    */
   private void updateSpritePos() {
      if (getFrameIndex() >= 0 && clampFrame() >= 0) {
         int actFrame = animation.getLayer().frameOffsets[getFrameIndex()] + clampFrame();
         cooldown = animation.getLayer().getOffsetX(actFrame) << 8;
         if ((flags & 1) != 0) {
            cooldown = -cooldown;
         }
         energy = animation.getLayer().getOffsetY(actFrame) << 8;
         if ((flags & 2) != 0) {
            energy = -energy;
         }
         return;
      }
   }

   /**
    * Picks an animation state from an eight-way direction. For action 0, directions 5 to 7 reuse
    * states 3 to 1 mirrored, so direction 6 gives cState + 2 with the mirror flag set.
    */
   final int advanceAnim(int cState, int action, int direction) {
      if (action == 0) {
         if (direction >= 5) {
            setMirrored(true);
            cState += 8 - direction;
         } else {
            setMirrored(false);
            cState += direction;
         }
      } else {
         if (action == 1) {
            // This branch leaves the mirror flag as it was.
            if (direction >= 3 && direction <= 5) {
               cState += 2;
            } else {
               if (direction == 2) {
                  ++cState;
               } else if (direction == 6) {
                  ++cState;
                  setMirrored(true);
                  return cState;
               }
               setMirrored(false);
               return cState;
            }
         } else if (direction >= 5) {
            setMirrored(true);
            return cState;
         }
         setMirrored(false);
         return cState;
      }
      return cState;
   }

   /**
    * On the first call only, re-requesting the current index with a real offset resets the
    * sequence first so it restarts.
    */
   final void setAnimFrame(int index, int offset) {
      if (animation == null) {
         return;
      }

      if (lastAction == -1) {
         if (offset != -1 && index == getFrameIndex()) {
            animation.setSequence(-1, 1);
         }
      }

      animation.setSequence(index, offset);
      lastAction = offset;
   }

   // Always resets the sequence before switching to the new one.
   final void forceAnimFrame(int index, int offset) {
      if (animation == null) {
         return;
      }

      animation.setSequence(-1, 1);
      animation.setSequence(index, offset);
      lastAction = offset;
   }

   final boolean isAnimationEnded() {
      return animation.isEnded();
   }

   final int getFrameIndex() {
      if (animation != null && animation.getLayer() != null) {
         return animation.getCurrentIndex();
      }
      return -1;
   }

   final int getSpriteFrame() {
      if (animation != null && animation.getLayer() != null) {
         return animation.getCurrentPos();
      }
      return -1;
   }

   final int getSpriteSize() {
      if (animation != null && animation.getLayer() != null) {
         return animation.getFrameCount();
      }
      return 0;
   }

   /**
    * Keeps the position on the last frame once the sequence has run past it. It gives -1 when
    * there are no frames.
    */
   private int clampFrame() {
      int frame;
      if ((frame = getSpriteFrame()) >= getSpriteSize()) {
         return getSpriteSize() - 1;
      }
      return frame;
   }

   /**
    * With no animation the frame count is 0, so the loop never touches grid even if it is null.
    */
   final int getTotalFrameTime() {
      int total = 0;
      int index = getFrameIndex();
      int count = getSpriteSize();
      Layer grid = currentGrid();
      for (int i = 0; i < count; i++) {
         total += grid.getFrameDuration(index, i);
      }
      return total;
   }

   /**
    * Counts down and never goes below 0.
    */
   public final void tickWait() {
      --cooldown2;
      if (cooldown2 <= 0) {
         cooldown2 = 0;
      }
   }

   public final boolean isReady2() {
      return cooldown2 <= 0;
   }

   private static void drawSprite(Animation anim, int x, int y, int flags) {
      if (anim != null) {
         anim.slot = flags;
         anim.setPosition(x, y);
         anim.refresh();
      }
   }

   private void drawActor(Animation anim, int drawingOrder) {
      if (anim != null) {
         if (type == 1 && drawX >= 0 && drawX <= 176 && drawY >= 0 && drawY <= 204) {
            // frameClock is static, so the sound plays at most once every 10 s across all type 1
            // actors on screen.
            if (System.currentTimeMillis() - frameClock > 10000L) {
               GameScreen.playDefaultSound();
               frameClock = System.currentTimeMillis();
            }
         }

         anim.setMode(timer);
         anim.slot = drawingOrder;
         anim.setPosition(drawX, drawY);
         anim.refresh();
      }
   }

   private void drawShadow() {
      if (animation != null) {
         currentGrid().setFrameIndex(-1);
         animation.setMode(timer);
         // Drawn raised by animFrame above the actor's position.
         animation.setPosition(drawX, drawY - animFrame);
         animation.refresh();
      }
   }

   /**
    * Without an animation this falls back to the type's dynamic sprite. It gives null when the
    * type has no key code.
    */
   private Layer currentGrid() {
      Layer grid = null;
      if (animation != null) {
         grid = animation.getLayer();
      } else if (GameScreen.keyCodes[type] >= 0) {
         grid = GameScreen.dynamicSprites[GameScreen.keyCodes[type]];
      }

      return grid;
   }

   /**
    * Sectors run clockwise: 0 is up (dirY < 0), 2 right, 4 down and 6 left. The result is -1 when
    * both velocities are zero.
    */
   final int getDirection() {
      if (offsetX > 0) {
         if (dirY > 0) {
            return 3;
         }
         if (dirY < 0) {
            return 1;
         }
         return 2;
      }
      if (offsetX < 0) {
         if (dirY > 0) {
            return 5;
         }
         if (dirY < 0) {
            return 7;
         }
         return 6;
      }
      if (dirY > 0) {
         return 4;
      }
      if (dirY < 0) {
         return 0;
      }
      return -1;
   }

   final boolean hasCountdown() {
      if (effect != null) {
         return true;
      }
      return false;
   }

   /**
    * Returns true on the frame the effect finishes as well, and drops it afterwards.
    */
   private boolean tickCountdown() {
      if (effect != null) {
         effect.advance(BaseCanvas.frameDelta);
         if (effect.isFinished()) {
            effect = null;
         }
         return true;
      }
      return false;
   }

   // Recomputes the box selected by kbox, in 24.8 fixed point.
   final void updateBoxes(int kbox) {
      // Box coordinates are 24.8 fixed point: 256 units are one pixel. The type-specific code
      // below only runs when this condition holds and the type is one of those listed next. Every
      // path through the else branches returns first.
      if (animation == null || animation.getLayer() == null || type == 9 || type == 109 || type == 113
            || type == 36 || type == 43) {
         if (type != 100 && type != 104 && type != 103 && type != 2 && type != 106 && type != 107
               && type != 109 && type != 113 && type != 36 && type != 43 && type != 9) {
            return;
         }
      } else if (kbox == 3 && (type == 0 || type == 1 || type == 22)) {
         // A fixed body box, 10 px to each side and 44 px up from the feet (2560 = 10 << 8, 11264
         // = 44 << 8).
         this.bounds[0] = this.posX - 2560;
         this.bounds[1] = this.posY - 11264;
         this.bounds[2] = this.posX + 2560;
         this.bounds[3] = this.posY;
         return;
      } else if (kbox == 1 && (type == 0 || type == 1)) {
         // A fixed attack box from 5 px left/up to 7 px right and 1 px down of the position.
         this.attackBox[0] = this.posX - 1280;
         this.attackBox[1] = this.posY - 1280;
         this.attackBox[2] = this.posX + 1792;
         this.attackBox[3] = this.posY + 256;
         return;
      } else {
         updateSpritePos();
         int offset = getFrameIndex(), grid = getSpriteFrame(), size = getSpriteSize();

         switch (kbox) {
            case 0:
               GameScreen.clearRect(this.altBounds);
               break;
            case 1:
               GameScreen.clearRect(this.attackBox);
               break;
            case 2:
               GameScreen.clearRect(this.extra);
               break;
            case 3:
               GameScreen.clearRect(this.bounds);
            default:
         }

         // Gives up after clearing when there is no current sequence or the frame lies outside it,
         // so a stale box cannot survive.
         if (offset < 0 || grid < 0 || grid > size - 1) {
            return;
         }

         switch (kbox) {
            case 0:
               placeBox(this.animation, offset, grid, 0, this.altBounds,
                     this.flags & 7);
               return;
            case 1:
               placeBox(this.animation, offset, grid, 1, this.attackBox,
                     this.flags & 7);
               return;
            case 2:
               placeBox(this.animation, offset, grid, 2, this.extra,
                     this.flags & 7);
               return;
            case 3:
               if (type != 1 && type != 0) {
                  Actor.fillBox(this.animation.getLayer(), this.bounds, offset, grid,
                        this.posX, this.posY,
                        this.flags & 1);
               } else {
                  this.bounds[0] = this.posX;
                  this.bounds[1] = this.posY;
                  this.bounds[2] = this.posX + 5632;
                  this.bounds[3] = this.posY + 11264;
                  return;
               }
            default:
               return;
         }
      }

      if (type == 100) {
         this.bounds = GameScreen.ensureRect(this.bounds);
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (this.attrs[1] << 8);
         this.bounds[3] = this.posY + (this.attrs[2] << 8);
      } else if (type == 104) {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (this.attrs[0] << 8);
         this.bounds[3] = this.posY + (this.attrs[1] << 8);
      } else if (type == 103) {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (this.attrs[2] << 8);
         this.bounds[3] = this.posY + (this.attrs[3] << 8);
      } else if (type == 9) {
         this.bounds[0] = this.posX + (this.attrs[8] << 8);
         this.bounds[1] = this.posY + (this.attrs[9] << 8);
         this.bounds[2] = this.bounds[0] + (this.attrs[1] << 8);
         this.bounds[3] = this.bounds[1] + (this.attrs[2] << 8);
      } else if (type == 2) {
         // Only model states 1 to 3 refresh the box. Otherwise it keeps its previous contents.
         if ((this.attrs[0] == 1 || this.attrs[0] == 2 || this.attrs[0] == 3)
               && this.model != null) {
            int offset = this.model.getCurrentIndex();
            int grid = this.model.getCurrentPos();
            Actor.fillBox(this.model.getLayer(), this.bounds, offset, grid,
                  this.posX,
                  this.posY, this.flags & 1);
            return;
         }
      } else if (type == 106) {
         // 20 px wide and 204 px tall, centred on the position.
         this.bounds[0] = this.posX - 5120;
         this.bounds[1] = this.posY - 26112;
         this.bounds[2] = this.posX + 5120;
         this.bounds[3] = this.posY + 26112;
      } else if (type == 107) {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (this.attrs[1] << 8);
         this.bounds[3] = this.posY + (this.attrs[2] << 8);
      } else if (type == 109) {
         // This type mirrors the attrs-defined area into both attackBox and bounds.
         this.attackBox = GameScreen.ensureRect(this.attackBox);
         this.attackBox[0] = this.posX + (this.attrs[1] << 8);
         this.attackBox[1] = this.posY + (this.attrs[2] << 8);
         this.attackBox[2] = this.attackBox[0] + (this.attrs[3] << 8);
         this.attackBox[3] = this.attackBox[1] + (this.attrs[4] << 8);
         this.bounds[0] = this.attackBox[0];
         this.bounds[1] = this.attackBox[1];
         this.bounds[2] = this.attackBox[2];
         this.bounds[3] = this.attackBox[3];
      } else if (type == 113) {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         this.bounds[2] = this.posX + (this.attrs[0] << 8);
         this.bounds[3] = this.posY + (this.attrs[1] << 8);
      } else if (type == 36) {
         if (kbox == 3) {
            updateSpritePos();
            if (animation != null) {
               int offset = getFrameIndex();
               int grid = getSpriteFrame();
               Actor.fillBox(this.animation.getLayer(), this.bounds, offset, grid,
                     this.posX,
                     this.posY, this.flags & 1);
            }
         }

         if (kbox == 1) {
            this.attackBox = GameScreen.ensureRect(this.attackBox);
            this.attackBox[0] = this.posX + (this.attrs[3] << 8);
            this.attackBox[1] = this.posY + (this.attrs[4] << 8);
            this.attackBox[2] = this.attackBox[0] + (this.attrs[5] << 8);
            this.attackBox[3] = this.attackBox[1] + (this.attrs[6] << 8);
            return;
         }
      } else if (type == 43 && kbox == 3) {
         this.bounds[0] = this.posX - 5;
         this.bounds[1] = this.posY - 5;
         this.bounds[2] = this.posX + 5;
         this.bounds[3] = this.posY + 5;
      }

   }

   /**
    * Fills one sprite-defined box from the current frame. It does nothing when the frame defines
    * no more than kbox boxes, which leaves the box as last set or cleared.
    */
   private void placeBox(Animation animation, int offset, int grid, int kbox, int[] box, int flipmask) {
      int iframe = animation.getLayer().getFrameAt(offset, grid);
      if (animation.getLayer().getFrameLimit(iframe) <= kbox) {
         return;
      } else {
         animation.getLayer().fillFrameBox(offset, grid, kbox, box, flipmask & 7);
         // cooldown and energy hold the frame offset in 24.8, so shifting right by 8 turns them
         // back into pixels before adding.
         box[0] += cooldown >> 8;
         box[1] += energy >> 8;
         // attrs[32] is a percentage scale for type 0. 100 or 0 means unscaled, and 50 halves both
         // the offset and the size.
         if (type == 0 && this.attrs[32] > 0 && this.attrs[32] != 100) {
            box[0] = (box[0] * this.attrs[32] / 100) + (this.posX >> 8);
            box[1] = (box[1] * this.attrs[32] / 100) + (this.posY >> 8);
            if (kbox != 2) {
               box[2] = (box[2] * this.attrs[32] / 100) + box[0];
               box[3] = (box[3] * this.attrs[32] / 100) + box[1];
            }

         } else {
            box[0] += this.posX >> 8;
            box[1] += this.posY >> 8;
            box[2] += box[0];
            box[3] += box[1];
         }

         box[0] <<= 8;
         box[1] <<= 8;
         box[2] <<= 8;
         box[3] <<= 8;
         // The player's attack box keeps the frame's size but is re-centred on the position. For
         // example, a 20 px wide box (5120) spans posX-2560 to posX+2560.
         if (type == 0 && kbox == 1) {
            int width = box[2] - box[0];
            int height = box[3] - box[1];
            box[0] = this.posX - width / 2;
            box[1] = this.posY - height / 2;
            box[2] = this.posX + width / 2;
            box[3] = this.posY + height / 2;
            return;
         }
      }
   }

   /**
    * computeBox works in whole pixels, so positions go in shifted right by 8 and the result is
    * shifted back to 24.8.
    */
   private static void fillBox(Layer grid, int[] box, int offset, int grid_index, int x, int y, int flip) {
      grid.computeBox(box, offset, grid_index, x >> 8, y >> 8, flip);
      box[0] <<= 8;
      box[1] <<= 8;
      box[2] <<= 8;
      box[3] <<= 8;
   }

   /**
    * Addition binds before the shift, giving (left + right) / 2 rounded toward negative infinity.
    */
   static int centerX(int[] box) {
      return box[0] + box[2] >> 1;
   }

   static int centerY(int[] box) {
      return box[1] + box[3] >> 1;
   }

   private int getBoxX(int kbox) {
      switch (kbox) {
         case 0:
            return centerX(this.altBounds);
         case 1:
            return centerX(this.attackBox);
         case 2:
            return centerX(this.extra);
         case 3:
            return centerX(this.bounds);
         default:
            return centerX(this.bounds);
      }
   }

   private int getBoxY(int kbox) {
      switch (kbox) {
         case 0:
            return centerY(this.altBounds);
         case 1:
            return centerY(this.attackBox);
         case 2:
            return centerY(this.extra);
         case 3:
            return centerY(this.bounds);
         default:
            return centerY(this.bounds);
      }
   }

   private static boolean matchesMask(int px32, int py32) {
      return GameScreen.pointInRect(px32, py32, GameScreen.hitBoxes);
   }

   /**
    * Tests whether the chosen box lies fully inside GameScreen.hitBoxes. An empty box, or kbox 2,
    * yields false. kbox 3 is tested even when empty.
    */
   final boolean canMoveDown(int fromTop) {
      boolean res = false;
      switch (fromTop) {
         case 0:
            updateBoxes(0);
            if (!GameScreen.isRectEmpty(this.altBounds)) {
               res = GameScreen.rectContains(this.altBounds, GameScreen.hitBoxes);
            }
            break;
         case 1:
            updateBoxes(1);
            if (!GameScreen.isRectEmpty(this.attackBox)) {
               res = GameScreen.rectContains(this.attackBox, GameScreen.hitBoxes);
            }
            break;
         case 3:
            updateBoxes(3);
            res = GameScreen.rectContains(this.bounds, GameScreen.hitBoxes);
            break;
         default:
            break;
      }

      return res;
   }

   /**
    * Same as canMoveDown, but any overlap counts.
    */
   private boolean canMoveUp(int fromTop) {
      boolean res = false;
      switch (fromTop) {
         case 0:
            updateBoxes(0);
            if (!GameScreen.isRectEmpty(this.altBounds)) {
               res = GameScreen.rectsIntersect(this.altBounds, GameScreen.hitBoxes);
            }
            break;
         case 1:
            updateBoxes(1);
            if (!GameScreen.isRectEmpty(this.attackBox)) {
               res = GameScreen.rectsIntersect(this.attackBox, GameScreen.hitBoxes);
            }
            break;
         case 3:
            updateBoxes(3);
            res = GameScreen.rectsIntersect(this.bounds, GameScreen.hitBoxes);
            break;
         default:
            break;
      }

      return res;
   }

   /**
    * Angles run 0..255 with 0 = +x and 64 = +y, matching sectorToAngle. The result is true when
    * angle lies within 64 steps, a quarter turn, of the sector's angle. An invalid dir maps to 0
    * and is treated as sector 2.
    */
   static boolean isNearAngle(int dir, int angle) {
      int dirAngle;
      if ((dirAngle = sectorToAngle(dir)) >= 96 && dirAngle <= 160) {
         if (angle >= dirAngle - 64 && angle <= dirAngle + 64) {
            return true;
         }
      } else if (dirAngle <= 64) {
         if (angle > dirAngle + 64 && angle < dirAngle + 192) {
            return false;
         }

         return true;
      } else if (dirAngle >= 128) {
         if (angle <= dirAngle - 192 || angle >= dirAngle - 64) {
            return true;
         }

         return false;
      }

      return false;
   }

   private boolean isFlipped() {
      return (this.flags & 1) != 0;
   }

   public static int getDirFromAngle(int rot, int angle) {
      return angleToSector(BaseCanvas.getMapCell(rot, angle));
   }

   // Maps an angle in 0..255 to one of the eight direction sectors.
   public static int angleToSector(int a64) {
      int dir = -1;
      if (a64 >= 176 && a64 <= 208) {
         dir = 0;
      } else if (a64 >= 208 && a64 <= 240) {
         dir = 1;
      } else if (a64 >= 240 || a64 >= 0 && a64 <= 16) {
         dir = 2;
      } else if (a64 >= 16 && a64 <= 48) {
         dir = 3;
      } else if (a64 >= 48 && a64 <= 80) {
         dir = 4;
      } else if (a64 >= 80 && a64 <= 112) {
         dir = 5;
      } else if (a64 >= 112 && a64 <= 144) {
         dir = 6;
      } else if (a64 >= 144 && a64 <= 176) {
         dir = 7;
      }
      return dir;
   }

   public static int sectorToAngle(int dir) {
      int a = 0;
      switch (dir) {
         case 0:
            a = 192;
            break;
         case 1:
            a = 224;
            break;
         case 2:
            a = 0;
            break;
         case 3:
            a = 32;
            break;
         case 4:
            a = 64;
            break;
         case 5:
            a = 96;
            break;
         case 6:
            a = 128;
            break;
         case 7:
            a = 160;
      }

      return a;
   }

   /**
    * Range 0 accepts five indices from rangeBegin, range 1 three, and any other value only
    * rangeBegin itself.
    */
   public final boolean isInRange(int rangeBegin, int range) {
      if (range == 0) {
         if (getFrameIndex() >= rangeBegin && getFrameIndex() <= rangeBegin + 4) {
            return true;
         }
         return false;
      }
      if (range == 1) {
         if (getFrameIndex() >= rangeBegin && getFrameIndex() <= rangeBegin + 2) {
            return true;
         }
         return false;
      }
      if (getFrameIndex() == rangeBegin) {
         return true;
      }
      return false;
   }

   /**
    * release() runs on any actor found. The result is false for type 17 or when no actor matches.
    */
   private boolean tryMoveToward(int npcId, boolean copyPosition) {
      // releases the actor with the given id, optionally placing it on this actor
      boolean ret = false;
      if (npcId >= 0) {
         Actor npc;
         if ((npc = GameScreen.searchSpriteById(npcId)) != null) {
            ret = true;
            if (npc.type == 17) {
               ret = false;
            }
            npc.release();
            if (copyPosition) {

               npc.posX = this.posX;
               npc.posY = this.posY;
               npc.bonus2 = this.bonus2;

               if (hasFlags(512)) {
                  npc.setFlags(512);
               } else {
                  npc.clearFlags(512);
               }
            }

         }
      }
      return ret;
   }

   /**
    * Weighted random pick: each type i from 0 to 9 whose bit is set in the combo actor's
    * attrs[argId] is entered getSpawnWeight(i) times. For example, bits 0 and 3 with weights 2 and
    * 1 give type 0 two chances in three.
    */
   private boolean spawnFromCombo(int npcId, int argId) {
      // spawn from combo
      boolean draw = false;
      if (npcId >= 0) {
         Actor npc;
         if ((npc = GameScreen.searchSpriteById(npcId)) != null) {

            if (npc.type == 17) {
               GameScreen.resetItems(getTotalSpawnWeight());

               for (int i = 0; i < 10; ++i) {
                  if (anyFlag(npc.attrs[argId], 1 << i)) {
                     if (canSpawnType(i)) {

                        int weight = getSpawnWeight(i);
                        for (int j = 0; j < weight; ++j) {
                           GameScreen.pushItem(new Integer(i));
                        }

                     }
                  }
               }

               if (GameScreen.getItemCount() > 0) {
                  int spawnType = getIconIndex(((Integer) GameScreen.pickRandomItem()).intValue());

                  Actor weapon;
                  if ((weapon = createCannon(this.posX, this.posY, spawnType)) != null) {
                     // The spawned item copies only the flag 512 state from this actor, together
                     // with a fixed bonus2 of 70.
                     if (this.hasFlags(512)) {
                        weapon.setFlags(512);
                        weapon.bonus2 = 70;
                     }
                  }
               }

            }
         }
      }
      return draw;
   }

   /**
    * Both branches test the same bit 29, so this is a plain flag check.
    */
   public final boolean isMarked() {
      return this.hasFlags(536870912) ? true : this.hasFlags(536870912);
   }

   private void checkSpecialAnim() {
      boolean ready = false;
      Actor npc = this;
      switch (type) {
         case 1:
            if (!npc.hasFlags(536870912) && npc.canAttack()) {
               ready = true;
            }
            break;
         case 22:
            if (!npc.hasFlags(536870912) && npc.canBeAttacked()) {
               ready = true;
            }
      }

      if (ready) {
         switch (type) {
            case 1:
               setAction(20);
               break;
            case 22:
               setState(10);
         }
      }
   }

   /**
    * Reloads the timer for types 1 and 22 only, but clears bit 29 for every type.
    */
   private void resetAnimState() {
      switch (type) {
         case 1:
            timer = attrs[1];
            break;
         case 22:
            timer = attrs[21];
      }

      clearFlags(536870912);
   }

   public final void clearVelocityX() {
      this.offsetX = 0;
      this.accelX = 0;
   }

   public final void clearVelocityY() {
      this.dirY = 0;
      this.accelY = 0;
   }

   public final void clearVelocity() {
      this.offsetX = 0;
      this.dirY = 0;
      this.accelX = 0;
      this.accelY = 0;
   }

   final boolean isBehind() {
      if (this.altitude < 0) {
         return true;
      }
      return false;
   }

   /**
    * Acceleration is used once and then zeroed, while velocity carries over to the next call.
    */
   final void applyVelocity() {
      this.offsetX += this.accelX;
      this.dirY += this.accelY;
      this.posX += this.offsetX;
      this.posY += this.dirY;
      this.accelX = 0;
      this.accelY = 0;
   }
}
