/*
 * Runs one level of a game on a 240×320 screen. It loads the level in numbered stages, fires
 * queued shots from the map centre at Enemy objects on the map's paths, and draws the field, a
 * score and counter header, and pop-up Menu dialogs. handleKey turns key events into a bit mask,
 * queue swaps, shots and stored key releases, and update consumes that state once per accumulated
 * frame. Dialogs run on the static pendingCommand: finishRound, resetLevel and showMessage post a
 * command, update builds the matching Menu, and on confirmation it picks the next command from
 * lastAction or returns a non-zero code. Achievements, message flags, score and the cleared-level
 * arrays are static, so all instances share one copy.
 */
import javax.microedition.lcdui.Graphics;

public final class GameData {
	/**
	 * Shot launch velocities, scaled by MathUtil.fixedOne(); setupStage(0) assigns all five again
	 * with the same expressions.
	 */
	private static int zeroVelX = 0 * MathUtil.fixedOne();
	private static int launchVelY = -300 * MathUtil.fixedOne();
	private static int fastVelX = 60 * MathUtil.fixedOne();
	private static int slowVelY = -280 * MathUtil.fixedOne();
	private static int specialVelY = -1000 * MathUtil.fixedOne();

	/**
	 * Indexed by shot number within one trigger press: entry 0 is the single straight shot, and
	 * entries 1 and 2 are the extra pair fired while extraSpawns is positive, 5 pixels right and
	 * left with matching sideways speed.
	 */
	private static final int[] spawnVelX = {zeroVelX, fastVelX, -fastVelX};
	private static final int[] spawnVelY = {launchVelY, slowVelY, slowVelY};
	private static final int[] spawnOffsetX = {0, 5, -5};
	/**
	 * Enemies are created at startVel; in mode 1 update adds velStep every waveIntervalMs
	 * milliseconds of play, capped at maxVel.
	 */
	private static int startVel = 30 * MathUtil.fixedOne() >> 12;
	private static int maxVel = 80 * MathUtil.fixedOne() >> 12;
	private static int velStep = 10 * MathUtil.fixedOne() >> 12;
	private static int waveIntervalMs = 60000;

	private int waveTimer;
	public boolean isSpecialRound;
	/**
	 * Special-round state: bonusShots counts shots fired out of 20, and once all 20 are used with
	 * none in flight, bonusTimer counts down 1000 ms before the round is won.
	 */
	private int bonusShots;
	private int idleTimer;
	private int bonusTimer;

	/**
	 * Bits 1, 2, 4, 8 and 16 are set while the mapped key is held; update scrolls the map on bits
	 * 1 and 2, and bit 16 skips the dialog opening animation.
	 */
	private int inputMask;
	/**
	 * Last key reported with event type 3, or -1; update returns 1 when it is 9.
	 */
	private int pendingKey = -1;
	/**
	 * Command of the dialog now shown; update uses it to choose the next dialog when the player
	 * confirms, and refreshMenu uses it to choose the items.
	 */
	private int lastAction;

	/**
	 * Dialog to build on the next update, or -1. It is static, so showMessage and setCommand can
	 * post it without an instance.
	 */
	private static int pendingCommand;
	/**
	 * Milliseconds gathered from update calls until at least 16 have passed.
	 */
	private int frameAccumulator;

	public Menu menu;
	/**
	 * Opening animation of the dialog box, from 0 to 500 ms; key input and painting of the menu
	 * contents start only at 500.
	 */
	private int transitionProgress;
	private boolean needsRedraw;
	private boolean keysEnabled;
	private boolean newBest;
	private boolean needsReset;

	public static int gameMode;
	/**
	 * Mode 2 bookkeeping: finishRound stores the score in slotScores[selectedSlot] and then moves
	 * selectedSlot to defaultIndex, and timeLimitMs bounds elapsedMs.
	 */
	private int defaultIndex;
	private int selectedSlot;
	private int timeLimitMs;
	private int[] slotScores = new int[4];

	/**
	 * Bit set of messages already shown. hasFlag tests it so each mode's intro notice appears
	 * once, and getFlags/setFlags let callers read and restore it.
	 */
	private static int messageFlags;
	private static String pendingMessage;
	/**
	 * A message posted by showMessage while a dialog was open. Only the latest is kept, and update
	 * shows it on the next frame with no dialog.
	 */
	private static boolean hasDeferredMessage;
	private static int deferredMessage;
	/**
	 * True from showMenu until closeMenu; setupStage(0) also sets it.
	 */
	private static boolean menuOpen;
	/**
	 * One byte per achievement id 0 to 12, set to 1 once earned.
	 */
	private static byte[] achieved = new byte[13];

	private int winStreak;
	public int perfectWinCount;
	public int resetCounter;
	private static byte[] modeOneCleared;
	private static byte[] modeTwoCleared;

	/**
	 * Achievement ids earned but not yet announced; resetLevel fills it with -1 as empty.
	 * recordAchievement pushes at index 0 and update command 9 also takes index 0, so the newest
	 * one is announced first.
	 */
	private byte maxNewAchievements = 16;
	private short[] newAchievements = new short[maxNewAchievements];

	private String comboLabel;
	private long messageStartTime;
	private int blinkTimer;
	private int arrowBlinkTimer;
	private boolean blinkOn;
	private boolean arrowVisible;
	private boolean messageVisible;
	private int messageX;
	private int messageY;

	public LevelMap map;
	private Enemy[] enemies;
	private Resources resources;

	/**
	 * Parallel arrays for up to 15 shots in flight, with positions in pixels shifted left by 12.
	 * Entries 0 to unitCount-1 are live, and removeUnit keeps them packed.
	 */
	private int[] unitX;
	private int[] unitY;
	private int[] unitVelX;
	private int[] unitVelY;
	private boolean[] unitStopped;
	private int unitCount;
	/**
	 * Queue of 7 shot types: currentSlot is the next to fire and currentSlot + 1 is the preview on
	 * the launcher. Non-negative values are enemy type ids; -1, -2, -4 and -5 are drawn with tower
	 * sprites and -3 is not drawn. unitSlot maps each shot to its queue entry.
	 */
	private int[] slotTypes;
	private int[] unitSlot;
	private int currentSlot;
	/**
	 * Milliseconds until another shot may be fired; each shot sets it to 400.
	 */
	private int spawnCooldown;

	private int markerSpriteId;
	private int auxSpriteId;
	int level;
	private static int score;
	private int backgroundId;
	private String levelTitle;
	private String counterText;

	/**
	 * Sprite ids and enable flags for the tower icons; setupStage(4) creates a Sprite only where
	 * the flag is true.
	 */
	private static final int[] towerIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private static final boolean[] towerEnabled = {false, false, false, false, false, false, false, false, false};
	private Sprite[] towers;
	/**
	 * Lowest level at which each tower index may appear. The values ascend, and pickRandomTower's
	 * backward search depends on that order.
	 */
	private static final int[] towerUnlockLevels = {1, 3, 4, 7, 8, 10, 11, 14, 16};
	/**
	 * Per-mille chance of a tower for each level group, indexed by level / Menu.groupSize.
	 */
	private static final int[] spawnChances = {30, 45, 60, 60};

