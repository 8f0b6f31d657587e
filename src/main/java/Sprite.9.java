import java.util.Random;

public final class Sprite {
    int posX;
    int posY;
    int timer;
    int velX;
    int velY;
    int accelX;
    int accel;
    SpriteData animData;
    int kind;
    int state;
    int frame;
    int frameTicks;
    int counter;
    int frameCount;
    boolean controlled;
    int countdown2;
    int mode;
    int comboCount;
    int frameCount2;
    int slot;
    short extraFlags;
    short[] behavior;
    public boolean facingLeft;
    public boolean airborne;
    public boolean active;
    public boolean stunned;
    public boolean prevFacingLeft;
    public boolean carrying;
    short[] hitbox = new short[4];   // [x_off_lo, y_off_lo, x_off_hi, y_off_hi]
    short[] boundsB = new short[4];
    int actionTimer;
    int energy = 2;
    byte cycle = 0;
    static Sprite heldPiece;
    static Sprite activeInstance;
    Sprite carrier;
    static int hitCount;
    static final Random random = new Random();
    public static byte animPhase;
    public static byte defaultStyle;
    public static int bonusX;
    public static int bonusY;
    public static byte inputCode;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int checkpointX;
    public static int checkpointY;
    public static Sprite bonusSprite = null;
    private short[] extraData;
    public int flags;
    public int animX;
    public int animKind;
    public int abilityFlags;
    public boolean active2;
    public static Sprite player;
    public int targetIndex;
    public int alignX;
    public int alertLevel;
    public int stateArg;
    public int lastSpeed;
    public static final short[][] collisionTable = {{19, 4098, -1}, {19, 4098, -1}, {6, 6, 23}, {6, 6, 8215}};
    private int hitActor;
    private int collisionFlags;
    int baseDist;
    byte hurtCode;
    static int chainLength;
    static int lastChainTick;

    /**
     * Keeps activeInstance on the player and picks its animation from this sprite's state. Energy
     * 0 forces animation 3 and skips the rest.
     */
    private void updateSpawn() {
        activeInstance.posX = player.posX;
        activeInstance.posY = player.posY;
        if (activeInstance.energy == 0) {
            activeInstance.setAnimation(3, false);
            return;
        }
        Sprite target;
        int anim;
        switch (this.state) {
            case 7: case 8: case 9:
            case 16:
            case 25:
            case 26:
            case 27:
            case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
                target = activeInstance;
                anim = 1;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                target = activeInstance;
                anim = 1;
                break;
            case 64:
                target = activeInstance;
                anim = 3;
                break;
            case 66:
                activeInstance.facingLeft = this.facingLeft;
                target = activeInstance;
                anim = 4;
                break;
            case 67:
            case 68:
                activeInstance.facingLeft = this.facingLeft;
                target = activeInstance;
                anim = 4;
                break;
            default:
                target = activeInstance;
                anim = 0;
                break;
        }
        target.setAnimation(anim, false);
        // Modes 0 and 18 skip the owner sync.
        if (this.mode != 0 && this.mode != 18) {
            activeInstance.syncWithOwner();
        }
    }

