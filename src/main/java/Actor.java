import javax.microedition.lcdui.Graphics;
class Actor {
   int nextState;
   int state;
   int type;
   int posX;
   int posY;
   private int hitTimer;
   int moveSpeed;
   private int frameOffsetX;
   private int frameOffsetY;
   int offsetX;
   int dirY;
   int dampX;
   int dampY;
   int drawX;
   int drawY;
   int animFrame;
   int flags;
   int[] attrs;
   int[] bounds = new int[4];
   int[] attackBox = new int[4];
   int[] altBounds = new int[4];
   public static Position[] entities = new Position[50];
   public static int nodeCount = 0;
   int[] lastPos = new int[4];
   private int timer;
   int depth;
   Animation animation;
   Animation model;
   Animation effectSprite;
   Dialogue dialogue;
   int age;
   ScriptRunner effect;
   Actor linkedCreature;
   Actor guard;
   Actor child;
   byte[] animBytes = new byte[13];
   private int waitTimer;
   static boolean debugOn;
   private int lastAction = -1;
   private static long frameClock = 0L;
   Position attackData;
   Actor target;
   public static int phase = 0;
   public static boolean paused = false;
   public Position activeFrame;
   public static final int[] dirOffsetsA = { 0, -1, -1, 2, -1, -1, -1, 3, 1, -1, 4, 4 };
   public static final int[] altSpriteIds = { 5, -1, -1, 7, -1, -1, -1, 6, 9, -1, 8, 9 };
   public static int countdown;
   private static String lastMessage = "";
   private static int lastIndex = -1;
   public static int foundIndex = 0;
   public static int pendingValue = 0;
   private int damageCount = 0;
   private long lastChaseTime = 0L;
   private boolean chaseTimerActive = false;
   private static Actor[][] squads;
   private static Actor[] waveUnits = new Actor[50];
   private static int waveUnitCount = 0;
   private static int[] unitCountsByType = new int[5];
   static Actor leader;
   private static int waveNumber = 0;
   private static int nextId = 10000;
   private static int messageTimer;
   static int[][] cellCosts;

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

