/*
 * Base state and helpers shared by the actors in the world: fixed-point position and velocity, two
 * bit-flag words, animation counters and a body box relative to the position. Subclasses supply
 * updateAi, render and getData. GameWorld.update calls updateAi on each active actor every tick,
 * and then calls updateAnimation for an actor that neither drives its own motion nor animated
 * itself this tick. The collision helpers write into the static scratch boxes boxA and boxB, and
 * probe writes the static result flags, so a result holds only until the next helper call on any
 * actor. Every actor spawned here is a CombatAi handed to GameWorld.addActor.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	// shared scratch boxes {left, top, right, bottom} in world pixels
	public static final int[] boxA = new int[4];
	public static final int[] boxB = new int[4];
	// results of the last probe of the tile map
	public static boolean onGround, hitCeiling, wallAhead, wallBehind, groundAhead, groundBehind;
	// camera locks in pixels, read by GameWorld's camera
	public static int lockX, lockY, lockMinX, lockMaxX;
	public static boolean instantKill = false;
	// frame width, frame height, then the frame count of each action, shared by every CombatAi
	public static byte[] sharedData = {16, 24,
			4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

	/**
	 * An instanceId of -1 marks an actor without a placement line, so getProperty returns 0 and
	 * isNear returns false for it, and addActor may reuse its entry once it is inactive.
	 */
	public int typeId, instanceId = -1;
	public int state, prevState, actionId, frame, timer;
	/**
	 * Positions and velocities are in 1/256 pixel: posX >> 8 is the pixel column, and 2 << 8 is
	 * two pixels per tick.
	 */
	public int posX, posY, velX, velY, anchorX;
	public int extraFlags;
	public int spriteIndex = -1;
	public boolean triggered;
	/**
	 * The body box {left, top, right, bottom} is in pixels relative to (posX >> 8, posY >> 8).
	 * prepare sets the first three from the frame size and leaves bottom at 0, so the feet sit at
	 * posY.
	 */
	public int[] bounds = new int[4];
	public int[] params = new int[20];
	public short[] stats = new short[16];
	// in play; set by GameWorld.addActor
	boolean active;
	// initMotion was called: the actor drives its own animation and motion
	boolean moving;
	// updateAnimation ran this tick
	boolean animated;
	/**
	 * The top bit of a mask picks the word: with 0x80000000 set the mask applies to flags,
	 * otherwise to flags2. Bits 30 and 31 are stripped, so only the low 30 bits are stored.
	 */
	private int flags, flags2;

	public abstract void updateAi();

	public abstract void render(Graphics graphics);

	public abstract byte[][] getData();

	public void onActivate() {
		// The 0x40000000 bit is stripped, so this sets bit 0x80000 of flags2, which updateIdle
		// clears again.
		setFlag(0x40080000);
	}

	public final boolean hasFlag(int mask) {
		// For example, hasFlag(0x80000001) tests bit 1 of flags, which holds the facing, while a
		// mask without the top bit tests flags2.
		return (((mask & 0x80000000) != 0 ? flags : flags2) & mask & 0x3fffffff) != 0;
	}

	public final void setFlag(int mask) {
		if ((mask & 0x80000000) != 0) {
			flags |= mask & 0x3fffffff;
		}
		else {
			flags2 |= mask & 0x3fffffff;
		}
	}

	public final void clearFlag(int mask) {
		if ((mask & 0x80000000) != 0) {
			flags &= ~(mask & 0x3fffffff);
		}
		else {
			flags2 &= ~(mask & 0x3fffffff);
		}
	}

	public final void setActive(boolean on) {
		active = on;
	}

	public final void setState(int s) {
		prevState = state;
		state = s;
		timer = 0;
	}

	public final void setAction(int a) {
		// Only a change of action restarts the frame and clears bit 0x04000000 of flags2, the
		// cycle-end bit that updateAnimation sets. Calling this every tick with the same action
		// therefore keeps the animation running.
		if (a != actionId) {
			actionId = a;
			frame = 0;
			clearFlag(0x44000000);
		}
	}

	public final void updateAnimation() {
		animated = true;
		SpriteSheet sprites = GameWorld.sheetOf(this);
		// The frame wraps at the sheet's frame count for this action, or at 1 when the actor has
		// no sheet. With 4 frames the sequence runs 0, 1, 2, 3, then 0 with the cycle-end bit set.
		if (++frame >= (sprites == null ? 1 : sprites.frameCount(actionId))) {
			frame = 0;
			setFlag(0x44000000);
		}
		// wallAhead is the shared result of the most recent probe, so it reflects this actor only
		// if this actor's updateMovement ran earlier in the tick.
		if (moving && !wallAhead) {
			posX += velX;
		}
	}

	public final void initMotion() {
		anchorX = posX;
		// Property 16408 is index 17 of the placement line (16408 - 16399 + 8). The facing
		// supplies the sign.
		velX = getFacing() * getProperty(16408);
		velY = 0;
		moving = true;
	}

	public final int frameStep() {
		return 1;
	}

	// any solid tile in the pixel rectangle x0..x1, y0..y1
	static boolean solidIn(int x0, int y0, int x1, int y1) {
		// Tiles are 16 pixels, so >> 4 turns pixel coordinates into tile indices. Both ranges are
		// inclusive, and isSolid counts any tile outside the map as solid.
		for (int ty = y0 >> 4; ty <= y1 >> 4; ty++) {
			for (int tx = x0 >> 4; tx <= x1 >> 4; tx++) {
				if (GameWorld.isSolid(tx, ty)) {
					return true;
				}
			}
		}
		return false;
	}

	// any solid tile across the body's width at pixel row y
	private boolean solidRow(int y) {
		// The right edge uses bounds[2] - 1, so a body that ends exactly on a tile boundary does
		// not test the next column. With bounds -8..8 at x 40 the check covers pixels 32..47,
		// which is only tile 2.
		return solidIn((posX >> 8) + bounds[0], y, (posX >> 8) + bounds[2] - 1, y);
	}

	private void probe() {
		fillBox(1, boxA);
		// front and back are the first pixel columns just outside the box. Facing right, the front
		// is boxA[2] because right edges are exclusive, and the back is boxA[0] - 1.
		int front = getFacing() > 0 ? boxA[2] : boxA[0] - 1;
		int back = getFacing() > 0 ? boxA[0] - 1 : boxA[2];
		int middle = (boxA[1] + boxA[3]) / 2;
		// The box bottom is exclusive, so row boxA[3] is the first row below the feet, and
		// hitCeiling tests the row just above the top.
		onGround = solidRow(boxA[3]);
		hitCeiling = solidRow(boxA[1] - 1);
		wallAhead = solidIn(front, middle, front, middle);
		wallBehind = solidIn(back, middle, back, middle);
		groundAhead = solidIn(front, boxA[3], front, boxA[3]);
		groundBehind = solidIn(back, boxA[3], back, boxA[3]);
	}

	public final void updateMovement() {
		probe();
		// Standing on ground with no upward speed stops the fall and skips gravity for this tick.
		if (onGround && velY >= 0) {
			velY = 0;
			return;
		}
		if (hitCeiling && velY < 0) {
			velY = 0;
		}
		// Gravity adds a quarter pixel per tick (64/256), and the fall speed is capped at 6 pixels
		// per tick (1536).
		velY = Math.min(velY + 64, 6 << 8);
		posY += velY;
		// If the row just above the feet pixel is solid after moving, the body has sunk into a
		// tile, and posY snaps to that tile's top. Feet at pixel 276 test row 275 and snap to 272.
		int feet = (posY >> 8) - 1;
		if (velY > 0 && solidRow(feet)) {
			posY = (feet & ~15) << 8;
			velY = 0;
		}
	}

	public final void updateIdle() {
		clearFlag(0x40080000);
	}

	public final void updateEntrance() {
		faceTowards(GameWorld.player);
		clearFlag(0x40000400);
	}

	public final boolean isPaused() {
		// An actor more than 240 pixels outside the screen in any direction counts as paused.
		return !isOnScreen(240);
	}

	public final boolean isOnScreen(int margin) {
		fillBox(1, boxA);
		// The screen is 240 by 320 pixels, with its top-left corner at the camera.
		boxB[0] = GameWorld.cameraX - margin;
		boxB[1] = GameWorld.cameraY - margin;
		boxB[2] = GameWorld.cameraX + 240 + margin;
		boxB[3] = GameWorld.cameraY + 320 + margin;
		return GeometryUtil.intersects(boxA, boxB);
	}

	private void fillGrown(int grow, int[] box) {
		box[0] = (posX >> 8) + bounds[0] - grow;
		box[1] = (posY >> 8) + bounds[1] - grow;
		box[2] = (posX >> 8) + bounds[2] + grow;
		box[3] = (posY >> 8) + bounds[3] + grow;
	}

	public final void fillBox(int type, int[] box) {
		// Type 2 grows the body box by 8 pixels on every side, and any other type gives the plain
		// body box.
		fillGrown(type == 2 ? 8 : 0, box);
	}

	public final void fillSensorBox(int type, int[] box) {
		// The box is relative to the position, not in world pixels. As a side effect the method
		// refreshes the shared onGround flag from the row at the feet.
		box[0] = bounds[0];
		box[1] = bounds[3];
		box[2] = bounds[2];
		box[3] = bounds[3] + 1;
		onGround = solidRow((posY >> 8) + bounds[3]);
	}

	public final void fillInstanceBox(int id, int[] box) {
		GameWorld.fillAreaBox(id, box);
	}

	public final int getProperty(int id) {
		if (id < 4) {
			return bounds[id];
		}
		// Ids below 4 read the body box. Larger ids map to placement index id - 16391, so 16399 is
		// index 8, the first field after the eight fixed ones. An index out of range, or an actor
		// without a placement, reads 0.
		int i = id - 16399 + 8;
		int[] placed = instanceId < 0 ? null : GameWorld.placements[instanceId];
		return placed != null && i >= 8 && i < placed.length ? placed[i] : 0;
	}

	public final int getFacing() {
		return hasFlag(0x80000001) ? -1 : 1;
	}

	public final void setFacing(int dir) {
		if (dir < 0) {
			setFlag(0x80000001);
		}
		else {
			clearFlag(0x80000001);
		}
	}

	public final boolean isFacing(Actor a) {
		// A result of zero or more means a is on the side this actor faces, so an actor at the
		// same x counts as faced.
		return (a.posX - posX) * getFacing() >= 0;
	}

	public final void faceTowards(Actor a) {
		// At the same x the facing is kept. Either way velX keeps its size and takes the sign of
		// the facing.
		if (a.posX != posX) {
			setFacing(a.posX - posX);
		}
		velX = Math.abs(velX) * getFacing();
	}

	public final void turnAround() {
		setFacing(-getFacing());
		velX = -velX;
	}

	// this actor's body box, grown by grow px, meets a's body box
	private boolean meets(int grow, Actor a) {
		// This overwrites boxA and boxB, discarding any earlier result held there.
		fillGrown(grow, boxA);
		a.fillBox(1, boxB);
		return GeometryUtil.intersects(boxA, boxB);
	}

	public final boolean isNear(Actor a) {
		if (instanceId < 0) {
			return false;
		}
		// The test uses the placement rectangle (x, y, w, h from the level line), not the body
		// box.
		GameWorld.fillAreaBox(instanceId, boxA);
		a.fillBox(1, boxB);
		return GeometryUtil.intersects(boxA, boxB);
	}

	public final boolean isTouching(Actor a) {
		return meets(0, a);
	}

	public final boolean overlaps(Actor a) {
		return meets(8, a);
	}

	public final boolean overlapsPlayer(int type) {
		return meets(type == 2 ? 8 : 0, GameWorld.player);
	}

	public final boolean checkHit(Actor a, int margin) {
		return meets(margin, a);
	}

	public final void handleStartOverlap() {
		PlayerActor player = GameWorld.player;
		fillBox(1, boxA);
		// The player is pushed out toward the nearer side, judged by the box centre. Take a box of
		// 32..48 and a player at 40: 40 is not left of the centre 40, so with a player left bound
		// of -8 posX becomes (48 + 8) << 8.
		if (player.posX >> 8 < (boxA[0] + boxA[2]) / 2) {
			player.posX = (boxA[0] - player.bounds[2]) << 8;
		}
		else {
			player.posX = (boxA[2] - player.bounds[0]) << 8;
		}
	}

	public final void attackPlayer(PlayerActor player) {
		// takeDamage refuses during the player's recovery window, so the hurt state 10 is set only
		// when health actually drops.
		if (overlaps(player) && player.takeDamage(10)) {
			player.setState(10);
			player.setAction(ActionData.actions[10][0]);
		}
	}

	public final boolean canEmit() {
		return frame == 0;
	}

	public final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
		// The segment is sampled every 8 pixels with both ends included, and the method fails at
		// the first solid tile. From x 0 to 40 on one row, steps is 5 and the samples fall at 0,
		// 8, 16, 24, 32 and 40.
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 3;
		for (int i = 0; i <= steps; i++) {
			int x = steps == 0 ? x0 : x0 + (x1 - x0) * i / steps;
			int y = steps == 0 ? y0 : y0 + (y1 - y0) * i / steps;
			if (GameWorld.isSolid(x >> 4, y >> 4)) {
				return false;
			}
		}
		return true;
	}

	public final Actor findActor(int id) {
		// The instance id is mapped through actorSlots. An id out of range, or a negative slot,
		// gives null.
		return id < 0 || id >= GameWorld.actorSlots.length || GameWorld.actorSlots[id] < 0 ? null : GameWorld.actors[GameWorld.actorSlots[id]];
	}

	public final Actor resolveActor(int id, boolean any) {
		return findActor(id);
	}

	/**
	 * Spawned actors have no placement line, so instanceId stays -1, and they always use sprite
	 * sheet 1. x and y arrive here already in fixed point.
	 */
	private static Actor spawn(int type, int action, int x, int y, boolean flip) {
		CombatAi actor = new CombatAi();
		actor.typeId = type;
		actor.actionId = action;
		actor.posX = x;
		actor.posY = y;
		actor.spriteIndex = 1;
		actor.setFacing(flip ? -1 : 1);
		GameWorld.addActor(actor);
		return actor;
	}

	public final void spawnObject(int type, int action, boolean flip, int x, int y) {
		// This takes pixel coordinates and shifts them to fixed point, unlike spawnEffect.
		spawn(type, action, x << 8, y << 8, flip);
	}

	public static void spawnEffect(int type, int action, int x, int y, boolean flip) {
		Actor actor = spawn(type, action, x, y, flip);
		// Sets bit 0x8 of flags and starts the actor moving two pixels per tick in its facing
		// direction.
		actor.setFlag(0x80000008);
		actor.velX = actor.getFacing() * (2 << 8);
	}
}
