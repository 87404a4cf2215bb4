/*
 * JUnit tests that drive each behaviour through placement lines and ticks of the world, using
 * helpers inherited from LevelTest to load lines, tick, press keys, move the player and wait for a
 * condition. Each line follows the level format: type, x, y, width, height, action, flag bits,
 * sprite index, then behaviour parameters. loadLevel resets the map, actors, player, keys, control
 * and fade. It does not reset power, bonusCount, dialogueDone, eventId or the static flags of
 * PlayerActor and CombatAi, so tests that depend on these set them first. The assertions check
 * state numbers, action ids, flag bits and health after known tick counts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

// One test for each behaviour of CombatAi, run through the level loader and GameWorld.update.
public class BehaviourTest extends LevelTest {
	@Test
	public void levelLoadsAndThePlayerWalksJumpsAndAttacks() throws IOException {
		GameWorld.loadLevel(GameWorld.class.getResourceAsStream("/level.txt"));
		assertEquals(4, GameWorld.gameState);
		// actorSlots gets one entry per placement line, so 39 is the number of lines in the real
		// level file.
		assertEquals(39, GameWorld.actorSlots.length);
		KeyInput.press(4);
		tick(10);
		KeyInput.release(4);
		// Holding right for 10 ticks at 2 pixels per tick moves the player 20 pixels, so its 'P'
		// start is at x 40.
		assertEquals(60 << 8, player().posX);
		press(1);
		assertEquals(6, player().state);
		// The jump starts on the press itself, and the player has already risen above the floor
		// row at 272.
		assertTrue(player().posY < 272 << 8);
		// The player stands again only when the jump animation has wrapped and gravity has landed
		// it on the floor.
		assertTrue(until(() -> player().state == 0 && player().posY == 272 << 8));
		press(16);
		// Fire from standing starts attack state 8 at once.
		assertEquals(8, player().state);
	}

	@Test
	public void idleActorPushesThePlayerOutAtActivationAndPlaysItsAction() throws IOException {
		load("1 40 112 0 0 0 0 1");
		// The actor sits on the player's start. Activation pushes the player out to its right, to
		// the box edge plus the player's half width.
		assertEquals(56 << 8, player().posX);
		assertEquals(0x1000000, actor(0).extraFlags);
		tick(1);
		// onActivate set bit 0x80000 of flags2 and updateIdle clears it, so the bit being gone
		// after one tick shows that the idle update ran.
		assertFalse(actor(0).hasFlag(0x40080000));
		assertEquals(1, actor(0).frame);
	}

	@Test
	public void crateLinksToThePlayerPressesItsSwitchAndCrushesWhatItLandsOn() throws IOException {
		load("2 64 112 0 0 0 0 1 1 0", "1 64 112 0 0 0 0 1", "2 200 96 0 0 0 0 1 0 3", "14 200 112 0 0 0 8 1" + FIGHTER + "0");
		tick(2);
		// links[1] is the slot for an actor beside the player on the ground.
		assertSame(actor(0), player().links[1]);
		assertEquals(1, actor(1).actionId);
		assertEquals(2, actor(2).state);
		tick(1);
		// Within one more tick the second crate has landed on the enemy below it, taking all its
		// health and putting it in state 6.
		assertEquals(0, actor(3).stats[0]);
		assertEquals(6, actor(3).state);
	}

	@Test
	public void ledgeAttachesThePlayer() throws IOException {
		load("4 40 80 16 16 3 0 1");
		tick(1);
		// The ledge settles one pixel above its placed y, and the player's attachTop lies one
		// pixel above that.
		assertEquals(79 << 8, actor(0).posY);
		assertTrue(player().attached);
		assertEquals(3, player().attachType);
		assertEquals(78 << 8, player().attachTop);
	}

	@Test
	public void doorWarpsThePlayerToItsTargetWithFadeAndControlOff() throws IOException {
		// Index 14 of the door's line, here 0, names the instance that the warp targets, which is
		// the type 1 actor at x 300.
		load("1 300 112 0 0 0 0 -1", "5 80 112 0 0 2 0 1 1 0 0 -1 -1 -1 0 1");
		placePlayer(80);
		tick(1);
		press(1);
		assertEquals(300 << 8, player().posX);
		assertEquals(45, player().state);
		assertTrue(player().warpFlag);
		assertFalse(GameWorld.controlEnabled);
		// A positive fadeStep means the cover is still growing.
		assertTrue(GameWorld.fadeStep > 0);
		// Control comes back only when warp state 45 ends.
		assertTrue(until(() -> player().state == 0));
		assertTrue(GameWorld.controlEnabled);
		// a target that is not in the level leaves the warp at the door
		load("5 80 112 0 0 2 0 1 1 0 0 -1 -1 -1 5 1");
		placePlayer(80);
		tick(1);
		press(1);
		// Instance 5 does not exist, so the target stays at the door's own x of 80 and control is
		// never switched off.
		assertEquals(80 << 8, player().warpTargetX);
		assertTrue(GameWorld.controlEnabled);
	}

	@Test
	public void spawnerReleasesItsActorsOnePerInterval() throws IOException {
		String waiting = " 112 0 0 0 1 1" + FIGHTER + "0 0 1 0 1000 0 0";
		// the spawn slots may start with an empty one
		String[] slots = {"1 2 -1", "-1 1 2"};
		for (int i = 0; i < slots.length; i++) {
			load("6 100 112 0 0 2 0 1 0 1 10 " + slots[i] + " -1 0", "19 150" + waiting, "20 180" + waiting);
			tick(30);
			// Release shows as bit 0x8 of flags, the same bit spawnEffect sets. The first release
			// comes on tick 31 and the second 30 ticks later.
			assertFalse(actor(1).hasFlag(0x80000008));
			tick(1);
			assertTrue(actor(1).hasFlag(0x80000008));
			assertFalse(actor(2).hasFlag(0x80000008));
			tick(30);
			assertTrue(actor(2).hasFlag(0x80000008));
		}
	}

	@Test
	public void leverPulledWithTheZeroKeyDrivesItsLinkedActor() throws IOException {
		load("8 100 80 32 32 0 0 1 1", "1 200 112 0 0 0 0 1");
		// The player is placed inside the lever's 32-by-32 area at x 100.
		placePlayer(110);
		tick(1);
		assertEquals(0, actor(1).actionId);
		// Key 0 pulls the lever: the player enters state 49, and the lever and the linked actor,
		// instance 1 from the lever's parameter, both switch to action 2.
		press(16384);
		assertEquals(49, player().state);
		assertEquals(2, actor(0).actionId);
		assertEquals(2, actor(1).actionId);
	}

	@Test
	public void breakablePlatformBreaksOnTheThirdHit() throws IOException {
		load("9 100 80 32 32 0 0 1 0 60");
		placePlayer(108);
		tick(1);
		// Each hit is 10 ticks apart. After the first two the platform is still whole, still
		// active and still carrying the player.
		for (int hit = 1; hit <= 2; hit++) {
			press(16);
			tick(10);
			assertTrue(player().onPlatform);
			assertEquals(0, actor(0).actionId);
			assertTrue(actor(0).active);
		}
		press(16);
		// The third hit breaks the platform, which then goes inactive.
		assertTrue(until(() -> !actor(0).active));
	}

	@Test
	public void cameraAreaLocksTheCameraWhileThePlayerIsInside() throws IOException {
		// The area starts at x 100 and is 100 wide and 112 high. At x 150 the player is inside, so
		// cameraX locks to the area's x.
		load("11 100 0 100 112 0 0 -1 1 0 0 0 0 -1 -1 -1 -1");
		placePlayer(150);
		tick(1);
		assertEquals(100, GameWorld.cameraX);
		placePlayer(300);
		tick(1);
		assertEquals(0, player().cameraFlags);
		// Outside the area the lock clears and the camera follows the player again: 300 - 120 =
		// 180.
		assertEquals(180, GameWorld.cameraX);
	}

	@Test
	public void arenaRevealsItsEnemiesLocksThePlayerAndOpensWhenTheyAreDead() throws IOException {
		// The flag field 10 sets bits 2 and 8 of flags, and bit 2 makes update and render skip
		// these enemies until the arena reveals them.
		String hidden = " 112 0 0 0 10 1 0 0 20 48 0 0 20 40 30 0 0 0";
		load("11 0 0 100 112 0 0 -1 1 1 0 0 1 1 2 -1 -1", "14 60" + hidden, "14 80" + hidden);
		tick(1);
		// Entering the arena clears bit 2, so the enemies take part, and sets arenaLocked.
		assertFalse(actor(1).hasFlag(0x80000002));
		assertTrue(PlayerActor.arenaLocked);
		placePlayer(150);
		tick(1);
		// The arena's right edge is 100, so the player at 150 is clamped back to 100.
		assertEquals(100 << 8, player().posX);
		// With both enemies at zero health the arena opens: the area actor goes inactive and
		// cameraFlags clears.
		actor(1).stats[0] = actor(2).stats[0] = 0;
		tick(1);
		assertFalse(actor(0).active);
		assertEquals(0, player().cameraFlags);
	}

	@Test
	public void healthPickupsAddAndCap() throws IOException {
		load("12 40 112 0 0 0 0 1", "12 40 112 0 0 2 0 1");
		placePlayer(40);
		tick(1);
		player().stats[0] = 30;
		tick(1);
		// Two pickups on the same spot raise health from 30 to 90 in one tick.
		assertEquals(90, player().stats[0]);
		assertTrue(until(() -> !actor(0).active && !actor(1).active));
		load("12 40 112 0 0 0 0 1", "12 200 112 0 0 4 0 1");
		placePlayer(40);
		tick(1);
		player().stats[0] = 70;
		tick(1);
		// Health from pickups is capped at maxHealth, so 70 rises only to 100.
		assertEquals(100, player().stats[0]);
		player().stats[0] = 5;
		placePlayer(200);
		tick(1);
		// The action 4 pickup takes health from 5 up to 100.
		assertEquals(100, player().stats[0]);
	}

	@Test
	public void powerAndBonusPickups() throws IOException {
		load("12 40 112 0 0 6 0 1", "12 40 112 0 0 12 0 1", "12 40 112 0 0 12 0 1", "12 40 112 0 0 12 0 1");
		// Power starts near its cap so that the power pickup is cut off at maxPower 100.
		GameWorld.power = 95;
		placePlayer(40);
		tick(2);
		assertEquals(100, GameWorld.power);
		assertEquals(2, GameWorld.bonusCount);
		assertEquals(90, actor(3).stats[13]);
	}

	@Test
	public void npcGreetsTalksAndSetsDialogueDone() throws IOException {
		load("13 32 80 32 32 0 0 1", "13 32 80 32 32 10 0 1");
		placePlayer(40);
		tick(2);
		// Both NPC lines share an area, and the player inside it switches them to actions 16 and
		// 13.
		assertEquals(16, actor(0).actionId);
		assertEquals(13, actor(1).actionId);
		assertTrue(until(() -> actor(0).state == 1));
		assertEquals(0, actor(0).actionId);
		// When the first NPC returns to state 1, dialogueDone is set and the second NPC has gone.
		assertTrue(GameWorld.dialogueDone);
		assertFalse(actor(1).active);
		placePlayer(300);
		tick(1);
		// Leaving the area switches the first NPC to action 15, and it later goes back to state 0.
		assertEquals(15, actor(0).actionId);
		assertTrue(until(() -> actor(0).state == 0));
	}

	@Test
	public void savePointStoresThePlayersPositionInTheRecordStore() throws Exception {
		final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		// A proxy MicroEmulator hands RecordStore an in-memory store manager, so the record calls
		// work in a plain JVM. Every other proxy method returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? records : null));
		load("13 32 80 32 32 9 0 1");
		placePlayer(40);
		tick(2);
		assertFalse(actor(0).active);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("progress", false).getRecord(1)));
		// The first eight 4-byte variables are skipped, and variables 8 and 9 hold the save
		// point's x and y, 32 and 80.
		saved.skipBytes(8 * 4);
		assertEquals(32, saved.readInt());
		assertEquals(80, saved.readInt());
	}

	@Test
	public void enemyPatrolsWithinItsDistance() throws IOException {
		// Index 17, read by getProperty(16408), is the speed initMotion uses, so 256 means one
		// pixel per tick.
		load("14 200 112 0 0 0 8 1 0 0 20 48 0 0 20 40 30 256 0 0");
		int min = 200, max = 200;
		for (int i = 0; i < 300; i++) {
			tick(1);
			min = Math.min(min, actor(0).posX >> 8);
			max = Math.max(max, actor(0).posX >> 8);
		}
		// After 300 ticks the patrol must have reached both ends, each between 40 and 50 pixels
		// from its start at 200.
		assertTrue(min < 160 && min >= 150);
		assertTrue(max > 240 && max <= 250);
	}

	@Test
	public void enemyNoticesAndAttacksThePlayer() throws IOException {
		load("14 60 112 0 0 0 9 1" + FIGHTER + "0");
		tick(1);
		// The enemy starts next to the player and is in state 2 after one tick.
		assertEquals(2, actor(0).state);
		assertTrue(until(() -> player().stats[0] < 100));
		// The enemy's hit puts the player in hurt state 10, just as attackPlayer does.
		assertEquals(10, player().state);
	}

	@Test
	public void enemyIsHurtThenDies() throws IOException {
		load("14 60 112 0 0 0 9 1 0 0 20 48 0 0 20 40 30 0 0 0");
		tick(1);
		press(16);
		assertEquals(5, actor(0).state);
		// Fire is read only in states 0 and 1, so the ten ticks let the player's attack state end
		// before the second hit.
		tick(10);
		press(16);
		// Each attack takes 10 health: the first hit hurts the enemy (state 5) and the second
		// kills it (state 6).
		assertEquals(6, actor(0).state);
		assertTrue(until(() -> !actor(0).active));
	}

	@Test
	public void variantOneFiresProjectilesThatHitThePlayer() throws IOException {
		load("15 140 112 0 0 0 9 1 0 0 20 48 100 0 0 100 30 0 0 1");
		// The projectile takes the next actor entry, index 1, and reaches state 24.
		assertTrue(until(() -> GameWorld.actors[1] != null && GameWorld.actors[1].state == 24));
		assertTrue(until(() -> player().stats[0] < 100));
		// The projectile goes inactive once it has hit the player.
		assertFalse(GameWorld.actors[1].active);
	}

	@Test
	public void enemyEntersAfterItsWait() throws IOException {
		load("17 100 112 0 0 0 1 1" + FIGHTER + "0 1 0 5 0 3 4");
		tick(5);
		// The release bit 0x8 is still clear after the 5-tick wait.
		assertFalse(actor(0).hasFlag(0x80000008));
		tick(1);
		// On tick 6 the enemy enters in state 22 with action 3, and it ends up engaged in state 2.
		assertEquals(22, actor(0).state);
		assertEquals(3, actor(0).actionId);
		assertTrue(until(() -> actor(0).state != 22));
		assertEquals(2, actor(0).state);
		// entrance mode 1 waits params[10] ticks, then takes part
		load("17 100 112 0 0 0 1 1" + FIGHTER + "0 1 1 0 5 0 0");
		tick(5);
		assertFalse(actor(0).hasFlag(0x80000008));
		tick(1);
		assertTrue(actor(0).hasFlag(0x80000008));
	}

	@Test
	public void variantTwoAwakeAtSetupStartsInState18() throws IOException {
		load("16 100 112 0 0 0 9 1 0 0 20 48 100 0 20 40 30 0 0 2");
		placePlayer(400);
		tick(1);
		// Far from the player it idles in state 18 with action 22.
		assertEquals(18, actor(0).state);
		assertEquals(22, actor(0).actionId);
		placePlayer(40);
		tick(1);
		assertEquals(18, actor(0).prevState);
		// setState keeps 18 as prevState when the player at 40 moves it to state 19.
		assertEquals(19, actor(0).state);
		placePlayer(85);
		tick(1);
		assertEquals(21, actor(0).state);
		// At 85 it switches to state 21 with action 25, and later settles back into 18.
		assertEquals(25, actor(0).actionId);
		assertTrue(until(() -> actor(0).state == 18));
	}

	@Test
	public void ropeIsGrabbedFromAJumpAndDrawnAsSegments() throws IOException {
		load("22 100 32 16 48 0 0 1 1");
		placePlayer(108);
		tick(1);
		press(1);
		assertTrue(until(() -> player().onRope));
		// The rope is instance 0, and its placed height of 48 becomes ropeLength.
		assertEquals(0, player().ropeId);
		assertEquals(48, player().ropeLength);
		assertEquals(4, drawn().size());
	}

	@Test
	public void spinnerHurtsWhileSpinning() throws IOException {
		load("23 60 112 0 0 0 0 1 5 10");
		tick(7);
		// No damage is done during the first 7 ticks.
		assertEquals(100, player().stats[0]);
		tick(1);
		assertEquals(1, actor(0).actionId);
		assertEquals(90, player().stats[0]);
		// On tick 8 the spinner switches to action 1 and hits for 10, sending the player into
		// state 10.
		assertEquals(10, player().state);
	}

	@Test
	public void cyclingHazardSwapsActionsAndHurtsEveryTenthTick() throws IOException {
		load("24 60 112 0 0 0 0 1 3 5");
		tick(2);
		// The second parameter, 5, is the damage, and it lands on the second tick.
		assertEquals(95, player().stats[0]);
		assertEquals(10, player().state);
		tick(3);
		assertEquals(0, actor(0).actionId);
		tick(1);
		// The action changes between ticks 5 and 6, going from 0 to 1.
		assertEquals(1, actor(0).actionId);
	}

	@Test
	public void damageZoneHurtsOnContact() throws IOException {
		load("25 60 112 0 0 0 0 1 0 7");
		tick(2);
		// Damage 7 from the line takes health from 100 to 93.
		assertEquals(93, player().stats[0]);
		assertEquals(10, player().state);
	}

	@Test
	public void potHurtsBreaksAndDropsAPickup() throws IOException {
		load("26 60 112 0 0 0 0 1 4");
		tick(2);
		assertEquals(90, player().stats[0]);
		assertEquals(2, actor(0).state);
		assertTrue(until(() -> !actor(0).active));
		assertEquals(12, GameWorld.actors[1].typeId);
		// The pot leaves a type 12 pickup, with action 4 taken from its parameter, in the next
		// actor entry.
		assertEquals(4, GameWorld.actors[1].actionId);
	}

	@Test
	public void knockdownThrowsThePlayerDown() throws IOException {
		load("41 60 112 0 0 0 0 1");
		placePlayer(60);
		tick(2);
		assertEquals(5, player().state);
		// The player is knocked into state 5 with the first action ActionData lists for it.
		assertEquals(ActionData.actions[5][0], player().actionId);
		placePlayer(200);
		// Once the player is moved away it recovers to standing.
		assertTrue(until(() -> player().state == 0));
	}

	@Test
	public void itemPlaysItsActionWhenNearThenGoes() throws IOException {
		load("42 32 80 32 32 0 0 1 3");
		placePlayer(40);
		tick(2);
		// Action 3 comes from the item's parameter.
		assertEquals(3, actor(0).actionId);
		assertTrue(until(() -> !actor(0).active));
	}

	@Test
	public void waitTriggerWakesWhenThePlayerIsNear() throws IOException {
		load("43 100 80 32 32 0 0 1");
		tick(2);
		assertFalse(actor(0).hasFlag(0x80000008));
		placePlayer(110);
		tick(1);
		// Bit 0x8 of flags marks the wake, just as it marks a spawner's release.
		assertTrue(actor(0).hasFlag(0x80000008));
	}

	@Test
	public void followerChargesAndHitsThePlayer() throws IOException {
		load("45 100 112 0 0 0 0 1");
		tick(1);
		placePlayer(110);
		tick(1);
		// With the player close, the follower enters state 8 and later falls back to state 4.
		assertEquals(8, actor(0).state);
		assertTrue(until(() -> actor(0).state == 4));
		placePlayer(126);
		tick(1);
		// At x 126 it moves to state 5, then raises CombatAi.charging, then reaches state 6.
		assertEquals(5, actor(0).state);
		assertTrue(until(() -> CombatAi.charging));
		assertTrue(until(() -> actor(0).state == 6));
		placePlayer(112);
		tick(1);
		// Its hit takes 15 health and sets eventId to 10.
		assertEquals(85, player().stats[0]);
		assertEquals(10, GameWorld.eventId);
	}

	@Test
	public void hidingSpotHidesOnceWithTheZeroKey() throws IOException {
		load("52 60 112 0 0 0 0 1");
		placePlayer(60);
		tick(2);
		// hideAllowed is set while the player stands on the spot.
		assertTrue(PlayerActor.hideAllowed);
		press(16384);
		assertTrue(CombatAi.hiding);
		// Key 0 hides once and clears hideAllowed, so the spot cannot be used again.
		assertFalse(PlayerActor.hideAllowed);
		tick(1);
		assertFalse(CombatAi.hiding);
		// One tick later hiding is over and the spot is gone.
		assertFalse(actor(0).active);
	}

	@Test
	public void overlaysAreDrawnAtFixedScreenPositions() throws IOException {
		load("1 100 112 0 0 0 0 1", "42 300 80 0 0 0 0 1", "43 300 80 0 0 0 0 1", "47 300 112 0 0 0 0 1", "13 300 80 0 0 13 0 1");
		// charging is set directly, without running a tick, before anything is drawn.
		CombatAi.charging = true;
		Vector corners = drawn();
		// Each entry is a top-left corner in screen pixels. The expected corners are fixed values
		// and do not depend on the camera.
		assertTrue(corners.contains("92,88"));
		assertTrue(corners.contains("112,86"));
		assertTrue(corners.contains("162,86"));
		assertTrue(corners.contains("112,116"));
		assertTrue(corners.contains("112,136"));
	}
}
