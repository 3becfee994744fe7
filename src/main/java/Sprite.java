import javax.microedition.lcdui.Graphics;

/**
 * The art is missing, so every sprite is a blank placeholder: a fixed size, one frame per
 * animation, and a fixed play time after which isPlaying() is true.
 */
public final class Sprite {
	public static final int SIZE = 16;
	public static final int PLAY_TIME = 1000;

	int x;
	int y;
	private int animation;
	private int frame;
	private int time;

	/**
	 * The art of every id is missing.
	 */
	public Sprite(int id) {
	}

	public final void update(int delta) {
		time += delta;
	}

	/**
	 * True once the play time has run out.
	 */
	public final boolean isPlaying() {
		return time >= PLAY_TIME;
	}

	/**
	 * Blank placeholder art: nothing to draw.
	 */
	public final void paint(Graphics g, int x, int y) {
	}

	public final void setAnimation(int animation) {
		this.animation = animation;
		frame = 0;
		time = 0;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getHeight() {
		return SIZE;
	}

	public final int getBaseY() {
		return y;
	}

	public final void release() {
		time = 0;
	}
}
