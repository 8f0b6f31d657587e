import java.util.Random;

public final class Sprite {

    int posX;
    int posY;
    int timer;
    int velX;
    int velY;
    int accelX;
    int accel;
    int kind;
    int state;
    int frame;
    int frameTicks;
    int frameCount;
    boolean controlled;
    int countdown2;
    int mode;
    int comboCount;
    int frameCount2;
    int slot;
    short[] behavior;
    public boolean facingLeft;
    public boolean airborne;
    public boolean active;
    public boolean carrying;
    short[] hitbox = new short[4];
    short[] boundsB = new short[4];
    int actionTimer;
    int energy = 2;
    static boolean bonusFlag;
    static Sprite activeInstance;
    static final Random random = new Random();
    public static boolean sharedFlag;
    public static int sharedCount;
    private byte[] animBytes;
    private short[] extraData;
    private short[][] frameSets;
    private short[] frameIndices;
    public int flags;
    public int animX;
    public int animKind;
    public int abilityFlags;
    public boolean active2;
    public static Sprite player;
    public int targetIndex;
    public int alignX;
    public int countdown;
    public int alertLevel;
    public int rangeRight;
    public int maxX;
    public int lastSpeed;

    /** Executes a dispatched action command: writes new animation state and triggers reactions. */
    private boolean dispatchCommand(int arg, int type, boolean apply) {
        // Cleared first so that when no table row matches, the check below sees -1 and the call
        // returns false.
        this.pendingCommand = -1;
        if (type == 13) {
            this.pickWeighted(arg);
        } else if (type < 12) {
            this.handleTableEntry(arg, type);
        } else if (type == 12) {
            this.transitionIfBelow(arg);
        } else if (type == 14) {
            this.transitionIfEqual(arg);
        }
        if (this.pendingCommand != -1) {
            // pendingArg packs hitsLeft in its high byte and the new animX in its low byte; 0x0302
            // gives hitsLeft 3 and animX 2.
            this.hitsLeft = (short)(this.pendingArg >> 8);
            this.pendingArg = (short)(this.pendingArg & 0xFF);
            if (apply) {
                this.facingLeft = this.invincible;
                this.flags = this.pendingDuration;
                if (this.pendingArg != this.animX) {
                    this.animX = this.pendingArg;
                }
                // Non-negative commands are animation states; -3 and -4 are turned into
                // applyFlag(false) and applyFlag(true) instead.
                if (this.pendingCommand >= 0) {
                    this.applyAnim(this.pendingCommand, true);
                    this.applyStateEffects();
                    // once energy is gone and flag 0x80 is clear, dispatch
                    // reaction -12 or -18 (chosen by flag 0x200) through type 14.
                    if (this.energy <= 0 && (this.flags & 0x80) == 0) {
                        this.dispatchCommand((this.flags & 0x200) == 0 ? -12 : -18, 14, true);
                    }
                } else if (this.pendingCommand == -3) {
                    this.applyFlag(false);
                } else if (this.pendingCommand == -4) {
                    this.applyFlag(true);
                }
            }
            return true;
        }
        return false;
    }

    /** Type &lt;12 command: linear search of the (key, transition) pair table. */
    private void handleTableEntry(int arg, int type) {
        // animBytes holds (start row, row count) pairs per type; start 7 and count 4 scan
        // extraData[14..21], since each row is a (key, transition) pair.
        int idx = type * 2;
        int base = this.animBytes[idx];
        int end = base + this.animBytes[idx + 1];
        base *= 2;
        end *= 2;
        for (int i = base; i < end; i += 2) {
            if (arg == this.extraData[i]) {
                this.applyTransition(this.extraData[i + 1]);
                return;
            }
        }
    }

