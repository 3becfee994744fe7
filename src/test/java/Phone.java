import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: boots MicroEmulator's device, fonts and in-memory record store without a window,
 * starts the game's engine as DCBubble does and drives its frames and keys.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean booted;

	static void boot() throws Exception {
		if (booted) {
			return;
		}

		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent component = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		ArrayList params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		booted = true;
	}

	/**
	 * A new program as DCBubble starts it on a phone with no records, loaded and on its splash.
	 */
	static Game start() throws Exception {
		boot();
		String[] records = {"gamedata", "settings", "highscores"};

		for (int i = 0; i < records.length; i++) {
			Platform.writeRecord(records[i], null);
		}

		// what a new process starts with
		java.util.Arrays.fill(Menu.levelScores, (byte) 0);
		GameData.setFlags(0);

		return restart();
	}

	/**
	 * The program started again, keeping the records.
	 */
	static Game restart() throws Exception {
		boot();
		TextStyle small = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0);
		Menu.font = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
		Game game = new Game(null, new GameScreen(null, small, small, Menu.font));
		frames(game, 40, 20);
		return game;
	}

	/**
	 * A new program on its main menu.
	 */
	static Game mainMenu() throws Exception {
		Game game = start();
		key(game, FIRE);
		return game;
	}

	/**
	 * A new program on its main menu with the secret codes on ('#' loses, '*' wins); the
	 * code's '2' moves the cursor up, so once its dialog has closed it is put back on Play.
	 */
	static Game codes() throws Exception {
		Game game = mainMenu();
		keys(game, "112");
		frames(game, 50, 50);
		key(game, DOWN);
		return game;
	}

	/**
	 * From the main menu or the round-over screen: the mode, the level and Start, then every
	 * dialog before play is passed.
	 */
	static GameData play(Game game, int mode, int level) {
		if (game.current == 0) {
			key(game, FIRE);

			for (int i = 0; i < mode; i++) {
				key(game, DOWN);
			}
		}

		key(game, FIRE);

		for (int i = 0; i < 10 + level; i++) {
			key(game, i < 10 ? LEFT : RIGHT);
		}

		key(game, DOWN);
		key(game, FIRE);
		frames(game, 20, 20);
		return pass(game);
	}

	/**
	 * Passes every dialog before play.
	 */
	static GameData pass(Game game) {
		GameData data = data(game);

		for (int i = 0; i < 40 && (data.menu != null || ((Integer) field(data, "pendingCommand")).intValue() != -1); i++) {
			if (data.menu != null) {
				next(game);
			} else {
				frames(game, 1, 50);
			}
		}

		return data;
	}

	/**
	 * Lets the open dialog grow, then presses fire on it; returns the dialog that was shown.
	 */
	static int next(Game game) {
		frames(game, 12, 50);
		int shown = dialog(game);
		key(game, FIRE);
		frames(game, 2, 50);
		return shown;
	}

	/**
	 * The dialogs shown until play leaves its screen or asks to retry (left open), in order.
	 */
	static String dialogs(Game game) {
		StringBuffer shown = new StringBuffer();

		for (int i = 0; i < 20 && game.current == 26; i++) {
			frames(game, 12, 50);
			int dialog = dialog(game);
			shown.append(' ').append(dialog);

			if (dialog == 5) {
				break;
			}

			key(game, FIRE);
			frames(game, 2, 50);
		}

		return shown.toString().trim();
	}

	/**
	 * The dialog GameData shows (its last command), or -1 in play.
	 */
	static int dialog(Game game) {
		GameData data = data(game);
		return data.menu == null ? -1 : ((Integer) field(data, "lastAction")).intValue();
	}

	static GameData data(Game game) {
		return (GameData) field(game.screen, "data");
	}

	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void frames(Game game, int count, int delta) {
		for (int i = 0; i < count; i++) {
			game.frame(delta);
		}
	}

	/**
	 * A press and a release, handed over on the next frame.
	 */
	static void key(Game game, int code) {
		game.keyPressed(code);
		game.keyReleased(code);
		game.frame(20);
	}

	static void keys(Game game, String typed) {
		for (int i = 0; i < typed.length(); i++) {
			key(game, typed.charAt(i));
		}
	}

	/**
	 * One frame painted; the colour at (x, y).
	 */
	static int paint(Game game, int x, int y) {
		Image image = Image.createImage(240, 320);
		game.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
