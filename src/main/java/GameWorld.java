/*
 * Holds the whole game as static state: tile map, placement lines, actor table, player, camera,
 * fade and event fields. loadLevel parses a text level, creates the player and one CombatAi per
 * placement line, then sets gameState to 4. A background thread calls update and repaint about
 * every 50 ms, and update does nothing in any other state. Each tick runs the player first, then
 * every active actor without bit 2 of flags, then places the camera, advances KeyInput and steps
 * the fade. The canvas turns key events into KeyInput bit masks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable {
	public static int gameState;
	// type id -> behaviour id
	public static int[] behaviorTable = new int[54];
	public static PlayerActor player;
	public static Actor[] actors = new Actor[128];
	// instance id -> index in actors, -1 none
	public static int[] actorSlots = new int[0];
	// one line per placed actor: type x y w h action flags sprite prop...
	static int[][] placements = new int[0][];
	public static SpriteSheet[] spriteSheets = new SpriteSheet[2];
	public static int cameraX, cameraY;
	public static int eventId, eventParam;
	public static boolean eventPending, dialogueDone;
	public static int power, maxPower = 100;
	public static int bonusCount;
	static String[] map = new String[0];
	static boolean controlEnabled = true;
	// height of the fade cover and its change per tick
	static int fade, fadeStep;

	static {
		for (int i = 0; i < behaviorTable.length; i++) {
			behaviorTable[i] = i;
		}
	}

	public GameWorld() {
		setFullScreenMode(true);
		try {
			// The level is read once at construction. A read failure is printed, and the game
			// keeps its initial state, in which update does nothing.
			loadLevel(getClass().getResourceAsStream("/level.txt"));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// The loop thread starts after loading, so the first update sees the loaded level.
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			update();
			repaint();
			// serviceRepaints waits until paint has run, so each frame is drawn before the next
			// update begins.
			serviceRepaints();
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Splits on single spaces and skips the empty words that repeated spaces produce, so "1  40
	 * 112" gives {1, 40, 112}. Any word that is not a number throws NumberFormatException.
	 */
	private static int[] parseInts(String line) {
		Vector words = new Vector();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == ' ') {
				if (i > start) {
					words.addElement(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		int[] values = new int[words.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt((String) words.elementAt(i));
		}
		return values;
	}

	public static void loadLevel(InputStream in) throws IOException {
		Vector rows = new Vector();
		Vector placed = new Vector();
		StringBuffer line = new StringBuffer();
		boolean inMap = true;
		// Reads byte by byte, ending a line at '\n' or at end of stream and dropping '\r'. Each
		// byte becomes one char. The body runs once more with c = -1 to flush the final line, and
		// the loop test then ends it.
		for (int c = 0; c >= 0; ) {
			c = in.read();
			if (c >= 0 && c != '\n') {
				if (c != '\r') {
					line.append((char) c);
				}
				continue;
			}
			String text = line.toString();
			line.setLength(0);
			// A line of just "-" ends the map. Every line before it, even an empty one, is a map
			// row, and empty lines after it are skipped.
			if (text.equals("-")) {
				inMap = false;
			}
			else if (inMap) {
				rows.addElement(text);
			}
			else if (text.length() > 0) {
				placed.addElement(parseInts(text));
			}
		}
		in.close();
		map = new String[rows.size()];
		rows.copyInto(map);
		placements = new int[placed.size()][];
		placed.copyInto(placements);
		// Loading replaces the actor table and the slot table, so every actor from an earlier
		// level is dropped. actorSlots entries hold 0 until addActor fills them.
		actors = new Actor[128];
		actorSlots = new int[placements.length];
		player = new PlayerActor();
		for (int ty = 0; ty < map.length; ty++) {
			// The player starts at the last row that contains 'P', centred in that tile with its
			// feet on the tile's bottom edge. A 'P' at column 3 of row 16 gives pixel x 56 and y
			// 272.
			int tx = map[ty].indexOf('P');
			if (tx >= 0) {
				player.posX = (tx * 16 + 8) << 8;
				player.posY = (ty * 16 + 16) << 8;
			}
		}
		prepare(player);
		KeyInput.reset();
		controlEnabled = true;
		fade = fadeStep = 0;
		for (int i = 0; i < placements.length; i++) {
			int[] p = placements[i];
			CombatAi actor = new CombatAi();
			actor.typeId = p[0];
			actor.instanceId = i;
			actor.posX = p[1] << 8;
			actor.posY = p[2] << 8;
			actor.actionId = p[5];
			// The fields used are p[0] type, p[1] and p[2] position, p[5] action, p[6] flag bits
			// ORed into flags and p[7] sprite sheet index. A line shorter than eight numbers
			// throws.
			actor.setFlag(0x80000000 | p[6]);
			actor.spriteIndex = p[7];
			addActor(actor);
		}
		gameState = 4;
	}

	static SpriteSheet sheetOf(Actor actor) {
		// Sheets are built lazily from the first actor that asks for an index and then shared by
		// every actor with that index, so the first caller's getData decides the sheet.
		if (actor.spriteIndex < 0) {
			return null;
		}
		if (spriteSheets[actor.spriteIndex] == null) {
			spriteSheets[actor.spriteIndex] = new SpriteSheet(actor.getData());
		}
		return spriteSheets[actor.spriteIndex];
	}

	// bounds from the frame size: {-w/2, -h, w/2, 0}
	private static void prepare(Actor actor) {
		SpriteSheet sprites = sheetOf(actor);
		if (sprites != null) {
			// Halving uses integer division, so an odd width loses a pixel: a width of 15 gives
			// bounds -7..7.
			actor.bounds[0] = -sprites.info[0] / 2;
			actor.bounds[1] = -sprites.info[1];
			actor.bounds[2] = sprites.info[0] / 2;
		}
		actor.active = true;
	}

	// puts the actor into play; slots of removed spawned actors are reused
	static void addActor(Actor actor) {
		int i = 0;
		// The scan takes the first empty entry, or one holding an inactive spawned actor. Placed
		// actors keep their entry even when inactive, so their actorSlots index stays valid. With
		// all 128 entries taken, the index runs past the end and throws.
		while (actors[i] != null && (actors[i].active || actors[i].instanceId >= 0)) {
			i++;
		}
		actors[i] = actor;
		if (actor.instanceId >= 0) {
			actorSlots[actor.instanceId] = i;
		}
		prepare(actor);
		// onActivate runs after prepare, so it already sees the bounds and the active flag.
		actor.onActivate();
	}

	public static boolean isSolid(int tx, int ty) {
		// '#' is solid, and so is every tile outside the map, including tiles past the end of a
		// short row.
		return ty < 0 || ty >= map.length || tx < 0 || tx >= map[ty].length() || map[ty].charAt(tx) == '#';
	}

	public static void fillAreaBox(int id, int[] box) {
		int[] p = placements[id];
		box[0] = p[1];
		box[1] = p[2];
		box[2] = p[1] + p[3];
		box[3] = p[2] + p[4];
	}

	public static void update() {
		if (gameState != 4) {
			return;
		}
		player.updateAi();
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			// Actors with bit 2 of flags set are skipped here and in render.
			if (actor != null && actor.active && !actor.hasFlag(0x80000002)) {
				// animated is cleared before updateAi, so the check afterwards shows whether
				// updateAi stepped the animation itself. If it did not, and the actor is not
				// driving its own motion, it gets one default step.
				actor.animated = false;
				actor.updateAi();
				if (!actor.moving && !actor.animated) {
					actor.updateAnimation();
				}
			}
		}
		int flags = player.cameraFlags;
		// The camera centres on the player, clamped to the map. On a 30-tile-wide map with the
		// player at x 300, 300 - 120 = 180 is below the limit 480 - 240 = 240, so cameraX is 180.
		// Bits 0x1000000 or 0x2000000 of cameraFlags use lockX instead, and bits 0x2000000 or
		// 0x8000000 use lockY.
		cameraX = (flags & 0x3000000) != 0 ? Actor.lockX : Math.max(0, Math.min((player.posX >> 8) - 120, map[0].length() * 16 - 240));
		cameraY = (flags & 0xa000000) != 0 ? Actor.lockY : Math.max(0, Math.min((player.posY >> 8) - 160, map.length * 16 - 320));
		// KeyInput.tick runs after every actor, so wasPressed stays true for the whole tick in
		// which the key went down.
		KeyInput.tick();
		fade += fadeStep;
		// The cover grows until it reaches 320 rows, then reverses and stops at 0. startFade(2)
		// steps by 32, so the cover is full after 10 ticks and clear again 10 ticks later.
		if (fade >= 320) {
			fadeStep = -fadeStep;
		}
		if (fade <= 0) {
			fade = fadeStep = 0;
		}
	}

	protected void paint(Graphics g) {
		render(g);
	}

	public static void render(Graphics g) {
		g.setColor(0x000030);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x807060);
		// The inclusive bounds draw one extra row and column. Rows past the map and the missing
		// ends of short rows stay blank.
		for (int ty = cameraY >> 4; ty <= (cameraY + 320) >> 4; ty++) {
			for (int tx = cameraX >> 4; tx <= (cameraX + 240) >> 4; tx++) {
				if (ty < map.length && tx < map[ty].length() && map[ty].charAt(tx) == '#') {
					g.fillRect(tx * 16 - cameraX, ty * 16 - cameraY, 16, 16);
				}
			}
		}
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			if (actor != null && actor.active && !actor.hasFlag(0x80000002)) {
				g.setColor(0xffffff);
				actor.render(g);
			}
		}
		// The player is drawn after the actors, and the fade cover goes over everything.
		g.setColor(0xffff00);
		player.render(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, fade);
	}

	// the player's variables into RecordStore "progress", one record replaced at each save
	public static void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Each variable is written as a 4-byte big-endian int, which makes 64 bytes for 16
			// variables.
			for (int i = 0; i < player.variables.length; i++) {
				out.writeInt(player.variables[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			// The first save adds record 1, because RMS record ids start at 1, and each later save
			// overwrites it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startFade(int speed) {
		// The speed is counted in steps of 16 rows per tick.
		fadeStep = speed * 16;
	}

	public static void setControlEnabled(boolean on) {
		controlEnabled = on;
	}

	private int keyBit(int keyCode) {
		// The 0 key is checked first and gets its own bit. Unmapped keys give 0, which press and
		// release leave without effect.
		if (keyCode == KEY_NUM0) {
			return 16384;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case LEFT:
			return 2;
		case RIGHT:
			return 4;
		case DOWN:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		KeyInput.press(keyBit(keyCode));
	}

	protected void keyReleased(int keyCode) {
		KeyInput.release(keyBit(keyCode));
	}
}
