import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the text styles, the screens and the canvas, and runs the frame loop while
 * the program is active.
 */
public final class DCBubble extends MIDlet {
	private Game game;

	protected final void startApp() {
		if (game == null) {
			Platform.display = Display.getDisplay(this);
			TextStyle small = style(Font.SIZE_SMALL, 0xFFFFFF, 0);
			TextStyle medium = style(Font.SIZE_MEDIUM, 0xFFFFFF, 0);
			Menu.font = style(Font.SIZE_MEDIUM, 0, -1);
			game = new Game(this, new GameScreen(this, small, medium, Menu.font));
			Platform.display.setCurrent(game);
		}

		game.resume();
	}

	private static TextStyle style(int size, int color, int outline) {
		try {
			return new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size), color, outline);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected final void pauseApp() {
		game.stop();
	}

	protected final void destroyApp(boolean unconditional) {
		game.stop();
	}
}
