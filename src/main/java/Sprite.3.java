public final class Sprite
{
    /**
     * posX, posY and the velocities are fixed point with 8 fractional bits. Hitbox edges are
     * whole-unit offsets, so the code shifts them left by 8 before adding them to a position; for
     * example, 4608 is 18 units.
     */
    int posX;
    int posY;
    int timer;
    int velX;
    int velY;
    int accelX;
    int accel;
    int kind; //这意味着sprite的类别
    int state;
    int frame;
    boolean airborne;
    int countdown2;
    int mode;
    int comboCount;
    int frameCount2;
    int slot;
    short extraFlags;
    short[] behavior;
    public boolean facingLeft;
    public boolean active2;
    public boolean active;
    public boolean prevFacingLeft;
    /**
     * Edge offsets from pos, in this index order: minimum x, minimum y, maximum x, maximum y.
     */
    short[] hitbox = new short[4];
    short[] boundsB = new short[4];
    int actionTimer;
    int energy = 2;
    byte cycle = 0;

    static boolean bonusFlag;
    static Sprite selectedSprite;
    Sprite carrier;

    public static byte animPhase;
    public static int bonusC;
    public static byte deathCount;
    public int abilityFlags;
    public boolean counterEnabled;

    public static Sprite player;
    public int targetIndex;
    public int hitResult;

    public static final short collisionTable[][] = {
            {
                    19, 4098, -1
            }, {
            19, 4098, -1
    }, {
            6, 6, 23
    }, {
            6, 6, 8215
    }
    };

    private int hitActor;
    private int deltaX;
    private int deltaY;
    int baseDist;

    private boolean updateCollisions()
    {
        if (frameCount2 < 0)
            return false;
        // The arithmetic shift rounds toward negative infinity, so a small upward velY such as
        // -100 still gives i = -1.
        int i = velY >> 8;
        if (velY != 0)
            hitbox[velY <= 0 ? 1 : 3] += i;

        int stopped = 0;
        if (velY > 6912)
        {
            hitbox[1] -= velY >> 8;
        } else
        if ((comboCount == 7 || comboCount == 3) && mode == 0)
        {
            comboCount = 0;
            hitbox[1] -= 32;
            stopped = 1;
        }

        boolean flag1;
        boolean flag = flag1 = false;

        // j limits the push velocity to the first overlapping 1024 object. flag and flag1 mark a
        // blocker found on the right or left side. Only objects earlier in the array have set
        // these flags, so array order affects the result.
        int j = 0;
        for (int k = 0; k < Game.objectsAlive; k++)
        {
            Sprite sprite;
            if ((sprite = Game.objects[k]).abilityFlags == 1024 && j == 0 && mode == 0 && sprite.collidesHitBox(this))
            {
                if (state != 50)
                {
                    // Objects with abilityFlags 1024 carry their push velocity in energy.
                    velX = sprite.energy;
                    if (baseDist != 0)
                        velX += baseDist;
                    if (flag && velX > 0 || flag1 && velX < 0)
                        velX = 0;
                } else
                {
                    velX = 0;
                }
                j = 1;
                prevFacingLeft = facingLeft;
            }
            if (sprite.kind == 13 && sprite.state == 6 && collidesDrawBox(sprite))
            {
                carrier = sprite;
                // bonusFlag is static and shared by every sprite. It is false only when this
                // sprite is level with the carrier and faces toward it.
                if (posY == sprite.posY && (facingLeft && posX > sprite.posX || !facingLeft && posX < sprite.posX))
                    bonusFlag = false;
                else
                {
                    bonusFlag = true;
                    hitActor = -1;
                }
                if (mode != 0 || bonusFlag)
                {
                    if ((mode == 3 || state == 8) && sprite.collidesHitBox(this))
                        changeState(18);
                } else
                {
                    spawnSubSprite(sprite.posX != Sprite.mapSlot(sprite.slot) ? 6 : 9);
                    if (Game.isPressed(0x100000))
                    {
                        changeState(19);
                        setAnimation(0, false);
                        sprite.setAnimation(7, false);
                    }
                }
            }
            if (sprite.kind == 15 && (sprite.state == 1 || sprite.state == 2 || sprite.state == 4) && collidesDrawBox(sprite))
            {
                if (hitResult == 0)
                    handleCollision(sprite, 1, -7);
                if (mode != 11 && mode != 23 && mode != 18)
                {
                    if ((mode == 0 || mode == 3 || mode == 1) && sprite.state == 4)
                    {
                        changeState(4);
                    }
                } else
                {
                    // In modes 11, 23 and 18, touching this object restores deltaX and deltaY and
                    // stops all motion.
                    posX = deltaX;
                    posY = deltaY;
                    accel = 0;
                    velX = 0;
                    velY = 0;
                }
            }
            if (sprite.kind == 16 && sprite.state == 3 && collidesDrawBox(sprite))
            {
                if (Game.levelIndex == 7)
                    continue;
                velX = 0;
                accelX = 0;
                if (posX > sprite.posX)
                    posX = sprite.posX + ((int) sprite.boundsB[2] - hitbox[0] << 8);
                else
                    posX = sprite.posX + ((int) sprite.boundsB[0] - hitbox[2] << 8);
            }
            // The checks above also run for this sprite itself and for objects that are not live.
            // Everything below needs a live, overlapping other object.
            if (sprite == this || !sprite.isLive() || !sprite.collidesHitBox(this))
                continue;
            if (sprite.abilityFlags == 256 && energy > 0 && velY > 0 && mode != 5)
            {
                // Removes the fall stretch so the landing test uses the real box, then restores
                // the stretch if the real box misses. velY > 0 guarantees that i was added to
                // index 3.
                hitbox[3] -= i;
                if (sprite.collidesHitBox(this))
                {
                    posX = sprite.posX;
                    posY = sprite.posY;
                    // Kind 10 holds the sprite 22 units lower.
                    if (sprite.kind == 10)
                        posY += 5632;
                    behavior[2] = sprite.behavior[2];
                    facingLeft = sprite.behavior[1] < 0;
                    if (sprite.behavior[1] == 0)
                        facingLeft = sprite.facingLeft;
                    if (sprite.behavior[2] <= 0 || state != 56 || (velX <= 0 || sprite.facingLeft) && (velX >= 0 || !sprite.facingLeft))
                        setAnimation(sprite.behavior[0], false);
                    else
                        setAnimation(55, false);
                    sprite.setAnimation(sprite.state + 1, false);
                    changeState(7);
                    Game.playMusic(4);
                } else
                {
                    hitbox[3] += i;
                }
            } else
            if (sprite.abilityFlags == 512)
            {
                if (mode == 1 && (facingLeft && posX > sprite.posX || !facingLeft && posX < sprite.posX || velY > 0) || mode == 7 || mode == 3 || mode == 9 || stopped != 0)
                {
                    setAnimation(51, false);
                    changeState(7);
                    posX = sprite.posX;
                    if (sprite.kind == 13 && (sprite.state == 13 || sprite.state == 31))
                    {
                        posY = sprite.posY + (sprite.hitbox[1] << 8) + 2560;
                        sprite.facingLeft = facingLeft;
                        sprite.setAnimation(sprite.state + 1, false);
                    } else
                    {
                        posY = sprite.posY + (sprite.hitbox[1] << 8);
                    }
                    if (sprite.kind == 13 && (sprite.state == 9 || sprite.state == 11))
                    {
                        sprite.facingLeft = facingLeft;
                        sprite.setAnimation(sprite.state + 1, false);
                    }
                }
            } else
            if (sprite.abilityFlags == 1280 && sprite.state == sprite.behavior[0])
            {
                carrier = sprite;
                if (mode != 0 && mode != 16)
                {
                    if (velY > 0)
                    {
                        tryAttackTarget(sprite);
                    } else
                    if (mode == 1 && (posY + (hitbox[1] << 8)) - 4608 < sprite.posY + (sprite.hitbox[1] << 8) && (posX > sprite.posX && facingLeft || posX < sprite.posX && !facingLeft))
                    {
                        handleHeadOnCollision(sprite);
                    } else
                    if (mode == 17 && airborne && state == 15)
                        changeState(18);
                } else
                if ((posY - sprite.posY < 4608 || sprite.posY - posY < 4608) && (Game.isHeld(4) && posX > sprite.posX && facingLeft || Game.isHeld(8) && posX < sprite.posX && !facingLeft))
                {
                    changeState(16);
                    setAnimation(59, false);
                    if (facingLeft)
                    {
                        // Places this sprite against the object's near edge with 2 units of
                        // overlap, so the overlap test still holds next frame.
                        posX = sprite.posX + ((sprite.hitbox[2] - hitbox[0]) - 2 << 8);
                    } else
                    {
                        posX = sprite.posX + ((sprite.hitbox[0] - hitbox[2]) + 2 << 8);
                    }
                    sprite.facingLeft = facingLeft;
                    sprite.setAnimation(sprite.behavior[0] + 1, false);
                    sprite.velX = velX;
                    sprite.velY = velY;
                    continue;
                }
            } else
            if (sprite.kind == 14 && (sprite.state == 8 || sprite.state == 4) && (velY > 0 || stopped != 0))
            {
                carrier = sprite;
                if (tryAttackTarget(sprite) && sprite.state == 4)
                {
                    sprite.setAnimation(8, false);
                    if (Game.levelIndex == 4)
                    {
                        // Integer division truncates toward zero: 1000 becomes 750 and -5 becomes
                        // -3.
                        sprite.velX = sprite.velX * 3 / 4;
                    }
                    sprite.timer = 0;

                    posX = sprite.posX;
                }
            }
            // Requires the object's posY to be more than 30 units below this sprite's maximum-y
            // edge.
            if (sprite.canCounter() && sprite.kind != 5 && sprite.posY - posY - (hitbox[3] << 8) > 7680 && state != 27 && sprite.tryEngage(this))
            {
                setAnimation(9, false);
                changeState(7);
                bonusFlag = true;
                continue;
            }
            // In mode 1, standing exactly on the object's top edge does not count as a side block.
            if (mode == 1 && posY == sprite.posY + (sprite.hitbox[1] << 8))
                continue;
            if (sprite.kind == 17)
            {
                onInteract(sprite);
                continue;
            }
            if ((sprite.kind == 13 && sprite.state != 22 && (sprite.state != 9 && sprite.state != 11 || state != 52) && (sprite.state != 24 || mode == 5 || mode == 1 || mode == 3 || mode == 4 || mode == 0) && (sprite.state != 25 || mode == 5) && sprite.state != 13 && sprite.state != 15 && sprite.state != 31 && sprite.state != 33 && (sprite.state != 6 || mode != 18) && sprite.state != 18 || sprite.kind == 6 && sprite.state != 16 && sprite.state != 20 || sprite.kind == 4 && sprite.state != 27 && sprite.state != 31 && sprite.state != 4 && mode != 18 || sprite.kind == 11 && sprite.state != 2 && sprite.state != 3 || sprite.kind == 14 && (sprite.state == 12 || sprite.state == 13 || sprite.state == 15 || sprite.state < 8 && (mode == 0 || mode == 5) || sprite.state == 0) || sprite.kind == 15 && sprite.state == 3 || sprite.kind == 16 && sprite.state != 3 || sprite.kind == 5 || sprite.kind == 18 && sprite.state >= 7 && mode != 18) && (Game.levelIndex != 7 || sprite.kind != 16) && (velX >= 0 || sprite.posX <= posX) && (velX <= 0 || sprite.posX >= posX) && (carrier != sprite || mode != 4 || comboCount != 18))
            {
                accelX = velX;
                velX = 0;
                if (baseDist != 0 && velX == 0)
                {
                    // velX temporarily holds the old posX while the push-out position is tested
                    velX = posX;
                    if (accelX >= 0 && (accelX != 0 || posX <= sprite.posX))
                        posX = sprite.posX + (sprite.hitbox[0] - hitbox[2] << 8);
                    else
                        posX = sprite.posX + (sprite.hitbox[2] - hitbox[0] << 8);
                    // If the pushed-out position puts the leading edge in tile 1, the old position
                    // is restored. Objects of kind 6 or 4 are moved out of the way instead.
                    if (1 == Game.tileAt(posX + (hitbox[facingLeft ? 2 : 0] << 8), posY - 512))
                    {
                        posX = velX;
                        if (sprite.kind == 6 || sprite.kind == 4)
                            if (posX > sprite.posX)
                                sprite.posX = posX + (hitbox[0] - sprite.hitbox[2] << 8);
                            else
                                sprite.posX = posX + (hitbox[2] - sprite.hitbox[0] << 8);
                    }
                    velX = 0;
                }
                accelX = 0;
                // Records which side the blocker is on, so a later 1024 object cannot push this
                // sprite into it.
                if (posX < sprite.posX)
                    flag = true;
                else
                    flag1 = true;
            }
        }

        // Always returns false, whether or not a collision happened.
        computeBounds();
        return false;
    }

    private boolean tryAttackTarget(Sprite target)
    {
        // Despite the name, width is the target's minimum-x edge in fixed point, and j is its
        // maximum-x edge.
        int width = (target.posX + (target.hitbox[0] << 8));
        int j;
        j = (target.posX + (target.hitbox[2] << 8));
        // Proceeds only if this sprite's top edge was above the target's top edge before this
        // frame's move.
        if (posY + (hitbox[1] << 8) - velY < target.posY + (target.hitbox[1] << 8))
        {
            if (target.abilityFlags == 1280 && (posX < width || posX > j) && posY + (hitbox[1] << 8) + velY + 9216 < target.posY + (target.hitbox[1] << 8))
            {
                return handleHeadOnCollision(target);
            } else
            if (posY + (hitbox[3] << 8) - velY < target.posY + (target.hitbox[1] << 8) && -1 == Game.tileAt(target.posX, target.posY + (target.hitbox[1] - 54 << 8)) && -1 == Game.tileAt(target.posX + (target.hitbox[posX < target.posX ? 0 : 2] << 8), target.posY + (target.hitbox[1] - 54 << 8)))
            {
                changeState(18);
                return true;
            } else
            {
                return target.kind != 14 && handleHeadOnCollision(target);
            }
        } else
        {
            return false;
        }
    }

    private boolean handleHeadOnCollision(Sprite target)
    {
        // A target behind the facing direction is never engaged.
        if (facingLeft && posX < target.posX || !facingLeft && posX > target.posX)
            return false;
        // carrier is read here. Every caller assigns carrier before the call, and it must stay
        // non-null.
        if (energy > 0 && (target.posY >> 8) + target.hitbox[1] < (posY >> 8) + hitbox[1] + (velY >> 8))
        {
            changeState(17);
            setAnimation(12, false);
            posY = carrier.posY + (carrier.hitbox[1] - hitbox[1] << 8);
            // Snaps to the target's edge on the side this sprite faces away from.
            posX = target.posX + (target.hitbox[facingLeft ? 2 : 0] << 8);
            return true;
        }
        if (velY > 0 && posY - velY < target.posY + (target.hitbox[1] << 8))
        {
            changeState(18);
            return true;
        } else
        {
            return false;
        }
    }

    private void spawnChild()
    {
        // deathCount is static, so at most 3 children exist across all sprites. It is incremented
        // only when a spawn succeeds and is never lowered here.
        if (deathCount < 3 && energy > 0)
        {
            Sprite obj;
            if ((obj = Game.spawnObject(0, false)) != null)
            {
                deathCount++;
                obj.posX = posX;
                obj.posY = posY;
                obj.facingLeft = facingLeft;
                obj.accel = 0;
                obj.accelX = 0;
                obj.velY = 0;
                obj.velX = 0;
                obj.cycle = 0;
                obj.state = state;
                obj.frame = frame;
                obj.mode = 14;
                obj.timer = 30;
                obj.active = true;
            }
        }
    }

    private void spawnSubSprite(int type)
    {
        // -1 means no linked sub-sprite. The two sprites record each other's slot, so either one
        // can find the other through Game.objectAt.
        if (targetIndex == -1)
        {
            Sprite obj;
            // If spawning fails, targetIndex stays -1 and the next call tries again.
            if ((obj = Game.spawnObject(25, false)) != null)
            {
                targetIndex = obj.slot;
                obj.setAnimation(type, true);
                obj.posX = posX;
                obj.targetIndex = slot;
                // 15360 is 60 units above this sprite.
                obj.posY = posY - 15360;
                if (this == Sprite.player)
                    hitActor = slot;
            }
        } else
        {
            // An existing link is not respawned. Instead, the linked sprite's countdown2 is reset.
            Game.objectAt(targetIndex).countdown2 = 0;
        }
    }

}
