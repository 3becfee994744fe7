/**
 * One track: a point a pixel, in 12-bit fixed point.
 */
public final class Path {
	public int[] xs;
	public int[] ys;
	public boolean enabled = true;
}
