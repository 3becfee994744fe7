/*
 * Plays a round, takes its first enemy as the ball chain and zeroes the score, then each test lays
 * colours straight into the chain, fires a vertical shot past a ball through checkHit and checks
 * the resulting colours, score, cleared count and head.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The chain's rules: where a shot joins it, three alike, combos and the refill of vanished colours.
 */
public class ChainTest {
	private GameData data;
	private Enemy chain;

	@Before
	public void play() throws Exception {
		data = Phone.play(Phone.mainMenu(), 0, 0);
		chain = ((Enemy[]) Phone.field(data, "enemies"))[0];
		// The score is static and outlives a test, so it is cancelled to start each test at 0.
		GameData.addScore(-GameData.getScore());
	}

	@Test
	public void aShotJoinsAheadOrBehindTheBallItTouchesAndTwoAlikeStay() {
		// Five pixels to the head side of ball 1 the shot enters ahead of it, five to the tail
		// side behind it; neither leaves three alike.
		lay(new int[] {2, 0, 1});
		assertTrue(shoot(1, 1, 5));
		assertChain(new int[] {2, 1, 0, 1});
		assertTrue(shoot(1, 0, -5));
		assertChain(new int[] {2, 1, 0, 0, 1});
		assertEquals(0, GameData.getScore());
	}

	@Test
	public void threeAlikeVanishAndTheFrontClosesTheGap() {
		lay(new int[] {0, 1, 1, 2});
		int head = ((Integer) Phone.field(chain, "head")).intValue();
		shoot(1, 1, 5);
		assertChain(new int[] {0, 2});
		// The shot adds 16 px and the three vanished balls remove 48, so the head moves back 32
		// px, times 4096 for 12-bit fixed point.
		assertEquals(head + (16 - 48) * 4096, ((Integer) Phone.field(chain, "head")).intValue());
		assertEquals(30, GameData.getScore());
		assertEquals(3, data.ballsCleared);
	}

	@Test
	public void equalBallsMeetingVanishAsCombosAndVanishedColoursLeaveTheQueue() {
		lay(new int[] {2, 0, 1, 1, 0, 2, 1});
		int[] queue = (int[]) Phone.field(data, "slotTypes");

		for (int i = 0; i < queue.length; i++) {
			queue[i] = i % 3;
		}

		// The shot gives 2,0,1,1,1,0,2,1; the three 1s go, then the meeting 0,0, then 2,2: seven
		// balls in three steps, scored 30, 40 and 60.
		shoot(2, 1, 5);
		assertChain(new int[] {1});
		assertEquals(30 + 40 + 60, GameData.getScore());
		assertEquals(7, data.ballsCleared);
		assertEquals(3, ((Integer) Phone.field(data, "highestCombo")).intValue());
		// The first two queue slots keep their colours; each later one becomes 1, the only colour
		// left.
		assertEquals(0, queue[0]);
		assertEquals(1, queue[1]);

		for (int i = 2; i < queue.length; i++) {
			assertEquals(1, queue[i]);
		}
	}

	@Test
	public void aMissLeavesTheChain() {
		lay(new int[] {0, 1});
		int[] ball = position(0);
		assertTrue(!chain.checkHit(ball[0] - 40 << 12, ball[1] + 20 << 12, ball[0] - 40 << 12, ball[1] - 20 << 12, 0, false));
		assertChain(new int[] {0, 1});
	}

	private void lay(int[] colours) {
		int[] types = new int[64];
		System.arraycopy(colours, 0, types, 0, colours.length);
		Phone.set(chain, "types", types);
		Phone.set(chain, "count", new Integer(colours.length));
		Phone.set(chain, "head", new Integer(200 << 12));
	}

	/**
	 * A shot of the colour straight up past ball i, dx pixels along the track from its centre.
	 */
	private boolean shoot(int i, int colour, int dx) {
		int[] ball = position(i);
		return chain.checkHit(ball[0] + dx << 12, ball[1] + 20 << 12, ball[0] + dx << 12, ball[1] - 20 << 12, colour, false);
	}

	private int[] position(int i) {
		// The head is at pixel 200 of the track and ball i sits 16 points behind it, one point a
		// pixel.
		int k = (((Integer) Phone.field(chain, "head")).intValue() >> 12) - 16 * i;
		Path path = data.map.getPath(0);
		return new int[] {path.xs[k] >> 12, path.ys[k] >> 12};
	}

	private void assertChain(int[] colours) {
		assertEquals(colours.length, chain.getPriority());
		int[] types = (int[]) Phone.field(chain, "types");

		for (int i = 0; i < colours.length; i++) {
			assertEquals("ball " + i, colours[i], types[i]);
		}
	}
}
