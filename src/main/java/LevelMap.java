import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level's layout, read from a text resource: line 1 is "background centerX centerY spawnX
 * spawnY countdown colors length", then one track a line as a polyline "x y x y ...". Every track is
 * kept as one point a pixel in 12-bit fixed point, and sliding moves those points sideways.
 */
public final class LevelMap {
	/**
	 * Each level's chain length, header field 8.
	 */
	public static int[] levelValues = new int[10];

	private Path[] paths = new Path[0];
	private int background;
	private int centerX;
	private int centerY;
	private int spawnX;
	private int spawnY;
	private int colors;
	private int offset;
	private int minOffset;
	private int maxOffset;

	public LevelMap(Resources resources, int level) {
	}

	public final void load(int id) {
		String[] lines = readLines(id);
		Vector found = new Vector();
		int[] header = null;

		for (int i = 0; i < lines.length; i++) {
			int[] values = parse(lines[i]);

			if (values.length == 0) {
				continue;
			} else if (header == null) {
				header = values;
			} else if (values.length >= 4) {
				found.addElement(expand(values));
			}
		}

		background = header[0];
		centerX = header[1];
		centerY = header[2];
		spawnX = header[3];
		spawnY = header[4];
		colors = header[6];
		paths = new Path[found.size()];
		found.copyInto(paths);
		offset = 0;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;

		for (int i = 0; i < paths.length; i++) {
			int[] xs = paths[i].xs;

			for (int k = 0; k < xs.length; k++) {
				minX = xs[k] < minX ? xs[k] : minX;
				maxX = xs[k] > maxX ? xs[k] : maxX;
			}
		}

		// The launcher must stay between the tracks' smallest and largest x.
		minOffset = (centerX << 12) - maxX;
		maxOffset = (centerX << 12) - minX;

		if (Resources.game != null) {
			Resources.game.setCountdown(header[5]);
		}
	}

	/**
	 * One point a pixel along every segment, then the polyline's last point.
	 */
	private static Path expand(int[] v) {
		int total = 1;
		int i;

		for (i = 2; i + 1 < v.length; i += 2) {
			total += length(v[i] - v[i - 2], v[i + 1] - v[i - 1]);
		}

		Path path = new Path();
		path.xs = new int[total];
		path.ys = new int[total];
		int k = 0;

		for (i = 2; i + 1 < v.length; i += 2) {
			int dx = v[i] - v[i - 2];
			int dy = v[i + 1] - v[i - 1];
			int n = length(dx, dy);

			for (int j = 0; j < n; j++) {
				path.xs[k] = (v[i - 2] << 12) + (int) (((long) dx << 12) * j / n);
				path.ys[k] = (v[i - 1] << 12) + (int) (((long) dy << 12) * j / n);
				k++;
			}
		}

		path.xs[k] = v[i - 2] << 12;
		path.ys[k] = v[i - 1] << 12;
		return path;
	}

	/**
	 * The segment's length in whole pixels, rounded.
	 */
	private static int length(int dx, int dy) {
		int square = dx * dx + dy * dy;
		int n = 0;

		while ((n + 1) * (n + 1) <= square) {
			n++;
		}

		return square - n * n > n ? n + 1 : n;
	}

	/**
	 * The lines of text resource /id, or none when it is missing.
	 */
	static String[] readLines(int id) {
		InputStream in = Platform.findResource(id);
		return in == null ? new String[0] : Platform.split(new String(Platform.readAll(in)), '\n');
	}

	/**
	 * The whole numbers of a line, split at blanks.
	 */
	static int[] parse(String line) {
		int[] values = new int[line.length() / 2 + 1];
		int count = 0;
		int i = 0;

		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) <= ' ') {
				i++;
			}

			int start = i;

			while (i < line.length() && line.charAt(i) > ' ') {
				i++;
			}

			if (i > start) {
				values[count++] = Integer.parseInt(line.substring(start, i));
			}
		}

		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	public final int getPathCount() {
		return paths.length;
	}

	public final Path getPath(int i) {
		return paths[i];
	}

	public final int getCenterX() {
		return centerX;
	}

	public final int getCenterY() {
		return centerY;
	}

	public final int getSpawnX() {
		return spawnX;
	}

	public final int getSpawnY() {
		return spawnY;
	}

	public final int getBackground() {
		return background;
	}

	public final int getColors() {
		return colors;
	}

	/**
	 * Left key: the tracks slide left at 120 px/s.
	 */
	public final void scrollDown(int dt) {
		slide(-(120 * dt << 12) / 1000);
	}

	/**
	 * Right key: the tracks slide right at 120 px/s.
	 */
	public final void scrollUp(int dt) {
		slide((120 * dt << 12) / 1000);
	}

	/**
	 * Back to the loaded position.
	 */
	public final void reset() {
		slide(-offset);
	}

	private void slide(int d) {
		int next = offset + d;
		next = next < minOffset ? minOffset : next > maxOffset ? maxOffset : next;
		d = next - offset;
		offset = next;

		for (int i = 0; d != 0 && i < paths.length; i++) {
			int[] xs = paths[i].xs;

			for (int k = 0; k < xs.length; k++) {
				xs[k] += d;
			}
		}
	}

	public final void clearPaths() {
		for (int i = 0; i < paths.length; i++) {
			paths[i].enabled = false;
		}
	}

	/**
	 * Every enabled track as a line through every eighth point, and a hole at its end.
	 */
	public final void updateFrame() {
		Graphics g = Platform.getPainter().graphics;

		for (int i = 0; i < paths.length; i++) {
			Path path = paths[i];

			if (!path.enabled) {
				continue;
			}

			int[] xs = path.xs;
			int[] ys = path.ys;
			int last = xs.length - 1;
			g.setColor(background >> 1 & 0x7F7F7F);

			for (int k = 0; k < last; k += 8) {
				int next = k + 8 < last ? k + 8 : last;
				int x0 = xs[k] >> 12;
				int y0 = ys[k] >> 12;
				int x1 = xs[next] >> 12;
				int y1 = ys[next] >> 12;
				g.drawLine(x0, y0, x1, y1);
				g.drawLine(x0 + 1, y0, x1 + 1, y1);
				g.drawLine(x0, y0 + 1, x1, y1 + 1);
			}

			int x = xs[last] >> 12;
			int y = ys[last] >> 12;
			g.setColor(0x303030);
			g.fillArc(x - 12, y - 12, 24, 24, 0, 360);
			g.setColor(0);
			g.fillArc(x - 8, y - 8, 16, 16, 0, 360);
		}
	}

	public final void dispose() {
		paths = new Path[0];
	}
}
