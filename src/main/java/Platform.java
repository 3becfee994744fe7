import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * What the game asks of the phone: texts, records, resources, keys, soft keys and sound.
 */
public final class Platform {
	public static Display display;

	private static String[] strings;
	private static Painter painter = new Painter();
	private static int[] softKeys = new int[2];
	private static int soundLevel = 3;
	private static int track = -1;
	private static Player player;

	/**
	 * Text id from the strings resource (line N is text N), or null for an id outside it.
	 */
	public static String getString(int id) {
		if (strings == null) {
			try {
				String text = new String(readAll(findResource("/strings")), "UTF-8");
				strings = split(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text, '\n');
			} catch (IOException e) {
				strings = new String[0];
			}
		}

		return id < 0 || id >= strings.length ? null : strings[id];
	}

	/**
	 * Fills {0} to {8} with the arguments; a null argument formats as nothing.
	 */
	public static String format(String text, String[] args) {
		if (text == null) {
			return null;
		}

		StringBuffer out = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}' && text.charAt(i + 1) >= '0'
					&& text.charAt(i + 1) - '0' < args.length) {
				String arg = args[text.charAt(i + 1) - '0'];
				out.append(arg == null ? "" : arg);
				i += 2;
			} else {
				out.append(c);
			}
		}

		return out.toString();
	}

	/**
	 * The height of the soft-key bar.
	 */
	public static int getBarHeight() {
		return 20;
	}

	/**
	 * '2'/up 50, '4'/left 52, '5'/fire 53, '6'/right 54, '8'/down 56, other keys their code.
	 */
	public static int getKeyAction(int keyCode) {
		switch (keyCode) {
			case -1:
				return 50;
			case -2:
				return 56;
			case -3:
				return 52;
			case -4:
				return 54;
			case -5:
				return 53;
			default:
				return keyCode;
		}
	}

	public static void setSoftKey(int command, int side) {
		softKeys[side] = command;
	}

	public static void beginFrame() {
		softKeys[0] = 0;
		softKeys[1] = 0;
	}

	/**
	 * The side (0 left, 1 right) showing the command, or -1.
	 */
	public static int keyState(int command) {
		return softKeys[0] == command ? 0 : softKeys[1] == command ? 1 : -1;
	}

	static int getSoftKey(int side) {
		return softKeys[side];
	}

	public static void flushInput() {
		if (Game.instance != null) {
			Game.instance.flushKeys();
		}
	}

	public static Painter getPainter() {
		return painter;
	}

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps the bytes as the record's only entry; null deletes the record.
	 */
	public static void writeRecord(String name, byte[] data) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}

			RecordStore store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The stream of resource /id, or null.
	 */
	public static InputStream findResource(int id) {
		return findResource("/" + id);
	}

	private static InputStream findResource(String name) {
		return Platform.class.getResourceAsStream(name);
	}

	static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			for (int c; (c = in.read()) != -1;) {
				out.write(c);
			}

			in.close();
		} catch (IOException e) {
		}

		return out.toByteArray();
	}

	static String[] split(String text, char separator) {
		int count = 1;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				count++;
			}
		}

		String[] parts = new String[count];
		int start = 0;

		for (int i = 0; i < count; i++) {
			int end = text.indexOf(separator, start);
			parts[i] = text.substring(start, end < 0 ? text.length() : end);
			start = end + 1;
		}

		return parts;
	}

	public static int getSoundLevel() {
		return soundLevel;
	}

	public static void setSoundLevel(int level) {
		soundLevel = level;

		if (player != null) {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 20);
		} else if (level > 0 && track != -1) {
			playSound(track, -1);
		}
	}

	/**
	 * Plays the sound resource of the id; -1 loops forever. Nothing is heard where the file is
	 * missing or the level is 0.
	 */
	public static void playSound(int id, int loops) {
		stopSound();
		track = id;
		InputStream in = findResource(id);

		if (in == null || soundLevel == 0) {
			return;
		}

		try {
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(loops);
			player.realize();
			setSoundLevel(soundLevel);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public static void stopSound() {
		track = -1;

		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static HighScores createHighScores() {
		return new HighScores();
	}

	public static MenuPanel createMenuPanel() {
		return new MenuPanel();
	}
}
