/**
 * The frame clock. The statics serve the code of screens 21 and 22.
 */
public final class Clock {
	public static int elapsed;
	public static int phase;
	public static int initialPhase;
	public static Object target;

	private long last = -1;

	/**
	 * Milliseconds since the last call; 0 on the first call after reset.
	 */
	public final int tick() {
		long now = System.currentTimeMillis();
		int delta = last == -1 ? 0 : (int) (now - last);
		last = now;
		return delta;
	}

	public final void reset() {
		last = -1;
	}
}
