import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameTest {
	@Test
	public void startsThroughSplashToMainMenu() throws Exception {
		Game game = Phone.start();
		assertEquals(19, game.current);
		Phone.frames(game, 60, 20);
		assertEquals(0, game.current);
		assertNotNull(game.menu);
		assertEquals(1, Platform.keyState(1) == 0 ? 1 : 0);
		Phone.paint(game);
	}
}
