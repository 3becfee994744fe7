/**
 * What one round shares: the game, for the map and the chains, and the chains cleared so far.
 */
public final class Resources {
	static GameData game;
	public static int cleared;

	public Resources(GameData game) {
		Resources.game = game;
	}

	/**
	 * Reads each level file's chain length (header field 8) into LevelMap.levelValues.
	 */
	static void preload() {
		for (int i = 0; i < LevelMap.levelValues.length; i++) {
			String[] lines = LevelMap.readLines(0x10001 + i);

			for (int j = 0; j < lines.length; j++) {
				int[] header = LevelMap.parse(lines[j]);

				if (header.length > 0) {
					LevelMap.levelValues[i] = header.length > 7 ? header[7] : 0;
					break;
				}
			}
		}
	}

	static void reset() {
		cleared = 0;
	}
}
