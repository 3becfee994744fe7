/*
 * Plays levels-mode rounds through Phone. Each test starts on the main menu, picks mode 0 and a
 * level, then steers the chain, the pause screens or the end-of-round dialogs with keys and 50 ms
 * frames, and checks screens, statics and private fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A round of levels mode: the chain, shots, pause, winning and losing.
 */
public class PlayTest {
	@Test
	public void shotsJoinTheRollingChainAndTheTracksSlide() throws Exception {
		Game game = Phone.mainMenu();
		GameData data = Phone.play(game, 0, 0);
		assertEquals(26, game.current);
		Enemy chain = ((Enemy[]) Phone.field(data, "enemies"))[0];
		// Five seconds of frames bring the chain to ready before the tracks are moved.
		Phone.frames(game, 100, 50);
		assertTrue(chain.isReady());
		int x = data.map.getPath(0).xs[0];
		game.keyPressed(Phone.LEFT);
		Phone.frames(game, 10, 50);
		game.keyReleased(Phone.LEFT);
		game.frame(50);
		// Holding LEFT for ten frames plus the release frame slides the first path point by 60 *
		// 4096, within one 4096 step.
		assertEquals(x - 60 * 4096, data.map.getPath(0).xs[0], 4096);
		int balls = chain.getPriority();

		for (int i = 0; i < 5; i++) {
			Phone.key(game, Phone.FIRE);
			Phone.frames(game, 20, 50);
		}

		// A shot may miss, so the check passes if either getPriority changed or the score rose.
		assertTrue(chain.getPriority() != balls || GameData.getScore() > 0);
	}

	@Test
	public void pauseOffersOptionsResumesAndMainMenuReleasesTheLevel() throws Exception {
		Game game = Phone.mainMenu();
		GameData data = Phone.play(game, 0, 0);
		Phone.key(game, Phone.SOFT_LEFT);
		Phone.frames(game, 2, 50);
		assertEquals(7, game.current);
		Platform.setSoundLevel(4);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		assertEquals(10, game.current);
		Phone.key(game, Phone.LEFT);
		assertEquals(3, Platform.getSoundLevel());
		Phone.key(game, Phone.SOFT_RIGHT);
		assertEquals(7, game.current);
		Phone.key(game, Phone.FIRE);
		assertEquals(26, game.current);
		Phone.frames(game, 5, 50);
		Phone.key(game, Phone.SOFT_LEFT);
		Phone.frames(game, 2, 50);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		assertEquals(0, game.current);
		assertNull(data.map);
	}

	@Test
	public void ballsInTheHoleLoseAndRetryAsksYesOrNo() throws Exception {
		Game game = Phone.mainMenu();
		GameData data = Phone.play(game, 0, 0);
		loseByCountdown(game, data);
		// Dialog 2 ends the lost round, and dialog 5, the retry question, stays open until
		// SOFT_LEFT answers yes (restarting at score 0) or SOFT_RIGHT answers no (going to screen
		// 9).
		assertEquals(2, Phone.next(game));
		Phone.frames(game, 12, 50);
		assertEquals(5, Phone.dialog(game));
		Phone.key(game, Phone.SOFT_LEFT);
		Phone.frames(game, 12, 50);
		assertEquals(1, Phone.dialog(game));
		assertEquals(0, GameData.getScore());
		Phone.pass(game);
		loseByCountdown(game, data);
		Phone.next(game);
		Phone.frames(game, 12, 50);
		Phone.key(game, Phone.SOFT_RIGHT);
		Phone.frames(game, 3, 50);
		assertEquals(9, game.current);
		assertEquals(0, Menu.levelStates[1]);
	}

	@Test
	public void winningShowsResultsNewBestAndOpensTheNextLevel() throws Exception {
		Game game = Phone.codes();
		Phone.play(game, 0, 1);
		Phone.key(game, '*');
		assertEquals("3 6 8 9", Phone.dialogs(game));
		assertEquals(9, game.current);
		assertEquals(1, Menu.levelStates[2]);
		// The played level 1 records its best of 100, and level 2 is opened.
		assertEquals(100, Menu.levelScores[1]);
		assertTrue(GameData.hasAchievement(3));
	}

	private static void loseByCountdown(Game game, GameData data) {
		// Up to 4000 frames, 200 s, wait for the chain to reach the hole and open a dialog; a loss
		// must leave level 1 locked.
		for (int i = 0; i < 4000 && data.menu == null; i++) {
			game.frame(50);
		}

		assertFalse(Menu.levelStates[1] == 1);
	}
}