   private boolean isAirborne() {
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
         bothAerial = a1.isAirborne() && a2.isAirborne();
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
   void updateSpritePos() {
      if (getFrameIndex() >= 0 && clampFrame() >= 0) {
         int actFrame = animation.getLayer().frameOffsets[getFrameIndex()] + clampFrame();
         frameOffsetX = animation.getLayer().getOffsetX(actFrame) << 8;
         if ((flags & 1) != 0) {
            frameOffsetX = -frameOffsetX;
         }
         frameOffsetY = animation.getLayer().getOffsetY(actFrame) << 8;
         if ((flags & 2) != 0) {
            frameOffsetY = -frameOffsetY;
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
            animation.setAnimation(-1, 1);
         }
      }

      animation.setAnimation(index, offset);
      lastAction = offset;
   }

   // Always resets the sequence before switching to the new one.
   final void forceAnimFrame(int index, int offset) {
      if (animation == null) {
         return;
      }

      animation.setAnimation(-1, 1);
      animation.setAnimation(index, offset);
      lastAction = offset;
   }

   final boolean isAnimationEnded() {
      return animation.isFinished();
   }

   final int getFrameIndex() {
      if (animation != null && animation.getLayer() != null) {
         return animation.getFrame();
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
      --waitTimer;
      if (waitTimer <= 0) {
         waitTimer = 0;
      }
   }

   private static void drawSprite(Animation anim, int x, int y, int flags) {
      if (anim != null) {
         anim.slot = flags;
         anim.setPosition(x, y);
         anim.paint();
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
         anim.paint();
      }
   }

   private void drawShadow() {
      if (animation != null) {
         currentGrid().setFrame(-1);
         animation.setMode(timer);
         // Drawn raised by animFrame above the actor's position.
         animation.setPosition(drawX, drawY - animFrame);
         animation.paint();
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
      } else if (GameScreen.typeToGroup[type] >= 0) {
         grid = GameScreen.dynamicSprites[GameScreen.typeToGroup[type]];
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
         effect.advance(BaseCanvas.frameTime);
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
               GameScreen.clearRect(this.lastPos);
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
               placeBox(this.animation, offset, grid, 2, this.lastPos,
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
            int offset = this.model.getFrame();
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
         this.bounds[0] = this.posX - (5 << 8);
         this.bounds[1] = this.posY - (5 << 8);
         this.bounds[2] = this.posX + (5 << 8);
         this.bounds[3] = this.posY + (5 << 8);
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
         animation.getLayer().getBounds(offset, grid, kbox, box, flipmask & 7);
         // The frame offsets are in 24.8, so shifting right by 8 turns them
         // back into pixels before adding.
         box[0] += frameOffsetX >> 8;
         box[1] += frameOffsetY >> 8;
         // attrs[32] is a percentage scale for type 0. 100 or 0 means unscaled, and 50 halves both
         // the offset and the size.
         if (type == 0 && this.attrs[32] > 0 && this.attrs[32] != 100) {
            box[0] = (box[0] * this.attrs[32] / 100) + (this.posX >> 8);
            box[1] = (box[1] * this.attrs[32] / 100) + (this.posY >> 8);
            if (kbox != 2) {
               box[2] = (box[2] * this.attrs[32] / 100) + box[0];
               box[3] = (box[3] * this.attrs[32] / 100) + box[1];
            } else {
               box[2] += box[0];
               box[3] += box[1];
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
            return centerX(this.lastPos);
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
            return centerY(this.lastPos);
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
      return angleToSector(BaseCanvas.angleOf(rot, angle));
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
    * activate() runs on any actor found. The result is false for type 17 or when no actor matches.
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
            npc.activate();
            if (copyPosition) {

               npc.posX = this.posX;
               npc.posY = this.posY;
               npc.depth = this.depth;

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
                     // with a fixed depth of 70.
                     if (this.hasFlags(512)) {
                        weapon.setFlags(512);
                        weapon.depth = 70;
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
      switch (type) {
         case 1:
            if (!this.hasFlags(536870912) && this.canAttack()) {
               ready = true;
            }
            break;
         case 22:
            if (!this.hasFlags(536870912) && this.canBeAttacked()) {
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
      this.dampX = 0;
   }

   public final void clearVelocityY() {
      this.dirY = 0;
      this.dampY = 0;
   }

   public final void clearVelocity() {
      this.offsetX = 0;
      this.dirY = 0;
      this.dampX = 0;
      this.dampY = 0;
   }

   final boolean isBehind() {
      if (this.moveSpeed < 0) {
         return true;
      }
      return false;
   }

   /**
    * Acceleration is used once and then zeroed, while velocity carries over to the next call.
    */
   final void applyVelocity() {
      this.offsetX += this.dampX;
      this.dirY += this.dampY;
      this.posX += this.offsetX;
      this.posY += this.dirY;
      this.dampX = 0;
      this.dampY = 0;
   }









    
    
    
    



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
        if (offsetX != 0) dampX = offsetX < 0 ? step : -step;
        if (BaseCanvas.abs(offsetX) <= BaseCanvas.abs(step)) {
            xOk = true;
        }
        if (dirY != 0) dampY = dirY < 0 ? step : -step;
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
        boolean a = GameScreen.isRectEmpty(lastPos);
        boolean b = GameScreen.isRectEmpty(other.altBounds);
        if (a || b) {
            sx = posX;     sy = posY;
            ox = other.posX; oy = other.posY;
        } else {
            sx = lastPos[0]; sy = lastPos[1];
            ox = other.getBoxX(0);
            oy = other.getBoxY(0);
            if (type == 22) {
                sx = posX; sy = posY;
                ox = other.posX; oy = other.posY;
            }
        }
        return BaseCanvas.angleOf(ox - sx, oy - sy);
    }

    static int bonusFor(int band) {
        switch (band) {
        case 0:
            int score = Player2.levelValue(GameScreen.player.slotLevel());
            // For example, a score of 200 with bonusPercent 50 becomes 300; the difficulty checks
            // below may then double it.
            if (Player2.isBonusActive()) score = (100 + Player2.bonusPercent) * score / 100;
            if (GameScreen.difficulty == 0 &&
                (GameScreen.isTypeTwentySeven() || GameScreen.isTypeTwentySeven() || GameScreen.isTypeTwentySeven()) ||
                GameScreen.difficulty == 1 &&
                (GameScreen.isTypeEleven() || GameScreen.isTypeTwelve())) {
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
        if (dialogue != null) {
            dialogue.reset();
            dialogue = null;
        }
    }

    private void setDirty(boolean set) {
        Layer layer = animation.getLayer();
        if (set) {
            layer.flags |= 0x4000;
        } else {
            layer.flags &= ~0x4000;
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

    final void activate() {
        if (canAct()) return;
        // Reads as type 1 or (type 22 and not paused).
        if (type == 1 || type == 22 && !paused) {
            if (phase < 2) {
                phase++;
            } else {
                // This actor still carries flag 32 here, so it is not counted among the active
                // units.
                int num = 0, i = 0;
                while ((i < waveUnitCount)) {
                    Actor unit;
                    if ((unit = waveUnits[i]) != null && !isGone(unit))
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
            ((Actor) GameScreen.player).target = null;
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

    final int getDepth() {
        return depth;
    }

    final void setDepth(int value) {
        depth = value;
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
            anim.setAnimation(id, frame);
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
            GameScreen.player.updateChaseState(this, damage, aiMode);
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
            target.applyTypedDamage(damage, aiMode, allowDodge);
            break;
        case 39:
            target.applyHit(attackX, attackY, damage, aiMode, unused);
        }
    }

    private void hitArea(int damage, int aiMode, int targetMask) {
        hitArea(damage, aiMode, targetMask, true);
    }

    // Damages the units that overlap this one's area
    private void hitArea(int damage, int aiMode, int targetMask, boolean allowDodge) {
        updateBoxes(0);
        if (!GameScreen.isRectEmpty(altBounds)) {
            int dealt = damage;
            if (anyFlag(targetMask, 1) && (canCollide(GameScreen.player, this) || aiMode == 2 || aiMode == 3)
                    && GameScreen.rectsIntersect(altBounds, GameScreen.player.attackBox)) {
                strike(GameScreen.player, damage, aiMode, GameScreen.player.posX - posX,
                        GameScreen.player.posY - posY, -1);
            }
            int count = GameScreen.backCount;
            Actor[] list = GameScreen.backSprites;
            // aiMode 12 takes the whole scene list and skips the overlap test below, so every
            // hittable scene actor is struck.
            if (aiMode == 12) {
                count = GameScreen.actorCount;
                list = GameScreen.sortedActors;
            }
            for (int i = 0; i < count; i++) {
                Actor target = list[i];
                if (canCollide(target, this) || aiMode == 12 || aiMode == 2 || aiMode == 3) {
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
                    if (hittable && (anyFlag(targetMask, 1) || target.type != 0)
                            && (anyFlag(targetMask, 4) || !isResistantType(target.type))) {
                        // Resistant types take a tenth of the damage from aiMode 1; they are
                        // reached at all only when hasBit(targetMask, 4) holds.
                        dealt = damage;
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
                        if (aiMode == 12 || GameScreen.rectsIntersect(altBounds, box)) {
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
     * 512 and 32768 and depth from the tile under the start point, whatever the answer.
     */
    public final boolean stepToward(int sx, int sy, int tx, int ty) {
        boolean mode = hasFlags(512);
        int spd = depth;
        if ((spd = depth) > 20) {
            spd = 70 - spd;
        } else {
            spd = 20 - spd;
        }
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
            if (!this.isBlocked(cx, cy)) {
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
            depth = 70 - spd;
        } else if (cell == 1) {
            clearFlags(512);
            depth = 20 - spd;
        } else if (cell == 13) {
            setFlags(32768);
            if (mode) {
                setFlags(512);
                depth = 70 - spd;
            } else {
                clearFlags(512);
                depth = 20 - spd;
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
        ang = BaseCanvas.angleOf(dx, dy);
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
                && (activeFrame == null || activeFrame.extra != 0 && activeFrame.extra != 1)) {
            // Both axes still have at least a step to go. Try pure horizontal, then pure vertical,
            // then the two diagonals with one component mirrored; if none is open, give up for
            // this call.
            if (offsetX != 0 && speed <= BaseCanvas.abs(posX - tx)
                    && (activeFrame == null || activeFrame.extra != 2 && activeFrame.extra != 3)) {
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
                    // Search left, then right, for a place to pass vertically
                    int cx = posX, i = 0;
                    // Each scan is capped at 20 steps of speed. The left scan stops early at a
                    // point that cannot be entered; if it finds no gap, oi stays 1 and the right
                    // scan runs from posX.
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
                    cx = posX;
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
                            activeFrame.extra = 2;
                        } else if (oj == -1) {
                            activeFrame.extra = 3;
                        }
                        posX += oj * speed;
                    } else {
                        result = false;
                    }
                } else if (activeFrame.extra == 2) {
                    posX += speed;
                } else if (activeFrame.extra == 3) {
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
                // Search up, then down, for a place to pass horizontally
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
                cj = posY;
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
                        activeFrame.extra = 0;
                    } else if (oj == -1) {
                        activeFrame.extra = 1;
                    }
                    posY += oj * speed;
                } else {
                    result = false;
                }
            } else if (activeFrame.extra == 0) {
                posY += speed;
            } else if (activeFrame.extra == 1) {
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
            far.lastY = entities[i].state;
        }
    }

    /**
     * Linear search; returns the first match, and null for negative ids or when nothing matches.
     */
    public static Position findEntityById(int id) {
        if (id < 0) return null;
        for (int i = 0; i < nodeCount; i++) {
            if (entities[i] == null || entities[i].state != id) continue;
            return entities[i];
        }
        return null;
    }

    public static int indexOfEntity(int id) {
        if (id < 0) return -1;
        for (int i = 0; i < nodeCount; i++) {
            if (entities[i] == null || entities[i].state != id) continue;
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
        int ang = BaseCanvas.angleOf(tx - u.posX, ty - u.posY);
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

    public static final int MAX_ACTORS = 50;
    public static final int SIDE_OR_BIT = 64;
    public static final int KILL_ON_SIDE_BIT = 512;
    public static final int CRAWL_BIT = 2048;






    /**
     * Returns true when the key is consumed. Flags 16384 and 32768 mark a pending choice: key 16
     * opens the first and key 13 the second, and a following 12 or 1 closes it. The 16384 branch
     * is tested first, so with both set a 12 or 1 resolves 16384.
     */
    final boolean handleKey(int key) {
        if (key == 16 && (isAirborne() || hasFlags(KILL_ON_SIDE_BIT))) {
            setFlags(16384);
            depth = 70;
            return true;
        } else if (!hasFlags(32768) && key == 13 && (isAirborne() || hasFlags(KILL_ON_SIDE_BIT))) {
            setFlags(32768);
            return true;
        } else if (hasFlags(16384) && (key == 12 || key == 1)) {
            if (key == 12) {
                setFlags(KILL_ON_SIDE_BIT);
                depth = 70;
            } else if (key == 1) {
                clearFlags(KILL_ON_SIDE_BIT);
                depth = 20;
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
        if (GameScreen.getCellType(col, row) == 2) {
            return -1;
        }
        if (state == 0 && GameScreen.getCellType(col, row) != 12) {
            return -1;
        }
        if (state == 1 && GameScreen.getCellType(col, row) == 12) {
            return 0;
        }
        if (state == 2 && GameScreen.getCellType(col, row) == 12) {
            return -1;
        }
        return state;
    }

    /**
     * Succeeds only on a type 2 cell, so attrs[15] always receives 2. The new position is random
     * within the 14-pixel tile.
     */
    private boolean tryPlaceAt(int c, int x, int y) {
        boolean res = GameScreen.getCellType(x, y) == 2;
        if (!res) return false;

        attrs[15] = GameScreen.getCellType(x, y);
        state = 2;

        // If attrs[3] is 0, X is kept and Y is randomised inside row y, then offset by attrs[14].
        // If attrs[4] is 0, X is randomised and Y is kept.
        if (attrs[3] == 0) {
            posY = (y * 14 + BaseCanvas.randomRange(0, 14)) << 8;
            posY += attrs[14];
        } else if (attrs[4] == 0) {
            posX = (x * 14 + BaseCanvas.randomRange(0, 14)) << 8;
        } else if (attrs[3] != 0 && attrs[4] != 0) {
            // Otherwise Y follows a line of slope attrs[4]/attrs[3] through (attrs[5], attrs[6]).
            // Example: ix 30, attrs[5] >> 8 of 10 and slope 1/2 give v of 10, so posY is attrs[6]
            // + 2560. The division truncates toward zero.
            int ix = (x * 14 + BaseCanvas.randomRange(0, 14));
            int v = (ix - (attrs[5] >> 8)) * attrs[4] / attrs[3];
            posX = ix << 8;
            posY = attrs[6] + (v << 8);
        }

        return true;
    }

    private void paintUnit(Graphics g) {
        boolean active3 = false;
        if (GameScreen.player.target != null) {
            Actor t = GameScreen.player.target;
            int x1;
            int y1;
            int x2;
            int y2;
            if (t.type == 104) {
                x1 = GameScreen.screenToLogicalX(GameScreen.player.target.bounds[0]);
                y1 = GameScreen.screenToLogicalY(GameScreen.player.target.bounds[1]);
                int ix2 = GameScreen.screenToLogicalX(GameScreen.player.target.bounds[2]);
                int iy2 = GameScreen.screenToLogicalY(GameScreen.player.target.bounds[3]);
                x2 = ix2 - x1;
                y2 = iy2 - y1;
            } else {
                int frameIndex = currentGrid().getFrameAt(getFrameIndex(), getSpriteFrame());
                int heightOf = currentGrid().getHeight(frameIndex);
                // Example: heightOf 40 at distance 10 gives hgt 30, h 25 and animFrame -7. A
                // distance beyond heightOf makes the offset positive, and it is then clamped to 0.
                int hgt = heightOf - GameScreen.distanceBetween(GameScreen.player, GameScreen.player.target);
                x1 = 0;
                y1 = GameScreen.player.drawY - heightOf;
                x2 = 176;
                int h = heightOf - (hgt / 2);
                animFrame = -((heightOf - h) / 2);
                if (animFrame > 0) {
                    animFrame = 0;
                }
                active3 = true;
                // Reaching -10 needs heightOf minus the distance to be at least 40. The player
                // then takes a 9999 hit unless invincible, and the effect sprite is not drawn.
                if (animFrame <= -10 && state != 3) {
                    if (!GameScreen.invincible) {
                        GameScreen.player.updateChaseState(null, 9999, 0);
                    }
                    active3 = false;
                }
                y2 = h;
            }
            BaseCanvas.setClip(x1, y1, x2, y2);
        }

        Layer grid2 = this.currentGrid();
        grid2.setFrame(this.attrs[1]);
        // The shield is dropped only for the shadow draw and restored right after, so the shadow
        // never shows the shielded look.
        if (this.timer > 0) {
            this.setDirty(false);
        }

        // Blink while the player is flashing
        boolean doShadow = true;
        if (GameScreen.player.animFrame > 0) {
            // Draws the shadow on three ticks out of every four.
            doShadow = BaseCanvas.frameCounter % 4 <= 2;
        }
        if (doShadow) {
            this.drawShadow();
        }
        if (this.timer > 0) {
            this.setDirty(true);
        }

        if (this.state != 69 && this.model != null) {
            if (this.model.getLayer() != GameScreen.dynamicSprites[5]) {
                this.model.setPosition(this.drawX, this.drawY);
                this.model.paint();
            }
        }

        // Resets the target clip before the effect sprite, so the effect is drawn in the normal
        // play area.
        BaseCanvas.setClip(0, 36, 176, 168);

        if (active3) {
            // Created once and reused on later frames.
            if (effectSprite == null) {
                effectSprite = ensureAnim(GameScreen.dynamicSprites[15], effectSprite, 5, -1);
            }
            drawSprite(effectSprite, drawX, drawY, 0);
        }

        // Cleared so this frame's offset does not carry into the next.
        animFrame = 0;
    }

    private void paintHealthBar(Graphics g) {
        if (hasFlags(SIDE_OR_BIT) || !canAct() || isDead()) {
            return;
        }
        if (GameScreen.currentDialog != null && GameScreen.currentDialog.isWaiting() && GameScreen.dialogRunning) {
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
                if (!GameScreen.isRectEmpty(attackBox)) {
                    length = BaseCanvas.fromFixed(attackBox[2] - attackBox[0]);
                    int cx = centerX(attackBox);
                    int cy = centerY(attackBox);
                    // Attack box coordinates are fixed point, hence the shift by 8 before centring
                    // the bar.
                    barX = (cx >> 8) - Animation.originX() - length / 2;
                    barY = (cy >> 8) - Animation.originY() + 36;
                }
                break;
        }

        // Only types 1 and 39 set these values, so every other type, and an empty bar, draws
        // nothing.
        if (maxVal <= 0 || val <= 0) return;

        g.setColor(0xFFFFFF);
        BaseCanvas.fillBar(g, barX, barY, length, 3);
        g.setColor(0x000000);
        BaseCanvas.outlineBar(g, barX, barY, length, 3);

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
        BaseCanvas.fillBar(g, barX + 1, barY + 1, fill, 2);
    }


    private void initFromData(int kind, short[] data) {
        waitTimer = 0;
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
                depth = data[6];
                attrs[3] = data[7];
                attrs[4] = attrs[3];
                if (GameScreen.isNeutralType() || GameScreen.isTypeThreeOrFour() || GameScreen.isTypeFive()) {
                    attrs[4] = 1;
                }
                attrs[13] = 720;
                attrs[12] = (attrs[11] = 96000);
                attrs[32] = data[8];
                attrs[33] = 0;
                moveSpeed = 12800;
                state = 0;
                break;
            case 1:
                attrs = new int[39];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                flags = data[5];
                depth = data[6];
                timer = data[9];
                attrs[1] = timer;
                // Takes 30 percent of data[7], truncated: 200 gives 60.
                attrs[3] = data[7] * 30 / 100;
                attrs[2] = data[7];
                int d1;
                // Both tables have 12 entries, so currentChapter must lie in 0..11. Which table is
                // used depends on musicEnabled.
                if (GameScreen.musicEnabled) {
                    d1 = altSpriteIds[GameScreen.currentChapter];
                } else {
                    d1 = dirOffsetsA[GameScreen.currentChapter];
                }
                attrs[2] = lookupValue(this, d1, 0);
                attrs[4] = data[7];
                if (GameScreen.isTypeFive() || GameScreen.isNeutralType()) {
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
                    attrs[2] = GameScreen.musicEnabled ? 5000 : 3000;
                    attrs[11] = GameScreen.musicEnabled ? 2000 : 1500;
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
                moveSpeed = data[6];
                depth = data[7];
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
                depth = data[7];
                attrs[3] = data[10];
                timer = data[11];
                attrs[2] = data[12];
                attrs[4] = data[13];
                overrideSprite = GameScreen.actionCodes[attrs[0]];
                break;
            case 7:
                attrs = new int[12];
                startFrame = (short)(attrs[1] = data[5]);
                overrideSprite = attrs[0] = data[4];
                attrs[3] = -1;
                depth = 101;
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
                depth = data[6];
                if (attrs[7] != 1 && attrs[7] != 5) {
                    flags |= 16;
                }
                break;
            case 13:
                attrs = new int[17];
                flags = data[4];
                depth = data[5];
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
                if (GameScreen.currentChapter == 8) {
                    attrs[10] += 20;
                }
                attrs[11] = data[16];
                if (GameScreen.musicEnabled) {
                    attrs[11] = altSpriteIds[GameScreen.currentChapter];
                } else {
                    attrs[11] = dirOffsetsA[GameScreen.currentChapter];
                }
                attrs[12] = data[17];
                attrs[13] = data[18];
                attrs[15] = data[19];
                setFlags(4);
                changeState(0);
                break;
            case 15:
                attrs = new int[3];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                attrs[1] = data[7];
                flags = data[5];
                depth = data[6];
                state = 0;
                break;
            case 16:
                flags = data[7];
                depth = data[8];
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
                model = new Animation(GameScreen.dynamicSprites[data[4]], drawX, drawY);
                model.setAnimation(data[5], -1);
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
                if (data[4] < GameScreen.actionCodes.length) {
                    overrideSprite = attrs[0] = GameScreen.actionCodes[data[4]];
                } else {
                    overrideSprite = attrs[0] = data[4];
                }
                // Keeps the spawn position, in fixed point.
                attrs[6] = posX;
                attrs[7] = posY;
                flags = data[6];
                depth = data[7];
                break;
            case 22:
                attrs = new int[22];
                attrs[0] = data[4];
                startFrame = (short)attrs[0];
                flags = data[5];
                depth = data[6];
                timer = data[9];
                attrs[21] = timer;
                attrs[1] = data[7];
                int d3;
                if (GameScreen.musicEnabled) {
                    d3 = altSpriteIds[GameScreen.currentChapter];
                } else {
                    d3 = dirOffsetsA[GameScreen.currentChapter];
                }
                attrs[1] = lookupValue(this, d3, 0);
                attrs[2] = attrs[1];
                if (GameScreen.isTypeFive()) {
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
                depth = 100;
                break;
            case 31:
                attrs = new int[2];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[0] = data[4];
                depth = data[7];
                flags = data[6];
                overrideSprite = GameScreen.actionCodes[attrs[0]];
                break;
            case 36:
                attrs = new int[12];
                overrideSprite = attrs[0] = GameScreen.actionCodes[data[4]];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[2] = data[6];
                flags = data[7];
                depth = data[8];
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
                    GameScreen.backCount++;
                }
                break;
            case 37:
                attrs = new int[4];
                startFrame = data[4];
                flags = data[5];
                // 2052 is CRAWL_BIT (2048) plus 4.
                setFlags(2052);
                depth = data[6];
                GameScreen.clearRect(altBounds);
                break;
            case 39:
                attrs = new int[19];
                overrideSprite = attrs[0] = GameScreen.actionCodes[data[4]];
                flags = data[8];
                depth = data[9];
                startFrame = (short)(attrs[1] = data[5]);
                attrs[2] = data[6];
                attrs[3] = data[7];
                attrs[5] = attrs[6] = data[10];
                if (GameScreen.isTypeFive()) {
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
                if (GameScreen.isEvenDifficulty()) {
                    attrs[3] /= 3;
                }
                attrs[4] = data[9];
                attrs[5] = data[10];
                flags = data[5];
                depth = data[6];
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
                lc.state = age;
                lc.kind = data[4];
                lc.lastX = data[5];
                lc.hitCount = data[6];
                lc.limit = data[7];
                lc.extra = data[8];
                lc.counter = data[9];
                lc.tag = data[11];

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
                depth = data[6];
                attrs[5] = data[11];
                attrs[6] = data[12];
                attrs[7] = data[13];
                attrs[1] = data[7];
                attrs[2] = data[8];
                attrs[3] = data[9];
                attrs[4] = data[10];
                attrs[8] = data[14];
                animation = new Animation(GameScreen.dynamicSprites[6], drawX, drawY);
                animation.setAnimation(startFrame, -1);
                break;
            case 113:
                attrs = new int[5];
                flags = data[7];
                depth = data[6];
                attrs[0] = data[4];
                attrs[1] = data[5];
                attrs[2] = data[8];
                attrs[3] = data[9];
                attrs[4] = data[10];
                break;
            case 203:
                depth = data[4];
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
            if (!isSpecialType(type)) {
                if (overrideSprite < 0) {
                    overrideSprite = GameScreen.typeToGroup[type];
                }
                if (overrideSprite >= 0) {
                    animation = new Animation(GameScreen.dynamicSprites[overrideSprite], drawX, drawY);
                    animation.setAnimation(startFrame, loopMode);
                    if (isFlipped()) {
                        setMirrored(true);
                    } else {
                        setMirrored(false);
                    }
                }
            }
        }
    }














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
						if (sources[idx] != null && sources[idx].isAnimationEnded() && targets[idx] != null) {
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
						} else if (isGone(sources[idx]) && targets[idx] != null) {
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

						markRemoved();
						return;
					}

					return;
				case 6:
					// The countdown drops by the frame time only while play is running, or while
					// the leader is in state 2 and the time limit is not paused (the cheat). It is
					// clamped at 0.
					if ((!GameScreen.isPaused() && !GameScreen.isMenuOpen() || leader != null && leader.state == 2 && !GameScreen.timeLimitPaused) && (countdown -= BaseCanvas.frameTime) < 0) {
						countdown = 0;
					}

					if (countdown <= 0) {
						markRemoved();

						for (int idx = 0; idx < 3; ++idx) {
							if (targets[idx] != null)
							targets[idx].activate();
						}
					}
					break;
				case 7:
					if (GameScreen.player.slotValue() <= 0) {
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
						if (sources[idx] != null && !isGone(sources[idx]))
							return;
					}

					for (int idx = 0; idx < 3; ++idx) {
						if (targets[idx] != null) {
							targets[idx].activate();
						}
					}

					markRemoved();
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
						if (sources[idx] != null && !sources[idx].isAnimationEnded()) {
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

		computeDrawPos();
		if (BaseCanvas.lineIntersectsRect(88, 102, drawX, drawY, 0, 0, 176, 204) == 0) {
			return;
		}

		updateBoxes(0);
		if (!canMoveUp(0)) {
			// 45-degree sector of the direction from the centre point
			int sector = (23 + BaseCanvas.normalizeAngle(BaseCanvas.angleOf(drawX - 88, drawY - 102))) / 45;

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
			linkedCreature.setAnimFrame(anim, -1);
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
						markRemoved();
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
						if (GameScreen.player.linkedCreature == null || (GameScreen.player.linkedCreature.flags & 0x10) > 0) {
							flags &= ~0x10;
						} else {
							flags |= 0x10;
						}
					}

					attrs[3] = 1;
				} else if (attrs[3] == 1 && attrs[4] == 1) {
					markRemoved();
					model = null;
				}
				break;
			case 3:
				return;
			case 4:
				if (bothAirborne(this, GameScreen.player) && GameScreen.rectContains(bounds, GameScreen.hitBoxes)) {
					markRemoved();
				}
				break;
			case 5:
				if (bothAirborne(this, GameScreen.player) && GameScreen.rectsIntersect(GameScreen.player.attackBox, bounds)) {
					setFlags(0x10);
					attrs[3] = 1;
				} else if (attrs[3] == 1) {
					if (attrs[4] == 1) {
						markRemoved();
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
		if (GameScreen.isTypeSeven()) {
			switch (type) {
				case 16:
				case 35:
					allowed = false;
					break;
				default:
			}
		} else if (GameScreen.isTypeSix() && type == 0) {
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
			Actor pickup = create(15, new short[]{15, -1, (short) BaseCanvas.fromFixed(x), (short) BaseCanvas.fromFixed(y), (short) type, 0, 20, (short) animFrame(type)});
			if (GameScreen.isTypeEight()) {
				pickup.setFlags(4);
			}

			// Variant 12 starts with flag 0x200 and depth 70. A drop that lands on tile 1 clears
			// the flag and sets depth to 20.
			if (pickup.updateCurrentCell() == 12) {
				pickup.setFlags(0x200);
				pickup.depth = 70;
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
		if (guard != null && guard.type == 4 && GameScreen.actionCodes[guard.attrs[0]] == 15) {
			applyVelocity();
			// Within distance 10 of the guard, the actor spawns from itself and stops following.
			if (GameScreen.distanceBetween(this, guard) < 10) {
				depth = 9;
				strike(this, 9999, 17, 0, 0, -1, false);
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
		int slot = GameScreen.player.getSelectedSlot();
		if (GameScreen.player.indexOfSlot(slot) != -1) {
			int previous = GameScreen.player.getSelectedSlot();
			GameScreen.player.selectSlot(slot);
			int amount = Player2.maxAmount(GameScreen.weaponItemFor(slot));
			GameScreen.player.setSlotValue(GameScreen.player.getSelectedSlot(), amount);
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
			dirY = 1024;
			int tile = GameScreen.getTileType(posX >> 8, posY + dirY >> 8);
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
					depth = 20;
				}
			}

			posY += dirY;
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
					placeAndFlag(30, GameScreen.player.posX + GameScreen.player.offsetX, ((Actor) GameScreen.player).bounds[1]);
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
							int item = GameScreen.player.indexOfSlot(GameScreen.player.getSelectedSlot());
							int amount = 0;
							if (item == -1) {
								item = GameScreen.player.findFreeSlot();
							} else {
								amount = GameScreen.player.slotValue();
							}

							GameScreen.player.assignSlot(GameScreen.player.getSelectedSlot(), item);

							if (amount > 0) {
								GameScreen.player.setSlotValue(GameScreen.player.getSelectedSlot(), amount);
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
							int item = GameScreen.player.indexOfSlot(GameScreen.player.getSelectedSlot());
							int amount = 0;
							if (item == -1) {
								item = GameScreen.player.findFreeSlot();
							} else {
								amount = GameScreen.player.slotValue();
							}

							GameScreen.player.assignSlot(GameScreen.player.getSelectedSlot(), item);

							if (amount > 0) {
								GameScreen.player.setSlotValue(GameScreen.player.getSelectedSlot(), amount);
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
							GameScreen.redrawBars = true;
							break;
						case 55:
							Player2.restore(100, GameScreen.maxValue());
							GameScreen.redrawBars = true;
							break;
						default:
					}

					if (taken) {
						if (attrs[0] == 23 || attrs[0] == 39) {
							GameScreen.playSound(14);
						} else {
							GameScreen.playSound(19);
						}

						if (linkedCreature != null) {
							linkedCreature.markRemoved();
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

				if (!GameScreen.isTypeTwentyOne() || !GameScreen.bossReady || !GameScreen.isTypeTwentyFour()) {
					if (GameScreen.dataTable != null) {
						GameScreen.dataTable.markRemoved();
						GameScreen.dataTable = null;
					}

					// Only one collected-item display exists at a time. The old one is removed
					// before the new one is created.
					GameScreen.dataTable = create(16, new short[]{16, -1, -1, -1, 3, (short) (3 + attrs[0]), 2, (short) 2060, 101, (short) attrs[1]});
				}

				GameScreen.removeSelection(this);
				GameScreen.removeUnit(this);
				markRemoved();
		}

		handleClick();
	}

	private void collectItem() {
		switch (attrs[0]) {
			case 0:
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
						markRemoved();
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
			GameScreen.player.changeMode(2);
			if (attrs[8] != -1) {
				GameScreen.player.setAnimFrame(attrs[8], -1);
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

			markRemoved();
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

				if (this.tryPlaceAt(1, cellX, cellY)) {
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

				if (this.tryPlaceAt(1, cellX, cellY)) {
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



    /**
     * Runs the per-type action for attrs[0]; whichever branch runs, the actor is deactivated once
     * its animation is missing or finished.
     */
    private void dispatchAction() {
        dispatch:
        switch (attrs[0]) {
            case 12:
                switch (getFrameIndex()) {
                    case 0:
                    case 2:
                        int cost = 350;
                        // Frame 0 takes the cost from the player's slot level; frame 2 keeps 350.
                        if (getFrameIndex() == 0) {
                            cost = Player2.levelValue(GameScreen.player.slotLevel());
                        }
                        // Integer scaling, for example a cost of 350 with bonusPercent 25 gives
                        // 125 * 350 / 100 = 437.
                        if (Player2.isBonusActive() && anyFlag(attrs[11], 4)) cost = (100 + Player2.bonusPercent) * cost / 100;
                        hitArea(cost, 2, attrs[11]);
                        break;
                }
                break;
            case 5:
                if (getFrameIndex() == 13) hitArea(0, 12, 6);
                break;
            case 13:
                flagChildHeld();
                switch (getFrameIndex()) {
                    case 0:
                        int shotCost = 700;
                        if (getFrameIndex() == 0) {
                            shotCost = Player2.levelValue(GameScreen.cellSecond(13));
                        }
                        hitArea(shotCost, 2, 7, true);
                        break dispatch;
                    case 1:
                        for (int index = 0; index < GameScreen.backCount; ++index) {
                            Actor sprite = GameScreen.backSprites[index];
                            if (!isTargetType(sprite.type) || isGone(sprite) || !bothAirborne(sprite, this) || GameScreen.distanceBetween(this, sprite) > 42)
                                continue;
                            setAnimFrame(2, 1);
                        }
                        // A life is offered only while the player is below this cap and within 28.
                        int maxLives = GameScreen.cellFifth(13);
                        if (bothAirborne(this, GameScreen.player) && GameScreen.player.getLives() < maxLives && GameScreen.distanceBetween(this, GameScreen.player) <= 28) {
                            placeAndFlag(33, GameScreen.player.posX + GameScreen.player.offsetX, ((Actor) GameScreen.player).bounds[1] + ((Actor) GameScreen.player).dirY);
                            if (GameScreen.isPressed(1)) {
                                GameScreen.resetKeys();
                                GameScreen.player.addLives(1);
                                // This break leaves the inner switch, so granting a life falls
                                // through to deactivate() below.
                                break;
                            }
                        }
                        // Labelled breaks skip deactivate() and leave removal to the animation
                        // check at the end.
                        break dispatch;
                    case 2:
                        if (animation.isFinished()) {
                            setAnimFrame(3, 1);
                            depth += 2;
                        }
                        break dispatch;
                    case 3:
                        if (animation.isFinished()) {
                            int spawnX = posX;
                            int spawnY = posY;
                            Actor source = this;
                            foundIndex = 0;
                            GameScreen.playSound(17);
                            Actor marker = null;
                            if (foundIndex >= 0 && (marker = GameScreen.createMarker(spawnX, spawnY, 13, foundIndex)) != null) {
                                int tier = 0;
                                switch (foundIndex) {
                                    case 0:
                                        tier = GameScreen.cellThird(13);
                                        break;
                                }
                                int markerLevel = 0;
                                // Tiers 1 to 3 map to 110, 120 and 130; any other tier leaves
                                // markerLevel at 0 and the marker's attrs[3] untouched.
                                switch (tier) {
                                    case 1:
                                        markerLevel = 110;
                                        break;
                                    case 2:
                                        markerLevel = 120;
                                        break;
                                    case 3:
                                        markerLevel = 130;
                                        break;
                                }
                                // pendingValue is a static hand-off and is reset to 0 once it is
                                // written to the marker.
                                pendingValue = markerLevel;
                                if (markerLevel > 0) {
                                    marker.attrs[3] = pendingValue;
                                    pendingValue = 0;
                                }
                            }
                            if (source == null) {
                                source = GameScreen.player;
                            }
                            marker.setFlags(2048);
                            if (source.hasFlags(512)) marker.setFlags(512);
                            // Falls through to deactivate(), so the actor spawns one marker and is
                            // removed.
                            break;
                        }
                        break dispatch;
                    default:
                        break dispatch;
                }
                markRemoved();
                break;
            default:
                break;
        }
        if (animation == null || animation.isFinished()) markRemoved();
    }

    public final void followCreature(Actor other) {
        if (other == null) return;
        setDestination(other.posX, other.posY);
    }

    private void setDestination(int x, int y) {
        int direction = getDirFromAngle(x - posX, y - posY);
        if (attrs[4] != direction) {
            attrs[4] = direction;
            // The state animation restarts only when the facing direction changes, not on every
            // update.
            setState(state);
        }
    }

    private boolean isVisibleToPlayer() {
        // Outside frozen or countdown states the actor always counts as visible.
        if (!GameScreen.isTypeTwentySeven() && !GameScreen.isTypeTwentyThree()) return true;
        return matchesMask(posX, posY);
    }

    private boolean isReady() {
        if (attrs[6] == 0) return true;
        return false;
    }

    private boolean isWaiting() {
        if (attrs[6] == 2) return true;
        return false;
    }

    private boolean isCasterType() {
        // True for states 7 and 13, entered when health reaches zero, and their follow-ups 8 and
        // 14.
        if (state != 7 && state != 8 && state != 14 && state != 13) return false;
        return true;
    }

    public final boolean canBeAttacked() {
        if (hasCountdown()) return false;
        // State 0 is the setup state handled on the next update, so a fresh actor cannot be hit.
        if (canAct() && !hasFlags(64) && !isCasterType() && state != 0) return true;
        return false;
    }

    public final void takeDamage(int amount, int damageType) {
        applyTypedDamage(amount, damageType, true);
    }

    private void applyTypedDamage(int amount, int damageType, boolean triggerEvent) {
        if (!canBeAttacked()) return;
        // Damage type 12 ignores the passed amount and uses the life bonus instead; a bonus of
        // zero or less means no damage.
        if (damageType == 12) {
            checkSpecialAnim();
            if ((amount = Player2.getLifeBonus()) <= 0) return;
        }
        attrs[1] = attrs[1] - amount;
        if (attrs[1] > 0) {
            // attrs[12] is a 32-update counter ticked down in update().
            attrs[12] = 32;
            boolean bossHit = true;
            // Types 17, 1 and 22 cause a hit reaction only 5% of the time; every other type,
            // including the -1 used for reflected damage, always does.
            if (damageType == 17 || damageType == 1 || damageType == 22)
                bossHit = GameScreen.randomInt(0, 100) < 5;
            if (state != 6 && isReady() && !isCasterType() && !hasFlags(0x20000000) && bossHit)
                setState(6);
        } else {
            GameScreen.performAction(this, triggerEvent);
            // Death states are entered only when attrs[6] is 0 or 2; type 1 leads to 13 then 14,
            // the rest to 7 then 8.
            if (isReady() || isWaiting()) {
                if (damageType == 1) setState(13);
                else setState(7);
            }
            if (canMoveUp(3)) GameScreen.playSound(30);
        }
        // The phase is set even when the hit was fatal.
        if (damageType == 1) setPhase(3);
        else setPhase(0);
    }

    void setState(int newState) {
        int dir = attrs[4];
        switch (newState) {
            case 1:
                startAnimation(0, -1, dir);
                break;
            case 2:
                startAnimation(5, -1, dir);
                break;
            case 3:
                startAnimation(15, 1, dir);
                break;
            case 4:
                startAnimation(0, -1, dir);
                break;
            case 6:
                startAnimation(10, 1, dir);
                break;
            case 7:
                startAnimation(25, 1, dir);
                resetAnimState();
                attrs[1] = 0;
                break;
            case 8:
                // attrs[18] counts down in states 8 and 14; the actor is deactivated on the 32nd
                // update.
                attrs[18] = 32;
                startAnimation(20, -1, dir);
                break;
            case 9:
                startAnimation(5, -1, dir);
                break;
            case 10:
                // State 10 starts no animation; it holds until flag 0x20000000 is cleared
                // elsewhere and then returns to previousState.
                attrs[14] = Player2.getScoreMultiplier();
                setFlags(0x20000000);
                clearVelocity();
                timer = 1;
                break;
            case 11:
                startAnimation(5, -1, dir);
                break;
            case 12:
                startAnimation(5, -1, dir);
                break;
            case 13:
                resetAnimState();
                attrs[1] = 0;
                break;
            case 14:
                attrs[18] = 32;
                break;
        }
        // previousState is written before state so state 10 can resume it; calling setState(state)
        // to refresh the animation therefore overwrites previousState with the current state.
        nextState = state;
        state = newState;
    }

    private void updateType22() {
        boolean flag;
        // A running countdown suspends the whole update, including the counters below.
        if (tickCountdown()) return;
        flagChildHeld();
        target = GameScreen.findNearestEnemy(this);
        refreshCounters();
        // These counters stop at zero instead of going negative.
        if (attrs[12] > 0) --attrs[12];
        if (attrs[13] > 0) --attrs[13];
        if (attrs[14] > 0) --attrs[14];
        if (attrs[15] > 0) --attrs[15];
        if (attrs[20] > 0) --attrs[20];
        if (attrs[14] > 0) {
            flag = true;
        } else {
            flag = false;
        }
        // resetAnimState runs on every update while attrs[14] is zero.
        if (!flag) resetAnimState();
        if (!isCasterType() && state != 0 && state != 11) {
            flag = true;
        } else {
            flag = false;
        }
        Position node;
        // A node with flagA 12 at attrs[11] pulls the actor into state 11 unless it is dying,
        // being set up or already there.
        if (flag && (node = findEntityById(attrs[11])) != null && node.kind == 12) {
            activeFrame = node;
            if (activeFrame != null) activeFrame.resolveTarget();
            if (isReady()) setState(11);
        }
        switch (state) {
            case 0: {
                int level = GameScreen.nextRandom();
                if (age < 10000) {
                    level = GameScreen.clampLevel(level);
                    if (!GameScreen.canSpawn()) {
                        int score = lookupValue(this, level, 0);
                        attrs[1] = score;
                        attrs[2] = score;
                        if (age == 3471 && GameScreen.currentLevelType == 8 && GameScreen.currentChapter == 10) {
                            attrs[1] = GameScreen.musicEnabled ? 8000 : 5000;
                            attrs[2] = GameScreen.musicEnabled ? 8000 : 5000;
                        }
                    }
                }
                attrs[3] = level;
                setState(1);
                // The script starts only once; attrs[10] becomes -1 so this check fails from then
                // on.
                if (attrs[10] > 0) {
                    effect = new ScriptRunner();
                    effect.start(ScriptRunner.indexOf(attrs[10]));
                    effect.wake();
                    attrs[10] = -1;
                    tickCountdown();
                }
                break;
            }
            case 1:
                if (isWaiting()) {
                    if (target != null) followCreature(target);
                }
                if (isVisibleToPlayer()) {
                    if (isReady()) setState(9);
                    break;
                }
                // About a 5% chance per update to start wandering while idle and out of view.
                if (GameScreen.randomInt(0, 100) < 5 && isReady()) setState(2);
                break;
            case 2:
                if (isVisibleToPlayer()) {
                    if (isReady()) setState(9);
                    break;
                }
                // Picks a new diagonal step of plus or minus 1536 on each axis whenever either
                // component is zero, for example after reaching the last goal.
                if (offsetX == 0 || dirY == 0) {
                    offsetX = (GameScreen.coinFlip() ? 1 : -1) * 1536;
                    dirY = (GameScreen.coinFlip() ? 1 : -1) * 1536;
                }
                setDestination(posX + offsetX, posY + dirY);
                if (revertIfBlocked()) {
                    offsetX = 0;
                    dirY = 0;
                }
                if (GameScreen.randomInt(0, 100) < 2 && isReady()) setState(1);
                break;
            case 3:
                updateBoxes(2);
                if (!GameScreen.isRectEmpty(lastPos) && GameScreen.distanceBetween(this, target) <= 28 && canCollide(this, target)) {
                    if (target.type == 39) GameScreen.playSound(23);
                    attrs[15] = attrs[16];
                    int strength = lookupValue(this, attrs[3], 1);
                    strike(target, strength, 8, 0, 0, 4);
                    int reflected = Player2.bonusDamage(strength);
                    // Only hits on the player can be reflected; if the reflection kills this
                    // actor, the move to state 4 is skipped.
                    if (target == GameScreen.player && reflected > 0) {
                        applyTypedDamage(reflected, -1, true);
                        if (attrs[1] <= 0) break;
                    }
                }
                if (animation.isFinished() && isReady()) setState(4);
                break;
            case 4:
                // Waits out the attack cooldown copied from attrs[16] before going idle.
                if (attrs[15] <= 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (flag && isReady()) setState(1);
                break;
            case 6:
                followCreature(target);
                if (animation.isFinished()) setState(1);
                break;
            case 7:
            case 13:
                // attrs[19] is the per-update percent chance; attrs[9] is cleared after one
                // successful move, so the move happens once.
                if (attrs[9] >= 0 && GameScreen.randomInt(0, 100) < attrs[19]) {
                    // On difficulty 3 or 6 during a boss level the move is skipped and attrs[15]
                    // is set to -1 instead.
                    if (GameScreen.difficulty != 6 && GameScreen.difficulty != 3 || !GameScreen.isTypeTwenty()) {
                        if (tryMoveToward(attrs[9], true)) {
                            attrs[9] = -1;
                        }
                    } else {
                        attrs[15] = -1;
                    }
                }
                if (animation.isFinished()) {
                    // State 7 leads to 8 and 13 to 14; the fallback of 1 is never reached from
                    // these two states.
                    int nextState = (state != 7) ? ((state != 13) ? 1 : 14) : 8;
                    setState(nextState);
                    GameScreen.removeSelection(this);
                    if (leader != null) leader.maybeSpawnMinion(this);
                    --depth;
                }
                break;
            case 8:
            case 14:
                if (--attrs[18] <= 0) {
                    maybeSpawnMinion(this);
                    markRemoved();
                }
                break;
            case 9:
                // With a projectile nearby and either no line of sight or no possible collision,
                // switches to waypoint following.
                if (hasNearbyProjectile() && (!stepToward(posX, posY, target.posX, target.posY) || !canCollide(this, target))) {
                    if (isReady()) setState(12);
                    break;
                }
                followCreature(target);
                slideToward(target.posX, target.posY, 1536, 1536);
                if (GameScreen.distanceBetween(target, this) <= 28 && canCollide(this, target) && isReady())
                    setState(3);
                break;
            case 10:
                if (!hasFlags(0x20000000)) {
                    setState(nextState);
                }
                break;
            case 11:
                if (activeFrame != null) {
                    setDestination(activeFrame.pixelX, activeFrame.pixelY);
                }
                if (stepPath(1536, BaseCanvas.frameStep) == 1) {
                    if (isReady()) setState(1);
                    // Clearing attrs[11] keeps the node check above from pulling the actor
                    // straight back into state 11.
                    attrs[11] = -1;
                }
                break;
            case 12:
                // Back to a direct chase as soon as both are airborne and the target is in sight
                // again.
                if (bothAirborne(this, target) && stepToward(posX, posY, target.posX, target.posY)) {
                    attackData = null;
                    if (isReady()) setState(9);
                    break;
                }
                // Within 1536 position units of the current node, slotI 2 follows lastX links and
                // slotI 1 follows lastY links; any other kind drops the waypoint.
                if (attackData != null) {
                    int prevKind = attackData.extra;
                    // Once the current waypoint is reached, follow its chain to the farthest node still in sight
                    nodeReached:
                    {
                        if (GameScreen.approxDistance(posX - attackData.pixelX, posY - attackData.pixelY) <= 1536) {
                            chainEnded:
                            {
                                if (attackData.extra == 2) {
                                    attackData = findEntityById(attackData.lastX);
                                    Position candidate;
                                    // No lookahead from a node whose flagA is 6 or while flag
                                    // 32768 is set; the next node is taken as it is.
                                    if ((candidate = attackData) != null && candidate.kind != 6 && !hasFlags(32768)) {
                                        // Looks ahead along the chain, adopting each node this
                                        // actor can see, and stops at the first node the target
                                        // can see; running off the end of the chain drops the
                                        // waypoint altogether.
                                        while (candidate != null) {
                                            if ((candidate = findEntityById(candidate.lastX)) == null)
                                                break chainEnded;
                                            if (target.stepToward(target.posX, target.posY, candidate.pixelX, candidate.pixelY))
                                                break;
                                            if (stepToward(posX, posY, candidate.pixelX, candidate.pixelY))
                                                attackData = candidate;
                                        }
                                    }
                                    break nodeReached;
                                }
                                if (attackData.extra == 1) {
                                    attackData = findEntityById(attackData.lastY);
                                    Position candidate2;
                                    if ((candidate2 = attackData) != null && candidate2.kind != 6 && !hasFlags(32768)) {
                                        while (candidate2 != null) {
                                            if ((candidate2 = findEntityById(candidate2.lastY)) == null)
                                                break chainEnded;
                                            if (target.stepToward(target.posX, target.posY, candidate2.pixelX, candidate2.pixelY))
                                                break;
                                            if (stepToward(posX, posY, candidate2.pixelX, candidate2.pixelY))
                                                attackData = candidate2;
                                        }
                                    }
                                    break nodeReached;
                                }
                            }
                            attackData = null;
                        }
                    }
                    if (attackData != null) {
                        // Keeps the original link kind so the chain is walked the same way even if
                        // the new node carries another slotI.
                        attackData.extra = prevKind;
                        setDestination(attackData.pixelX, attackData.pixelY);
                        slideToward(attackData.pixelX, attackData.pixelY, 1536, 1536);
                    }
                    break;
                }
                // No waypoint left, so a fresh one is chosen.
                chooseTarget();
                break;
            default:
                break;
        }
        postUpdate();
    }

    private void updateScrollLock() {
        // Only one unit holds the scroll lock at a time; it is taken while the player stands
        // inside bounds and released, with the offsets cleared, when the player leaves.
        if (GameScreen.pointInRect(GameScreen.player.posX, GameScreen.player.posY, bounds) && (GameScreen.activeUnit == null || GameScreen.activeUnit == this)) {
            GameScreen.activeUnit = this;
            // Bits 1, 2, 4 and 8 of attrs[1] choose the left, top, right and bottom edges to lock;
            // an unset bit writes 0.
            if ((attrs[1] & 1) != 0) {
                GameScreen.rowOffsets[0] = bounds[0] >> 8;
            } else {
                GameScreen.rowOffsets[0] = 0;
            }

            if ((attrs[1] & 2) != 0) {
                GameScreen.rowOffsets[1] = bounds[1] >> 8;
            } else {
                GameScreen.rowOffsets[1] = 0;
            }

            if ((attrs[1] & 4) != 0) {
                GameScreen.rowOffsets[2] = (bounds[2] >> 8) - 176;
            } else {
                GameScreen.rowOffsets[2] = 0;
            }

            if ((attrs[1] & 8) != 0) {
                GameScreen.rowOffsets[3] = (bounds[3] >> 8) - 204 + 36;
            } else {
                GameScreen.rowOffsets[3] = 0;
            }
        } else if (GameScreen.activeUnit == this) {
            GameScreen.activeUnit = null;
            GameScreen.clearRect(GameScreen.rowOffsets);
        }
    }

    private void updateCameraClamp() {
        if (!canAct()) {
            return;
        }
        // One actor at a time owns the overlay; attrs[0] from 0 to 3 picks which view limit to
        // set, and only while the player is past posX or posY on that side.
        if (GameScreen.rectsIntersect(bounds, GameScreen.hitBoxes) && (GameScreen.overlay == null || GameScreen.overlay == this)) {
            GameScreen.overlay = this;
            Player2.resetTables();
            if (attrs[0] == 0 && GameScreen.player.posX >= posX) {
                Player2.bounds[0] = posX >> 8;
                // Horizontal limits are clamped to bounds[7] through bounds[2], vertical ones to
                // bounds[9] through bounds[3].
                Player2.bounds[0] = GameScreen.clamp(Player2.bounds[0], GameScreen.bounds[7], GameScreen.bounds[2]);
            } else if (attrs[0] == 1 && GameScreen.player.posX <= posX) {
                Player2.bounds[2] = posX >> 8;
                Player2.bounds[2] = GameScreen.clamp(Player2.bounds[2], GameScreen.bounds[7], GameScreen.bounds[2]);
            } else if (attrs[0] == 2 && GameScreen.player.posY >= posY) {
                Player2.bounds[1] = posY >> 8;
                Player2.bounds[1] = GameScreen.clamp(Player2.bounds[1], GameScreen.bounds[9], GameScreen.bounds[3]);
            } else if (attrs[0] == 3 && GameScreen.player.posY <= posY) {
                Player2.bounds[3] = posY >> 8;
                Player2.bounds[3] = GameScreen.clamp(Player2.bounds[3], GameScreen.bounds[9], GameScreen.bounds[3]);
            }
        } else if (GameScreen.overlay == this) {
            Player2.resetStatic();
        }
    }

    private void checkLaunchPad() {
        Player2 player;
        // The pad reacts only while the player is in state 2, 3, 6 or 7.
        if ((player = GameScreen.player).state == 3 || player.state == 2 || player.state == 6 || player.state == 7) {
            if (bothAirborne(this, GameScreen.player) && GameScreen.pointInRect(player.posX, player.posY, bounds)) {
                player.setPaused(false);
                // attrs[6] counts updates spent on the pad and drops to 0 once the player leaves
                // it.
                ++attrs[6];
                // attrs[3] selects which held key mask must match, and fadeTicks must also be
                // above zero.
                if (GameScreen.fadeTicks > 0 && (attrs[3] == 0 && GameScreen.isHeld(8256) || attrs[3] == 1 && GameScreen.isHeld(4112) || attrs[3] == 2 && GameScreen.isHeld(1028) || attrs[3] == 3 && GameScreen.isHeld(2304)) && attrs[6] > 0) {
                    GameScreen.playSound(22);
                    // Type 6 accepts directions 0 to 2 and enters state 25, type 7 accepts 3, 0
                    // and 1 and enters state 28, and type 8 accepts any direction and enters state
                    // 31.
                    if (attrs[0] == 6) {
                        if (attrs[3] == 2 || attrs[3] == 0 || attrs[3] == 1) {
                            if (attrs[3] == 2) {
                                player.setDirection(0);
                            } else if (attrs[3] == 0) {
                                player.setDirection(2);
                            } else if (attrs[3] == 1) {
                                player.setDirection(6);
                            }
                            player.depth = 70;
                            player.setCoords(attrs[4], attrs[5]);
                            player.changeState(25);
                            return;
                        }
                    } else if (attrs[0] == 7) {
                        if (attrs[3] == 3 || attrs[3] == 0 || attrs[3] == 1) {
                            if (attrs[3] == 3) {
                                player.setDirection(4);
                            } else if (attrs[3] == 0) {
                                player.setDirection(2);
                            } else if (attrs[3] == 1) {
                                player.setDirection(6);
                            }
                            player.setCoords(attrs[4], attrs[5]);
                            player.changeState(28);
                            return;
                        }
                    } else if (attrs[0] == 8) {
                        if (attrs[3] == 2) {
                            player.setDirection(0);
                        } else if (attrs[3] == 3) {
                            player.setDirection(4);
                        } else if (attrs[3] == 0) {
                            player.setDirection(2);
                        } else if (attrs[3] == 1) {
                            player.setDirection(6);
                        }
                        player.changeState(31);
                        return;
                    }
                }
            } else {
                attrs[6] = 0;
            }
        }
    }

    private void updateLever() {
        // The lever works only while its current animation id equals attrs[1]; otherwise a
        // negative frame is clamped to the last frame.
        if ((attrs[1] == animation.getFrame() ? 1 : 0) == 0) {
            if (animation.getCurrentPos() < 0) {
                animation.setFrame(animation.getFrameCount() - 1);
            }
            return;
        }
        flagChildHeld();
        updateBoxes(1);
        if (GameScreen.pointInRect(GameScreen.player.posX, GameScreen.player.posY, attackBox)) {
            GameScreen.player.setTarget(this, true);
            if (attackData == null) {
                attackData = findEntityById(attrs[8]);
            }
            // attrs[10] is hold progress in frame steps: a press starts it, holding adds to it,
            // and letting go drains it back to 0.
            if (attrs[10] == 0 && GameScreen.isPressed(16416)) {
                attrs[10] = attrs[10] + BaseCanvas.frameStep;
            }
            if (GameScreen.isHeld(16416) && attrs[10] > 0) {
                attrs[10] = attrs[10] + BaseCanvas.frameStep;
                if (placeAt(31, attackData.pixelX, attackData.pixelY)) {
                    flagChildActive();
                }
                // A positive attrs[11] overrides the 10000 hold threshold.
                int maxTime = 10000;
                if (attrs[11] > 0) {
                    maxTime = attrs[11];
                }
                if (attrs[10] >= maxTime) {
                    // Progress is pinned at 10000 once the lever fires.
                    attrs[10] = 10000;
                    animation.setAnimation(attrs[2], 1);
                    flagChildHeld();
                    GameScreen.player.setTarget(this, false);
                    GameScreen.resetKeys();
                    Actor linkedActor = GameScreen.searchSpriteById(attrs[7]);
                    // A living type 4 actor with positive age gets flag 0x10 set and flags 0x8 and
                    // 0x4 cleared; any other actor is moved instead.
                    if (linkedActor.type == 4 && linkedActor.age > 0 && linkedActor.canAct()) {
                        linkedActor.flags |= 0x00000010;
                        linkedActor.flags &= ~0x00000008;
                        linkedActor.flags &= ~0x00000004;
                    } else {
                        tryMoveToward(attrs[7], false);
                    }
                    // attrs[9] equal to 1 makes this lever count toward statB.
                    if (attrs[9] == 1) {
                        ++GameScreen.volume;
                    }
                    GameScreen.playSound(14);
                    return;
                }
            } else {
                attrs[10] = attrs[10] - BaseCanvas.frameStep;
                if (attrs[10] < 0) {
                    attrs[10] = 0;
                }
                if (placeAt(31, attackData.pixelX, attackData.pixelY)) {
                    flagChildActive();
                    if (linkedCreature != null) {
                        linkedCreature.setFlags(8192);
                        return;
                    }
                }
            }
        } else if (GameScreen.player.chaser == this) {
            attrs[10] = 0;
            GameScreen.player.setTarget(this, false);
        }
    }

    /**
     * Returning to state 0 makes the next update rerun the setup branch.
     */
    public final void resetState() {
        state = 0;
    }



    /** Follows the player's locked target with the targeting marker animation. */
    private void updateMoving() {
	target = GameScreen.player.target;
	// A target flagged 65536 drops the player's lock, and nothing is drawn this frame.
	if (target != null && target.hasFlags(65536)) {
	    GameScreen.player.target = null;
	    return;
	}
	// Flag 16 is cleared at the start of each update and set again on the hidden-marker return
	// below.
	clearFlags(16);
	if ((GameScreen.currentDialog != null && GameScreen.currentDialog.isWaiting()
			&& GameScreen.dialogRunning)
		|| target == null || GameScreen.player.state == 18) {
	    setFlags(16);
	    return;
	}
	switch (state) {
	case 0:
	    target = GameScreen.player.target;
	    if (target != null) {
		if (animation == null) {
		    animation = new Animation(GameScreen.dynamicSprites[5], 0, 0);
		}
		animation.setAnimation(5, 1);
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
	    } else if (animation.isFinished()) {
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
    private void attackArea(int int1) {
	updateBoxes(0);
	if (!GameScreen.isOffScreen(altBounds)) {
	    for (int int2 = 0; int2 < GameScreen.enemyCount; int2++) {
		Actor actor = GameScreen.enemies[int2];
		boolean hittable;
		if (actor.type == 1 || actor.type == 22) {
		    hittable = (attrs[4] & 0x10) != 0;
		} else {
		    hittable = actor.type == 0 && (attrs[4] & 8) != 0;
		}
		if (hittable) {
		    actor.updateBoxes(1);
		    if (GameScreen.rectsIntersect(altBounds, actor.attackBox)) {
			strike(actor, attrs[8], int1, 0, 0, -1);
		    }
		}
	    }
	}
    }

    public final boolean canSpawn() {
	if (canAct() && !hasFlags(64) && state == 0 && canMove() && isAggressive()
		&& (attrs[4] & 0x2000) != 0) {
	    return true;
	}
	return false;
    }

    public final void applyHit(int int1, int int2, int int3, int int4, int int5) {
	if (!(state == 0 && !isGone(this))) {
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
	GameScreen.boostEnemy(this);
	// refreshActor runs first, so the actor is refreshed even on the hit that kills it.
	if (attrs[6] <= 0) {
	    GameScreen.triggerAction(this);
	}
    }

    private void renderUnit(Graphics graphics) {
	// Difficulty 0 or 6 selects mode 0, and 1 or 7 selects mode 1. Other difficulties keep the
	// current timer.
	if (animation.getLayer() == GameScreen.dynamicSprites[4]) {
	    if (GameScreen.difficulty != 0 && GameScreen.difficulty != 6) {
		if (GameScreen.difficulty == 1 || GameScreen.difficulty == 7) {
		    timer = 1;
		    setDirty(false);
		}
	    } else {
		timer = 0;
		setDirty(false);
	    }
	}
	animation.setMode(timer);
	animation.setPosition(drawX + attrs[9], drawY + attrs[10]);
	animation.paint();
	if ((attrs[4] & 0x200) != 0 && state == 0 && attrs[5] > 0) {
	    paintHealthBar(graphics);
	}
	if (model != null && !model.isFinished()) {
	    int x = GameScreen.screenToLogicalX(getBoxX(3));
	    int y = GameScreen.screenToLogicalY(getBoxY(3));
	    drawSprite(model, x, y, animation.slot);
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

    private void setBehaviourState(int newState) {
	nextState = this.state;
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
	    resetAnimState();
	    if (isAggressive()) {
		updateBoxes(0);
		for (int int1 = 0; int1 < GameScreen.frontCount; int1++) {
		    Actor actor;
		    if ((actor = GameScreen.actors[int1]) != null && actor.state != 2 && canMove()
			    && GameScreen.actorOverlapsRect(actor, altBounds)) {
			strikeAt(this, bonusFor(actor.attrs[0]) * actor.attrs[22] / 100, actor.attrs[3],
			    actor.attrs[4], actor.attrs[0], actor.attrs[23]);
			// Marking the actor as state 2 keeps it from hitting again, and the break stops the
			// scan, so at most one actor hits per frame.
			actor.state = 2;
			break;
		    }
		}
	    }
	    if (animation.isFinished() && (GameScreen.isLeftHeld() || GameScreen.isRightHeld()
			|| GameScreen.isFireHeld())
		    && GameScreen.isSelectable(this) && (attrs[4] & 0x4000) != 0) {
		setBehaviourState(0);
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
			if (animation.isFinished()) {
			    setAnimFrame(attrs[13], -1);
			    // The +10 to depth for kind 9 is undone in case 3, so every entry into case 2
			    // must pass through case 3.
			    damageCount = 2;
			    if (attrs[0] == 9) {
				depth += 10;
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
			    attackArea(int1);
			    break;
			}
		    case 3:
			if (animation.isFinished()) {
			    setAnimFrame(attrs[1], -1);
			    if (attrs[0] == 9) {
				depth -= 10;
			    }
			    damageCount = 0;
			    attrs[15] = attrs[16];
			}
			break;
		    default:
			break;
		    }
		} else {
		    attackArea(14);
		}
	    }
	    if (attrs[6] <= 0) {
		setBehaviourState(1);
	    }
	    if ((attrs[4] & 0x40) != 0) {
		updateBoxes(0);
		if (GameScreen.pointInRect(GameScreen.player.posX, GameScreen.player.posY, altBounds)) {
		    GameScreen.player.guard = this;
		}
	    }
	    if ((attrs[4] & 0x1000) != 0) {
		updateBoxes(0);
		for (int int1 = 0; int1 < GameScreen.enemyCount; int1++) {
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
		attackArea(13);
	    }
	    if (animation.isFinished()) {
		setBehaviourState(2);
		GameScreen.removeSelection(this);
		return;
	    }
	    break;
	case 2:
	    if ((attrs[4] & 4) != 0) {
		attackArea(13);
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
		    && !isGone(actor)) {
		if (actor.type == 1) {
		    // 9999 is far above any health set here, so each branch kills the unit in a single
		    // call.
		    actor.inflictDamage(9999, 17, -1);
		} else if (actor.type == 22) {
		    actor.applyTypedDamage(9999, 0, true);
		} else if (actor.type == 39 && actor.canMove() && !actor.isDying()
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
	    int int1 = currentGrid().getFrameAt(getFrameIndex(), getSpriteFrame());
	    int int2 = currentGrid().getHeight(int1);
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
	    BaseCanvas.setClip(0, int4, 176, int5);
	} else {
	    boolean1 = false;
	}
	if (isKindFiveActive() && state != 20) {
	    setDirty(true);
	} else {
	    setDirty(false);
	}
	currentGrid().setFrame(-1);
	if (isKindTwoAlt() && !isBusy()) {
	    timer = 3;
	} else if (isKindFour()) {
	    timer = 2;
	}
	drawActor(animation, animation.slot);
	BaseCanvas.setClip(0, 36, 176, 168);
	if (boolean1) {
	    if (effectSprite == null) {
		effectSprite = ensureAnim(GameScreen.dynamicSprites[15], effectSprite, 5, 1);
	    }
	    drawSprite(effectSprite, drawX, drawY, 0);
	} else if (effectSprite != null && effectSprite.getLayer() == GameScreen.dynamicSprites[15]) {
	    effectSprite = null;
	}
	// The offset is reset once the panel is drawn, so it applies only to this draw.
	animFrame = 0;
	if (model != null && !model.isFinished()) {
	    updateBoxes(0);
	    int int6 = GameScreen.screenToLogicalX(getBoxX(0));
	    int int7 = GameScreen.screenToLogicalY(getBoxY(0));
	    drawSprite(model, int6, int7, animation.slot);
	}
	if (isKindFour() && !isDying()) {
	    paintHealthBar(graphics);
	}
    }

    public static Actor createUnit(int int1, int int2, int int3) {
	short[] values;
	(values = new short[23])[0] = 1;
	values[1] = -1;
	values[2] = (short) BaseCanvas.fromFixed(int1);
	values[3] = (short) BaseCanvas.fromFixed(int2);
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
	    if (GameScreen.pointInRect(posX, posY, guard.altBounds) && !isGone(guard)) {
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
	int int1 = lookupValue(this, attrs[5], 1);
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
	if (hasCountdown()) {
	    return false;
	}
	if (canAct() && !hasFlags(64) && !isDying() && state != 0
		&& state != 54 && state != 48) {
	    return true;
	}
	return false;
    }

    boolean isBusy() {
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
	    if ((position = entities[i]) != null && position.kind == 2
		    && target.stepToward(target.posX, target.posY, position.pixelX, position.pixelY)) {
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

    public final void inflictDamage(int amount, int kind, int mode) {
	applyDamage(amount, kind, mode, true);
    }

    private void applyDamage(int amount, int kind, int mode, boolean bump) {
	if (!canAttack()) {
	    return;
	}
	// For damage kind 12 the amount comes from the life bonus. A bonus of 0 or less means no
	// damage at all.
	if (kind == 12) {
	    checkSpecialAnim();
	    if ((amount = Player2.getLifeBonus()) <= 0) {
		return;
	    }
	}
	// Kind four and active kind five turn any nonzero mode into -1. Mode 0 keeps its doubled
	// damage.
	if ((isKindFour() || isKindFiveActive()) && mode != 0) {
	    mode = -1;
	}
	int int4 = 0;
	if (mode == -1) {
	    if (isKindFour()) {
		int int5;
		// Coins are a fifth of the damage, with a minimum of 1. For example, 12 gives 2 and 3
		// gives 1.
		GameScreen.addCoins((int5 = amount / 5) > 0 ? int5 : 1);
	    }
	    attrs[2] -= amount;
	} else {
	    if (mode == 0) {
		int int5 = amount << 1;
		if (isKindFour()) {
		    int int6;
		    // Example: an amount of 10 doubles to 20, and (40)/5 gives 8 coins. That becomes 16
		    // when the player's timer is done.
		    int int7 = (int6 = (int5 << 1) / 5) > 0 ? int6 : 1;
		    if (GameScreen.player.hasSpeedBoostFlag()) {
			int7 <<= 1;
		    }
		    GameScreen.addCoins(int7);
		} else if (attrs[2] <= 0) {
		    int4 = 1;
		    mode = 0;
		    GameScreen.bumpCounterA();
		}
		attrs[2] -= int5;
	    } else if (mode == 3 || mode == 1 || mode == 2) {
		attrs[2] -= amount;
		// The 25% roll is split evenly, so each secondary effect has a 12.5% chance.
		if (GameScreen.randomInt(0, 100) < 25) {
		    if (GameScreen.randomInt(0, 100) < 50) {
			int4 = 2;
			mode = 1;
		    } else {
			int4 = 4;
			mode = 2;
		    }
		}
	    }
	    // int4 is always 1 << mode, so a status bit in attrs[16] is cleared only when that same
	    // bit is set.
	    if (int4 != 0 && ((1 << mode) & attrs[16]) != 0) {
		attrs[16] = attrs[16] & ~int4;
	    }
	    if (kind == 20 && attrs[2] <= 0 && GameScreen.randomInt(0, 100) < 50) {
		mode = 0;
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
	    if (kind == 17 || kind == 22) {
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
		if (kind == 1) {
		    setAction(15);
		} else if (kind == 2 || kind == 3) {
		    setAction(56);
		} else if (kind == 19) {
		    setAction(15);
		} else if (kind == 25) {
		    setAction(67);
		} else if (state == 5 && GameScreen.randomInt(0, 100) < 50) {
		    setAction(12);
		} else if (mode == 0 && kind != 20 && GameScreen.randomInt(0, 100) < 50) {
		    setAction(16);
		} else {
		    setAction(15);
		}
	    } else {
		setAction(54);
	    }
	    if (canMoveUp(3)) {
		GameScreen.playSound(30);
	    }
	}
	// Damage kind 1 leaves the state code as it was.
	if (kind != 1) {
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
	    int2 = 0;
	    int3 = -1;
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
	if (isBlocked(posX + int2 * int4, posY + int3 * int4)) {
	    offsetX = int2 * int4;
	    dirY = int3 * int4;
	    boolean2 = true;
	} else {
	    boolean2 = false;
	}
	return boolean2;
    }
















	



	






	

	
	private void chooseTarget()
	{
		Position bestBest = null;
		int bestBestDist = 0;
		int dist;
		int dist2;
		Position dest;
		
		for (int i = 0; i < nodeCount; i++)
			if (entities[i] != null && entities[i].kind == 6 && target.stepToward(target.posX,target.posY,(dest=entities[i]).pixelX,dest.pixelY))
			{
				if (dest.lastX != -1)
				{
					Position finalDest = findEntityById(dest.lastX);
					if (stepToward(posX,posY,finalDest.pixelX,finalDest.pixelY))
					{
						finalDest.extra = 1;
						attackData = finalDest;
						
						return;
					}
				}
				else if (dest.lastY != -1)
				{
					Position finalDest = findEntityById(dest.lastY);
					if (stepToward(posX,posY,finalDest.pixelX,finalDest.pixelY))
					{
						finalDest.extra = 2;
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
			if (dest != null && (GameScreen.difficulty == 6 && GameScreen.isTypeSixteenToNineteen() ? dest.kind == 5 : dest.kind == 2) && target.stepToward(target.posX,target.posY,dest.pixelX,dest.pixelY))
			{
				// A distance of 0 stands for "nothing chosen yet".
				if (bestBestDist == 0)
				{
					bestBestDist = GameScreen.pixelDistance(target.posX,target.posY,dest.pixelX,dest.pixelY);
					bestBest = dest;
				}
				else if ((dist = GameScreen.pixelDistance(target.posX,target.posY,dest.pixelX,dest.pixelY)) < bestBestDist)
				{
					bestBestDist = dist;
					bestBest = dest;
				}
			}
		}
		
		if (bestBest != null)
		{
			bestBest.extra = -1;
			
			dist2 = 0;
			Position finalDest = bestBest;
			
			// Walk lastX links from the target-side node until this actor can see one, summing the
			// hop lengths; a chain that ends first scores -1.
			while (!stepToward(posX,posY,finalDest.pixelX,finalDest.pixelY))
			{
				int px = finalDest.pixelX,py = finalDest.pixelY;
				
				if ((finalDest = findEntityById(finalDest.lastX)) == null)
				{
					dist2 = -1; // Set -1 to indicate impossible
					break;
				}
				
				dist2 += GameScreen.pixelDistance(px,py,finalDest.pixelX,finalDest.pixelY);
			}
			
			dist = 0;
			Position otherDest = bestBest;
			
			while (!stepToward(posX,posY,otherDest.pixelX,otherDest.pixelY))
			{
				int px = otherDest.pixelX,py = otherDest.pixelY;
				
				if ((otherDest = findEntityById(otherDest.lastY)) == null)
				{
					dist = -1; // Set -1 to indicate impossible
					break;
				}
				
				dist += GameScreen.pixelDistance(px,py,otherDest.pixelX,otherDest.pixelY);
			}
			
			// Shorter visible route wins; a tie goes to the lastX route (slotI 1), and with no
			// route at all attackData is left null.
			if (dist2 == -1 && dist == -1)
				attackData = null;
			else if (dist2 != -1 && dist == -1)
			{
				finalDest.extra = 1;
				attackData = finalDest;
			}
			else if (dist2 == -1 && dist != -1 || dist2 > dist)
			{
				otherDest.extra = 2;
				attackData = otherDest;
			}
			else
			{
				finalDest.extra = 1;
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
		if (bothAirborne(this,target) && stepToward(posX,posY,target.posX,target.posY)) // See target?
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
			int step = attackData.extra;
			boolean cancel;
			
			r = getStepSize();

			// Within one step of the node: move on to the next one, or cancel when the chain runs
			// out before reaching a node the target can see.
			if ((GameScreen.approxDistance(posX - attackData.pixelX,posY - attackData.pixelY) <= r))
			{
				cancel = false;

				// This loop runs at most once; it only gives the branches below a common break
				// target.
				while (true)
				{
					if (attackData.extra == 2) // Following lastX links?
					{
						if ((attackData = findEntityById(attackData.lastX)) == null || attackData.kind == 6)
							break;

						nextPoint = attackData;

						while (true)
						{
							if ((nextPoint = findEntityById(nextPoint.lastX)) == null)
							{
								cancel = true;
								break;
							}

							if (target.stepToward(target.posX,target.posY,nextPoint.pixelX,nextPoint.pixelY))
								break;

							// Skip ahead to any later node that is already in sight.
							if (stepToward(posX,posY,nextPoint.pixelX,nextPoint.pixelY))
								attackData = nextPoint;
						}
					}
					else if (attackData.extra == 1) // Following lastY links?
					{
						if ((attackData = findEntityById(attackData.lastY)) == null || attackData.kind == 6)
							break;

						nextPoint = attackData;

						while (true)
						{
							if ((nextPoint = findEntityById(nextPoint.lastY)) == null)
							{
								cancel = true;
								break;
							}

							if (target.stepToward(target.posX,target.posY,nextPoint.pixelX,nextPoint.pixelY))
								break;

							// Skip ahead to any later node that is already in sight.
							if (stepToward(posX,posY,nextPoint.pixelX,nextPoint.pixelY))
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
				attackData.extra = step;
				faceDirection(attackData.pixelX,attackData.pixelY);
				slideToward(attackData.pixelX,attackData.pixelY,getStepSize(),getStepSize());
				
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
		if (tickCountdown() && !isKindFour())
		{
			for (h = 0; h < GameScreen.backCount; h++)
				if ((sprite = GameScreen.backSprites[h]) != null && sprite != this && (isTargetType(sprite.type) ||
						sprite.type == 0 || sprite.type == 39) && GameScreen.distanceBetween(this,sprite) <= 40 &&
						bothAirborne(this,sprite))
				{
					attack = getSpeed();

					// Reduced damage for any type other than 0.
					if (sprite.type != 0)
						attack = (attack * 3) / 10;
					

					if (sprite == GameScreen.player)
						strike(sprite,attack,16,0,0,-1);
					else if (sprite.type == 39)
					{
						if (sprite.isStatic())
							strike(sprite,attack,2,0,0,4);
					}
					else
						strike(sprite,attack,2,0,0,4,false);
				}

			if (GameScreen.distanceBetween(this,GameScreen.player) <= 40 && bothAirborne(this,GameScreen.player))
				strike(GameScreen.player,getSpeed(),16,0,0,-1);
		}

		if (animation.isFinished())
			setAction(55);
	}

	private void useItem()
	{
		int attack;

		updateBoxes(2);

		if (!GameScreen.isRectEmpty(lastPos) && GameScreen.distanceBetween(this,target) <= 26 && canCollide(this,target))
		{
			attack = getSpeed();
			

			if (target.type == 39)
				GameScreen.playSound(23);

			strike(target,attack,8,0,0,4);
			attack = Player2.bonusDamage(attack);

			if (target == GameScreen.player && attack > 0)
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
			if (nextState == 62 || nextState == 20)
			{
				if (hasNoStatusFlags())
					setAction(29);
				else if (isKindFiveActive())
					setAction(49);
				else
					setAction(1);
			}
			else
				setAction(nextState);
		}
	}

	private void assignGuard()
	{
		if (GameScreen.player.state != 17)
		{
			setAction(1);
			return;
		}

		GameScreen.player.target = this;

		// attrs[24] is set to 16 by action 21; while positive, the player is not moved to state
		// 18.
		if (!(attrs[24] > 0) && GameScreen.player.state != 18)
			GameScreen.player.changeState(18);
	}

	public final void faceTarget(Actor sprite)
	{
		// The angle points from sprite to this actor, so the vector pushes away from it, and the
		// +4 turn of the 8-way facing looks back at it.
		int dir = BaseCanvas.angleOf(posX - sprite.posX,posY - sprite.posY);

		offsetX =  BaseCanvas.fromFixed(2048 * BaseCanvas.cos(dir));
		dirY = BaseCanvas.fromFixed(2048 * BaseCanvas.sin(dir));

		setFacing((getDirFromAngle(offsetX,dirY) + 4) % 8);
		setAction(23);
	}
	private void reinforce()
	{
		Actor sprite;
		int h;
		boolean collide;

		for (h = 0; h < GameScreen.enemyCount; h++)
			if ((sprite = GameScreen.enemies[h]).type == 1 && !isGone(sprite) && sprite.age != age &&
					sprite.state != 23 && sprite.state != 24 && sprite.state != 25)
			{
				// Both boxes are refreshed before the overlap test, since the test reads
				// attackBox.
				updateBoxes(1);
				sprite.updateBoxes(1);

				collide = !GameScreen.isRectEmpty(attackBox) && !GameScreen.isRectEmpty(sprite.attackBox) &&
						GameScreen.rectsIntersect(attackBox,sprite.attackBox);
				if (collide && !sprite.isKindFiveActive() && !sprite.isKindFour())
					sprite.faceTarget(this);
			}

		if (hasFlags(1 << 8))
			setAction(24);
	}

	public final void faceTargetSlow(Actor sprite)
	{
		int dir = BaseCanvas.angleOf(posX - sprite.posX,posY - sprite.posY);

		offsetX =  BaseCanvas.fromFixed(1024 * BaseCanvas.cos(dir));
		dirY = BaseCanvas.fromFixed(1024 * BaseCanvas.sin(dir));

		setFacing((getDirFromAngle(offsetX,dirY) + 4) % 8);
		setAction(22);
	}

	private void die()
	{
		
		// attrs[19] is compared with Game.randomInt(0, 100); domains 6 and 3 drop only while drops
		// are not suppressed.
		boolean flag = attrs[15] >= 0 && GameScreen.randomInt(0, 100) < attrs[19]
				&& (GameScreen.difficulty != 6 && GameScreen.difficulty != 3 || !GameScreen.isTypeFourteen());
        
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
		

		GameScreen.removeSelection(this);
		
		if (leader != null)
			leader.maybeSpawnMinion(this);
		
		depth--;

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
		if (activeFrame != null)
		{
			faceDirection(activeFrame.pixelX,activeFrame.pixelY);
			
			if (isKindFour())
			{
				attrs[6] = activeFrame.counter;
				// Kind-four actors take their script and speed from the node, e.g. slotH 3 gives
				// 768.
				r = activeFrame.tag << 8;
			}
		}
		
		if (stepPath(r,BaseCanvas.frameStep) == 1)
		{
			if (isKindFiveActive())
				setAction(49);
			else if (isKindFour())
			{
				GameScreen.removeUnit(this);

				markRemoved();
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
				moveAlong(0,-1);
				
				break;
			case 2:
				if (attrs[0] >= 0)
					setAnimFrame(attrs[0],-1);
				
				break;
			case 3:
				moveAlong(0,-1);
				
				break;
			case 4:
				moveAlong(3,-1);
				
				break;
			case 5:
				attrs[34] = -1;
				attrs[35] = -1;

				moveAlong(23,-1);
				
				break;
			case 6:
				moveTowards(target);
				moveAlong(8,1);
				
				break;
			case 7:
				moveAlong(43,1);
				
				break;
			case 8:
				moveAlong(0,1);
				
				break;
			case 9:
				moveTowards(target);
				moveAlong(13,1);
				
				break;
			case 11:
				moveAlong(33,1);
				
				break;
			case 12:
			{
				int dir = BaseCanvas.angleOf(GameScreen.player.posX - posX,GameScreen.player.posY - posY);

				offsetX = BaseCanvas.fromFixed(512 * BaseCanvas.cos(dir));
				dirY = BaseCanvas.fromFixed(512 * BaseCanvas.sin(dir));

				moveAlong(3,-1);
				clearVelocity();
				
				break;
			}
			case 15:
				moveAlong(28,1);
				attrs[2] = 0;
				clearVelocity();
				
				break;
			case 19:
				attrs[25] = 16;
				
				break;
			case 20:
				attrs[20] = Player2.getScoreMultiplier();

				setFlags(1 << 29);
				clearVelocity();
				timer = 1;
				
				break;
			case 21:
				attrs[24] = 16;
				moveAlong(18,-1);
				
				break;
			case 36:
				moveAlong(23,-1);
				
				break;
			case 37:
				moveAlong(66,-1);
				
				break;
			case 45:
				moveAlong(23,-1);
				
				break;
			case 48:
				moveAlong(51,1);
				
				break;
			case 49:
				moveAlong(56,-1);
				
				break;
			case 50:
				moveTowards(target);
				moveAlong(61,1);
				
				break;
			case 51:
				attrs[34] = -1;
				attrs[35] = -1;

				moveAlong(66,-1);
				
				break;
			case 52:
				moveAlong(66,-1);
				
				break;
			case 53:
				moveAlong(71,1);
				
				break;
			case 54:
				attrs[2] = 0;

				moveAlong(76,1);
				clearVelocity();

				GameScreen.playSound(17);

				break;
			case 55:
				attrs[2] = 0;
				attrs[25] = 16;

				moveAlong(81,1);
				clearVelocity();
				
				break;
			case 56:
				attrs[2] = 0;

				setAnimFrame(28,1);
				clearVelocity();
				
				break;
			case 58:
				moveAlong(33,1);
				clearVelocity();
				
				break;
			case 59:
				moveAlong(33,1);
				clearVelocity();
				
				break;
			case 60:
				attrs[25] = 16;
				moveAlong(33,-1);
				clearVelocity();
				
				break;
			case 61:
				attrs[25] = 16;
				moveAlong(33,-1);
				clearVelocity();
				
				break;
			case 62:
			{
				int frame = animation.getCurrentPos();
				
				if (attrs[7] >= 5)
					frame = (frame - 8) + attrs[7];
				else
					frame = frame - attrs[7];
				
				setFacing((attrs[7] + 4) % 8);
				
				moveAlong(frame,-1);
				
				break;
			}
			case 65:
				moveAlong(66,-1);
				
				break;
			case 66:
			{
				int moveUnits = getStepSize();
				
				attrs[37] = -1;
				// Each axis is signed away from the player, e.g. step 4 to the right of the player
				// gives offsetX 4.
				offsetX = (posX > GameScreen.player.posX ? 1 : -1) * moveUnits;
				dirY = (posY > GameScreen.player.posY ? 1 : -1) * moveUnits;
				moveAlong(66,-1);
				
				break;
			}
			default:
				break;
		}
		// previousState is updated after the switch, so the cases above still see the old state.
		nextState = state;
		state = act;
	}
	



    private void updateAi() {
        if (tickCountdown()) {
            return;
        }
        target = GameScreen.resolveTargetFor(this);
        updateCells();
        if (canAttack()) {
            clearVelocity();
        }
        // These timers count down once per tick and stop at 0, never going negative.
        if (attrs[14] > 0) {
            attrs[14]--;
        }
        if (attrs[20] > 0) {
            attrs[20]--;
        }
        if (attrs[24] > 0) {
            attrs[24]--;
        }
        if (attrs[21] > 0) {
            attrs[21]--;
        }
        if (attrs[36] > 0) {
            attrs[36]--;
        }
        if (!isBusy()) {
            resetAnimState();
        }
        Position position;
        // Any actor outside the listed states that stands on a node of kind 12 or 4 claims it and
        // switches to state 36. It does this before the state switch, so the new state takes
        // effect this tick.
        if (!isDying() && !isKindFour() && state != 9 && state != 11 && state != 28 && state != 0 && state != 3
                && state != 36 && state != 37 && state != 20 && state != 54 && state != 62
                && (position = findEntityById(attrs[17])) != null && (position.kind == 12 || position.kind == 4)) {
            activeFrame = position;
            if (activeFrame != null) {
                activeFrame.resolveTarget();
            }
            setAction(36);
        }
        // Kind-four actors live on params[36], which is set to 320 when they spawn. When it runs
        // out they are released and destroyed, except in state 0.
        if (isKindFour() && state != 0 && attrs[36] <= 0) {
            GameScreen.removeUnit(this);
            markRemoved();
        }
        switch (state) {
            case 0:
                if (attrs[18] == 1) {
                    if (!isKindFiveActive() && !isKindFour()) {
                        setAction(1);
                    } else {
                        attrs[36] = 320;
                        setAction(48);
                    }
                } else if (attrs[18] == 0) {
                    if (isKindFour()) {
                        attrs[36] = 320;
                        setAction(49);
                    } else {
                        setAction(2);
                    }
                }
                if (attrs[6] > 0) {
                    effect = new ScriptRunner();
                    effect.start(ScriptRunner.indexOf(attrs[6]));
                    effect.wake();
                    // Setting the id to -1 stops the start-up script from being created again.
                    attrs[6] = -1;
                    tickCountdown();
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
                if (!isKindFiveActive() && GameScreen.randomInt(0, 100) < 5) {
                    if (isKindFour()) {
                        setAction(65);
                        break;
                    }
                    setAction(4);
                }
                break;
            case 2:
                if (animation.getFrame() != attrs[0]) {
                    setAnimFrame(attrs[0], -1);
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
                    moveTowards(GameScreen.player);
                }
                if (attrs[23] > 0) {
                    attrs[23]--;
                    break;
                }
                if (!isKindOne() && !isKindTwo()) {
                    if (isKindFiveActive()) {
                        setAction(50);
                        break;
                    }
                    if (isKindFour()) {
                        Position node = findEntityById(attrs[17]);
                        if (node != null && node.kind == 12) {
                            activeFrame = node;
                            if (activeFrame != null) {
                                activeFrame.resolveTarget();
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
                if (offsetX == 0 || dirY == 0) {
                    int stepSize = getStepSize();
                    offsetX = (GameScreen.coinFlip() ? 1 : -1) * stepSize;
                    dirY = (GameScreen.coinFlip() ? 1 : -1) * stepSize;
                }
                faceDirection(posX + offsetX, posY + dirY);
                // Clearing the step when the path check fires forces a new random diagonal on the
                // next tick.
                if (revertIfBlocked()) {
                    offsetX = 0;
                    dirY = 0;
                }
                // There is a 2% chance per tick to stop wandering. Idle actors in state 1 start
                // wandering at 5% per tick.
                if (GameScreen.randomInt(0, 100) < 2) {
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
                if (!GameScreen.isFireHeld()) {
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
                        && (!stepToward(posX, posY, target.posX, target.posY) || !canCollide(this, target))) {
                    chaseTimerActive = false;
                    setAction(45);
                    break;
                }
                moveTowards(target);
                // Attack starts within a distance of 23, and only if a hit is possible. Otherwise
                // the actor keeps circling the target.
                if (GameScreen.distanceBetween(target, this) <= 23 && canCollide(this, target)) {
                    if (isKindFiveActive()) {
                        setAction(53);
                        break;
                    }
                    setAction(7);
                    break;
                }
                slideToward(target.posX, target.posY, getStepSize(), getStepSize());
                if (GameScreen.isFireHeld()) {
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
                useItem();
                break;
            case 8:
                if (attrs[21] <= 0) {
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
                if (hasFlags(32)) {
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
                if (--attrs[25] <= 0) {
                    removeUnit(this);
                    if (isKindFour()) {
                        GameScreen.removeUnit(this);
                    }
                    markRemoved();
                }
                break;
            case 20:
                handleWait();
                break;
            case 21:
                assignGuard();
                break;
            case 22:
                if (isReady() && hasFlags(256)) {
                    setAction(1);
                }
                break;
            case 23:
                reinforce();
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
                moveStep();
                break;
            case 45:
            case 52:
                pursue();
                break;
            case 48:
                if (animation.isFinished()) {
                    setAction(49);
                }
                break;
            case 53:
                attackNearby();
                break;
            case 54:
                checkCaptured();
                break;
            case 62:
                updateState62();
                break;
            case 66:
                if (offsetX == 0 && dirY == 0) {
                    // The direction is taken from the player-to-actor vector, so the actor moves
                    // away from the player.
                    int direction = getDirFromAngle(posX - GameScreen.player.posX, posY - GameScreen.player.posY);
                    if (!tryMoveDirection(direction)) {
                        // try neighbouring directions, starting on a random side
                        for (int offset = 1; offset <= 3; offset++) {
                            int sign = GameScreen.coinFlip() ? 1 : -1;
                            if (tryMoveDirection(direction - sign * offset) || tryMoveDirection(direction + sign * offset)) {
                                break;
                            }
                        }
                    }
                    // params[37] is reloaded from params[7] only when a new direction is picked.
                    attrs[37] = attrs[7];
                }
                faceDirection(posX + offsetX, posY + dirY);
                // A blocked next step clears the direction so a new one is picked next tick. The
                // move is committed only when the following step is also clear.
                if (!isBlocked(posX + offsetX, posY + dirY)) {
                    offsetX = 0;
                    dirY = 0;
                    break;
                }
                applyVelocity();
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
        if (GameScreen.pointInRect(GameScreen.player.posX, GameScreen.player.posY, bounds)) {
            if (state == 0) {
                GameScreen.player.setSpeech(72);
                GameScreen.startCountdown(4);
                state = 1;
                if (attrs[4] > 0) {
                    effect = new ScriptRunner();
                    effect.start(ScriptRunner.indexOf(attrs[4]));
                    effect.wake();
                    tickCountdown();
                }
                return;
            }
            if (state == 1 && GameScreen.isTimerDone()) {
                if (activeFrame == null) {
                    // The node from params[2] is looked up once and kept for later arrivals.
                    activeFrame = findEntityById(attrs[2]);
                }
                GameScreen.player.activeFrame = activeFrame;
                GameScreen.player.setSpeech(73);
                GameScreen.player.posX = activeFrame.pixelX;
                GameScreen.player.posY = activeFrame.pixelY;
                // The player gets the same flag 512 and draw depth 70 on kind-12 nodes that
                // spawned drops get in maybeSpawnMinion. Otherwise both are reset to 20.
                if (GameScreen.player.updateCurrentCell() == 12) {
                    GameScreen.player.setFlags(512);
                    GameScreen.player.depth = 70;
                } else {
                    GameScreen.player.clearFlags(512);
                    GameScreen.player.depth = 20;
                }
                // Positions carry 8 fractional bits, so >> 8 gives whole units before the fixed
                // offsets are applied.
                GameScreen.setOrigin((activeFrame.pixelX >> 8) - 88, (activeFrame.pixelY >> 8) - 102);
                GameScreen.offsetX = -88;
                GameScreen.cameraOffsetY = -102;
                // The destination is looked up by id only once. An id of -1 means there is none.
                if (attrs[3] != -1 && guard == null) {
                    guard = GameScreen.searchSpriteById(attrs[3]);
                }
                if (guard != null) {
                    if (GameScreen.activeUnit != null) {
                        GameScreen.activeUnit = null;
                        GameScreen.clearRect(GameScreen.rowOffsets);
                    }
                    // The destination is updated with the origin at the node, then the saved
                    // origin is restored. A frame is advanced after each step.
                    guard.update(false);
                    GameScreen.updateCamera();
                    GameScreen.setOrigin(GameScreen.viewX, GameScreen.viewY);
                    GameScreen.updateCamera();
                }
                if (GameScreen.activeUnit != null) {
                    GameScreen.activeUnit = null;
                    GameScreen.clearRect(GameScreen.rowOffsets);
                }
                GameScreen.startCountup(4);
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
        if (!GameScreen.isPaused() && !GameScreen.isTransitioning() && leader != null) {
            String str = "";
            if ("" != "") {
                GameScreen.drawLabel(graphics, str, GameScreen.sprites[5], 171, 40, 24, true, 0);
            }
            // messageTimer is set to 5 and drops once per paint, so the message shows for at most
            // 5 paints.
            if (--messageTimer >= 0) {
                String str2 = "";
                if (leader.state != 1) {
                    str2 = fillPlaceholder(new StringBuffer().append("\\0").append(GameScreen.statusMessage).toString(),
                            new StringBuffer().append("").append(waveNumber).toString());
                    GameScreen.tutorialDone = false;
                }
                if (str2 != "") {
                    GameScreen.drawLabel(graphics, str2, GameScreen.sprites[3], 88, 68, 3, true, 1);
                    return;
                }
                GameScreen.tutorialDone = false;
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
        leader = spawner;
        if (spawner != null) {
            // Each wave uses up one of the spawner's params[2].
            leader.attrs[2]--;
            messageTimer = 5;
            // The counter is bumped for every wave except the first since the last reset.
            if (waveNumber > 0) {
                GameScreen.bumpCounter();
            }
            waveNumber++;
            Actor source = leader;
            int firstType = -1;
            for (int unitType = 0; unitType < unitCountsByType.length; unitType++) {
                // Only the lowest enabled bit in params[7] gets params[3] units. Any other enabled
                // types get units only through the redistribution below.
                if (anyFlag(source.attrs[7], 1 << unitType)) {
                    unitCountsByType[unitType] = source.attrs[3];
                    firstType = unitType;
                    break;
                }
            }
            if (firstType == -1) {
                System.out.println("must have at least one enemy type!");
                return;
            }
            if (totalUnitCost() < source.attrs[0]) {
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
                            if (!anyFlag(source.attrs[7], 1 << unitType)) {
                                skipped++;
                                unitType++;
                                continue;
                            }
                            unitCountsByType[firstType]--;
                            unitCountsByType[unitType]++;
                            if (totalUnitCost() > source.attrs[0]) {
                                unitCountsByType[firstType]++;
                                unitCountsByType[unitType]--;
                                length = unitType;
                            } else if (totalUnitCost() != source.attrs[0]) {
                                unitType++;
                                continue;
                            }
                        }
                        if (skipped != length - (firstType + 1) && firstType + 1 != length
                                && totalUnitCost() != source.attrs[0]) {
                            break;
                        }
                        break distribute;
                    }
                }
            } else {
                // Cost is already at or over budget, so the first type is resized to fit. For
                // example, a budget of 20 at a cost of 3 per unit gives 6 units, and the remaining
                // 2 points go unused.
                unitCountsByType[firstType] = source.attrs[0] / MusicData.unitCosts[firstType];
            }
            for (int unitType = 0; unitType < unitCountsByType.length; unitType++) {
                for (int n = 0; n < unitCountsByType[unitType]; n++) {
                    Actor unit = null;
                    int targetIndex = source.attrs[12];
                    switch (unitType) {
                        case 0: {
                            int variant = GameScreen.randomInt(0, 1);
                            unit = createUnit(source.posX, source.posY, variant);
                            break;
                        }
                        case 1:
                            unit = createUnit(source.posX, source.posY, 2);
                            break;
                        case 2:
                            unit = createUnit(source.posX, source.posY, 5);
                            break;
                        case 3:
                            unit = createUnit(source.posX, source.posY, 1);
                            break;
                        case 4: {
                            short[] spawnData = new short[20];
                            spawnData[0] = 22;
                            spawnData[1] = -1;
                            spawnData[2] = (short) BaseCanvas.fromFixed(source.posX);
                            spawnData[3] = (short) BaseCanvas.fromFixed(source.posY);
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
                            spawnData[17] = (short) GameScreen.randomInt(16, 48);
                            spawnData[18] = -1;
                            unit = create(22, spawnData);
                            break;
                        }
                        default:
                            break;
                    }
                    setTargetIndex(unit, targetIndex);
                    unit.age = generateId();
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
                int swapIndex = GameScreen.randomInt(0, waveUnitCount - 1);
                Actor swapped = waveUnits[n];
                waveUnits[n] = waveUnits[swapIndex];
                waveUnits[swapIndex] = swapped;
            }
            if (source.hasSquads()) {
                // params[14] is the index of the active squad. Resetting it to 0 makes the
                // lightest squad first once sorting is done.
                source.attrs[14] = 0;
                int squadCount = source.attrs[15];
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
        if (actor != null && leader != null) {
            for (int i3 = 0; i3 < waveUnitCount; i3++) {
                if (waveUnits[i3] == actor) {
                    waveUnits[i3] = null;
                    break;
                }
            }
            // Only the active squad (params[14]) is searched. A unit already cleared from
            // waveUnits above may stay listed in other squads.
            if (leader.hasSquads()) {
                int squad = leader.attrs[14];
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
            if (actor != null && !isGone(actor)) {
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
            if (candidate != null && candidate.age == unitId) {
                actor = candidate;
            }
        }
        return actor;
    }

    private void maybeSpawnMinion(Actor actor) {
        // params[10] is a percent chance. Each drop type enabled in params[9] and allowed is
        // pushed once per weight point, so the pick is proportional to weight. For example,
        // weights 1 and 3 give 25% and 75%.
        if (GameScreen.randomInt(0, 100) < attrs[10]) {
            GameScreen.resetItems(getTotalSpawnWeight());
            for (int i2 = 0; i2 < 10; i2++) {
                if (anyFlag(attrs[9], 1 << i2) && canSpawnType(i2)) {
                    int spawnWeight = getSpawnWeight(i2);
                    for (int i3 = 0; i3 < spawnWeight; i3++) {
                        GameScreen.pushItem(new Integer(i2));
                    }
                }
            }
            if (GameScreen.getItemCount() > 0) {
                int iconIndex = getIconIndex(((Integer) GameScreen.pickRandomItem()).intValue());
                Actor actor2;
                // A drop from an actor flagged 512 inherits that flag and draw depth 70.
                if ((actor2 = createCannon(actor.posX, actor.posY, iconIndex)) != null && actor.hasFlags(512)) {
                    actor2.setFlags(512);
                    actor2.depth = 70;
                }
            }
        }
    }

    private static int totalUnitCost() {
        int total = 0;
        for (int i3 = 0; i3 < unitCountsByType.length; i3++) {
            total += unitCountsByType[i3] * MusicData.unitCosts[i3];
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
        if (attrs[15] >= 2) {
            return true;
        }
        return false;
    }

    private static void setTargetIndex(Actor actor, int targetIndex) {
        // The index is stored only while fire, jump or menu is held. Type 1 keeps it in params[32]
        // and type 22 in params[17].
        if (GameScreen.isFireHeld() || GameScreen.isJumpHeld() || GameScreen.isMenuHeld()) {
            if (actor != null) {
                switch (actor.type) {
                    case 1:
                        actor.attrs[32] = targetIndex;
                        return;
                    case 22:
                        actor.attrs[17] = targetIndex;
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
        nextState = state;
        state = newState;
    }




    private void updateState() {
        switch (this.state) {
        case 0:
            Actor.phase = 0;
            startWave(this);
            changeState(2);
            GameScreen.setRedraw(attrs[12]);
            return;

        case 1:
            // attrs[5] counts frames between waves and is reloaded from attrs[6]. Each new wave
            // adds attrs[1] to attrs[0] before state 0 starts it.
            if (--attrs[5] <= 0) {
                attrs[5] = attrs[6];
                attrs[0] = attrs[0] + attrs[1];
                changeState(0);
                return;
            }
            break;

        case 2: {
            Actor game_this = this;
            boolean allWavesComplete = true;

            // The wave is over once every member slot is empty or excluded. Then the state moves
            // to 3 if attrs[2] is used up, and to 1 otherwise.
            for (int i = 0; i < waveUnitCount; i++) {
                Actor member;
                if ((member = waveUnits[i]) != null && !isGone(member)) {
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
            if (game_this.hasSquads()) {
                int slot = Actor.leader.attrs[14];
                boolean slotCleared = true;
                for (int i = 0; i < squads[slot].length; i++) {
                    Actor member;
                    if ((member = squads[slot][i]) != null && !isGone(member)) {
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
            if (BaseCanvas.frameCounter % 5 == 0) {

                // Count active enemies
                int enemyCount = 0;
                for (int i = 0; i < GameScreen.backCount; i++) {
                    Actor sprite;
                    if (isTargetType((sprite = GameScreen.backSprites[i]).type) && !isGone(sprite)
                            && (sprite.type != 1 || !sprite.isKindFour())
                            && !sprite.isDead() && sprite.age >= 10000) {
                        enemyCount++;
                    }
                }

                // Only spawn while fewer than two enemies are active
                boolean spawnReady;
                if (Actor.leader.hasSquads()) {
                    spawnReady = enemyCount < 2;
                } else {
                    spawnReady = enemyCount < 2;
                }

                if (spawnReady) {
                    Actor enemy;
                    // Find idle squad member
                    findIdle: {
                        if (Actor.leader.hasSquads()) {
                            int slot = Actor.leader.attrs[14];
                            for (int i = 0; i < squads[slot].length; i++) {
                                Actor candidate;
                                if ((candidate = squads[slot][i]) != null && !isGone(candidate)
                                        && !candidate.isBusy()) {
                                    enemy = candidate;
                                    break findIdle;
                                }
                            }
                        } else {
                            for (int i = 0; i < waveUnitCount; i++) {
                                Actor candidate;
                                if ((candidate = waveUnits[i]) != null && !isGone(candidate)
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
                        if (enemy.type == 1 && enemy.isKindFiveActive() && !GameScreen.player.isAggressive()) {
                            Actor destination = GameScreen.player;
                            Actor search = enemy;
                            boolean placed;
                            if (destination != null) {
                                int terrain;
                                // On terrain types 2 and 0 no neighbour is tried, and the actor
                                // falls back to the player's own tile below.
                                if ((terrain = GameScreen.getTileType(destination.posX >> 8, destination.posY >> 8)) == 2
                                        || terrain == 0) {
                                    placed = false;
                                } else {
                                    // try the eight tiles around the destination, starting at a random one
                                    if (search.isKindFiveActive()) {
                                        // The scan starts at a random one of the eight directions
                                        // and wraps past 7 back to 0. It stops after a full
                                        // circle, so every neighbour is tried exactly once.
                                        int start = GameScreen.randomInt(0, 7);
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

                                            if (terrain == GameScreen.getTileType(teleportX >> 8, teleportY >> 8)) {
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
                                        // The placed actor copies depth and flag 512 from the
                                        // player, the same as in the fallback.
                                        search.depth = destination.depth;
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
                                enemy.depth = GameScreen.player.depth;
                                enemy.posX = GameScreen.player.posX;
                                enemy.posY = GameScreen.player.posY;
                                if (GameScreen.player.hasFlags(512)) {
                                    enemy.setFlags(512);
                                }
                            }
                            enemy.updateCells();
                            return;
                        }
                        // Collect spawn nodes for the leader
                        Actor enemy_self1 = enemy;
                        Actor dancer = GameScreen.player;
                        // The shared item list is reset here and then filled with this leader's
                        // spawn nodes. Only nodes whose hitCount equals the leader's age are
                        // collected.
                        GameScreen.resetItems(Actor.nodeCount);

                        for (int i = 0; i < Actor.nodeCount; i++) {
                            Position node;
                            if ((node = Actor.entities[i]) != null && node.kind == 3
                                    && node.hitCount == Actor.leader.age) {
                                if ((enemy_self1.type == 1 && !enemy_self1.isKindFiveActive() || node.counter <= 0)
                                        && (node.counter > 0 || !matchesMask(node.pixelX, node.pixelY))
                                        && node.limit == 0) {
                                    GameScreen.pushItem(node);
                                }
                                // Type 22 can also use scripted nodes with limit 1, so such a node
                                // may be pushed twice if it passes both tests.
                                if (enemy_self1.type == 22 && node.limit == 1 && node.counter > 0) {
                                    GameScreen.pushItem(node);
                                }
                            }
                        }
                        // Sort by distance, nearest first
                        int numAdded = GameScreen.getItemCount();
                        // Selection-style sort by pixel distance to the player, done in place
                        // through swapItems; n nodes cost n(n-1)/2 comparisons.
                        for (int i = 0; i < numAdded - 1; i++) {
                            for (int j = i + 1; j < numAdded; j++) {
                                Position pI = (Position) GameScreen.cachedObjects[i];
                                Position pJ = (Position) GameScreen.cachedObjects[j];
                                if (GameScreen.pixelDistance(pI.pixelX, pI.pixelY, dancer.posX, dancer.posY)
                                        > GameScreen.pixelDistance(pJ.pixelX, pJ.pixelY, dancer.posX, dancer.posY)) {
                                    GameScreen.swapItems(i, j);
                                }
                            }
                        }
                        // The leader's attrs[13] is clamped so it never exceeds the number of
                        // nodes collected.
                        GameScreen.cachedObjectCount = GameScreen.clamp(Actor.leader.attrs[13], 0, GameScreen.getItemCount());

                        // Pick random spawn node
                        Position spawnNode;
                        if ((spawnNode = (Position) GameScreen.pickRandomItem()) != null) {
                            // Handle script-based spawn
                            if (spawnNode.counter > 0 && (enemy.type == 1 || enemy.type == 22)) {
                                // The actor moves only when the script slot is accepted; otherwise
                                // it keeps its old position.
                                if (ScriptRunner.setSlot(spawnNode.counter, enemy.age)) {
                                    enemy.posX = spawnNode.pixelX;
                                    enemy.posY = spawnNode.pixelY;
                                    if (enemy.type == 1) {
                                        // The slot goes to attrs[6] for type 1 and to attrs[10]
                                        // for type 22.
                                        enemy.attrs[6] = spawnNode.counter;
                                    } else {
                                        enemy.attrs[10] = spawnNode.counter;
                                    }
                                    enemy.updateCells();
                                }
                            } else {
                                // Default path
                                enemy.posX = spawnNode.pixelX;
                                enemy.posY = spawnNode.pixelY;
                                // Kind 12 spawns with flag 512 and depth 70, the same as children
                                // made in updateSpawn.
                                if (enemy.updateCurrentCell() == 12) {
                                    enemy.setFlags(512);
                                    enemy.depth = 70;
                                }
                                enemy.updateCells();
                            }

                            // Find nearest target; when the game is ready, count it and clear the target
                            Actor nearest;
                            if (enemy.isBusy() && (nearest = GameScreen.resolveTargetFor(enemy)) != null) {
                                // When the game is ready, the cooldown counter is bumped and the
                                // target is cleared with -1 instead of being set to the nearest
                                // actor.
                                if (GameScreen.isReady()) {
                                    GameScreen.attackCooldown++;
                                    setTargetIndex(enemy, -1);
                                    return;
                                }
                                setTargetIndex(enemy, nearest.age);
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
            this.markRemoved();
            break;

        default:
            break;
        }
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
                game_this.bounds = GameScreen.ensureRect(game_this.bounds);
                Layer layer;
                int i = (layer = game_this.model.getLayer()).getFrameAt(game_this.model.getFrame(), 0);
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

                game_this.bounds = GameScreen.ensureRect(game_this.bounds);
                game_this.animation.getLayer().getBounds(game_this.animation.getFrame(), 0, 1, game_this.bounds, 0);
                // Adding half the width and height turns the box origin into its centre. For
                // example, x 10 with width 20 becomes 20.
                game_this.bounds[0] += game_this.bounds[2] >> 1;
                game_this.bounds[1] += game_this.bounds[3] >> 1;

                game_this.altBounds = GameScreen.ensureRect(game_this.altBounds);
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
            this.attrs[9] -= BaseCanvas.frameTime;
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
            this.markRemoved();
            // Releasing the panel also clears the game's reference to it.
            GameScreen.dataTable = null;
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
            canSpawnType = GameScreen.player.indexOfSlot(0) != -1 || GameScreen.player.indexOfSlot(1) != -1
                    || GameScreen.player.indexOfSlot(2) != -1 || GameScreen.player.indexOfSlot(3) != -1;
            break;

        case 5:
            canSpawnType = GameScreen.player.indexOfSlot(8) != -1 || GameScreen.player.indexOfSlot(9) != -1
                    || GameScreen.player.indexOfSlot(10) != -1 || GameScreen.player.indexOfSlot(11) != -1;
            break;

        case 2:
            canSpawnType = !GameScreen.isNeutralType() && !GameScreen.isTypeEleven();
            break;

        case 3:
            canSpawnType = GameScreen.player.hasEnergy();
            break;

        case 6:
            canSpawnType = GameScreen.player.resetAnimState();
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
            if (GameScreen.randomInt(0, 100) < this.attrs[2]) {
                int totalWeight = getTotalSpawnWeight();
                GameScreen.resetItems(totalWeight);

                for (int i = 0; i < 10; i++) {
                    // attrs[1] is a bitmask in which bit i enables kind i. Each allowed kind is
                    // pushed once per weight point, so with kinds 1 and 3 enabled there are 55
                    // entries and kind 1 wins 35 of 55.
                    if (anyFlag(this.attrs[1], 1 << i) && canSpawnType(i)) {
                        int count = getSpawnWeight(i);
                        for (int j = 0; j < count; j++) {
                            GameScreen.pushItem(new Integer(i));
                        }
                    }
                }

                if (GameScreen.getItemCount() > 0) {
                    // The chosen kind is mapped through getIconIndex before the cannon is created.
                    int chosenKind = getIconIndex(((Integer) GameScreen.pickRandomItem()).intValue());
                    this.child = createCannon(this.posX, this.posY, chosenKind);
                    if (this.child != null && this.hasFlags(512)) {
                        this.child.setFlags(512);
                        this.child.depth = 70;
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
        // Text with no '%' followed by 's' or 'S' is returned unchanged.
        String result = "";
        int startIdx = text.indexOf('%');

        if (startIdx < 0) {
            return text;
        }

        int endIdx = text.indexOf('%', startIdx);
        // The first '%' followed by 's' or 'S' is the placeholder; any later "%s" in the text is
        // copied unchanged.
        while (endIdx >= 0 && (endIdx + 1 >= text.length() || (text.charAt(endIdx + 1) != 's' && text.charAt(endIdx + 1) != 'S'))) {
            endIdx = text.indexOf('%', endIdx + 1);
        }
        if (endIdx < 0) {
            return text;
        }
        if (text.charAt(endIdx + 1) == 's' || text.charAt(endIdx + 1) == 'S') {
            result = result + text.substring(0, endIdx);
            result = result + replacement;
            result = result + text.substring(endIdx + 2, text.length());
        }

        return result;
    }


   // The entry points GameScreen calls on every actor.

   /** The actor that fired this one, for shots. */
   Actor owner;
   /** Reach in 24.8; 5120 is 20 pixels. */
   int rangeValue = 5120;
   private static int score;
   private static int bonus;
   private int phaseCode;

   /** One frame of the actor: the handler of its type, then its animations move on. */
   void update(boolean redraw) {
      switch (type) {
         case 1:
            // the shots that reached this enemy since the last update hit it
            attackNearest();
            updateAi();
            break;
         case 22:
            updateType22();
            break;
         case 2:
            updateShot();
            break;
         case 7:
         case 19:
            dispatchAction();
            break;
         case 9:
            updateMode();
            break;
         case 13:
            updateSpawn();
            break;
         case 15:
            executeAction();
            break;
         case 16:
            updateAnimation();
            break;
         case 23:
            updateState();
            break;
         case 36:
            updateLever();
            break;
         case 37:
            updateMoving();
            break;
         case 39:
            updateBehaviour();
            break;
         case 100:
            updateTrigger();
            break;
         case 103:
            updateCameraClamp();
            break;
         case 104:
            checkLaunchPad();
            break;
         default:
            break;
      }
      if (animation != null) {
         animation.update(BaseCanvas.frameTime);
      }
      if (model != null) {
         model.update(BaseCanvas.frameTime);
      }
      if (effectSprite != null) {
         effectSprite.update(BaseCanvas.frameTime);
      }
   }

   /** Draws the actor with the painter of its type. */
   void paint(Graphics g) {
      if (hasFlags(4) || animation == null) {
         return;
      }
      switch (type) {
         case 1:
         case 39:
            renderUnit(g);
            paintHealthBar(g);
            break;
         case 16:
            paintPanel(g);
            break;
         case 22:
            paintUnit(g);
            paintHealthBar(g);
            break;
         default:
            paintUnit(g);
            break;
      }
   }

   /**
    * A shot (type 2) flies by attrs[12], attrs[13] each update, keeping where it was in attrs[1],
    * attrs[2] (whole pixels) so that its path is the segment from there; it is gone when its
    * lifespan (moveSpeed, 8.8) has run out or it has left the screen.
    */
   private void updateShot() {
      attrs[1] = posX >> 8;
      attrs[2] = posY >> 8;
      posX += attrs[12];
      posY += attrs[13];
      moveSpeed -= BaseCanvas.frameStep;
      if (moveSpeed <= 0 || isOffScreen()) {
         markRemoved();
      }
   }

   /** End of a frame's update: the drawing position and the boxes follow the new position. */
   void postUpdate() {
      updateSpritePos();
      computeDrawPos();
      updateBoxes(3);
   }

   void refresh() {
      postUpdate();
   }

   boolean isOffScreen() {
      return GameScreen.isOffScreen(bounds);
   }

   boolean isDead() {
      return isDying() || hasFlags(65536);
   }

   boolean isKindThree() {
      return attrs[8] == 3;
   }

   boolean isElite() {
      return attrs[8] == 2;
   }

   boolean isArmored() {
      return attrs[8] == 4;
   }

   boolean isBoss() {
      return attrs[8] == 5;
   }

   boolean isSummoned() {
      return hasFlags(52);
   }

   boolean isImmune() {
      return hasFlags(2048);
   }

   boolean isRecoiling() {
      return state == 3;
   }

   boolean isMoving() {
      return offsetX != 0 || dirY != 0;
   }

   boolean isHittable() {
      return !hasFlags(16);
   }

   private boolean isResistantType(int targetType) {
      return targetType == 39;
   }

   void clearTarget() {
      target = null;
   }

   void applyParams() {
      setParam(20, attrs[20]);
      updateBoxes(3);
   }

   void receiveHit(Actor from) {
      strike(from, attrs[2], 0, from.posX - posX, from.posY - posY, -1);
   }

   private void setPhase(int code) {
      phaseCode = code;
   }

   private void setStateCode(int code) {
      phaseCode = code;
   }

   private void finishTurn() {
      clearVelocity();
      changeState(1);
   }

   private void updateState62() {
      faceTarget(GameScreen.player);
      changeState(1);
   }

   private void refreshCounters() {
      unitCountsByType[attrs[8] & 3]++;
   }

   static void addScore(int amount) {
      score += amount;
   }

   static void addBonus(int amount) {
      bonus += amount;
      score += amount;
   }

   /** An amount in thousandths, written with one decimal; withUnit adds " S". */
   static String formatAmount(int amount, boolean withUnit) {
      String s = amount / 1000 + "." + amount % 1000 / 100;
      return withUnit ? s + " S" : s;
   }

   static void paintBar(Graphics g, int millis) {
      if (millis < 0) {
         millis = 0;
      }
      GameScreen.drawLabel(g, GameScreen.formatThousands(millis / 1000), GameScreen.sprites[3], 88, 40, 1, false, 0);
   }

   static int unpackX(int packed) {
      return packed >> 16 << 8;
   }

   static int unpackY(int packed) {
      return (packed & 0xffff) << 8;
   }
}
