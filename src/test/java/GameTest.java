/*
 * Starts the game through Phone, feeds it frames and keys, and checks the screen number, the menu
 * and pixel colours after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The engine: loading, the splash, the main menu, its screens and Exit.
 */
public class GameTest {
	@Test
	public void startsThroughLoadingAndSplashToTheMainMenu() throws Exception {
		Game game = Phone.start();
		assertEquals(19, game.current);
		assertNull(game.menu);
		assertEquals(0x0DAEE3, Phone.paint(game, 10, 10));
		Phone.frames(game, 60, 20);
		assertEquals(0, game.current);
		assertEquals(0xFFFFFF, Phone.paint(game, 10, 10));
		assertEquals(4, game.menu.getStyle());
		// On the main menu the left soft key shows command 1 and the right command 5.
		assertEquals(0, Platform.keyState(1));
		assertEquals(1, Platform.keyState(5));
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.DOWN);
		assertEquals(2, game.menu.getCursor());
		Phone.key(game, Phone.UP);
		assertEquals(1, game.menu.getCursor());
		assertEquals(0xDDDDDD, Phone.paint(game, 120, 319));
	}

	@Test
	public void helpAndAboutOpenAndBackReturns() throws Exception {
		Game game = Phone.mainMenu();
		int[] screens = {1, 3};

		for (int i = 0; i < screens.length; i++) {
			// From the top, four DOWNs reach the item that opens screen 1 and five the one that
			// opens screen 3.
			for (int k = 0; k < 4 + i; k++) {
				Phone.key(game, Phone.DOWN);
			}

			Phone.key(game, Phone.FIRE);
			assertEquals(screens[i], game.current);
			Phone.key(game, Phone.SOFT_RIGHT);
			assertEquals(0, game.current);
		}
	}

	@Test
	public void roundOverScreenIgnoresBack() throws Exception {
		Game game = Phone.mainMenu();
		game.enter(9);
		// Back does nothing on screen 9; its second item leads to the main menu.
		Phone.key(game, Phone.SOFT_RIGHT);
		assertEquals(9, game.current);
		Phone.key(game, Phone.DOWN);
		Phone.key(game, Phone.FIRE);
		assertEquals(0, game.current);
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		Game game = Phone.mainMenu();
		// Exit stops the loop and destroys the MIDlet, so a MIDlet and a running loop are set
		// first.
		Phone.set(game, "midlet", new DCBubble());
		Phone.set(game, "running", Boolean.TRUE);
		// UP from the first item lands on Exit.
		Phone.key(game, Phone.UP);
		Phone.key(game, Phone.FIRE);
		assertEquals(34, game.current);
		assertFalse(((Boolean) Phone.field(game, "running")).booleanValue());
	}
}
