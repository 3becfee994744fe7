/**
 * A chain of coloured balls rolling along one track. Ball 0 is the head; ball i lies 16 path
 * points behind the head, and a ball whose point is below 0 has not rolled onto the track yet.
 */
public final class Enemy {
	private static final int[] COLORS = {0xE02020, 0x20B020, 0x2050F0, 0xF0D000, 0xB030D0, 0x20C8C8};
	private static final int BALL = 16;

	private int pathIndex;
	private int startSpeed;
	private int speed;
	private GameData game;
	private Path path;
	private int spawnIndex;

	private int[] types = new int[64];
	private int count;
	/**
	 * The head's path point in 12-bit fixed point.
	 */
	private int head;
	private boolean frozen;
	private boolean ready;

	public Enemy(int pathIndex, int speed, GameData game, int spawnX, int spawnY) {
		this.pathIndex = pathIndex;
		this.startSpeed = speed;
		this.game = game;
		path = game.map.getPath(pathIndex);
		int best = Integer.MAX_VALUE;

		// The head rolls in fast up to the point nearest the spawn point; -1 leaves a coordinate out.
		for (int k = 0; k < path.xs.length - 1; k++) {
			int dx = spawnX == -1 ? 0 : (path.xs[k] >> 12) - spawnX;
			int dy = spawnY == -1 ? 0 : (path.ys[k] >> 12) - spawnY;

			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				spawnIndex = k;
			}
		}

