/**
 * Stand-in for the carrier's purchase and more-games portal, which cannot be had here. It
 * answers unpaid: state 4 (restricted: nothing is saved, About item 0 has no text), no title
 * (no portal item), nothing enabled, nothing shown. Only a test may set the state to paid.
 */
public final class MenuPanel {
	static int state = 4;

	public boolean visible;
	public boolean locked;
	public Menu view;

	public final int getState() {
		return state;
	}

	public final String getTitle() {
		return null;
	}

	public final boolean isEnabled(int command) {
		return false;
	}

	public final void open() {
	}

	public final int press(int delta) {
		return 0;
	}
}
