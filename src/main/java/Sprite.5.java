/**
 * Positions and velocities are fixed point with 8 fractional bits, so 256 units are one pixel. Map
 * tiles are 18 pixels square, so 4608 units span one tile.
 */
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
    int frameTicks;
    int counter;
    boolean controlled;

    int mode;
    int comboCount;
    int frameCount2;
    int slot;

    short[]     behavior;
    public boolean facingLeft;
    public boolean airborne;
    public boolean prevFacingLeft;
    public boolean carrying;

    /**
     * Offsets in pixels from the position: [0] left, [1] top, [2] right, [3] bottom. They are
     * shifted left by 8 before being added to posX or posY.
     */
    short[] hitbox = new short[4];
    short[] boundsB = new short[4];

    int actionTimer;
    int targetY;
    int energy    = 2;

    Sprite      carrier;

    static Sprite       heldPiece;
    static Sprite       activeInstance;

    private short[] auxData;
    public int variant;
    public int animX;
    public int abilityFlags;
    public boolean active2;
    public int targetIndex;
    public int alignX;
    public int auxValue;
    private boolean auxFlag;
    int baseDist;
    byte hurtCode;

    /**
     * Levels other than 3 and 7 end standing still in mode 0. Levels 3 and 7 face right and enter
     * mode 8 with looping animation 35. Level 7 also reloads the layout, which needs both arrays
     * to have the same length.
     */
    final void restoreState() {
        posX      = savedX;
        posY      = savedY;
        energy   = 4;
        facingLeft = savedFacing;
        prevFacingLeft = facingLeft;
        canvas.camTarget = this;
        if (canvas.levelIndex == 6) {
            canvas.freezeCam = false;
        }
        inputCode      = 0;
        focusSprite = null;
        // Kind 5 objects are deactivated on level 7. On other levels they are refilled to 24
        // energy at their slot.
        for (int i = 0; i < canvas.objectsAlive; ++i) {
            Sprite other;
            if ((other = canvas.objects[i]).kind == 5) {
                if (canvas.levelIndex == 7) {
                    other.setActive(false);
                } else {
                    other.energy = 24;
                    other.posX = slotX(other.slot);
                    other.posY = slotY(other.slot);
                }
            }
        }
        targetIndex     = -1;
        canvas.needRepaint = true;
        canvas.camX = canvas.spareJ;
        canvas.camY = canvas.spareK;
        canvas.mapDirty = true;
        if (canvas.levelIndex != 3 && canvas.levelIndex != 7) {
            clearMotion();
            changeState(0);
            return;
        }
        if (canvas.levelIndex == 7) {
            // level 7 restarts from its initial layout
            System.arraycopy(canvas.initialLayout, 0, canvas.layout, 0, canvas.layout.length);
        }
        facingLeft = false;
        prevFacingLeft = facingLeft;
        changeState(8);
        playAnim(35, true);
        canvas.freezeCam = false;
    }

    private static byte  fastFallFlag;
    public static byte animPhase;
    private static boolean sliding;
    public static int savedX;
    public static int savedY;
    private static boolean savedFacing;
    public static byte inputCode;
    public static int lastZ;
    public static Sprite focusSprite;
    public static byte bossPhase;
    public static int focusX;
    public static int focusY;
    public static int markX;
    public static int markY;

    /**
     * A symmetric arc of 2·i², rising to 32 at index 4 and then mirrored.
     */
    public static int[] arcTable = {0, 2, 8, 18, 32, 18, 8, 2};
    public static Sprite bonusSprite = null;

    /**
     * The new mode is stored only after the switch, so every this.mode test inside it sees the
     * mode being left. Cases that call changeState again return early, so the final assignment
     * cannot overwrite the nested mode. While mode is 14, every request is ignored.
     */
    private void changeState(final int newMode) {
        if (this.mode == 14) {
            return;
        }
        if (activeInstance != null) {
            activeInstance.energy = 1;
        }
        prevFacingLeft = facingLeft;
        sliding = false;
        canvas.camMargin = 30;
        switch (newMode) {
            case 0: {
                carrier = null;
                if (this.state != 8 && this.state != 16 && this.state != 56 && this.state != 57) {
                    if (controlled || this.state == 59) {
                        playAnim(0, false);
                    }
                } else {
                    if (fastFallFlag == 0) {
                        this.playAnim(10, false);
                    } else if (fastFallFlag == 1) {
                        this.playAnim(11, false);
                    }
                    fastFallFlag = 0;
                }
                canvas.needRepaint = true;
                if (abilityFlags == 100) {
                    changeState(20);
                    return;
                }
                break;
            }
            case 1: {
                canvas.camTarget = this;
                if (canvas.isPressed(160)) {
                    facingLeft = canvas.isPressed(32);
                }
                this.playAnim(6, false);
                this.prevFacingLeft = facingLeft;
                break;
            }
            // Hangs from the ledge corner stored by moveToTile, with the head at targetY and the
            // leading edge at actionTimer. If the feet already rest on a solid tile, the sprite
            // stands instead.
            case 2: {
                playAnim(12, false);
                posY = targetY - (hitbox[1] << 8);
                posX = actionTimer - ((facingLeft ? hitbox[0] : hitbox[2]) << 8);
                if (canvas.tileAt(posX, posY + (hitbox[3] << 8)) == 1) {
                    changeState(0);
                    this.snapToTile(true, true);
                    return;
                }
                break;
            }
            case 3: {
                canvas.camTarget = this;
                canvas.needRepaint = true;
                if (this.mode == 23) {
                    canvas.centerCam = false;
                }
                this.playAnim(16, false);
                if (carrier != null && carrier.abilityFlags == 1280) {
                    carrier.playAnim(carrier.behavior[0], false);
                    break;
                }
                break;
            }
            case 4: {
                if (this.mode == 16) {
                    carrier.playAnim(carrier.behavior[0], false);
                    carrier = null;
                }
                if (hurtCode == -10) {
                    this.playAnim(19, false);
                    break;
                }
                this.playAnim(17, false);
                break;
            }
            case 5: {
                for (int i = 0; i < canvas.objectsAlive; ++i) {
                    Sprite sprite2;
                    // Looks for a kind 4 or 6 object within 50 pixels (12800) on both axes that
                    // faces the same way and lies on the side this sprite faces. The break ends
                    // the scan at the first match.
                    if ((((sprite2 = canvas.objects[i]).kind == 6) || sprite2.kind == 4) && !sprite2.carrying && sprite2.animX != 2 && sprite2.energy > 0
                            && Math.abs(sprite2.posX - posX) < 12800 && Math.abs(sprite2.posY - posY) < 12800
                            && sprite2.facingLeft == facingLeft && facingLeft == sprite2.posX - posX < 0) {
                        playAnim(48, false);
                        break;
                    }
                }
                if (state != 48) {
                    if (countAround(0, 2) < 2) {
                        this.playAnim(22, false);
                        break;
                    }
                    this.playAnim(44, false);
                    break;
                }
                break;
            }
            case 6: {
                if (this.state >= 34 && this.state <= 39) {
                    playAnim(70, false);
                    canvas.freezeCam = true;
                    break;
                }
                if (velY == 0) {
                    this.playAnim(20, false);
                    break;
                }
                this.playAnim(21, false);
                break;
            }
            case 7: {
                if (this.state == 51) {
                    canvas.camMargin >>= 1;
                    break;
                }
                break;
            }
            // focusSprite must be set before entering mode 9, because it is dereferenced without a
            // check.
            case 9: {
                focusX = focusSprite.posX;
                focusY = focusSprite.posY;
                focusSprite.isVisible();
                bossPhase = 1;
                carrier = null;
                break;
            }
            case 23:
            case 11: {
                playAnim(33, false);
                if (this.mode == 23) {
                    canvas.centerCam = true;
                    break;
                }
                break;
            }
            // Needs a non-null carrier unless state is 21. The 1280 branch also needs
            // activeInstance.
            case 18: {
                if (this.state == 21) {
                    velY = 0;
                    changeState(6);
                    return;
                }
                posY = carrier.posY + (carrier.hitbox[1] << 8);
                if (carrier.kind == 18) {
                    break;
                }
                // Coming from mode 17, the rider keeps its own x plus 12 pixels (3072) in the
                // facing direction instead of taking the carrier's x.
                posX = ((this.mode == 17) ? (posX + (this.facingLeft ? -3072 : 3072)) : carrier.posX);
                if (carrier.abilityFlags == 1280 && carrier.kind != 13) {
                    carrier.facingLeft = false;
                    facingLeft = false;
                    this.playAnim(65, false);
                    canvas.camTarget = carrier;
                    carrier.playAnim(carrier.behavior[0] + 1, false);
                    lastZ = 0;
                    activeInstance.energy = 0;
                    break;
                }
                // Clamp the rider between the carrier's left and right hitbox edges.
                if (posX > carrier.posX + (carrier.hitbox[2] << 8)) {
                    posX = carrier.posX + (carrier.hitbox[2] << 8);
                } else if (posX < carrier.posX + (carrier.hitbox[0] << 8)) {
                    posX = carrier.posX + (carrier.hitbox[0] << 8);
                }
                this.playAnim(0, false);
                break;
            }
            case 20: {
                if (alignX > 0) {
                    canvas.spawnSprite(alignX, true);
                    if (this.mode == 8) {
                        alignX = state;
                        accel = 0;
                        velY = 0;
                        break;
                    }
                    playAnim(0, false);
                    alignX = 1;
                    break;
                } else if (this.mode == 8) {
                    accel = 0;
                    velY = 0;
                    break;
                }
                this.playAnim(1, false);
                break;
            }
        }
        // comboCount keeps the mode being left. moveAndCollide reads it right after forcing a
        // fall.
        comboCount = this.mode;
        this.mode  = newMode;
        frameCount2 = 0;
    }

    /**
     * Returns false when there is no vertical speed or the probe row is free. Returns true when
     * the sprite was pushed out of a solid tile, or when the probe left the map, in which case
     * posY is unchanged. velY is never cleared here.
     */
    private boolean moveVertically() {
        if (velY == 0) {
            return false;
        }
        int n = posY + velY >> 8;
        int n2;
        if (velY > 0) {
            n2 = n + hitbox[3] + 2;
        } else {
            n2 = n + hitbox[1];
        }
        final int n3;
        if ((n3 = n2) >= 0 && n3 < canvas.mapHeight * 18) {
            if (canvas.tileAt(posX, n3 << 8) == 1) {
                // Start at the boundary nearest the sprite: one row below the hit tile when
                // rising, or the last pixel above it when falling. Example, falling with the probe
                // at 100: 100 - 100 % 18 = 90, minus 1 gives 89.
                int n4 = n3 - n3 % 18;
                if (velY < 0) {
                    n4 += 18;
                } else {
                    --n4;
                }
                // Walk back through stacked solid rows toward where the sprite came from, stopping
                // at the map edges.
                while (n4 > 0) {
                    if (n4 >= canvas.mapHeight * 18) {
                        break;
                    }
                    if (canvas.tileAt(posX, n4 << 8) != 1) {
                        break;
                    }
                    if (velY < 0) {
                        n4 += 18;
                    } else {
                        n4 -= 18;
                    }
                }
                int n7;
                if (velY < 0) {
                    n7 = n4 - hitbox[1];
                } else {
                    n7 = n4 - (hitbox[3] + 2);
                }
                posY = n7 << 8;
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Standing on a type 0 tile outside mode 18 replaces the whole move. A type 14 sprite is
     * spawned, the sprite moves up two tiles (9216) and a fade starts. If the spawn returns null,
     * nothing moves this frame.
     */
    private void moveAndCollide() {
        if (canvas.tileAt(posX, this.posY) == 0 && mode != 18) {
            Sprite sprite;
            if ((sprite = canvas.spawnSprite(14, false)) != null) {
                sprite.posX = posX;
                sprite.posY = this.posY;
                sprite.playAnim(24, false);
                sprite.timer = 61;
                this.playAnim(64, false);
                changeState(22);
                this.posY -= 9216;
                canvas.fadingIn = true;
                canvas.progress = 0;
            }
            return;
        }
        if (mode != 18) {
            snapToTile(false, true);
        }
        int posX2 = 0;
        if (velX != 0) {
            posX2 = this.posX + ((this.velX < 0 ? this.hitbox[0] : this.hitbox[2]) << 8);
        } else {
            posX2 = this.posX + ((this.facingLeft ? this.hitbox[0] : this.hitbox[2]) << 8);
        }
        int n2 = this.posY + (this.hitbox[3] << 8) + 512;
        int n3 = posX2 + this.velX;
        // at high vertical speed the probe offset is clamped
        int footY;
        // A speed over 18 pixels a frame is replaced by a fixed probe of 9 pixels down (2304) or
        // 18 pixels up (4608).
        if (Math.abs(this.velY >> 8) > 18) {
            footY = n2 + (this.velY > 0 ? 2304 : -4608);
        } else {
            footY = n2 + this.velY;
        }
        if (this.mode == 8 && footY >= canvas.mapHeight * 18 << 8) {
            footY = canvas.mapHeight * 18 - 1 << 8;
        }
        // rows counts whole tiles spanned by the body plus 2 pixels. columnTypes must return rows
        // + 1 entries because the loop is inclusive.
        final int rows = (hitbox[3] + 2 - hitbox[1]) / 18;
        byte[] array = canvas.columnTypes(n3, footY, rows);
        for (int n5 = 0; n5 <= rows; ++n5) {
            if (array[n5] == 1 || (array[n5] == 14 && mode != 23 && mode != 11)) {
                // The bottom row is skipped when the feet already rest on solid ground or the
                // sprite rides a carrier. Mode 20 ignores these walls entirely.
                if ((n5 == 0 && (isSolid(canvas.tileAt(posX, n2)) || mode == 18)) || mode == 20) {
                    continue;
                }
                // Snap the leading edge just inside the tile it occupies now. With the left edge
                // at 40, the tile starts at 36 and the edge moves to 37. Moving right from 40, the
                // edge goes to 53, one pixel before the next tile at 54.
                if (velX < 0) {
                    posX = (posX2 >> 8) / 18 * 18 - hitbox[0] + 1 << 8;
                    posX2 = posX + (hitbox[0] << 8);
                } else if (velX > 0) {
                    posX = ((posX2 >> 8) / 18 + 1) * 18 - hitbox[2] - 1 << 8;
                    posX2 = posX + (hitbox[2] << 8);
                }
                velX = 0;
                n3 = posX2;
                break;
            } else {
                if (array[n5] == 2 && mode == 23) {
                    changeState(3);
                }
            }
        }
        // Grounded modes probe under the feet. A count of 1 yields two entries: the floor tile and
        // the one below it.
        if (mode == 0 || mode == 4 || mode == 16 || (mode == 5 && (this.state < 24 || (this.state >= 41 && this.state <= 47)))) {
            byte[] columnTypes = canvas.columnTypes(posX + velX, this.velY > 0 ? footY : n2, 1);
            if (columnTypes[0] == 1) {
                // Slope types 8 to 10 turn horizontal speed into a third as much vertical speed.
                // Types 11 to 13 slope the other way.
                if (columnTypes[1] == 8 || columnTypes[1] == 9 || columnTypes[1] == 10) {
                    velY = -velX / 3;
                } else if (columnTypes[1] == 11 || columnTypes[1] == 12 || columnTypes[1] == 13) {
                    velY = velX / 3;
                } else {
                    // Round posY to the nearest tile boundary: 100 pixels gives 109 / 18 * 18 =
                    // 108.
                    this.posY = (this.posY >> 8) + 9;
                    this.posY = this.posY / 18 * 18 << 8;
                    velY = 0;
                }
            } else if (columnTypes[0] == -1 || columnTypes[0] == 0) {
                if (mode == 16 && carrier != null) {
                    if (-1 == canvas.tileAt(carrier.posX, carrier.posY)) {
                        carrier.playAnim(carrier.behavior[0], true);
                        changeState(0);
                    } else if (-1 == canvas.tileAt(posX + (hitbox[facingLeft ? 2 : 0] << 8), posY)) {
                        posY = carrier.posY;
                    }
                } else {
                    if (mode != 6) {
                        if (velX != 0 && baseDist == 0) {
                            facingLeft = (velX < 0);
                        }
                        if (facingLeft) {
                            posX += velX;
                        }
                        changeState(3);
                    }
                    // After the changeState(3) above, comboCount holds the mode before the fall.
                    // Falling out of mode 4 stops horizontal motion.
                    if (comboCount == 4) {
                        frameCount2 = -2;
                        velX = 0;
                    }
                }
            } else if (columnTypes[0] == 8 || columnTypes[0] == 9 || columnTypes[0] == 10) {
                velY = -velX / 3;
            } else if (columnTypes[0] == 11 || columnTypes[0] == 12 || columnTypes[0] == 13) {
                velY = velX / 3;
            }
        } else {
            if (this.velY < 0) {
                int posY2 = this.posY + (hitbox[1] << 8) + this.velY;
                final int tileColumn = (n3 >> 8) / 18;
                int n6 = 1;
                // Scan upward in half-tile steps (2304 is 9 pixels) until the steps cover the rise
                // speed.
                do {
                    int tileRow = ((posY2 >> 8) + 1) / 18;
                    if (canvas.mapValue(tileColumn, tileRow) == 1) {
                        velY = 0;
                        accel = 0;
                        // With a tile above or beside it, the head bumps and sits at the bottom of
                        // the hit row (tileRow - -1 is tileRow + 1). Only a block with empty space
                        // there can be grabbed.
                        if (canvas.mapValue(tileColumn, tileRow - 1) != -1) {
                            posY = ((tileRow - -1) * 18 - hitbox[1] << 8);
                            return;
                        }
                        if (canvas.mapValue(tileColumn + (facingLeft ? 1 : -1), tileRow) != -1) {
                            posY = ((tileRow - -1) * 18 - hitbox[1] << 8);
                            return;
                        }
                        tryLandOnTile(tileColumn, tileRow);
                        return;
                    } else {
                        tryLandOnTile(tileColumn + (facingLeft ? -1 : 1), tileRow);
                    }
                    ++n6;
                    posY2 -= 2304;
                } while (n6 * 18 / 2 < Math.abs(velY >> 8));
                return;
            }
            if (this.velY > 0) {
                int n7 = 0;
                if (velX == 0) {
                    n3 = posX;
                }
                int n8 = this.posY;
                // n4 starts as energy and drops to 0 once a type 0 tile is crossed. n7 records
                // where that happened.
                int n4 = energy;
                do {
                    n8 += 2304;
                    int n5;
                    if (isSolid(n5 = canvas.tileAt(n3, n8))) {
                        int n9;
                        if ((n9 = canvas.tileAt(posX, n8)) != -1 && (n9 != 14 || mode != 11)) {
                            // If a type 0 tile was crossed, the sprite moves there with mode -1
                            // set directly. The repeated moveAndCollide then takes the type 0
                            // branch at its top.
                            if (n4 == 0) {
                                posX = n3;
                                posY = n7;
                                velY = 0;
                                velX = 0;
                                mode = -1;
                                moveAndCollide();
                                return;
                            }
                            handleBlockedMove();
                            return;
                        }
                        velX = 0;
                    } else if (n5 == 0) {
                        n4 = 0;
                        n7 = n8;
                    }
                } while (n8 < this.posY + velY);
                final int tileColumn2 = (n3 >> 8) / 18;
                final int lastRow = ((posY >> 8) + hitbox[1] + (velY >> 8)) / 18;
                // Ledge rows run from the head before this frame's acceleration, plus half a tile,
                // to the head after the move.
                for (int row = ((posY >> 8) + hitbox[1] - (velY - accel >> 8) + 18 / 2) / 18; row <= lastRow; ++row) {
                    if (!tryLandOnTile(tileColumn2, row)) {
                        tryLandOnTile(tileColumn2 + (facingLeft ? -1 : 1), row);
                    }
                }
            }
        }
    }

    /**
     * A grab needs a solid tile with empty space above it and an empty tile on the side the sprite
     * comes from. It never happens in modes 5, 8 or 11, or in state 63.
     */
    private boolean tryLandOnTile(final int n, final int n2) {
        if (mode == 11 || mode == 8 || mode == 5 || this.state == 63) {
            return false;
        }
        final int n3;
        if (canvas.mapValue(n, n2) == 1 && canvas.mapValue(n, n2 - 1) == -1 && canvas.mapValue(n - (n3 = (facingLeft ? -1 : 1)), n2) == -1) {
            moveToTile(n, n2);
            return true;
        }
        return false;
    }

    /**
     * Grabs only when the tile three rows down on the approach side is empty. targetY is the
     * tile's top. actionTimer is its left edge, or its right edge when facing left.
     */
    private void moveToTile(final int n, final int n2) {
        int n3;
        if ((n3 = canvas.mapValue(facingLeft ? (n + 1) : (n - 1), n2 + 3)) == -1 && n3 != 0) {
            targetY = n2 * 18 << 8;
            actionTimer = n * 18 << 8;
            if (facingLeft) {
                actionTimer += 18 << 8;
            }
            changeState(2);
        }
    }

    /**
     * All three points must be blocking: the center, the edge chosen by b, and a point two thirds
     * of the width back from that edge. For a width of 30 pixels, the third point lies 20 pixels
     * inside.
     */
    private boolean canWalkOn(final boolean b) {
        if (!isBlocking(canvas.tileAt(posX, posY))) {
            return false;
        }
        final int n;
        if (!isBlocking(canvas.tileAt(n = (posX + (hitbox[b ? 0 : 2] << 8)), posY))) {
            return false;
        }
        final int n2 = n + (b ? 1 : -1) * (hitbox[2] - hitbox[0] << 8) * 2 / 3;
        return isBlocking(canvas.tileAt(n2, posY));
    }

    /**
     * Mode 8 ignores the block, and mode 23 only stops vertical motion. Otherwise the remaining
     * velX is applied before stopping. With no energy left, the sprite enters mode 6.
     */
    private void handleBlockedMove()
    {
        if (mode == 8) {
            return;
        }
        if (mode == 23) {
            velY = 0;
            accel = 0;
            return;
        }
        accel = 0;
        velY = 0;
        posX += velX;
        velX = 0;
        clearMotion();
        snapToTile(true, true);
        if (energy > 0)
        {
            changeState(0);
            // Facing right with a solid tile at the left edge 2 pixels above the origin, push 3
            // pixels (768) to the right.
            if (!facingLeft && 1 == canvas.tileAt(posX + (hitbox[0] << 8), posY - 512))
            {
                posX += 768;
            }
        } else
        {
            changeState(6);
        }
    }

    /**
     * Returns true if any object was hit, and keeps scanning after a hit. Hits use the hitbox in
     * mode 9 and the draw box otherwise.
     */
    private boolean checkInteractions()
    {
        boolean result = false;
        for (int i = 0; i < canvas.objectsAlive; ++i)
        {
            Sprite other;
            if ((other = canvas.objects[i]).canCounter() || other.abilityFlags == 768 && other.behavior[0] < 0 || other.kind == 12)
            {
                if (other.canCounter() && (state < 23 || state > 28))
                {
                    other.behavior[9] = 0;
                }
                final boolean bool;
                if (bool = (mode == 9 ? other.collidesHitBox(this) : other.collidesDrawBox(this)))
                {
                    result = true;
                    // Only one bonus sprite is spawned while the static reference is held. It
                    // appears at the target's x and half its top offset, since <<7 is half of <<8.
                    if (bonusSprite == null)
                    {
                        bonusSprite = canvas.spawnSprite(3, false);
                        if (bonusSprite != null)
                        {
                            bonusSprite.timer = 70;
                            if (state == 43 || state == 28 || state == 47) {
                                bonusSprite.playAnim(1, false);
                            } else if (state == 22 || state == 23 || state == 41 || state == 44 || state == 45 || state == 8 || state == 16 || state == 34 || state == 15) {
                                bonusSprite.playAnim(2, false);
                            }
                            bonusSprite.posX = other.posX;
                            bonusSprite.posY = other.posY + (other.hitbox[1] << 7);
                        }
                    }
                    // Music 5 plays for states 27, 43 and 47, and music 1 for every other state.
                    canvas.playMusic(state == 22 || state != 27 && state != 43 && state != 47 ? 1 : 5);
                    if (other.abilityFlags == 768)
                    {
                        other.handleCollision(this, 5, -4);
                    } else if (other.kind == 12)
                    {
                        other.isVisible();
                    } else {
                        other.behavior[9] = 1;
                        other.tryEngage(this);
                    }
                }
            }
        }
        return result;
    }

    private boolean isVisible()
    {
        return this.dispatchCommand(this.state, this.animX, true);
    }

}