    /**
     * Starts the current state: restarts its animation and sets per-kind timers, behavior slots
     * and abilityFlags. abilityFlags 768 marks tiles at the end, and handleCollision unmarks them.
     */
    public final void advanceState() {
        this.timer = 20;
        setAnimation(this.state, true);
        this.actionTimer = 50;
        Sprite target;
        int next;
        switch (this.kind) {
            case 0:
                if (this.state == 35) {
                    changeState(8);
                    GameCanvas.followCam = true;
                    this.velX = GameCanvas.scrollSpeed << 8;
                } else {
                    changeState(0);
                }
                // The first kind-0 sprite to start becomes the player and camera target. It also
                // creates the companion activeInstance.
                if (player == null) {
                    player = this;
                    GameCanvas.camTarget = this;
                    if (this.facingLeft) {
                        GameCanvas.camX = (this.posX >> 8) - 117;
                    } else {
                        GameCanvas.camX = (this.posX >> 8) - 58;
                    }
                    // Levels 3 and 7 override the facing-based camera offset because they are
                    // assigned afterwards.
                    if (GameCanvas.levelIndex == 3) {
                        GameCanvas.camX = (this.posX >> 8) - 58;
                    }
                    if (GameCanvas.levelIndex == 7) {
                        GameCanvas.camX = (this.posX >> 8) - 80;
                    }
                    if (this.state == 35) {
                        // Stores the player's offset from the camera's left edge in fixed point.
                        this.alignX = this.posX - (GameCanvas.camX << 8);
                    }
                    GameCanvas.camY = (this.posY >> 8) - 132;
                    GameCanvas.spareJ = GameCanvas.camX;
                    GameCanvas.spareK = GameCanvas.camY;
                    this.timer = 60;
                    bonusX = this.posX;
                    bonusY = this.posY;
                    this.energy = 4;
                    this.cycle = defaultStyle;
                    activeInstance = GameCanvas.spawnSprite(29, false);
                    activeInstance.energy = 1;
                    activeInstance.active = true;
                    target = activeInstance;
                    next = 59;
                    target.timer = next;
                }
                break;
            case 4: case 5: case 6:
            case 9: case 12:
            case 18: case 19:
                this.actionTimer = 130;
                this.animX = 0;
                break;
            case 20: case 23:

                this.timer = 5;
                this.actionTimer = 130;
                if (this.kind == 20 && this.state < 6) {
                    this.abilityFlags = 1024;
                    // For kind 20, energy holds a signed direction: -1024 facing right, 1024
                    // facing left.
                    this.energy = this.facingLeft ? 1024 : -1024;
                }

                break;
            case 10: case 17:

                this.actionTimer = 30;
                if (this.state == 0 || this.state == 18) {
                    this.timer = 41;
                } else {
                    this.timer = 30;
                }
                // Kind 17 takes only the timers. The behavior setup below is for kind 10.
                if (this.kind != 10) {

                    break;
                }
                this.abilityFlags = 256;
                if (this.state == 0) {
                    this.behavior[0] = 54;
                    this.behavior[1] = -1;
                } else if (this.state == 2) {
                    this.behavior[0] = 54;
                    this.behavior[1] = 1;
                } else if (this.state == 4 || this.state == 6) {
                    this.behavior[0] = 53;
                    this.behavior[1] = 0;
                    if (this.state == 4) {
                        this.behavior[2] = 55;
                    }
                }
                break;
            case 11:

                this.actionTimer = 130;
                if (this.state == 2) {
                    prepare();
                    target = this;
                    next = 11;
                } else if (this.behavior[0] != -1) {
                    target = this;
                    next = 30;
                } else {
                    target = this;
                    next = 10;
                }
                target.timer = next;
                break;
            case 13:
                if (this.state == 0 || this.state == 16 || this.state == 9 || this.state == 11 || this.state == 2 || this.state == 24 || this.state == 13 || this.state == 31 || this.state == 28) {
                    this.actionTimer = 130;
                    this.timer = 30;
                } else if (this.state == 4 || this.state == 6) {
                    this.actionTimer = 130;
                    this.timer = 9;
                } else if (this.state == 18 || this.state >= 19 && this.state <= 22) {
                    this.actionTimer = 130;
                    this.timer = 9;
                }
                if (this.state == 24) {
                    prepare();
                    this.behavior[0] = 24;
                    this.abilityFlags = 1280;
                }
                if (this.state == 6) {
                    prepare();
                }
                if (this.state == 2 || this.state == 0) {
                    this.abilityFlags = 768;
                } else if (this.state == 9 || this.state == 11 || this.state == 13 || this.state == 31) {
                    this.abilityFlags = 512;
                }
                break;
            case 14:
                this.actionTimer = 130;
                if (this.state == 0) {
                    prepare();
                    alignToTiles(false, true);
                    this.behavior[0] = 0;
                    this.behavior[1] = 1;
                    this.abilityFlags = 1280;
                } else if (this.state == 17) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 53;
                    this.behavior[1] = 0;
                } else if (this.state == 19) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = -1;
                } else if (this.state == 21) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = 1;
                } else if (this.state == 4) {
                    // Drops one tile row (4608, which is 18 pixels) at a time while the tile is
                    // -1. The loop needs a non-(-1) tile somewhere below to end.
                    while (-1 == GameCanvas.tileAt(this.posX, this.posY)) {
                        this.posY += 4608;
                    }
                    alignToTiles(false, true);
                    if (player.isStandingOn(this)) {
                        player.changeState(3);
                        // Shift binds looser than minus, so this is posY + ((hitbox[1]-1) << 8).
                        player.posY = this.posY + (this.hitbox[1] - 1 << 8);
                    }
                } else if (this.state == 12) {
                    this.abilityFlags = 512;
                }
                this.timer = 30;
                if (this.state == 14) {
                    this.timer = 29;
                } else if (this.state == 23) {
                    this.timer = 31;
                }

                break;
            case 15:

                this.actionTimer = 130;
                this.timer = 30;
                // States 11 and 3 get 31 ticks instead of 30.
                if (this.state == 11 || this.state == 3) {
                    this.timer++;
                }
                if (this.state == 11) {
                    prepare();
                    this.behavior[0] = (short) this.state;
                    this.behavior[1] = 1;
                    this.abilityFlags = 1280;
                    this.energy = player.energy;
                    break;
                } else if (this.state >= 5 && this.state < 10) {
                    this.abilityFlags = 256;
                    if (this.state == 5) {
                        this.behavior[0] = 53;
                    } else {
                        this.behavior[0] = 54;
                    }
                    if (this.state == 7) {
                        this.behavior[1] = -1;
                    } else {
                        this.behavior[1] = 0;
                    }
                    break;
                } else if (this.state == 7) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = -1;
                    break;
                } else if (this.state == 9) {
                    this.abilityFlags = 256;
                    this.behavior[0] = 54;
                    this.behavior[1] = 0;
                    break;
                } else if (this.state == 16) {
                    this.abilityFlags = 768;
                    break;
                } else if (this.state == 3) {
                    this.abilityFlags = 512;
                    break;
                } else {
                    break;
                }
            case 16:

                target = this;
                next = 30;
                target.timer = next;
                break;
            case 21:

                if (this.state == 7) {
                    this.timer = 25;
                } else {
                    this.timer = 31;
                }
                if (this.state == 0) {
                    GameCanvas.markTiles(this, 1);
                }
                break;
            case 22:

                setAnimation(40, true);
                heldPiece = this;
                this.alertLevel = this.behavior[0];
                this.stateArg = this.behavior[1];
                this.lastSpeed = 2;
                GameCanvas.counter = -1;
                if (!this.facingLeft) {
                    GameCanvas.triggerEvent(19);
                }
                break;
            case 24: default:


                break;
            case 25:

                this.alertLevel = this.state;
                this.stateArg = this.posY;
                int anim2;
                if (this.state == 10) {
                    anim2 = 12;
                } else {
                    anim2 = 11;
                }
                this.setAnimation(anim2, true);
                this.timer = 32;
                break;
            case 27:

                if (this.state == 0 || this.state == 3) {
                    this.energy = 1;
                } else if (this.state == 1) {
                    this.energy = 0;
                }
                if (this.state == 3) {
                    setAnimation(4, true);
                } else {
                    setAnimation(2, true);
                }
                break;
            case 26:

                this.actionTimer = 130;
                this.alertLevel = this.state;
                setAnimation(12, true);
                break;
        }
        // Pairs with markTiles(this, -1) in handleCollision.
        if (this.abilityFlags == 768) {
            GameCanvas.markTiles(this, 1);
        }
    }

    /**
     * Writes a 10-byte record starting at off. Bytes off..off+2 and off+5 are skipped and left as
     * the caller set them. State goes at off+3, flags at off+4, then big-endian 16-bit pixel X at
     * off+6..7 and Y at off+8..9.
     */
    public final void writeState(byte[] buf, int off) {
        off += 3;
        buf[off++] = (byte) this.state;
        // flag bits: 1 facing left, 4 active, 8 stunned, 16 carrying
        byte b1 = 0;
        // Each bit is added at most once, so += works the same as OR here.
        if (this.facingLeft) b1 = 1;
        if (this.active) b1 += 4;
        if (this.stunned) b1 += 8;
        if (this.carrying) b1 += 16;
        buf[off++] = b1;
        off++;
        // Positions are fixed point with 8 fraction bits. Only the whole-pixel part is sent, cut
        // to 16 bits. For example, posX 0x012345 is pixel 0x0123, which gives bytes 0x01 and 0x23.
        int x = this.posX >> 8;
        buf[off++] = (byte) (x >> 8);
        buf[off++] = (byte) x;
        int y = this.posY >> 8;
        buf[off++] = (byte) (y >> 8);
        buf[off] = (byte) y;
    }

    /**
     * Moves the animation on by one tick and returns the frame to draw. A negative frameCount is
     * never incremented, so the current frame holds while frameCount stays below frameTicks.
     */
    public final int nextFrame() {
        if (this.frameCount >= 0) {
            this.frameCount++;
        }
        if (this.frameCount < this.frameTicks) {
            return this.frame;
        }
        this.counter++;
        // When the group wraps, controlled is set to mark that the current animation group has
        // played through once.
        if (this.counter >= this.animData.groupSizes[this.state]) {
            this.counter = 0;
            this.controlled = true;
        }
        this.frameCount = 0;
        loadFrame();
        return this.frame;
    }

    /**
     * groupData holds [frame, ticks] pairs per group, so entry counter sits at index 2*counter.
     */
    private void loadFrame() {
        this.frame = this.animData.groupData[this.state][this.counter << 1];
        // Frames are stored as signed bytes. Adding 256 maps them to 0..255, so stored -1 becomes
        // frame 255.
        if (this.frame < 0) this.frame += 256;
        this.frameTicks = this.animData.groupData[this.state][(this.counter << 1) + 1];
        computeBounds();
    }

    /**
     * cellMasks holds 8 entries per frame: four for hitbox, then four for boundsB, each in the
     * order [left, top, right, bottom]. Airborne flips the box vertically and facingLeft mirrors
     * it horizontally, swapping the low and high edges. For example, a box with left -4 and right
     * 6 becomes left -6 and right 4 when facing left.
     */
    private void computeBounds() {
        if (this.frame < 0 || this.animData.cellMasks == null) return;
        int i = this.frame << 3;
        if (this.airborne) {
            this.hitbox[1] = (short) (byte) (-this.animData.cellMasks[i + 3]);
            this.hitbox[3] = (short) (byte) (-this.animData.cellMasks[i + 1]);
            this.boundsB[1] = (short) (byte) (-this.animData.cellMasks[i + 3 + 4]);
            this.boundsB[3] = (short) (byte) (-this.animData.cellMasks[i + 1 + 4]);
        } else {
            this.hitbox[1] = (short) this.animData.cellMasks[i + 1];
            this.hitbox[3] = (short) this.animData.cellMasks[i + 3];
            this.boundsB[1] = (short) this.animData.cellMasks[i + 1 + 4];
            this.boundsB[3] = (short) this.animData.cellMasks[i + 3 + 4];
        }
        if (this.facingLeft) {
            this.hitbox[0] = (short) (byte) (-this.animData.cellMasks[i + 2]);
            this.hitbox[2] = (short) (byte) (-this.animData.cellMasks[i + 0]);
            this.boundsB[0] = (short) (byte) (-this.animData.cellMasks[i + 2 + 4]);
            this.boundsB[2] = (short) (byte) (-this.animData.cellMasks[i + 0 + 4]);
        } else {
            this.hitbox[0] = (short) this.animData.cellMasks[i + 0];
            this.hitbox[2] = (short) this.animData.cellMasks[i + 2];
            this.boundsB[0] = (short) this.animData.cellMasks[i + 0 + 4];
            this.boundsB[2] = (short) this.animData.cellMasks[i + 2 + 4];
        }
    }

    /**
     * Applies damage from other and returns true when the hit counted. It returns false when the
     * player is immune (mode 4 or state 38) or when the target is breakable (abilityFlags 768). In
     * the breakable case it takes no damage and moves on to its next animation.
     */
    private boolean handleCollision(Sprite other, int damage, int dir) {
        if (this.kind == 0 && (this.mode == 4 || this.state == 38)) {
            return false;
        }
        if (this.abilityFlags == 768) {
            // Undoes the markTiles(this, 1) done in advanceState when abilityFlags became 768.
            GameCanvas.markTiles(this, -1);
            setAnimation(this.state + 1, false);
            this.behavior[0] = 1;
            return false;
        }
        this.energy -= damage;
        if (this.kind == 0) {
            // Only the player's energy is clamped at zero. Other kinds may go negative.
            if (this.energy < 0) this.energy = 0;
            // At most one bonus sprite exists at a time. reset() clears bonusSprite so another can
            // spawn later.
            if (this.energy > 0 && other.canCounter() && (this.flags & 0x10) == 0 && bonusSprite == null) {
                bonusSprite = GameCanvas.spawnSprite(3, false);
                if (bonusSprite != null) {
                    bonusSprite.timer = 70;
                    bonusSprite.setAnimation(2, true);
                    bonusSprite.posX = this.posX;
                    // Placed halfway between the feet and the hitbox's top offset.
                    bonusSprite.posY = this.posY + (this.hitbox[1] << 8) / 2;
                }
            }
            this.hurtCode = (byte) dir;
            GameCanvas.needRepaint = true;
            if (this.mode == 8) {
                setAnimation(38, false);
                this.velX += 2560;
                this.stateArg = 10;
            } else {
                if (this.energy == 0) {
                    changeState(6);
                } else {
                    // dir -7 damages the player but leaves facing and state unchanged.
                    if (dir == -7) {
                        this.stateArg = 10;
                        return true;
                    }
                    this.facingLeft = other.velX > 0;
                    if (other.velX == 0) this.facingLeft = this.posX > other.posX;
                    changeState(4);
                }
            }
        }
        return true;
    }

    private void alignToTiles(boolean flag, boolean checkTile) {
        int tile;
        // tiles 8..13 are slopes: place the sprite on the slope surface
        if (checkTile && (tile = GameCanvas.tileAt(this.posX, this.posY)) >= 8 && tile <= 13) {
            int col = (this.posX >> 8) % 18;
            if (tile < 11) {
                this.posY = ((this.posY >> 8) / 18 * 18 + 18 - ((tile - 8) * 18 + col) / 3) << 8;
            } else {
                this.posY = ((this.posY >> 8) / 18 * 18 + ((tile - 11) * 18 + col) / 3) << 8;
            }
        }

        if (flag) {
            // Tests the leading edge 2 pixels (512) above the feet. If it is inside solid tile 1,
            // the sprite is snapped so that edge sits just outside the tile boundary.
            int x = this.posX + (this.hitbox[this.facingLeft ? 0 : 2] << 8);
            int y = this.posY - 512;
            if (1 == GameCanvas.tileAt(x, y)) {
                if (this.facingLeft) {
                    int x2 = ((x >> 8) / 18 * 18 - this.hitbox[0] + 1) << 8;
                    // 4608 is one 18-pixel tile in fixed point. The snap is kept from pulling the
                    // sprite backwards past its current position.
                    this.posX = (x2 < this.posX) ? (x2 + 4608) : x2;
                } else {
                    int x2 = (((x >> 8) / 18 + 1) * 18 - this.hitbox[2] - 1) << 8;
                    this.posX = (x2 > this.posX) ? (x2 - 4608) : x2;
                }
            }
            int x2 = this.posX + (this.hitbox[this.facingLeft ? 2 : 0] << 8);
            // Checks the trailing edge against tiles 1 and 14 while the centre column is empty
            // (-1), then pushes the sprite clear of that tile.
            if ((1 == GameCanvas.tileAt(x2, y) || 14 == GameCanvas.tileAt(x2, y)) && -1 == GameCanvas.tileAt(this.posX, y)) {
                if (this.facingLeft) this.posX = (((x2 >> 8) / 18 * 18 - this.hitbox[2] - 1) << 8);
                else this.posX = (((x2 >> 8) / 18 * 18 - this.hitbox[0] + 18 + 1) << 8);
            }
        }
    }

    private void onInteract(Sprite other) {
        int val;
        if (other.state == 0 || other.state == 1) {
            GameCanvas.pendingMenu = true;
            // Hits within 13 ticks of the previous one extend the chain. A longer gap restarts it
            // at 1.
            if (GameCanvas.stateTick - lastChainTick <= 13) {
                chainLength++;
            } else {
                chainLength = 1;
            }
            lastChainTick = GameCanvas.stateTick;
            addScore(24);
            // hitCount stops at 999.
            if (hitCount < 999) {
                hitCount++;
            }
            other.setAnimation(2, true);
            other.active = true;
            GameCanvas.needRepaint = true;
            return;
        }
        if (other.state == 3) {
            // freezeCam is checked and then set, so only the first state-3 contact is handled
            // until something clears it.
            if (!GameCanvas.freezeCam && (this.mode == 0 || this.mode == 8 || this.mode == 1)) {
                GameCanvas.freezeCam = true;
                if (this.state == 1) {
                    this.velX = this.baseDist;
                    setFacing(other.facingLeft);
                }
                this.alignX = other.behavior[1];
                if (this.mode == 1 || this.mode == 7) {
                    this.abilityFlags = 100;
                } else {
                    changeState(20);
                }
            }
            return;
        }
        if (other.state == 15 || other.state == 16) {
            this.behavior[0] = other.behavior[1];
            if ((val = other.behavior[0]) >= 3) {
                if (this.mode == 0) {
                    inputCode = 11;
                    if (val == 4) inputCode = 23;
                    spawnSubSprite(9);
                    other.hitActor = player.slot;
                }
            } else {
                Sprite sprite = GameCanvas.objectAt(this.behavior[0]);
                if (sprite != null) {
                    // Clears the link when sprite is not ahead of this one in its facing direction
                    // (equal X counts as not ahead), or in modes 1 and 3. Otherwise it records the
                    // player as the hitter.
                    if (!(this.facingLeft && this.posX > sprite.posX) && !(!this.facingLeft && this.posX < sprite.posX) || this.mode == 1 || this.mode == 3) {
                        other.hitActor = -1;
                        this.hitActor = -1;
                    } else {
                        this.prevFacingLeft = this.facingLeft;
                        other.hitActor = player.slot;
                        if (val == 0) {
                            if ((sprite.kind == 13 && sprite.state == 16) || (sprite.kind == 6 && sprite.state == 0) || (sprite.kind == 14 && sprite.state == 13)) {
                                inputCode = 15;
                                spawnSubSprite(9);
                            }
                        } else if (val == 1) {
                            if (this.mode != 9) {
                                inputCode = 9;
                                spawnSubSprite(9);
                            }
                        } else if (val == 2 && sprite.state == 4) {
                            inputCode = 15;
                            spawnSubSprite(9);
                        }
                    }
                }
            }
            GameCanvas.needRepaint = true;
        } else if (other.state == 18) {
            // Player energy is capped at 4, the value advanceState gives the first player.
            if (player.energy < 4) {
                player.energy++;
                GameCanvas.playMusic(2);
            }
            other.setAnimation(19, true);
            GameCanvas.needRepaint = true;
        }
    }

    final void reset() {
        this.facingLeft = false;
        this.airborne = false;
        this.stunned = false;
        this.active = false;
        this.carrying = false;
        // behavior must hold at least 10 entries.
        for (int i = 0; i < 10; i++) this.behavior[i] = -1;
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accel = 0;
        this.frameCount2 = 0;
        this.state = -1;
        this.countdown2 = 0;
        this.extraFlags = -1;
        this.mode = -1;
        this.comboCount = -1;
        this.carrier = null;
        this.targetIndex = -1;
        this.animData = null;
        this.energy = 0;
        this.cycle = 0;
        this.animKind = 0;
        this.abilityFlags = 0;
        this.alertLevel = 0;
        this.stateArg = 0;
        this.collisionFlags = 0;
        if (this == bonusSprite) bonusSprite = null;
    }

    /**
     * boxes holds 4 entries per motion group: velX, velY, accelX, accel. The horizontal pair is
     * negated when facing left.
     */
    private void applyMotionData() {
        byte b1 = this.animData.groupFlags[this.state];
        this.accel = 0;
        this.accelX = 0;
        this.velY = 0;
        // In mode 8 the player keeps its current horizontal speed, seeded from scrollSpeed only
        // when it is zero.
        if (this.kind == 0 && this.mode == 8) {
            if (this.velX == 0) this.velX = GameCanvas.scrollSpeed << 8;
        } else {
            this.velX = this.animData.boxes[b1 << 2];
            if (this.facingLeft) this.velX = -this.velX;
        }
        // baseDist keeps the direction-adjusted starting velX. onInteract restores velX from it.
        this.baseDist = this.velX;
        this.velY = this.animData.boxes[(b1 << 2) + 1];
        this.accelX = this.animData.boxes[(b1 << 2) + 2];
        this.accel = this.animData.boxes[(b1 << 2) + 3];
        if (this.facingLeft) this.accelX = -this.accelX;
    }
}
