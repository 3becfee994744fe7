/*
 * Checks what the program keeps between starts: the sound level, the reset of progress, the saved
 * level record and its guard against short data, achievements and the secret codes. Saving goes
 * through Platform's records, which Phone.start empties and Phone.restart keeps. A test therefore
 * changes memory after saving and restarts to see what is read back. MenuPanel.state is static and
 * shared by every test, so the test that sets it restores it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options, reset, saved progress behind the purchase check, achievements and the secret codes.
 */
public class ProgressTest {
	@Test
	public void soundLevelIsSavedAndReadBackAtTheNextStart() throws Exception {
		Game game = Phone.mainMenu();
		// The level is set before Options opens so that its second value shows 3; LEFT then lowers
		// it and writes byte 1 of the settings record.
		Platform.setSoundLevel(3);
		openOptions(game);
		assertEquals(3, game.menu.getValue(1));
		Phone.key(game, Phone.LEFT);
		assertEquals(2, Platform.getSoundLevel());
		assertEquals(2, Platform.readRecord("settings")[1]);
		// Only the record can bring 2 back after this in-memory 5.
		Platform.setSoundLevel(5);
		Phone.restart();
		assertEquals(2, Platform.getSoundLevel());
	}

	@Test
	public void resetProgressEmptiesLevelsAchievementsAndScores() throws Exception {
		Game game = Phone.mainMenu();
		Menu.setFlagsAll(1);
		GameData.getAchievements()[5] = 1;
		HighScores.table[0][0] = new int[] {700};
		openOptions(game);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		// Screen 12 asks for confirmation; FIRE performs the reset and returns to Options, screen
		// 4, leaving only level 0 open.
		assertEquals(12, game.current);
		Phone.key(game, Phone.FIRE);
		assertEquals(4, game.current);
		assertEquals(1, Menu.levelStates[0]);
		assertEquals(0, Menu.levelStates[9]);
		assertFalse(GameData.hasAchievement(5));
		assertEquals(0, HighScores.table[0][0][0]);
		assertEquals(0, Platform.readRecord("highscores")[3]);
		assertNull(Platform.readRecord("gamedata"));
	}

	@Test
	public void progressIsSavedOnlyWhenThePortalIsPaidAndSurvivesARestart() throws Exception {
		Game game = Phone.mainMenu();
		loseARound(game);
		assertNull(Platform.readRecord("gamedata"));
		// With the portal state at 4 the loss saved nothing; state 0 lets the same loss write
		// gamedata.
		MenuPanel.state = 0;

		try {
			game = Phone.mainMenu();
			Menu.unlockLevel(3);
			Menu.levelScores[2] = 60;
			loseARound(game);
			byte[] saved = Platform.readRecord("gamedata");
			assertNotNull(saved);
			int flags = GameData.getFlags();
			// Clearing the flags, levels and score shows that the restart restores them from the
			// record.
			GameData.setFlags(0);
			Menu.setFlagsAll(0);
			Menu.levelScores[2] = 0;
			Phone.restart();
			assertEquals(1, Menu.levelStates[3]);
			assertEquals(60, Menu.levelScores[2]);
			assertEquals(flags, GameData.getFlags());
			assertTrue(GameData.hasFlag(1048576));
		} finally {
			MenuPanel.state = 4;
		}
	}

	@Test
	public void aShortRecordWipesTheProgress() throws Exception {
		Phone.start();
		Menu.setFlagsAll(1);
		// A three-byte record is too short, so the restart wipes progress and deletes it.
		Platform.writeRecord("gamedata", new byte[] {1, 0, 1});
		Phone.restart();
		assertEquals(0, Menu.levelStates[1]);
		assertNull(Platform.readRecord("gamedata"));
	}

	@Test
	public void fiveWinsInARowAreAnnouncedListedAndDescribed() throws Exception {
		Game game = Phone.codes();

		for (int i = 0; i < 5; i++) {
			Phone.play(game, 0, 0);
			Phone.key(game, '*');
			// The final dialog 9 follows only the first and fifth wins.
			assertEquals(i == 0 || i == 4, Phone.dialogs(game).endsWith(" 9"));
		}

		assertTrue(GameData.hasAchievement(5));
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		Phone.key(game, Phone.FIRE);
		// Screen 17 is the list; FIRE on an entry opens its overlay, and each SOFT_RIGHT backs out
		// one step.
		assertEquals(17, game.current);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		assertNotNull(game.screen.overlay);
		Phone.key(game, Phone.SOFT_RIGHT);
		assertNull(game.screen.overlay);
		assertEquals(17, game.current);
		Phone.key(game, Phone.SOFT_RIGHT);
		assertEquals(0, game.current);
	}

	@Test
	public void secretCodesOpenTheNextLevelThenBrowseTheTexts() throws Exception {
		Game game = Phone.mainMenu();
		// These keys open level 1 only and show a dialog, which 50 frames, 2.5 s, close on their
		// own.
		Phone.keys(game, "12112");
		assertEquals(1, Menu.levelStates[1]);
		assertEquals(0, Menu.levelStates[2]);
		assertNotNull(Phone.field(game.screen, "dialog"));
		Phone.frames(game, 50, 50);
		assertNull(Phone.field(game.screen, "dialog"));
		Phone.keys(game, "997");
		int shown = ((Integer) Phone.field(game.screen, "codeIndex")).intValue();
		// RIGHT, RIGHT, LEFT leave the text index one past where it started.
		Phone.key(game, Phone.RIGHT);
		Phone.key(game, Phone.RIGHT);
		Phone.key(game, Phone.LEFT);
		assertEquals(shown + 1, ((Integer) Phone.field(game.screen, "codeIndex")).intValue());
		Phone.frames(game, 50, 50);
		assertNotNull(Phone.field(game.screen, "dialog"));
		Phone.key(game, Phone.FIRE);
		assertNull(Phone.field(game.screen, "dialog"));
		assertEquals(0, game.current);
	}

	private static void openOptions(Game game) {
		// Options is the fourth main-menu item, three below Play.
		for (int i = 0; i < 3; i++) {
			Phone.key(game, Phone.DOWN);
		}

		Phone.key(game, Phone.FIRE);
		assertEquals(4, game.current);
	}

	private static void loseARound(Game game) {
		GameData data = Phone.play(game, 0, 0);

		for (int i = 0; i < 4000 && data.menu == null; i++) {
			game.frame(50);
		}

		assertEquals(2, Phone.next(game));
	}

}
