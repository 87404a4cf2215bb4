/*
 * Runs the per-tick behaviour of placed level objects and enemies: updateAi checks that the world
 * is in state 4, the actor is unpaused and flag 0x80000020 is clear, then dispatches on
 * GameWorld.behaviorTable[typeId] to one handler per object kind. Most handlers copy placement
 * properties into params on the first call, while flag 0x40080000 is set, and then clear that
 * flag. On later calls they run a small state machine that usually advances when flag 0x44000000
 * is set. They act on the player through GameWorld.player fields and on linked actors through ids
 * kept in params, and they refill the static boxA and boxB buffers before each intersection test.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions are fixed point with 8 fractional bits, which is why pixel values are taken with >> 8
 * throughout and pixel distances are shifted back with << 8.
 */
public final class CombatAi extends Actor {
	/**
	 * Combat state 0: the enemy checks its sight range each tick and otherwise starts patrolling
	 * (state 1) on a 60 percent draw.
	 */
	private static final int CAUTIOUS = 0;
	/**
	 * Shared by every instance: it is set while a following actor is in state 5, and render reads
	 * it to draw typeId 47 at a fixed screen spot.
	 */
	public static boolean charging = false;
	/**
	 * Set once the enemy sights the player; state 15 uses it to choose between returning to state
	 * 2 and returning to CAUTIOUS.
	 */
	private boolean engaged;
	/**
	 * Set when the enemy loses the player from state 2; while it is set, a patrol in state 1 also
	 * turns around on a 20 percent draw each tick.
	 */
	private boolean cautious;
	/**
	 * For variant 0 attacks, marks that the follow-up action (stage + 1) is playing, so the next
	 * end of action goes to recovery.
	 */
	private boolean followUpStarted;
	/**
	 * Latched whenever the player overlaps the enemy during a variant 0 attack; it decides whether
	 * the follow-up plays.
	 */
	private boolean playerOverlapped;
	/**
	 * While true, state 3 skips the variant rules and only waits for the current attack action to
	 * end before moving to state 4.
	 */
	private boolean waitingOnAction;
	/**
	 * Action id of the attack played in state 3; the variant rules step it forward to pick the
	 * follow-up and recovery actions.
	 */
	public int stage;
	/**
	 * Counts ticks of the entry delay before an inactive enemy joins combat; setup resets it to 0.
	 */
	public int tickCounter;
	
	/**
	 * Shared by every instance, so any toggleHiding actor that runs next can end a hide started by
	 * another.
	 */
	public static boolean hiding = false;

	public CombatAi() {
		engaged = false;
		cautious = false;
		followUpStarted = false;
		playerOverlapped = false;
		waitingOnAction = false;
		tickCounter = 0;
	}
	
	public final void onActivate() {
		super.onActivate();
		// If the player already overlaps this actor's type 2 box at activation, the overlap is
		// handled at once and bit 0x1000000 of extraFlags records it.
		if (overlapsPlayer(2)) {
			handleStartOverlap();
			extraFlags |= 0x1000000;
		}
	}
	
	/**
	 * Behaviour codes without a case, such as 3 or 44, leave the actor untouched.
	 */
	public final void updateAi() {
		if (GameWorld.gameState != 4) {
			return;
		}
		if (GameWorld.gameState != 13 && GameWorld.gameState != 14 && isPaused()) {
			return;
		}
		
		if (hasFlag(0x80000020)) {
			return;
		}
		
		switch (GameWorld.behaviorTable[typeId]) {
		case 1:
			updateIdle();
			break;
		case 2:
			handleCrate();
			break;
		case 4:
			handleGrapple();
			break;
		case 5:
		case 6:
			handleSpawn();
			break;
		case 7:
		case 8:
			handleLever();
			break;
		case 9:
		case 10:
			handleCarry();
			break;
		case 11:
			handleCameraArea();
			break;
		case 12:
			handleBuff();
			break;
		case 13:
			handleTalk();
			break;
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 38:
			updateCombatState();
			break;
		case 22:
			handleGrab();
			break;
		case 23:
			handleSpin();
			break;
		case 24:
			handleMovingHazard();
			break;
		case 25:
		case 53:
			handleDamageZone();
			break;
		case 26:
		case 37:
		case 39:
		case 40:
			handleBreakable();
			break;
		case 41:
			handleKnockdown();
			break;
		case 42:
			handleItem();
			break;
		case 43:
			handleWait();
			break;
		case 45:
		case 46:
			handleFollow();
			break;
		case 52:
			toggleHiding();
			break;
		}
	}
	
	/**
	 * Tests overlap of the two actors' type 1 boxes; a null target counts as not touching.
	 */
	private boolean touchesTarget(Actor target) {
		boolean touching;
		if (target != null) {
			fillBox(1, Actor.boxA);
			target.fillBox(1, Actor.boxB);
			touching = GeometryUtil.intersects(Actor.boxA, Actor.boxB);
		}
		else {
			touching = false;
		}
		return touching;
	}
	
	/**
	 * Maps an action index to an input test: indices 0 and 3 accept a key that is down or was just
	 * pressed, 1 and 2 need the key held, and any other index yields false.
	 */
	private static boolean isActionHeld(int action) {
		boolean held = false;
		switch (action) {
		case 0:
			if (KeyInput.isDown(16384) || KeyInput.wasPressed(16384)) {
				held = true;
			}
			break;
		case 1:
			if (KeyInput.isHeld(16384))
				held = true;
			break;
		case 2:
			if (KeyInput.isHeld(8))
				held = true;
			break;
		case 3:
			if (KeyInput.isDown(16) || KeyInput.wasPressed(16))
				held = true;
			break;
		}
		return held;
	}

