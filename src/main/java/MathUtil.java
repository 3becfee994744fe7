import java.util.Random;

public final class MathUtil {
	private static Random random = new Random();

	/**
	 * One in 12-bit fixed point.
	 */
	public static int fixedOne() {
		return 4096;
	}

	/**
	 * A whole number from 0 up to n - 1.
	 */
	public static int random(int n) {
		return random.nextInt(n);
	}
}
