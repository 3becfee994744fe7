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
	 * A new program as DCBubble starts it, loaded and showing its first screen.
	 */
	static Game start() throws Exception {
		boot();
		TextStyle small = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0);
		Menu.font = new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
		Game game = new Game(null, new GameScreen(null, small, small, Menu.font));
		frames(game, 60, 20);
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
		game.frame(20);
	}

	static void keys(Game game, int[] codes) {
		for (int i = 0; i < codes.length; i++) {
			key(game, codes[i]);
		}
	}

	static Image paint(Game game) {
		Image image = Image.createImage(240, 320);
		game.paint(image.getGraphics());
		return image;
	}
}
