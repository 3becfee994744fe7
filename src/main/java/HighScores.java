import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The local table of the five best endless scores, kept in the record "highscores".
 */
public final class HighScores {
	/**
	 * Five ranked rows and one spare that the insert shifts into.
	 */
	public static int[][][] table = new int[1][6][1];

	/**
	 * Tables, columns, two unused, and the rank of the last insert.
	 */
	public static int[] sizes = {1, 1, 0, 0, -1};

	public Menu view;

	public static void save() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);

		try {
			for (int i = 0; i < 5; i++) {
				output.writeInt(table[0][i][0]);
			}

			output.close();
		} catch (IOException e) {
		}

		Platform.writeRecord("highscores", stream.toByteArray());
	}

	/**
	 * Loads the record and builds the view listing the five rows.
	 */
	public final void open() {
		byte[] record = Platform.readRecord("highscores");
		DataInputStream input = record == null ? null : new DataInputStream(new ByteArrayInputStream(record));

		view = new Menu();
		view.init(0, 6, 4);
		view.setStyle(5);
		view.addLabel(Platform.getString(11), null, 0);
		view.addSeparator(8);

		for (int i = 0; i < 5; i++) {
			try {
				table[0][i] = new int[] {input == null ? 0 : input.readInt()};
			} catch (IOException e) {
				table[0][i] = new int[1];
			}

			view.addLabel((i + 1) + ".  " + table[0][i][0], null, i + 1);
		}

		view.addItem(5, 1);
		view.setBounds(0, 0, 240, 320 - Platform.getBarHeight());
		view.show();
	}

	/**
	 * Non-zero once the view is closed by fire or Back.
	 */
	public final int press(int delta) {
		return view != null && view.update(delta) != null ? 1 : 0;
	}

	/**
	 * Only 2, the local table, is offered; 1 (online submission) is not.
	 */
	public final boolean isEnabled(int feature) {
		return feature == 2;
	}
}
