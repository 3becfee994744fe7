/*
 * Checks endless, timed and bonus rounds and the high-score table by driving a whole program
 * through Phone's keys and frames. The endless tests start from Phone.codes so that '*' wins a
 * round at once, and they read HighScores' static arrays straight after play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Endless and timed rounds, the bonus round and the high-score table.
 */
public class ModesTest {
	@Test
	public void endlessScoresGoIntoTheHighScoreTableInOrder() throws Exception {
		Game game = Phone.codes();
		Phone.play(game, 1, 0);
		Phone.key(game, '*');
		assertEquals("3 6 7 5", Phone.dialogs(game));
		Phone.key(game, Phone.SOFT_RIGHT);
		Phone.frames(game, 3, 50);
		Phone.play(game, 1, 1);
		Phone.key(game, '*');
		Phone.dialogs(game);
		assertEquals(1, HighScores.sizes[4]);
		Phone.key(game, Phone.SOFT_RIGHT);
		Phone.frames(game, 3, 50);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		// The top entry is zeroed before the table opens, yet it comes back as the level-1 round's
		// 480, above level 0's 400, so opening the table rebuilds its rows.
		HighScores.table[0][0][0] = 0;
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		assertEquals(20, game.current);
		assertEquals(480, HighScores.table[0][0][0]);
		assertEquals(400, HighScores.table[0][1][0]);
		Phone.key(game, Phone.FIRE);
		assertEquals(0, game.current);
	}

	@Test
	public void aScoreTiedWithARowGoesBelowItAndAMissIsNotRanked() throws Exception {
		Game game = Phone.codes();
		// A level-1 win scores 480, which ties row 1 and goes in below it: the rows become 500,
		// 480, 480, 300, 200, and 100 is pushed out.
		int[] rows = {500, 480, 300, 200, 100};

		for (int i = 0; i < 5; i++) {
			HighScores.table[0][i] = new int[] {rows[i]};
		}

		Phone.play(game, 1, 1);
		Phone.key(game, '*');
		Phone.dialogs(game);
		assertEquals(3, HighScores.sizes[4]);
		assertEquals(480, HighScores.table[0][1][0]);
		assertEquals(480, HighScores.table[0][2][0]);
		assertEquals(200, HighScores.table[0][4][0]);
		// With 1000 in the last row the retried 480 no longer ranks, so no dialog 7 appears and
		// sizes[4] reads -1.
		HighScores.table[0][4] = new int[] {1000};
		Phone.key(game, Phone.SOFT_LEFT);
		Phone.pass(game);
		Phone.key(game, '*');
		assertEquals("3 6 5", Phone.dialogs(game));
		assertEquals(-1, HighScores.sizes[4]);
	}

	@Test
	public void timedRoundIsWonWhenTheTimeRunsOut() throws Exception {
		Game game = Phone.mainMenu();
		GameData data = Phone.play(game, 2, 0);
		Enemy[] chains = (Enemy[]) Phone.field(data, "enemies");

		for (int i = 0; i < chains.length; i++) {
			chains[i].reset();
		}

		// 3590 frames of 50 ms make 179.5 s with no dialog; 20 more make 180.5 s, and by then
		// dialog 3 is up.
		Phone.frames(game, 3590, 50);
		assertEquals(-1, Phone.dialog(game));
		Phone.frames(game, 20, 50);
		assertEquals(3, Phone.dialog(game));
	}

	@Test
	public void bonusRoundLiesStillAndEndsASecondAfterTheLastOfTwentyShots() throws Exception {
		Game game = Phone.mainMenu();
		Menu.setFlagsAll(1);
		GameData data = Phone.play(game, 0, 5);
		assertTrue(data.isSpecialRound);
		assertTrue(GameData.hasFlag(65536));
		assertFalse(data.map.getPath(0).enabled);
		Enemy chain = ((Enemy[]) Phone.field(data, "enemies"))[0];
		assertTrue(chain.isFrozen());

		// Twenty-one presses count only 20 shots; 30 further frames, 1.5 s, then close the round.
		for (int i = 0; i < 21; i++) {
			Phone.key(game, Phone.FIRE);
			Phone.frames(game, 9, 50);
		}

		assertEquals(20, ((Integer) Phone.field(data, "bonusShots")).intValue());
		Phone.frames(game, 30, 50);
		assertEquals(3, Phone.dialog(game));
	}
}