    /**
     * Type 13: weighted random pick. Rows start at arg + animBytes[26]; a value
     * from randomRange(0, 6300) selects the first pair whose cumulative weight
     * exceeds it.
     */
    private void pickWeighted(int arg) {
        // Weighted rows are offset by animBytes[26]; each row is (weight, transition).
        int idx = (arg += this.animBytes[26]) * 2;
        int total = 0;
        int sel = randomRange(0, 6300);
        // Stops once the running total reaches 6300; if no pair was chosen by then, pendingCommand
        // stays -1.
        while (total < 6300) {
            total += this.extraData[idx];
            if (sel < total) {
                this.applyTransition(this.extraData[idx + 1]);
                return;
            }
            idx += 2;
        }
    }

    /** Type 12: first pair whose threshold exceeds arg → jump to its mapped transition. */
    private void transitionIfBelow(int arg) {
        int end;
        int idx = 0;
        int base = this.animBytes[24];
        idx = base;
        end = base + this.animBytes[25];
        base *= 2;
        end *= 2;
        // Pairs are tried in table order and the first threshold above arg wins; faceTarget passes
        // a distance in 1/256 pixel units here.
        for (idx = base; idx < end; idx += 2) {
            if (arg < this.extraData[idx]) {
                this.applyTransition(this.extraData[idx + 1]);
                return;
            }
        }
    }

    /** Type 14: arg equals a key of the pair table → jump to its mapped transition. */
    private void transitionIfEqual(int arg) {
        int end;
        int idx = 0;
        int base = this.animBytes[28];
        idx = base;
        end = base + this.animBytes[29];
        base *= 2;
        end *= 2;
        for (idx = base; idx < end; idx += 2) {
            if (arg == this.extraData[idx]) {
                this.applyTransition(this.extraData[idx + 1]);
                return;
            }
        }
    }

    /**
     * Written by applyTransition and consumed by dispatchCommand after each lookup.
     */
    private int pendingArg;
    private int pendingCommand;
    private int pendingDuration;
    private boolean invincible;
    private int hitsLeft;

    /**
     * Decodes a tagged transition table entry.
     * Kinds (bits 12-14):
     *  -1        → no command
     *  0x3000    → follow frameSets[animKind][low]
     *  0x1000    → weighted random pick starting at row low
     *  0x4000    → follow frameSets[facingLeft==player.facingLeft? 0:1][low]
     *  otherwise → direct (arg,command,duration) triple from frameIndices with
     *              invincible = facingLeft XOR (kind==0x2000).
     */
    private void applyTransition(int value) {
        if (value == -1) {
            this.pendingCommand = -1;
            return;
        }
        // Bits 12-14 select the kind and the low 12 bits index a row; 0x2005 gives kind 0x2000 and
        // a triple at frameIndices[15..17].
        int kind = value & 0x7000;
        int low = value & 0xFFF;
        if (kind == 0x3000) {
            // Kinds 0x3000 and 0x4000 re-enter with a value from frameSets, so one lookup may
            // chain through several entries.
            this.applyTransition(this.frameSets[this.animKind][low]);
            return;
        }
        if (kind == 0x1000) {
            this.pickWeighted(low);
            return;
        }
        if (kind == 0x4000) {
            boolean toward = this.facingLeft == player.facingLeft;
            this.applyTransition(this.frameSets[toward ? 0 : 1][low]);
            return;
        }
        int idx = low * 3;
        this.pendingArg = this.frameIndices[idx];
        this.pendingCommand = this.frameIndices[idx + 1];
        this.pendingDuration = this.frameIndices[idx + 2];
        // == binds tighter than ^, so kind 0x2000 flips the current facing; dispatchCommand later
        // copies this into facingLeft.
        this.invincible = this.facingLeft ^ kind == 0x2000;
    }

