import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;

// Small levels for the tests, run through the level loader, KeyInput and GameWorld.update. The map
// is 40 tiles wide with its floor top at y = 112; the player starts with its feet at (40, 112).
public abstract class LevelTest {
	// enemy props: 0, area attack, health 20, patrol 48, notice 80, state-4 range, near 20, far 40,
	// jump 30, speed, turn, variant, then the entrance props
	static final String FIGHTER = " 0 0 20 48 80 0 20 40 30 0 0 ";

	/**
	 * Seven air rows with the player marker at column 2 of the last, then the floor row; the "-"
	 * line ends the map and each actor string follows as its own line.
	 */
	static void load(String... actors) throws IOException {
		StringBuffer level = new StringBuffer();
		for (int row = 0; row < 7; row++) {
			level.append(row == 6 ? "..P" : "...").append(".....................................\n");
		}
		level.append("########################################\n-\n");
		for (int i = 0; i < actors.length; i++) {
			level.append(actors[i]).append('\n');
		}
		GameWorld.loadLevel(new ByteArrayInputStream(level.toString().getBytes()));
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			GameWorld.update();
		}
	}

	static void press(int key) {
		KeyInput.press(key);
		tick(1);
		KeyInput.release(key);
	}

	// ticks until the condition holds, at most 200 times
	static boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			tick(1);
		}
		// False means the condition never held within the 200 ticks.
		return condition.getAsBoolean();
	}

	static Actor actor(int id) {
		// The argument is an instance id, looked up through actorSlots, not an index into actors.
		return GameWorld.actors[GameWorld.actorSlots[id]];
	}

	static PlayerActor player() {
		return GameWorld.player;
	}

	static void placePlayer(int x) {
		// Positions carry 8 fraction bits, so pixel 40 becomes 10240.
		player().posX = x << 8;
	}

	// the top-left corners of the rectangles drawn
	static Vector drawn() {
		final Vector corners = new Vector();
		GameWorld.render(new Graphics() {
			public void drawRect(int x, int y, int w, int h) {
				corners.addElement(x + "," + y);
			}
			public void drawLine(int x1, int y1, int x2, int y2) {
			}
			public void fillRect(int x, int y, int w, int h) {
			}
			public void setColor(int rgb) {
			}
		});
		return corners;
	}

	@Before
	public void reset() {
		// These are static, so a fixed seed and cleared fields keep one test from leaking into the
		// next.
		GeometryUtil.random.setSeed(7);
		CombatAi.charging = CombatAi.hiding = false;
		GameWorld.power = GameWorld.bonusCount = 0;
		GameWorld.dialogueDone = false;
	}
}