		restart();
	}

	/**
	 * Deals the chain anew: at the start of the track, rolling at the start speed. The bonus round
	 * lays the whole chain on the track, head near the end, ready at once.
	 */
	public final void restart() {
		count = 0;
		frozen = false;
		speed = startSpeed;
		ready = game.isSpecialRound;
		int n = GameData.gameMode == 0 || game.isSpecialRound ? LevelMap.levelValues[game.level] : 0;

		for (int i = 0; i < n; i++) {
			insert(count, randomType());
		}

		head = game.isSpecialRound ? path.xs.length - 1 - BALL << 12 : 0;
		fill();
	}

	/**
	 * A random colour for the tail, never a third alike in a row.
	 */
	private int randomType() {
		int colors = game.map.getColors() > 1 ? game.map.getColors() : 1;

		if (colors > 1 && count >= 2 && types[count - 1] == types[count - 2]) {
			return (types[count - 1] + 1 + MathUtil.random(colors - 1)) % colors;
		}

		return MathUtil.random(colors);
	}

	/**
	 * Modes 1 and 2 keep a ball before the start of the track, so the chain never runs out.
	 */
	private void fill() {
		if (GameData.gameMode != 0 && !game.isSpecialRound) {
			if (count == 0) {
				head = -BALL << 12;
			}

			while (count == 0 || (head >> 12) - BALL * (count - 1) >= 0) {
				insert(count, randomType());
			}
		}
	}

	/**
	 * Puts a ball at chain index i; the head stays where it is.
	 */
	private void insert(int i, int type) {
		if (count == types.length) {
			int[] grown = new int[count * 2];
			System.arraycopy(types, 0, grown, 0, count);
			types = grown;
		}

		System.arraycopy(types, i, types, i + 1, count - i);
		types[i] = type;
		count++;
	}

	/**
	 * Takes n balls from chain index i; the balls ahead of them move back to close the gap, unless
	 * none is left behind it.
	 */
	private void remove(int i, int n) {
		if (i + n < count) {
			head -= n * BALL << 12;
		}

		System.arraycopy(types, i + n, types, i, count - i - n);
		count -= n;
	}

	private int colorMask() {
		int mask = 0;

		for (int i = 0; i < count; i++) {
			mask |= 1 << types[i];
		}

		return mask;
	}

	/**
	 * A chain emptied in mode 0 is cleared; the last one wins the round.
	 */
	private void checkEmpty() {
		if (count == 0 && GameData.gameMode == 0) {
			Resources.cleared++;

			if (Resources.cleared == game.map.getPathCount()) {
				game.finishRound(true);
			}
		}

		fill();
	}

	public final void tick(int dt) {
		if (frozen || path == null || game.isSpecialRound || count == 0) {
			return;
		}

		head += ((ready ? speed : speed * 8) * dt << 12) / 1000;

		if (head >> 12 >= spawnIndex) {
			ready = true;
		}

		fill();
		int last = path.xs.length - 1;

		while (count > 0 && head >> 12 >= last) {
			int mask = colorMask();
			remove(0, 1);

			if ((mask & ~colorMask()) != 0) {
				game.refillQueue();
			}

			game.tickCountdown();

			if (frozen) {
				return;
			}

			checkEmpty();
		}
	}

	/**
	 * One shot step from (x0, y0) to (x1, y1), 12-bit screen points. The shot joins the chain at
	 * the first ball it passes within 16 px of, ahead of it or behind it by the nearer side along
	 * the track; then the runs of alike balls vanish.
	 */
	public final boolean checkHit(int x0, int y0, int x1, int y1, int type, boolean flag) {
		if (frozen || path == null || count == 0) {
			return false;
		}

		int ax = x0 >> 12;
		int ay = y0 >> 12;
		int dx = (x1 >> 12) - ax;
		int dy = (y1 >> 12) - ay;
		int dd = dx * dx + dy * dy;
		int last = path.xs.length - 1;
		int hit = -1;
		int hitT = 0;
		int hitD = 0;
		int hitX = 0;
		int hitY = 0;

		for (int i = 0; i < count; i++) {
			int k = (head >> 12) - BALL * i;

			if (k < 0) {
				break;
			} else if (k > last) {
				continue;
			}

			int px = path.xs[k] >> 12;
			int py = path.ys[k] >> 12;
			int t = dd == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy << 12) / dd;
			t = t < 0 ? 0 : t > 4096 ? 4096 : t;
			int cx = ax + (dx * t >> 12);
			int cy = ay + (dy * t >> 12);
			int d = (px - cx) * (px - cx) + (py - cy) * (py - cy);

			if (d <= 16 * 16 && (hit < 0 || t < hitT || t == hitT && d < hitD)) {
				hit = i;
				hitT = t;
				hitD = d;
				hitX = cx;
				hitY = cy;
			}
		}

		if (hit < 0) {
			return false;
		}

		int k = (head >> 12) - BALL * hit;
		int ahead = k + 8 < last ? k + 8 : last;
		int behind = k - 8 > 0 ? k - 8 : 0;
		int fx = (path.xs[ahead] >> 12) - hitX;
		int fy = (path.ys[ahead] >> 12) - hitY;
		int bx = (path.xs[behind] >> 12) - hitX;
		int by = (path.ys[behind] >> 12) - hitY;
		int at = fx * fx + fy * fy < bx * bx + by * by ? hit : hit + 1;
		int mask = colorMask();
		// The balls ahead of the new one move forward by one ball.
		insert(at, type);
		head += BALL << 12;
		int combo = 0;

		while (true) {
			int a = at;
			int b = at + 1;

			while (a > 0 && types[a - 1] == types[at]) {
				a--;
			}

			while (b < count && types[b] == types[at]) {
				b++;
			}

			// Three or more with the shot; after that, any two alike that meet where the gap closed.
			if (combo == 0 && b - a < 3) {
				break;
			}

			combo++;
			remove(a, b - a);
			GameData.addScore(10 * (b - a) * combo);
			game.ballsCleared += b - a;

			if (combo >= 2) {
				game.showComboMessage(pathIndex, combo);
			}

			if (a == 0 || a >= count || types[a - 1] != types[a]) {
				break;
			}

			at = a;
		}

		if ((mask & ~colorMask()) != 0) {
			game.refillQueue();
		}

		checkEmpty();
		return true;
	}

	/**
	 * Balls left.
	 */
	public final int getPriority() {
		return count;
	}

	/**
	 * The colour of a random ball, one on the track when there is any; 0 when the chain is empty.
	 */
	public final int getTypeId() {
		if (count == 0) {
			return 0;
		}

		int onTrack = head < 0 ? 0 : (head >> 12) / BALL + 1;
		return types[MathUtil.random(onTrack > 0 && onTrack < count ? onTrack : count)];
	}

	public final boolean acceptsType(int type) {
		for (int i = 0; i < count; i++) {
			if (types[i] == type) {
				return true;
			}
		}

		return false;
	}

	public final boolean isReady() {
		return ready;
	}

	public final int getSpeed() {
		return speed;
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * Back to the start speed.
	 */
	public final void refresh() {
		speed = startSpeed;
	}

	/**
	 * Stops the chain where it is.
	 */
	public final void reset() {
		frozen = true;
	}

	public final void release() {
		path = null;
		count = 0;
	}

	public final boolean isFrozen() {
		return frozen || game.isSpecialRound;
	}

	/**
	 * A ball within the last 32 points of the track.
	 */
	public final boolean isStuck() {
		return path != null && count > 0 && head >> 12 >= path.xs.length - 32;
	}

	public final void updateFrame() {
		for (int i = 0; path != null && i < count; i++) {
			int k = (head >> 12) - BALL * i;

			if (k < 0) {
				break;
			} else if (k < path.xs.length) {
				drawIcon(types[i], path.xs[k] >> 12, path.ys[k] >> 12);
			}
		}
	}

	/**
	 * The ball's radius in 12-bit fixed point.
	 */
	public static int getMargin(int type) {
		return 8 << 12;
	}

	/**
	 * A 16 px disc of the type's colour centred on (x, y).
	 */
	public static void drawIcon(int type, int x, int y) {
		Painter painter = Platform.getPainter();
		painter.setColor(COLORS[(type % COLORS.length + COLORS.length) % COLORS.length]);
		painter.fillArc(x - 8, y - 8, 16, 16);
		painter.setColor(0xFFFFFF);
		painter.fillArc(x - 4, y - 5, 4, 4);
	}
}