    /**
     * Scans per-character move table for (state,animIndex); on hit copies
     * pendingDuration and hitsLeft, optionally committing. Falls back to
     * flags=389 when no entry exists and abilityFlags bit 2 is clear.
     */
    private void findMoveEntry(int arg, int type, boolean apply) {
        int len = this.frameIndices.length;
        int i;
        // Entries are triples (hitsLeft << 8 | mode, state, flags); a match needs the low byte
        // equal to type and the second value equal to arg.
        for (i = 0; i < len; i += 3) {
            if ((this.frameIndices[i] & 0xFF) != type || this.frameIndices[i + 1] != arg) continue;
            this.pendingDuration = this.frameIndices[i + 2];
            this.hitsLeft = (short)(this.frameIndices[i] >> 8);
            if (!apply) break;
            this.flags = this.pendingDuration;
            break;
        }
        // i only reaches len when no entry matched, because every match leaves the loop through
        // break.
        if (i >= len && (this.abilityFlags & 2) == 0) {
            this.flags = 389;
        }
    }

    public final void refreshMoveEntry() {
        this.findMoveEntry(this.state, this.animX, true);
    }

    /**
     * Per-kind side effects after a new animation: velocity tweaks, energy drain,
     * and spawning a kind-17 sprite when flag bit 2 is set.
     */
    private void applyStateEffects() {
        if (this.kind == 9) {
            if (this.state == 0 && this.countdown <= this.alignX) {
                this.velX = 0;
            }
        } else if (this.kind == 6) {
            if (this.state == 29) {
                applyGroup(this.slot, 0);
            }
        } else if (this.kind == 4) {
            if (this.state == 22 || this.state == 23) {
                this.energy -= 100;
            }
        } else if (this.kind == 5) {
            if ((this.flags & 0x40) != 0) {
                this.alignX = this.velX;
                // alignX keeps the velocity from before the scroll speed is added; scrollSpeed is
                // in pixels, so it is shifted into the 8 fractional bits.
                this.velX += GameCanvas.scrollSpeed << 8;
                if (this.state == 17) {
                    if (this.posY < player.posY) {
                        this.velY = -this.velY;
                    }
                } else if (this.state == 20) {
                    // mode is signed; its magnitude goes to frameCount2 and a negative sign
                    // reverses velY.
                    this.frameCount2 = this.mode;
                    if (this.frameCount2 < 0) {
                        this.frameCount2 = -this.frameCount2;
                        this.velY = -this.velY;
                    }
                }
            } else if (this.state == 29) {
                this.frameCount2 = 0;
                this.mode = 3;
            } else if (this.state == 25) {
                this.frameCount2 = 0;
            } else if (this.state == 22) {
                this.mode = 1;
            } else if (this.animX == 8 && this.state == 2 && this.isInStrikeZone()) {
                this.facingLeft = !this.facingLeft;
                this.applyAnim(this.state, true);
            }
        }
        if ((this.flags & 2) != 0) {
            Sprite s = GameCanvas.spawnSprite(17, false);
            s.posX = this.posX + (this.hitbox[0] << 8);
            s.posY = this.posY + (this.hitbox[1] << 8);
            // A spawn left of pixel 0 is placed at 3584, which is pixel 14.
            if (s.posX >> 8 < 0) {
                s.posX = 3584;
            }
            s.applyAnim(player.energy < 4 ? 18 : 0, true);
        }
    }

