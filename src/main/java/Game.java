/*
 * Key events are queued by the canvas callbacks and handled in arrival order on the loop thread
 * inside frame(). frame() then lets the screen update, and the screen's result, or else the menu's
 * choice, decides the next screen. Screens change through enter() and show(), which build the menu
 * from the tables. Loading takes over the frames until its last step, then shows the screen that
 * was waiting. paint() draws the progress bar while loading, else the screen or its menu with the
 * soft-key bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen engine: a canvas with its own frame loop. It loads the screens' resources in stages,
 * builds each screen's menu from the table below through GameScreen's hooks, hands the queued keys
 * over on the loop thread and draws the soft-key bar.
 */
public final class Game extends Canvas implements Runnable {
	public static Game instance;
	public static Clock clock = new Clock();
	/**
	 * Set by key dispatch and by show(), and cleared by paint(). The loop repaints only when this
	 * flag or transitioning is set, on screen 26, or while loading.
	 */
	public static boolean redraw;
	public static boolean transitioning;

	private static final int OPTION = 0;
	private static final int LABEL = 1;
	private static final int SELECTOR = 2;

	/**
	 * screen, next (-2), back (-3 and Back), command run by Back, menu style (-1: no engine menu)
	 */
	private static final int[][] SCREENS = {
		{19, 0, -1, 0, -1}, {0, -1, 34, 0, 4}, {15, -1, 0, 0, 0}, {16, -1, 15, 0, 0},
		{26, -1, -1, 0, -1}, {7, -1, 26, 10, 0}, {10, -1, 7, 0, 0}, {4, -1, 0, 0, 0},
		{12, -1, 4, 0, 0}, {17, -1, 0, 0, 0}, {20, -1, 0, 0, -1}, {23, 0, -1, 0, -1},
		{1, -1, 0, 0, 0}, {3, -1, 0, 0, 0}, {9, -1, -1, 0, 0}, {34, -1, -1, 0, -1}
	};

	/**
	 * screen, kind, item id, text id, command, target, the isEnabled command it needs (0 none);
	 * selectors run their command when their value changes
	 */
	private static final int[][] ITEMS = {
		{0, OPTION, 0, -2, 0, 23, 0}, {0, OPTION, 2, 3, 0, 15, 0}, {0, OPTION, 3, 38, 0, 17, 0},
		{0, OPTION, 5, 11, 0, 20, 40}, {0, OPTION, 6, 4, 0, 4, 0}, {0, OPTION, 9, 6, 0, 1, 0},
		{0, OPTION, 10, 8, 0, 3, 0}, {0, OPTION, 12, 10, 0, 34, 0},
		{15, OPTION, 0, 12, 3, 16, 0}, {15, OPTION, 1, 13, 4, 16, 0}, {15, OPTION, 2, 14, 5, 16, 0},
		{16, SELECTOR, 0, 15, 0, -1, 0}, {16, OPTION, 1, 16, 6, 26, 0},
		{7, OPTION, 0, 17, 10, 26, 0}, {7, OPTION, 1, 4, 0, 10, 0}, {7, OPTION, 2, 19, 0, 0, 0},
		{10, SELECTOR, 2, 20, 16, -1, 0},
		{4, SELECTOR, 1, 20, 17, -1, 0}, {4, OPTION, 5, 21, 0, 12, 0},
		{12, LABEL, 0, 22, 0, -1, 0}, {12, OPTION, 1, 2, 13, 4, 0}, {12, OPTION, 2, 7, 0, 4, 0},
		{1, LABEL, 3, 24, 0, -1, 0}, {1, LABEL, 4, 25, 0, -1, 0}, {1, LABEL, 5, 26, 0, -1, 0},
		{3, LABEL, 0, 27, 0, -1, 0}, {3, LABEL, 1, 28, 0, -1, 0},
		{9, OPTION, 0, 23, 0, 16, 0}, {9, OPTION, 1, 19, 0, 0, 0}
	};

	private static final int[] START_STAGES = {0, 3, 4};
	private static final int PERIOD = 20;

	DCBubble midlet;
	GameScreen screen;
	private Thread thread;
	private volatile boolean running;
	private Vector keys = new Vector();

	int current = -1;
	Menu menu;
	/**
	 * Parallel to ITEMS: the last value seen for each selector row, which checkSelectors()
	 * compares with the menu's value to notice changes.
	 */
	private int[] selectorValues = new int[ITEMS.length];
	/**
	 * Stage 2 is kept loaded while moving among screens 26, 7 and 10, and unloaded on any other
	 * move.
	 */
	private boolean playLoaded;

	/**
	 * Non-null while loading; frame() then does only load steps.
	 */
	private int[] loadStages;
	private int loadStage;
	private int loadStep;
	private int loadNext;
	private int loadDone;
	private int loadTotal;

