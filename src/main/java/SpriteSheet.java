import javax.microedition.lcdui.Graphics;

// The art is missing: each frame is drawn as a blank placeholder, its outline with a mark on the
// front edge.
public final class SpriteSheet {
	// frame width, frame height, then the frame count of each action
	final byte[] info;

	public SpriteSheet(byte[][] data) {
		info = data[0];
	}

	public int frameCount(int action) {
		// Actions past the table count as one frame.
		return action + 2 < info.length ? info[action + 2] : 1;
	}

	public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
		int w = info[0];
		int h = info[1];
		// Anchored at the bottom centre (x, y), with a 3 px mark at mid-height on the front edge.
		g.drawRect(x - w / 2, y - h, w, h);
		int front = flip ? x - w / 2 : x + w / 2;
		g.drawLine(front, y - h / 2, front + (flip ? -3 : 3), y - h / 2);
	}
}