    /**
     * Per-frame AI update keyed on animX: case 0 sets up the patrol bounds and
     * tables, the other cases check for transitions; afterwards the sprite is
     * moved unless flag 0x100 is set.
     */
    private void updateState2() {
        int ret = 0;
        int command = this.state;
        // By default the current state is dispatched again when a controlled sprite has neither
        // flag bit 0 nor bit 2 set.
        if (this.controlled && (this.flags & 5) == 0) {
            ret = 1;
        }
        this.applyPendingFlags();
        switch (this.animX) {
            case 0: {
                // Behavior values are pixel offsets from the spawn point; -40 in behavior[0] puts
                // alignX 10240 units, or 40 pixels, to the left.
                this.alignX = this.posX + (this.behavior[0] << 8);
                this.countdown = this.posX + (this.behavior[1] << 8);
                this.alertLevel = this.posX + (this.behavior[2] << 8);
                this.lastSpeed = this.posY + (this.behavior[3] << 8);
                this.rangeRight = this.posX + (this.behavior[4] << 8);
                this.maxX = this.posY + (this.behavior[5] << 8);
                this.animKind = this.behavior[6];
                // Setting abilityFlags to 2 means findMoveEntry below never falls back to flags
                // 389.
                this.abilityFlags = 2;
                this.energy = 6;
                this.targetIndex = -1;
                this.flags = 0;
                this.timer = this.slot + 40;
                this.active2 = false;
                this.selectTables();
                // animX must be 2 before the lookups so that findMoveEntry searches the entries
                // for the mode being entered.
                this.animX = 2;
                this.applyAnim(this.state, true);
                this.findMoveEntry(this.state, this.animX, true);
                if ((this.flags & 0x108) == 0) {
                    this.applyFlags(131204);
                }
                ret = 0;
                break;
            }
            case 2: {
                if (this.kind != 6 || this.state != 34) break;
                Sprite s = null;
                // Kind 13 objects in state 6, and kind 11 and 0 objects overlapping this one, move
                // horizontally by this sprite's velX.
                for (int i = 0; i < GameCanvas.objectsAlive; ++i) {
                    s = GameCanvas.objects[i];
                    boolean hit = s.kind == 13 && s.state == 6 || s.kind == 11 || s.kind == 0;
                    if (!hit || !s.collidesDrawBox(this)) continue;
                    s.posX += this.velX;
                }
                ret = 0;
                break;
            }
            case 4: {
                this.carrying = true;
                applyGroup(this.slot, this.state);
                applyGroup(GameCanvas.levelData, GameCanvas.levelOffsets[this.slot]);
                ret = 0;
                break;
            }
            case 6: {
                // Reaching the right bound while moving right, or the left bound while moving
                // left, triggers a dispatch.
                if (this.posX >= this.countdown && this.velX > 0 || this.posX <= this.alignX && this.velX < 0) {
                    ret = 1;
                } else if (ret != 0 && this.countdown <= this.alignX && this.isWithinRange(this.countdown, 2560)) {
                    this.facingLeft = checkSlot(this.slot);
                    ret = 0;
                }
                // Seeing the player overrides the patrol result with command -2.
                if (!this.isInStrikeZone()) break;
                command = -2;
                ret = 1;
                break;
            }
            case 7: {
                if ((this.flags & 5) != 0) {
                    if (!this.isInStrikeZone()) {
                        command = -4;
                        ret = 1;
                    } else {
                        this.faceTarget();
                    }
                } else if (ret != 0) {
                    // If the player is not ahead, turn around once; if still not seen, restore the
                    // facing and dispatch -3.
                    if (!this.isInStrikeZone()) {
                        this.facingLeft = !this.facingLeft;
                        if (!this.isInStrikeZone()) {
                            this.facingLeft = !this.facingLeft;
                            command = -3;
                        } else {
                            this.faceTarget();
                        }
                    } else {
                        this.faceTarget();
                    }
                }
                if (this.kind != 5 || this.animKind != 3 || this.frameCount2 < 30) break;
                ret = 1;
                command = -26;
                break;
            }
            case 8: {
                if (this.tryAttackTarget()) {
                    if (this.kind == 5 && this.state == 29) {
                        this.mode = 0;
                    }
                    if ((this.flags & 0x20) != 0) {
                        ret = 1;
                    }
                }
                if (this.kind == 6 && this.state == 27) {
                    if (this.countdown2 == 4) {
                        this.spawnChild(2);
                    }
                    // Pre-decrement: animation 27 restarts while hitsLeft stays above zero after
                    // the decrement, so hitsLeft 3 plays it twice more.
                    if (this.controlled && --this.hitsLeft > 0) {
                        ret = 0;
                        this.applyAnim(27, true);
                    }
                    break;
                }
                if (this.kind == 4 && this.state == 4) {
                    // More than 5120 units (20 pixels) behind the player, or losing sight of it,
                    // ends the move with -14.
                    if (this.facingLeft && this.posX < player.posX - 5120 || !this.facingLeft && this.posX > player.posX + 5120 || !this.isInStrikeZone()) {
                        ret = 1;
                        command = -14;
                    }
                    break;
                }
                if (this.kind != 5 || this.animKind != 3) break;
                if (this.state == 28 && this.frameCount2 >= 30) {
                    ret = 1;
                    command = -26;
                    break;
                }
                if (this.state == 30 && this.frameCount2 >= 30) {
                    ret = 1;
                    command = -28;
                    break;
                }
                if (this.state != 32 || this.countdown2 < 8) break;
                ret = 1;
                break;
            }
            case 10: {
                if ((this.flags & 0x40) != 0 && this.state != 10) {
                    this.velX = this.alignX + (GameCanvas.scrollSpeed << 8);
                }
                if (this.state == 9) {
                    if (this.posX >> 8 >= GameCanvas.camX + 10) {
                        ret = 1;
                    }
                    break;
                }
                if (this.state == 10) {
                    this.tryAttackTarget();
                    break;
                }
                if (this.state == 17) {
                    // Stored as a pixel offset from this sprite's x, so the box edge stays at camX
                    // + 176: camX 100 and x 150 give 126.
                    this.boundsB[2] = (short)(GameCanvas.camX - (this.posX >> 8) + 176);
                    this.tryAttackTarget();
                    break;
                }
                if (this.state == 11) {
                    if (this.posX >> 8 >= GameCanvas.camX) {
                        command = this.posY < player.posY ? -20 : -21;
                        ret = 1;
                    }
                    break;
                }
                if (this.state == 19) {
                    // Counts down by 2 per update; on reaching zero the sprite snaps to the
                    // camera's left edge.
                    this.frameCount2 -= 2;
                    if (this.frameCount2 <= 0) {
                        this.posX = GameCanvas.camX << 8;
                        ret = 1;
                    }
                    break;
                }
                if (this.state == 20) {
                    this.boundsB[2] = (short)(GameCanvas.camX - (this.posX >> 8) + 176);
                    this.tryAttackTarget();
                    this.frameCount2 -= 2;
                    if (this.frameCount2 <= 0) {
                        this.posX = GameCanvas.camX << 8;
                        ret = 1;
                    }
                    break;
                }
                if (this.state != 12 && this.state != 13) {
                    break;
                }
                // Relational operators bind tighter than ^, so this is true when velY does not
                // point toward the player's y.
                if (player.velY != 0 && (this.posY < player.posY ^ this.velY > 0)) {
                    command = this.velY < 0 ? -20 : -21;
                    ret = 1;
                } else if (this.posY - player.posY > 7680 && this.velY > 0) {
                    command = -21;
                    ret = 1;
                } else if (this.posY - player.posY < -7680 && this.velY < 0) {
                    command = -20;
                    ret = 1;
                }
                // Once more than 30 pixels left of the camera, the pending dispatch is dropped and
                // applyFlag(true) runs instead.
                if (this.posX >> 8 >= GameCanvas.camX - 30) break;
                ret = 0;
                this.applyFlag(true);
                break;
            }
        }
        if (ret != 0) {
            this.dispatchCommand(command, this.animX, true);
        }
        if ((this.flags & 0x100) == 0) {
            int flags = 62;
            // Movement mask: bit 0 is added only when flag 8 is clear, and flag 0x4000 removes the
            // bit with value 8.
            if ((this.flags & 8) == 0) {
                flags = 63;
            }
            if ((this.flags & 0x4000) != 0) {
                flags &= 0xFFFFFFF7;
            }
            if (this.animX == 10) {
                this.moveAndCollide(flags);
            } else {
                flags = (this.flags & 0x800) != 0 ? (flags | 0x8000) : flags;
                this.moveAndCollide(flags | 0x30000);
            }
        }
    }

