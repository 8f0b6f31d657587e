public final class Sprite
{
	int posX, posY;
	int timer;
	int velX, velY;
	int accelX;
	int kind;
	int state;
	int frame;
	int frameTicks;
	boolean controlled;
	int countdown2;
	int mode;
	int frameCount2;
	int slot;
	short extraFlags;
	short[] behavior;
	public boolean facingLeft;
	public boolean airborne;
	public boolean prevFacingLeft;
	public boolean carrying;
	short[] hitbox = new short[4];
	int targetY;
	int energy = 2;
	byte cycle = 0;
	static boolean bonusFlag;
	static Sprite activeInstance;
	Sprite carrier;
	static int pendingCount;
	static int pendingTotal;
	public static byte defaultStyle;
	public static int savedPosX;
	public static int savedPosY;
	private static boolean lastFacingLeft;
	public static int lockTimer;
	public static int homeX;
	public static int homeY;

	/**
	 * Rises as squares (0, 1, 4, 9, 16), peaks at 32 at index 8 and mirrors back over 16 entries.
	 */
	public static int[] easeTable = { 0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1 };
	/**
	 * arcTable[i] is 2*i*i up to 32 at index 4, then mirrored.
	 */
	public static int[] arcTable = { 0, 2, 8, 18, 32, 18, 8, 2 };
	public int flags;
	public int animX;
	public int abilityFlags;
	public boolean active2;
	public static Sprite player;
	public int targetIndex;
	public int alignX;
	public int alertLevel;
	public int anchorPos;
	public int maxX;
	private boolean invincible;
	/**
	 * Pairs are read as (2k, 2k+1). The non-zero pairs chain: each first value equals the previous
	 * first plus the previous second (0+7=7, 7+4=11 ... 43+4=47). Changing one second value means
	 * shifting every later first value.
	 */
	public static final byte[] stateParams =
	{
/* 0,1 */ 0, 0,
/* 2,3 */ 0, 0,
/* 4,5 */ 0, 7,
/* 6,7 */ 38, 3,
/* 8,9 */ 0, 0,
/* 10,11 */ 0, 0,
/* 12,13 */ 7, 4,
/* 14,15 */ 11, 5,
/* 16,17 */ 16, 6,
/* 18,19 */ 22, 16,
/* 20,21 */ 0, 0,
/* 22,23 */ 0, 0,
/* 24,25 */ 41, 2,
/* 26,27 */ 43, 4,
/* 28,29 */ 47, 21
	};
	public static final short[][] collisionTable =
			{
			{ 19, 4098, -1 },
			{ 19, 4098, -1 },
			{ 6, 6, 23 },
			{ 6, 6, 8215 } };
	private int hitActor;
	private int deltaY;
	private int collisionFlags;
	int baseDist;

	private int combatBonus(Sprite other)
	{
		// Self, carried and dead targets never score.
		if (other == this || other.carrying || !other.isAlive())
			return 0;

		// Ability bit 2 takes priority over any kind rule.
		if ((abilityFlags & 2) != 0)
		{
			if (other.canCounter()
					|| other.kind == 18
					|| (other.kind == 9 && other.state == 7)
					|| (other.kind == 13 && (other.state == 19 || other.state == 24)))
			{
				return 1536;
			}
		}
		else if (kind == 2 || kind == 12)
		{
			if (other.kind == 0 || other.kind == 13)
				return 6144;
		}
		else if (kind == 14 && (other.kind == 0 || other.canCounter()))
		{
			return 4096;
		}
		return 0;
	}

	private boolean tryInteract(Sprite other)
	{
		// Only kinds 2 and 12 report true. Kind 14 returns false even after engaging.
		if (kind == 2 || kind == 12)
		{
			if (other == player)
			{
				if (kind == 12 && (player.mode == 3 || player.state == 8 || player.state == 10))
				{
					player.posX = posX;
					player.posY = posY + (hitbox[1] << 8);
					player.setAnim(51, false);
					player.changeState(7);
				}
				else
				{
					player.handleCollision(this, 1, -1);
				}
			}
			collisionFlags |= 0x100000;
			return true;
		}
		else if (kind == 14)
		{
			if (other == player)
			{
				player.handleCollision(this, 1, -1);
			}
			else
			{
				other.tryEngage(this);
			}
		}
		return false;
	}

	/**
	 * Java masks the shift count to its low 5 bits, so shift 40 acts as 8. Shifts 8..10 count up
	 * from the left (shift 9, base 6 gives (18+6)/3 = 8). Any other shift counts down from 14
	 * (shift 12, base 6 gives (2*18-6)/3 = 10).
	 */
	private static int toTileOffset(int base, int shift)
	{
		int offset;
		int bit;
		int result;
		if (((bit = (1 << shift)) & 0x700) != 0)
			result = (offset = (shift - 8) * 18 + base) / 3;
		else
			result = (offset = (13 - shift + 1) * 18 - base) / 3;
		return result;
	}

	/**
	 * Only values 8..13 give a width. 8, 9 and 10 fall in mask 0x7c0 and give 32, while 11, 12 and
	 * 13 give 16. The range test runs before the shift, so shift wrapping never applies here.
	 */
	private static int edgeWidth(int value)
	{
		int width;
		if (value <= 7 || value >= 14)
		{
			width = 0;
		}
		else
		{
			int bit;
			width = (((bit = 1 << value) & 0x7c0) != 0 ? 32 : 16);
		}
		return width;
	}
	
	private void applyFlags(int flagBits)
	{
//	    Figure out vertical movement
		int savedVelY = this.velY;
		Sprite target;
		int newVel;
		if ((flagBits & 0x80) != 0)
		{
			target = this;
			newVel = 256000;
			target.velY = newVel;
		}
		else if ((flagBits & 0x40) != 0)
		{
			target = this;
			newVel = -256000;
			target.velY = newVel;
		}
		moveAndCollide(flagBits);
		if ((flagBits & 0x20000) != 0)
		{
			// deltaY is in pixels and is scaled by 256 to match posY.
			posY += deltaY << 8;
		}
		this.velY = savedVelY;
	}

	private void updatePlacement()
	{
//      Fire the linked objects once the listed conditions hold
		if (facingLeft)
		{
			// When grounded, every non-zero id in behavior[1..3] must already be flagged or have
			// its occupant in the listed state. One failure returns before anything fires, and the
			// first zero id ends the list.
			int ok = 1;
			Sprite target;
			if (!airborne)
			{
				int idx = 1;
				while (true)
				{
					int behaviorId;
					if (idx > 3 || (behaviorId = (behavior[idx] & 255)) == 0)
					{
						break;
					}
					if (GameScreen.hasFlag16(behaviorId))
					{
						idx++;
						continue;
					}
					Sprite occupant;
					if ((occupant = GameScreen.objectAt(behaviorId)) == null)
					{
						ok = 0;
					}
					else if (occupant.kind == 6)
					{
						if (GameScreen.hasFlag16(behaviorId) || occupant.state == 33)
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					else if (occupant.kind == 9)
					{
						if (occupant.state == 6)
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					else if (occupant.kind == 11)
					{
						if (player.mode == 19 && player.state == 64)
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					else if (occupant.kind != 13)
					{
						ok = 0;
					}
					else
					{
						if (occupant.state == 19 || GameScreen.hasFlag16(behaviorId))
						{
							idx++;
							continue;
						}
						ok = 0;
					}
					break;
				}
				if (ok != 0)
				{
					// Fires up to three ids from behavior[4..6] and stops at the first zero.
					for (int tileIdx = 4; tileIdx <= 6; tileIdx++)
					{
						if (behavior[tileIdx] == 0)
							break;
						triggerTile(behavior[tileIdx] & 0xFF);
					}
					target = this;
				}
				else
				{
					return;
				}
			}
			else
			{
				// In the air the only condition is overlap with the player.
				if (!collidesHitBox(player))
					ok = 0;
				if (ok == 0)
					return;
				for (int idx = 4; idx <= 6; idx++)
				{
					if (behavior[idx] == 0)
						break;
					triggerTile(behavior[idx] & 0xFF);
				}
				target = this;
			}
			target.stopMoving(true);
			return;
		}

		if (collidesHitBox(player))
		{
			// Energy 1 records a return point: this position, the camera and the player's facing.
			if (energy == 1)
			{
				savedPosX = posX;
				savedPosY = posY;
				GameScreen.spareJ = GameScreen.camX;
				GameScreen.spareK = GameScreen.camY;
				lastFacingLeft = player.facingLeft;
				stopMoving(true);
				return;
			}
			if (energy == 0)
			{
				// behavior[0] of 0 does nothing, 1 toggles centerCam, and any other value only
				// stops.
				if (behavior[0] == 0)
					return;
				else if (behavior[0] == 1)
					GameScreen.centerCam = !GameScreen.centerCam;
				stopMoving(true);
			}
		}
	}

	private static Sprite triggerTile(int id)
	{
		Sprite target;
		if ((target = GameScreen.objectAt(id)) == null)
		{
//	        Not present yet: spawn it
			if ((target = GameScreen.spawnObject(id, true)).kind == 26)
			{
				target.behavior[1] = 1;
			}
			else if (target.kind == 0)
			{
				// This works out to (player.cycle + 1) mod 3, so player cycle 2 gives 6 % 3 = 0.
				target.cycle = (byte) ((player.cycle + 1) + 3);
				target.cycle %= 3;
				target.mode = 22;
			}
		}
		else if (target.kind == 6)
		{
			if (target.state == 28)
				target.dispatchCommand(-11, target.animX, true);
			else
				target.dispatchCommand(-8, target.animX, true);
		}
		else if (target.kind == 11)
		{
			target.setAnim(4, true);
			int slotIdx;
			int side;
			// Level 0 sets side 0 and every other level sets side 1. The object linked by
			// behavior[0] then always has its slot reset to 0.
			if (GameScreen.levelIndex == 0)
			{
				slotIdx = target.slot;
				side = 0;
			}
			else
			{
				slotIdx = target.slot;
				side = 1;
			}
			setSlotState(slotIdx, side);
			Sprite other;
			setSlotState((other = GameScreen.objectAt(target.behavior[0])).slot, 0);
		}
		else if (target.kind == 13)
		{
			if (target.state == 22)
			{
				target.setAnim(21, true);
			}
			else if (target.state == 19)
			{
				target.setAnim(20, true);
			}
			else if (target.state == 28)
			{
				target.setAnim(29, true);
			}
		}
		else if (target.kind == 14)
		{
			if (target.state == 9)
				target.setAnim(10, true);
		}
		else if (target.kind == 12 || target.kind == 25 || target.kind == 26)
		{
			target.carrying = true;
		}
		else
		{
			if (target.kind != 18 || target.state != 8)
			{
				if (target.kind == 5)
					target.isVisible();
				else if (target.kind == 16)
				{
					if (target.state == 0)
						target.setAnim(2, false);
					else if (target.state == 3)
						target.setAnim(1, false);
				}
			}
			else
			{
				target.dispatchCommand(target.state, target.animX, true);
			}
		}
		return target;
	}

	private void updateState4()
	{
		Sprite other;
		int newState;
		boolean flag;
		// Cases that break share the setAnim call at the end. Every other case returns on its own.
		switch (state)
		{
			case 5:
				if (player.carrier == this)
				{
					if (player.state == 0)
					{
						player.posX = posX;
						player.setAnim(50, false);
						player.timer = 10;
						return;
					}
					else if (energy == 10)
					{
						player.faceDirection(prevFacingLeft);
						player.posX = posX + ((prevFacingLeft ? -18 : 18) << 8);
						player.posY = posY;
						player.setAnim(49, false);
						energy = 0;
					}
				}
				return;
			case 6:
				if (player.carrier != this)
					return;
				{
					if (player.mode == 18 && !collidesHitBox(player))
					{
						player.changeState(3);
						player.carrier = null;
					}
					else if (player.mode == 0 && !player.collidesDrawBox(this))
					{
						bonusFlag = true;
						player.carrier = null;
					}
				}
				return;
			case 17:
				if (controlled)
				{
					setAnim(18, true);
					setSlotState(slot, 18);
					GameScreen.markTiles(this, 1);
				}

				return;
			case 7:
				if (controlled)
				{
					other = this;
					newState = 5;
					flag = false;
					break;
				}

				return;
			case 8:
				if (controlled)
				{
					other = this;
					newState = 6;
					flag = false;
					break;
				}

				return;
			case 29:
				if (controlled)
				{
					setAnim(30, true);
					setSlotState(slot, state);
				}

				return;
			case 10:
			case 12:
				if (controlled)
				{
					other = this;
					// 10 becomes 9 and 12 becomes 11.
					newState = state - 1;
					flag = false;
					break;
				}

				return;
			case 14:
			case 32:
				if (controlled)
				{
					// The three pieces sit 55, 82 and 109 px ahead horizontally and 2, 12 and 22
					// px up (512 and 2560 are 2 and 10 px).
					int dx = (facingLeft ? -27 : 27) << 8;
					int dy = (facingLeft ? -55 : 55) << 8;
					for (int idx = 0; idx < 3; idx++)
					{
						Sprite spawned;
						if ((spawned = GameScreen.spawnObject(17, false)) != null)
						{
							spawned.setAnim(1, true);
							spawned.timer = 30;
							spawned.posX = posX + (dx * idx) + dy;
							spawned.posY = posY + (-2560 * idx) - 512;
						}
					}

					// Gives 15 from 14 and 33 from 32.
					setAnim(state + 1, true);
					setSlotState(slot, state);
				}

				return;
			case 21:
				if (controlled)
				{
					other = this;
					newState = 19;
					flag = true;
					break;
				}

				return;
			case 20:
				if (controlled)
				{
					setAnim(22, true);
					setSlotState(slot, state);
				}

				return;
			case 24:
			case 25:
			case 26:
				moveAndCollide2();
				return;
			default:
				return;
		}

		other.setAnim(newState, flag);
	}
	
	
	private void moveAndCollide2()
	{
		if (kind == 14 && state == 1)
		{
			for (int idx = 0; idx < GameScreen.objectsAlive; idx++)
			{
				Sprite other;
				if ((other = GameScreen.objects[idx]).canCounter() && other.collidesHitBox(this) && ((other.flags & 0x4000)) == 0)
				{
					other.tryEngage(this);
				}
			}
		}
		else if (kind == 15)
		{
			if (player.energy > energy)
			{
				stopMoving(false);
				return;
			}
			else
			{
				energy = player.energy;
			}
		}

		if (kind == 14 && state == 2 || kind == 13 && state == 26)
		{
			if (Sprite.isSolidTile(GameScreen.tileAt(posX, posY)))
			{
				this.snapToTile(false, true);
				if (kind == 14 && player.mode == 18)
				{
					setAnim(1, false);
					return;
				}

				setAnim(state - 2, false);
				if (kind == 13)
				{
					setSlotState(GameScreen.levelData, GameScreen.levelOffsets[slot]);
				}
			}
			else if (player.mode == 18 && player.carrier == this)
			{
				if (kind == 14 && state <= 2)
				{
					player.posY = posY + (hitbox[1] << 8) + velY;
				}
			}
			return;
		}

		if (controlled && kind == 14 && state == 3)
			stopMoving(true);

		// While the player pushes (mode 16), this sprite takes the player's horizontal speed.
		if (player.carrier == this && player.mode == 16)
			velX = player.velX;

		int tile;
		// Only tiles 8..13 keep vertical motion; every other tile zeroes velY.
		if ((tile = GameScreen.tileAt(posX, posY)) < 8 || tile > 13)
		{
			this.velY = 0;
		}
		else if (kind == 14)
		{
			if (state <= 1)
				velX = baseDist * 3 / 2;
			else if (state == 8)
			{
				player.posX = posX;
				setAnim(5, false);
			}
		}

		if (player.carrier != this && velX == 0 && this.velY == 0)
			return;

		targetY = posY;
		snapToTile(false, true);

		// Moves the rider by the same vertical correction the snap just applied, so it stays on
		// top.
		if (player.carrier == this && player.mode == 18)
			player.posY += posY - targetY;

		if (tile >= 8)
		{
			// On slope tiles the rise is a third of velX: velX 768 gives 256, negated on tiles
			// 8..10.
			this.velY = velX / 3;
			if (tile < 11)
				this.velY = -this.velY;
		}

		if (canWalkOn(velX < 0))
		{
			// Shift binds looser than minus, so the hitbox edge is taken off in pixels before
			// scaling back by 256. Pixel x 100 moving right gives column 5, then 90 - hitbox[0].
			// Moving left snaps to column 6 instead (108 - hitbox[2]).
			posX = ((posX >> 8) / 18 + (velX >= 0 ? 0 : 1)) * 18 - hitbox[facingLeft ? 2 : 0] << 8;
			if (kind == 14 && state >= 5)
			{
				if (player.carrier == this)
				{
					player.changeState(3);
					player.velX = velX;
				}

				stopMoving(false);
			}
			else
			{
				setAnim(behavior[0] + 2, false);
			}

			snapToTile(true, false);
			if (player.mode == 16)
			{
				player.carrier = null;
				player.changeState(0);
			}
		}

		// 9 << 9 equals 18 << 8, so this probes the tile one row (18 px) above, at the leading
		// hitbox edge after this frame's step.
		if (velX > 0 && 1 == GameScreen.tileAt(posX + velX + (hitbox[2] << 8), posY + this.velY - (9 << 9))
				|| velX < 0 && 1 == GameScreen.tileAt(posX + velX + (hitbox[0] << 8), posY + this.velY - (9 << 9)))
		{
			if (kind == 15)
			{
				this.velX = 0;
				setAnim(behavior[0], false);

				if (player.carrier == this && player.mode == 18)
				{
					player.setAnim(0, false);
					player.posY = posY + (hitbox[1] << 8);
					lockTimer = 0;
				}
			}
			if (kind == 14 && state >= 5)
				return;

			if (player.carrier == this && player.mode == 16)
			{
				if (velX != 0)
				{
					player.velX = 0;
					player.velY = 0;
				}
			}

			velX = 0;
			this.velY = 0;
			if (kind == 14 && state == 1)
			{
				setAnim(3, false);

				if (player.carrier == this)
				{
					player.carrier = null;
					player.changeState(player.mode == 16 ? 0 : 3);
					return;
				}
			}
			else if (kind == 13 && state == 25)
			{
				setAnim(24, false);
			}
		}

		if (player.carrier == this && player.mode == 18)
		{
			if (!collidesHitBox(player))
			{
				player.changeState(3);
				player.carrier = null;
				player.velX += velX;
				if (behavior[1] == 1)
				{
					player.frameCount2 = -20;
					if (kind == 15)
					{
						// Puts the player just outside whichever hitbox edge faces them.
						player.posX = posX + (hitbox[posX > player.posX ? 0 : 2] << 8) - (player.hitbox[posX > player.posX ? 2 : 0] << 8);
						player.velX = 0;
						setAnim(behavior[0], false);
						return;
					}
				}
			}
			else if (kind == 14)
			{
				if (state == 8 || state == 5)
					player.posY += velY;
			}
			else if (kind == 15 && velX == 0)
				player.posY = posY + (hitbox[1] << 8) + Math.abs(posX - player.posX) / 2;

		}
		else if (player.carrier == this && !collidesHitBox(player))
		{
			player.carrier = null;
			if (player.mode == 16)
			{
				player.changeState(0);
				setAnim(behavior[0], false);
			}

			if (player.mode == 15)
				player.changeState(3);
		}
	}
	
	

	private void handleTargeting()
	{
		if (alertLevel >= 1)
		{
			if (carrying)
			{
				stopMoving(true);
				return;
			}
			if (behavior[1] == 1)
			{
				if (player.mode == 0 || player.mode == 5 || player.mode == 4 || player.mode == 19)
					behavior[1] = 0;
				return;
			}
			if (GameScreen.focusObject == null)
			{
				GameScreen.camX = posX >> 8;
				GameScreen.camY = posY >> 8;
				GameScreen.focusObject = this;
				GameScreen.gameState = 20;
				if (Sprite.player.velX != 0 || Sprite.player.velY != 0)
					Sprite.player.setAnim(0, true);
				Sprite.player.changeState(22);
			}
		}
		else
		{
			// When facing left the view starts 176 px before the sprite.
			GameScreen.camX = (facingLeft ? (posX >> 8) - 176 : posX >> 8);
			GameScreen.camY = posY >> 8;
			Sprite.player.targetIndex = slot;
			GameScreen.freezeCam = true;

			if (carrying)
			{
				Sprite.player.targetIndex = -1;
				GameScreen.freezeCam = false;
				stopMoving(true);
			}
		}
	}
	
	

	private void updateMovement()
	{
		if (targetIndex != -1)
		{
			Sprite target = GameScreen.objectAt(targetIndex);
			posX = target.posX;
			// 15360 is 60 px, so this rides 60 px above the target. The state switch below is
			// skipped until released.
			posY = target.posY - 15360;
			Sprite other;
			if (state == 7)
			{
				if (GameScreen.isPressed(4) || player.mode != 18)
				{
					other = target;
					other.targetIndex = -1;
					stopMoving(false);
				}
			}
			else if (state == 8)
			{
				if (GameScreen.isPressed(8) || player.mode != 18)
				{
					other = target;
					other.targetIndex = -1;
					stopMoving(false);
				}
			}
			else if (state == 9)
			{
				if (GameScreen.isPressed(1048576)
						|| player.hitActor == -1 && targetIndex == player.slot
						|| countdown2 > 20)
				{
					other = target;
					other.targetIndex = -1;
					stopMoving(false);
				}
			}
			if (state == 6 && GameScreen.isPressed(161))
			{
				target.targetIndex = -1;
				stopMoving(false);
			}

			return;
		}
		// State 11 waits for player overlap, then switches animation and continues into the
		// switch.
		if (state == 11)
			if (!collidesHitBox(player))
			{
				return;
			}
			else
			{
				setAnim(alertLevel, false);
			}
		Sprite other;
		boolean flag;
		switch (state)
		{
			case 16:
			case 17:
			{
				int yPos;
				if (state == 17)
					yPos = GameScreen.camY - hitbox[1];
				else
					yPos = GameScreen.camY + 176 + hitbox[1];
				posY = yPos << 8;
				posX = (GameScreen.camX + 132 + GameScreen.scrollSpeed) << 8;
				if (countdown2 > behavior[0])
				{
					other = this;
					flag = false;
					break;
				}
				return;
			}
			case 0:
			case 3:
			case 4:
			case 5:
			case 13:
			{
				posX = (GameScreen.camX + 132 + GameScreen.scrollSpeed) << 8;
				int yPos;
				if (airborne)
				{
					yPos = GameScreen.camY - hitbox[1];
				}
				else
				{
					yPos = GameScreen.camY + 176 + hitbox[1];
				}
				posY = yPos << 8;
				if (state != 13 && state != 0)
				{
					// countdown2 is parked in maxX across setAnim, so the countdown carries on
					// unchanged.
					maxX = countdown2;
					posY = (GameScreen.camY + 88) << 8;
					int newAnim;
					// 12800 is 50 px. Anim 5 is used when the player is 50+ px above anchorPos, 4
					// when 50+ px below, and 3 otherwise.
					if (anchorPos - player.posY >= 12800)
						newAnim = 5;
					else if (player.posY - anchorPos >= 12800)
					{
						newAnim = 4;
					}
					else
					{
						newAnim = 3;
					}
					setAnim(newAnim, false);
					countdown2 = maxX;
				}
				if (countdown2 > behavior[0])
				{
					other = this;
					flag = false;
				}
				else
				{
					return;
				}
				break;
			}

			case 1:
			case 2:
				posX = (GameScreen.camX + 88) << 8;
				// Minus binds tighter than shift, so this is (camY + 165) << 8.
				posY = GameScreen.camY + 176 - 11 << 8;
				if (state == 2)
				{
					// The push happens once, on the first tick, before the countdown reaches
					// behavior[0].
					if (countdown2 == 0)
					{
						player.posX += behavior[0] << 8;
						player.velX += behavior[0] << 8;
						GameScreen.scrollSpeed += behavior[0];
						GameScreen.scrollSpeed2 += behavior[0];
					}
					if (countdown2 >= behavior[0])
					{
						other = this;
						flag = false;
						break;
					}
					return;
				}
				return;

			case 6:
				if (GameScreen.isPressed(1) || carrying)
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 8:
			case 15:
				if (GameScreen.isPressed(8))
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 7:
			case 14:
				if (GameScreen.isPressed(4))
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 10:
				if (!collidesHitBox(player))
					setAnim(12, false);
			// Case 10 falls through into case 9 so the button check also applies after the
			// animation switch.
			case 9:
				if (GameScreen.isPressed(1048576))
				{
					other = this;
					flag = true;
					break;
				}
				return;
			case 12:
				if (collidesHitBox(player))
					setAnim(10, false);
				return;
			default:
				if (!GameScreen.hasFlag16(slot) && controlled)
				{
					other = this;
					flag = true;
					break;
				}
				return;
		}

		other.stopMoving(flag);
	}

	private void checkTileEntry()
	{
		switch (state)
		{
			case 0:
			{
				int index;
				// Samples the cell under pixel (x-2, y+2): x 38 gives column 36/18 = 2.
				if ((index = GameScreen.mapValue(((posX >> 8) - 2) / 18, ((posY >> 8) + 2) / 18)) == -1)
				{
					setAnim(1, true);
					GameScreen.markTiles(this, -1);
				}
				break;
			}
			case 1:
			{
				int index;
				if ((index = GameScreen.mapValue(((posX >> 8) - 2) / 18, ((posY >> 8) + 2) / 18)) == 1)
				{
					setAnim(0, true);
					GameScreen.markTiles(this, 1);
					setSlotState(GameScreen.levelData, GameScreen.levelOffsets[slot]);
				}
				break;
			}
		}
	}

}