	/**
	 * Power-up timers in ms: boostTimer doubles shot movement, pauseTimer starts when a -2 shot is
	 * fired, and specialTimer turns the next shot into a -3 shot and hides the queue. extraSpawns
	 * counts the remaining three-shot volleys.
	 */
	private int boostTimer;
	private int extraSpawns;
	private int pauseTimer;
	private int specialTimer;
	private TextStyle font;
	private TextStyle menuFont;
	private int selectedTower;

	/**
	 * Turn countdown: tickCountdown raises ticksElapsed and loses the round at ticksLimit; a
	 * ticksLimit of -1 leaves the counter text unchanged.
	 */
	private int ticksElapsed;
	private int ticksLimit;
	public int ballsCleared;
	private int highestCombo;
	private int shotsFired;
	private int playTimeMs;

	/**
	 * Set by update when the win, loss or notice dialog is posted; command 8 overwrites it with
	 * whether that dialog recorded an achievement.
	 */
	public static boolean roundEnded;
	private int elapsedMs;

	/**
	 * modeOneCleared and modeTwoCleared are static but recreated here, so each new instance starts
	 * with empty cleared lists; resetState then clears the achievements too.
	 */
	public GameData(TextStyle font, TextStyle menuFont) {
		this.font = font;
		this.menuFont = menuFont;
		modeOneCleared = new byte[10];
		modeTwoCleared = new byte[10];
		resetState();
	}

	/**
	 * Closes any dialog, then sets the mode. Modes 0, 1 and 2 also set the level, and only mode 2
	 * clears the slot scores and selects slot 0.
	 */
	public final void enterMode(int mode, int level) {
		closeMenu();
		gameMode = mode;

		if (mode == 0) {
			setLevel(level);
		} else if (gameMode == 1) {
			setLevel(level);
		} else if (gameMode == 2) {
			setLevel(level);
			selectedSlot = 0;

			for (int slot = 0; slot < slotScores.length; slot++) {
				slotScores[slot] = 0;
			}
		}
	}

	/**
	 * Mode 2 defaults: finishRound moves to slot 1 after a round, and the time limit is 180 000
	 * ms.
	 */
	public final void resetDefaults() {
		defaultIndex = 1;
		timeLimitMs = 180 * 1000;
	}

