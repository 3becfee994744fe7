/*
 * Checks Menu's static level progress and one menu built by init and add calls, driven by onKey
 * and read back through update, which returns a choice once and null otherwise.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu widget's rules and the level progress it keeps.
 */
public class MenuTest {
	@Test
	public void theStageIsHeldToTheOpenLevels() throws Exception {
		Phone.boot();
		Menu.setFlagsAll(0);
		assertEquals(1, Menu.levelStates[0]);
		// With only level 0 open, stage 5 is held to 0; after two unlocks it is held to 2, and -1
		// rises to 0.
		Menu.setStage(5);
		assertEquals(0, Menu.getStage());
		Menu.unlockNext();
		Menu.unlockNext();
		Menu.setStage(5);
		assertEquals(2, Menu.getStage());
		Menu.setStage(-1);
		assertEquals(0, Menu.getStage());
	}

	@Test
	public void onlyARisingPercentIsANewBest() {
		Menu.levelScores[4] = 0;
		// 60 over 0 is stored and counts; an equal 60 or a lower 40 does not.
		assertTrue(Menu.isNewBest(4, 60));
		assertFalse(Menu.isNewBest(4, 60));
		assertFalse(Menu.isNewBest(4, 40));
		assertEquals(60, Menu.levelScores[4]);
	}

	@Test
	public void selectorsStayInRangeAndChoicesAreReportedOnce() throws Exception {
		Phone.start();
		Menu menu = new Menu();
		menu.init(0, 0, 4);
		menu.addSelector(3, "Sound", null, 0, 2, 1);
		menu.addOption(4, 0, "Start", null, 16);
		menu.addItem(1, 0);
		menu.addItem(5, 1);
		menu.onKey(Phone.RIGHT, 0);
		menu.onKey(Phone.RIGHT, 0);
		menu.onKey(Phone.RIGHT, 0);
		// Three RIGHTs leave the selector no higher than 2, and a LEFT then changes it without
		// reporting a choice.
		assertEquals(2, menu.getValue(3));
		menu.onKey(Phone.LEFT, 1);
		assertNull(menu.update(20));
		menu.onKey(Phone.DOWN, 0);
		menu.onKey(Phone.FIRE, 0);
		assertArrayEquals(new int[] {4, 1}, menu.update(20));
		assertNull(menu.update(20));
		menu.onKey(5, 3);
		assertArrayEquals(new int[] {4, 5}, menu.update(20));
	}

	@Test
	public void aTextBlockBreaksAtBackslashNAndReportsItsIdWithNothingSelectable() throws Exception {
		Phone.start();
		Menu menu = new Menu();
		menu.init(1, 1, 3);
		menu.addOption(7, 1, "One", null, -1);
		int one = menu.fitHeight(200, 320);
		// The escaped backslash-n stays two characters in the string and Menu breaks the block
		// there, adding one font height; a one-line maximum holds the result to it.
		menu.addOption(7, 1, "One\\nTwo", null, -1);
		assertEquals(one + Menu.font.getHeight(), menu.fitHeight(200, 320));
		assertEquals(one, menu.fitHeight(200, one));
		menu.onKey(Phone.FIRE, 0);
		assertArrayEquals(new int[] {7, 0}, menu.update(0));
	}
}
