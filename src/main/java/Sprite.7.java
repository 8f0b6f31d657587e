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
    boolean controlled;
    int countdown2;
    int mode;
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
    int targetY;
    Sprite carrier;
    static final Random random = new Random(); 
    public static byte defaultStyle;
    public  static int bonusA;
    public static int[] easeTable = {
        0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1
    };
    private byte[] animBytes;
    private short[] extraData;
    private short [][] frameSets;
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
    public int maxX;
    public int lastSpeed;
     
    public static final short[][] collisionTable = {
        {19, 4098, -1},
        {19, 4098, -1},
        {6, 6, 23},
        {6, 6, 8215},
    };
    public static final byte[] animTimes =  { 0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 18, 6, 11, 7, 0, 0, 0, 5, 0, 0, 24, 3, 0, 0, 0, 0, 27, 18, 0, 0 };
    public static final short[][] animCounts = { { 1 }, { 1 }, { 1 }, { 2 } };
    private int hitActor;
    private int deltaX;
    private int deltaY;
    private int collisionFlags;
    private static int[] collisionBox = new int[4];
    private static int[] cellBox = new int[4];

    /**
     * Runs one frame of per-kind behaviour. Contacts from the previous move are applied first, and
     * the move for this frame is made last, unless flags has 0x100.
     */
    private void updateState2() {
        int effect = 0;
        int differentState = state;
        // effect requests a dispatchCommand with differentState at the end of the frame. A
        // controlled sprite asks for one unless flags has bit 1 or 4.
        if (controlled && (flags & 5) == 0) {
            effect = 1;
        }
        applySyncFlags();
        
        switch (animX) {
            case 2:
                if (this.animKind == 1) {
                    if (this.active2) {
                        if (controlled && this.state == 4) {
                            this.active2 = false;
                            setState(0, true);
                            this.player.changeState(7);
                            this.player.setState(63, true);
                        }
                    }
                    else if (collidesHitBox(player)) {
                        setState(0, true);
                        this.player.changeState(24);
                        this.player.setState(60, true);
                        this.active2 = true;
                    }
                    if (this.active2) {
                        if ((controlled && this.state != 2) 
                            || this.state == 2 && countdown2 > 11) {
                            setState(this.state + 1, true);
                            if (this.state == 2) {
                               this.player.setState(61, true);
                            }
                            else if (this.state == 3) {
                                this.player.setState(62, true);
                            }
                        }
                        // alignX is the hitbox slope scaled by 256, e.g. offsets 9 and 18 give (9
                        // << 8) / 18 = 128. A player 10 px along is then placed 5 px from posY.
                        this.alignX = ((facingLeft ? (this.hitbox[3] << 8) 
                            : (this.hitbox[1] << 8))  / (facingLeft ? this.hitbox[2] 
                            : this.hitbox[0]));
                        
                        this.player.posY = this.posY + ((this.alignX * (this.player.posX 
                            - this.posX)>>8));
                        this.player.posX -= this.player.velX;
                        this.player.velX = 0;
                        this.player.velY = 0;
                        if (this.player.state == 61 && this.player.controlled) {
                            this.player.setState(0, true);
                        }
                        if (this.state == 2 && countdown2 > 2) {
                            // * binds before <<, so this is ((countdown2 - 7) * 10) << 8. It moves
                            // the target up while countdown2 is under 7 and down after that.
                            GameCanvas.objectAt(targetIndex).posY += (countdown2 - 7) * 10 << 8;
                        }
                        else {
                            GameCanvas.objectAt(targetIndex).posY = this.posY + (facingLeft ? (this.boundsB[3] << 8) : (this.boundsB[1] << 8));
                        }
                    }
                }
                else if (this.animKind == 2) {
                    if (this.state == 5 && this.targetIndex != -1 && this.collidesHitBox(GameCanvas.objectAt(this.targetIndex))) {
                        effect = 1;
                        Sprite hud;
                        if ((hud = GameCanvas.objectAt(this.behavior[1])) != null) {
                            hud.setState(20, true);
                        }
                        startAnim(slot, 6);
                    }
                }
                break;
            case 10:
                if (this.animKind < 2) {
                    if (carrying) {
                        spawnChild(12);
                        dropCarry(true);
                    }
                }
                else if (this.animKind < 4 && frameCount2 % 40 == 0) {
                    spawnChild(12);
                }
                break;
            case 6:
                // Keeps posY between lastSpeed and maxX, the limits set in initState. Reaching
                // either limit raises the effect.
                if (this.velY > 0 && this.posY + this.velY > this.maxX) {
                    this.velY = this.maxX - this.posY;
                    effect = 1;
                }
                else if (this.velY < 0 && this.posY + this.velY < this.lastSpeed) {
                    this.velY = this.lastSpeed - this.posY;
                    effect = 1;
                }
                else if (this.state == 7 && this.player.collidesDrawBox(this) && this.player.state == 0) {
                    effect = 1;
                }
                if (this.state == 11 && effect != 0) {
                    if (this.targetIndex != -1) {
                        Sprite target;
                        if (!(target = GameCanvas.objectAt(this.targetIndex)).isInStrikeZone() && this.player.state == 64) {
                            target.setState(33, true);
                            differentState = -3;
                            Sprite hud;
                            if ((hud = GameCanvas.objectAt(this.behavior[1])) != null) {
                                hud.setState(20, true);
                            }
                            this.targetIndex = -1;
                        }
                        else {
                            target.setState(32, true);
                            differentState = -2;
                        }
                    }
                }
                else if (this.state == 9 && this.targetIndex == -1) {
                    effect = (this.player.collidesDrawBox(this) && this.player.state == 0) ? 1 : 0;
                }
                if (this.player.collidesDrawBox(this) 
                    && this.player.posY < this.posY && this.player.state != 6 
                    && (this.player.mode != 1 || this.player.velY >= 0)) {
                    this.player.carrier = this;
                    if (this.player.mode != 18) {
                        this.player.changeState(18);
                    }
                    // The player rides on top of this sprite, and is pushed back 2 px inside the
                    // hitbox edges when it walks past them.
                    this.player.posY = this.posY + this.velY + (int) (this.hitbox[1] << 8);
                    this.player.updateSpawn();
                    if (this.player.state != 1) {
                        if (this.posX > this.player.posX && this.posX + (this.hitbox[0] << 8) > this.player.posX) {
                            this.player.posX = this.posX + ((this.hitbox[0] - 2) << 8);
                        }
                        else if (this.posX < this.player.posX && this.posX + (this.hitbox[2] << 8) < this.player.posX) {
                            this.player.posX = this.posX + ((this.hitbox[2] + 2) << 8);
                        }
                    }
                }
                else if (this.player.carrier == this) {
                    this.player.changeState(3);
                    this.player.carrier = null;
                }
                if (this.player.collidesHitBox(this) 
                    && this.player.posX < this.posX + (this.hitbox[2] << 8) 
                    && this.player.posY > this.posY + 18 * 256) {
                    this.player.handleCollision(this, 10, -1);
                }
                if (this.targetIndex != -1) {
                    if (GameCanvas.objectAt(this.targetIndex).collidesDrawBox(this)) {
                        GameCanvas.objectAt(this.targetIndex).posY = this.posY + this.velY + (this.hitbox[1] << 8);
                    }
                }
                break;
            case 5:  
                if (carrying) {
                    dropCarry(true);
                }
                break;
            case 0:
                initState();
                findMoveEntry(this.state, animX, true);
                // A freshly initialised sprite never dispatches on the same frame.
                effect = 0;
                break;
        }
        
        if (effect != 0) {
            dispatchCommand(differentState, animX, true);
        }

        if (((this.flags & 0x100) == 0)) {
            int flags;
            if (kind == 12) {
                flags = 0x0003003F;
            }
            else if ((this.flags & 0x08) != 0) {
                flags = 0x0007003E;
            }
            else {
                flags = 0x00000001;
            }
            moveAndCollide(flags);
        }
    }

    /**
     * Sets per-kind fields from behavior and the linked objects. For kinds 12 and 2 the object at
     * targetIndex must exist.
     */
    private void initState() {
        this.abilityFlags = 4;
        this.animBytes = animTimes;
        this.extraData = defaultExtra;
        this.frameSets = animCounts;
        this.frameIndices = defaultFrameIndices;
        Sprite s;
        switch (kind) {
            case 18:
            case 19:
                this.targetIndex = (s = GameCanvas.objectAt(behavior[0])) != null ? s.slot : -1;
                if (state == 8) {
                    this.animKind = 0;
                    this.lastSpeed = this.posY;
                    applyFlags(0x84);
                    this.maxX = this.posY + (deltaY << 8);
                    this.timer = 33;
                }
                else {
                    this.timer = 20;
                    if (state == 0 || state == 0) {
                        this.animKind = 1;
                        (s = GameCanvas.objectAt(this.targetIndex)).posX = this.posX + (facingLeft ? (this.boundsB[2] << 8) : (this.boundsB[0] << 8));
                        s.posY = this.posY + (facingLeft ? (this.boundsB[3] << 8) : (this.boundsB[1] << 8));
                        this.active2 = false;
                    }
                    else if (state == 5 || state == 6) {
                        this.animKind = 2;
                    }
                }
                this.animX = 2;
                break;
            case 12:
                // Slots from 250 up are spawned copies. The parity of the parent's animKind picks
                // the direction, even being left, and behavior[0] is the speed in pixels, shifted
                // into fixed point.
                if (this.slot >= 250) {
                    s = GameCanvas.objectAt(this.targetIndex);
                    this.posX = s.posX;
                    this.posY = s.posY;
                    this.behavior[0] = s.behavior[0];
                    this.active = true;
                    if (s.animKind % 2 == 0) {
                        setState(0, true);
                        this.velX = -this.behavior[0];
                        this.animKind = 4;
                    }
                    else {
                        setState(4, true);
                        this.velX = this.behavior[0];
                        this.animKind = 5;
                    }
                    this.velX <<= 8;
                   
                    this.targetIndex = -1;
                }
                else {
                    this.animKind = (this.state == 2) ? 0 : ((this.state == 6) ? 1 : ((this.state == 1) ? 2 : 3));
                }
                this.animX = 10;
                this.timer = 25;
                break;
            
            case 9:
                this.alignX = behavior[0];
                this.countdown = behavior[1];
                if ((s = GameCanvas.objectAt(behavior[2])) != null) {
                    this.targetIndex = s.slot;
                }
                this.animX = 5;
                if (this.state == 7) {
                    this.timer = 30;
                }
                else {
                    this.timer = 20;
                }
                break;
            case 2:
                s = GameCanvas.objectAt(this.targetIndex);
                this.facingLeft = s.facingLeft;
                this.posX = s.posX + (facingLeft ? (s.boundsB[0] << 8) : (s.boundsB[2] << 8));
                this.posY = s.posY + (s.boundsB[1] << 8);
                this.animKind = s.animKind;
                this.targetIndex = -1;
                this.animX = 8;
                setState(0, true);
                this.timer = 41;
                break;
        }   
    }

    private void applySyncFlags()
    {
        // Each set of contact bits is handled once and then cleared. Bits 0x30 stop the vertical
        // speed.
        if (collisionFlags != 0) {
            if ((collisionFlags & 0x30) != 0) {
                velY = 0;
            }
            if ((collisionFlags & 0x100000) != 0) {
                isVisible();
            }
            else {
                resolveEvents();
            }
            collisionFlags = 0;
        }
    }

    private void resolveEvents() {
        Sprite s;
        int targetAction;
        if ((abilityFlags & 2) != 0) {
            // Probe bit 1 with a downward move of at least 0x1400 (20 px) means no ground was
            // found under the sprite.
            if ((collisionFlags & 1) != 0 && velY >= 0x1400) {
                int prevSpeed = velX;
                if (dispatchCommand(-16, 14, true)) {
                    if (prevSpeed > 0) {
                        facingLeft = true;
                        targetAction = state;
                        (s = this).setState(targetAction, true);
                    }
                }
                return;
            }
            else if (animX == 10) {
                if (hitActor != -1) {
                    int newVel;
                    // behavior[0] of the touched actor selects the command: -1 and -2 are fixed,
                    // and a positive value is a target x in pixels.
                    if ((newVel = (s = GameCanvas.objectAt(hitActor)).behavior[0]) == -1) {
                        dispatchCommand(-24, 10, true);
                    }
                    else if (newVel == -2) {
                        dispatchCommand(-22, 10, true);
                    }
                    else if (newVel > 0) {
                        dispatchCommand(-23, 10, true);
                        // The frame count to reach the target x sets velY, so both axes arrive
                        // together. From x 50 to 100 at 2 px a frame (512) this is 12800 / 512 =
                        // 25 frames.
                        frameCount2 = ((newVel << 8) - posX) / velX;
                        velY = (frameCount2 == 0) ? 0 : (((s.behavior[1] << 8) - posY) / frameCount2);
                        mode = s.behavior[2];
                    }
                    s.carrying = true;
                }
            }
            else {
                if ((collisionFlags & 1) != 0) {
                    // -1029 is ~1028, which drops the tile and actor vertical contacts (4 and
                    // 1024) while the probe is unlanded.
                    collisionFlags &= -1029;
                }
                if ((collisionFlags & 1542) != 0 && (collisionFlags & 0x30) == 0) {
                    targetAction = state;
                    if (kind == 4) {
                        if (state == 4) {
                            targetAction = -14;
                        }
                    }
                    else if (kind == 5) {
                        if (state == 29) {
                            targetAction = (mode > 0) ? -29 : -28;
                        }
                        else if (state == 24 && --mode == 0) {
                            targetAction = -27;
                        }
                    }
                    // 1028 covers vertical contact with a tile or an actor.
                    if ((collisionFlags & 1028) != 0 || velY == 0) {
                        dispatchCommand(targetAction, animX, true);
                    }
                }
                return;
            }
        }
        else if (kind == 2) {
            targetAction = state;
            dispatchCommand(targetAction, animX, true);
            return;
        }
        else if (kind == 12) {
            if (hitActor == -1) {
                if ((collisionFlags & 1) != 0 && velY >= 0x1400) {
                    // The bounce turns horizontal speed into upward-free vertical speed, with
                    // accel at half of it.
                    velY = Math.abs(velX);
                    accel = velY >> 1;
                    return;
                }
                else if (accel > 0 && (collisionFlags & 0x00080004) != 0) {
                    accel = 0;
                    animKind++;
                    // Same direction rule as spawning: even goes left and odd goes right, at 4 px
                    // a frame.
                    if (animKind % 2 == 0) {
                        (s = this).setState(0, true);
                        velX = -4;
                        s.animKind = 4;
                        velX <<= 8;
                    }
                    else {
                        (s = this).setState(4, true);
                        velX = 4;
                        s.animKind = 5;
                        velX <<= 8;
                    }
                }
                else if ((collisionFlags & 2) != 0) {
                    targetAction = state;
                    dispatchCommand(targetAction, animX, true);
                }
            }
            return;
        }
        else if (kind != 14) {
            return;
        }
        // Only kind 14 gets here without ability bit 2.
        if (state == 11) {
            setState(12, true);
            startAnim(slot, 12);
            loadData(GameCanvas.levelData, GameCanvas.levelOffsets[slot]);
            abilityFlags = 512;
        }
        else {
            targetAction = 16;
            (s = this).setState(targetAction, true);
        }
    }
     

    /**
     * rect holds left, top, right and bottom in pixels. A zero-width rect never overlaps, and the
     * strict comparisons mean edges that only touch do not overlap.
     */
    private boolean overlapsRect(int[] rect) {
        if (rect[0] == rect[2]) {
            return false;
        }
        int x = posX>>8;
        int y = posY>>8;
        return x + hitbox[0] < rect[2] && y + hitbox[1] < rect[3] && x + hitbox[2] > rect[0] && y + hitbox[3] > rect[1];
    }

    /**
     * Moves this sprite by its velocity through the 18-pixel tile grid and the live actors,
     * writing contact bits to collisionFlags and the actor hit to hitActor. Positions and
     * velocities are fixed point with 8 fraction bits, while hitbox holds left, top, right and
     * bottom pixel offsets.
     */
    private void moveAndCollide(int flags) {
        int i;
        collisionFlags = 0;
        hitActor = -1;
        // A hitbox with zero width or height cannot collide, so the sprite is left where it is.
        if (hitbox[0] == hitbox[2] || hitbox[1] == hitbox[3]) {
            return;
        }
        if (velY == 0) {
            if ((flags & 1) != 0) {
                collisionFlags |= 1;
                // With no vertical speed, bit 1 sends a 20-pixel probe (5120 = 20 << 8) downward,
                // or upward when airborne, to find ground. Collision bit 1 stays set unless a
                // slope is found.
                velY = 5120;
                if (airborne) {
                    velY = -velY;
                }
                // Clears 0x40000 so the proportional cut-back is never applied to the probe.
                flags &= -262145;
            }
            else if (velX == 0) {
                return;
            }
        }
        boolean k;
        int a;
        boolean isSlope = (a = edgeWidth(GameCanvas.tileAt(posX, posY - 256))) != 0;
        if (isSlope) {
            // Snaps to the tile row boundary, e.g. 40 px becomes 40 - 40 % 18 = 36 px. The sticky
            // case then skips the horizontal wall clamp.
            posY -= posY % (18 * 256);
            k = true;
        }
        else {
            k = false;
        }
        boolean sticky = k;
 
        int x = posX >> 8;
        int y = posY >> 8;
        int vx = velX >> 8;
        int vy = velY >> 8;
        
        // sx and sy pick the leading edge: right (2) or left (0), bottom (3) or top (1). The
        // opposite edge is 2 - sx or 4 - sy.
        int sx = vx >= 0 ? 2 : 0;
        int sy = vy >= 0 ? 3 : 1;
        
        cellBox[sx] = x + hitbox[sx];
        cellBox[sy] = y + hitbox[sy]; 
        cellBox[2 - sx] = x + hitbox[2 - sx]; 
        cellBox[4 - sy] = y + hitbox[4 - sy]; 
        System.arraycopy(cellBox, 0, collisionBox, 0, 4);
        
        collisionBox[sx] += vx;
        collisionBox[sy] += vy;
        // Right and bottom edges are exclusive, so one pixel is taken off before the tile lookup.
        // A right edge at 36 px lies in tile (36 - 1) / 18 = 1, not tile 2.
        int startX = (cellBox[sx] - (sx >> 1)) / 18;
        int startY = (cellBox[sy] - (sy >> 1)) / 18;
        int gridX = (collisionBox[2 - sx] - ((2 - sx) >> 1)) / 18;
        int gridY = (collisionBox[4 - sy] - ((4 - sy) >> 1)) / 18;
        int limitX = (collisionBox[sx] - (sx >> 1)) / 18;
        int limitY = (collisionBox[sy] - (sy >> 1)) / 18;
        int clampedX = -1;
        int clampedY = -1;
        // dx and dy are always +1 or -1, so both loops step toward the leading edge and stop one
        // tile past it.
        int dx = sx - 1;
        int dy = sy - 2;
        int edgeX = limitX + dx;
        int edgeY = limitY + dy;

        // scan the tiles swept by the move for solid cells (1 or 14)
        do {    
            int y2 = gridY;
            do {
                if ((i = GameCanvas.mapValue(gridX, y2)) == 1 || i == 14) {
                    if (clampedX < 0) {
                        if (((gridX - startX) * dx) > 0) {
                            if (y2 <= startY) {
                                // A rightward move clamps to the tile's left side (gridX * 18) and
                                // a leftward move to its right side ((gridX + 1) * 18). Only the
                                // first hit is kept.
                                clampedX = (gridX + ((2 - sx) >> 1)) * 18;
                            }
                        }
                    }
                    if (((y2 - startY) * dy) > 0) {
                        // Same rule on the vertical axis. Setting edgeY and breaking stops this
                        // column and every later column from scanning past the first solid row.
                        clampedY = (y2 + ((4 - sy) >> 1)) * 18;
                        edgeY = y2;
                        break;
                    }
                }
                y2 += dy;
            } while(y2 != edgeY);
            gridX += dx;
        } while(gridX != edgeX);
        
        if (clampedX >= 0 && (flags & 2) != 0 && !sticky) {
            collisionFlags |= 2;
            collisionBox[sx] = clampedX;
        }
        
        if (clampedY > 0 && (flags & 4) != 0) {
            collisionFlags |= 4;
            collisionBox[sy] = clampedY;
        }
        
        if ((flags & 8) != 0) {
            int edgeX2 = collisionBox[sx];
            int edgeY2 = collisionBox[sy];
            int originX = cellBox[sx];
            int originY = cellBox[sy];
            
            for (i = 0; i < GameCanvas.objectsAlive; i++) {
                Sprite other;
                int cFlags;
                if ((cFlags = combatBonus(other = GameCanvas.objects[i])) != 0) {
                    if (other.overlapsRect(collisionBox)) {
                        int otherEdgeX = other.hitbox[2 - sx] + (other.posX >> 8);
                        int otherEdgeY = other.hitbox[4 - sy] + (other.posY >> 8);
                        // XOR with dx (+1 or -1) tests that the difference has the sign of the
                        // move. The other actor's near edge must lie between where the leading
                        // edge started and how far it has got so far, so the nearest actor wins.
                        if (((edgeX2 - otherEdgeX) ^ dx) >= 0 && ((otherEdgeX - originX) ^ dx) >= 0) {
                            if ((cFlags & 512) != 0 || tryInteract(other)) {
                                 edgeX2 = otherEdgeX;
                                 hitActor = other.slot;
                                 collisionFlags |= 512;
                            }
                        }
                        
                        if (((edgeY2 - otherEdgeY) ^ dy) >= 0 && ((otherEdgeY - originY) ^ dy) >= 0) {
                            if ((cFlags & 1024) != 0 || tryInteract(other)) {
                                 edgeY2 = otherEdgeY;
                                 hitActor = other.slot;
                                 collisionFlags |= 1024;
                            }
                        }
                        
                        // Bit 2048 reports an actor that already overlaps the box before moving,
                        // and only when no edge contact with it was recorded.
                        if (hitActor != other.slot) {
                            if ((cFlags & 2048) != 0) {
                                if (other.overlapsRect(cellBox)) {
                                    if ((cFlags & 1536) != 0 || tryInteract(other)) {
                                        hitActor = other.slot;
                                        collisionFlags |= 1536;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (hitActor != -1) {
                collisionBox[sx] = edgeX2;
                collisionBox[sy] = edgeY2;
            }
        }
        // Shrinks both axes to the same fraction of the move so a blocked diagonal keeps its
        // direction. With vx = vy = 10 and room for 5 and 8, ratioX = 512 and ratioY = 320, so
        // deltaY becomes 2560 / 512 = 5. A ratio under 256 cancels the move.
        if ((flags & 0x40000) != 0 && (collisionFlags & 1542) != 0) {
            int deltaX = collisionBox[sx] - cellBox[sx];
            int deltaY = collisionBox[sy] - cellBox[sy];
            if (deltaX == 0) {
                deltaY = 0;
            }
            else if (deltaY == 0) {
                deltaX = 0;
            }
            else {
                int vx2 = vx << 8;
                int vy2 = vy << 8;
                int ratioX = vx2/deltaX;
                int ratioY = vy2/deltaY;
                if (ratioX >= 256 && ratioY >= 256) {
                    if (ratioX < ratioY) {
                        deltaX = (vx2/ratioY);
                    }
                    else if (ratioX > ratioY) {
                        deltaY = (vy2  / ratioX);
                    }
                }
                else {
                    deltaY = 0;
                    deltaX = 0;
                }
            }
            collisionBox[sx] = deltaX + cellBox[sx];
            collisionBox[sy] = deltaY + cellBox[sy];
        }
        
        int bx = collisionBox[sx] - hitbox[sx];
        // One pixel above the origin is tested for a slope tile. If the leading vertical edge sits
        // exactly on a row boundary, the row below is tested instead.
        int by = collisionBox[sy] - hitbox[sy] - 1;
        
        int checkX = bx / 18;
        int checkY = by / 18;
        
        int b2;
        if ((a = edgeWidth(b2 = GameCanvas.mapValue(checkX, checkY))) == 0 &&
            collisionBox[sy] % 18 == 0) {
            checkY++;
            a = edgeWidth(b2 = GameCanvas.mapValue(checkX, checkY));
        }
        
        if (a != 0) {
            // Rests the edge on the slope surface at this pixel column, clears the probe bit
            // because ground was found, and records the slope edge value.
            collisionBox[sy] = ((checkY + 1) * 18 - toTileOffset((bx % 18), b2) + hitbox[sy]);
            collisionFlags &= -2;
            collisionFlags |= a;
            if ((a == 32) ^ (velX < 0)) {
                if (velX != 0) {
                    collisionFlags |= 0x00080000;
                }
            }
        }
        
        deltaX = collisionBox[sx] - cellBox[sx];
        deltaY = collisionBox[sy] - cellBox[sy];
        
        // With 0x8000, a probe that found no ground after a drop of at least 20 pixels cancels the
        // whole move.
        if (((flags & 0x00008000) != 0) && ((collisionFlags & 1) != 0) && 
            (deltaY >= 20)) {
            deltaX = deltaY = 0;
            collisionFlags &= -2;
            collisionFlags |= 0x00008000;
        }
        
        // Velocity is replaced by the distance actually travelled, back in fixed point. initState
        // later reads the deltaY field for a lift's range.
        if ((flags & 0x00010000) != 0) {
            velX = (deltaX << 8);
        }
        if ((flags & 0x00020000) != 0) {
            velY = (deltaY << 8);
        }
    }
    
 

}
