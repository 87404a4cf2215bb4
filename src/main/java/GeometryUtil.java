import java.util.Random;

public final class GeometryUtil {
	static final Random random = new Random();

	// boxes {left, top, right, bottom} overlap; touching edges do not
	public static boolean intersects(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// uniform in [min, max)
	public static int random(int min, int max) {
		// max must exceed min, or nextInt throws.
		return min + random.nextInt(max - min);
	}

	public static int distance(int dx, int dy) {
		// Doubles keep the squares from overflowing int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	// angles in 256ths of a turn, y pointing down: 64 is straight down
	public static int projectX(int length, int angle) {
		// For example, angle 64 is pi/2, giving x 0 and y equal to length. Results truncate toward
		// zero.
		return (int) (length * Math.cos(angle * Math.PI / 128));
	}

	public static int projectY(int length, int angle) {
		return (int) (length * Math.sin(angle * Math.PI / 128));
	}
}
