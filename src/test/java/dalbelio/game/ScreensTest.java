/*
 * Checks the screens reached from the main menu and the soft keys used during play. Menu positions
 * assume there is no save, so DOWN moves from index 0 straight to 2.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Credits, the info text and the soft keys from /cfg. */
public class ScreensTest
{
	@Test
	public void creditsWriteTheMidletVersionIntoTextThreeTwentyFour() throws Exception
	{
		toMenu();
		key(DOWN, FIRE); // credits (Resume is skipped without a save)
		waitFor("state", 4);
		byte[] line = ((byte[][]) statics("Assets", "glyphData"))[324];
		// Bytes 7, 9 and 11 hold the three parts of the version, each stored as 32 plus the digit.
		assertEquals(32 + 1, line[7]); // MIDlet-Version 1.0.0
		assertEquals(32 + 0, line[9]);
		assertEquals(32 + 0, line[11]);
		key(SOFT2);
		waitFor("state", 2);
	}

	@Test
	public void infoTextPagesForwardAndBackWithinItsPages() throws Exception
	{
		toMenu();
		key(DOWN, DOWN, FIRE);
		waitFor("state", 9);
		assertEquals(0, num("listIndex"));
		assertEquals(2, num("listMax"));
		key(UP);
		assertEquals(0, num("listIndex"));
		// SOFT1 and DOWN each move forward one page, so listIndex goes from 0 to 2, which is
		// listMax.
		key(SOFT1, DOWN);
		assertEquals(2, num("listIndex"));
		assertEquals(-1, num("leftLabelId")); // no "next" on the last page
		// On the last page, neither DOWN nor SOFT1 moves past listMax.
		key(DOWN, SOFT1);
		assertEquals(2, num("listIndex"));
		key(UP);
		assertEquals(1, num("listIndex"));
		key(SOFT2);
		waitFor("state", 2);
	}

	@Test
	public void softKeysOpenTheGameMenuAndTheInventoryAndGoBack() throws Exception
	{
		newGame();
		key(SOFT1);
		waitFor("state", 12);
		assertEquals(0, num("subMenu"));
		key(SOFT2);
		waitFor("state", 5);
		// SOFT2 during play opens the inventory (state 8), and pressing SOFT2 there goes back to
		// play.
		key(SOFT2);
		waitFor("state", 8);
		key(SOFT2);
		waitFor("state", 5);
	}
}
