/*
 * Checks main menu navigation with no save: up and down wrap around and skip index 1, and choosing
 * the last entry ends the MIDlet.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	@Test
	public void upAndDownWrapAndSkipResumeWithoutASaveAndExitEndsTheMidlet() throws Exception
	{
		toMenu();
		// From index 0, DOWN gives 2 because index 1 is skipped, and after 4 it wraps to 0.
		int[] down = { 2, 3, 4, 0 };
		for (int index : down)
		{
			key(DOWN);
			assertEquals(index, num("menuIndex"));
		}
		int[] up = { 4, 3, 2, 0 };
		for (int index : up)
		{
			key(UP);
			assertEquals(index, num("menuIndex"));
		}
		key(UP);
		assertEquals(4, num("menuIndex"));
		press(FIRE); // exit
		long end = System.currentTimeMillis() + 5000;
		// The MIDlet shuts down asynchronously, so this polls for up to five seconds.
		while ((MIDletBridge.getMIDletAccess() != null) && (System.currentTimeMillis() < end))
		{
			Thread.sleep(10);
		}
		assertNull(MIDletBridge.getMIDletAccess()); // the emulator has let the MIDlet go
	}
}
