/*
 * Runs the per-tick behaviour of enemy units and the parts attached to them: moving, firing,
 * taking damage, dying and drawing. Two codes drive each unit, a state in params[0] and a type in
 * params[1]. setUnitState turns each change of state into animations and explosion or wreck
 * effects. updateUnit dispatches first on the state and then on the type. takeHit moves a unit
 * into a destroyed state, which updateUnit then plays out through states 33 and 34. drawUnit reads
 * effectVisible and the effect and marker positions that updateUnit sets. Enemy bullets share one
 * static ring buffer for all units; fireBullet fills it and paintBullets draws it. Positions are
 * fixed point at 1024 units per pixel, and results of Game.sin and Game.cos are divided by 1000.
 */
import javax.microedition.lcdui.Graphics;

final class Unit extends Sprite2 {
   // ring buffer of enemy bullets (70 slots)
   static short bulletHead;
   static short bulletTail;
   /**
    * These parallel arrays are indexed by ring slot. A slot is drawn only while bulletActive is
    * true for it.
    */
   static boolean[] bulletActive;
   static int[] bulletX;
   static int[] bulletY;
   /**
    * Velocities are in the same fixed-point units as positions. fireBullet gives every bullet a
    * speed of about 3 px (3072 units), split between x and y.
    */
   static int[] bulletVx;
   static int[] bulletVy;
   static boolean[] bulletFromGround;
   /**
    * Written only by updateUnit and read only by drawUnit, which draws the effect sprite only
    * while this is true.
    */
   boolean effectVisible = false;
   /**
    * Shared by every unit. Type 29 sets bossDestroyed in state 34 and bossArrived once it has
    * climbed into place. Scripted type 19 units read both flags to decide when to follow their
    * path.
    */
   static boolean bossDestroyed;
   static boolean bossArrived;
   /**
    * Created in setUnitState for destroyed types 4, 5, 16 and 17. Its even animation (2 *
    * Game.bulletFrame) plays once, then updateUnit swaps in the odd loop animation. Once created
    * it is advanced every tick and drawn on top of the wreck.
    */
   private Sprite wreckEffect = null;
   /**
    * A secondary sprite whose use depends on the type: a beam head for type 28, an overlay for
    * types 8 and 29, a turret for 12, and a marker for types 21, 22 and 24.
    */
   Sprite marker = null;
   static boolean airEnemyAbove;
   /**
    * The shield spawned by dodgeThreats for types 22 and 24. It stays non-null while that shield
    * exists, so only one is live at a time.
    */
   Sprite2 missileShield = null;
   boolean wasHit;

   Unit(int x, int y, int spriteSet, int depth) {
      // Short form for a default unit: spriteType 50 and subType -1, with the other arguments
      // passed through.
      this(50, x, y, spriteSet, depth, -1);
   }

   Unit(int spriteType, int x, int y, int spriteSet, int depth, int subType) {
      super(spriteType, x, y, spriteSet, depth, subType);
   }

