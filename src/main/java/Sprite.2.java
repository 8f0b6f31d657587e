/**
 * One game object. Positions and velocities are fixed point with 8 fractional bits (256 = one
 * pixel), while hitbox and boundsB hold pixel offsets {left, top, right, bottom} relative to the
 * position.
 */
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
    int counter;
    boolean controlled;
    int countdown2;
    int mode;
    int frameCount2;
    int slot;
    short[] behavior;

    public boolean facingLeft;
    public boolean airborne;
    public boolean prevFacingLeft;

    short[] hitbox = new short[4];
    short[] boundsB = new short[4];
    int extraValue;
    int energy = 2;
    byte cycle = 0;
    static Sprite activeInstance;
    Sprite carrier;
    static int sharedCount;
    static int flashTicks;
    public static int sharedX;
    public static int sharedY;
    public static int bonusC;
    public static int lineEndY;
    public static Sprite focusSprite;
    public static byte bossPhase;
    public static int bonusA;
    public static int bonusB;
    public static int sharedValue;

    /**
     * Advances the object one tick. The kind-specific step runs first, then velocity is applied
     * and acceleration is added. Acceleration therefore only affects movement from the next tick
     * on.
     */
    public final void update() {

        // Both counters tick even when the kind step returns early.
        countdown2++;
        frameCount2++;

        // With this flag value the kind step is skipped entirely, but the shared motion below
        // still runs.
        if (abilityFlags == 768) {
            if (controlled && behavior[0] == 1) {
                settle(true);
            }
        } else {
            switch (kind) {
                case 0:
                    updateState();
                    break;
                case 2:
                case 9:
                case 12:
                case 18:
                case 19:
                    updateState3();
                    break;
                case 3:
                    if (state < 3) {
                        if (bonusSprite.controlled) {
                            bonusSprite.settle(false);
                            break;
                        }
                    } else {
                        posX = player.posX;
                        posY = player.posY;

                        // 3328 is 13 pixels per tick.
                        if (player.velX >= 3328) {
                            enterState(3, false);
                            timer = 61;
                            break;
                        }
                        enterState(4, false);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    updateState2();
                    break;
                case 10:
                    if (!controlled || (state & 1) != 1) {
                        break;
                    }
                    enterState(state - 1, false);
                    break;
                case 11:
                    Sprite holder1;
                    if (state == 2) {
                        if ((holder1 = GameCanvas.objectAt(behavior[0])) != null) {
                            holder1.prevFacingLeft = behavior[1] == 1;
                        }
                        boolean hitBlock = false;

                        // The block is pushed only while the holder is in state 6 and the player,
                        // in mode 19 or 22, is riding that holder.
                        if (holder1 != null && holder1.state == 6 && (player.mode == 19 || player.mode == 22) && player.carrier == holder1) {
                            for (int i = 0; i < GameCanvas.objectsAlive; i++) {
                                Sprite other = GameCanvas.objects[i];

                                // Only the first overlapping kind-20 object sets the push. Its
                                // facing picks the direction at 4 pixels per tick (1024). Any
                                // other overlapping object, except this one and the holder, stops
                                // the push.
                                if (!hitBlock && other.kind == 20 && other.state < 6 && other.collidesHitBox(this)) {
                                    velX = other.facingLeft ? 1024 : -1024;
                                    hitBlock = true;
                                } else {
                                    if (other == this || other.kind == 20 || other == holder1 || !other.collidesHitBox(this)) {
                                        continue;
                                    }
                                    velX = 0;
                                }
                            }
                            posX += velX;
                            // Falls 12 pixels per tick (3072) while the tile at the new position
                            // reads -1.
                            velY = GameCanvas.tileAt(posX, posY) == -1 ? 3072 : 0;
                            posY += velY;
                            // The holder's energy shows whether the block moved this tick: 0 when
                            // still, 9 when moving.
                            holder1.energy = velX == 0 && velY == 0 ? 0 : 9;
                            holder1.posX = posX;
                            holder1.posY = posY;
                            // The position was already advanced by hand above. Zeroing here keeps
                            // the shared motion step from moving it a second time.
                            velY = 0;
                            velX = 0;
                        } else {
                            velX = 0;
                        }
                    } else if (controlled) {
                        if (state == 4) {
                            timer = 10;
                            enterState(GameCanvas.stageVariant == 0 ? 0 : 1, true);

                            (holder1 = GameCanvas.objectAt(behavior[0])).timer = 40;
                            holder1.enterStateAt(-9, holder1.animX, true);

                        } else if (state == 0 && (holder1 = GameCanvas.objectAt(behavior[0])) != null
                                && holder1.state == 21) {
                            holder1.spawnSubSprite(9);
                            enterState(1, true);
                            releaseSlot(slot, 1);
                        }
                    }
                    break;
                case 13:
                    updateState4();
                    break;
                case 14:
                    if (state > 8) {
                        switch (state) {
                            case 10:
                                if (countdown2 >= behavior[0]) {
                                    enterState(11, true);
                                }
                                break;
                            case 11:
                            case 15:
                                // Falls through to the shared break on purpose.
                                applyPendingFlags();
                                moveAndCollide(196670);
                            case 12:
                            case 13:
                            case 14:
                            case 17:
                            case 19:
                            case 21:
                            case 23:
                            default:
                                break;

                            case 16:
                                if (controlled) {
                                    settle(true);
                                }
                                break;
                            case 18:
                            case 20:
                            case 22:
                                if (controlled) {
                                    enterState(state - 1, false);
                                }
                                break;
                            case 24:
                                if (controlled) {
                                    settle(true);
                                }
                                break;
                        }
                    } else {
                        moveAndCollide2();
                        if (state == 8) {
                            // Probes the leading edge one tick ahead: the right edge when moving
                            // right, otherwise the left edge. State 8 probes at the current row,
                            // while state 5 also looks ahead vertically.
                            if (1 == GameCanvas.tileAt(
                                    posX + velX + (hitbox[velX > 0 ? 2 : 0] << 8),
                                    posY)) {
                                enterState(7, false);
                            }
                        } else if (state == 5) {
                            if (1 == GameCanvas.tileAt(
                                    posX + velX + (hitbox[velX > 0 ? 2 : 0] << 8),
                                    posY + velY)) {
                                enterState(6, false);
                                if (player.carrier == this) {
                                    player.changeState(3);
                                }
                            }
                        } else if (controlled && (state == 6 || state == 7)) {
                            settle(energy > 0);
                        }
                    }
                    break;
                case 15:
                    if (controlled && (state == 6 || state == 8 || state == 10)) {
                        enterState(state == 10 ? 6 : state - 1, false);
                    } else if (state >= 11 && state <= 14) {
                        moveAndCollide2();
                    }
                    break;
                case 16:
                    if (controlled) {
                        if (state == 1) {
                            enterState(0, false);
                        } else if (state == 2) {
                            enterState(3, false);
                        }
                    }
                    break;
                case 17:
                    // While the player is linked to this object in state 15, the link is cleared
                    // once they stop overlapping.
                    if (hitActor == player.slot && state == 15) {
                        if (!collidesHitBox(player)) {
                            hitActor = -1;

                            if (player.targetIndex != -1
                                    && GameCanvas.objectAt(player.targetIndex).kind == 25) {
                                GameCanvas.objectAt(player.targetIndex).settle(true);
                            }
                            player.hitActor = -1;
                            player.targetIndex = -1;
                        }
                        // This returns before the shared motion and camera clamp, so the object
                        // does not move on this tick.
                        return;
                    }
                    if (controlled) {
                        if (state == 1) {
                            enterState(2, true);
                        } else if (state == 2 || state == 19) {
                            if (player.targetIndex == slot) {
                                player.targetIndex = -1;
                            }
                            settle(true);
                        }
                    }
                    break;
                case 21:
                    handleTargeting();
                    break;
                case 25:
                    updateMovement();
                    break;
                case 26:
                    checkTileEntry();
                    break;
                case 27:
                    updatePlacement();
                    break;
                default:
                    break;
            }
        }

        // Position uses the old velocity; the new acceleration applies next tick.
        posX += velX;
        posY += velY;

        velX += accelX;
        velY += accel;

        // Only downward speed is capped, at 32 pixels per tick. Upward speed is unlimited.
        if (velY > 8192) {
            velY = 8192;
        }

        if (kind == 0) {
            if (GameCanvas.followCam) {
                // Keeps the player inside the 176-pixel view. The shift applies to the whole sum:
                // with camX 100, scrollSpeed 0 and hitbox[0] -8, posX becomes 108 << 8 = 27648.
                if (posX >> 8 < GameCanvas.camX + GameCanvas.scrollSpeed - hitbox[0]) {
                    posX = GameCanvas.camX + GameCanvas.scrollSpeed - hitbox[0] << 8;
                } else if (posX >> 8 > GameCanvas.camX + 176) {
                    posX = GameCanvas.camX + 176 << 8;
                }
                if (posY >> 8 < -hitbox[1]) {
                    posY = -hitbox[1] << 8;
                } else if (posY >> 8 > GameCanvas.maxCamY + 176) {
                    posY = GameCanvas.maxCamY + 176 << 8;
                }
            }
            if (activeInstance != null) {
                updateSpawn();
            }
        }
    }

    /**
     * Also advances the animation frame, so frames step once per draw call.
     */
    public final void draw(int offsetX, int offsetY) {

        int x1;
        int x2;
        int y1;
        int y2;

        if (kind == 0) {
            if (animData.sequence != null) {
                animData.sequence.selectPalette(cycle);
            }
            if (mode == 9) {
                // When focusSprite is null, the line ends at the last stored focus position.
                if (focusSprite != null) {
                    bonusA = focusSprite.posX;
                    bonusB = focusSprite.posY;
                }
                x1 = (posX >> 8) + boundsB[0];
                y1 = (posY >> 8) + boundsB[1];
                x2 = bonusA >> 8;
                y2 = bonusB >> 8;
                if (bossPhase == 1) {
                    // In boss phase 1 the line stops halfway, at the midpoint between the two
                    // ends.
                    x2 = x1 + x2 >> 1;
                    y2 = y1 + y2 >> 1;
                } else {
                    y2 += focusSprite.hitbox[3];
                }
                x1 -= offsetX;
                x2 -= offsetX;
                y1 -= offsetY;
                y2 -= offsetY;

                GameCanvas.screen.setClip(0, 0, 176, 176);
                GameCanvas.screen.setColor(0xFFFFFF);
                GameCanvas.screen.drawLine(x1, y1, x2, y2);
                // A second line one pixel lower makes the line two pixels thick.
                GameCanvas.screen.drawLine(x1, y1 + 1, x2, y2 + 1);
            } else if (mode == 15 && ((state == 40 && counter > 0) || state == 29) && bonusC != 0 && lineEndY != 0) {
                x1 = (posX >> 8) + boundsB[0];
                y1 = (posY >> 8) + boundsB[1];
                x2 = bonusC;
                y2 = lineEndY;
                x1 -= offsetX;
                x2 -= offsetX;
                y1 -= offsetY;
                y2 -= offsetY;

                GameCanvas.screen.setClip(0, 0, 176, 176);
                GameCanvas.screen.setColor(state == 40 ? 0xFF0000 : 0xFFFFFF);
                GameCanvas.screen.drawLine(x1, y1, x2, y2);
                // Clearing these makes the line last one frame unless it is set again.
                bonusC = 0;
                lineEndY = 0;
            }

            // The score popup slides up one pixel per tick as flashTicks counts down. It shows
            // only the last two digits: 123 appears as "23".
            if (flashTicks > 0) {
                flashTicks--;
                GameCanvas.screen.setClip(0, 0, 176, 176);
                // The popup is hidden on every 11th state tick.
                if (score > 0 && GameCanvas.stateTick % 11 != 0) {
                    GameCanvas.drawGlyph(7, 33, 123, 152 + flashTicks, 3, 2);
                    GameCanvas.drawGlyph(7, score % 100 / 10, 131, 152 + flashTicks, 3, 2);
                    GameCanvas.drawGlyph(7, score % 10, 139, 152 + flashTicks, 3, 2);
                }
            }

            // while blinking, skip drawing on every other tick
            if (blinkTicks > 0 && (blinkTicks & 1) == 0) {
                // Returning here also skips nextFrame, so the animation pauses on hidden ticks.
                return;
            }
        } else if (kind == 5 && (flags & 0x400) != 0) {
            GameCanvas.screen.setClip(0, 0, 176, 176);
            x1 = (posX >> 8) - offsetX;
            y1 = (posY >> 8) - offsetY;

            if (animKind == 3) {
                x1 -= 12;
                y1 += hitbox[1] * 3 / 2;
                GameCanvas.screen.setColor(0xFFEE00);
                GameCanvas.screen.drawRect(x1, y1, 25, 4);
                GameCanvas.screen.setColor(0xFF5A11);
                // The fill width in pixels equals energy.
                GameCanvas.screen.fillRect(x1 + 1, y1 + 1, energy, 3);
            } else {
                // The beam runs from the facing edge to the screen edge, at 0 or 176.
                if (facingLeft) {
                    x1 += boundsB[2];
                    x2 = 0;
                } else {
                    x1 += boundsB[0];
                    x2 = 176;
                }
                // Five rows are drawn: red at y and y+4, pink at y+1 and y+3, and the lightest
                // colour at y+2 in the middle.
                y1 += boundsB[1];
                GameCanvas.screen.setColor(0xFF0000);
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                y1 += 4;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                GameCanvas.screen.setColor(0xFF9292);
                y1--;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                y1 -= 2;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
                GameCanvas.screen.setColor(0xFFE3E3);
                y1++;
                GameCanvas.screen.drawLine(x1, y1, x2, y1);
            }
        }

        animData.paint(frame, (posX >> 8) - offsetX, (posY >> 8) - offsetY, facingLeft, airborne);

        if (kind == 0) {
            // Cycle 1 paints a second animation over the body.
            if (cycle == 1) {
                GameCanvas.animations[1].paint(frame, (posX >> 8) - offsetX, (posY >> 8) - offsetY, facingLeft, airborne);
            }
        }

        nextFrame();
    }

    private boolean collidesDrawBox(Sprite other) {
        return overlapsBox(other.posX, other.posY, other.boundsB);
    }

    private boolean collidesHitBox(Sprite other) {
        return overlapsBox(other.posX, other.posY, other.hitbox);
    }

    /**
     * Edges are inclusive, so touching boxes count as overlapping. Example: dx 10, box[0] -4 and
     * hitbox[2] 6 gives 6 <= 6, which is a hit. A box with equal left and right never collides.
     */
    private boolean overlapsBox(int x, int y, short[] box) {
        if (box[0] == box[2] || hitbox[0] == hitbox[2]) {
            return false;
        }

        // Shifting the difference rounds toward negative infinity, to whole pixels.
        int dx = (x - posX) >> 8;
        int dy = (y - posY) >> 8;

        return dx + box[0] <= hitbox[2]
                && dy + box[1] <= hitbox[3]
                && dx + box[2] >= hitbox[0]
                && dy + box[3] >= hitbox[1];
    }

    public static Sprite bonusSprite = null;
    public int flags;
    public int animX;
    public int animKind;
    public int abilityFlags;
    public static Sprite player;
    public int targetIndex;
    public int blinkTicks;

    public static final short[][] collisionTable = {
        {19, 4098, -1},
        {19, 4098, -1},
        {6, 6, 23},
        {6, 6, 8215}
    };

    private int hitActor;

    static int score;

}
