/*
 * Checks the engine rules the behaviours depend on, each test either calling one method directly
 * or loading a small level with the inherited load and advancing it with tick or until. Actors are
 * read back through actor(id) and player(), and the inherited reset clears shared static state
 * before each test so that results do not leak between them.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

// The engine rules that the behaviours rest on.
public class RulesTest extends LevelTest {
	@Test
	public void flagMasksPickTheirWordAndTestAnyBit() {
		CombatAi actor = new CombatAi();
		actor.setFlag(0x80000001);
		assertFalse(actor.hasFlag(0x40000001));
		actor.setFlag(0x40000002);
		// 0x40000002 went to a different word than 0x80000000, yet this passes because bit 1 of
		// the 0x80000000 word was set at the start, and any one bit is enough.
		assertTrue(actor.hasFlag(0x80000003));
		actor.clearFlag(0x80000001);
		assertFalse(actor.hasFlag(0x80000001));
		assertTrue(actor.hasFlag(0x40000002));
	}

	@Test
	public void boxesThatTouchDoNotIntersectAndDistanceTakesFixedPoint() {
		// The first pair only share the edge x = 10, so they do not count as overlapping; the
		// second pair overlap past 9.
		assertFalse(GeometryUtil.intersects(new int[] {0, 0, 10, 10}, new int[] {10, 0, 20, 10}));
		assertTrue(GeometryUtil.intersects(new int[] {0, 0, 10, 10}, new int[] {9, 9, 20, 20}));
		// A 3-4-5 triangle, with both inputs and the result in 8-bit fixed point.
		assertEquals(5000 << 8, GeometryUtil.distance(3000 << 8, 4000 << 8));
	}

	@Test
	public void worldAdvancesOnlyActorsThatDoNotAnimateThemselves() throws IOException {
		load("1 200 112 0 0 0 0 1", "2 300 112 0 0 0 0 1 0 0");
		tick(3);
		assertEquals(3, actor(0).frame);
		assertFalse(actor(0).hasFlag(0x44000000));
		// The fourth tick sets the flag, and only a change to a different action clears it.
		tick(1);
		assertTrue(actor(0).hasFlag(0x44000000));
		assertEquals(0, actor(1).frame);
		actor(0).setAction(0);
		assertTrue(actor(0).hasFlag(0x44000000));
		actor(0).setAction(1);
		assertFalse(actor(0).hasFlag(0x44000000));
	}

	@Test
	public void probesFindGroundEdgesWallsAndLandOnTileTops() throws IOException {
		load("1 120 41 0 0 0 0 1");
		// Tiles are 16 pixels, so the gap in column 8 lies just right of x = 120, leaving ground
		// behind the landed actor but none ahead.
		GameWorld.map[7] = "########.###############################";
		Actor actor = actor(0);
		actor.updateMovement();
		assertFalse(Actor.onGround);
		while (actor.velY != 0 || actor.posY < 100 << 8) {
			actor.updateMovement();
		}
		assertEquals(112 << 8, actor.posY);
		actor.updateMovement();
		assertTrue(Actor.onGround);
		assertFalse(Actor.groundAhead);
		assertTrue(Actor.groundBehind);
		// At x = 8 and facing left, only the map edge lies ahead.
		actor.posX = 8 << 8;
		actor.setFacing(-1);
		actor.updateMovement();
		assertTrue(Actor.wallAhead);
		assertFalse(Actor.wallBehind);
	}

	@Test
	public void damageIsRefusedForThirtyTicksAndAtZeroHealth() throws IOException {
		load();
		assertTrue(player().takeDamage(30));
		assertFalse(player().takeDamage(30));
		assertEquals(70, player().stats[0]);
		tick(30);
		// Health 70 minus 90 stops at 0, after which all damage is refused.
		assertTrue(player().takeDamage(90));
		assertEquals(0, player().stats[0]);
		tick(30);
		assertFalse(player().takeDamage(1));
	}

	@Test
	public void enemiesDoNotNoticeThroughWalls() throws IOException {
		// The player at x = 40 is 60 from the fighter, within its notice of 80, but the column 4
		// wall blocks the view.
		load("14 100 112 0 0 0 9 1" + FIGHTER + "0");
		for (int row = 4; row < 7; row++) {
			GameWorld.map[row] = "....#...................................";
		}
		assertFalse(until(() -> actor(0).state == 2));
		for (int row = 4; row < 7; row++) {
			GameWorld.map[row] = GameWorld.map[0];
		}
		assertTrue(until(() -> actor(0).state == 2));
	}

	@Test
	public void lookupsOfMissingInstancesFindNothing() throws IOException {
		load("1 100 112 0 0 0 0 1 5");
		Actor placed = actor(0);
		assertNull(placed.findActor(-1));
		assertNull(placed.findActor(1));
		assertEquals(5, placed.getProperty(16399));
		assertEquals(0, placed.getProperty(16400));
		assertEquals(-24, placed.getProperty(1));
		placed.spawnObject(12, 0, false, 40, 112);
		Actor spawned = GameWorld.actors[1];
		assertEquals(-1, spawned.instanceId);
		// Even placed at the player's start, an actor without an instance is not near.
		assertFalse(spawned.isNear(player()));
		assertEquals(0, spawned.getProperty(16399));
	}
}
