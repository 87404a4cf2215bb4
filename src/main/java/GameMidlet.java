/*
 * Builds one GameWorld on the first start and shows it; each later start reuses that same world.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private GameWorld world;

	protected void startApp() {
		if (world == null) {
			world = new GameWorld();
		}
		Display.getDisplay(this).setCurrent(world);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
