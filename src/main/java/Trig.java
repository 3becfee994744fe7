/**
 * Sine and cosine of an angle given as a 0..65535 turn, scaled to 32768.
 */
public final class Trig {
	public static int sin(int angle) {
		return (int) (Math.sin(angle * Math.PI / 32768) * 32768);
	}

	public static int cos(int angle) {
		return (int) (Math.cos(angle * Math.PI / 32768) * 32768);
	}
}
