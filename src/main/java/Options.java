public final class Options {
	/**
	 * Sound allowed.
	 */
	public static boolean enabled = true;
}
