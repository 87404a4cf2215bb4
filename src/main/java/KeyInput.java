public final class KeyInput {
	// key bits: 1 UP, 2 LEFT, 4 RIGHT, 8 DOWN, 16 FIRE, 16384 the 0 key
	private static int down, downBefore, pressed;

	public static boolean isDown(int key) {
		return (down & key) != 0;
	}

	// went down since the last tick, even if already up
	public static boolean wasPressed(int key) {
		return (pressed & key) != 0;
	}

	// down now and at the last tick
	public static boolean isHeld(int key) {
		return (down & downBefore & key) != 0;
	}

	public static void reset() {
		down = downBefore = pressed = 0;
	}

	public static void press(int key) {
		down |= key;
		// pressed outlasts a release before the next tick, so a tap between ticks is still seen.
		pressed |= key;
	}

	public static void release(int key) {
		down &= ~key;
	}

	public static void tick() {
		// Runs at the end of GameWorld.update, after every read this tick.
		downBefore = down;
		pressed = 0;
	}
}