	public Game(DCBubble midlet, GameScreen screen) {
		this.midlet = midlet;
		this.screen = screen;
		instance = this;
		setFullScreenMode(true);
		// Stages 0, 3 and 4 load first, then screen 19 is shown.
		load(START_STAGES, 19);
	}

	/**
	 * Restarts the frame clock, and the loop if it stopped.
	 */
	public final synchronized void resume() {
		// The first tick after a resume gives 0 rather than the paused time.
		clock.reset();
		running = true;

		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void stop() {
		running = false;
	}

	public final void flushKeys() {
		keys.removeAllElements();
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			frame(clock.tick());

			if (current == 26 || redraw || transitioning || loadStages != null) {
				repaint();
				serviceRepaints();
			}

			int period = GameScreen.getDelay(current);
			// The screen's own delay, with 0 meaning 20 ms, less the time the frame took. With 20
			// ms and a 15 ms frame the loop sleeps 5 ms; with a 25 ms frame it sleeps 1 ms.
			long wait = (period != 0 ? period : PERIOD) - (System.currentTimeMillis() - start);

			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: a load step while loading, else the keys, the screen's update and its menu.
	 */
	final void frame(int delta) {
		if (loadStages != null) {
			loadStep();
			return;
		}

		while (!keys.isEmpty()) {
			int[] key = (int[]) keys.elementAt(0);
			keys.removeElementAt(0);
			dispatch(key[0], key[1]);
		}

		int result = screen.update(current, delta);

		// -2 goes to the row's next screen and -3 to its back screen; for example, screen 19
		// returning -2 enters screen 0.
		if (result == -2 || result == -3) {
			enter(row(current)[result == -2 ? 1 : 2]);
		} else if (result > 0) {
			// 0 means stay, so screen 0 is reached only through a row or an item target.
			enter(result);
		} else if (menu != null) {
			int[] chosen = menu.update(delta);

			if (chosen != null) {
				choose(chosen[0], chosen[1]);
			} else {
				checkSelectors();
			}
		}
	}

	final void dispatch(int key, int flags) {
		if (key == -6 || key == -7) {
			// The left and right soft keys become the command assigned to them. Releases and
			// unassigned keys are dropped, and flags 3 tells the menu that the key is a command.
			key = Platform.getSoftKey(key == -6 ? 0 : 1);

			if (key == 0 || flags != 0) {
				return;
			}

			flags = 3;
		}

		// Worked out before onKeyEvent, so a key that closes an overlay does not also reach the
		// menu.
		boolean overlay = screen.overlay != null || current == 0 && screen.dialog != null;
		screen.onKeyEvent(current, key, flags);

		if (menu != null && !overlay) {
			menu.onKey(key, flags);
		}

		redraw = true;
	}

	/**
	 * Runs a menu's choice: Back leaves a closable screen, anything else runs the item.
	 */
	private void choose(int itemId, int command) {
		int[] row = row(current);

		// Command 5 is Back. It leaves only a closable screen whose back target is not -1, after
		// running the row's command; Back on screen 7 runs command 10, then enters 26.
		if (command == 5) {
			if (GameScreen.isClosable(current) && row[2] != -1) {
				if (row[3] != 0) {
					screen.onCommand(row[3]);
				}

				enter(row[2]);
			}

			return;
		}

		for (int i = 0; i < ITEMS.length; i++) {
			int[] item = ITEMS[i];

			if (item[0] == current && item[1] == OPTION && item[2] == itemId) {
				if (current == 16) {
					// The screen 16 selector is 1-based, so the value 3 picks stage 2.
					Menu.setStage(menu.getValue(0) - 1);
				}

				if (item[4] != 0) {
					screen.onCommand(item[4]);
				}

				// Runs for every chosen option: after its command, before its target is entered.
				screen.startGame(current);

				if (item[5] != -1) {
					enter(item[5]);
				}

				return;
			}
		}
	}

	private void checkSelectors() {
		for (int i = 0; i < ITEMS.length; i++) {
			int[] item = ITEMS[i];

			if (item[0] == current && item[1] == SELECTOR && menu.getValue(item[2]) != selectorValues[i]) {
				selectorValues[i] = menu.getValue(item[2]);

				if (item[4] != 0) {
					screen.onCommand(item[4]);
				}
			}
		}
	}

	private static int[] row(int id) {
		for (int i = 0; i < SCREENS.length; i++) {
			if (SCREENS[i][0] == id) {
				return SCREENS[i];
			}
		}

		// Unknown ids use screen 19's row.
		return SCREENS[0];
	}

	/**
	 * Leaves the current screen for the next one, loading play when Start begins it.
	 */
	final void enter(int next) {
		if (current == 19) {
			screen.unload(4);
		}

		if (playLoaded && next != 26 && next != 7 && next != 10) {
			screen.unload(2);
			playLoaded = false;
		}

		// Start from screen 16 loads stage 2 first; load() shows 26 when it is done, so show() is
		// not called here.
		if (next == 26 && current == 16) {
			playLoaded = true;
			load(new int[] {2}, 26);
			return;
		}

		show(next);
	}

	private void show(int next) {
		int previous = current;
		current = next;
		menu = null;
		Platform.beginFrame();

		if (row(next)[4] != -1) {
			menu = build(next, row(next)[4]);
		}

		screen.setMenuStyle(previous, next, menu);
		screen.onConfirm(next, 1);
		// The first delta on the new screen is 0.
		clock.reset();
		redraw = true;
	}

	private Menu build(int id, int style) {
		Menu built = new Menu();
		screen.drawMenu(id, built, 0, 0, 4);
		built.setStyle(style);
		screen.styleMenu(id, built, 1);

		for (int i = 0; i < ITEMS.length; i++) {
			int[] item = ITEMS[i];

			// A row with a requirement is left out unless isEnabled approves it; option 5 on
			// screen 0 needs 40.
			if (item[0] != id || item[6] != 0 && !screen.isEnabled(item[6])) {
				continue;
			}

			String text = screen.getLabel(id, item[3], item[2]);

			if (item[1] == OPTION) {
				screen.addOption(id, built, item[2], 0, text, null, null, item[5]);
			} else if (item[1] == LABEL) {
				GameScreen.addLabel(built, text, null, item[2]);
			} else if (id == 16) {
				// Counts the open levels from the first; with levelStates {1, 1, 0, …} the
				// selector runs from 1 to 2 and starts at stage + 1.
				int open = 0;

				while (open < Menu.levelStates.length && Menu.levelStates[open] != 0) {
					open++;
				}

				screen.addSelector(id, built, item[2], text, null, null, 1, open > 0 ? open : 1, 1);
				built.setValue(item[2], Menu.getStage() + 1);
			} else {
				screen.addSelector(id, built, item[2], text, null, null, 0, 5, 1);
			}
		}

		// Command 1 on the left soft key, Back (5) on the right.
		GameScreen.addItem(built, 1, 0);
		GameScreen.addItem(built, 5, 1);
		screen.styleMenu(id, built, 2);
		screen.layoutMenu(built);
		built.show();

		// Seeded from the built menu, so its starting values do not fire the selectors' commands
		// on the next frame.
		for (int i = 0; i < ITEMS.length; i++) {
			if (ITEMS[i][0] == id && ITEMS[i][1] == SELECTOR) {
				selectorValues[i] = built.getValue(ITEMS[i][2]);
			}
		}

		return built;
	}

	private void load(int[] stages, int next) {
		loadStages = stages;
		loadStage = 0;
		loadStep = 0;
		loadNext = next;
		loadDone = 0;
		loadTotal = 0;

		for (int i = 0; i < stages.length; i++) {
			loadTotal += screen.getLoadSteps(stages[i]);
		}
	}

	private void loadStep() {
		// One step per frame. The frame after a stage's last step moves to the next stage, and the
		// frame after the last stage shows the screen: stage {2} with 3 steps takes 4 frames.
		if (loadStage < loadStages.length && loadStep < screen.getLoadSteps(loadStages[loadStage])) {
			screen.loadStep(loadStages[loadStage], loadStep++);
			loadDone++;
		} else if (++loadStage >= loadStages.length) {
			loadStages = null;
			show(loadNext);
		} else {
			loadStep = 0;
		}
	}

	protected final void paint(Graphics g) {
		Painter painter = Platform.getPainter();
		painter.graphics = g;

		if (loadStages != null) {
			// Percent done; 7 of 20 steps draws 35.
			screen.drawProgress(loadTotal == 0 ? 100 : loadDone * 100 / loadTotal);
		} else {
			if (menu != null) {
				screen.paintMenu(current, g, menu);
			} else {
				screen.paint(current, g);
			}

			screen.paintControls(g, 0);
			int bar = Platform.getBarHeight();
			painter.setColor(0xDDDDDD);
			// The soft-key bar spans the bottom of the 240 × 320 layout.
			painter.fillRect(0, 320 - bar, 240, bar);

			for (int side = 0; side < 2; side++) {
				String label = Platform.getString(Platform.getSoftKey(side));

				if (Platform.getSoftKey(side) != 0 && label != null) {
					Menu.font.drawText(g, label, side == 0 ? 4 : 236, 319,
							(side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM);
				}
			}
		}

		redraw = false;
		transitioning = false;
	}

	protected final void keyPressed(int keyCode) {
		// Flags 0 mark a press and 1 a release.
		keys.addElement(new int[] {keyCode, 0});
	}

	protected final void keyReleased(int keyCode) {
		keys.addElement(new int[] {keyCode, 1});
	}

	protected final void showNotify() {
		screen.setActive();
		screen.onPause(false);
	}

	protected final void hideNotify() {
		screen.onPause(true);
		screen.setPaused();
	}
}