	public final void setLevel(int level) {
		this.level = level;
		Menu.setStage(level);
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * Clears the power-up timers and replaces each negative queue entry from currentSlot onward
	 * with a type from pickSpawnType. Entries before currentSlot are left as they are, and every
	 * enemy is then refreshed.
	 */
	private void resetRound() {
		boostTimer = 0;
		extraSpawns = 0;
		pauseTimer = 0;

		if (slotTypes != null) {
			for (int i = currentSlot; i < slotTypes.length; i++) {
				if (slotTypes[i] < 0) {
					slotTypes[i] = pickSpawnType();
				}
			}
		}

		specialTimer = 0;

		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].refresh();
			}
		}
	}

	/**
	 * Loads a level in steps so a caller can spread the work across calls. The steps depend on
	 * earlier ones: 4 needs the Resources from 2, 5 needs the map from 4, and 6 needs the enemies
	 * from 5 because fillAllSlots asks them for types.
	 */
	public final void setupStage(int stage) {
		if (stage == 0) {
			// The tuning values are static and outlive a level, so stage 0 puts every one back to
			// its starting value.
			startVel = 30 * MathUtil.fixedOne() >> 12;
			maxVel = 80 * MathUtil.fixedOne() >> 12;
			velStep = 10 * MathUtil.fixedOne() >> 12;
			zeroVelX = 0 * MathUtil.fixedOne();
			launchVelY = -300 * MathUtil.fixedOne();
			fastVelX = 60 * MathUtil.fixedOne();
			slowVelY = -280 * MathUtil.fixedOne();
			specialVelY = -1000 * MathUtil.fixedOne();
			menuOpen = true;
		} else if (stage == 1) {
			// nothing to prepare at this stage
		} else if (stage == 2) {
			resources = new Resources(this);
		} else if (stage == 3) {
			Resources.preload();
		} else {
			if (stage == 4) {
				// Two-digit level number for the intro dialog; level 0 gives "01".
				levelTitle = padNumber(level + 1, 2);

				map = new LevelMap(resources, level);
				map.load(0x10001 + level);
				backgroundId = map.getBackground();
				towers = new Sprite[towerIds.length];

				// Only enabled towers whose unlock level has been reached get a Sprite. The others
				// stay null, and pickRandomTower skips null entries.
				for (int i = 0; i < towers.length - 1; i++) {
					if (towerEnabled[i] && level >= towerUnlockLevels[i]) {

						towers[i] = new Sprite(towerIds[i]);
					}
				}

			} else {
				if (stage == 5) {
					int count;
					Path path;
					int i;
					count = 0;

					// The first pass counts the enabled paths so the array can be sized exactly;
					// the second creates one Enemy per enabled path, passing that path's index.
					for (i = 0; i < map.getPathCount(); i++) {
						path = map.getPath(i);

						if (path.enabled) {
							count++;
						}
					}

					enemies = new Enemy[count];
					// A level with remainder 5 in its group is a special round: mode 0 builds its
					// enemies without the map spawn point, the paths are cleared, and the counter
					// starts at 20 shots.
					isSpecialRound = level % Menu.groupSize == 5;

					count = 0;

					for (i = 0; i < map.getPathCount(); i++) {
						path = map.getPath(i);

						if (path.enabled) {
							if (gameMode == 0) {
								enemies[count++] = new Enemy(i, startVel, this,
																	 isSpecialRound ? -1 : map.getSpawnX(), isSpecialRound ? -1 : map.getSpawnY());
							} else {
								enemies[count++] = new Enemy(i, startVel, this, -1, map.getSpawnY());
							}
						}
					}

					if (isSpecialRound) {
						map.clearPaths();
						updateCounterText(20);
					}

					// Each mode shows its intro notice only until showMessage sets the matching
					// flag.
					if (gameMode == 2 && !hasFlag(524288)) {
						showMessage(524288);
					}

					if (gameMode == 1 && !hasFlag(262144)) {
						showMessage(262144);
					}

					if (gameMode == 0 && !hasFlag(1048576)) {
						showMessage(1048576);
					}

				} else {
					if (stage == 6) {
						// The marker sprite is the launcher at the map centre; shots spawn above
						// it, raised by its height.
						markerSpriteId = EffectManager.get().spawn(65605, map.getCenterX(), map.getCenterY());
						EffectManager.get().register(markerSpriteId);
						auxSpriteId = EffectManager.get().spawn(-1, map.getCenterX(), map.getCenterY());
						EffectManager.get().register(auxSpriteId);
						// Fresh shot arrays and a 7-entry queue, filled with enemy types before
						// resetRound runs.
						unitX = new int[15];
						unitY = new int[15];
						unitCount = 0;
						slotTypes = new int[7];
						unitVelX = new int[15];
						unitVelY = new int[15];
						unitStopped = new boolean[15];
						unitSlot = new int[15];
						currentSlot = 0;
						fillAllSlots();
						resetRound();
						selectedTower = -1;
					} else if (stage == 7) {
						EffectManager effects = EffectManager.get();
						// pairs of effect id and instance count to preallocate
						int[] preload = {65606, 16, 65607, 8};

						for (int i = 0; i < preload.length; i += 2) {
							for (int j = 0; j < preload[i + 1]; j++) {
								effects.register(effects.spawn(preload[i], 0, 0));
							}
						}

						EffectManager.get().clear();
					}
				}
			}
		}
	}

	/**
	 * -1 means no limit, so the previous text stays.
	 */
	private void updateCounterText(int value) {
		if (value == -1) {
			return;
		} else {
			counterText = padNumber(value, 2);
		}
	}

	/**
	 * Returns the type id of the enemy with the highest positive priority, taking the first one on
	 * ties, or 0 when no enemy reports a positive priority.
	 */
	private int pickSpawnType() {
		int best = 0;
		int bestIndex = 0;

		for (int i = 0; i < enemies.length; i++) {
			if (best < enemies[i].getPriority()) {
				best = enemies[i].getPriority();
				bestIndex = i;
			}
		}

		if (best > 0) {
			return enemies[bestIndex].getTypeId();
		} else {
			return 0;
		}
	}

	/**
	 * Removes shot unit by shifting the later entries down one place. Shots of a volley share one
	 * queue entry, so that entry is dropped only with its last shot: later entries move down,
	 * pickSpawnType fills the end, currentSlot steps back, and higher unitSlot values drop by one.
	 * Example: entry 0 fired three shots, so removing two leaves the queue as it is, and removing
	 * the third shifts it.
	 */
	private void removeUnit(int unit) {
		int type = unitSlot[unit];
		int i;
		int found;
		unit++;

		for (; unit < unitCount; unit++) {
			unitStopped[unit - 1] = unitStopped[unit];
			unitVelX[unit - 1] = unitVelX[unit];
			unitVelY[unit - 1] = unitVelY[unit];
			unitX[unit - 1] = unitX[unit];
			unitY[unit - 1] = unitY[unit];
			unitSlot[unit - 1] = unitSlot[unit];
		}

		unitCount--;
		found = 0;

		for (i = 0; i < unitCount; i++) {
			if (unitSlot[i] == type) {
				found = 1;
				break;
			}
		}

		if (found == 0) {
			for (i = type + 1; i < slotTypes.length; i++) {
				slotTypes[i - 1] = slotTypes[i];
			}

			slotTypes[slotTypes.length - 1] = pickSpawnType();
			currentSlot--;

			for (i = 0; i < unitCount; i++) {
				if (unitSlot[i] > type) {
					unitSlot[i]--;
				}
			}
		}

		if (unitCount < 0) {
			unitCount = 0;
		}
	}

	/**
	 * Advances every shot by velocity × delta / 1024, doubled while boostTimer runs, then tests
	 * the shot against each enemy and the screen edges.
	 */
	private void moveUnits(int delta) {
		int type;
		int i, marginType, x, y, j, dx, dy, shift;
		// Walks backwards, so removeUnit's shifting only moves entries that were already visited
		// this pass.
		for (i = unitCount - 1; i >= 0; i--) {
			x = unitX[i];
			y = unitY[i];
			dx = unitVelX[i] * delta >> 10;
			dy = unitVelY[i] * delta >> 10;
			shift = 0;

			// boosted shots move twice as far per tick
			if (boostTimer > 0) {
				shift = 1;
			}

			unitX[i] += dx << shift;
			unitY[i] += dy << shift;
			type = slotTypes[unitSlot[i]];
			boolean hitFlag = type == -1;
			marginType = type;

			if (type < 0 && marginType != -3) {
				marginType = 0;
			}

			if (marginType != -3) {
				Enemy.getMargin(marginType);
			}

			if (unitCount == unitCount) {
				// Stopped shots and types -2 to -5 skip collision; type -1 collides as type 0 with
				// hitFlag set.
				switch (unitStopped[i] ? -2 : type) {
					case -5:
					case -4:
					case -3:
					case -2:
						continue;
					case -1:
						type = 0;
						break;
					default:
						break;
				}

				boolean hit = false;

				for (j = 0; j < enemies.length; j++) {
					if ((hit = enemies[j].checkHit(x, y, unitX[i], unitY[i], type, hitFlag))) {
						break;
					}
				}

				// Removes a shot that hit something or left the 240×320 screen, in shifted units,
				// by more than its type's margin.
				if (hit || unitY[i] < -Enemy.getMargin(type) || unitX[i] < -Enemy.getMargin(type)
						|| unitY[i] > (320 << 12) + Enemy.getMargin(type)
						|| unitX[i] > (240 << 12) + Enemy.getMargin(type)) {
					removeUnit(i);
				}
			}
		}
	}

	/**
	 * Starts two past currentSlot, so the current and preview shots stay. It replaces each enemy
	 * type that no enemy accepts any more with a fresh pick, and keeps negative entries.
	 */
	public final void refillQueue() {
		int start = currentSlot + 2;
		boolean accepted = false;

		for (int i = start; i < slotTypes.length; i++) {
			if (slotTypes[i] >= 0) {
				accepted = false;

				for (int j = 0; j < enemies.length; j++) {
					if ((accepted = enemies[j].acceptsType(slotTypes[i]))) {
						break;
					}
				}

				if (!accepted) {
					slotTypes[i] = pickSpawnType();
				}
			}
		}
	}

	public final void fillAllSlots() {
		for (int i = 0; i < slotTypes.length; i++) {
			slotTypes[i] = pickSpawnType();
		}
	}

	/**
	 * Posts a dialog command for the next update to build.
	 */
	public static void setCommand(int command) {
		pendingCommand = command;
	}

	/**
	 * Returns 0 normally, 1 when key 9 was reported, and 2, 3 or 4 when a dialog chain ends.
	 */
	public final int update(int delta) {
		String text;
		// A posted command is handled alone: the dialog is built, the command becomes lastAction,
		// input is cleared, and the frame ends without game movement.
		if (pendingCommand != -1) {

			GameData game = this;
			switch (pendingCommand) {
				case 0:
					game.closeMenu();
					break;

				case 1:

					if (game.isSpecialRound) {

						// The first special round shows text 54; later ones show text 64 filled
						// with 20.
						if (hasFlag(65536)) {
							text = Platform.format(Platform.getString(64), new String[]{Integer.toString(20)});
						} else {
							text = Platform.getString(54);
						}

						messageFlags |= 65536;
					} else {
						text = Platform.format(Platform.getString(63), new String[]{game.levelTitle});
					}

					game.showMenu(text, 0);
					break;
				case 2:
					Platform.flushInput();
					game.showMenu(Platform.getString(65), 0);
					roundEnded = true;
					break;
				case 3:
					Platform.flushInput();
					game.showMenu(Platform.getString(66), 0);

					if (gameMode == 0) {
						game.newBest = Menu.isNewBest(game.level, game.getProgressPercent());

						if (game.level + 1 < 10 && Menu.levelStates[game.level + 1] == 0) {
							Menu.unlockLevel(game.level + 1);
						}
					}

					roundEnded = true;
					break;
				case 4:
					game.showMenu(Platform.format(Platform.getString(73), new String[]{Integer.toString(180)}), 0);
					Platform.playSound(gameMode == 0 ? 65549 : 65550, -1);
					break;
				case 5:
					game.showMenu(Platform.getString(67), 0);
					break;
				case 6: {
					// playTimeMs is turned into seconds in place and shown as mm:ss; 125 000 ms
					// gives 125 s, which is "02:05".
					game.playTimeMs /= 1000;
					int minutes, seconds;
					minutes = game.playTimeMs / 60;
					seconds = game.playTimeMs % 60;

					String mm = minutes > 9 ? Integer.toString(minutes)
							: (new StringBuffer()).append("0").append(minutes).toString();

					String s2 = (new StringBuffer()).append(mm).append(":").toString();
					String time = (new StringBuffer()).append(s2).append(seconds > 9 ? Integer.toString(seconds)
							: (new StringBuffer()).append("0").append(seconds).toString()).toString();
					game.showMenu(Platform.format(Platform.getString(71),
																				new String[]{Integer.toString(game.level + 1), Platform.getString(58),
																										 Integer.toString(game.ballsCleared), Platform.getString(59),
																										 Integer.toString(game.highestCombo), Platform.getString(60), Integer
																										 .toString(game.shotsFired), Platform.getString(62), time}), 2);
					break;
				}
				case 7:
					game.showMenu(Platform.format(Platform.getString(68), new String[]{Integer.toString(score)}), 0);
					break;
				case 8: {
					game.showMenu(Platform.format(Platform.getString(69), new String[]{" "}), 0);
					boolean any = false;

					// Achievement 3 needs more than 99 percent progress. Achievement 4 needs all
					// 10 levels unlocked and none in state 1 with a score below 100.
					if (!hasAchievement(3) && game.getProgressPercent() > 99) {
						game.recordAchievement(3);
						any = true;
					}

					int all;

					if (!hasAchievement(4)) {
						all = 1;

						for (int i = 0; i < 10; i++) {
							if (Menu.levelStates[i] == 0
								|| (Menu.levelStates[i] == 1 && Menu.levelScores[i] < 100)) {
								all = 0;
								break;
							}
						}

						if (all != 0) {
							game.recordAchievement(4);
							any = true;
						}
					}

					roundEnded = any;
					break;
				}
				case 9: {
					// Takes the newest queued achievement and shifts the rest forward; an empty
					// queue leaves the message as an empty string.
					short first = game.newAchievements[0];

					if (game.newAchievements[0] != -1) {
						for (int i = 0; i < game.maxNewAchievements - 1; i++) {
							game.newAchievements[i] = game.newAchievements[i + 1];
						}
					}

					game.newAchievements[game.maxNewAchievements - 1] = -1;
					String message;
					message = "";

					int i;
					// first half: achievement titles, second half: their descriptions
					int[] textIds = {-2, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, -2, 93, 94, 95, 96, 97};

					// The title for achievement i is textIds[i] and its description is textIds[13
					// + i].
					for (i = 0; i < 13; i++) {
						if (first == i) {
							message = Platform.format(Platform.getString(72),
																	 new String[]{Platform.getString(114), Platform.getString(textIds[i]), Platform.getString(textIds[(textIds.length >> 1) + i])});
							break;
						}
					}

					game.showMenu(message, 3);
					break;
				}
				case 10:
					game.showMenu(Platform.getString(70), 0);
					break;
				case 11:
					game.showMenu(pendingMessage, 1);
					roundEnded = true;
					break;
				case 12:
					game.showMenu("", 4);
					break;
			}

			game.lastAction = pendingCommand;
			pendingCommand = -1;
			game.clearInput();

			if (game.lastAction == 0) {
				game.refreshMenu();
			}

			return 0;
		}

		// Set by resumeGame and resetLevel, so the soft keys and menu items are rebuilt once.
		if (needsReset) {
			refreshMenu();
			needsReset = false;
		}

		if (pendingKey != -1) {
			int key = pendingKey;
			clearInput();

			if (key == 9) {
				return 1;
			}
		}

		// A frame runs only after 16 ms have gathered, and one step is capped at 333 ms. For
		// example, 10 ms then 10 ms runs one 20 ms step, and a 1 s stall runs as 333 ms.
		frameAccumulator += delta;
		int dt;

		if (frameAccumulator >= 16) {
			dt = frameAccumulator;

			if (dt > 333) {
				dt = 333;
			}

			frameAccumulator = 0;
		} else {
			return 0;
		}

		// Shots keep moving and effects keep playing while a dialog is open, but the power-up
		// timers, enemies and play time pause.
		spawnCooldown -= dt;

		if (menu == null) {
			boostTimer -= dt;
			pauseTimer -= dt;
			specialTimer -= dt;
		}

		moveUnits(dt);
		EffectManager.get().update(dt);

		if (menu == null) {
			playTimeMs += dt;

			if ((inputMask & 1) != 0) {
				map.scrollDown(dt);
			} else if ((inputMask & 2) != 0) {
				map.scrollUp(dt);
			}

			for (int i = 0; i < enemies.length; i++) {
				enemies[i].tick(dt);
			}

			if (messageVisible) {
				blinkTimer += dt;
			}

			arrowBlinkTimer += dt;

			// Mode 2 is won once elapsedMs passes timeLimitMs; mode 1 instead raises every enemy's
			// speed by velStep every waveIntervalMs, up to maxVel.
			if (gameMode == 2) {
				elapsedMs += dt;

				if (elapsedMs > timeLimitMs) {
					finishRound(true);
				}
			} else if (gameMode == 1) {
				waveTimer += dt;

				if (waveTimer > waveIntervalMs) {
					waveTimer = 0;

					for (int i = 0; i < enemies.length; i++) {
						int speed;
						speed = enemies[i].getSpeed() + velStep;

						if (speed > maxVel) {
							speed = maxVel;
						}

						enemies[i].setSpeed(speed);
					}
				}
			}

			// In a special round a started bonusTimer counts down and wins the round at zero.
			if (isSpecialRound) {
				if (bonusTimer > 0) {
					bonusTimer -= dt;

					if (bonusTimer <= 0) {
						finishRound(true);
					}
				} else {
					idleTimer += dt;

					// all shots used and none left in flight: end the round after a short delay
					if (bonusShots >= 20 && unitCount == 0) {
						bonusTimer = 1000;
					}
				}
			}

			if (hasDeferredMessage) {
				hasDeferredMessage = false;
				showMessage(deferredMessage);
			}
		} else {
			// While a dialog exists, its box grows for 500 ms, and holding bit 16 jumps to full
			// size; refreshMenu runs once, on the frame that reaches 500.
			int prev = transitionProgress;
			transitionProgress += dt;
			Game.transitioning = true;

			if ((inputMask & 16) != 0) {
				transitionProgress = 500;
			}

			if (transitionProgress >= 500) {
				transitionProgress = 500;

				if (prev < 500) {
					refreshMenu();
				}

				int[] chosen;

				// When the menu reports item 0, the next dialog chosen chosen from the one just
				// closed. Non-zero return values end the chain and go back to the caller.
				if ((chosen = menu.update(dt)) != null && chosen[0] == 0) {
					if (lastAction == 1 || lastAction == 4) {
						pendingCommand = 12;
					} else if (lastAction == 12 || lastAction == 11) {
						pendingCommand = 0;
					} else if (lastAction == 3) {
						pendingCommand = 6;
					} else if (lastAction == 2) {
						if (gameMode == 0) {
							pendingCommand = 5;
						} else {
							pendingCommand = 6;
						}
					} else if (lastAction == 6) {
						if (gameMode == 1) {
							if (isSpecialRound) {
								return 2;
							}

							return 4;
						}

						if (gameMode == 0) {
							if (newBest) {
								pendingCommand = 8;
							} else if (hasNewAchievement()) {
								pendingCommand = 9;
							} else if (level == 9) {
								pendingCommand = 10;
							} else {
								return 2;
							}
						} else {
							if (isSpecialRound) {
								return 2;
							}

							if (hasNewAchievement()) {
								pendingCommand = 9;
							} else if (selectedSlot == defaultIndex) {
								pendingCommand = 5;
							} else {
								resetLevel();
							}
						}
					} else if (lastAction == 8) {
						if (hasNewAchievement()) {
							pendingCommand = 9;
						} else if (level == 9) {
							pendingCommand = 10;
						} else {
							return 2;
						}
					} else if (lastAction == 10) {
						return 2;
					} else if (lastAction == 7) {
						if (hasNewAchievement()) {
							pendingCommand = 9;
						} else {
							pendingCommand = 5;
						}
					} else if (lastAction == 9) {
						if (hasNewAchievement()) {
							pendingCommand = 9;
						} else if (gameMode == 0) {
							if (level == 9) {
								pendingCommand = 10;
							} else {
								return 2;
							}
						} else {
							pendingCommand = 5;
						}
					} else if (lastAction == 5) {
						// In dialog 5 the value 2 restarts the level in the same mode and plays
						// its sound; any other choice returns 3.
						if (chosen[1] == 2) {
							if (gameMode == 0) {
								Platform.playSound(65549, -1);
							} else {
								Platform.playSound(65550, -1);
							}

							enterMode(gameMode, level);
							resetLevel();
						} else {
							return 3;
						}
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Paints the background, then the field when no dialog exists or needsRedraw is set, then the
	 * dialog box, the combo label and the header.
	 */
	public final void render(Graphics graphics) {
		Painter painter;
		painter = Platform.getPainter();
		painter.setColor(backgroundId);
		painter.fillRect(0, 0, 240, 320);

		if (needsRedraw || menu == null) {
			map.updateFrame();

			for (int i = 0; i < enemies.length; i++) {
				enemies[i].updateFrame();
			}

			EffectManager.get().draw();

			if (specialTimer <= 0) {
				GameData game;
				int count;
				game = this;
				Platform.getPainter();

				// The queued shot is drawn above the launcher, three times while extraSpawns is
				// positive, with the same offsets used for firing.
				if (game.spawnCooldown <= 0) {
					count = game.extraSpawns > 0 ? 3 : 1;

					for (int k = count - 1; k >= 0; k--) {
						int px = game.map.getCenterX() + spawnOffsetX[k];
						int py = game.map.getCenterY() - EffectManager.get().getSprite(game.markerSpriteId).getHeight();
						int type;

						if ((type = game.slotTypes[game.currentSlot]) == -1) {
							game.drawUnit(9, px, py, false);
						} else if (type == -2) {
							game.drawUnit(7, px, py, false);
						} else if (type == -4) {
							game.drawUnit(5, px, py, false);
						} else if (type == -5) {
							game.drawUnit(2, px, py, false);
						} else if (type != -3) {
							Enemy.drawIcon(type, px, py);
						}
					}
				}

				// Shot positions are shifted right by 12 to get pixels; a stopped shot moves
				// effect sprite 0 instead of drawing.
				for (count = game.unitCount - 1; count >= 0; count--) {
					int type = game.slotTypes[game.unitSlot[count]];
					int ix, iy;
					ix = game.unitX[count] >> 12;
					iy = game.unitY[count] >> 12;

					if (game.unitStopped[count]) {
						EffectManager.get().getSprite(0).setPosition(ix, iy);
					} else if (type == -1) {
						game.drawUnit(9, ix, iy, false);
					} else if (type == -2) {
						game.drawUnit(7, ix, iy, false);
					} else if (type == -4) {
						game.drawUnit(5, ix, iy, false);
					} else if (type == -5) {
						game.drawUnit(2, ix, iy, false);
					} else if (type != -3) {
						Enemy.drawIcon(type, ix, iy);
					}
				}

				int frame;
				EffectManager.get().getSprite(game.markerSpriteId).setAnimation(0);
				EffectManager.get().getSprite(game.markerSpriteId).setPosition(game.map.getCenterX(), game.map.getCenterY());

				// preview of the next queued shot on the launcher
				if ((frame = game.slotTypes[game.currentSlot + 1]) == -1) {
					frame = 16;
				} else if (frame == -2) {
					frame = 17;
				} else if (frame == -4) {
					frame = 13;
				} else if (frame == -5) {
					frame = 8;
				} else {
					// Enemy type t shows as marker animation t + 1; special types use fixed
					// frames.
					frame++;
				}

				EffectManager.get().getSprite(game.markerSpriteId).setAnimation(frame);
				EffectManager.get().getSprite(game.markerSpriteId).setPosition(game.map.getCenterX(), game.map.getCenterY());
			}
		}

		if (menu != null) {
			// The box scales with transitionProgress and stays centred; a 192-pixel-wide box at
			// 250 ms is 96 wide, at x = 72.
			int menuW = menu.getWidth() * transitionProgress / 500;
			int menuH = menu.getHeight() * transitionProgress / 500;
			int menuX = 240 - menuW >> 1;
			int menuY = 320 - menuH >> 1;
			Painter boxPainter;
			boxPainter = Platform.getPainter();
			boxPainter.setColor(0);
			boxPainter.drawRect(menuX - 1, menuY - 1, menuW + 1, menuH + 1);
			boxPainter.setColor(backgroundId);
			boxPainter.fillRect(menuX, menuY, menuW, menuH);

			if (lastAction == 12) {
				// miniature of the level paths inside the menu box
				if (menuW > 30 && menuH > 30) {
					int h = menuH - 30;
					int w = menuW - 30;
					int y = menuY + 15;
					int x = menuX + 15;

					if (map != null) {
						int minX, minY, maxX, maxY, i, j;
						// Finds the bounding box of all path points and uses one scale, the larger
						// of the two ratios, so the other axis is centred; every 32nd point is
						// plotted as a dot.
						minX = Integer.MAX_VALUE;
						minY = Integer.MAX_VALUE;
						maxX = Integer.MIN_VALUE;
						maxY = Integer.MIN_VALUE;
						int[] tx, ty;

						for (i = 0; i < map.getPathCount(); i++) {
							Path path = map.getPath(i);
							tx = path.xs;

							ty = map.getPath(i).ys;

							for (j = 0; j < tx.length; j++) {
								if (minX > tx[j]) {
									minX = tx[j];
								}

								if (maxX < tx[j]) {
									maxX = tx[j];
								}

								if (minY > ty[j]) {
									minY = ty[j];
								}

								if (maxY < ty[j]) {
									maxY = ty[j];
								}
							}
						}

						int pathWidth, pathHeight;
						pathWidth = maxX - minX;
						pathHeight = maxY - minY;
						int scaleX, scaleY, scale;
						scaleX = pathWidth / w;
						scaleY = pathHeight / h;

						if (scaleX > scaleY) {
							scale = scaleX;
							y += h - (pathHeight + 2048) / scale >> 1;
						} else {
							scale = scaleY;
							x += w - (pathWidth + 2048) / scale >> 1;
						}

						Painter painter1;
						painter1 = Platform.getPainter();

						for (i = 0; i < map.getPathCount(); i++) {
							Path path = map.getPath(i);
							tx = path.xs;

							ty = map.getPath(i).ys;

							for (j = 0; j < tx.length; j += 32) {
								int px, py;
								px = ((tx[j] - minX + 2048) / scale) + x;
								py = ((ty[j] - minY + 2048) / scale) + y;
								painter1.setColor(0);
								painter1.drawRect(px, py, 1, 1);
							}
						}
					}
				}
			}

			if (transitionProgress == 500) {
				menu.paint(graphics, menuX, menuY);

				// Dialog 8 also draws the level badge along the bottom of the box.
				if (lastAction == 8) {
					int miniX = 0;
					int miniWidth = 0;
					int y = menuY + menuH - (menuFont.getHeight() >> 2);

					if (Menu.font != null) {
						miniWidth = 3 * Menu.font.getHeight() >> 2;
						miniX = 240 - miniWidth * 5 + (Menu.font.getHeight() >> 1) >> 1;
					} else {
						y -= menuFont.getHeight() >> 1;
					}

					Menu.drawLevelBadge(painter.graphics, miniX, y, miniWidth, level);
				}
			}
		}

		if (messageVisible) {
			if (blinkOn) {
				font.drawText(graphics, comboLabel, messageX, messageY, 17);
			}

			// The label toggles every 250 ms of game time and is hidden 2000 ms of wall-clock time
			// after showComboMessage.
			if (blinkTimer > 250) {
				blinkOn = !blinkOn;
				blinkTimer = 0;
			}

			messageVisible = System.currentTimeMillis() - messageStartTime > 2000L ? false : messageVisible;
		}

		GameData game;
		game = this;
		// The score is padded to five digits at top left; the counter is right-aligned, with a gap
		// of a quarter of its width.
		String scoreText = padNumber(score, 5);
		int counterW = game.font.getWidth(game.counterText);

		// time bar for the timed mode
		if (gameMode == 2 && game.menu == null) {
			int y = 300 - Platform.getBarHeight();
			painter.setColor(16711680);
			painter.fillRect(3, y, 80, 20);
			painter.setColor(65280);
			// The green part shrinks from 80 pixels over 180 000 ms, over a red base; it is 40
			// pixels at 90 000 ms.
			painter.fillRect(3, y, 80 - game.elapsedMs * 80 / 180000, 20);
			painter.setColor(0);
			painter.drawRect(3, y, 79, 19);
		}

		game.font.drawText(painter.graphics, scoreText, 0, 0, 20);
		game.font.drawText(painter.graphics, game.counterText, 240 - counterW - (counterW >> 2), 0, 20);
		GameData game1;
		game1 = game;

		// A tower icon blinks every 150 ms between the score and the counter while a tower is
		// selected and some power-up or special shot is active.
		if (game.selectedTower != -1
			&& (game1.extraSpawns > 0 || game1.boostTimer > 0 || game1.specialTimer > 0
					|| (game1.slotTypes[game1.currentSlot] == -2 && game1.pauseTimer > 0)
					|| game1.enemies[0].isStuck() || game1.enemies[0].isFrozen()
					|| game1.slotTypes[game1.currentSlot] == -1 || game1.slotTypes[game1.currentSlot] == -4
					|| game1.slotTypes[game1.currentSlot] == -5)) {
			if (game.arrowBlinkTimer > 150) {
				game.arrowVisible = !game.arrowVisible;
				game.arrowBlinkTimer = 0;
			}

			if (game.arrowVisible) {
				int x3, y3;
				int scoreW = game.font.getWidth(scoreText);
				x3 = scoreW + (240 - scoreW - counterW >> 1);
				game.towers[game.selectedTower].setAnimation(1);
				y3 = game.towers[game.selectedTower].getBaseY();
				game.drawUnit(game.selectedTower, x3, y3, false);
			}
		}
	}

	/**
	 * Positions tower sprite index; flag picks animation 0, otherwise animation 1.
	 */
	public final void drawUnit(int index, int x, int y, boolean flag) {
		Sprite tower;
		tower = towers[index];

		if (flag) {
			tower.setAnimation(0);
		} else {
			tower.setAnimation(1);
		}

		tower.setPosition(x, y);
	}

	/**
	 * Rolls the level group's per-mille chance, finds the highest tower index unlocked for this
	 * level, and picks a random non-null tower at or below it. It returns -1 when the roll fails
	 * or no such tower exists. For level 5 the top index is 2, since 7 is the next unlock level;
	 * the retry loop ends because a non-null tower was found first.
	 */
	public final int pickRandomTower(int level) {
		int chance = spawnChances[level / Menu.groupSize];
		int top;

		if (level >= towerUnlockLevels[0] && MathUtil.random(1000) < chance) {
			top = towerUnlockLevels.length - 1;

			for (; top >= 0; top--) {
				if (level >= towerUnlockLevels[top]) {
					break;
				}
			}

			boolean any = false;

			for (int i = 0; i <= top; i++) {
				if (towers[i] != null) {
					any = true;
				}
			}

			if (!any) {
				return -1;
			}

			int pick;

			do {
				pick = MathUtil.random(top + 1);
			} while (towers[pick] == null);

			return pick;
		}

		return -1;
	}

	public static void addScore(int amount) {
		score += amount;
	}

	public static int getScore() {
		return score;
	}

	/**
	 * The target score scales the level's value by its ratio to the average of the first groupSize
	 * - 1 values in its group. Example: value 50 with a group average of 40 gives ratio 5120 and
	 * goal 626, so a score of 313 reports 50. A special round with any score counts as 100.
	 */
	private int getProgressPercent() {
		if (isSpecialRound && score > 0) {
			return 100;
		}

		int sum;
		int groupStart;
		int i;
		sum = 0;
		groupStart = level / Menu.groupSize * Menu.groupSize;

		for (i = 0; i < Menu.groupSize - 1; i++) {
			sum += LevelMap.levelValues[groupStart + i];
		}

		sum /= (Menu.groupSize - 1);

		// level value relative to its group's average, in 12-bit fixed point
		int ratio;
		ratio = (LevelMap.levelValues[level] << 12) / sum;

		int target, goal, percent;
		target = LevelMap.levelValues[level] * 10;
		goal = ((target * ratio >> 12) + 1);
		percent = score * 100 / goal;

		if (score > goal) {
			return 100;
		}

		return percent;
	}

	/**
	 * Left-pads with zeros to digits width: 7 with 2 digits gives "07" and 123 with 5 gives
	 * "00123". A value of zero or below gets digits - 1 leading zeros before it.
	 */
	private static String padNumber(int value, int digits) {
		String result = "";
		int limit;

		if (value > 0) {
			limit = 10;

			for (int i = 1; i < digits; i++) {
				limit *= 10;
			}

			for (int i = (limit - 1) / 10; i >= value; i /= 10) {
				result = (new StringBuffer()).append(result).append("0").toString();
			}
		} else {
			for (int i = 1; i < digits; i++) {
				result = (new StringBuffer()).append(result).append("0").toString();
			}
		}

		return (new StringBuffer()).append(result).append(Integer.toString(value)).toString();
	}

	/**
	 * Keeps the best combo and starts the blinking label centred at x 120, one text line down. A
	 * combo of exactly 5 earns achievement 2.
	 */
	public final void showComboMessage(int wave, int value) {
		highestCombo = highestCombo < value ? value : highestCombo;
		String label = (new StringBuffer()).append(Platform.getString(51)).append(value).toString();
		comboLabel = label;
		messageStartTime = System.currentTimeMillis();
		blinkTimer = 0;
		blinkOn = true;
		messageVisible = true;
		messageX = 120;
		messageY = font.getHeight();
		Platform.flushInput();

		if (!hasAchievement(2) && value == 5) {
			recordAchievement(2);
		}
	}

	/**
	 * Builds a one-entry Menu whose width comes from xs[kind]; kind 4 forces full height. The
	 * height is the fitted text plus half a font line, held between one font line and the screen
	 * minus two bars; with bars of 20, a fit of 300 is cut to 280.
	 */
	private void showMenu(String text, int kind) {
		closeMenu();
		menuOpen = true;
		transitionProgress = 0;
		menu = new Menu();
		menu.setStyles(menuFont, menuFont, menuFont);
		menu.init(1, 1, 3);
		menu.setStyle(2);
		menu.addSpriteOption(0, 1, text, null, 0);
		int height;
		int[] xs = {192, 216, 216, 192, 192};
		height = menu.fitHeight(xs[kind], 320 - (Platform.getBarHeight() << 1));
		int minHeight = menuFont.getHeight();

		int limit = 320 - (Platform.getBarHeight() << 1);

		if (kind == 4) {
			minHeight = 320 - (Platform.getBarHeight() << 1);
		} else {
			height += minHeight >> 1;
		}

		int y = height > limit ? limit : height;

		if (y < minHeight) {
			y = minHeight;
		}

		menu.setBounds(0, 0, xs[kind], y);
		Game.clock.reset();
	}

	/**
	 * Clearing menuOpen lets showMessage display messages immediately again.
	 */
	private void closeMenu() {
		if (menu != null) {

			menu.clear();
			menu = null;
			menuOpen = false;
		}
	}

	/**
	 * While a fully open dialog exists, keys go to it, and only a type 3 event for key 9 is kept
	 * for update. Otherwise types 0 and 1 set and clear mask bits, and type 3 stores the key.
	 */
	public final void handleKey(int key, int type) {
		int bit;
		int action;
		if (menu != null && transitionProgress == 500) {

			menu.onKey(key, type);

			if (type == 3 && key == 9) {
				pendingKey = key;
			}

			return;
		}

		if (type == 0 || type == 1) {
			bit = 0;
			action = Platform.getKeyAction(key);

			switch (action) {
				case 50:
					bit = 4;
					break;
				case 52:
					bit = 1;
					break;
				case 53:
					bit = 16;
					break;
				case 54:
					bit = 2;
					break;
				case 56:
					bit = 8;
					break;
			}

			if (type == 0) {
				inputMask |= bit;
			} else {
				inputMask &= ~bit;
			}
		} else if (type == 3) {
			pendingKey = key;
		}

		// With keys enabled, action 35 loses the round and action 42 wins it; action 42 first
		// raises a zero score to 20 times the level's value.
		if (keysEnabled && type == 0) {
			if (Platform.getKeyAction(key) == 35) {
				finishRound(false);
			}

			if (Platform.getKeyAction(key) == 42) {
				if (score <= 0) {
					score = LevelMap.levelValues[level] * 10 << 1;
				}

				finishRound(true);
			}
		}

		if (type == 0 && (Platform.getKeyAction(key) == 50 || Platform.getKeyAction(key) == 56)) {
			// swap the current shot with the next one in the queue
			// Reads currentSlot + 1, so currentSlot must stay below the last of the 7 slots.
			int swap = slotTypes[currentSlot];
			slotTypes[currentSlot] = slotTypes[currentSlot + 1];
			slotTypes[currentSlot + 1] = swap;
		} else if (type == 0 && Platform.getKeyAction(key) == 53) {
			GameData game;
			game = this;

			if (game.menu == null) {
				// Firing needs no open dialog, shots left in a special round, every enemy ready,
				// and an expired cooldown.
				if (!game.isSpecialRound || 20 != game.bonusShots) {
					for (int i = 0; i < game.enemies.length; i++) {
						if (!game.enemies[i].isReady()) {
							return;
						}
					}

					if (game.spawnCooldown <= 0) {
						int count;
						game.shotsFired++;
						game.spawnCooldown = 400;

						if (game.isSpecialRound) {
							game.bonusShots++;
							game.updateCounterText(20 - game.bonusShots);
						}

						// extraSpawns drops on every shot, so each volley uses one charge.
						count = game.extraSpawns > 0 ? 3 : 1;
						game.extraSpawns--;

						for (int i = 0; i < count; i++) {
							game.unitVelX[game.unitCount + i] = spawnVelX[i];
							game.unitVelY[game.unitCount + i] = spawnVelY[i];
							// Shots start just above the launcher: the centre plus the offset,
							// raised by the marker height, all shifted left by 12.
							game.unitX[game.unitCount + i] = game.map.getCenterX() + spawnOffsetX[i] << 12;
							game.unitY[game.unitCount + i] = game.map.getCenterY() << 12;
							game.unitY[game.unitCount + i] -= EffectManager.get().getSprite(game.markerSpriteId)
									.getHeight() << 12;
							game.unitStopped[game.unitCount + i] = false;
							game.unitSlot[game.unitCount + i] = game.currentSlot;
						}

						if (game.slotTypes[game.currentSlot] == -2 && game.pauseTimer <= 0) {
							game.pauseTimer = 10000;
						}

						// With specialTimer running, only one shot is added: its queue entry
						// becomes -3 and it flies straight up at specialVelY.
						if (game.specialTimer > 0) {
							game.slotTypes[game.currentSlot] = -3;
							game.unitVelX[game.unitCount] = zeroVelX;
							game.unitVelY[game.unitCount] = specialVelY;
							EffectManager.get().trigger(0);
							count = 1;
						}

						game.unitCount += count;
						// Advancing currentSlot brings the preview into place; removeUnit steps it
						// back when an entry is dropped.
						game.currentSlot++;
					}
				}
			}
		}
	}

	public final void enableKeys() {
		keysEnabled = true;
	}

	/**
	 * Clears input, rebuilds the dialog items on the next update, forces the field to be drawn,
	 * and resets Game.clock.
	 */
	public final void resumeGame() {
		clearInput();
		needsReset = true;
		needsRedraw = true;

		if (menu != null) {
			menu.update(0);
		}

		Game.clock.reset();
	}

	/**
	 * Restarts the current level: posts dialog 4 in mode 2 and dialog 1 otherwise, zeroes the
	 * score, timers and statistics, empties the achievement queue, and resets the map, resources
	 * and enemies. resetRound runs before the queue is zeroed, so every entry ends as type 0.
	 */
	public final void resetLevel() {
		int mode;
		needsReset = true;
		mode = (gameMode == 2) ? 4 : 1;
		pendingCommand = mode;
		unitCount = 0;
		currentSlot = 0;
		spawnCooldown = 0;
		score = 0;
		elapsedMs = 0;
		bonusShots = 0;
		idleTimer = 0;
		waveTimer = 0;
		ticksElapsed = 0;
		resetRound();

		int i;
		if (slotTypes != null) {
			for (i = 0; i < slotTypes.length; i++) {
				slotTypes[i] = 0;
			}
		}

		ballsCleared = 0;
		highestCombo = 0;
		shotsFired = 0;
		playTimeMs = 0;

		for (i = 0; i < maxNewAchievements; i++) {
			newAchievements[i] = -1;
		}

		while (unitCount > 0) {
			removeUnit(unitCount - 1);
		}

		if (resources != null) {
			Resources.reset();
		}

		if (map != null) {
			map.reset();
		}

		if (enemies != null) {
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
					enemies[i].restart();
				}
			}
		}

		updateCounterText(ticksLimit);
	}

	public static int getMode() {
		return gameMode;
	}

	public final void setCountdown(int value) {
		ticksLimit = value;
		updateCounterText(value);
	}

	/**
	 * Counts a turn; the counter shows the turns left, and the round is lost when none remain.
	 */
	public final void tickCountdown() {
		ticksElapsed++;
		updateCounterText(ticksLimit - ticksElapsed);

		if (ticksElapsed >= ticksLimit) {
			finishRound(false);
		}
	}

	/**
	 * Updates the streak achievements, marks cleared levels per mode, posts dialog 3 on a win or 2
	 * on a loss, and resets the enemies. Achievement 8 needs a win with exactly one turn left;
	 * achievement 6 needs ten mode 0 wins with no turns used.
	 */
	public final void finishRound(boolean won) {
		if (won && ticksLimit != -1 && ticksLimit - ticksElapsed == 1 && !hasAchievement(8)) {
			recordAchievement(8);
		}

		if (!won) {
			winStreak = 0;
		} else {
			winStreak++;

			if (winStreak == 5 && !hasAchievement(5)) {
				recordAchievement(5);
			}

			if (ticksElapsed == 0 && gameMode == 0 && !isSpecialRound) {
				perfectWinCount++;

				if (perfectWinCount == 10 && !hasAchievement(6)) {
					recordAchievement(6);
				}
			}
		}

		int i;
		if (gameMode == 0) {
			if (won && level == 9 && !hasAchievement(1)) {
				recordAchievement(1);
			}

			pendingCommand = won ? 3 : 2;
		} else if (gameMode == 1) {
			if (score > 0) {
				modeOneCleared[level] = 1;
			}

			if (!hasAchievement(10)) {
				int allDone = 1;

				for (i = 0; i < 10; i++) {
					int slot = i % Menu.levelTypes.length;

					// Levels whose Menu.levelTypes entry is 2 or 3 are exempt; every other level
					// must be cleared.
					if (Menu.levelTypes[slot] != 2 && Menu.levelTypes[slot] != 3 && modeOneCleared[i] == 0) {
						allDone = 0;
						break;
					}
				}

				if (allDone != 0) {
					recordAchievement(10);
				}
			}

			pendingCommand = won ? 3 : 2;
		} else if (gameMode == 2) {
			if (won) {
				modeTwoCleared[level] = 1;
			}

			if (!hasAchievement(9)) {
				int allDone = 1;

				for (i = 0; i < 10; i++) {
					int slot = i % Menu.levelTypes.length;

					if (Menu.levelTypes[slot] != 2 && Menu.levelTypes[slot] != 3 && modeTwoCleared[i] == 0) {
						allDone = 0;
						break;
					}
				}

				if (allDone != 0) {
					recordAchievement(9);
				}
			}

			slotScores[selectedSlot] = score;
			selectedSlot = defaultIndex;
			pendingCommand = won ? 3 : 2;
		}

		if (!hasAchievement(11) && hasAchievement(9) && hasAchievement(10)) {
			recordAchievement(11);
		}

		if (enemies != null) {
			for (i = 0; i < enemies.length; i++) {
				enemies[i].reset();
			}
		}
	}

	private void clearInput() {
		pendingKey = -1;
		inputMask = 0;
	}

	/**
	 * Rebuilds the soft keys and dialog items for lastAction. Cases 1 and 12 fall into default
	 * once the box is fully open; before that, like case 0, they only set soft key 9.
	 */
	private void refreshMenu() {
		Platform.beginFrame();

		switch (lastAction) {
			case 0:
				Platform.setSoftKey(9, 0);
				break;
			case 1:
			case 12:
				if (transitionProgress != 500) {
					Platform.setSoftKey(9, 0);
					break;
				}
			default:
				menu.addItem(9, 1);
				menu.addItem(1, 0);
				menu.show();
				break;
			case 5:
				menu.addItem(2, 0);
				menu.addItem(7, 1);
				menu.show();
				break;
		}

		needsRedraw = true;
	}

	/**
	 * Releases the map, enemies, towers and effects and drops the shot arrays; the setup stages
	 * must run again before update or render.
	 */
	public final void releaseResources() {
		if (map != null) {
			map.dispose();
			map = null;
		}

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].release();
			enemies[i] = null;
		}

		enemies = null;

		if (resources != null) {
			resources = null;
		}

		if (towers != null) {
			for (int i = 0; i < towers.length; i++) {
				if (towers[i] != null) {
					towers[i].release();
					towers[i] = null;
				}
			}

			towers = null;
		}

		EffectManager.get().releaseAll();
		unitX = null;
		unitY = null;
		unitVelX = null;
		unitVelY = null;
		slotTypes = null;
		unitSlot = null;
	}

	public static boolean hasFlag(int flag) {
		if ((messageFlags & flag) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Bit i of flag selects names[i]. A flag with no matching single bit in the table still sets
	 * its bits and posts command 11, but leaves the previous text.
	 */
	public static void showMessage(int flag) {
		int i;

		// while a menu is open the message is shown on the next update
		if (menuOpen) {
			hasDeferredMessage = true;
			deferredMessage = flag;
			return;
		}

		messageFlags |= flag;
		pendingCommand = 11;

		int[] names = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,
									 52, 53, 54, -2, 55, 56, 57};

		for (i = 0; i < names.length; i++) {
			if (flag == 1 << i) {
				pendingMessage = Platform.getString(names[i]);
				return;
			}
		}
	}

	public static int getFlags() {
		return messageFlags;
	}

	public static void setFlags(int flags) {
		messageFlags = flags;
	}

	/**
	 * Pushes id onto the front of the 16-entry queue, dropping the oldest when full, and marks it
	 * earned.
	 */
	public final void recordAchievement(int id) {
		int i;

		if (newAchievements[0] != -1) {
			for (i = maxNewAchievements - 1; i > 0; i--) {
				newAchievements[i] = newAchievements[i - 1];
			}
		}

		newAchievements[0] = (short) id;
		achieved[id] = 1;
	}

	public static byte[] getAchievements() {
		return achieved;
	}

	public final boolean hasNewAchievement() {
		if (newAchievements[0] != -1) {
			return true;
		}

		return false;
	}

	public static boolean hasAchievement(int id) {
		if (achieved[id] == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Clears the streak counters, the cleared-level arrays and every achievement; the array
	 * lengths come from the constructor.
	 */
	public final void resetState() {
		winStreak = 0;
		perfectWinCount = 0;
		resetCounter = 0;

		for (int i = 0; i < modeOneCleared.length; i++) {
			modeOneCleared[i] = 0;
		}

		for (int i = 0; i < modeTwoCleared.length; i++) {
			modeTwoCleared[i] = 0;
		}

		for (int i = 0; i < 13; i++) {
			achieved[i] = 0;
		}
	}

	public static byte[] getModeOneCleared() {
		return modeOneCleared;
	}

	public static byte[] getModeTwoCleared() {
		return modeTwoCleared;
	}
}