    /** Chooses the four sprite animation tables and controller mode per character kind. */
    private void selectTables() {
        // Runs after the setup in updateState2, so the values set here replace its energy 6 and
        // timer slot + 40.
        switch (this.kind) {
            case 4: {
                this.animBytes = stateParamsB;
                this.extraData = extraTable4;
                this.frameSets = transitionDataB;
                this.frameIndices = frameIndexTable4;
                break;
            }
            case 5: {
                this.animBytes = stateParamsC;
                this.extraData = extraTable5;
                this.frameSets = transitionDataC;
                this.frameIndices = frameIndexTable5;
                this.energy = 24;
                // mode starts equal to the full energy of 24.
                this.mode = this.energy;
                // comboCount starts at 1, so tryEngage spawns on the third counted hit.
                this.comboCount = 1;
                break;
            }
            case 6: {
                this.animBytes = stateParams;
                this.extraData = extraTable6;
                this.frameSets = collisionTable;
                this.frameIndices = frameIndexTable6;
                if (this.state == 22) {
                    this.timer = 20;
                }
                if (this.animKind != 2 && this.animKind != 3) break;
                this.active2 = true;
            }
        }
    }

    /** Returns true when posX lies within range of value on either side. */
    private boolean isWithinRange(int value, int range) {
        int d = this.posX - value;
        // Both bounds are exclusive: a distance of exactly range is out.
        if (d >= 0 && d < range || d < 0 && d > -range) {
            return true;
        }
        return false;
    }