   final void setUnitState(int state) {
      // Asking for the current state again does nothing. This matters because updateUnit and
      // dodgeThreats call this every tick, and without the check they would restart animations and
      // effects each time.
      if(state == this.params[0]) {
         return;
      }
      this.params[0] = state;
      // Every change of state clears vertical speed, so no state inherits drift from the one
      // before.
      this.speedY = 0;
      // The cases that break out of this switch, instead of returning, end at setAnimation(4) at the
      // bottom of the method.
      switch(state) {
      case 0:
         if(this.params[1] != 6 || this.params[8] == 0) {
            if(this.params[1] == 15) {
               this.setAnimation(0);
            } else {
               this.setAnimation(0);
            }
         } else {
            this.setAnimation(0);
         }
         return;
      // State 1 is the destroyed state. It picks a death animation for the unit, and an explosion
      // effect from sprite set 40 or 41, depending on the type.
      case 1:
         switch(this.params[1]) {
         case 4:
            this.setAnimation(17);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)2);
            this.effect.reset();
            this.wreckEffect = new Sprite(Game.sprites[36]);
            // Even animation numbers hold the one-shot intro of the wreck. updateUnit later
            // switches to 1 + 2 * Game.bulletFrame, so a bulletFrame of 1 plays animation 2 and
            // then loops animation 3.
            this.wreckEffect.setAnimation((short)(0 + 2 * Game.bulletFrame));
            this.wreckEffect.reset();
            break;
         case 5:
            this.setAnimation(17);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)2);
            this.effect.reset();
            this.wreckEffect = new Sprite(Game.sprites[36]);
            this.wreckEffect.setAnimation((short)(0 + 2 * Game.bulletFrame));
            this.wreckEffect.reset();
            break;
         case 8: {
            // The facing is read before setAnimation replaces animIndex. With facing 1 the unit
            // plays death animation 7 and its marker plays animation 8.
            short facing = this.animIndex;
            this.setAnimation(5 + (facing << 1));
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)3);
            this.effect.reset();
            this.marker.map = Game.sprites[14];
            this.marker.setAnimation((short)(5 + (facing << 1) + 1));
            this.marker.reset();
            break;
         }
         case 9:
            this.setAnimation(8);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)5);
            this.effect.reset();
            break;
         case 15:
         case 23:
            this.setAnimation(8);
            this.effect.map = Game.sprites[41];
            this.effect.setAnimation((short)7);
            this.effect.reset();
            break;
         case 16:
         case 17:
            this.setAnimation(16);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)2);
            this.effect.reset();
            this.wreckEffect = new Sprite(Game.sprites[36]);
            this.wreckEffect.setAnimation((short)(0 + 2 * Game.bulletFrame));
            this.wreckEffect.reset();
            break;
         case 19:
            // Moves the unit down by half its current frame height, converted to fixed point,
            // before the taller death frame takes over. A 40 px frame moves it 20 px (20480
            // units).
            this.posY += (Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) << 10) / 2;
            this.setAnimation(17);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)2);
            this.effect.reset();
            break;
         case 20: {
            // The explosion animation comes from the tag in column 4 of the first hit box, so the
            // art chooses the blast.
            int[][] boxes = this.buildBoxes();
            this.effect.map = Game.sprites[41];
            this.effect.setAnimation((short)boxes[0][4]);
            this.effect.reset();
            this.setAnimation(4);
            break;
         }
         case 22:
         case 24:
            this.setAnimation(18);
            this.effect.map = Game.sprites[41];
            this.effect.setAnimation((short)3);
            this.effect.reset();
            // Dropping the marker means drawUnit's null check skips the turret overlay of a
            // wrecked 22 or 24.
            this.marker = null;
            break;
         case 25:
            this.setAnimation(18);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)3);
            this.effect.reset();
            break;
         case 26:
         case 27:
            this.setAnimation(17);
            this.effect.map = Game.sprites[41];
            this.effect.setAnimation((short)3);
            this.effect.reset();
            break;
         case 28:
            this.setAnimation(8);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)4);
            this.effect.reset();
            break;
         case 29:
            // Type 29 skips the destroyed animation and goes straight to the wreck state 34. The
            // recursive call sets params[0] to 34 before frameIndex is cleared below.
            this.setUnitState(34);
            break;
         default:
            if(this.params[1] != 6 || this.params[8] == 0) {
               int[][] boxes = this.buildBoxes();
               this.setAnimation(8);
               this.effect.map = Game.sprites[41];
               this.effect.setAnimation((short)boxes[0][4]);
               this.effect.reset();
               this.setAnimation(8);
            } else {
               int[][] boxes = this.buildBoxes();
               this.effect.map = Game.sprites[41];
               this.effect.setAnimation((short)boxes[0][4]);
               this.effect.reset();
               this.setAnimation(8);
            }
            break;
         }

         // Restarting at frame 0 lets updateUnit use isFinished to time the whole death animation.
         this.frameIndex = 0;
         return;
      case 3:
         if(this.params[1] != 6 || this.params[8] == 0) {
            this.setAnimation(2);
         } else {
            this.setAnimation(2);
         }
         return;
      case 4:
         if(this.params[1] != 6 || this.params[8] == 0) {
            this.setAnimation(3);
         } else {
            this.setAnimation(3);
         }
         return;
      case 5:
         if(this.params[1] != 6 || this.params[8] == 0) {
            this.setAnimation(6);
         } else {
            this.setAnimation(6);
         }
         return;
      case 6:
         if(this.params[1] != 6 || this.params[8] == 0) {
            this.setAnimation(7);
         } else {
            this.setAnimation(7);
         }
         return;
      case 7:
         if(this.params[1] == 6 && this.params[8] != 0) {
            break;
         }
         this.setAnimation(4);
         return;
      case 8:
         if(this.params[1] != 6 || this.params[8] == 0) {
            this.setAnimation(5);
         } else {
            this.setAnimation(5);
         }
         return;
      case 11:
         // State 11 picks its animation by the half of the level the unit is in. boundsRight / 2
         // is the dividing line.
         if(this.posX < Game.boundsRight / 2) {
            this.setAnimation(7);
         } else {
            this.setAnimation(6);
         }
         return;
      case 12:
         // State 12 is the firing pose of a type 6 unit with params[8] set. updateUnit fires when
         // that animation is half played and returns the unit to state 0 when it ends.
         if(this.params[1] == 6 && this.params[8] != 0) {
            this.setAnimation(10);
         }
         return;
      case 13:
      case 16:
         this.setAnimation(10);
         return;
      case 14:
         this.setAnimation(9);
         return;
      case 15:
         this.setAnimation(1);
         return;
      case 17:
         this.setAnimation(2);
         return;
      case 18:
         this.setAnimation(4);
         return;
      case 19:
         this.setAnimation(3);
         return;
      case 20:
         this.setAnimation(5);
         return;
      case 21:
         this.setAnimation(6);
         return;
      case 22:
         this.setAnimation(7);
         return;
      case 23:
         this.setAnimation(0);
         return;
      case 24:
         this.setAnimation(2);
         return;
      case 25:
         this.setAnimation(1);
         return;
      case 26:
         this.setAnimation(3);
         return;
      case 27:
         // State 27 shows animation 16 with an effect from sprite set 40. updateUnit waits for the
         // effect to end, then shows animation 17 and drops the effect.
         this.setAnimation(16);
         this.effect.map = Game.sprites[40];
         this.effect.setAnimation((short)0);
         this.effect.reset();
         return;
      case 30:
         break;
      // State 33 follows a finished death animation. Types 4 and 5 show wreck animation 18, types
      // 16 and 17 show 17, and other types keep their frame. drawUnit hides the body in state 33
      // except for types 16 and 17.
      case 33:
         switch(this.params[1]) {
         case 4:
         case 5:
            this.setAnimation(18);
            return;
         case 16:
         case 17:
            this.setAnimation(17);
            break;
         default:
            break;
         }
         return;
      // State 34 is the lasting wreck. Types 8 and 19 keep their last frame, and updateUnit later
      // marks them removable. Type 25 also starts effect animation 7, and type 29 switches its
      // effect to animation 6 without changing the body.
      case 34:
         switch(this.params[1]) {
         case 4:
         case 5:
            this.setAnimation(18);
            return;
         case 8:
            return;
         case 16:
         case 17:
            this.setAnimation(17);
            return;
         case 19:
            return;
         case 25:
            this.setAnimation(20);
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)7);
            this.effect.reset();
            break;
         case 29:
            this.effect.map = Game.sprites[40];
            this.effect.setAnimation((short)6);
            this.effect.reset();
            return;
         default:
            break;
         }
         return;
      default:
         return;
      }
      this.setAnimation(4);
   }

   /**
    * Returns true for the ground unit types. Types 16 and 17 walk up the parent chain and take
    * their carrier's answer; on their own they count as ground units. The loop ends because
    * each step either returns or moves to a parent.
    */
   final boolean isGroundUnit() {
      Sprite2 current = this;
      while(true) {
         switch(current.params[1]) {
         case 4:
         case 5:
         case 8:
         case 13:
         case 19:
         case 25:
         case 29:
            return true;
         case 16:
         case 17:
            // turrets inherit the ground state of the unit carrying them
            if(current.parent != null) {
               current = (Unit)current.parent;
               continue;
            }
            return true;
         default:
            return false;
         }
      }
   }

   final void updateUnit() {
      // params[11] is a two-way countdown. A positive value is the hit flash set by takeHit and
      // counts down to 0. A value below -40 waits until the unit is inside the camera rectangle,
      // then jumps to -30 and counts up to 0.
      if(this.params[11] > 0) {
         --this.params[11];
      } else if(this.params[11] < 0) {
         if(this.params[11] < -40) {
            if(this.isInCameraRect()) {
               // 30 * 4096 is 120 px, half of a 240 px wide view. A unit right of centre gets
               // direction -1 and one left of centre gets +1.
               this.params[11] = -30;
               this.params[13] = this.posX > Game.cameraX + 30 * 4096?-1:1;
            }
         } else {
            ++this.params[11];
         }
      }

      // params[13] swings between 88 px (22 * 4096) and 152 px (38 * 4096) from the camera's left
      // edge. It flips sign at each limit.
      if(this.params[13] < 0 && this.posX < Game.cameraX + 22 * 4096) {
         this.params[13] = 1;
      } else if(this.params[13] > 0 && this.posX > Game.cameraX + 38 * 4096) {
         this.params[13] = -1;
      }

      // effectVisible is recomputed every tick. The effect is drawn only if one of the branches
      // below sets it.
      this.effectVisible = false;
      // Only units without a parent place their effect here. The effect of an attached part is not
      // positioned by this code.
      if(this.parent == null) {
         if(this.params[1] == 16 || this.params[1] == 17) {
            if(this.params[0] == 27) {
               // The null check is needed because the state 27 branch below sets effect to null
               // once the effect ends.
               if(this.effect != null) {
                  this.effectVisible = true;
                  this.effect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].getCellHeight(0) / 2);
                  this.effect.advance();
               }
            } else {
               // Types 16 and 17 always track and advance their effect, but show it only while
               // destroyed (states 1 and 33).
               this.effect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].getCellHeight(0) / 2);
               this.effect.advance();
               if(this.params[0] == 1 || this.params[0] == 33) {
                  this.effectVisible = true;
               }
            }
         } else if(this.params[0] != 1 && this.params[0] != 33) {
            if(34 == this.params[0]) {
               if(25 == this.params[1]) {
                  this.effectVisible = true;
                  this.effect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].getCellHeight(0) / 2);
                  this.effect.advance();
               }

               if(29 == this.params[1]) {
                  this.effectVisible = true;
                  this.effect.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
                  this.effect.advance();
               }
            } else {
               // A live unit in any other state keeps its effect on animation 1 and advances it,
               // but leaves effectVisible false.
               this.effect.setAnimation((short)1);
               if(14 == this.params[1]) {
                  this.effect.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
               } else {
                  this.effect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].getCellHeight(0) / 2);
               }

               this.effect.advance();
            }
         } else if(8 == this.params[1]) {
            this.effectVisible = true;
            // A destroyed type 8 centres its effect on half of the current frame height. The other
            // types use half the height of cell 0.
            this.effect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) / 2);
            this.effect.advance();
         } else {
            this.effectVisible = true;
            this.effect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].getCellHeight(0) / 2);
            this.effect.advance();
         }
      }

      // Raises the alert the first time the player's bomb sight box overlaps a live ground unit in
      // play modes 0 or 5. This check is skipped on stage 9, at high altitude (highAltitude) and
      // while AI control is active.
      if(Game.stage != 9 && !Game.alertRaised && this.isGroundUnit() && this.params[0] != 34 && this.parent == null && 13 != this.params[1] && (Game.gameMode == 0 || Game.gameMode == 5) && !PlayerEntity.highAltitude && !PlayerEntity.isAi && boxesOverlap(player.getBombSightBox(), 1, this.buildBoxes(), this.getBoxCount())) {
         Game.alertRaised = true;
      }

      // This labelled block handles live states by returning from inside the switch. Only states 1,
      // 2 and 33 break out, 1 and 2 into the destroyed handling below and 33 past it.
      dyingUpdate: {
         switch(this.params[0]) {
         case 1:
            break;
         case 2:
            // Type 18 dies in state 2. Once the animation finishes it frees its Game.platforms
            // slot, then falls into the shared destroyed handling below.
            if(this.isFinished()) {
               // The destroyed unit clears its own slot in Game.platforms, searching slots 9 down
               // to 0.
               for(int slot = 9; slot >= 0; --slot) {
                  if(this == Game.platforms[slot]) {
                     Game.platforms[slot] = null;
                     break;
                  }
               }
            }
            break;
         case 12:
            if(this.params[1] == 6 && this.params[8] != 0) {
               // A firing type 6 unit rises 1 px per tick.
               this.posY -= 1024;
            }

            if(this.isFinished()) {
               this.setUnitState(0);
               return;
            }

            // Missiles launch on the frame at the middle of the animation, found as layer size /
            // 2. An 8-frame layer fires on frame 4.
            if(this.params[1] == 6 && this.params[8] != 0 && Game.sprites[this.spriteId].getLayerSize(this.animIndex) / 2 == this.frameIndex) {
               this.fireMissiles();
               return;
            }
            return;
         case 27:
            // The effect ends the state. The unit then holds animation 17 with no effect, and the
            // null effect stops the effect branch above from running again.
            if(this.effect != null && this.effect.isDone()) {
               this.setAnimation(17);
               this.effect = null;
               this.effectVisible = false;
               return;
            }
            return;
         case 33:
            break dyingUpdate;
         case 34:
            switch(this.params[1]) {
            case 8:
            case 19:
               if(this.isFinished()) {
                  // Wrecks of types 8 and 19 are removed when their state 34 animation finishes.
                  this.removable = true;
               }
               break;
            case 25:
               // Types 25 and 29 replace a finished one-shot effect with a follow-on animation, 11
               // and 10 respectively.
               if(this.effect.isDone()) {
                  this.effect.setAnimation((short)11);
               }
               break;
            case 29:
               bossDestroyed = true;
               if(this.effect.isDone()) {
                  this.effect.setAnimation((short)10);
               }

               // 20 * 16384 is 320 px. Once the wreck of type 29 is more than 320 px below the
               // camera top, it requests the end of the level, unless Game.flyingOut is set or
               // Game.endCountdown is still positive.
               if(this.posY > Game.cameraY + 20 * 16384 && !Game.flyingOut && Game.endCountdown <= 0) {
                  Game.endRequested = true;
               }
               break;
            default:
               break;
            }

            if(this.wreckEffect != null) {
               this.wreckEffect.advance();
               return;
            }
            return;
         default:
            // This is the missile-firing gate. The listed types never fire from here, and type 25
            // is excluded only while PlayerEntity.isAi. Firing happens only in game modes 0, 5 and
            // 6.
            if(this.params[1] != 4 && this.params[1] != 12 && this.params[1] != 13 && this.params[1] != 28 && (this.params[1] != 25 || !PlayerEntity.isAi) && this.params[1] != 5 && this.params[1] != 8 && this.params[1] != 29 && this.params[1] != 19 && this.params[1] != 21 && this.params[1] != 22 && this.params[1] != 16 && (Game.gameMode == 0 || 5 == Game.gameMode || 6 == Game.gameMode)) {
               // params[6] is the fire countdown, and fireMissiles resets it to 60. If
               // fireMissiles returns early it leaves params[6] alone, so the count keeps falling
               // and the unit tries again on every tick.
               --this.params[6];
               // A unit fires only inside the level bounds, while fewer than 4 enemies are active,
               // and when the player is less than 320 px below it.
               if(this.params[6] <= 0 && this.posX > Game.boundLeft && this.posX < Game.boundRight && Game.activeEnemyCount < 4 && player.posY - this.posY >> 10 < 320) {
                  if(this.params[1] == 6 && this.params[8] != 0) {
                     // A type 6 unit with params[8] set waits until it sits at least a third of
                     // its frame height below the camera top. It then enters the firing state 12
                     // instead of firing at once.
                     if(Game.cameraY + (Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) << 10) / 3 <= this.posY) {
                        this.setUnitState(12);
                     }
                  } else {
                     this.fireMissiles();
                  }
               }
            }

            switch(this.params[1]) {
            case 0:
               // Type 0 flies straight at heading params[8] with speed params[5]. The /1000
               // removes the scale of sin and cos.
               this.posY += Game.sin(this.params[8]) * this.params[5] / 1000;
               this.posX += Game.cos(this.params[8]) * this.params[5] / 1000;
               return;
            case 1:
            case 18:
               // Types 1 and 18 sink by params[5] each tick, and advanceAlongPath steers them
               // sideways toward the current path x.
               this.posY += this.params[5];
               this.advanceAlongPath();
               this.checkReturn();
               return;
            case 2:
               this.posY += this.params[5];
               if(this.posY > Game.cameraY && this.posY < Game.cameraY + Game.viewHeight) {
                  this.dodgeThreats();
               } else if(this.posY > Game.cameraY + Game.viewHeight) {
                  // Type 2 enters state 9 once it is below the view. setUnitState has no animation
                  // for state 9, so only params[0] changes.
                  this.setUnitState(9);
               }
               this.checkReturn();
               return;
            case 4: {
               // Places children[0] on the last hit box tagged 1. If no box has that tag, the
               // child goes to (0, 0).
               int[][] boxes = this.buildBoxes();
               int anchorX = 0;
               int anchorY = 0;
               for(int k = 0; k < this.boxCount; ++k) {
                  if(boxes[k][4] == 1) {
                     anchorX = boxes[k][0];
                     anchorY = boxes[k][1];
                  }
               }
               this.children[0].posX = anchorX;
               this.children[0].posY = anchorY;
               this.children[0].update();
               return;
            }
            case 5: {
               // A params[4] of 2 stops path following. The same value disables markers, trails
               // and waypoints in the other branches of this method.
               if(2 != this.params[4]) {
                  this.followPath();
               }
               int[][] boxes = this.buildBoxes();
               int anchorX = 0;
               int anchorY = 0;
               for(int k = 0; k < this.boxCount; ++k) {
                  if(boxes[k][4] == 1) {
                     anchorX = boxes[k][0];
                     anchorY = boxes[k][1];
                  }
               }
               this.children[0].posX = anchorX;
               this.children[0].posY = anchorY;
               this.children[0].update();
               return;
            }
            case 6:
               this.clampPosition();
               this.dodgeThreats();
               this.checkReturn();
               return;
            case 8:
            case 29: {
               if(2 != this.params[4]) {
                  if(29 == this.params[1]) {
                     // The first type 29 unit to reach the screen band switches the music once.
                     // Game.bossIntro stops it from happening again.
                     if(this.isInScreenBand() && !Game.bossIntro) {
                        Game.stopActiveMusic();
                        Game.playTrack(32768, -1);
                        Game.bossIntro = true;
                     }

                     this.marker.setAnimation(this.animIndex);
                     // Type 29 is pinned to the level's horizontal centre. 10 * 4096 is 40 px, the
                     // height it climbs to.
                     this.posX = Game.boundsRight / 2;
                     // 10 * 4096 is 40 px below the camera top. Past that point the unit climbs 1
                     // px per tick and sets the shared bossArrived flag.
                     if(this.posY > Game.cameraY + 10 * 4096) {
                        bossArrived = true;
                        this.posY -= 1024;
                     }
                  } else {
                     this.moveToWaypoint();
                  }

                  this.marker.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
                  this.marker.advance();
               }

               int[][] boxes = this.buildBoxes();
               int boxCount = this.getBoxCount();
               // Child k is placed on hit box boxCount - 1 - k, counting from the end of the box
               // list. A child of type 21 is handed to Game.addEntity and detached, so from then
               // on it is updated on its own rather than from here.
               for(int k = 0; k < this.children.length; ++k) {
                  if(this.children[k] != null) {
                     if(this.children[k].params[1] == 21) {
                        Game.addEntity(this.children[k]);
                        this.children[k] = null;
                     } else {
                        this.children[k].posX = boxes[boxCount - 1 - k][0];
                        this.children[k].posY = boxes[boxCount - 1 - k][1];
                        this.children[k].update();
                     }
                  }
               }
               return;
            }
            case 9:
               if(this.isInScreenBand() && !Game.bossIntro) {
                  Game.stopActiveMusic();
                  Game.playTrack(32768, -1);
                  Game.bossIntro = true;
               }

               this.clampPosition();
               this.dodgeThreats();
               this.checkReturn();
               if(this.children != null) {
                  for(int k = 0; k < this.children.length; ++k) {
                     if(this.children[k] != null) {
                        int part = k;
                        // Child k is anchored to sub-cell k of the current frame. The mirror bits
                        // are the unit's flags XORed with the frame's own mirror flag, so attached
                        // parts follow a flipped frame.
                        short tile = Game.sprites[this.spriteId].frameCells[this.animIndex][this.frameIndex];
                        int mirror = this.flags ^ Game.sprites[this.spriteId].frameMirrors[this.animIndex][this.frameIndex];
                        short subTile = Game.sprites[this.spriteId].tileIndices[tile][part];
                        int anchorX = Game.sprites[this.spriteId].getAnchorX(subTile, tile, part, mirror);
                        int anchorY = Game.sprites[this.spriteId].getAnchorY(subTile, tile, part, 0, mirror);
                        this.children[k].posX = this.posX + (anchorX << 10);
                        this.children[k].posY = this.posY + (anchorY << 10);
                        this.children[k].update();
                     }
                  }
                  return;
               }
               return;
            case 12: {
               this.updatePatrol();
               int[][] boxes = this.buildBoxes();
               int boxCount = this.getBoxCount();
               int anchorX = 0;
               int anchorY = 0;
               // The loop runs downward, so the box kept is the lowest-indexed one tagged 1.
               // drawUnit uses the same rule for this marker.
               for(int k = boxCount - 1; k >= 0; --k) {
                  if(1 == boxes[k][4]) {
                     anchorX = boxes[k][0];
                     anchorY = boxes[k][1];
                  }
               }
               this.marker.setPosition(anchorX - Game.cameraX >> 10, anchorY - Game.cameraY >> 10);
               this.marker.advance();
               return;
            }
            case 13:
               this.updateLaserBoss();
               return;
            case 14:
               this.steerThroughWaypoints();
               return;
            case 15:
               this.updateDive();
               return;
            case 16:
            case 17:
               // Types 16 and 17 re-aim only while inside the view vertically. They do not re-aim
               // in mode 4, or while the AI is about to switch to mode 4.
               if(this.posY > Game.cameraY && this.posY < Game.cameraY + Game.viewHeight && 4 != Game.gameMode && (!PlayerEntity.isAi || 4 != PlayerEntity.nextGameMode)) {
                  this.updateFacing();
               }

               // Only type 16 fires bullets. tickCooldown spaces its shots into bursts.
               if(this.params[1] == 16 && this.tickCooldown() && 1 != Game.gameMode && 4 != Game.gameMode && (!PlayerEntity.isAi || 4 != PlayerEntity.nextGameMode)) {
                  this.fireBullet();
                  return;
               }
               return;
            case 19:
               if(2 != this.params[4]) {
                  // A negative first path y marks the scripted variant. It holds position until
                  // bossArrived, then follows the path until bossDestroyed stops it.
                  if(this.pathY != null && this.pathY[0] < 0) {
                     if(!bossArrived) {
                        this.seedTrails();
                     } else if(!bossDestroyed) {
                        this.followPath();
                        this.shiftTrail();
                     }

                     int[][] boxes = this.buildBoxes();
                     int boxCount = this.getBoxCount();
                     // The first child rides the third-last hit box. Once bossDestroyed is set it
                     // stops updating and stays where it is.
                     this.children[0].posX = boxes[boxCount - 3][0];
                     this.children[0].posY = boxes[boxCount - 3][1];
                     if(!bossDestroyed) {
                        this.children[0].update();
                     }
                     return;
                  }

                  this.followPath();
                  this.shiftTrail();
                  int[][] boxes = this.buildBoxes();
                  int boxCount = this.getBoxCount();
                  this.children[0].posX = boxes[boxCount - 3][0];
                  this.children[0].posY = boxes[boxCount - 3][1];
                  this.children[0].update();
                  return;
               }
               return;
            case 20:
               this.updateLoopCrossing();
               return;
            case 21:
               this.updateAnchoredMarker();
               return;
            case 22:
            case 24:
               // State 35 is the retreat that facePlayer sets. The unit leaves sideways at twice
               // its speed toward the nearer edge, and is removed 32 px outside the level.
               if(35 == this.params[0]) {
                  if(this.posX < Game.boundsRight / 2) {
                     this.posX -= this.params[5] << 1;
                  } else {
                     this.posX += this.params[5] << 1;
                  }

                  if(this.posX < -32768 || this.posX > Game.boundsRight + 32768) {
                     this.removable = true;
                  }
               } else {
                  this.clampPosition();
                  this.dodgeThreats();
                  this.checkReturn();
               }

               this.facePlayer();
               // params[9] cycles for types 22 and 24. From 0 it counts down to -10; in state 0 it
               // then jumps to 10 and stays there until takeHit knocks it to 9. From 9 it counts
               // down through 0 to -10 again. dodgeThreats looks for bullets only while the value
               // is 0 or less.
               if(this.params[9] <= 0) {
                  if(this.params[9] > -10) {
                     --this.params[9];
                  }

                  if(this.params[0] == 0 && this.params[9] <= -10) {
                     this.params[9] = 10;
                  }
               } else if(this.params[9] < 10) {
                  --this.params[9];
               }

               if(22 == this.params[1]) {
                  // A type 22 unit carries its turret at its own position and fires through the
                  // turret's cooldown.
                  this.children[0].posX = this.posX;
                  this.children[0].posY = this.posY;
                  if(((Unit)this.children[0]).tickCooldown() && 1 != Game.gameMode && 4 != Game.gameMode && (!PlayerEntity.isAi || 4 != PlayerEntity.nextGameMode)) {
                     ((Unit)this.children[0]).fireBullet();
                     return;
                  }
               }
               return;
            case 23:
               this.updateDive();
               return;
            case 25:
               // Type 25 switches the music once, in mode 6 on screen 90. Game.beamThemeStarted
               // stops it from repeating.
               if(6 == Game.gameMode && 90 == Game.screenId && !Game.beamThemeStarted) {
                  Game.stopActiveMusic();
                  Game.playTrack(32775, -1);
                  Game.beamThemeStarted = true;
               }

               this.updateOrbitBoss();
               return;
            case 26:
            case 27:
               this.updateDodger();
               return;
            case 28:
               // The music changes once the unit's lower edge, less 48 px, has passed the camera
               // top.
               if(this.posY + (Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) - 3 * 16 << 10) > Game.cameraY && !Game.bossIntro) {
                  Game.stopActiveMusic();
                  Game.playTrack(32768, -1);
                  Game.bossIntro = true;
               }

               this.updateBeamBoss();
               return;
            default:
               return;
            }
         }

         // only the destroyed states 1 and 2 get here
         switch(this.params[1]) {
         case 9:
         case 28:
            // The wreck shakes 1 px left and right on alternate ticks. From frame 8 it also slides
            // at 22 degrees, about 3 px per tick.
            if(Game.tickCount % 2 == 0) {
               this.posX -= 1024;
            } else {
               this.posX += 1024;
            }

            if(this.frameIndex >= 8) {
               this.posX += Game.cos(22) * 3072 / 1000;
               this.posY += Game.sin(22) * 3072 / 1000;
            }

            // Leaving 48 px past the right bound, or 320 px below the camera top, ends the level.
            // Game.exitDelay is set to 45.
            if(this.posX > Game.boundRight + 3 * 16384 || this.posY > Game.cameraY + 20 * 16384) {
               Game.exitDelay = 45;
               Game.stopActiveMusic();
               Game.endRequested = true;
               this.removable = true;
            }

            // When the one-shot explosion ends it is replaced by a follow-on animation: 8 for type
            // 28 and 9 for type 9.
            if(this.effect.isDone()) {
               if(28 == this.params[1]) {
                  this.effect.setAnimation((short)8);
               } else if(9 == this.params[1]) {
                  this.effect.setAnimation((short)9);
               }
            }

            this.effect.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
            break;
         default:
            if(8 == this.params[1]) {
               this.marker.advance();
            }

            if(this.wreckEffect != null && this.wreckEffect.isDone()) {
               // The one-shot intro of the wreck gives way to its odd-numbered loop animation.
               this.wreckEffect.setAnimation((short)(1 + 2 * Game.bulletFrame));
               this.wreckEffect.reset();
            }

            if(this.wreckEffect != null) {
               this.wreckEffect.advance();
            }

            // The score popup shows params[3] once the death animation or the explosion ends. No
            // popup appears while jammingActive is set, and type 25 also waits for Game.hintTimer
            // to reach 0.
            if((this.isFinished() || this.effect.isDone()) && !jammingActive && (25 != this.params[1] || Game.hintTimer == 0)) {
               short[] text = Game.encodeText("+" + this.params[3]);
               // The popup sits two thirds of the cell height below the unit. A 30 px cell puts it
               // 20 px (20480 units) down.
               int offset = (Game.sprites[this.spriteId].getCellHeight(this.frameIndex) << 1) / 3 << 10;
               Game.addPopup(text, this.posX >> 10, this.posY + offset >> 10);
            }

            if(this.isFinished()) {
               if(25 != this.params[1]) {
                  // The state becomes 33 and the break leads into the shared tail below. Type 25
                  // instead goes to state 34 and requests the end of the level.
                  this.setUnitState(33);
                  break;
               }

               this.setUnitState(34);
               Game.endRequested = true;
            }
            break;
         }
      }

      // Reached by states 1, 2 and 33. Types 9 and 28 handled their whole death above.
      switch(this.params[1]) {
      case 9:
      case 28:
         return;
      default:
         if(this.wreckEffect != null) {
            this.wreckEffect.advance();
         }

         // When the explosion effect ends, a unit with no wreckEffect is removed. Types 19 and 8, or
         // a unit with a wreckEffect, move to state 34 instead. Destroying type 9, 28 or 29 also
         // completes the level.
         if(this.effect.isDone() && 25 != this.params[1]) {
            if(this.wreckEffect == null && 19 != this.params[1] && 8 != this.params[1]) {
               this.removable = true;
            } else {
               this.setUnitState(34);
            }

            if(this.params[1] != 9 && this.params[1] != 25 && 28 != this.params[1] && 29 != this.params[1]) {
               break;
            }

            Game.endRequested = true;
            return;
         }
         break;
      }
   }

   private void updateBeamBoss() {
      // Type 28 runs only while alive. pathX[0] is its goal x, pathY[0] its goal y relative to the
      // camera, and params[6] its hold timer.
      if(1 != this.params[0] && 33 != this.params[0]) {
         int targetHeight = Game.sprites[player.spriteId].getFrameHeight(player.animIndex, player.frameIndex);
         TileMap map = this.marker.map;
         // The beam head's tile is read before marker.advance below, so the emitter offsets come
         // from the frame shown before this tick's advance.
         short tile = map.frameCells[this.marker.currentAnim][this.marker.step];
         short beamX = 0;
         short beamY = 0;
         if(0 == this.params[6]) {
            if(0 == this.params[0] && this.posX == this.pathX[0]) {
               // On its goal x in state 0, the unit settles on camera y + pathY[0]. It moves down
               // 1 px per tick or up 2 px per tick. Coming from above it then holds for 8 to 32
               // ticks, and from below for 45 to 100 ticks.
               if(this.posY < Game.cameraY + this.pathY[0]) {
                  this.posY += 1024;
                  if(this.posY >= Game.cameraY + this.pathY[0]) {
                     this.posY = Game.cameraY + this.pathY[0];
                     this.params[6] = 8 + (Game.random.nextInt() & Integer.MAX_VALUE) % 25;
                  }
               } else if(this.posY > Game.cameraY + this.pathY[0]) {
                  this.posY -= 2048;
                  if(this.posY <= Game.cameraY + this.pathY[0]) {
                     this.posY = Game.cameraY + this.pathY[0];
                     this.params[6] = 45 + (Game.random.nextInt() & Integer.MAX_VALUE) % 56;
                  }
               }
            } else {
               // Away from the goal x it keeps drifting up 1 px per tick, while turn() banks it
               // toward the goal and the clamps stop it from overshooting.
               this.posY -= 1024;
               if(this.posX > this.pathX[0]) {
                  this.turn(-1);
                  this.checkReturn();
                  if(this.posX < this.pathX[0]) {
                     this.posX = this.pathX[0];
                  }
               } else if(this.posX < this.pathX[0]) {
                  this.turn(1);
                  this.checkReturn();
                  if(this.posX > this.pathX[0]) {
                     this.posX = this.pathX[0];
                  }
               } else {
                  this.turn(0);
                  this.checkReturn();
                  this.posX = this.pathX[0];
               }

               if(this.posX == this.pathX[0] && 0 == this.params[0]) {
                  // At the centre x the hold is 45 to 100 ticks; anywhere else it is 8 to 32
                  // ticks.
                  if(Game.boundsRight / 2 == this.pathX[0]) {
                     this.params[6] = 45 + (Game.random.nextInt() & Integer.MAX_VALUE) % 56;
                  } else {
                     this.params[6] = 8 + (Game.random.nextInt() & Integer.MAX_VALUE) % 25;
                  }
               }
            }
         } else {
            this.posY -= 1024;
            --this.params[6];
            // When the hold ends, a new goal is chosen in this order. First return to the centre
            // x. If the unit is still lower than 64 px above the camera top, set pathY[0] to -64
            // px. Otherwise there is a 4 in 5 chance to move to a side 64 to 96 px inside a bound,
            // picking the side by coin flip, and a 1 in 5 chance of a new pathY[0] between 32 and
            // 64 px.
            if(0 == this.params[6]) {
               if(Game.boundsRight / 2 != this.pathX[0]) {
                  this.pathX[0] = Game.boundsRight / 2;
               } else if(this.posY > Game.cameraY - 65536) {
                  this.pathY[0] = -65536;
               } else if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 5 > 0) {
                  if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 2 > 0) {
                     this.pathX[0] = Game.boundLeft + (64 + (Game.random.nextInt() & Integer.MAX_VALUE) % 33 << 10);
                  } else {
                     this.pathX[0] = Game.boundRight - (64 + (Game.random.nextInt() & Integer.MAX_VALUE) % 33 << 10);
                  }
               } else {
                  this.pathY[0] = 32768 + (Game.random.nextInt() & Integer.MAX_VALUE) % 32769;
               }
            }
         }

         this.marker.advance();
         this.marker.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);

         // locate the beam emitter point of the current frame
         for(int k = 0; k < map.cellBoxCounts[tile]; ++k) {
            if(3 == map.boxTags[tile][k]) {
               beamX = map.boxOffsetX[tile][k];
               beamY = map.boxOffsetY[tile][k];
            }
         }

         // Phase 0 aims at the first ally in a usable state, otherwise at the player. beamSweepTicks
         // restarts at 50 whenever the player is not directly below.
         if(0 == this.marker.currentAnim) {
            // A flanker can be chosen only if it is not in state 11, 8, 1, 9 or 10. After that the
            // chosen target is checked only against 11, 8 and 1.
            if(leftFlanker != null && 11 != leftFlanker.params[0] && 8 != leftFlanker.params[0] && 1 != leftFlanker.params[0] && 9 != leftFlanker.params[0] && 10 != leftFlanker.params[0]) {
               this.target = leftFlanker;
            } else if(rightFlanker != null && 11 != rightFlanker.params[0] && 8 != rightFlanker.params[0] && 1 != rightFlanker.params[0] && 9 != rightFlanker.params[0] && 10 != rightFlanker.params[0]) {
               this.target = rightFlanker;
            }

            if(this.target != null) {
               if(11 != this.target.params[0] && 8 != this.target.params[0] && 1 != this.target.params[0]) {
                  this.aimAt(this.target, beamX, beamY, targetHeight);
               } else {
                  this.target = null;
               }
            } else {
               int[] ownBounds = this.computeBounds();
               int[] playerBounds;
               // The player counts as below when its top edge is under this unit's bottom edge and
               // the two overlap horizontally. Each tick that holds runs down the sweep; any other
               // tick restarts it at 50.
               if((playerBounds = player.computeBounds())[1] > ownBounds[3] && playerBounds[0] < ownBounds[2] && playerBounds[2] > ownBounds[0]) {
                  if(beamSweepTicks > 0) {
                     --beamSweepTicks;
                  }
               } else {
                  beamSweepTicks = 50;
               }

               if(beamSweepTicks > 0) {
                  // The sweep turns the beam angle by 2 * params[14] and changes its length by 2 *
                  // params[8] each tick. Each has a 5 in 101 chance per tick to reverse or to pick
                  // a new rate from -1 to 1.
                  int angle = (this.params[10] + (this.params[14] << 1) + 360) % 360;
                  int length = this.params[9] + (this.params[8] << 1);
                  if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 101 < 5) {
                     this.params[14] = -this.params[14];
                  }

                  if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 101 < 5) {
                     this.params[8] = -1 + (Game.random.nextInt() & Integer.MAX_VALUE) % 3;
                  }

                  int endX = (this.posX - Game.cameraX >> 10) + beamX + length * Game.cos(angle) / 1000;
                  int endY = (this.posY - Game.cameraY >> 10) + beamY + length * Game.sin(angle) / 1000;
                  // If the tip leaves the 240 by 320 px screen, the beam starts to shorten.
                  if(endX < 0 || endX > 240 || endY < 0 || endY > 320) {
                     this.params[8] = -1;
                  }

                  // The angle is held between 45 and 135 degrees. At 140 degrees params[14]
                  // becomes -1, so the next angle is 138.
                  if(angle > 135 || angle < 45) {
                     if(angle <= 270 && angle >= 45) {
                        this.params[14] = -1;
                     } else {
                        this.params[14] = 1;
                     }
                  }

                  // Below 96 px the beam is forced to grow again.
                  if(length < 96) {
                     this.params[8] = 1;
                  }

                  this.params[10] = angle;
                  this.params[9] = length;
                  int[] hitBounds = player.computeBounds();
                  int worldX = Game.cameraX + (endX << 10);
                  int worldY = Game.cameraY + (endY << 10);
                  // 11468 units is about 11.2 px. A tip that close to the player's bounds switches
                  // the beam head to the lock phase (animation 1).
                  if(worldX - 11468 <= hitBounds[2] && worldX + 11468 >= hitBounds[0] && worldY - 11468 <= hitBounds[3] && worldY + 11468 >= hitBounds[1]) {
                     this.marker.setAnimation((short)1);
                  }
               } else {
                  this.aimAt(player, beamX, beamY, targetHeight);
               }
            }
         } else if(1 == this.marker.currentAnim) {
            if(this.target != null) {
               if(11 != this.target.params[0] && 8 != this.target.params[0] && 1 != this.target.params[0]) {
                  // While locked, the beam follows its target exactly, with no step limit.
                  this.params[10] = Game.atan2Deg(-(this.posX >> 10) - beamX + (this.target.posX >> 10), -(this.posY >> 10) - beamY + (this.target.posY >> 10) + targetHeight / 2);
                  this.params[9] = (int)Math.sqrt(((this.posX >> 10) + beamX - (this.target.posX >> 10)) * ((this.posX >> 10) + beamX - (this.target.posX >> 10)) + ((this.posY >> 10) + beamY - (this.target.posY >> 10) - targetHeight / 2) * ((this.posY >> 10) + beamY - (this.target.posY >> 10) - targetHeight / 2));
                  if(this.marker.isDone()) {
                     // The end of the lock animation starts the firing phase, and the target takes
                     // params[2] + 1 through applyHit.
                     this.marker.setAnimation((short)2);
                     ((PlayerEntity)this.target).applyHit(this.params[2] + 1);
                  }
               } else {
                  this.target = null;
                  this.marker.setAnimation((short)0);
               }
            } else {
               if(this.marker.isDone()) {
                  this.marker.setAnimation((short)2);
                  // With no ally target the player takes 25 damage, and the sweep timer restarts
                  // at 50.
                  PlayerEntity.takeDamage(25);
                  beamSweepTicks = 50;
               }

               this.params[10] = Game.atan2Deg((player.posX - this.posX >> 10) - beamX, (player.posY - this.posY >> 10) - beamY + targetHeight / 2);
               this.params[9] = (int)Math.sqrt(((player.posX - this.posX >> 10) - beamX) * ((player.posX - this.posX >> 10) - beamX) + ((player.posY - this.posY >> 10) - beamY + targetHeight / 2) * ((player.posY - this.posY >> 10) - beamY + targetHeight / 2));
            }
         } else if(2 == this.marker.currentAnim) {
            if(this.marker.isDone()) {
               // After firing, the beam head returns to phase 0 with the beam reset to 90 degrees
               // and 96 px, and any target is cleared.
               this.marker.setAnimation((short)0);
               this.params[10] = 90;
               this.params[9] = 96;
               this.target = null;
            } else if(this.target == null) {
               this.params[10] = Game.atan2Deg((player.posX - this.posX >> 10) - beamX, (player.posY - this.posY >> 10) - beamY + targetHeight / 2);
               this.params[9] = (int)Math.sqrt(((player.posX - this.posX >> 10) - beamX) * ((player.posX - this.posX >> 10) - beamX) + ((player.posY - this.posY >> 10) - beamY + targetHeight / 2) * ((player.posY - this.posY >> 10) - beamY + targetHeight / 2));
            }
         }

         int[] bounds = this.computeBounds();
         // Grows the unit's bounds by 48 px on every side for the catch test below.
         bounds[0] -= 49152;
         bounds[1] -= 49152;
         bounds[2] += 49152;
         bounds[3] += 49152;
         // reachY is the unit's lower edge plus 16 px. It splits the objects aimed at this unit
         // into those above it and those below.
         int reachY = this.posY + (Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) + 16 << 10);

         for(int k = 0; k < Game.missileCount; ++k) {
            Sprite2 other;
            if((other = Game.missiles[k]) != null && this == other.target) {
               // Objects in Game.missiles aimed at this unit are handled by params[6]. Objects not
               // in state 0 that have no choice yet get choice 2 when above reachY, and otherwise
               // a 50 in 101 chance of 2, else 1. paintBeam draws a line to each object in state 0
               // with choice 2.
               if(0 == other.params[0]) {
                  // A sprite that is inside the grown bounds, in phase 2, and has params[3] above
                  // 3 is turned into an explosion: sprite 40, animation 1.
                  if(3 < other.params[3] && 2 == other.params[6] && bounds[3] > other.posY && bounds[1] < other.posY && bounds[2] > other.posX && bounds[0] < other.posX) {
                     other.params[0] = 1;
                     other.spriteId = 40;
                     other.setAnimation(1);
                     other.frameIndex = 0;
                     other.frameIndex = 0;
                     other.frameTick = 0;
                     other.frameHeld = false;
                     other.resetAnimTime();
                     other.target = null;
                  }
               } else if(0 == other.params[6]) {
                  if(reachY > other.posY) {
                     other.params[6] = 2;
                  } else if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 101 < 50) {
                     other.params[6] = 2;
                  } else {
                     other.params[6] = 1;
                  }
               }
            }
         }
      }
   }

   /**
    * Steps the beam toward goal by at most 2 degrees and 2 px per tick, then snaps once within
    * ±2. The offset (beamX, beamY) is the emitter point, and targetHeight / 2 aims at the
    * target's mid-height. A tip near the target moves the marker to the lock phase.
    */
   private void aimAt(Sprite2 goal, int beamX, int beamY, int targetHeight) {
      // The beam angle is measured from the emitter (beamX, beamY) to the goal's mid-height, with
      // all values in pixels.
      int angle = Game.atan2Deg(-(this.posX >> 10) - beamX + (goal.posX >> 10), -(this.posY >> 10) - beamY + (goal.posY >> 10) + targetHeight / 2);
      if(this.params[10] < angle - 2) {
         this.params[10] += 2;
      } else if(this.params[10] > angle + 2) {
         this.params[10] -= 2;
      } else {
         this.params[10] = angle;
      }

      // The length to the goal is the straight-line distance, and it also steps by 2 px per tick.
      int length = (int)Math.sqrt(((this.posX >> 10) + beamX - (goal.posX >> 10)) * ((this.posX >> 10) + beamX - (goal.posX >> 10)) + ((this.posY >> 10) + beamY - (goal.posY >> 10) - targetHeight / 2) * ((this.posY >> 10) + beamY - (goal.posY >> 10) - targetHeight / 2));
      if(this.params[9] < length - 2) {
         this.params[9] += 2;
      } else if(this.params[9] > length + 2) {
         this.params[9] -= 2;
      } else {
         this.params[9] = length;
      }

      // The tip is computed from the stepped angle and length in screen pixels, then turned back
      // into world units for the bounds test.
      int endX = (this.posX - Game.cameraX >> 10) + beamX + this.params[9] * Game.cos(this.params[10]) / 1000;
      int endY = (this.posY - Game.cameraY >> 10) + beamY + this.params[9] * Game.sin(this.params[10]) / 1000;
      int[] goalBounds = goal.computeBounds();
      int worldX = Game.cameraX + (endX << 10);
      int worldY = Game.cameraY + (endY << 10);
      if(worldX - 11468 <= goalBounds[2] && worldX + 11468 >= goalBounds[0] && worldY - 11468 <= goalBounds[3] && worldY + 11468 >= goalBounds[1]) {
         this.marker.setAnimation((short)1);
      }
   }

   private void updateDodger() {
      Sprite2 nearest = null;
      int nearestDistance = 0;
      // params[5] is the dodge timer for types 26 and 27. While it runs, the unit jumps about 5.3
      // px per tick (32 px / 6) across its heading, params[8] + 90. It moves outward while the
      // count is 3 or more and back below that. At 0 it moves to (params[10], params[9]) and sets
      // params[5] to -1.
      if(this.params[5] > 0) {
         --this.params[5];
         if(0 == this.params[5]) {
            this.posX = this.params[10];
            this.posY = this.params[9];
            this.params[5] = -1;
         }

         if(this.params[5] >= 3) {
            this.posY += 32768 * Game.sin(this.params[8] + 90) / 1000 / 6;
            this.posX += 32768 * Game.cos(this.params[8] + 90) / 1000 / 6;
            return;
         }

         this.posY -= 32768 * Game.sin(this.params[8] + 90) / 1000 / 6;
         this.posX -= 32768 * Game.cos(this.params[8] + 90) / 1000 / 6;
         return;
      }

      // Only a params[5] of exactly 0 scans for objects aimed at this unit. The nearest is chosen
      // by the sum of x and y distances.
      if(0 == this.params[5]) {
         for(int k = 0; k < Game.missileCount; ++k) {
            Sprite2 other;
            if((other = Game.missiles[k]) != null && 1 != other.params[0] && this == other.target) {
               int distance = (other.posX - this.posX > 0?other.posX - this.posX:-(other.posX - this.posX)) + (other.posY - this.posY > 0?other.posY - this.posY:-(other.posY - this.posY));
               if(nearest == null || nearestDistance > distance) {
                  nearestDistance = distance;
                  nearest = other;
               }
            }
         }
      }

      if(nearest != null) {
         // An object closer than 64 px starts a 6-tick dodge and clears the object's target field.
         if(nearestDistance < 64 * 1024) {
            this.params[5] = 6;
            int angle = Game.atan2Deg(nearest.posX - this.posX >> 10, nearest.posY - this.posY >> 10);
            this.params[8] = angle;
            // Frames are 22.5 degrees apart (10 / 225), plus one. An angle of 90 degrees gives
            // animation 5.
            this.setAnimation(angle * 10 / 225 + 1);
            this.posY += 32768 * Game.cos(angle) / 1000 / 6;
            this.posX += 32768 * Game.sin(angle) / 1000 / 6;
            nearest.target = null;
            return;
         }

         int angle;
         int frame = (angle = Game.atan2Deg(nearest.posX - this.posX >> 10, nearest.posY - this.posY >> 10)) * 10 / 225;
         this.params[8] = angle;
         this.setAnimation(frame + 1);
         return;
      }

      int angle = Game.atan2Deg(player.posX - this.posX >> 10, player.posY - this.posY >> 10);
      // The player angle is unwrapped to the same side of 0/360 as the heading. Then the heading
      // turns at most 10 degrees per tick. From 350 toward 20, the angle becomes 380 and the
      // heading steps to 0.
      if(this.params[8] < 90 && angle > 270) {
         angle -= 360;
      } else if(this.params[8] > 270 && angle < 90) {
         angle += 360;
      }

      int heading;
      if((this.params[8] - angle > 0?this.params[8] - angle:-(this.params[8] - angle)) > 10) {
         if(this.params[8] > angle) {
            heading = this.params[8] = (this.params[8] - 10 + 360) % 360;
         } else {
            heading = this.params[8] = (this.params[8] + 10 + 360) % 360;
         }
      } else {
         heading = (angle + 360) % 360;
         this.params[8] = heading;
      }

      this.setAnimation(heading * 10 / 225 + 1);
      if(26 == this.params[1]) {
         this.children[0].posX = this.posX;
         this.children[0].posY = this.posY;
         if(((Unit)this.children[0]).tickCooldown() && 1 != Game.gameMode && 4 != Game.gameMode && (!PlayerEntity.isAi || 4 != PlayerEntity.nextGameMode)) {
            ((Unit)this.children[0]).fireBullet();
         }
      }

      // On every 9th tick the unit moves 1 px toward its home y, params[9]. Once there it jitters
      // by -1, 0 or 1 px.
      if(Game.tickCount % 9 == 0) {
         if(this.posY > this.params[9]) {
            this.posY -= 1024;
            return;
         }

         if(this.posY < this.params[9]) {
            this.posY += 1024;
            return;
         }

         this.posY += -1 + (Game.random.nextInt() & Integer.MAX_VALUE) % 3 << 10;
      }
   }

   private void facePlayer() {
      // retreatOrdered puts any live unit into state 35. updateUnit then flies types 22 and 24 off
      // the screen.
      if(retreatOrdered && 1 != this.params[0] && 33 != this.params[0]) {
         this.params[0] = 35;
      }

      // The body frame points at the player in 22.5-degree steps. The marker sits on the anchor of
      // sub-cell 0 of that frame.
      this.setAnimation(Game.atan2Deg(player.posX - this.posX >> 10, player.posY - this.posY >> 10) * 10 / 225);
      short tile = Game.sprites[this.spriteId].frameCells[this.animIndex][this.frameIndex];
      int mirror = this.flags ^ Game.sprites[this.spriteId].frameMirrors[this.animIndex][this.frameIndex];
      short subTile = Game.sprites[this.spriteId].tileIndices[tile][0];
      int anchorX = Game.sprites[this.spriteId].getAnchorX(subTile, tile, 0, mirror);
      int anchorY = Game.sprites[this.spriteId].getAnchorY(subTile, tile, 0, 0, mirror);
      this.marker.setPosition(this.posX + (anchorX << 10) - Game.cameraX >> 10, this.posY + (anchorY << 10) - Game.cameraY >> 10);
      this.marker.advance();
   }

   private void fireMissiles() {
      // While jamming is active, missiles fire only on ticks where bit 16 of Game.blinkPhase is
      // set.
      if(jammingActive && (Game.blinkPhase & 16) == 0) {
         return;
      }
      if(!Game.inPlayArea(this.posX)) {
         return;
      }

      int shotCount = 1;
      int spread = 0;
      // Type 15 fires three missiles 16 px apart, type 25 fires two, and every other type fires
      // one.
      if(this.params[1] == 15) {
         shotCount = 3;
         spread = 16384;
      } else if(25 == this.params[1]) {
         shotCount = 2;
      }

      for(int shot = 0; shot < shotCount; ++shot) {
         this.params[6] = 60;
         int sideOffset = 0;
         if(25 == this.params[1]) {
            // Type 25 places its pair at plus and minus a third of the width of sprite set 18's
            // animation 17.
            sideOffset = (Game.sprites[18].getFrameWidth(17, 0) << 10) / 3;
            if(1 == shot) {
               sideOffset = -sideOffset;
            }
         } else if(shot > 0) {
            // Shot 1 goes to -spread and shot 2 to +spread. For type 15 that is -16 px and +16 px,
            // with shot 0 in the centre.
            sideOffset = (shot + 1) / 2 * spread * (shot % 2 == 1?-1:1);
         }

         int dropY;
         if(25 == this.params[1]) {
            dropY = 0;
         } else {
            // Missiles start two thirds of the current cell height below the unit's origin. Type
            // 25 launches from its origin.
            dropY = (Game.sprites[this.spriteId].cellHeight[this.frameIndex] << 1) / 3 << 10;
         }

         Sprite2 missile;
         (missile = new Sprite2(70, this.posX + sideOffset, this.posY + dropY, 8, 11, 4)).parent = this;
         missile.setAnimation(6);
         missile.attackCooldown = 6;
         missile.params[2] = 4096;
         missile.params[4] = 90;
         missile.trailX = new int[1][];
         missile.trailY = new int[1][];
         missile.trailX[0] = new int[10];
         missile.trailY[0] = new int[10];
         short tile = Game.sprites[8].frameCells[missile.animIndex][missile.frameIndex];
         int mirror = missile.flags ^ Game.sprites[8].frameMirrors[missile.animIndex][missile.frameIndex];
         short subTile = Game.sprites[8].tileIndices[tile][2];
         int anchorX = Game.sprites[8].getAnchorX(subTile, tile, 2, mirror);
         int anchorY = Game.sprites[8].getAnchorY(subTile, tile, 2, 0, mirror);

         // All ten trail points start on the missile's nozzle point, the anchor of sub-cell 2 plus
         // the frame offset, so the trail begins collapsed.
         for(int point = 0; point <= 9; ++point) {
            missile.trailX[0][point] = (missile.posX >> 10) + anchorX + Game.sprites[8].frameDx[missile.animIndex][missile.frameIndex];
            missile.trailY[0][point] = (missile.posY >> 10) + anchorY + Game.sprites[8].frameDy[missile.animIndex][missile.frameIndex];
         }

         // aim at the closest of the player and the two allies
         int closestDistance = (this.posX - player.posX > 0?this.posX - player.posX:-(this.posX - player.posX)) + (this.posY - player.posY > 0?this.posY - player.posY:-(this.posY - player.posY));
         Sprite2 closest = player;
         int flankerDistance;
         if(1 != leftFlanker.params[0] && 11 != leftFlanker.params[0] && 8 != leftFlanker.params[0] && (flankerDistance = (this.posX - leftFlanker.posX > 0?this.posX - leftFlanker.posX:-(this.posX - leftFlanker.posX)) + (this.posY - leftFlanker.posY > 0?this.posY - leftFlanker.posY:-(this.posY - leftFlanker.posY))) < closestDistance) {
            closestDistance = flankerDistance;
            closest = leftFlanker;
         }

         if(1 != rightFlanker.params[0] && 11 != rightFlanker.params[0] && 8 != rightFlanker.params[0] && (this.posX - rightFlanker.posX > 0?this.posX - rightFlanker.posX:-(this.posX - rightFlanker.posX)) + (this.posY - rightFlanker.posY > 0?this.posY - rightFlanker.posY:-(this.posY - rightFlanker.posY)) < closestDistance) {
            closest = rightFlanker;
         }

         missile.target = closest;
         if(closest != null) {
            int[] bounds;
            int angle;
            // The heading is rounded to the nearest 15 degrees. 52 stays at step 3 (45 degrees),
            // while 53 rounds up to step 4 (60 degrees). The step selects the animation, and
            // params[4] keeps the heading in degrees.
            if((angle = Game.atan2Deg(((bounds = closest.computeBounds())[0] + bounds[2]) / 2 - missile.posX >> 10, (bounds[1] + bounds[3]) / 2 - missile.posY >> 10)) % 15 > 7) {
               angle = (angle + 15) % 360;
            }

            int step = angle / 15;
            missile.setAnimation(step);
            missile.params[4] = step * 15;
         }

         Game.addEntity(missile);
         Game.playTrack(8210, 1);
      }
   }

   /**
    * Type 20 crosses the screen in state 23 (rightward) or 24 (leftward). Each path x passed
    * starts a loop in state 25 or 26, whose arc angle comes from frameIndex * 22.5. The unit is removed 48 px beyond the far bound.
    */
   private void updateLoopCrossing() {
      switch(this.params[0]) {
      case 23:
         // Crossing speed is twice params[5]. Each path x passed starts one loop, and pathIndex
         // becomes -1 after the last entry, so no more loops start.
         this.posX += 2 * this.params[5];
         if(this.pathIndex >= 0 && this.posX > this.pathX[this.pathIndex]) {
            this.setUnitState(25);
            ++this.pathIndex;
            if(this.pathIndex >= this.pathX.length) {
               this.pathIndex = -1;
            }
         }

         if(this.posX > Game.boundRight + 3 * 16384) {
            this.removable = true;
            return;
         }
         break;
      case 24:
         this.posX -= 2 * this.params[5];
         if(this.pathIndex >= 0 && this.posX < this.pathX[this.pathIndex]) {
            this.setUnitState(26);
            ++this.pathIndex;
            if(this.pathIndex >= this.pathX.length) {
               this.pathIndex = -1;
            }
         }

         if(this.posX < Game.boundLeft - 3 * 16384) {
            this.removable = true;
            return;
         }
         break;
      case 25:
         if(this.isFinished()) {
            this.setUnitState(24);
         } else {
            // The arc angle follows the animation frame at 22.5 degrees per frame. Frame 4 in
            // state 25 gives 270 degrees, and frame 4 in state 26 gives 270 as well (180 + 90).
            int angle = 360 - this.frameIndex * 225 / 10;
            this.posX += 5 * this.params[5] * Game.cos(angle) / 1000;
            this.posY += 5 * this.params[5] * Game.sin(angle) / 1000;
         }
         break;
      case 26:
         if(this.isFinished()) {
            this.setUnitState(23);
         } else {
            int angle = 180 + this.frameIndex * 225 / 10;
            this.posX += 5 * this.params[5] * Game.cos(angle) / 1000;
            this.posY += 5 * this.params[5] * Game.sin(angle) / 1000;
         }
         break;
      default:
         break;
      }
   }

   private void steerThroughWaypoints() {
      // Type 14 always moves along heading params[8] at speed params[5]. pathIndex -1 means the
      // route is done, and the unit then keeps its last heading.
      this.posX += this.params[5] * Game.cos(this.params[8]) / 1000;
      this.posY += this.params[5] * Game.sin(this.params[8]) / 1000;
      if(this.pathIndex >= 0) {
         if(0 == this.params[9]) {
            // The waypoint bearing is snapped down to a multiple of 15 degrees.
            int goalHeading = Game.atan2Deg(this.pathX[this.pathIndex] - this.posX >> 10, this.pathY[this.pathIndex] - this.posY >> 10) % 360 / 15 * 15 % 360;
            // params[10] holds the bearing recorded for the current waypoint. When the live
            // bearing differs from it by more than 90 and less than 270 degrees, the waypoint is
            // taken as passed and the next one becomes the goal.
            if((goalHeading - this.params[10] > 0?goalHeading - this.params[10]:-(goalHeading - this.params[10])) > 90 && (goalHeading - this.params[10] > 0?goalHeading - this.params[10]:-(goalHeading - this.params[10])) < 270) {
               ++this.pathIndex;
               if(this.pathIndex >= this.pathX.length) {
                  this.pathIndex = -1;
               } else {
                  int nextHeading = Game.atan2Deg(this.pathX[this.pathIndex] - this.posX, this.pathY[this.pathIndex] - this.posY) / 15 * 15 % 360;
                  this.params[10] = nextHeading;
               }
            }

            if(goalHeading != this.params[8]) {
               // The heading turns 15 degrees toward the goal along the shorter way. From 345
               // toward 15, the gap of 330 wraps the turn upward to 0.
               if((goalHeading - this.params[8] > 0?goalHeading - this.params[8]:-(goalHeading - this.params[8])) < 180) {
                  if(goalHeading > this.params[8]) {
                     this.params[8] += 15;
                  } else {
                     this.params[8] -= 15;
                  }
               } else if(goalHeading < this.params[8]) {
                  this.params[8] = (this.params[8] + 15) % 360;
               } else {
                  this.params[8] = (this.params[8] - 15 + 360) % 360;
               }

               this.setAnimation(10 + this.params[8] / 15);
               // params[9] = 3 makes the next turn wait three ticks, so turns happen at most every
               // fourth tick. Animations 10 to 33 hold the 24 headings.
               this.params[9] = 3;
            }
            return;
         }

         --this.params[9];
      }
   }

   /**
    * Type 25 sweeps its beam (angle params[8]) in game mode 6 only. previousAngle keeps last
    * tick's angle so the whole swept arc can be tested against the player's heading.
    */
   private void updateOrbitBoss() {
      // The angle is saved before rotateLaser changes params[8], so this tick's sweep runs from
      // previousAngle to params[8].
      int previousAngle = this.params[8];
      if(34 == this.params[0]) {
         return;
      }

      this.posX = Game.boundsRight / 2;
      if(6 != Game.gameMode) {
         return;
      }

      // There is a 6 in 1001 chance per tick to reverse params[5]. params[5] turns params[10],
      // which drawUnit uses to pick the body frame.
      if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 1001 < 6) {
         this.params[5] = -this.params[5];
      }

      this.params[10] = (360 + this.params[10] + 2 * this.params[5]) % 360;
      this.rotateLaser();
      // These two tests unwrap across 0/360 so that turned is the true small step. With previous
      // 358 and current 2, previous becomes -2 and turned is 4.
      if(this.params[8] < 90 && previousAngle > 270) {
         previousAngle -= 360;
      }

      if(this.params[8] > 270 && previousAngle < 90) {
         previousAngle += 360;
      }

      int turned = this.params[8] - previousAngle;
      int sweepEnd = this.params[8];
      if(PlayerEntity.heading < 90 && this.params[8] > 270) {
         sweepEnd = this.params[8] - 360;
      }

      if(PlayerEntity.heading > 270 && this.params[8] < 90) {
         sweepEnd = this.params[8] + 360;
      }

      // the beam swept from its previous to its current angle this frame
      int sweepStart = sweepEnd - turned;
      int sweepMin = sweepEnd;
      int sweepMax = sweepEnd;
      if(sweepEnd > sweepStart) {
         sweepMin = sweepStart;
      } else {
         sweepMax = sweepStart;
      }

      // The player is hit when its heading lies within 4 degrees of either end of the sweep, or
      // between the ends. The beam must also reach more than 128 px and PlayerEntity.shotCooldown
      // must be 0; a hit then sets a 10-tick cooldown, which this method counts down.
      if((sweepEnd - 4 <= PlayerEntity.heading && sweepEnd + 4 >= PlayerEntity.heading || sweepStart - 4 <= PlayerEntity.heading && sweepStart + 4 >= PlayerEntity.heading || sweepMin <= PlayerEntity.heading && sweepMax >= PlayerEntity.heading) && this.params[14] > 128 && PlayerEntity.shotCooldown == 0) {
         PlayerEntity.shotCooldown = 10;
         PlayerEntity.takeDamage(25);
      }

      if(PlayerEntity.shotCooldown > 0) {
         --PlayerEntity.shotCooldown;
      }
   }

   private void updateLaserBoss() {
      if(4 != Game.gameMode) {
         if(PlayerEntity.isAi) {
            // Outside mode 4 under AI control, y is pinned relative to the camera. It is 640 px
            // below the camera top when the player is within 288 px of boundsBottom. Otherwise,
            // once the unit is more than 480 px down, it is placed 320 px down plus the height of
            // sprite set 18's animation 17.
            if(player.posY > Game.boundsBottom - 18 * 16384) {
               this.posY = Game.cameraY + 40 * 16384;
            } else if(this.posY > Game.cameraY + 30 * 16384) {
               this.posY = Game.cameraY + 20 * 16384 + (Game.sprites[18].getFrameHeight(17, 0) << 10);
            }
         } else if(inTransition) {
            // params[6] holds last tick's y, so this moves x by the amount y changed since then.
            this.posX -= this.params[6] - this.posY;
         }

         this.params[6] = this.posY;
         return;
      }

      this.params[6] = this.posY;
      if(PlayerEntity.isAi) {
         // In mode 4 under AI control, the unit ends the mode once it leaves the camera: the game
         // returns to mode 0, AI control is cleared and the unit is removed.
         if(!this.isNearCamera()) {
            Game.gameMode = 0;
            PlayerEntity.isAi = false;
            this.removable = true;
         }
         return;
      }

      this.rotateLaser();
   }

   /**
    * Rotates the beam by params[9] per tick and measures its free length. The 1001-sided rolls
    * occasionally reverse the rotation, more often in mode 6, and in mode 4 while the player is
    * within 48 px of laserBoss.
    */
   private void rotateLaser() {
      if(4 == Game.gameMode && PlayerEntity.laserBossDistance() < 48) {
         if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 1001 < 16) {
            this.params[9] = -this.params[9];
         }

         // Within 48 px in mode 4, the beam turns 4 * params[9] degrees per tick, against the sign
         // of params[9], and has a 16 in 1001 chance per tick to reverse. Elsewhere it turns by 3
         // * params[9] in mode 6 and by -2 * params[9] in other modes.
         this.params[8] = (this.params[8] + this.params[9] * -4 + 360) % 360;
      } else {
         if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 1001 < (6 == Game.gameMode?5:2)) {
            this.params[9] = -this.params[9];
         }

         this.params[8] = (this.params[8] + this.params[9] * (6 == Game.gameMode?3:-2) + 360) % 360;
      }

      // march along the beam until it hits a wall or leaves the screen
      for(int reach = 16; true; reach += 16) {
         // The test point moves out 16 px per step from the frame's emitter offset.
         int tipX = this.posX + (Game.sprites[this.spriteId].frameDx[this.animIndex][this.frameIndex] << 10) + (reach << 10) * Game.cos(this.params[8]) / 1000;
         int tipY = this.posY + (Game.sprites[this.spriteId].frameDy[this.animIndex][this.frameIndex] << 10) + (reach << 10) * Game.sin(this.params[8]) / 1000;
         // The x clamp works in fixed point and the y clamp in pixels. Both are kept inside the
         // level so that Game.tileFlagAt is read within the map.
         int clampedX = Game.boundLeft >= tipX?Game.boundLeft:tipX;
         if(Game.boundRight - 1 <= clampedX) {
            clampedX = Game.boundRight - 1;
         }

         int clampedY = 0 >= tipY >> 10?0:tipY >> 10;
         if((Game.boundsBottom >> 10) - 1 <= clampedY) {
            clampedY = (Game.boundsBottom >> 10) - 1;
         }

         if(1 == Game.tileFlagAt(clampedX >> 10, clampedY)) {
            this.params[14] = reach;
            return;
         }

         // The beam also stops when the point leaves the 240 px view sideways or crosses the
         // camera's top or bottom edge from the side the unit is on, or when reach exceeds its
         // cap. params[14] gets the last reach in pixels, which paintLaser draws and
         // updateOrbitBoss tests.
         if(tipX < Game.cameraX || tipX > Game.cameraX + 60 * 4096 || tipY < Game.cameraY && this.posY > Game.cameraY || tipY > Game.cameraY + 20 * 16384 && this.posY < Game.cameraY + 20 * 16384 || reach > 560 * 1024) {
            this.params[14] = reach;
            return;
         }
      }
   }

   static int angleBetween(int fromX, int fromY, int toX, int toY) {
      // Both coordinates are fixed point. The difference is shifted to pixels before
      // Game.atan2Deg.
      return Game.atan2Deg(toX - fromX >> 10, toY - fromY >> 10);
   }

   private void updatePatrol() {
      if(35 == this.params[0]) {
         // A retreating type 12 climbs at five times its speed and is removed 320 px above the
         // camera top.
         this.posY -= this.params[5] * 5;
         if(this.posY < Game.cameraY - 20 * 16384) {
            this.removable = true;
         }
         return;
      }

      // Outside mode 3, type 12 only holds the horizontal centre.
      if(3 != Game.gameMode) {
         this.posX = Game.boundsRight / 2;
         return;
      }

      if(PlayerEntity.isAi) {
         this.posY -= 5 * this.params[5];
         this.turn(0);
         this.checkReturn();
         if(!this.isNearCamera()) {
            Game.gameMode = 0;
            PlayerEntity.isAi = false;
            this.params[0] = 35;
         }
         return;
      }

      // Every 5 to 30 ticks a new vertical bias is drawn into params[6]: -1 with a 10 in 101
      // chance, 1 with 10 in 101, otherwise 0.
      if(this.params[10] > 0) {
         --this.params[10];
      } else {
         this.params[10] = 5 + (Game.random.nextInt() & Integer.MAX_VALUE) % 26;
         int roll;
         if((roll = 0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 101) < 10) {
            this.params[6] = -1;
         } else if(roll > 90) {
            this.params[6] = 1;
         } else {
            this.params[6] = 0;
         }
      }

      // The step is (bias << 11) - 1024 units, so bias -1 gives 3 px up and bias 1 gives 1 px
      // down. It is taken only if y stays between 16 px below the camera top and 48 px above
      // camera top + 320 px - frame height; otherwise, and for bias 0, the unit moves 1 px up.
      // With a 64 px frame the lower limit is 208 px below the camera top.
      if(0 != this.params[6] << 11 && this.posY - 1024 + (this.params[6] << 11) > Game.cameraY + 16384 && this.posY - 1024 + (this.params[6] << 11) < Game.cameraY + (20 * 16 - Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) << 10) - 3 * 16384) {
         this.posY += (this.params[6] << 11) - 1024;
      } else {
         this.posY -= 1024;
      }

      if(this.params[9] > 0) {
         --this.params[9];
      } else {
         this.params[9] = 5 + (Game.random.nextInt() & Integer.MAX_VALUE) % 26;
         int roll;
         // Every 5 to 30 ticks a new side bias is drawn: left with a 20 in 101 chance, right with
         // 20 in 101, else none. Within 64 px plus half a cell of a bound the choice is reversed
         // to point away from that wall.
         if((roll = 0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 101) < 20) {
            this.params[8] = -1;
            if(this.posX - (Game.sprites[16].cellWidth[0] / 2 << 10) < Game.boundLeft + 65536) {
               this.params[8] = 1;
            }
         } else if(roll > 80) {
            this.params[8] = 1;
            if(this.posX + (Game.sprites[16].cellWidth[0] / 2 << 10) > Game.boundRight - 65536) {
               this.params[8] = -1;
            }
         } else {
            this.params[8] = 0;
         }
      }

      this.turn(this.params[8]);
      this.checkReturn();
   }

   private void updateFacing() {
      // A type 16 with params[14] set keeps its facing, and fireBullet shoots along that fixed
      // facing.
      if(16 == this.params[1] && 0 != this.params[14]) {
         return;
      }

      int angle;
      if(Game.gameMode == 1) {
         // In mode 1 a turret faces its carrier's current waypoint, and keeps its frame when there
         // is no carrier or no waypoint.
         if(this.parent == null || this.parent.pathIndex == -1) {
            return;
         }

         angle = Game.atan2Deg(this.parent.pathX[this.parent.pathIndex] - this.posX >> 10, this.parent.pathY[this.parent.pathIndex] - this.posY >> 10) % 360;
      } else {
         angle = Game.atan2Deg(player.posX - this.posX >> 10, player.posY - this.posY >> 10) % 360;
      }

      int round;
      // The angle is rounded to one of 16 frames using 22-degree steps. At 350 degrees, 350 / 22 =
      // 15 and the remainder 20 rounds up to 16, which wraps to 0 unless the unit is in state 1.
      if(angle % 22 > 11) {
         round = 1;
      } else {
         round = 0;
      }

      int frame;
      if((frame = 0 + angle / 22 + round) == 16 && this.params[0] != 1) {
         frame = 0;
      }

      this.setAnimation(frame);
   }

   private void updateDive() {
      switch(this.params[0]) {
      case 0:
         // Types 15 and 23 rise 1 px per tick while params[8] counts down. At 0 they enter state
         // 15 with params[9] one pixel below their speed.
         this.posY -= 1024;
         --this.params[8];
         if(this.params[8] <= 0) {
            this.setUnitState(15);
            this.params[9] = this.params[5] - 1024;
            return;
         }

         // Type 15, with fewer than 25 ticks left, veers off: a coin flip sends it to state 17
         // (left) or 19 (right).
         if(this.params[8] < 25 && 15 == this.params[1]) {
            if(0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 2 == 0) {
               this.setUnitState(17);
               return;
            }

            this.setUnitState(19);
            return;
         }
         break;
      case 13:
         this.posY -= this.params[5];
         if(this.posY - Game.cameraY <= this.params[10]) {
            this.setUnitState(14);
            return;
         }
         break;
      case 14:
         // params[9] grows by 1 px per tick until it passes params[5], slowing the climb. With
         // params[5] = 3072 the unit moves 2, 1 and 0 px up, then settles moving 1 px down per
         // tick.
         if(this.params[9] <= this.params[5]) {
            this.params[9] += 1024;
         }

         this.posY -= this.params[5] - this.params[9];
         if(this.isFinished()) {
            this.setUnitState(0);
            return;
         }
         break;
      case 15:
         if(this.isFinished()) {
            this.setUnitState(16);
            return;
         }
         break;
      case 16:
         // The reverse of state 14: params[9] shrinks by 2 px per tick while it is at least 1 px,
         // so the climb speeds up. The unit is removed once its lower edge is 192 px above the
         // camera top.
         this.posY -= this.params[5] - this.params[9];
         if(this.params[9] >> 10 > 0) {
            this.params[9] -= 2048;
         }

         if(this.posY + (Game.sprites[21].cellHeight[0] + 3 * 64 << 10) < Game.cameraY) {
            this.removable = true;
            return;
         }
         break;
      case 17:
         this.posY -= 1024;
         // States 17 and 21 move up 1 px and left 2 px per tick. States 19 and 22 mirror this to
         // the right. The 21 and 22 legs end in state 15 when params[8] runs out.
         this.posX -= 2048;
         --this.params[8];
         if(this.isFinished()) {
            this.setUnitState(21);
            return;
         }
         break;
      case 18:
         return;
      case 19:
         this.posY -= 1024;
         this.posX += 2048;
         --this.params[8];
         if(this.isFinished()) {
            this.setUnitState(22);
            return;
         }
         break;
      case 20:
         return;
      case 21:
         this.posY -= 1024;
         this.posX -= 2048;
         --this.params[8];
         if(this.params[8] <= 0) {
            this.setUnitState(15);
            this.params[9] = this.params[5] - 1024;
            return;
         }
         break;
      case 22:
         this.posX += 2048;
         this.posY -= 1024;
         --this.params[8];
         if(this.params[8] <= 0) {
            this.setUnitState(15);
            this.params[9] = this.params[5] - 1024;
         }
         break;
      default:
         break;
      }
   }

   private void checkReturn() {
      // The turn states move forward when their animation ends: 3 goes to the held state 5, 4 to
      // 6, and the return states 7 and 8 go to 0.
      if(this.params[0] == 3 && this.isFinished()) {
         this.setUnitState(5);
      }

      if(this.params[0] == 4 && this.isFinished()) {
         this.setUnitState(6);
      }

      if((this.params[0] == 7 || this.params[0] == 8) && this.isFinished()) {
         this.setUnitState(0);
      }
   }

   private void moveToWaypoint() {
      // Type 8 steps toward its waypoint until it is within 16 px on both axes, then clears
      // pathIndex. It moves at the exact bearing, but the body and marker show the nearest of 4
      // frames. A bearing of 130 degrees shows frame 1, and 140 shows frame 2.
      if(this.pathIndex != -1 && ((this.pathX[this.pathIndex] - this.posX >> 10 > 0?this.pathX[this.pathIndex] - this.posX >> 10:-(this.pathX[this.pathIndex] - this.posX >> 10)) > 16 || (this.pathY[this.pathIndex] - this.posY >> 10 > 0?this.pathY[this.pathIndex] - this.posY >> 10:-(this.pathY[this.pathIndex] - this.posY >> 10)) > 16)) {
         int angle;
         int round;
         if((angle = Game.atan2Deg(this.pathX[this.pathIndex] - this.posX >> 10, this.pathY[this.pathIndex] - this.posY >> 10) % 360) % 90 > 45) {
            round = 1;
         } else {
            round = 0;
         }

         this.setAnimation(angle / 90 + round);
         int stepX = Game.cos(angle) * this.params[5] / 1000;
         int stepY = Game.sin(angle) * this.params[5] / 1000;
         this.posX += stepX;
         this.posY += stepY;
         this.marker.setAnimation((short)(angle / 90 + round));
      }

      if(this.pathIndex == -1 || (this.pathX[this.pathIndex] - this.posX >> 10 > 0?this.pathX[this.pathIndex] - this.posX >> 10:-(this.pathX[this.pathIndex] - this.posX >> 10)) <= 16 && (this.pathY[this.pathIndex] - this.posY >> 10 > 0?this.pathY[this.pathIndex] - this.posY >> 10:-(this.pathY[this.pathIndex] - this.posY >> 10)) <= 16) {
         this.pathIndex = -1;
      }
   }

   private void followPath() {
      if(this.pathIndex != -1) {
         int goalX = this.pathX[this.pathIndex];
         int goalY = this.pathY[this.pathIndex];
         int stepX = 0;
         int stepY = 0;
         int startX = this.posX;
         int startY = this.posY;
         // Movement goes in 8 directions, and the unit moves only once it faces the frame for that
         // direction. Until then turnToward turns it one frame at a time. Diagonal steps use 0.7
         // of the speed on each axis.
         if(this.posX > goalX) {
            if(this.posY > goalY) {
               if(10 == this.animIndex) {
                  stepX = -this.params[5] * 7 / 10;
                  stepY = -this.params[5] * 7 / 10;
               } else {
                  this.turnToward(10);
               }
            } else if(this.posY < goalY) {
               if(6 == this.animIndex) {
                  stepX = -this.params[5] * 7 / 10;
                  stepY = this.params[5] * 7 / 10;
               } else {
                  this.turnToward(6);
               }
            } else if(8 == this.animIndex) {
               stepX = -this.params[5];
            } else {
               this.turnToward(8);
            }
         } else if(this.posX < goalX) {
            if(this.posY > goalY) {
               if(14 == this.animIndex) {
                  stepX = this.params[5] * 7 / 10;
                  stepY = -this.params[5] * 7 / 10;
               } else {
                  this.turnToward(14);
               }
            } else if(this.posY < goalY) {
               if(2 == this.animIndex) {
                  stepX = this.params[5] * 7 / 10;
                  stepY = this.params[5] * 7 / 10;
               } else {
                  this.turnToward(2);
               }
            } else if(this.animIndex == 0) {
               stepX = this.params[5];
            } else {
               this.turnToward(0);
            }
         } else if(this.posY > goalY) {
            if(12 == this.animIndex) {
               stepY = -this.params[5];
            } else {
               this.turnToward(12);
            }
         } else if(this.posY < goalY) {
            if(4 == this.animIndex) {
               stepY = this.params[5];
            } else {
               this.turnToward(4);
            }
         } else if(0 == this.params[9]) {
            ++this.pathIndex;
            if(this.pathIndex >= this.pathX.length) {
               this.pathIndex = -1;
            }
         } else {
            // ping-pong along the path
            this.pathIndex += this.params[9];
            // With 4 waypoints and params[9] = 1, passing index 3 sets params[9] to -1 and the
            // next goal to index 2. Below 0 the direction flips back to index 1.
            if(this.pathIndex >= this.pathX.length) {
               this.params[9] = -1;
               this.pathIndex = this.pathX.length - 2;
            } else if(this.pathIndex < 0) {
               this.params[9] = 1;
               this.pathIndex = 1;
            }
         }

         this.posX += stepX;
         this.posY += stepY;
         // If the step carried the unit past the goal on an axis, it is snapped onto the goal, so
         // the exact-match test above can succeed.
         if(startX < goalX && goalX < this.posX || this.posX < goalX && goalX < startX) {
            this.posX = goalX;
         }

         if(startY < goalY && goalY < this.posY || this.posY < goalY && goalY < startY) {
            this.posY = goalY;
         }
      }
   }

   /**
    * Rotates one of 16 frames toward goalFrame along the shorter way, once every 6 ticks
    * (params[8] counts down from 5).
    */
   private void turnToward(int goalFrame) {
      if(this.params[8] == 0) {
         this.params[8] = 5;
         // The two modulo terms are the clockwise and counter-clockwise distances. From frame 14
         // toward frame 2 they are 12 and 4, so the unit turns 14, 15, 0, 1, 2.
         if((this.animIndex + 16 - goalFrame) % 16 > (goalFrame + 16 - this.animIndex) % 16) {
            this.setAnimation((this.animIndex + 1) % 16);
         } else {
            this.setAnimation((16 + this.animIndex - 1) % 16);
         }
      } else {
         --this.params[8];
      }
   }

   private void advanceAlongPath() {
      // pathIndex must be within the path. The path moves on once the unit has sunk below the
      // current waypoint's y, but never past the last entry.
      if(this.pathIndex < this.pathX.length) {
         if(this.posY > this.pathY[this.pathIndex] && (this.params[1] == 1 || this.params[1] == 18) && this.pathIndex + 1 < this.pathX.length) {
            ++this.pathIndex;
         }

         // More than params[5] left of the path x, the unit banks right (state 4). More than
         // params[5] right of it, the unit banks left (state 3). Within that band it levels out.
         if(this.posX < this.pathX[this.pathIndex] - this.params[5] && this.posX < this.pathX[this.pathIndex] + this.params[5]) {
            if(this.params[0] == 0 || this.params[0] == 5) {
               this.setUnitState(4);
            }

            this.posX += this.params[5];
            return;
         }

         if(this.posX > this.pathX[this.pathIndex] - this.params[5] && this.posX > this.pathX[this.pathIndex] + this.params[5]) {
            if(this.params[0] == 0 || this.params[0] == 6) {
               this.setUnitState(3);
            }

            this.posX -= this.params[5];
            return;
         }

         if(this.params[0] == 5) {
            this.setUnitState(7);
         }

         if(this.params[0] == 6) {
            this.setUnitState(8);
         }
      }
   }

   private void clampPosition() {
      // A type 6 with params[8] set enters by sinking until it is a third of its frame height
      // below the camera top. Below that it climbs 1 px per tick.
      if(this.params[1] == 6 && this.params[8] != 0) {
         if(Game.cameraY + (Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) << 10) / 3 > this.posY) {
            this.posY += this.params[5];
         } else {
            this.posY -= 1024;
         }
      } else if(Game.cameraY + 3 * 16384 > this.posY) {
         this.posY += this.params[5];
      } else if(22 != this.params[1] && 24 != this.params[1]) {
         this.posY = Game.cameraY + 3 * 16384;
      } else {
         this.posY = Game.cameraY + 3 * 16384 + (0 + (Game.random.nextInt() & Integer.MAX_VALUE) % 3 - 1 << 10);
      }
   }

   private boolean tickCooldown() {
      // params[9] is the gap between shots and params[8] counts shots in a burst. fireBullet sets
      // a 2-tick gap for the first four shots and 40 after the fifth. This gives bursts of five
      // shots three ticks apart, then a pause of 41 ticks before the count resets here.
      if(this.params[9] > 0) {
         --this.params[9];
         return false;
      } else {
         if(this.params[8] == 5) {
            this.params[8] = 0;
         }

         return true;
      }
   }

   private void fireBullet() {
      if(jammingActive) {
         return;
      }

      short nextHead;
      // The buffer is full when advancing the head would meet the tail. The shot is then dropped.
      if((nextHead = (short)((bulletHead + 1) % 70)) != bulletTail) {
         int dx = player.posX - this.posX;
         int dy = player.posY - this.posY;
         int distance;
         // Distance is measured in pixels and shifted back. A distance of 0 skips the shot, which
         // keeps the divisions below from dividing by zero.
         if((distance = (int)Math.sqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) << 10) > 0 && Game.inPlayArea(this.posX)) {
            ++this.params[8];
            if(this.params[8] < 5) {
               this.params[9] = 2;
            } else {
               this.params[9] = 40;
            }

            bulletX[bulletHead] = this.posX;
            bulletY[bulletHead] = this.posY;
            if(16 == this.params[1] && 0 != this.params[14]) {
               int angle;
               // The fixed-facing shot runs along the turret frame at 22.5 degrees per frame. An
               // angle over 360 returns before the slot is marked active or the head moves, so
               // that slot is not used.
               if((angle = this.animIndex * 225 / 10) > 360) {
                  return;
               }

               bulletVx[bulletHead] = 3072 * Game.cos(angle) / 1000;
               bulletVy[bulletHead] = 3072 * Game.sin(angle) / 1000;
            } else {
               // The aimed velocity is 3 px scaled by dx / distance and dy / distance. With dx =
               // 60 px, dy = 80 px and a distance of 100 px, vx = 1843 and vy = 2457 units.
               bulletVx[bulletHead] = ((dx >> 10) * 3 << 10) / (distance >> 10);
               bulletVy[bulletHead] = ((dy >> 10) * 3 << 10) / (distance >> 10);
            }

            // Bullets from ground units, or from turrets mounted on them, are marked
            // bulletFromGround, so wall tiles stop them.
            bulletFromGround[bulletHead] = this.isGroundUnit();

            bulletActive[bulletHead] = true;
            // A slot becomes live only after all its fields are written, so paintBullets never
            // draws a half-filled slot.
            bulletHead = nextHead;
            Game.playTrack(8202, 1);
         }
      }
   }

   private void dodgeThreats() {
      int width;
      int height;
      if(this.params[1] != 22 && 24 != this.params[1]) {
         // Types 22 and 24 measure the marker's frame, not their own body.
         width = Game.sprites[this.spriteId].getFrameWidth(this.animIndex, this.frameIndex) << 10;
         height = Game.sprites[this.spriteId].getFrameHeight(this.animIndex, this.frameIndex) << 10;
      } else {
         width = this.marker.map.getFrameWidth(this.marker.currentAnim, this.marker.step) << 10;
         height = this.marker.map.getFrameHeight(this.marker.currentAnim, this.marker.step) << 10;
      }

      int direction = 0;
      short dodgeBullet = 0;
      int bulletFound = 0;
      Sprite2 nearest = null;
      int nearestDistance = 0;
      // Once the shield reaches state 1 the reference is dropped, so a new shield can be spawned.
      if(this.missileShield != null && 1 == this.missileShield.params[0]) {
         this.missileShield = null;
      }

      for(int k = 0; k < Game.missileCount; ++k) {
         Sprite2 other;
         int distance;
         // The nearest live object aimed at this unit within 160 px, by the sum of x and y
         // distances, becomes the threat.
         if((other = Game.missiles[k]) != null && 1 != other.params[0] && this == other.target && (distance = (other.posX - this.posX > 0?other.posX - this.posX:-(other.posX - this.posX)) + (other.posY - this.posY > 0?other.posY - this.posY:-(other.posY - this.posY))) < 160 * 1024 && (nearest == null || nearestDistance > distance)) {
            // Types 22 and 24 spawn one missileShield when something aimed at them comes within 96
            // px. It is cleared again once the shield enters state 1.
            if((22 == this.params[1] || 24 == this.params[1]) && distance < 96 * 1024 && this.missileShield == null) {
               this.missileShield = new Sprite2(16, this.posX, this.posY, 43, this.layer - 1);
               this.missileShield.setAnimation(0);
               this.missileShield.params[0] = 0;
               Game.addEntity(this.missileShield);
               Game.playTrack(8207, 1);
            }

            nearestDistance = distance;
            nearest = other;
         }
      }

      // look for a player bullet about to hit this unit
      if(nearest == null && (22 != this.params[1] && 24 != this.params[1] || this.params[9] <= 0) && PlayerEntity.bulletTail != PlayerEntity.bulletHead) {
         short index;
         // The empty loop moves from the oldest player bullet to the first active one at or below
         // the unit's lower edge. The player buffer has 54 slots.
         for(index = PlayerEntity.bulletTail; index != PlayerEntity.bulletHead && (!PlayerEntity.bulletActive[index] || PlayerEntity.bulletY[index] < this.posY + height); index = (short)((index + 1) % 54)) {
         }

         if(index != PlayerEntity.bulletHead) {
            // A bullet is in line when it is within 4/7 of the unit's width horizontally and less
            // than two heights below. For a 28 px width, that is 16 px. If the first one found is
            // not in line, the scan goes on until it finds one that is, or reaches a bullet that
            // is too far below.
            if((this.posX - PlayerEntity.bulletX[index] > 0?this.posX - PlayerEntity.bulletX[index]:-(this.posX - PlayerEntity.bulletX[index])) > (width << 2) / 7 || PlayerEntity.bulletY[index] >= this.posY + (height << 1)) {
               while(true) {
                  if(index == PlayerEntity.bulletHead || PlayerEntity.bulletActive[index] && PlayerEntity.bulletY[index] >= this.posY + (height << 1)) {
                     break;
                  }

                  if((this.posX - PlayerEntity.bulletX[index] > 0?this.posX - PlayerEntity.bulletX[index]:-(this.posX - PlayerEntity.bulletX[index])) <= (width << 2) / 7 && PlayerEntity.bulletY[index] < this.posY + (height << 1)) {
                     bulletFound = 1;
                     dodgeBullet = index;
                     break;
                  }

                  index = (short)((index + 1) % 54);
               }
            } else {
               bulletFound = 1;
               dodgeBullet = index;
            }
         }
      }

      if(nearest == null && bulletFound == 0) {
         direction = 0;
      } else if(nearest != null) {
         // An object threat at least half a width away sideways makes the unit move away from it.
         // A closer one makes the unit head toward the side with more room.
         if((nearest.posX - this.posX > 0?nearest.posX - this.posX:-(nearest.posX - this.posX)) >= width / 2) {
            if(nearest.posX < this.posX) {
               direction = 1;
            } else {
               direction = -1;
            }
         } else if(this.posX <= Game.boundsRight >> 1) {
            direction = 1;
         } else {
            direction = -1;
         }
      } else if(bulletFound != 0) {
         // Only a unit flying level (state 0) picks a fresh direction for a bullet. A unit already
         // banking keeps banking the same way, which turn() holds.
         if(this.params[0] == 0) {
            // Within three quarters of a width of a bound, the unit always moves away from that
            // wall.
            if(this.posX < Game.boundLeft + width * 3 / 4) {
               direction = 1;
            } else if(this.posX <= Game.boundRight - width * 3 / 4) {
               if(dodgeBullet != PlayerEntity.bulletTail) {
                  short closest = -1;
                  int closestDistance = 0;
                  // Walks back from the chosen bullet toward the oldest one, stopping at the tail
                  // or at a bullet above the unit. It keeps the active, in-line bullet with the
                  // smallest horizontal offset.
                  short previous = (short)((dodgeBullet + 54 - 1) % 54);
                  while(true) {
                     int offset = this.posX - PlayerEntity.bulletX[previous] > 0?this.posX - PlayerEntity.bulletX[previous]:-(this.posX - PlayerEntity.bulletX[previous]);
                     if(PlayerEntity.bulletActive[previous] && offset < (width << 2) / 7) {
                        if(-1 == closest) {
                           closest = previous;
                           closestDistance = offset;
                        } else if(closestDistance > offset) {
                           closestDistance = offset;
                           closest = previous;
                        }
                     }

                     if(previous == PlayerEntity.bulletTail || PlayerEntity.bulletY[previous] < this.posY) {
                        break;
                     }

                     previous = (short)((previous + 54 - 1) % 54);
                  }

                  // If that bullet is below the unit, the unit moves away from it. Otherwise, if
                  // the chosen bullet is within one width sideways, the unit moves away from that
                  // one; failing both, it heads toward the side with more room.
                  if(-1 != closest && PlayerEntity.bulletActive[closest] && this.posY < PlayerEntity.bulletY[closest] ? PlayerEntity.bulletX[closest] < this.posX : ((this.posX - PlayerEntity.bulletX[dodgeBullet] > 0?this.posX - PlayerEntity.bulletX[dodgeBullet]:-(this.posX - PlayerEntity.bulletX[dodgeBullet])) < width ? this.posX > PlayerEntity.bulletX[dodgeBullet] : this.posX <= Game.boundsRight >> 1)) {
                     direction = 1;
                  } else {
                     direction = -1;
                  }
               } else if((this.posX - PlayerEntity.bulletX[dodgeBullet] > 0?this.posX - PlayerEntity.bulletX[dodgeBullet]:-(this.posX - PlayerEntity.bulletX[dodgeBullet])) < width) {
                  if(this.posX > PlayerEntity.bulletX[dodgeBullet]) {
                     direction = 1;
                  } else {
                     direction = -1;
                  }
               } else if(this.posX <= Game.boundsRight >> 1) {
                  direction = 1;
               } else {
                  direction = -1;
               }
            } else {
               direction = -1;
            }
         } else {
            if(this.params[0] == 6 || this.params[0] == 4 || this.params[0] == 8) {
               direction = 1;
            }

            if(this.params[0] == 5 || this.params[0] == 3 || this.params[0] == 7) {
               direction = -1;
            }
         }
      }

      this.turn(direction);
   }

   /**
    * Drives the turn states from direction (-1, 0 or 1), moves 2 * params[5] per tick while
    * turning, and keeps the sprite's half-width inside the level. Type 12 keeps an extra 32 px
    * margin on the left and 16 px on the right, and reverses its patrol bias at a wall.
    */
   private void turn(int direction) {
      int width;
      if(this.params[1] != 22 && 24 != this.params[1]) {
         width = Game.sprites[this.spriteId].getFrameWidth(this.animIndex, this.frameIndex) << 10;
      } else {
         width = this.marker.map.getFrameWidth(this.marker.currentAnim, this.marker.step) << 10;
      }

      // This runs the bank cycle. Direction 0 levels out of a held bank (5 to 7, 6 to 8).
      // Direction 1 starts a right bank from level, or cancels a left one. Direction -1 mirrors
      // this.
      if(direction == 0) {
         if(this.params[0] == 5) {
            this.setUnitState(7);
         } else if(this.params[0] == 6) {
            this.setUnitState(8);
         }
      } else if(direction > 0) {
         if(this.params[0] == 0) {
            this.setUnitState(4);
         } else if(this.params[0] == 5 || this.params[0] == 3) {
            this.setUnitState(7);
         }
      } else if(this.params[0] == 0) {
         this.setUnitState(3);
      } else if(this.params[0] == 6 || this.params[0] == 4) {
         this.setUnitState(8);
      }

      // States 3, 5 and 7 move left and states 4, 6 and 8 move right, at twice params[5]. A
      // params[5] of 1024 moves 2 px per tick.
      if(this.params[0] != 5 && this.params[0] != 7 && this.params[0] != 3) {
         if(this.params[0] == 6 || this.params[0] == 8 || this.params[0] == 4) {
            this.posX += this.params[5] << 1;
         }
      } else {
         this.posX -= this.params[5] << 1;
      }

      if(12 == this.params[1]) {
         // Hitting a margin turns type 12's side bias around, so updatePatrol's next steps lead
         // away from the wall.
         if(this.posX < Game.boundLeft + width / 2 + 32768) {
            this.posX = Game.boundLeft + width / 2 + 32768;
            this.params[8] = 1;
            return;
         }

         if(this.posX > Game.boundRight - width / 2 - 16384) {
            this.posX = Game.boundRight - width / 2 - 16384;
            this.params[8] = -1;
            return;
         }
      } else {
         if(this.posX < Game.boundLeft + width / 2) {
            this.posX = Game.boundLeft + width / 2;
            return;
         }

         if(this.posX > Game.boundRight - width / 2) {
            this.posX = Game.boundRight - width / 2;
         }
      }
   }

   /**
    * Subtracts damage hit points from params[2]. A surviving unit gets a 15-tick flash in
    * params[11], but only when no negative countdown is running. Lethal damage credits the kill once, picked
    * by the unit type and by the source, then moves to the destroyed state 1, or 2 for type 18.
    */
   final void takeHit(int damage, int source) {
      switch(this.params[1]) {
      case 22:
      case 24:
         // Any hit, lethal or not, knocks a type 22 or 24 out of its params[9] hold. That restarts
         // the cycle that updateUnit runs.
         if(this.params[9] > 0) {
            --this.params[9];
         }
         break;
      default:
         break;
      }

      if(this.params[2] - damage > 0) {
         // A negative params[11] is the entry countdown, which a hit does not replace.
         // Game.clearUnitLabels runs only when each flanker is absent or in state 8.
         if(this.params[11] >= 0) {
            if((leftFlanker == null || 8 == leftFlanker.params[0]) && (rightFlanker == null || 8 == rightFlanker.params[0])) {
               Game.clearUnitLabels();
            }

            this.params[11] = 15;
         }

         this.params[2] = this.params[2] - damage;
         return;
      }

      // A params[2] of 0 means the kill was already credited. A second lethal hit on the same unit
      // changes nothing.
      if(0 != this.params[2]) {
         // Each type adds to at most one kill category. Parentless turrets (types 16 and 17) count
         // as turret kills; turrets riding a carrier do not.
         if(this.params[1] == 0 || this.params[1] == 1 || this.params[1] == 2 || this.params[1] == 6 || this.params[1] == 14 || this.params[1] == 20 || this.params[1] == 23 || this.params[1] == 15 || 27 == this.params[1] || 26 == this.params[1]) {
            ++Game.stageAirKills;
            Game.playTrack(8204, 1);
         }

         if(this.params[1] == 21 || this.params[1] == 22 || this.params[1] == 24) {
            ++Game.stageMarkedAirKills;
            Game.playTrack(8204, 1);
         }

         if(this.params[1] == 4 || this.params[1] == 5) {
            ++Game.stageVehicleKills;
            Game.playTrack(8217, 1);
         }

         if((16 == this.params[1] || 17 == this.params[1]) && this.parent == null) {
            ++Game.stageTurretKills;
            Game.playTrack(8217, 1);
         }

         if(this.params[1] == 8 || this.params[1] == 19 || this.params[1] == 29) {
            ++Game.stageLargeTargetKills;
            Game.playTrack(8218, 1);
         }

         // Sources 0, 1, 2 and 4 are counted by weapon. Any other source adds only to the totals
         // below.
         switch(source) {
         case 0:
            ++Game.stageGunKills;
            break;
         case 1:
            ++Game.stageMissileKills;
            break;
         case 2:
            ++Game.stageBombKills;
            break;
         case 4:
            ++Game.stageBeamKills;
            break;
         default:
            break;
         }

         ++PlayerEntity.killCount;
         --PlayerEntity.enemiesRemaining;
         // Without jamming the unit's params[3] value goes to PlayerEntity.bonus. With jamming
         // active the code instead takes a life and, unless cheatMode is set, raises Game.score.
         if(!jammingActive) {
            PlayerEntity.bonus += this.params[3];
         } else {
            --Game.lives;
            if(!Game.cheatMode) {
               ++Game.score;
            }
         }

         this.params[2] = 0;
         // A unit already in state 1 or 33 is credited but does not restart its death.
         if(1 != this.params[0] && 33 != this.params[0]) {
            if(18 != this.params[1]) {
               this.setUnitState(1);
               return;
            }

            this.setUnitState(2);
         }
      }
   }

   private void updateAnchoredMarker() {
      switch(this.params[0]) {
      // Only state 30 keeps the type 21 marker on the anchor of sub-cell 0 and animates it.
      case 30: {
         short tile = Game.sprites[this.spriteId].frameCells[this.animIndex][this.frameIndex];
         int mirror = this.flags ^ Game.sprites[this.spriteId].frameMirrors[this.animIndex][this.frameIndex];
         short subTile = Game.sprites[this.spriteId].tileIndices[tile][0];
         int anchorX = Game.sprites[this.spriteId].getAnchorX(subTile, tile, 0, mirror);
         int anchorY = Game.sprites[this.spriteId].getAnchorY(subTile, tile, 0, 0, mirror);
         this.marker.setPosition(this.posX + (anchorX << 10) - Game.cameraX >> 10, this.posY + (anchorY << 10) - Game.cameraY >> 10);
         this.marker.advance();
         break;
      }
      default:
         break;
      }
   }

   final void seedTrails() {
      int[][] boxes = this.buildBoxes();
      int boxTotal = this.getBoxCount();

      for(int trail = 0; trail < this.trailX.length; ++trail) {
         // Trail t starts from hit box boxTotal - 1 - t. Points 8 and 9 sit on the box, and each
         // earlier point is params[5] lower. With params[5] = 2048, point 0 lies 16 px below the
         // box. Calling this every tick keeps the trail straight while the unit waits.
         this.trailX[trail][8] = boxes[boxTotal - trail - 1][0];
         this.trailY[trail][8] = boxes[boxTotal - trail - 1][1];
         this.trailX[trail][9] = this.trailX[trail][8];
         this.trailY[trail][9] = this.trailY[trail][8];

         for(int point = 8; point > 0; --point) {
            this.trailX[trail][point - 1] = this.trailX[trail][point];
            this.trailY[trail][point - 1] = this.trailY[trail][point] + this.params[5];
         }
      }
   }

   private void shiftTrail() {
      int[][] boxes = this.buildBoxes();
      int boxTotal = this.getBoxCount();

      for(int trail = 0; trail < this.trailX.length; ++trail) {
         // Points 0 to 8 form a history with point 0 oldest. Each tick shifts them down by one and
         // writes the current box into points 8 and 9.
         for(int point = 1; point < 9; ++point) {
            this.trailX[trail][point - 1] = this.trailX[trail][point];
            this.trailY[trail][point - 1] = this.trailY[trail][point];
         }

         this.trailX[trail][8] = boxes[boxTotal - trail - 1][0];
         this.trailY[trail][8] = boxes[boxTotal - trail - 1][1];
         this.trailX[trail][9] = this.trailX[trail][8];
         this.trailY[trail][9] = this.trailY[trail][8];
      }
   }

   final void drawUnit(Graphics g) {
      switch(this.params[1]) {
      case 8:
         // The palette is set on the shared sprite set before drawing. Type 29 and turrets on a
         // type 29 use the carrier's params[7]; the other listed types use fixed palettes.
         Game.sprites[this.spriteId].paletteFrame = 0;
         break;
      case 12:
         Game.sprites[16].paletteFrame = 0;
         break;
      case 16:
      case 17:
         if(this.parent != null && 29 == this.parent.params[1]) {
            Game.sprites[this.spriteId].paletteFrame = this.parent.params[7];
            break;
         }

         Game.sprites[this.spriteId].paletteFrame = 0;
         break;
      case 26:
      case 27:
         Game.sprites[45].paletteFrame = 2;
         break;
      case 29:
         Game.sprites[this.spriteId].paletteFrame = this.params[7];
         break;
      default:
         break;
      }

      switch(this.params[1]) {
      case 8:
      case 29:
         // The overlay of types 8 and 29 is drawn under the body. It is hidden once the unit is
         // destroyed or has params[4] = 2, and for type 8 also when its waypoints are done.
         if(1 != this.params[0] && 33 != this.params[0] && 34 != this.params[0] && 2 != this.params[4] && (this.pathIndex != -1 || 29 == this.params[1])) {
            this.marker.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
            this.marker.draw(g);
         }
         break;
      default:
         break;
      }

      if(this.wreckEffect != null) {
         if(16 != this.params[1] && 17 != this.params[1]) {
            if(4 == this.params[1] || 5 == this.params[1]) {
               // The wreck of types 4 and 5 sits half the height of sprite set 22's animation 18
               // below the unit. Types 16 and 17 use the unit's origin, and other types keep their
               // last position.
               this.wreckEffect.setPosition(this.posX - Game.cameraX >> 10, (this.posY - Game.cameraY >> 10) + Game.sprites[22].getFrameHeight(18, 0) / 2);
            }
         } else {
            this.wreckEffect.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
         }

         this.wreckEffect.draw(g);
      }

      if(this.params[1] == 19 && 1 != this.params[0] && this.params[0] != 34 && 33 != this.params[0] && this.pathIndex >= 0 && (this.pathY == null || this.pathY[0] >= 0 || !bossDestroyed) && 2 != this.params[4]) {
         if(this.trailX != null && this.trailY != null) {
            // trailIndex steps each drawn frame and wraps after cellCount - 2.
            if(this.trailIndex < Game.sprites[30].cellCount - 2) {
               ++this.trailIndex;
            } else {
               this.trailIndex = 0;
            }

            for(int trail = 0; trail <= 1; ++trail) {
               for(int point = 0; point < 9; ++point) {
                  // Cells follow a wave along the trail. With trailIndex 3, points 0 to 2 use
                  // cells 0 to 2, points 3 and 4 use cell 3, points 5 and 6 use cell 4, and points
                  // 7 and 8 use cells 5 and 6. Only the first two trails are drawn.
                  if(point < this.trailIndex) {
                     Game.sprites[30].drawCell(g, point, this.trailX[trail][point] - Game.cameraX >> 10, this.trailY[trail][point] - Game.cameraY >> 10, 0);
                  } else if(point != this.trailIndex && point != this.trailIndex + 1) {
                     if(point != this.trailIndex + 2 && point != this.trailIndex + 3) {
                        Game.sprites[30].drawCell(g, point - 2, this.trailX[trail][point] - Game.cameraX >> 10, this.trailY[trail][point] - Game.cameraY >> 10, 0);
                     } else {
                        Game.sprites[30].drawCell(g, this.trailIndex + 1, this.trailX[trail][point] - Game.cameraX >> 10, this.trailY[trail][point] - Game.cameraY >> 10, 0);
                     }
                  } else {
                     Game.sprites[30].drawCell(g, this.trailIndex, this.trailX[trail][point] - Game.cameraX >> 10, this.trailY[trail][point] - Game.cameraY >> 10, 0);
                  }
               }
            }
         }
      }

      if(this.params[0] != 33 || 16 == this.params[1] || 17 == this.params[1]) {
         this.drawSprite(g);
      }

      // corner brackets around lockable targets
      if(this.isGroundUnit() && this.params[0] != 34 && this.parent == null && 13 != this.params[1]) {
         int[][] boxes = this.buildBoxes();
         // The brackets surround the unit's bounds, or the first hit box tagged 10 if there is
         // one.
         int[] corners = this.computeBounds();

         for(int k = 0; k < this.getBoxCount(); ++k) {
            if(boxes[k][4] == 10) {
               corners = boxes[k];
               break;
            }
         }

         Game.sprites[38].drawCell(g, 6, corners[0] - Game.cameraX >> 10, corners[1] - Game.cameraY >> 10, 0);
         Game.sprites[38].drawCell(g, 7, corners[2] - Game.cameraX >> 10, corners[1] - Game.cameraY >> 10, 0);
         Game.sprites[38].drawCell(g, 9, corners[0] - Game.cameraX >> 10, corners[3] - Game.cameraY >> 10, 0);
         Game.sprites[38].drawCell(g, 8, corners[2] - Game.cameraX >> 10, corners[3] - Game.cameraY >> 10, 0);
         if(Game.stage != 9) {
            int[][] sightBox = player.getBombSightBox();
            int[][] hitBoxes = this.buildBoxes();
            int hitBoxCount = this.getBoxCount();
            // The inner brackets show on two ticks of every four, when the player's bomb sight
            // overlaps a hit box. The conditions match the alert check in updateUnit.
            if((Game.gameMode == 0 || Game.gameMode == 5) && !PlayerEntity.highAltitude && !PlayerEntity.isAi && Game.blinkTick % 4 < 2 && boxesOverlap(sightBox, 1, hitBoxes, hitBoxCount)) {
               Game.sprites[38].drawCell(g, 10, corners[0] - Game.cameraX >> 10, corners[1] - Game.cameraY >> 10, 0);
               Game.sprites[38].drawCell(g, 11, corners[2] - Game.cameraX >> 10, corners[1] - Game.cameraY >> 10, 0);
               Game.sprites[38].drawCell(g, 13, corners[0] - Game.cameraX >> 10, corners[3] - Game.cameraY >> 10, 0);
               Game.sprites[38].drawCell(g, 12, corners[2] - Game.cameraX >> 10, corners[3] - Game.cameraY >> 10, 0);
            }
         }
      }

      switch(this.params[1]) {
      case 12: {
         int[][] boxes = this.buildBoxes();
         int box = this.getBoxCount();
         int anchorX = 0;
         int anchorY = 0;
         // As in updateUnit, the downward loop keeps the lowest-indexed box tagged 1, so the
         // turret draws where it was advanced.
         --box;
         for(; box >= 0; --box) {
            if(1 == boxes[box][4]) {
               anchorX = boxes[box][0];
               anchorY = boxes[box][1];
            }
         }

         this.marker.setPosition(anchorX - Game.cameraX >> 10, anchorY - Game.cameraY >> 10);
         this.marker.draw(g);
         break;
      }
      case 13:
         if(4 == Game.gameMode && !PlayerEntity.isAi && 90 == Game.screenId) {
            this.paintLaser(g);
         }
         break;
      case 21:
      case 22:
      case 24:
         if(this.marker != null) {
            this.marker.draw(g);
         }
         break;
      case 25:
         this.effect.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
         if(6 == Game.gameMode && 34 != this.params[0] && 1 != this.params[0] && 33 != this.params[0]) {
            // The body frame follows params[10] at 22.5 degrees per frame, so 180 degrees shows
            // frame 8.
            this.setAnimation(this.params[10] * 10 / 225);
            if(90 == Game.screenId) {
               this.paintLaser(g);
            }
         }
         break;
      case 28:
         this.paintBeam(g);
         break;
      default:
         break;
      }

      // effectVisible is drawn over the body and overlays, using the value updateUnit computed.
      if(this.effectVisible) {
         this.effect.draw(g);
      }

      // A destroyed type 8 draws its marker on top of everything else.
      if(8 == this.params[1] && 1 == this.params[0]) {
         this.marker.setPosition(this.posX - Game.cameraX >> 10, this.posY - Game.cameraY >> 10);
         this.marker.draw(g);
      }
   }

   private void paintBeam(Graphics g) {
      if(1 != this.params[0] && 33 != this.params[0]) {
         this.marker.draw(g);
         int tipX = 0;
         int tipY = 0;
         TileMap map = this.marker.map;
         short tile = map.frameCells[this.marker.currentAnim][this.marker.step];

         // The beam tip is computed from the highest-indexed box tagged 3, the same emitter point
         // updateBeamBoss aims from, pushed out along params[10] for params[9] px.
         for(int box = map.cellBoxCounts[tile] - 1; box >= 0; --box) {
            if(3 == map.boxTags[tile][box]) {
               tipX = (this.posX - Game.cameraX >> 10) + map.boxOffsetX[tile][box] + this.params[9] * Game.cos(this.params[10]) / 1000;
               tipY = (this.posY - Game.cameraY >> 10) + map.boxOffsetY[tile][box] + this.params[9] * Game.sin(this.params[10]) / 1000;
               break;
            }
         }

         int originX = this.posX - Game.cameraX >> 10;
         int originY = this.posY - Game.cameraY >> 10;

         for(int box = map.cellBoxCounts[tile] - 1; box >= 0; --box) {
            switch(map.boxTags[tile][box]) {
            case 2:
               // Boxes tagged 2 draw guide lines to 16 px beside the tip, on the side matching the
               // box's offset. They are hidden while firing.
               if(2 != this.marker.currentAnim) {
                  int fromX = originX + map.boxOffsetX[tile][box];
                  int fromY = originY + map.boxOffsetY[tile][box];
                  g.setColor(11206827);
                  if(map.boxOffsetX[tile][box] < 0) {
                     g.drawLine(fromX, fromY, tipX - 16, tipY);
                     break;
                  }

                  g.drawLine(fromX, fromY, tipX + 16, tipY);
               }
               break;
            case 3: {
               int fromX = originX + map.boxOffsetX[tile][box];
               int fromY = originY + map.boxOffsetY[tile][box];
               // While firing, the beam is built from lines offset 2 px and then 1 px around a
               // centre line, each layer in its own color, which gives a thick line.
               if(2 == this.marker.currentAnim) {
                  g.setColor(7329279);
                  g.drawLine(fromX, fromY, tipX, tipY);
                  g.drawLine(fromX, fromY, tipX, tipY);
                  g.drawLine(fromX, fromY - 2, tipX, tipY - 2);
                  g.drawLine(fromX, fromY + 2, tipX, tipY + 2);
                  g.drawLine(fromX - 2, fromY, tipX - 2, tipY);
                  g.drawLine(fromX + 2, fromY, tipX + 2, tipY);
                  g.setColor(11862015);
                  g.drawLine(fromX, fromY + 1, tipX, tipY + 1);
                  g.drawLine(fromX, fromY - 1, tipX, tipY - 1);
                  g.drawLine(fromX + 1, fromY, tipX + 1, tipY);
                  g.drawLine(fromX - 1, fromY, tipX - 1, tipY);
                  g.setColor(16777215);
                  g.drawLine(fromX, fromY, tipX, tipY);
               }

               // Each object caught by updateBeamBoss (state 0, choice 2) gets a line from the
               // emitter.
               for(int k = 0; k < Game.missileCount; ++k) {
                  Sprite2 other;
                  if((other = Game.missiles[k]) != null && this == other.target && 0 == other.params[0] && 2 == other.params[6]) {
                     int otherX = other.posX - Game.cameraX >> 10;
                     int otherY = other.posY - Game.cameraY >> 10;
                     g.setColor(7329279);
                     g.drawLine(fromX, fromY, otherX, otherY);
                  }
               }
               break;
            }
            default:
               break;
            }
         }

         g.setColor(16711680);
         // The tip is marked with a 32 px circle centred on it.
         g.drawArc(tipX - 16, tipY - 16, 32, 32, 0, 360);
      }
   }

   private void paintLaser(Graphics g) {
      // The beam starts at the frame's emitter offset and runs params[14] px along params[8], the
      // length rotateLaser measured.
      int fromX = (this.posX - Game.cameraX >> 10) + Game.sprites[this.spriteId].frameDx[this.animIndex][this.frameIndex];
      int fromY = (this.posY - Game.cameraY >> 10) + Game.sprites[this.spriteId].frameDy[this.animIndex][this.frameIndex];
      int toX = fromX + this.params[14] * Game.cos(this.params[8]) / 1000;
      int toY = fromY + this.params[14] * Game.sin(this.params[8]) / 1000;
      // Four lines offset 2 px, then four offset 1 px, then the centre line, each group in its own
      // color, form a thick beam.
      g.setColor(13369344);
      g.drawLine(fromX + 2, fromY, toX + 2, toY);
      g.drawLine(fromX, fromY + 2, toX, toY + 2);
      g.drawLine(fromX - 2, fromY, toX - 2, toY);
      g.drawLine(fromX, fromY - 2, toX, toY - 2);
      g.setColor(13386820);
      g.drawLine(fromX + 1, fromY, toX + 1, toY);
      g.drawLine(fromX, fromY - 1, toX, toY - 1);
      g.drawLine(fromX - 1, fromY, toX - 1, toY);
      g.drawLine(fromX, fromY + 1, toX, toY + 1);
      g.setColor(13408665);
      g.drawLine(fromX, fromY, toX, toY);
   }

   static void paintBullets(Graphics g) {
      if(bulletHead != bulletTail) {
         for(short index = bulletTail; index != bulletHead; index = (short)((index + 1) % 70)) {
            if(bulletActive[index]) {
               int screenX = bulletX[index] - Game.cameraX >> 10;
               int screenY = bulletY[index] - Game.cameraY >> 10;
               int phase;
               // Bullets cycle cells 62, 63, 64, 63 across four ticks, shared by all bullets
               // through Game.tickCount.
               if((phase = Game.tickCount % 4) == 0) {
                  Game.sprites[8].drawCell(g, 62, screenX, screenY, 0);
               } else if(phase != 1 && phase != 3) {
                  Game.sprites[8].drawCell(g, 64, screenX, screenY, 0);
               } else {
                  Game.sprites[8].drawCell(g, 63, screenX, screenY, 0);
               }
            }
         }
      }
   }
}
