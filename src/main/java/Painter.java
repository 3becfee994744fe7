import javax.microedition.lcdui.Graphics;

/**
 * Draws plain shapes on the graphics of the frame being painted.
 */
public final class Painter {
	public Graphics graphics;

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	/**
	 * A whole disc inside the given box.
	 */
	public final void fillArc(int x, int y, int w, int h) {
		graphics.fillArc(x, y, w, h, 0, 360);
	}
}
