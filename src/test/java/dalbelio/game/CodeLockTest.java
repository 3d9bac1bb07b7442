/*
 * Exercises the code lock by typing digit key codes into the emulated phone and reading the open
 * puzzle's fields by reflection. Each test first opens the lock with openLock, which sets lock;
 * secret, value and glyphs only work after that.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The code lock by the gate of stage 2, map 4. */
public class CodeLockTest
{
	/**
	 * The puzzle object read from the canvas once state 6 is reached; after the lock is opened
	 * again it must be fetched anew, together with its secret.
	 */
	private Object lock;

	private void openLock() throws Exception
	{
		stage(2, 4, 150);
		key(FIRE);
		waitFor("state", 6);
		lock = get("codeCracker");
	}

	private int[] secret() throws Exception
	{
		return (int[]) of(lock, "secret");
	}

	private int value(String name) throws Exception
	{
		return ((Number) of(lock, name)).intValue();
	}

	private static byte[] glyphs(int text) throws Exception
	{
		byte[] row = new byte[4];
		// Copies the first four bytes of the text row, so the assertion sees the marks as they
		// stood after the entered row.
		System.arraycopy(((byte[][]) statics("Assets", "glyphData"))[text], 0, row, 0, 4);
		return row;
	}

	/** Types the digits and '#'. */
	private static void enter(int... digits) throws Exception
	{
		for (int digit : digits)
		{
			// A digit is sent as its character code, so 3 becomes the key '3'.
			key('0' + digit);
		}
		key('#');
	}

	@Test
	public void theRightCodeOpensTheGateAndFiveWrongRowsRaiseTheAlarm() throws Exception
	{
		openLock();
		assertEquals(0xC0, flags(0x2F)); // the gate is shut
		int[] code = secret();
		enter(code);
		waitFor("state", 5);
		frames(3);
		assertEquals(0, flags(0x2F)); // cleared by 0x7A, which the right code enables
		assertEquals(0xC0, flags(0x7B)); // the way on to map 5
		walk(RIGHT, 300);
		assertEquals(true, num("playerX") >= 300); // past the gate at 272

		go(4, 150);
		key(FIRE);
		waitFor("state", 6);
		lock = get("codeCracker");
		code = secret();
		for (int row = 0; row < 5; row++)
		{
			// Swapping the first two digits keeps all four digits but puts two out of place, so no
			// row matches and the fifth row ends the game.
			enter(code[1], code[0], code[2], code[3]);
		}
		waitFor("state", 17); // the alarm: ending 4
		assertEquals(4, num("endingId"));
	}

	@Test
	public void eachRowMarksDigitsInPlaceElsewhereAndAbsent() throws Exception
	{
		openLock();
		int[] code = secret();
		int absent = 0;
		// Finds the smallest digit missing from the code: for a code 0 3 1 5 it tries 0 and 1,
		// then stops at 2.
		while ((absent == code[0]) || (absent == code[1]) || (absent == code[2]) || (absent == code[3]))
		{
			absent++;
		}
		enter(code[0], code[2], absent, code[3]);
		assertEquals(1, value("row"));
		assertArrayEquals(new byte[] { (byte) (32 + code[0]), 49, 48, (byte) (32 + code[3]) }, glyphs(260));
		assertArrayEquals(new byte[] { (byte) (32 + code[0]), 48, 48, (byte) (32 + code[3]) }, glyphs(261));
	}

	@Test
	public void repeatsAreRefusedStarDeletesAndHashChecksOnlyAFullRow() throws Exception
	{
		openLock();
		// The second '1' repeats a digit already in the row and is refused, so only one digit
		// counts.
		key('1', '1');
		assertEquals(1, value("digitCount"));
		key('2', '3', '#');
		assertEquals(3, value("digitCount"));
		assertEquals(0, value("row"));
		key('*');
		assertEquals(2, value("digitCount"));
		key(SOFT1); // the left soft key deletes too
		assertEquals(1, value("digitCount"));
	}
}
