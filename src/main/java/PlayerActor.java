/*
 * Drives the player each tick from KeyInput, choosing between standing, walking, jumping and
 * attacking, then applies gravity and tile collision from Actor and moves sideways unless a wall
 * is ahead. Every state other than standing (0) and walking (1) lasts until its animation cycle
 * ends; the player then stands again with control turned back on. Health is held in stats[0].
 * takeDamage refuses any hit within 30 ticks of the last accepted one. cameraFlags, together with
 * the lock values in Actor, steers the camera and clamps the player inside a locked arena.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Actor {
	public static final short maxHealth = 100;
	public static boolean hideAllowed, arenaLocked;
	// frame width, frame height, then the frame count of each action (ids from ActionData)
	private static final byte[] playerData = {16, 32, 1, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 16, 5, 6, 6, 4, 4, 4, 4, 4, 4, 4, 12, 8};
	/**
	 * Walk speed is 2 pixels per tick and jump speed 5 pixels per tick, both in fixed point.
	 */
	private static final int WALK_SPEED = 2 << 8;
	private static final int JUMP_SPEED = 5 << 8;

	public boolean onRope, ropeReleased, ropeFreeGrab;
	public int ropeId = -1;
	public int ropeLength, ropeAnchorX, ropeAnchorY, ropePosition, ropeAngle;
	public boolean attached;
	public int attachType, attachFacing, attachX, attachY, attachLeft, attachTop, attachRight;
	public int cameraFlags;
	public Actor nearestLeft, nearestRight;
	public boolean warpFlag;
	public int warpStartX, warpTargetX, warpTargetY;
	public boolean onPlatform;
	public int attributes;
	// link slots: 1 beside the player on the ground, 2 otherwise
	Actor[] links = new Actor[3];
	// saved by GameWorld.saveProgress
	int[] variables = new int[16];
	// ticks since the last hit that took health
	private int sinceHit = 30;

	public PlayerActor() {
		spriteIndex = 0;
		stats[0] = maxHealth;
	}

	public boolean takeDamage(int n) {
		// A hit is refused at 0 health or within 30 ticks of the last accepted hit. Health floors
		// at 0, so 5 health taking 10 damage leaves 0.
		if (stats[0] == 0 || sinceHit < 30) {
			return false;
		}
		stats[0] = (short) Math.max(0, stats[0] - n);
		sinceHit = 0;
		return true;
	}

	public void startWarp() {
		// posX and posY take the target values directly, in the same fixed-point units.
		posX = warpTargetX;
		posY = warpTargetY;
	}

	public void linkActor(int slot, Actor a) {
		links[slot] = a;
	}

	public boolean isNearPoint(int x, int y, int[] box, int range) {
		// x and y are in fixed point, and box is in pixels relative to them. The player's pixel
		// position must lie inside the box grown by range on every side, with left and top
		// inclusive and right and bottom exclusive.
		int px = posX >> 8;
		int py = posY >> 8;
		return px >= (x >> 8) + box[0] - range && px < (x >> 8) + box[2] + range && py >= (y >> 8) + box[1] - range && py < (y >> 8) + box[3] + range;
	}

	public void setVariable(short i, int v) {
		variables[i] = v;
	}

	// angle in 256ths of a turn from the rope anchor to the player, 64 straight down: the
	// direction whose projection of the offset is longest
	public void updateRopeAngle() {
		int dx = posX - ropeAnchorX;
		int dy = posY - ropeAnchorY;
		int best = Integer.MIN_VALUE;
		// All 256 angles are tried, and the first one with the largest projection is kept. A
		// player 10 pixels straight below the anchor gives 64.
		for (int angle = 0; angle < 256; angle++) {
			int length = GeometryUtil.projectX(dx, angle) + GeometryUtil.projectY(dy, angle);
			if (length > best) {
				best = length;
				ropeAngle = angle;
			}
		}
	}

	private void attack() {
		// Every active actor with health above 0 whose body meets the player's box, grown by 8
		// pixels, loses 10 health and gets bit 0x100000 of flags2. The player itself is not in
		// GameWorld.actors.
		setState(8);
		setAction(ActionData.actions[8][0]);
		fillBox(2, boxA);
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Actor actor = GameWorld.actors[i];
			if (actor != null && actor.active && actor.stats[0] > 0) {
				actor.fillBox(1, boxB);
				if (GeometryUtil.intersects(boxA, boxB)) {
					actor.stats[0] -= 10;
					actor.setFlag(0x40100000);
				}
			}
		}
	}

	public void updateAi() {
		timer++;
		sinceHit++;
		// Input is read only when control is on and the player is standing or walking. Attack wins
		// over jump, and jump over walking. A jump needs onGround, which fillSensorBox refreshes
		// just before.
		if (GameWorld.controlEnabled && (state == 0 || state == 1)) {
			fillSensorBox(1, boxB);
			if (KeyInput.wasPressed(16)) {
				velX = 0;
				attack();
			}
			else if (KeyInput.wasPressed(1) && onGround) {
				velY = -JUMP_SPEED;
				setState(6);
				setAction(ActionData.actions[6][0]);
			}
			else if (KeyInput.isDown(2) || KeyInput.isDown(4)) {
				// With both directions held, left wins.
				setFacing(KeyInput.isDown(2) ? -1 : 1);
				velX = getFacing() * WALK_SPEED;
				// setState runs only on a change, so the state timer keeps counting while the
				// player walks.
				if (state != 1) {
					setState(1);
				}
				setAction(ActionData.actions[1][0]);
			}
			else {
				velX = 0;
				if (state != 0) {
					setState(0);
				}
				setAction(ActionData.actions[0][0]);
			}
		}
		updateMovement();
		// The horizontal move uses the wallAhead that updateMovement's probe found this tick.
		if (!wallAhead) {
			posX += velX;
		}
		if (arenaLocked && (cameraFlags & 0x2000000) != 0) {
			// In a locked arena with camera bit 0x2000000, x is clamped to lockMinX..lockMaxX
			// pixels.
			posX = Math.max(lockMinX << 8, Math.min(posX, lockMaxX << 8));
		}
		// States such as jump 6 and attack 8 end when the animation wraps and sets the cycle-end
		// bit, which this test sees one tick later. Standing then resumes and control is turned
		// back on.
		if (state != 0 && state != 1 && hasFlag(0x44000000)) {
			setState(0);
			setAction(ActionData.actions[0][0]);
			clearFlag(0x42000000);
			GameWorld.setControlEnabled(true);
		}
		// The player is not in the actor table, so GameWorld.update never steps its animation, and
		// it is done here.
		updateAnimation();
	}

	public void render(Graphics graphics) {
		// The player is drawn relative to the camera and mirrored when facing left.
		GameWorld.spriteSheets[spriteIndex].draw(graphics, actionId, frame, (posX >> 8) - GameWorld.cameraX, (posY >> 8) - GameWorld.cameraY, hasFlag(0x80000001));
	}

	public byte[][] getData() {
		return new byte[][] {playerData};
	}
}
