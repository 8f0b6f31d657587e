import java.util.Random;

public final class Sprite {
   int posX;
   int posY;
   int cooldown;
   int velX;
   int velY;
   int accel_x;
   int accel_y;
   SpriteData animData;
   int kind;
   int anim;
   int frame;
   int frameTimer;
   boolean animFinished;
   int animFrame;
   int state;
   int returnState;
   short subType;
   short[] behavior;
   public boolean facingLeft;
   public boolean active;
   public boolean jumpFacingLeft;
   short[] hit = new short[4];
   short[] body = new short[4];
   int ledgeX;
   int ledgeY;
   int health = 2;
   byte fadeStep = 0;
   static boolean attackEnabled;
   static Sprite selected;
   Sprite attached;
   static final Random random = new Random();
   private static byte highFall;
   public static byte attackType;
   private static boolean attackQueued;
   public static byte actionType;
   public static int offsetX;
   public static int offsetY;
   public static Sprite grabTarget;
   public static boolean climbReset;
   public static byte climbStep;
   public static int climbTargetX;
   public static int climbTargetY;
   public static int arcWidth;
   public static int arcHeight;
   public static int arcOriginX;
   public static int arcOriginY;
   public static int arcStepX;
   public static int arcStepY;
   /**
    * easeTable rises from 0 to 32 and back over 16 steps. bounceTable does the same over 8 steps.
    * Both are weights out of 32.
    */
   public static int[] easeTable = {0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1};
   public static int[] bounceTable = {0, 2, 8, 18, 32, 18, 8, 2};
   public static byte pendingFades;
   private short[] extraData;
   public int abilityFlags;
   public static Sprite player;
   public int targetIndex;
   public int storedX;
   public int storedY;
   public int crashTimer;
   public int lastSpeed;
   public static final short[][] defaultAnims = {{19, 4098, -1}, {19, 4098, -1}, {6, 6, 23}, {6, 6, 8215}};
   private int targetSlot;
   private int prevX;
   private int prevY;
   int runSpeed;