    /** True while this AI should be hunting the player rather than patrolling. */
    private boolean isInStrikeZone() {
        if (isOpponentBusy()) {
            return false;
        }
        if (this.kind == 5 && this.animKind == 3 && !GameCanvas.freezeCam) {
            return false;
        }
        // active2 skips both the vertical and the horizontal window.
        if (this.active2) {
            return true;
        }
        // The player must lie vertically between lastSpeed and maxX, and horizontally between posX
        // and the bound on the facing side.
        if (player.posY > this.maxX || player.posY < this.lastSpeed) {
            return false;
        }
        if (this.facingLeft) {
            return player.posX >= this.alertLevel && player.posX <= this.posX;
        }
        return player.posX <= this.rangeRight && player.posX >= this.posX;
    }

    /**
     * Reacts to a hit from other: dispatches the hit reaction and drains energy.
     * Returns true when a transition was found.
     */
    private boolean tryEngage(Sprite other) {
        // With flag 0x4000 the sprite ignores hits, except while the player is in state 27 and
        // this sprite is not kind 5.
        if ((this.flags & 0x4000) != 0 && (player.state != 27 || this.kind == 5)) {
            return false;
        }
        if (this.kind == 5) {
            if (this.animKind == 2) {
                // == binds tighter than ^: with animX 9 only hits from others count, otherwise
                // only the player's.
                if ((this.animX == 9) ^ other == player) {
                    return false;
                }
                if (other == player) {
                    this.comboCount = 0;
                }
            } else {
                if (this.animKind < 2) {
                    return false;
                }
                ++this.comboCount;
                // Reset to 1, not 0, so every third counted hit spawns a kind 17 sprite 20 pixels
                // above the hitbox.
                if (this.comboCount >= 4) {
                    this.comboCount = 1;
                    Sprite s = GameCanvas.spawnSprite(17, false);
                    s.posX = this.posX + ((this.facingLeft ? this.hitbox[0] : this.hitbox[2]) << 8);
                    s.posY = this.posY + (this.hitbox[1] << 8) - 5120;
                    s.applyAnim(player.energy < 4 ? 18 : 0, true);
                }
            }
        }
        // The reaction key packs the attacker's kind in the high byte and its state in the low
        // byte; kind 4 in state 9 gives 1033.
        this.dispatchCommand(other.kind << 8 | other.state, 14, true);
        this.energy -= this.hitsLeft;
        // With flag 0x2000, losing the last energy dispatches reaction -19.
        if (this.energy <= 0 && (this.flags & 0x2000) != 0) {
            this.dispatchCommand(-19, 14, true);
        }
        if (this.pendingCommand != -1) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches a reaction toward the player: -25 when their airborne states
     * differ, otherwise the horizontal distance to them.
     */
    private void faceTarget() {
        // Different airborne states take the fixed reaction -25; otherwise the distance picks a
        // reaction from the type 12 thresholds.
        if (player.airborne != this.airborne) {
            this.dispatchCommand(-25, 11, true);
        } else {
            this.dispatchCommand(Math.abs(this.posX - player.posX), 12, true);
        }
    }

    /** AABB check player vs this actor and deliver the hit; returns true when it landed. */
    private boolean tryAttackTarget() {
        if (this.canActNow() && player.collidesDrawBox(this)) {
            if (this.kind == 4 && this.state >= 9 && this.state <= 13) {
                player.handleCollision(this, 1, -10);
            } else {
                player.handleCollision(this, 1, -1);
            }
            return true;
        }
        return false;
    }

    /** True if player is in an unhittable state or already dead. */
    private static boolean isOpponentBusy() {
        if (player.state == 64 || player.energy <= 0) {
            return true;
        }
        return false;
    }

    /** True if the player is in a state that can take a hit. */
    private static boolean canActNow() {
        if (player.mode == 4 || player.mode == 19 || player.rangeRight != 0) {
            return false;
        }
        return true;
    }

    /** True when abilityFlags bit 2 is set, animX is at least 5 and flag 0x1000 is clear. */
    private boolean canCounter() {
        if ((this.abilityFlags & 2) == 0 || this.animX < 5 || (this.flags & 0x1000) != 0) {
            return false;
        }
        return true;
    }

    /** Spawns a sprite of the given type and links the two through targetIndex. */
    private void spawnChild(int type) {
        Sprite s = GameCanvas.spawnSprite(type, false);
        if (s != null) {
            // Parent and child store each other's slot; animX 0 selects the setup case of
            // updateState2.
            this.targetIndex = s.slot;
            s.targetIndex = this.slot;
            s.animX = 0;
            s.update();
        }
    }

    /**
     * Bytes 0-23 are (start, count) pairs for types below 12, 24-25 are for type 12, 26 is the
     * weighted base and 28-29 are for type 14.
     */
    public static final byte[] stateParams = new byte[]{0, 0, 0, 0, 0, 7, 38, 3, 0, 0, 0, 0, 7, 4, 11, 5, 16, 6, 22, 16, 0, 0, 0, 0, 41, 2, 43, 4, 47, 21};
    public static final short[][] collisionTable = new short[][]{{19, 4098, -1}, {19, 4098, -1}, {6, 6, 23}, {6, 6, 8215}};
    public static final byte[] stateParamsB = new byte[]{0, 0, 0, 0, 0, 1, 1, 4, 0, 0, 0, 0, 5, 4, 9, 6, 15, 9, 24, 19, 0, 0, 0, 0, 43, 3, 46, 10, 56, 24};
    public static final short[][] transitionDataB = new short[][]{{4098, 4098, 4100, 37}, {-1, 4102, 4104, 28}};
    public static final byte[] stateParamsC = new byte[]{0, 0, 0, 0, 0, 3, 40, 1, 0, 0, 0, 0, 3, 3, 6, 5, 11, 15, 38, 2, 43, 14, 58, 0, 26, 2, 41, 2, 28, 10};
    public static final short[][] transitionDataC = new short[][]{{4, 26, 2, 3, 4}, {7, 21, 2, 3, 7}, {4096, -1, 2, 3, 4096}, {-1, -1, 8223, 40, 41}};
}
