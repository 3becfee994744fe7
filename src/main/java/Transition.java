import javax.microedition.lcdui.Display;

/**
 * Ends the program: the loop stops and the MIDlet is destroyed.
 */
public final class Transition {
	public Transition(Game game, Display display) {
		game.stop();
		game.midlet.notifyDestroyed();
	}
}