   // Positions and speeds are fixed point with 8 fractional bits; map tiles are 18 pixels wide.
   private void updateState() {
      // This counts down every tick in every state, not just the cart state.
      if(crashTimer > 0) {
         crashTimer--;
      }
      switch(state) {
      case 0:
         // This applies only to anim 0. Both the spot 12 px ahead and the tile one row below it
         // must read -1.
         if(this.anim == 0 && canvas.tileAt(posX, posY) == 1 && canvas.tileAt(posX + (facingLeft ? -3072 : 3072), posY) == -1
               && canvas.tileAt(posX + (facingLeft ? -3072 : 3072), posY + 4608) == -1) {
            // This snaps to the 18 px column 12 px ahead, then offsets 15 px when facing left or
            // -9 px when facing right. For example, facing right from x=100 gives (112 / 18) * 18
            // - 9 = 99 px. The final shift applies to the whole sum.
            posX = (posX + (facingLeft ? -3072 : 3072) >> 8) / 18 * 18 + (facingLeft ? 15 : -9) << 8;
            setAnim(66, false);
            break;
         }
         if(canvas.isHeld(12)) {
            // In anim 66 or 67, holding the key opposite the facing plays 68, which flips the
            // facing when finished. Otherwise this turns and runs.
            if(this.anim != 66 && this.anim != 67 || (!facingLeft || !canvas.isHeld(8)) && (facingLeft || !canvas.isHeld(4))) {
               setFacing(canvas.isHeld(4));
               setAnim(1, jumpFacingLeft ^ facingLeft);
               velX = jumpFacingLeft ^ facingLeft ? 0 : runSpeed;
               break;
            }
            setAnim(68, false);
            break;
         }
         if(this.anim == 66 && animFinished) {
            setAnim(67, false);
            break;
         }
         if(this.anim == 68 && animFinished) {
            facingLeft = !facingLeft;
            setAnim(1, false);
            break;
         }
         if(canvas.isPressed(161)) {
            changeState(1);
            jumpFacingLeft = facingLeft;
            break;
         }
         if(canvas.isPressed(1048576)) {
            if(actionType != 0) {
               if(actionType == 9) {
                  grabTarget = canvas.objectAt(player.behavior[0]);
                  if(grabTarget != null) {
                     setAnim(29, true);
                     changeState(9);
                     break;
                  }
                  changeState(5);
                  break;
               }
               changeState(actionType);
               break;
            }
            if(attackEnabled) {
               changeState(5);
            }
            break;
         }
         if(this.anim < 66) {
            setAnim(0, false);
            velX = 0;
         }
         break;
      case 1:
         if(canvas.isPressed(1048576) && actionType != 0 && actionType == 9) {
            findGrabTarget();
            if(grabTarget != null) {
               setAnim(29, true);
               changeState(9);
            }
         }
         if(this.anim == 6) {
            // ledgeX is used as scratch for the old velY, so entering anim 7 doubles the vertical
            // speed.
            this.ledgeX = this.velY;
            setAnim(7, false);
            this.velY += this.ledgeX;
         } else if(this.anim == 7 && animFinished) {
            setAnim(8, false);
         }
         velX = animData.groupFlags[this.anim];
         // The horizontal speed is the first box entry of the current animation's group, mirrored
         // when facing left.
         velX = animData.boxes[velX << 2];
         if(facingLeft) {
            velX = -velX;
         }
         break;
      case 2:
         if(animFinished) {
            if(this.anim == 12) {
               setAnim(isSolidTile(canvas.mapValue((this.ledgeX >> 8) / 18 + (facingLeft ? -1 : 0), (ledgeY >> 8) / 18 + 1)) ? 13 : 14, false);
            } else if(this.anim == 15) {
               // This lands 1 px past the hit box edge on the ledge side, then a further 12 px
               // forward.
               posX = this.ledgeX + ((facingLeft ? this.hit[0] - 1 : this.hit[2] + 1) << 8);
               posY = ledgeY;
               posX += facingLeft ? -3072 : 3072;
               changeState(0);
            } else {
               setAnim(15, false);
            }
         }
         stepPhysics();
         break;
      case 4:
         if(animFinished) {
            if(health > 0) {
               if(returnState == 18) {
                  changeState(18);
                  break;
               }
               changeState(0);
               moveAndCollide();
               break;
            }
            changeState(6);
         }
         break;
      case 5:
         if(this.anim == 27 || this.anim == 28 || this.anim == 43 || this.anim == 47) {
            checkAttackHit();
         }
         // A second press is buffered only once stepPhysics has reported true. On anims 22 and 44
         // it must land on a frame divisible by 2 or 3.
         if(canvas.isPressed(1048576) && attackType == 0 && attackQueued) {
            if(this.anim != 22 && this.anim != 44) {
               if(this.anim == 23 || this.anim == 41 || this.anim == 45) {
                  attackType = 2;
               }
            } else if(animFrame % 2 == 0 || animFrame % 3 == 0) {
               attackType = 1;
            }
         }
         if(!attackQueued) {
            attackQueued = stepPhysics();
         }
         if(animFinished) {
            attackQueued = false;
            if(attackType == 1) {
               if(this.anim == 22) {
                  if(randomRange(0, 4) < 2) {
                     setAnim(23, false);
                  } else {
                     setAnim(41, false);
                  }
               } else if(this.anim == 44) {
                  setAnim(45, false);
               }
            } else if(attackType == 2) {
               if(this.anim == 23) {
                  setAnim(24, false);
               } else if(this.anim == 41) {
                  canvas.triggerEffect(31);
                  setAnim(42, false);
               } else if(this.anim == 45) {
                  canvas.triggerEffect(31);
                  setAnim(46, false);
               }
            } else if(this.anim >= 24 && this.anim < 28) {
               if(this.anim == 25) {
                  canvas.triggerEffect(31);
               }
               // anim is incremented before the call, so 24 to 27 chain through to 28. Anim 28
               // itself falls to the else branch and ends in state 3.
               setAnim(++this.anim, true);
            } else if(this.anim == 42) {
               if(animFinished) {
                  setAnim(43, false);
               }
            } else if(this.anim == 46) {
               setAnim(47, false);
            } else {
               changeState(this.anim == 28 ? 3 : 0);
            }
            // accel_x is mirrored after the new animation or state has been set.
            if(facingLeft) {
               accel_x = -accel_x;
            }
            // This is cleared so each combo step needs its own press.
            attackType = 0;
         }
         break;
      case 6:
         if(this.anim == 21) {
            if(!isSolid(canvas.tileAt(posX, posY))) {
               break;
            }
            setAnim(20, false);
            canvas.deathTriggered = true;
            canvas.deathTimer = 0;
         }
         if(!canvas.deathTriggered) {
            canvas.deathTriggered = true;
            canvas.deathTimer = 0;
         }
         break;
      case 7:
         if(this.anim == 51) {
            if(animFinished) {
               setAnim(52, false);
            }
            break;
         }
         if(this.anim != 52 && this.anim != 9) {
            if(this.anim != 53 && this.anim != 56 && this.anim != 63) {
               if(this.anim != 54 && this.anim != 55 && this.anim != 57 || this.velY < 0) {
                  break;
               }
               setAnim(57, false);
               break;
            }
            if(canvas.isPressed(1048576)) {
               if(actionType == 9) {
                  grabTarget = canvas.objectAt(player.behavior[0]);
                  if(grabTarget != null) {
                     setAnim(29, true);
                     changeState(9);
                  }
               }
               break;
            }
            if(this.velY >= 0) {
               setAnim(56, false);
            }
            if(canvas.isHeld(8)) {
               setFacing(false);
               if(behavior[2] > 0) {
                  velX = 768;
               }
               break;
            }
            if(canvas.isHeld(4)) {
               setFacing(true);
               if(behavior[2] > 0) {
                  velX = -768;
               }
            }
            break;
         }
         if(animFinished) {
            canvas.delayTimer = 30;
            setAnim(8, false);
         }
         break;
      case 8:
         if(this.anim == 38) {
            canvas.forceCamera = true;
            setAnim(35, false);
            // column and row are plain pixels here and are shifted to fixed point only when passed
            // to tileAt.
            int column = (posX >> 8) + this.hit[2] - 1;
            boolean found = false;
            // look for a run of five solid tiles ahead of the cart
            for(int row = (posY >> 8) + this.hit[1]; row < (posY >> 8) + this.hit[3] + 18; row += 18) {
               found = false;
               if(isSolid(canvas.tileAt(column << 8, row << 8))) {
                  found = true;
                  for(int step = 1; step < 5; step++) {
                     if(!isSolid(canvas.tileAt(column + 18 * step << 8, row << 8))) {
                        found = false;
                        break;
                     }
                  }
                  if(found) {
                     break;
                  }
               }
            }
            if(!found) {
               break;
            }
            boolean searchUp = true;
            int row;
            for(row = (posY >> 8) + this.hit[1]; isSolid(canvas.tileAt(column << 8, row << 8)) && row < canvas.mapHeight * 18; row += 18) {
            }
            if(row < canvas.mapHeight * 18 && !isSolid(canvas.tileAt(column << 8, row << 8))) {
               // This puts the hit box top 1 px inside the first free tile found below.
               posY = row - row % 18 + 1 - this.hit[1] << 8;
               searchUp = false;
            }
            if(searchUp) {
               int top;
               for(top = (posY >> 8) + this.hit[3]; isSolid(canvas.tileAt(column << 8, top << 8)) && top >= 0; top -= 18) {
               }
               // This puts the hit box bottom on the last pixel of the free tile found above. For
               // example, top 50 gives 36 + 17 = 53.
               posY = top - top % 18 + 18 - 1 - this.hit[3] << 8;
            }
            break;
         }
         // The vertical speed and acceleration are saved and put back around setAnim, so switching
         // between 35, 36 and 37 keeps the current vertical motion.
         if(canvas.isHeld(1)) {
            int oldVelY = this.velY;
            int oldAccelY = this.accel_y;
            setAnim(36, false);
            this.velY = oldVelY;
            this.accel_y = oldAccelY;
            if(storedY >= 0) {
               applyMotionData();
            }
         } else if(canvas.isHeld(2)) {
            int oldVelY = this.velY;
            int oldAccelY = this.accel_y;
            setAnim(37, false);
            this.velY = oldVelY;
            this.accel_y = oldAccelY;
            if(storedY <= 0) {
               applyMotionData();
            }
         } else if(this.anim == 36 || this.anim == 37) {
            int oldVelY = this.velY;
            int oldAnim = this.anim;
            setAnim(35, false);
            // storedY latches the direction just released: 1 after 36, -1 after 37. It stays
            // nonzero until the decay below ends.
            storedY = oldAnim == 36 ? 1 : -1;
            this.velY = oldVelY;
         }
         if(storedY != 0) {
            this.accel_y = 0;
            // Each tick removes a quarter of velY, with integer division rounding toward zero. For
            // example, -1024 goes to -768, -576, -432, -324, then -243, which is within 1 px, so
            // motion stops.
            this.velY -= this.velY / 4;
            if(storedY > 0 && this.velY >= -256 || storedY < 0 && this.velY <= 256) {
               storedY = 0;
               this.velY = 0;
               if(this.anim != 35) {
                  applyMotionData();
               }
            }
         }
         break;
      case 9:
         canvas.forceCamera = true;
         if(climbStep < 3) {
            if(++climbStep == 3) {
               int headY = posY - 6400;
               // ratio is 60 px (3932160 is 15360 << 8) divided by the distance. The two blends
               // below therefore put the head (25 px above posY) on the line to the target, 60 px
               // from it. When closer than 60 px, ratio exceeds 256 and pushes the head outward.
               // The distance must not be zero.
               int ratio = 3932160 / distance(climbTargetX - posX, climbTargetY - headY);
               posX = posX * ratio + climbTargetX * (256 - ratio) >> 8;
               int newHeadY = headY * ratio + climbTargetY * (256 - ratio) >> 8;
               posY = newHeadY + 6400;
               arcOriginX = posX;
               arcOriginY = posY;
               // The width is twice the horizontal gap, so the swing reaches the mirrored point on
               // the far side of the target. When the sprite starts right of the target, arcStepX
               // begins at 8, where easeTable peaks at 32, so the first frame lands on the right
               // end.
               arcWidth = climbTargetX - posX << 1;
               if(arcWidth < 0) {
                  arcWidth = -arcWidth;
                  arcOriginX -= arcWidth;
                  arcStepX = 8;
               } else {
                  arcStepX = 0;
               }
               arcHeight = climbTargetY + 15360 - newHeadY >> 1;
               arcStepY = 0;
               climbStep = 4;
               climbReset = false;
            }
         } else if(climbStep != 5) {
            if(!canvas.isPressed(1048579)
                  && (this.anim == 31 || (!canvas.isPressed(32) || posX >= grabTarget.posX) && (!canvas.isPressed(128) || posX <= grabTarget.posX))) {
               // This runs once per swing: when the ease index first reaches 4, the arc is
               // replaced by a fixed 120 px wide, 5 px high sway.
               if(!climbReset && arcStepX == 4) {
                  arcOriginX = climbTargetX - 15360;
                  arcOriginY = climbTargetY + 12800 + 6400;
                  arcWidth = 30720;
                  arcHeight = 1280;
                  climbReset = true;
               }
               if(arcWidth != 0 || arcHeight != 0) {
                  // The arc is recomputed around the target every tick. x follows easeTable over
                  // 16 steps and y follows bounceTable over 8, each as a weight out of 32. For
                  // example, width 30720 at step 4 (weight 16) gives target - 60 px + 60 px =
                  // target.
                  arcOriginX = climbTargetX - (arcWidth >> 1);
                  arcOriginY = climbTargetY + 15360 + 6400 - arcHeight;
                  posX = arcOriginX + (arcWidth * easeTable[arcStepX] >> 5);
                  posY = arcOriginY + (arcHeight * bounceTable[arcStepY] >> 5);
                  if(++arcStepX >= easeTable.length) {
                     arcStepX = 0;
                  }
                  if(++arcStepY >= bounceTable.length) {
                     arcStepY = 0;
                  }
               }
               // distX is in pixels. Within 30 px of the target the centred pose 31 is used.
               int distX = posX - climbTargetX >> 8;
               if(Math.abs(distX) < 30) {
                  setAnim(31, true);
                  targetSlot = -1;
               } else if(distX > 0 ? !facingLeft : facingLeft) {
                  setAnim(32, true);
                  spawnSubSprite(9);
               } else {
                  setAnim(30, true);
                  targetSlot = -1;
               }
               // While the target reports storedY above storedX, its horizontal speed is added to
               // this sprite's.
               if(grabTarget != null && grabTarget.storedY > grabTarget.storedX) {
                  velX += grabTarget.velX;
               }
            } else {
               targetSlot = -1;
               grabTarget.release();
               if(this.anim == 31) {
                  changeState(3);
               } else {
                  findGrabTarget();
                  if(grabTarget != null && this.anim == 32) {
                     setAnim(30, true);
                     changeState(9);
                     break;
                  }
                  if(this.anim == 30) {
                     facingLeft = !facingLeft;
                  }
                  changeState(1);
                  setAnim(7, false);
                  // climbStep 5 makes both branches of this state do nothing.
                  climbStep = 5;
               }
               canvas.forceCamera = true;
            }
         }
         stepPhysics();
         break;
      case 11:
         if(this.anim == 33) {
            if(animFinished) {
               posY -= 12800;
               setAnim(34, false);
            }
            break;
         }
         this.accel_y = 512;
         accel_x = 0;
         if(canvas.isHeld(4)) {
            facingLeft = true;
            accel_x = -512;
         } else if(canvas.isHeld(8)) {
            facingLeft = false;
            accel_x = 512;
         } else if(canvas.isHeld(1048577)) {
            this.accel_y = -512;
            if(this.velY < 0) {
               this.velY = 512;
            }
         }
         // Both speeds are capped at 6 px per tick (1536) in either direction.
         if(Math.abs(velX) > 1536) {
            velX = velX < 0 ? -1536 : 1536;
         }
         if(Math.abs(this.velY) > 1536) {
            this.velY = this.velY < 0 ? -1536 : 1536;
         }
         break;
      case 14:
         if(fadeStep < 3) {
            fadeStep = 3;
            break;
         }
         if(fadeStep == 3) {
            fadeStep = 4;
            break;
         }
         // The third tick removes the sprite and returns early, skipping frame advance, movement
         // and the prevX/prevY update.
         setAlive(false);
         pendingFades--;
         return;
      case 15:
         for(int index = 0; index < canvas.objectCount; index++) {
            Sprite other = canvas.objects[index];
            if(((other.kind == 13 && other.anim == 16) || (other.kind == 6 && other.anim == 0)
                  || (other.kind == 14 && other.anim == 13) || (other.kind == 9 && other.anim == 4))
                  && canvas.contains(other)
                  && (posX < other.posX && !facingLeft || posX > other.posX && facingLeft)) {
               setAnim(other.kind == 9 ? 29 : 40, false);
               // Music starts only on frame 1 of anim 40.
               if(this.anim == 40 && animFrame == 1) {
                  canvas.playMusic(3);
               }
               if(this.attached != null) {
                  velX = this.attached.velX;
               }
               // offsetX and offsetY are plain pixels. Only the first matching object in front is
               // used.
               offsetX = (other.posX >> 8) + other.body[0];
               offsetY = (other.posY >> 8) + other.body[1];
               if(animFinished) {
                  if(other.kind == 13) {
                     other.setAnim(17, false);
                  } else if(other.kind == 9) {
                     other.release();
                  } else if(other.kind == 14) {
                     other.setAnim(15, false);
                  } else if(other.kind == 6) {
                     offsetX = (other.posX >> 8) + other.hit[facingLeft ? 2 : 0];
                     offsetY = (other.posY >> 8) + other.hit[1] + 3;
                     other.pickUpBy(this);
                  }
               }
               break;
            }
         }
         if(animFinished) {
            changeState(this.attached == null ? 0 : returnState);
            if(state == 18) {
               velX = this.attached.velX;
            }
         }
         break;
      case 16:
         if(canvas.isHeld(12) && (!canvas.isHeld(4) || facingLeft) && (!canvas.isHeld(8) || !facingLeft)) {
            break;
         }
         this.attached.setAnim(this.attached.kind == 14 ? 0 : this.attached.behavior[0], false);
         changeState(0);
         break;
      case 17:
         if(animFinished) {
            if(this.anim == 12) {
               setAnim(14, false);
               break;
            }
            if(this.anim == 14) {
               setAnim(15, false);
            }
            break;
         }
         if(this.anim == 15) {
            int probeY = posY + (this.hit[1] << 8);
            int probeX = posX;
            int step = this.hit[0] << 8;
            int nextX;
            // The first probe is hit[0] px in from posX. Later probes step one tile (18 px) and
            // stop before the hit box right edge.
            for(; (nextX = probeX + step) < posX + (this.hit[2] << 8); probeX = nextX, step = 4608) {
               if(isSolid(canvas.tileAt(nextX, probeY))) {
                  posX = this.attached.posX + ((facingLeft
                        ? this.attached.hit[2] - this.hit[0] + 1
                        : this.attached.hit[0] - this.hit[2] - 1) << 8);
                  posY = this.attached.posY;
                  this.attached = null;
                  changeState(3);
                  velX = 0;
                  break;
               }
            }
         }
         break;
      case 18:
         jumpFacingLeft = facingLeft;
         if(this.attached.kind == 14 && this.attached.anim == 1 || this.attached.kind == 15 && this.attached.anim == 12) {
            if(this.attached.kind == 14 && this.attached.anim == 2) {
               break;
            }
            if(offsetX == 0) {
               // The ride offset starts at 2 px, with its sign taken from the parity of stateTick.
               offsetX = 512;
               if((canvas.stateTick & 1) == 0) {
                  offsetX = -offsetX;
               }
            } else if(offsetX > 0 && animFrame > 0) {
               if(canvas.isHeld(4)) {
                  offsetX = 0;
                  posX = this.attached.posX;
                  // A negative animFrame disables the sideways offset and the vertical bob until
                  // it counts back above zero.
                  animFrame = -8;
               } else {
                  spawnSubSprite(7);
               }
            } else if(offsetX < 0 && animFrame > 0) {
               if(canvas.isHeld(8)) {
                  offsetX = 0;
                  posX = this.attached.posX;
                  animFrame = -8;
               } else {
                  spawnSubSprite(8);
               }
            }
            player.velX = this.attached.velX + (player.animFrame > 0 ? offsetX : 0);
            player.posY = this.attached.posY + this.attached.velY + (this.attached.hit[1] << 8);
            if(player.animFrame > 0) {
               player.posY += player.animFrame << 8;
            }
            if(canvas.isPressed(161)) {
               changeState(1);
               if(this.attached.abilityFlags == 1280) {
                  this.attached.setAnim(this.attached.behavior[0], false);
               }
               this.attached = null;
            }
            break;
         }
         if(this.anim == 22 && !animFinished) {
            stepPhysics();
            break;
         }
         // Standing at the platform edge with the platform not moving back under the sprite snaps
         // it to that edge and starts anim 66.
         if(this.anim == 0 && this.attached.kind != 18 && (facingLeft && posX < this.attached.posX + (this.attached.hit[0] << 8)
               && this.attached.velX >= 0 || !facingLeft && posX > this.attached.posX + (this.attached.hit[2] << 8) && this.attached.velX <= 0)) {
            posX = this.attached.posX + this.attached.velX + (this.attached.hit[facingLeft ? 0 : 2] << 8);
            setAnim(66, false);
            break;
         }
         if(this.anim == 66 && animFinished) {
            setAnim(67, false);
            break;
         }
         if(this.anim == 68 && animFinished) {
            facingLeft = !facingLeft;
            setAnim(1, false);
            break;
         }
         if(canvas.isHeld(12)) {
            if(this.anim != 66 && this.anim != 67 || (!facingLeft || !canvas.isHeld(8)) && (facingLeft || !canvas.isHeld(4))) {
               setFacing(canvas.isHeld(4));
               setAnim(1, jumpFacingLeft ^ facingLeft);
               velX = runSpeed;
            } else {
               posX = this.attached.posX + this.attached.velX + (this.attached.hit[facingLeft ? 0 : 2] << 8);
               setAnim(68, false);
            }
            velX += this.attached.velX;
            break;
         }
         if(canvas.isPressed(161)) {
            changeState(1);
            this.velY += this.attached.velY;
            velX += this.attached.velX;
            this.attached = null;
            break;
         }
         if(canvas.isPressed(1048576)) {
            if(actionType == 15) {
               changeState(15);
               break;
            }
            if(actionType == 9) {
               grabTarget = canvas.objectAt(player.behavior[0]);
               if(grabTarget != null) {
                  setAnim(29, true);
                  changeState(9);
                  break;
               }
               changeState(5);
               break;
            }
            setAnim(22, false);
            velX = this.attached.velX;
            break;
         }
         if(this.anim < 66) {
            setAnim(0, false);
            velX = this.attached.velX;
         }
         break;
      case 19:
         if(player.anim == 64) {
            posX = this.attached.posX;
            posY = this.attached.posY;
         }
         if(animFinished && this.anim == 50) {
            setAnim(64, false);
            this.attached.setAnim(8, false);
            break;
         }
         if(this.anim == 64 && this.attached.health == 0 && animFrame > 1 && canvas.isPressed(1048577)) {
            this.attached.setAnim(7, false);
            this.attached.health = 10;
            break;
         }
         if(animFinished && this.anim == 49) {
            posX = this.attached.posX + ((posX > this.attached.posX
                  ? this.attached.hit[2] - this.hit[0]
                  : this.attached.hit[0] - this.hit[2]) << 8);
            this.attached.setAnim(8, false);
            this.attached = null;
            attackEnabled = true;
            // cooldown is set to 60 ticks after the release.
            cooldown = 60;
            changeState(0);
         }
         break;
      case 20:
         if(storedX > 0) {
            setAnim(storedX, false);
            storedX = 0;
         }
         break;
      case 22:
         // Returning here skips the shared tail: no frame advance, movement or camera clamp.
         return;
      case 23:
         if(this.anim == 33) {
            if(animFinished) {
               posY -= 12800;
               setAnim(39, false);
               accel_x = facingLeft ? -512 : 512;
            }
            break;
         }
         storedX = velX;
         storedY = this.velY;
         if(canvas.isHeld(4)) {
            jumpFacingLeft = true;
            facingLeft = true;
            setAnim(35, false);
            velX = -1536;
         } else if(canvas.isHeld(8)) {
            jumpFacingLeft = false;
            facingLeft = false;
            setAnim(35, false);
            velX = 1536;
         } else if(canvas.isHeld(1048577)) {
            setAnim(36, false);
            this.velY = -1536;
         } else if(canvas.isHeld(2)) {
            setAnim(37, false);
            this.velY = 1536;
         } else {
            setAnim(39, false);
         }
         // A component left at 0 by the key handling takes the value saved before it.
         if(velX == 0) {
            velX = storedX;
         }
         if(this.velY == 0) {
            this.velY = storedY;
         }
         if(velX < -1536) {
            velX = -1536;
         }
         break;
      default:
         break;
      }
      // highFall is set once velY reaches 31 px per tick (7936).
      highFall = this.velY >> 8 > 30 ? (byte) 1 : (byte) 0;
      // actionType is cleared every tick, so it only counts if it is set again before the next
      // update.
      actionType = 0;
      advanceFrame();
      boolean inCart = state == 8;
      // lastSpeed must be recorded before collision can zero velX, because a zero velX afterwards
      // is what signals a crash.
      lastSpeed = velX;
      if(inCart && isOnGround()) {
         this.velY = 0;
      }
      // States 20 and 6 never move through this call, and a crashed cart waits out crashTimer
      // first.
      if((velX != 0 || this.velY != 0) && state != 20 && state != 6 && (state != 8 || crashTimer <= 0)) {
         moveAndCollide();
      }
      if(inCart) {
         if(canvas.universe == 3) {
            // levelWidth * 18 << 7 is half the level width in fixed point. Target speed climbs
            // from 8 at the start to 12 just before the midpoint, then holds at 13. For example,
            // with 1800 px, posX at 450 px gives 5 * 115200 / 230400 + 8 = 10.
            canvas.targetSpeed = posX >= canvas.levelWidth * 18 << 7 ? 13 : 5 * posX / (canvas.levelWidth * 18 << 7) + 8;
         }
         if(health <= 0) {
            changeState(6);
         }
         if(velX != 0) {
            // cartSpeed rises by one only every third tick. velX gets the same 1 px so the gap
            // does not grow.
            if(canvas.cartSpeed < canvas.targetSpeed && canvas.stateTick % 3 == 0) {
               canvas.cartSpeed++;
               velX += 256;
            }
            // Within 1 px the speed snaps to cartSpeed; otherwise a fifth of the gap closes per
            // tick.
            if(Math.abs(velX - (canvas.cartSpeed << 8)) < 256) {
               velX = canvas.cartSpeed << 8;
            }
            if(velX != canvas.cartSpeed << 8) {
               velX += ((canvas.cartSpeed << 8) - velX) / 5;
            }
            // In cart state, storedX is the farthest the cart may run ahead of the camera. Past
            // it, full speed drops by 1 px per tick.
            if(posX - (canvas.cameraX << 8) > storedX && velX == canvas.cartSpeed << 8) {
               velX = canvas.cartSpeed - 1 << 8;
            }
         } else {
            // the cart hit something: slow down and lose one point of health
            setAnim(38, false);
            // lastSpeed was taken before moveAndCollide, so the halving uses the speed from before
            // the impact.
            velX = lastSpeed / 2;
            canvas.cartSpeed /= 2;
            // While crashTimer is positive, the movement call above is skipped.
            crashTimer = 10;
            health--;
            if(health <= 0) {
               changeState(6);
            }
         }
      }
      if(this.velY < 0 && hitsCeiling(true)) {
         this.velY = 0;
         this.accel_y = 0;
      }
      if(canvas.freezeCam) {
         if(posX + velX < canvas.cameraX << 8) {
            if(state == 20) {
               canvas.triggerEffect(14);
            } else {
               velX = 0;
               posX = canvas.cameraX << 8;
            }
         } else if(posX + velX >= canvas.cameraX + 176 << 8) {
            if(state == 20) {
               canvas.triggerEffect(14);
            } else {
               velX = 0;
               posX = canvas.cameraX + 176 << 8;
            }
         }
      }
      prevX = posX;
      prevY = posY;
   }
}