	/**
	 * Uses the static hiding flag as a two-call handshake: when the input named by this actor's
	 * actionId is active, it blocks hideAllowed and raises hiding, and the next call clears
	 * hiding, resets input and deactivates the actor. When the input is idle and the player
	 * touches the actor, hiding is allowed and the player is put back in state 0.
	 */
	private void toggleHiding()
	{
		if (hiding) {
			hiding = false;
			KeyInput.reset();
			setActive(false);
		}
		else if (hasFlag(0x40080000)) {
			// The first call only clears the setup flag and does nothing else.
			clearFlag(0x40080000);
		}
		else {
			PlayerActor player = GameWorld.player;
			if (isActionHeld(actionId)) {
				// If input 1 is also held, the player is marked with 0x40010000 before hiding
				// starts.
				if (isActionHeld(1))	{
					player.setFlag(0x40010000);
				}
				PlayerActor.hideAllowed = false;
				hiding = true;
			}
			else if (touchesTarget(player)) {
				PlayerActor.hideAllowed = true;
				player.setState(0);
				player.setAction(ActionData.actions[0][0]);
			}
		}	
	}
	
	
	/**
	 * Keeps this actor trailing the player along x. Velocity comes from updateMovement, and in
	 * states 5 and 6 it is copied from the player's velX, so the actor moves with the player while
	 * it attacks.
	 */
	private void handleFollow() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			setState(0);
			setAction(1);
		}
		else {
			PlayerActor player = GameWorld.player;
			
			updateMovement();
			
			posX += velX;
			
			// Contact between the player's type 2 box and this actor's type 1 box interrupts any
			// state except 5 to 7 and sends the actor to state 8, which moves to state 4 when its
			// action ends.
			player.fillBox(2, Actor.boxA);
			fillBox(1, Actor.boxB);
			if (GeometryUtil.intersects(Actor.boxA, Actor.boxB) && (state != 5 && state != 6 && state != 7)) {
				setAction(0);
				setState(8);
			}
			
			switch (state) {
			case 0:
				if (isNear(player))
				{
					setState(1);
					setAction(2);	
				}
				break;
			case 1:
				if (hasFlag(0x44000000))
				{
					setState(2);
					setAction(3);	
				}
				break;
			case 2:
				// Waits until timer passes a threshold from random(13, 22), drawn afresh each
				// tick, then picks a side. Since 3200 * 4 = 12800 is 50 pixels in fixed point, an
				// actor more than 50 pixels right of the player goes to state 4, and one more than
				// 50 pixels left goes to state 3.
				if (timer > GeometryUtil.random(13, 22)) {
				if (posX - player.posX > 3200 * 4) {
					setState(4);
					setAction(5);	
				}
				if (player.posX - posX > 3200 * 4)	{
					setState(3);
					setAction(4);	
				}
				}
				break;
			case 3:
				// Entered with the player over 50 pixels to the right; the actor attacks only once
				// it is more than 10 pixels (640 * 4) right of the player.
				if (posX - player.posX > 640 * 4)
				{
					setState(5);
					setAction(6);
					velX = player.velX;
				}
				break;
			case 4:
				// Attacks when within 30 pixels (1920 * 4 = 7680) on either side; if the player
				// instead gets 50 pixels ahead to the right, the approach switches to state 3.
				if (Math.abs(posX - player.posX) < 1920 * 4) {
					setState(5);
					setAction(6);
					velX = player.velX;
				}
				if (player.posX - posX > 3200 * 4) {
					setState(3);
					setAction(4);	
				}
				break;
			case 5:
				// charging stays true for the whole of state 5 and is cleared as the actor moves
				// to state 6.
				charging = true;
				velX = player.velX;
				if (hasFlag(0x44000000)) {
					setState(6);
					setAction(7);
					charging = false;
				}
				break;
			case 6:
				velX = player.velX;
				if (hasFlag(0x44000000)) {
					setState(7);
					setAction(8);
				}
				// On each tick that checkHit reports a hit on a player with health left, the
				// player loses 15, is forced into state 10, and world event 10 with parameter 1 is
				// queued.
				if (checkHit(player, 5) && player.stats[0] > 0) {
					player.takeDamage(15);
					player.setState(10);
					player.setAction(ActionData.actions[10][1]);
					GameWorld.eventParam = 1;
					GameWorld.eventId = 10;
					GameWorld.eventPending = true;
				}
				break;
			case 7:
				if (hasFlag(0x44000000)) {
					setState(2);
					setAction(3);
				}
				break;
			case 8:
				if (hasFlag(0x44000000)) {
					setState(4);
					setAction(5);
				}
				break;
			}
			// timer only grows here; the threshold test in state 2 reads it.
			timer++;
		}
	}
	
	/**
	 * The action shown when the player comes near is read once from property 16399. Afterwards any
	 * nonzero action deactivates the actor when flag 0x44000000 is set, so while actionId is 0 the
	 * actor never deactivates here.
	 */
	private void handleItem() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			params[0] = getProperty(16399);
		}
		else {
			if (isNear(GameWorld.player)) {
				setAction(params[0]);
			}
			if (actionId != 0 && hasFlag(0x44000000)) {
				setActive(false);
			}
		}
	}


	/**
	 * Raises flag 0x80000008 once the player comes near; it is the same flag value that
	 * updateCombatState tests before running combat.
	 */
	private void handleWait() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
		}
		else {
			if (isNear(GameWorld.player)) {
				setFlag(0x80000008);
			}
		}
	}

	/**
	 * On contact, knocks the player into state 5 with flag 0x42000000, using actions[5][0] from
	 * states 0 or 1 and actions[5][5] from state 2. A player already in state 5, or in any other
	 * state, is left alone, so repeated contact does not restart the knockdown.
	 */
	private void handleKnockdown() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
		}
		else {
			PlayerActor player = GameWorld.player;
			if (isTouching(player))
			{
				if (player.state != 5)
				{
					if (player.state == 1 || player.state == 0)
					{
						player.setAction(ActionData.actions[5][0]);
						player.setState(5);
						player.setFlag(0x42000000);
					}
					else if (player.state == 2)
					{
						player.setAction(ActionData.actions[5][5]);
						player.setState(5);
						player.setFlag(0x42000000);
					}
				}
			}
		}
	}
	

	
	private void handleGrab() {
		if (hasFlag(0x40080000)) {
			// Setup measures the rope: params[3] is the segment height from this actor's type 1
			// box, params[1] is the number of segments that fit in the instance box, and params[0]
			// is the starting angle 64, which renderPath also uses when idle. Setup falls through,
			// so the grab logic also runs on the first tick.
			fillBox(1, Actor.boxA);
			params[3] = Actor.boxA[3] - Actor.boxA[1];
			fillInstanceBox(instanceId, Actor.boxA);
			// Integer division drops any remainder: a 100-pixel instance box with 16-pixel
			// segments gives 6 segments, so the rope is 96 pixels long.
			params[1] = (Actor.boxA[3] - Actor.boxA[1]) / params[3];
			params[0] = 64;
			clearFlag(0x40080000);
		}
		
		PlayerActor player = GameWorld.player;
		
		// Flag 0x80000100 stays set while the player swings (state 24) or has not released the
		// rope, and is cleared otherwise.
		if (player.state != 24 && player.ropeReleased) {
			clearFlag(0x80000100);
		}
		else {
			setFlag(0x80000100);
		}
		
		if (!player.onRope)
		{
			// A player in state 5 or 6 near the anchor grabs the rope. Rope length is segments
			// times segment height, for example 6 * 16 = 96 pixels, and the anchor is this actor's
			// position.
			if (isNear(player) &&
				(player.state == 5 || player.state == 6))
			{
				player.onRope = true;
				player.ropeId = instanceId;
				player.ropeFreeGrab = getProperty(16399) == 1;
				player.ropeLength = params[1] * params[3];
				player.ropeAnchorX = posX;
				player.ropeAnchorY = posY;

				// If the player is already swinging, or left state 24 under 15 ticks ago,
				// ropePosition is left as it was.
				if (player.state == 24 ||
					(player.prevState == 24 && player.timer < 15)) {
					return;
				}
				
				// Property 16399 of 0 places the player at the rope's end. Otherwise the grab
				// point is snapped to a whole segment from the player's box top: a top 37 pixels
				// below the anchor with 16-pixel segments gives segment 2 (kept in params[2] for
				// renderPath) and position 32.
				if (getProperty(16399) == 0) {
					player.ropePosition = player.ropeLength;
				}
				else {
					
					player.fillBox(1, Actor.boxA);
					int offsetY = Actor.boxA[1] - (posY >> 8);
					params[2] = offsetY / params[3];
					player.ropePosition = params[2] * params[3];
				}
			}
		}
	}

	/**
	 * Attaches the player when its type 1 box meets this actor's instance box, copying the
	 * actionId, facing, position, and the box's left, top and right edges in fixed point into the
	 * player's attach fields.
	 */
	private void handleGrapple() {
		if (hasFlag(0x40080000)) {
			// For action 3, setup moves the actor to one pixel above the instance box top.
			if (actionId == 3) {
				fillInstanceBox(instanceId, Actor.boxA);
				posY = (Actor.boxA[1] - 1) << 8;
			}
			clearFlag(0x40080000);
		}
		
		PlayerActor player = GameWorld.player;
		fillInstanceBox(instanceId, Actor.boxA);
		// Action 3 extends the test box 2 pixels upward.
		if (actionId == 3) {
			Actor.boxA[1] -= 2;
		}
		player.fillBox(1, Actor.boxB);
		// Actions other than 4 attach any player that is not yet attached; action 4 only attaches
		// a player in state 20, whether or not it is already attached.
		if ((!player.attached && actionId != 4) || actionId == 4 && player.state == 20) {
			if (GeometryUtil.intersects(Actor.boxA, Actor.boxB)) {
				// For action 3, a player in state 5 or 6 whose box top is more than 50 pixels from
				// the instance box top is not attached.
				if (!(actionId == 3 && (player.state == 5 || player.state == 6) && Math.abs(Actor.boxA[1] - Actor.boxB[1]) > 50)) {
					player.attached = true;
					player.attachType = actionId;
					player.attachFacing = getFacing();
					player.attachX = posX;
					player.attachY = posY;
					player.attachLeft = Actor.boxA[0] << 8;
					player.attachTop = Actor.boxA[1] << 8;
					player.attachRight = Actor.boxA[2] << 8;
				}
			}
		}
	}

	/**
	 * Does nothing until the player first enters the area box; triggered then latches, so later
	 * calls run even while the player is outside.
	 */
	private void handleCameraArea() {
		GameWorld.fillAreaBox(instanceId, Actor.boxA);
		GameWorld.player.fillBox(1, Actor.boxB);
		if (!triggered && !GeometryUtil.intersects(Actor.boxA, Actor.boxB)) {
			return;
		}
		
		if (!triggered) {
			triggered = true;
		}
		
		// Setup reads the x and y lock modes (params[0], params[1]), camera offsets params[2] and
		// params[3], the arena flag params[5] and up to four linked actor ids in params[6] to
		// params[9]. Each linked id that is not negative has its actor cleared of 0x80000002 and
		// given 0x40000400, which makes updateCombatState call updateEntrance.
		if (hasFlag(0x40080000)) {
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
			params[2] = getProperty(16401);
			params[3] = getProperty(16402);
			params[5] = getProperty(16403);
			if (params[5] == 1) {
				PlayerActor.arenaLocked = true;
			}
			else {
				PlayerActor.arenaLocked = false;
			}
			params[6] = getProperty(16404);
			params[7] = getProperty(16405);
			params[8] = getProperty(16406);
			params[9] = getProperty(16407);
			
			for (int i = 0; i < 4; i++) {
				if (params[6 + i] >= 0) {
					Actor actor = findActor(params[6 + i]);
					actor.clearFlag(0x80000002);
					actor.setFlag(0x40000400);
				}
			}
			clearFlag(0x40080000);
		}
		else {
			boolean empty = true;
			if (params[5] != 0)	{
				// the area ends once none of its linked actors is left alive
				for (int i = 0; i < 4; i++) {
					if (params[6 + i] >= 0) {
						Actor actor;
						if (GameWorld.actorSlots[params[6 + i]] >= 0 && (actor = GameWorld.actors[GameWorld.actorSlots[params[6 + i]]]) != null && actor.stats[0] > 0) {
							empty = false;
							break;
						}
					}
				}
				// A linked slot counts as alive only if actorSlots maps it to a non-null actor
				// with health above 0. With none alive, the area deactivates, clears the player's
				// camera flags and zeros both lock modes.
				if (empty)	{
					setActive(false);
					GameWorld.player.cameraFlags = 0;
					params[0] = 0;
					params[1] = 0;
					return;
				}
			}
		}
		
		GameWorld.fillAreaBox(instanceId, Actor.boxA);
		GameWorld.player.fillBox(1, Actor.boxB);
		if (GeometryUtil.intersects(Actor.boxA, Actor.boxB)) {
			GameWorld.fillAreaBox(instanceId, Actor.boxA);
			// With no axis locked, the low four bits of params[2] and params[3] are packed into
			// cameraFlags bits 8 to 11 and 0 to 3; for example, values 3 and 5 give 0x305.
			if (params[0] == 0 && params[1] == 0) {
				GameWorld.player.cameraFlags |= (params[2] & 0xf) << 8;
				GameWorld.player.cameraFlags |= params[3] & 0xf;
			}
			else if (params[0] != 0 && params[1] != 0) {
				Actor.lockX = posX >> 8;
				Actor.lockMinX = Actor.boxA[0];
				Actor.lockMaxX = Actor.boxA[2];
				Actor.lockY = posY >> 8;
				GameWorld.player.cameraFlags |= 0x2000000;
			}
			else if (params[0] != 0) {
				GameWorld.player.cameraFlags |= 0x1000000;
				Actor.lockX = posX >> 8;
			}
			else if (params[1] != 0) {
				GameWorld.player.cameraFlags |= 0x8000000;
				Actor.lockY = posY >> 8;
			}
			// actionId is also merged into the top byte; for example, actionId 2 adds 0x2000000.
			GameWorld.player.cameraFlags |= actionId << 24;
		}
		else if (params[5] == 0 && (params[0] != 0 || params[1] != 0)) {
			triggered = false;
			GameWorld.player.cameraFlags = 0;
		}
	}
	
	


	/**
	 * Talking actor keyed on state: state 0 waits for the player and plays action 16, state 1 runs
	 * the placed action, and state 2 plays action 15 after the player leaves and then returns to
	 * 0.
	 */
	private void handleTalk() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			// params[0] keeps the placed action so state 0 can restore it after action 16. Actions
			// 9, 10, 13 and 14 skip that greeting and start in state 1 with flag 0x80000008.
			params[0] = actionId;
			if (actionId == 10 ||
				actionId == 13 ||
				actionId == 14 ||
				actionId == 9)
			{
				setState(1);
				setFlag(0x80000008);
			}
			else {
				setState(0);
			}
		}
		else {
			boolean inRange = isNear(GameWorld.player);
			
			switch (state) {
			case 0:
				if (inRange && actionId != 16) {
					setFlag(0x80000008);
					setAction(16);
				}
				if (actionId == 16 && hasFlag(0x44000000)) {
					setAction(params[0]);
					setState(1);
				}
				break;
			case 1:
				// Action 10 waits for the player and switches to action 13, which deactivates the
				// actor and sets GameWorld.dialogueDone when it ends; action 14 just deactivates
				// when it ends.
				if (actionId == 10) {
					if (inRange) {
						setAction(13);
						clearFlag(0x50000000);
						setFlag(0x80000008);
					}
				}
				else if (actionId == 13) {
					if (hasFlag(0x44000000)) {
						setActive(false);
						GameWorld.dialogueDone = true;
					}
				}
				else if (actionId == 14) {
					if (hasFlag(0x44000000)) {
						setActive(false);
					}
				}
				else if (inRange && actionId == 9) {
					// Action 9 stores this actor's pixel position in player variables 8 and 9 and
					// the masked attributes in variable 2, then deactivates and calls
					// GameWorld.saveProgress, all in the first tick the player is near.
					if (inRange) {
						GameWorld.player.setVariable((short)8, posX >> 8);
						GameWorld.player.setVariable((short)9, posY >> 8);
						GameWorld.player.setVariable((short)2, GameWorld.player.attributes & 0x300000ff);
						setActive(false);
						GameWorld.saveProgress();
					}
				}
				else {
					// For any other action, each end of action while 0x80000008 is set adds
					// frameStep() to timer and clears the end flag.
					if (hasFlag(0x44000000)) {
						if (hasFlag(0x80000008))
						{
							timer += frameStep();
							clearFlag(0x44000000);
						}
					}
					// When the player walks away from any other action, action 15 plays in state
					// 2.
					if (!inRange && (actionId != 10 && actionId != 13 && actionId != 14 && actionId != 9)) {
						setAction(15);
						setState(2);
					}
				}
				break;
			case 2:
				if (actionId == 15 && hasFlag(0x44000000)) {
					clearFlag(0x80000008);
					setState(0);
				}
				break;
			}
		}
	}

	/**
	 * Offers this enemy to the player as the nearest on its side. Because + binds tighter than <<,
	 * the centre is posX plus (bounds[0] + bounds[2]) << 7, which is half the width in fixed
	 * point: bounds 0 and 20 add 2560, or 10 pixels. An enemy centred left of the player goes to
	 * nearestLeft, otherwise to nearestRight, and the slot keeps its holder when that one is at
	 * least as close.
	 */
	private void registerNearest() {
		PlayerActor player = GameWorld.player;
		boolean playerIsNearer = posX + (bounds[2] + bounds[0] << 7) < player.posX + (player.bounds[2] + player.bounds[0] << 7);
		Actor actor;
		if (playerIsNearer) {
			actor = player.nearestLeft;
		}
		else {
			actor = player.nearestRight;
		}
		if (actor != null && GeometryUtil.distance(player.posX - actor.posX, player.posY - actor.posY) <= GeometryUtil.distance(player.posX - posX, player.posY - posY)) {
			return;
		}
		else {
			if (playerIsNearer) {
				player.nearestLeft = this;
			}
			else {
				player.nearestRight = this;
			}
		}
	}

	/**
	 * Setup reads two linked ids: params[0] names an actor switched while this one overlaps it,
	 * and params[1] names an actor knocked out when this one lands on it. It then starts motion in
	 * state 0.
	 */
	private void handleCrate() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
			initMotion();
			setState(0);
		}
		else {
			// updateAnimation runs only while the player overlaps this actor's type 2 box.
			if (overlapsPlayer(2))
			{
				updateAnimation();
			}
			
			switch (state) {
			case 0:
				// onGround is read right after fillSensorBox. Leaving the ground sends the actor
				// into state 2, linked to the player as type 2; on the ground the player links it
				// as type 1 when isNearPoint with margin 16 holds, and as type 2 otherwise.
				fillSensorBox(1, Actor.boxB);
				if (!Actor.onGround) {
					setState(2);
					setAction(2);
					GameWorld.player.linkActor(2, this);
				}
				else {
					if (GameWorld.player.isNearPoint(posX, posY, Actor.boxB, 16)) {
						GameWorld.player.linkActor(1, this);
					}
					else {
						GameWorld.player.linkActor(2, this);
					}
				}
				// The linked actor is set from action 0 to 1 while the type 1 boxes overlap, and
				// is set back to 0 on any tick they don't.
				if (params[0] > 0) {
					Actor actor = resolveActor(params[0], true);
					fillBox(1, Actor.boxA);
					actor.fillBox(1, Actor.boxB);
					if (GeometryUtil.intersects(Actor.boxA, Actor.boxB)) {
						if (actor.actionId == 0) {
							actor.setAction(1);
						}
					}
					else {
						actor.setAction(0);
					}
				}
				break;
			case 2:
				// Landing on the params[1] actor zeros its health and sets 0x40100000, which
				// updateCombatState treats as a hit, so an enemy there goes to state 6 on its next
				// update.
				if (params[1] > 0) {
					Actor actor = resolveActor(params[1], true);
					fillBox(1, Actor.boxA);
					actor.fillBox(1, Actor.boxB);
					if (GeometryUtil.intersects(Actor.boxA, Actor.boxB))
					{
						actor.stats[0] = 0;
						actor.setFlag(0x40100000);
					}
				}
				// Landing returns the actor to state 0 with action 0; this handler never enters
				// state 3.
				if (Actor.onGround) {
					setState(0);
					setAction(0);
				}
				break;
			case 3:
				if (hasFlag(0x44000000)) {
					setActive(false);
				}
				break;
			}
		}
	}
	

	/**
	 * Cycles between action 0 and action 1: once timer passes params[0], action 1 starts, and it
	 * returns to action 0 when it ends.
	 */
	private void handleSpin() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
		}
		else {
			if (actionId == 0 && timer > params[0]) {
				setAction(1);
				timer = 0;
			}
			
			if (actionId == 1)
			{
				if (hasFlag(0x44000000)) {
					setAction(0);
					timer = 0;
				}
				PlayerActor player = GameWorld.player;
				fillBox(2, Actor.boxA);
				player.fillBox(1, Actor.boxB);
				// During action 1 the player takes params[1] damage on overlap with the type 2
				// box, unless the player's action is actions[26][3]. The player reacts only when
				// takeDamage returns true: a player in state 4 stays there with actions[4][4], and
				// any other player goes to state 10.
				if (GeometryUtil.intersects(Actor.boxA, Actor.boxB) && player.actionId != ActionData.actions[26][3] &&
					player.takeDamage(params[1]))
				{
					if (player.state == 4) {
						player.setState(4);
						player.setAction(ActionData.actions[4][4]);
					}
					else {
						player.setState(10);
						player.setAction(ActionData.actions[10][0]);
					}
				}
			}
			timer++;
		}
	}
	
	/**
	 * Swaps action 0 with 1 and action 2 with 3 each time timer exceeds params[0], then resets
	 * timer. With params[0] at 30, the swap happens once timer reaches 31.
	 */
	private void handleMovingHazard() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
		}
		else {
			if (actionId == 0 && timer > params[0])
			{
				setAction(1);
				timer = 0;
			}
			
			if (actionId == 1 && timer > params[0])
			{
				setAction(0);
				timer = 0;
			}
			
			if (actionId == 2 && timer > params[0])
			{
				setAction(3);
				timer = 0;
			}
			
			if (actionId == 3 && timer > params[0])
			{
				setAction(2);
				timer = 0;
			}
			
			PlayerActor player = GameWorld.player;
			fillBox(2, Actor.boxA);
			player.fillBox(1, Actor.boxB);
			
			// Damage is limited to ticks where timer is a multiple of 10, so an overlap hurts at
			// most once per 10 ticks, including the tick of a swap. A player whose prevState is 0
			// gets actions[10][0] and one whose prevState is 19 gets actions[19][2], both in state
			// 10; other players take the damage with no forced state.
			if (GeometryUtil.intersects(Actor.boxA, Actor.boxB) && (timer % 10 == 0 || timer == 0) &&
				player.actionId != ActionData.actions[26][3] &&
				player.takeDamage(params[1]))
			{
				if (player.prevState == 0) {
					player.setState(10);
					player.setAction(ActionData.actions[10][0]);
				}
				else if (player.prevState == 19) {
					player.setState(10);
					player.setAction(ActionData.actions[19][2]);
				}
			}
			
			// Velocity is applied directly after the damage test.
			posX += velX;
			posY += velY;
			timer++;
		}
	}

	
	/**
	 * Uses the same 10-tick damage gate as handleMovingHazard, without timed swaps or movement;
	 * each hit forces player state 10.
	 */
	private void handleDamageZone() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
		}
		else {
			PlayerActor player = GameWorld.player;
			fillBox(2, Actor.boxA);
			player.fillBox(1, Actor.boxB);
			
			if (GeometryUtil.intersects(Actor.boxA, Actor.boxB) && (timer % 10 == 0 || timer == 0) &&
				player.actionId != ActionData.actions[26][3] &&
				player.takeDamage(params[1]))
			{
				player.setState(10);
				player.setAction(ActionData.actions[10][0]);
			}
			timer++;
		}
	}

	
	/**
	 * Drives the actor named by params[0] from this actor's action: action 0 keeps it on 0, action
	 * 1 sets it to 1, action 2 to 2. Only typeId 8 leaves action 0, when a nearby player presses
	 * KeyInput code 16384, and the player then plays state 49.
	 */
	private void handleLever() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			params[0] = getProperty(16399);
		}
		else {
			PlayerActor player = GameWorld.player;
			if (actionId == 0) {
				Actor actor;
				if (typeId == 8 && isNear(player) &&
					KeyInput.isDown(16384))
				{

					player.setState(49);
					player.setAction(ActionData.actions[49][0]);
					actor = resolveActor(params[0], true);
					actor.setAction(0);
					setAction(1);
				}
				else {
					actor = resolveActor(params[0], true);
					actor.setAction(0);
				}
			}
			
			// These checks are separate ifs, so a pull falls through: in the same call the target
			// goes to action 1, this actor moves to action 2, and the target then goes to action
			// 2.
			if (actionId == 1)
			{
				Actor actor = resolveActor(params[0], true);
				actor.setAction(1);
				setAction(2);
			}
			
			if (actionId == 2)
			{
				Actor actor = resolveActor(params[0], true);
				actor.setAction(2);
			}
		}
	}
	
	
	/**
	 * Enemy state machine shared by three variants chosen by params[7]; each variant maps states
	 * to actions through actionIndexTable.
	 */
	private void updateCombatState() {
		// one-time setup: read the placement parameters
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			tickCounter = 0;
			// stats[0] is health. params[3] is the sight range, params[4] and params[14] are the
			// two ranges tryMeleeAttack tests, and params[16] is the range used when state 11
			// ends. params[15] is the state 4 range, params[2] the patrol distance, params[1] the
			// area attack switch, params[6] the turn animation switch and params[7] the variant.
			stats[0] = (short) getProperty(16401);
			params[0] = getProperty(16399);
			params[2] = getProperty(16402);
			params[3] = getProperty(16403);
			params[4] = getProperty(16405);
			params[1] = getProperty(16400);
			params[6] = getProperty(16409);
			params[5] = getProperty(16408);
			params[14] = getProperty(16406);
			params[7] = getProperty(16410);
			params[16] = getProperty(16407);
			params[15] = getProperty(16404);
	
			// Entry settings are read only for an enemy not yet marked 0x80000008: params[8] is
			// the entry mode, params[9] and params[10] are delays, params[11] and params[12] are
			// entry actions, and params[13] is the mode that states 22 and 23 follow.
			if (!hasFlag(0x80000008)) {
				params[8] = getProperty(16412);
				params[9] = getProperty(16413);
				params[10] = getProperty(16414);
				params[11] = getProperty(16415);
				params[12] = getProperty(16416);
				params[13] = getProperty(16411);
			}
			
			// Action 22 makes the enemy a state 24 mover. Otherwise an enemy that is already
			// marked starts in state 18 for variant 2 and in CAUTIOUS for the others.
			if (actionId == 22) {
				setState(24);
				setAction(22);
			}
			else if (hasFlag(0x80000008)) {
				if (params[7] == 2) {
					setState(18);
					setAction(lookupAction(18));
				}
				else {
					setState(CAUTIOUS);
					setAction(lookupAction(CAUTIOUS));
				}
				initMotion();
			}
		}
		
		// Unmarked enemies count ticks. Mode 0 marks the enemy after params[9] ticks and enters
		// state 22 with action params[11], either with flag 0x42000000 (params[13] of 0) or with
		// fresh motion (1). Mode 1 only marks it after params[10] ticks, and other mode values do
		// nothing here.
		if (!hasFlag(0x80000008)) {
			switch (params[8]) {
			case 0:
				if (tickCounter >= params[9]) {
					setFlag(0x80000008);
					setState(22);
					setAction(params[11]);
					switch (params[13]) {
					case 0:
						setFlag(0x42000000);
						break;
					case 1:
						initMotion();
						break;
					}
				}
				tickCounter++;
				break;
			case 1:
				if (tickCounter >= params[10]) {
					setFlag(0x80000008);
				}
				tickCounter++;
				break;
			}
		}
		else {
			if (hasFlag(0x80000008)) {
				// 0x40000400, set by a camera area on its linked actors, makes the enemy run
				// updateEntrance on each tick while the flag stays set.
				if (hasFlag(0x40000400)) {
					updateEntrance();
				}
				registerNearest();
				updateMovement();
				updateAnimation();
				
				// Actor.instantKill sends every marked enemy not already in state 6 to that state
				// with the off-ground death action. Otherwise a pending hit flag is consumed: with
				// no health left the enemy dies (ground or off-ground death action by onGround),
				// else it enters the hurt state 5.
				if (Actor.instantKill && state != 6) {
					setState(6);
					engaged = false;
					setAction(lookupAction(6) + 1);
				}
				else if (hasFlag(0x40100000)) {
					clearFlag(0x40100000);
					if (stats[0] <= 0) {
						setState(6);
						setFlag(0x40200000);
						engaged = false;
						if (Actor.onGround) {
							setAction(lookupAction(6));
						}
						else {
							setAction(lookupAction(6) + 1);
						}
					}
					else {
						setState(5);
					}
				}
				
				PlayerActor player = GameWorld.player;
				
				switch (state) {
				case CAUTIOUS:
					// Sighting the player within params[3] engages and starts the chase in state
					// 2.
					if (isTargetInRange(params[3])) {
						engaged = true;
						setState(2);
						setAction(lookupAction(2));
					}
					else if (GeometryUtil.random(0, 100) < 60){
						setState(1);
						setAction(lookupAction(1));
					}
					break;
				case 1:
					// Patrol continues while isMovingToward holds. A wall ahead or missing ground
					// turns the enemy via state 15, as does reaching the patrol limit. The wall
					// check runs after the sight check in the same tick, so it can replace a
					// switch to state 2.
					if (isMovingToward(params[2])) {
						if (isTargetInRange(params[3])) {
							engaged = true;
							setState(2);
							setAction(lookupAction(2));
						}
						
						if (Actor.wallAhead || !Actor.groundAhead) {
							setAction(lookupAction(15));
							turnAround();
							setState(15);
						}
						else {
							if (cautious) {
								if (GeometryUtil.random(0, 100) < 20) {
									turnAround();
									setState(15);
									setAction(lookupAction(15));
								}
							}
						}
					}
					else {
						turnAround();
						setState(15);
						setAction(lookupAction(15));
					}
					break;
				case 2:
					// The chase keeps facing the player through state 15, with the turn action
					// only when params[6] is 1. It drops back to CAUTIOUS with cautious set when
					// the player is out of sight, and otherwise lets chooseNextAction pick an
					// attack.
					if (!isFacing(player))
					{
						faceTowards(player);
						setState(15);
						if (params[6] == 1) {
							setAction(lookupAction(15));
						}
					}
					if (!isTargetInRange(params[3])) {
						engaged = false;
						cautious = true;
						setState(CAUTIOUS);
						setAction(lookupAction(CAUTIOUS));
					}
					else {
						chooseNextAction();
					}
					break;
				case 3:
					// attackPlayer runs on every tick of state 3. With waitingOnAction set, the
					// attack simply ends into state 4.
					attackPlayer(player);
					if (waitingOnAction) {
						if (hasFlag(0x44000000)) {
							waitingOnAction = false;
							setState(4);
							setAction(lookupAction(4));
						}
					}
					else {
						switch (params[7]) {
						// Variant 0: if the player overlapped at any time during the first action,
						// stage + 1 plays as a follow-up and stage + 2 comes after it; otherwise
						// stage + 2 plays at once. From stage 8 that means 9 then 10 on contact,
						// or just 10.
						case 0:
							if (overlaps(player)) {
								playerOverlapped = true;
							}
							if (!followUpStarted) {
								if (hasFlag(0x44000000)) {
									followUpStarted = true;
									if (playerOverlapped) {
										playerOverlapped = false;
										setAction(stage + 1);
									}
									else {
										followUpStarted = false;
										setState(4);
										setAction(stage + 2);
									}
								}
							}
							else {
								if (hasFlag(0x44000000)) {
									followUpStarted = false;
									setState(4);
									setAction(stage + 2);
								}
							}
							break;
						case 1:
							// Variant 1: stage 8 chains to 9 and then 10, emitting an effect
							// during 9 on each tick canEmit allows; stages 10 and 11 end into
							// state 4.
							switch (stage) {
							case 8:
								if (hasFlag(0x44000000)) {
									stage++;
									setAction(stage);
								}
								break;
							case 9:
								if (canEmit()) {
									emitEffect();
								}
								if (hasFlag(0x44000000)) {
									stage++;
									setAction(stage);
								}
								break;
							case 10:
								if (hasFlag(0x44000000)) {
									setState(4);
									setAction(lookupAction(4));
								}
								break;
							case 11:
								if (hasFlag(0x44000000)) {
									followUpStarted = false;
									setState(4);
									setAction(lookupAction(4));
								}
								break;
							}
							break;
						case 2:
							// Variant 2 attacks end into state 4 as soon as their action does.
							if (hasFlag(0x44000000)) {
								setState(4);
								setAction(lookupAction(4));
							}
							break;
						}
					}
					break;
				case 4:
					// Off the ground, the enemy falls via state 7 with flag 0x42000000. On the
					// ground with params[15] set, a player outside that range gives state 2 on a
					// 60 percent draw or else an attack try, and a player inside gives state 8 on
					// an 80 percent draw or else an attack try. A failed tryMeleeAttack leaves
					// state 4 in place, so the draws repeat next tick.
					if (!Actor.onGround) {
						setFlag(0x42000000);
						setState(7);
						setAction(lookupAction(7));
					}
					else {
						if (params[15] > 0) {
							if (isOutOfRange(params[15]))
							{
								if (GeometryUtil.random(0, 100) < 60) {
									setState(2);
									setAction(lookupAction(2));
								}
								else {
									tryMeleeAttack();
								}
							}
							else {
								if (GeometryUtil.random(0, 100) < 80) {
									setState(8);
									setAction(lookupAction(8));
								}
								else {
									tryMeleeAttack();
								}
							}
						}
						else {
							if (GeometryUtil.random(0, 100) < 40) {
								setState(8);
								setAction(lookupAction(8));
							}
							else if (GeometryUtil.random(0, 100) < 20) {
								if (tryMeleeAttack()) {
									
								}
								else {
									setState(2);
									setAction(lookupAction(2));
								}
							}
							else {
								setState(2);
								setAction(lookupAction(2));
							}
						}
					}
					break;
				case 5:
					// When the hurt action ends: off the ground the enemy goes to state 7, and
					// action 2 leads to state 9. Otherwise a 40 percent draw picks state 8, then a
					// 70 percent draw tries an attack, and everything else falls back to state 2.
					if (hasFlag(0x44000000)) {
						if (!Actor.onGround) {
							setFlag(0x42000000);
							setState(7);
							setAction(lookupAction(7));
						}
						else {
							if (actionId == 2) {
								setState(9);
								setAction(lookupAction(9));
							}
							else {
								if (GeometryUtil.random(0, 100) < 40) {
									setState(8);
									setAction(lookupAction(8));
								}
								else {
									if (GeometryUtil.random(0, 100) < 70) {
										if (tryMeleeAttack()) {
											
										}
										else {
											setState(2);
											setAction(lookupAction(2));
										}
									}
									else {
										setState(2);
										setAction(lookupAction(2));
									}
								}
							}
						}
					}
					break;
				case 6:
					if (hasFlag(0x44000000)) {
						setActive(false);
					}
					break;
				case 7:
					// Landing resets anchorX, so the patrol distance is measured from the landing
					// spot.
					if (Actor.onGround) {
						setState(9);
						clearFlag(0x42000000);
						anchorX = posX;
						setAction(lookupAction(9));
					}
					break;
				case 8:
					// The enemy keeps going while there is ground and no wall behind and the
					// patrol limit isn't reached, leaving for state 2 on a 60 percent draw when
					// its action ends. Otherwise it tries a melee attack, then an area attack,
					// then falls back to state 12.
					if (Actor.groundBehind && !Actor.wallBehind && isMovingToward(params[2])) {
						if (hasFlag(0x44000000) && GeometryUtil.random(0, 100) < 60) {
							setState(2);
							setAction(lookupAction(2));
						}
					}
					else {
						if (tryMeleeAttack()) {
							
						}
						else if (tryAreaAttack()) {
							
						}
						else {
							setState(12);
							setAction(lookupAction(12));
						}
					}
					break;
				case 9:
					if (hasFlag(0x44000000)) {
						setState(11);
						setAction(lookupAction(11));
					}
					break;
				case 10:
					if (hasFlag(0x44000000)) {
						setState(2);
						setAction(lookupAction(2));
					}
					break;
				case 11:
					if (hasFlag(0x44000000)) {
						// If the player is within params[16], the special attack plays to its end
						// under waitingOnAction, as stage 14, 12 or 13 for variants 0, 1 and 2.
						if (isTargetInRange(params[16])) {
							setState(3);
							switch (params[7]) {
							case 0:
								stage = 14;
								break;
							case 1:
								stage = 12;
								break;
							case 2:
								stage = 13;
								break;
							}
							waitingOnAction = true;
							setAction(stage);
						}
						else {
							setState(2);
							setAction(lookupAction(2));
						}
					}
					break;
				case 12:
					// Like the chase but without the sight check: the enemy leaves for state 2
					// only on a 20 percent draw when there is a wall ahead or no ground.
					if (!isFacing(player)) {
						faceTowards(player);
						setState(15);
						if (params[6] == 1) {
							setAction(lookupAction(15));
						}
					}
					if (tryMeleeAttack()) {
						
					}
					else if (tryAreaAttack()) {
						
					}
					else {
						if (!Actor.groundAhead || Actor.wallAhead) {
							if (GeometryUtil.random(0, 100) < 20) {
								setState(2);
								setAction(lookupAction(2));
							}
						}
					}
					break;
				case 13:
					// The enemy rises until its action ends or Actor.hitCeiling is set, falls in
					// state 14 with flag 0x42000000, and lands into state 10, which returns to
					// state 2.
					if (hasFlag(0x44000000) || Actor.hitCeiling) {
						setState(14);
						setFlag(0x42000000);
						setAction(lookupAction(14));
					}
					break;
				case 14:
					if (Actor.onGround) {
						clearFlag(0x42000000);
						setState(10);
						setAction(lookupAction(10));
					}
					break;
				case 15:
					// With params[6] at 1, the turn action is played out first; either way the
					// enemy then returns to state 2 if engaged, else to CAUTIOUS.
					if (params[6] == 1) {
						if (hasFlag(0x44000000)) {
							if (engaged) {
								setState(2);
								setAction(lookupAction(2));
							}
							else {
								setState(CAUTIOUS);
								setAction(lookupAction(CAUTIOUS));
							}
						}
					}
					else {
						if (engaged) {
							setState(2);
							setAction(lookupAction(2));
						}
						else {
							setState(CAUTIOUS);
							setAction(lookupAction(CAUTIOUS));
						}
					}
					break;
				case 16:
					if (hasFlag(0x44000000)) {
						setState(13);
						setAction(lookupAction(13));
					}
					break;
				case 17:
					// Reached only from chooseNextAction for variant 2. It attacks with stage 12
					// when the player is within params[4], and returns to state 2 at a wall or
					// edge.
					if (isTargetInRange(params[4])) {
						setState(3);
						stage = 12;
						waitingOnAction = true;
						setAction(stage);
					}
					else {
						if (!Actor.groundAhead || Actor.wallAhead) {
							setState(2);
							setAction(lookupAction(2));
						}
					}
					break;
				case 18:
				case 19:
					// For variant 2 only, since these indices exist only in that row of
					// actionIndexTable. A player within params[4] triggers attack action 25 in
					// state 21, which returns to 18 when done; within params[3] alone, the enemy
					// becomes engaged and moves to state 19.
					if (isTargetInRange(params[4])) {
						setState(21);
						stage = 25;
						waitingOnAction = true;
						setAction(stage);
					}
					else if (isTargetInRange(params[3])) {
						engaged = true;
						setState(19);
						setAction(lookupAction(19));
					}
					break;
				case 20:
					if (hasFlag(0x44000000)) {
						setState(21);
						stage = 25;
						waitingOnAction = true;
						setAction(stage);
					}
					break;
				case 21:
					if (hasFlag(0x44000000)) {
						setState(18);
						setAction(lookupAction(18));
					}
					break;
				case 22:
					// In mode 0, once the drop action ends the enemy clears 0x42000000 and plays
					// params[12] in state 23 until grounded; in mode 1 it starts chasing when the
					// entry action ends. Both paths set engaged and anchor the patrol at the
					// current x.
					switch (params[13]) {
					case 0:
						if (hasFlag(0x44000000)) {
							clearFlag(0x42000000);
							setState(23);
							setAction(params[12]);
						}
						break;
					case 1:
						if (hasFlag(0x44000000)) {
							engaged = true;
							anchorX = posX;
							setState(2);
							setAction(lookupAction(2));
						}
						break;
					}
					break;
				case 23:
					switch (params[13]) {
					case 0:
						if (Actor.onGround) {
							engaged = true;
							anchorX = posX;
							setState(2);
							setAction(lookupAction(2));
						}
						break;
					}
					break;
				case 24:
					// Faces the player, moves by velX and calls attackPlayer each tick, then
					// deactivates on overlapping the player, leaving the isOnScreen(10) area or
					// meeting a wall.
					faceTowards(player);
					posX += velX;
					attackPlayer(player);
					if (overlaps(player) || !isOnScreen(10) || Actor.wallAhead) {
						setActive(false);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * params[7] must be 0, 1 or 2, and index must fall within that row: 17 entries for variants 0
	 * and 1 and 22 for variant 2.
	 */
	private int lookupAction(int index) {
		return actionIndexTable[params[7]][index];
	}
	
	
	// action ids per variant (params[7]), indexed by combat state
	public static final int[][] actionIndexTable = {
			{4, 5, 4, 8, 10, 0, 17, 19, 7, 15, 4, 16, 5, 4, 4, 6, 4},
			{4, 5, 4, 9, 10, 0, 15, 21, 7, 13, 20, 14, 5, 18, 19, 6, 17},
			{4, 5, 4, 9, 4, 0, 16, 26, 8, 14, 21, 15, 5, 19, 20, 4, 18, 6, 22, 23, 24, 25},
	};
	
	/**
	 * Starts state 16 only when params[1] is 1, and then on a 30 percent draw.
	 */
	private boolean tryAreaAttack() {
		if (params[1] == 1 && GeometryUtil.random(0, 100) < 30) {
			setState(16);
			setAction(lookupAction(16));
			return true;
		}
		return false;
	}
	
	/**
	 * Declines outright on a 20 percent draw. Otherwise the params[4] range is tried before
	 * params[14], each picking a variant-specific stage played in state 3. For the params[4]
	 * attack, variant 2 uses stage 9 when the player's facing differs from this enemy's and stage
	 * 11 when both face the same way. Returns false, with state unchanged, when neither range
	 * holds.
	 */
	private boolean tryMeleeAttack() {
		if (GeometryUtil.random(0, 100) < 20) {
			return false;
		}
		else if (isTargetInRange(params[4])) {
			setState(3);
			switch (params[7]) {
			case 0:
				stage = 8;
				break;
			case 1:
				stage = 11;
				break;
			case 2:
				if ((GameWorld.player.getFacing() != getFacing() || !(GameWorld.player instanceof PlayerActor))) {
					stage = 9;
				}
				else {
					stage = 11;
				}
				break;
			}
			setAction(stage);
			return true;
		}
		else if (isTargetInRange(params[14])) {
			setState(3);
			switch (params[7]) {
			case 0:
				stage = 11;
				break;
			case 1:
				stage = 8;
				break;
			case 2:
				stage = 10;
				break;
			}
			setAction(stage);
			return true;
		}
		return false;
	}
	
	/**
	 * Tries a melee attack, then an area attack; if both fail, variant 2 goes to state 17 on a 60
	 * percent draw and everything else goes to state 12.
	 */
	private void chooseNextAction() {
		if (tryMeleeAttack()) {
			
		}
		else if (tryAreaAttack()) {
			
		}
		else {
			if (params[7] == 2) {
				if (GeometryUtil.random(0, 100) < 60) {
					setState(17);
					setAction(lookupAction(17));
					return;
				}
			}
			setState(12);
			setAction(lookupAction(12));
		}
	}
	
	/**
	 * Spawns effect 22 for this typeId at the bottom-left corner of the type 2 box in fixed point,
	 * mirrored when the facing is -1.
	 */
	private void emitEffect() {
		fillBox(2, Actor.boxA);
		if (Actor.boxA != null) {
			Actor.spawnEffect(typeId, 22,
					Actor.boxA[0] << 8,
					Actor.boxA[3] << 8,
					getFacing() == -1);
		}
	}
	
	/**
	 * A range of 0 or less always counts as out of range, because isTargetInRange rejects it.
	 */
	private boolean isOutOfRange(int range) {
		if (!isTargetInRange(range)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Serves three roles by action and properties: action 6 with params[0] set switches to action
	 * 5 when the player is near; action 2 with params[0] set warps the player; and action 2 with
	 * params[0] of 0 and params[1] set releases placed actors one at a time.
	 */
	private void handleSpawn() {
		if (hasFlag(0x40080000)) {
			params[0] = getProperty(16399);
			params[1] = getProperty(16400);
			params[2] = getProperty(16401);
			params[3] = getProperty(16402);
			params[4] = getProperty(16403);
			params[5] = getProperty(16404);
			params[6] = getProperty(16405);
			params[7] = getProperty(16406);
	
			if (typeId == 5) {
				stats[0] = 1;
			}
			
			// With spawn ids 7, -1 and 9 in params[3] to params[5], params[9] ends at 3; when all
			// three are negative, it is not written.
			for (int i = 0; i < 3; i++) {
				if (params[3 + i] >= 0) {
					// params[9] is the index after the last non-negative spawn slot among params[3]
					// to params[5]; params[8] is the index after the last one released.
					params[9] = i + 1;
				}
			}	

			clearFlag(0x40080000);
		}
		else {
			PlayerActor player = GameWorld.player;
			// timer accumulates frameStep() instead of counting calls.
			timer += frameStep();
			if (actionId == 6) {
				if (params[0] != 0) {
					if (isNear(player)) {
						setAction(5);
					}
				}
			}
			else if (actionId == 2) {
				if (params[0] != 0) {
					if (isTouching(player)) {
						// Pressing input 1 while touching starts a warp: warpFlag follows whether
						// params[7] is positive, warpStartX is this actor's x, and a negative
						// params[6] stops here. With a target actor, its position becomes the
						// destination and, unless the player is already in state 45, the player is
						// moved to the start, put in state 45, faded and loses control. Without
						// one, the destination is this actor's own position.
						if (KeyInput.isDown(1)) {
							if (params[7] > 0) {
								player.warpFlag = true;
							}
							else {
								player.warpFlag = false;
							}
							player.warpStartX = posX;
							if (params[6] < 0) {
								return;
							}
							Actor actor = resolveActor(params[6], true);
							if (actor != null) {
								player.warpTargetX = actor.posX;
								player.warpTargetY = actor.posY;
								if (player.state != 45) {
									player.posX = player.warpStartX;
									player.setState(45);
									player.setAction(ActionData.actions[45][0]);
									player.setFlag(0x42000000);
									GameWorld.startFade(2);
									player.startWarp();
									GameWorld.setControlEnabled(false);
								}
							}
							else {
								player.warpTargetX = posX;
								player.warpTargetY = posY;
							}
						}
					}
				}
				else if (params[1] != 0) {
					// One actor is released each time timer reaches params[2] * 3, for example 30
					// for a params[2] of 10. Release faces it toward the player and sets
					// 0x80000008, which lets updateCombatState run it. Negative or unresolved ids
					// are skipped; if none resolves, timer isn't reset and the search repeats on
					// the next call.
					if (params[8] < params[9]) {
						if (timer >= params[2] * 3)	{
						// release the next spawned actor that exists
						for (int i = params[8]; i < params[9]; i++) {
							if (params[3 + i] >= 0) {
								Actor actor = resolveActor(params[3 + i], true);
								if (actor != null) {
									actor.faceTowards(player);
									actor.setFlag(0x80000008);
									actor.setAction(actor.actionId);
									timer = 0;
									params[8] = i + 1;
									break;
								}
							}
						}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Even actions wait for contact, apply their effect once and advance to the following odd
	 * action; when that action ends, the actor deactivates with flag 0x80000080. Health gains are
	 * capped at PlayerActor.maxHealth, so 80 + 50 with a maximum of 100 gives 100. Even actions
	 * without a case, such as 8, only advance.
	 */
	private void handleBuff() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
		}
		else {
			PlayerActor player = GameWorld.player;
			if (actionId % 2 == 0) {
				if (isTouching(player)) {
					if (actionId == 0) {
						GameWorld.player.stats[0] = GameWorld.player.stats[0] + 50 > PlayerActor.maxHealth ? PlayerActor.maxHealth : (short) (GameWorld.player.stats[0] + 50);
					}
					if (actionId == 2) {
						GameWorld.player.stats[0] = GameWorld.player.stats[0] + 10 > PlayerActor.maxHealth ? PlayerActor.maxHealth : (short) (GameWorld.player.stats[0] + 10);
					}
					if (actionId == 4) {
						GameWorld.player.stats[0] = PlayerActor.maxHealth;
					}
					if (actionId == 6) {
						GameWorld.power += 10;
						GameWorld.power = GameWorld.power > GameWorld.maxPower ? GameWorld.maxPower : GameWorld.power;
					}
					if (actionId == 12) {
						// Action 12 counts bonuses up to 2; stats[13] becomes 0 for a counted
						// bonus and 90 once the count is full.
						if (GameWorld.bonusCount < 2) {
							GameWorld.bonusCount++;
							stats[13] = 0;
						}
						else {
							stats[13] = 90;
						}
					}
					setAction(actionId + 1);
				}
			}
			else if (hasFlag(0x44000000)) {
				setActive(false);
				setFlag(0x80000080);
			}
		}
	}
	

	/**
	 * With health 1, the actor's action steps from a to a + 1 to a + 2 through states 0, 2 and 1.
	 * When the last step ends, it calls spawnObject with 12 and params[1] 20 pixels above its
	 * position (unless params[1] is negative) and deactivates.
	 */
	private void handleBreakable() {
		if (hasFlag(0x40080000)) {
			clearFlag(0x40080000);
			initMotion();
			params[1] = getProperty(16399);
			stats[0] = 1;
			setState(0);
		}
		else {
			updateAnimation();
			PlayerActor player = GameWorld.player;
			switch (state) {
			case 0:
				// In state 0 it hurts the player for 10 via checkHit, and breaks when the player's
				// type 2 box touches its type 1 box, turning to the player's facing.
				if (checkHit(player, 5)) {
					player.takeDamage(10);
					player.setState(10);
					player.setAction(ActionData.actions[10][0]);
				}
				player.fillBox(2, Actor.boxA);
				fillBox(1, Actor.boxB);
				if (GeometryUtil.intersects(Actor.boxA, Actor.boxB)) {
					setFacing(player.getFacing());
					setAction(actionId + 1);
					System.out.println("m_actionID == " + actionId);
					setState(2);
				}
				break;
			case 1:
				if (hasFlag(0x44000000)) {
					if (params[1] >= 0) {
							spawnObject(12, params[1], false, posX >> 8, (posY >> 8) - 20);
					}
					setActive(false);
					setFlag(0x80000080);
				}
				break;
			case 2:
				if (hasFlag(0x44000000)) {
					setAction(actionId + 1);
					setState(1);
					
				}
				break;
			}
		}
	}

	/**
	 * Setup takes health from property 16400 and keeps the starting facing, which action 0
	 * reapplies every tick.
	 */
	private void handleCarry() {
		if (hasFlag(0x40080000))
		{
			stats[0] = (short) getProperty(16400);
			params[0] = getFacing();
			clearFlag(0x40080000);
		}
		else
		{
		PlayerActor player = GameWorld.player;
		posX += velX;
		if (actionId == 0) {
			setFacing(params[0]);
			// A nearby player is marked onPlatform, and a player in state 8 whose type 2 box
			// touches this actor starts hit action 5.
			if (isNear(player)) {
				player.onPlatform = true;
				fillBox(1, Actor.boxA);
				player.fillBox(2, Actor.boxB);
				if (player.state == 8) {
					if (GeometryUtil.intersects(Actor.boxA, Actor.boxB)) {
						setAction(5);
					}
				}
			}
		}
		// Each finished hit costs 10 health; at 0 or below the actor breaks, so with 25 health
		// that happens on the third hit. Breaking plays action 1, then action 2, which deactivates
		// once timer passes 10.
		if (actionId == 5 && hasFlag(0x44000000)) {
			setAction(0);
			stats[0] -= 10;
			if (stats[0] <= 0) {
				setAction(1);
				setFacing(params[0]);
			}
		}
		if (actionId == 1 && hasFlag(0x44000000)) {
			setAction(2);
			timer = 0;
		}
		if (actionId == 2 && timer > 10) {
			setActive(false);
			setFlag(0x80000080);
		}
		timer++;
		}
	}

	/**
	 * Nothing is drawn without a sprite sheet index, and typeId 22 is drawn as a rope. Talkers in
	 * actions 13 and 14, typeIds 43 and 42, and typeId 47 while charging is set are drawn at fixed
	 * screen coordinates; everything else is drawn at its pixel position minus the camera.
	 */
	public final void render(Graphics graphics) {
		if (spriteIndex < 0) {
			return;
		}
		
		if (typeId == 22) {
			renderPath(graphics);
			return;
		}
		SpriteSheet sprites = GameWorld.spriteSheets[spriteIndex];
		int x = (posX >> 8) - GameWorld.cameraX;
		int y = (posY >> 8) - GameWorld.cameraY;
		if ((actionId == 13 || actionId == 14) && typeId == 13) {
			sprites.draw(graphics, actionId, frame, 120, 160, hasFlag(0x80000001));
		}
		else if (typeId == 43) {
			sprites.draw(graphics, actionId, frame, 170, 110, hasFlag(0x80000001));
		}
		else if (typeId == 42) {
			sprites.draw(graphics, actionId, frame, 120, 110, hasFlag(0x80000001));
		}
		else if (typeId == 47 && charging) {
			sprites.draw(graphics, actionId, frame, 120, 140, hasFlag(0x80000001));
		}
		else {
			sprites.draw(graphics, actionId, frame, x, y, hasFlag(0x80000001));
		}
	}
	

	/**
	 * While the player swings on this rope, the angle follows the player and the segments up to
	 * ropePosition / segment height are bent. While the player holds the rope without swinging,
	 * the angle is refreshed through updateRopeAngle; after release it returns to 64.
	 */
	private void renderPath(Graphics graphics) {
		if (GameWorld.player.state == 24 && GameWorld.player.ropeId == instanceId) {
			params[0] = GameWorld.player.ropeAngle;
			params[2] = GameWorld.player.ropePosition / params[3];
		}
		else {
			if (!GameWorld.player.ropeReleased && GameWorld.player.state != 24) {
				if (GameWorld.player.ropeId == instanceId) {
					GameWorld.player.updateRopeAngle();
					params[0] = GameWorld.player.ropeAngle;
				}
			}
			else {
				params[0] = 64;
			}
		}
		SpriteSheet sprites = GameWorld.spriteSheets[spriteIndex];
		graphics.setColor(0xff00);
		int x = posX;
		int y = posY;
		int xp = 0;
		int yp = 0;
		// Draws params[1] + 1 pieces, each from the previous piece's end: the first with sprite
		// group 1 at the anchor, the bent ones along the angle, and the rest one segment straight
		// down.
		for (int i = 0; i <= params[1]; i++) {
			if (i == 0) {
				xp = x;
				yp = y;
			}
			else {
				if (i <= params[2]) {
					xp = x + GeometryUtil.projectX(params[3] << 8, params[0]);
					yp = y + GeometryUtil.projectY(params[3] << 8, params[0]);
				}
				else {
					xp = x;
					yp = y + (params[3] << 8);
				}
			}
			sprites.draw(graphics,
					i == 0 ? 1 : 0,
					0,
					(xp >> 8) - GameWorld.cameraX,
					(yp >> 8) - GameWorld.cameraY,
					hasFlag(0x80000001));
			x = xp;
			y = yp;
		}
	}
	
	/**
	 * Returns the shared Actor data as the first entry and an empty array as the second.
	 */
	public final byte[][] getData() {
		byte data[][] = new byte[2][];
		data[0] = Actor.sharedData;
		data[1] = new byte[0];
		return data;
	}
	

	/**
	 * Vision test from a point 30 pixels above posY. The player must be on the side flag
	 * 0x80000001 selects (left when set), within 62 pixels vertically, in line of sight at either
	 * of the heights from player properties 3 and 1, and within range pixels horizontally. For
	 * example, an enemy at x 200 with the flag set passes for a player at x 150 with a range of
	 * 80.
	 */
	private boolean isTargetInRange(int range) {
		if (range <= 0) {
			return false;
		}
		Actor player = GameWorld.player;
		int x = (posX >> 8);
		int y = (posY >> 8);
		int xp = (player.posX >> 8);
		int yp = (player.posY >> 8);
		y -= 30;


		if ((x > xp) != hasFlag(0x80000001)) {
			return false;
		}

		if (Math.abs(yp - y) >= 63) {
			return false;
		}

		if (!(hasLineOfSight(x, y, xp, yp + player.getProperty(3)) || hasLineOfSight(x, y, xp, yp + player.getProperty(1)))) {
			return false;
		}

		if (Math.abs(x - xp) > range) {
			return false;
		}

		return true;
	}
	

	/**
	 * With anchorX at 100 pixels and dist 40, an actor moving right counts as moving toward until
	 * it reaches 140 pixels. Zero velocity gives false, which state 1 treats as reaching the
	 * limit.
	 */
	private boolean isMovingToward(int dist) {
		if (velX > 0 && posX < anchorX + (dist << 8) ||
				velX < 0 && posX > anchorX - (dist << 8))
		{
			return true;
		}
		return false;
	}
}
