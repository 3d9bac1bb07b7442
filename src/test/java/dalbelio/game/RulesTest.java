package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trigger rules the jobs rest on, then the config and the save without a record store. */
public class RulesTest
{
	@Test
	public void markAndClearChangeEveryTriggerWithTheIdAndIgnoreTwoFiftyFive() throws Exception
	{
		newGame();
		short[][] triggers = (short[][]) get("triggers");
		int door = trigger(0x11);
		int other = trigger(0x24);
		// The array is the game's own, so changes made here are seen by the game.
		triggers[other][0] = 0x11; // a second trigger with the door's id
		call("markSeen", (short) 0x11);
		assertEquals(0xC0, triggers[door][4]);
		assertEquals(0xC0, triggers[other][4]);
		call("clearSeen", (short) 0x11);
		assertEquals(0, triggers[door][4]);
		assertEquals(0, triggers[other][4]);
		triggers[other][0] = 0xFF;
		// Id 0xFF is ignored, even though a trigger now carries it.
		call("markSeen", (short) 0xFF);
		assertEquals(0, triggers[other][4]);
	}

	@Test
	public void aTriggerIsInReachOnlyWhenEnabledAndSeen() throws Exception
	{
		newGame();
		jump(LEFT); // the sergeant
		int sergeant = trigger(0x04);
		assertEquals(sergeant, num("activeTrigger"));
		short[][] triggers = (short[][]) get("triggers");
		// Neither 0x80 nor 0x40 alone is enough; both bits (0xC0) are needed.
		triggers[sergeant][4] = 0x80;
		frames(2);
		assertEquals(-1, num("activeTrigger"));
		triggers[sergeant][4] = 0x40;
		frames(2);
		assertEquals(-1, num("activeTrigger"));
		triggers[sergeant][4] = 0xC0;
		frames(2);
		assertEquals(sergeant, num("activeTrigger"));
	}

	@Test
	public void arrivalTriggersFireStandingAndWalkingTriggersOnlyOnTheMove() throws Exception
	{
		newGame();
		go(1, 90); // standing by the set-ids trigger at 100, which fires while walking
		frames(5);
		// 0xD0 is 0xC0 plus 0x10. Moving clears the 0xC0 bits and leaves 0x10.
		assertEquals(0xD0, flags(0x1E));
		key(RIGHT);
		frames(5);
		assertEquals(0x10, flags(0x1E));

		go(5, 50); // standing by the clear-ids trigger at 60, which fires on arrival
		frames(5);
		assertEquals(0x20, flags(0x3C));
	}

	@Test
	public void stageOneEnablesTheNightTruckOnlyOnceBothStoryIdsAreSet() throws Exception
	{
		stage(1, 7, 190); // the beer crate in the bar
		call("markSeen", (short) 0x67);
		take(); // nothing there, but the trigger has run
		// 0x02 gains the 0xC0 bits only after both 0x67 and 0x7D are set.
		assertEquals(0x02, flags(0x0C));
		call("markSeen", (short) 0x7D);
		key(FIRE);
		choose(1);
		waitFor("state", 16);
		assertEquals(0xC2, flags(0x0C));
	}

	@Test
	public void theGateOfStageTwoBlocksTheWayOnlyWhileItsFlagsAreSet() throws Exception
	{
		stage(2, 4, 200);
		// The player stops 21 short of the gate at 272, as at the edge of a map.
		walk(RIGHT, 272 - 21);
		key(RIGHT);
		assertEquals(272 - 21, num("playerX"));
		call("clearSeen", (short) 0x2F);
		walk(RIGHT, 300);
		assertTrue(num("playerX") >= 300);
	}

	@Test
	public void configReadsCrLfLinesSoftKeysByNameAndAFrameDelayThatIsNoNumber() throws Exception
	{
		newGame();
		Object midlet = statics("Midlet", "instance");
		assertEquals("-6", of(midlet, "leftSoftkey"));
		assertEquals("-7", of(midlet, "rightSoftkey"));
		// The configured delay gives 50, and a value that is not a number gives 5.
		assertEquals(50, callOn(midlet, "Midlet", "getFrameDelay"));
		field(midlet.getClass(), "frameDelay").set(midlet, "fast");
		assertEquals(5, callOn(midlet, "Midlet", "getFrameDelay"));

		field(midlet.getClass(), "leftSoftkey").set(midlet, "SOFT1"); // the key's name instead of its code
		key(SOFT1);
		waitFor("state", 12);
	}

	@Test
	public void withoutARecordStoreThereIsNoSaveToLoad() throws Exception
	{
		start();
		// A null target calls the static method.
		assertFalse((Boolean) callOn(null, "Assets", "hasSave"));
		assertFalse((Boolean) callOn(null, "Assets", "loadGame"));
		assertFalse((Boolean) get("saveExists"));
	}
}
