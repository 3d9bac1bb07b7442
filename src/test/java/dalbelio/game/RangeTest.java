/*
 * Tests the shooting range on stage 1, map 3. startRange stops the range from raising targets at
 * random, waits until all three lanes are empty and resets the score. Each test then raises
 * targets itself through popUp and sets score, moveSpeed or targetsLeft directly, so the results
 * can be predicted.
 */
package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The shooting range on stage 1, map 3. */
public class RangeTest
{
	private Object range;

	/** Starts the range; its own targets are held back, so that the test raises each one. */
	private void startRange() throws Exception
	{
		stage(1, 3, 150);
		key(FIRE);
		waitFor("state", 7);
		assertEquals(9, num("mapId"));
		range = get("hotdogShooter");
		Phone.field(range.getClass(), "random").set(range, new Random()
		{
			public int nextInt()
			{
				return 1; // never a new target
			}
		});
		for (int lane = 0; lane < 3; lane++)
		{
			// A lane counts as clear only when its target is inactive and its hit timer has run
			// out.
			while (((boolean[]) of(range, "targetActive"))[lane] || (lane("hitTimer", lane) > 0))
			{
				frames(1); // the targets raised before that sink
			}
		}
		// Reset after the lanes clear, since targets that sink while waiting can change the score.
		Phone.field(range.getClass(), "score").set(range, 0);
	}

	private int value(String name) throws Exception
	{
		return ((Number) of(range, name)).intValue();
	}

	private int lane(String name, int lane) throws Exception
	{
		return ((int[]) of(range, name))[lane];
	}

	private void raise(int lane) throws Exception
	{
		// popUp is public, so getMethod finds it; the loop then waits until targetY is at most 80,
		// where a shot counts as a hit.
		range.getClass().getMethod("popUp", int.class).invoke(range, lane);
		while (lane("targetY", lane) > 80)
		{
			frames(1);
		}
	}

	private void raiseAndLetSink(int lane) throws Exception
	{
		raise(lane);
		while (((boolean[]) of(range, "targetActive"))[lane])
		{
			frames(1);
		}
		// Two more frames let the score change from the sunken target take effect.
		frames(2);
	}

	@Test
	public void aWinEnablesTheWinIdsAndQuittingTheLossId() throws Exception
	{
		startRange();
		Phone.field(range.getClass(), "score").set(range, 93);
		// The gun has not moved and still hits lane 1, and the 7 that one hit scores takes 93 to
		// 100, which wins.
		raise(1);
		key(FIRE);
		waitFor("state", 5);
		assertEquals(3, num("mapId"));
		assertEquals(216, num("playerX"));
		assertEquals(0xC0, flags(0x7D)); // the bar door
		assertEquals(0xC0, flags(0x61)); // the prize
		assertEquals(0x03, flags(0x5E));

		call("markSeen", (short) 0x5C); // the range again, as the instructor's talk opens it
		go(3, 150);
		key(FIRE);
		waitFor("state", 7);
		key(SOFT2); // quit
		waitFor("state", 5);
		assertEquals(3, num("mapId"));
		assertEquals(0xC3, flags(0x5E)); // the instructor
	}

	@Test
	public void aShotScoresOnlyOnARisenTargetInTheGunsLane() throws Exception
	{
		startRange();
		// With speed 0, the target popped up in lane 0 never rises, so the shot that follows must
		// miss.
		Phone.field(range.getClass(), "moveSpeed").set(range, 0); // the target stays down
		range.getClass().getMethod("popUp", int.class).invoke(range, 0);
		key(LEFT, FIRE); // in lane 0, before the target has risen
		assertEquals(0, value("score"));
		Phone.field(range.getClass(), "moveSpeed").set(range, 6);
		raise(0);
		key(RIGHT, FIRE); // lane 1
		assertEquals(0, value("score"));
		key(LEFT, FIRE);
		assertEquals(7, value("score"));
	}

	@Test
	public void aSunkenTargetCostsPointsAndTheScoreStopsAtZero() throws Exception
	{
		startRange();
		Phone.field(range.getClass(), "score").set(range, 10);
		raiseAndLetSink(2);
		// Each sunken target costs 4 points: 10 drops to 6, while 2 drops to 0 instead of -2.
		assertEquals(6, value("score"));
		Phone.field(range.getClass(), "score").set(range, 2);
		raiseAndLetSink(2);
		assertEquals(0, value("score"));
	}

	@Test
	public void runningOutOfTargetsEndsAsALoss() throws Exception
	{
		startRange();
		// With only one target left, its popUp is the last one, and the range ends without a hit.
		Phone.field(range.getClass(), "targetsLeft").set(range, 1);
		range.getClass().getMethod("popUp", int.class).invoke(range, 1);
		waitFor("state", 5);
		assertEquals(0xC3, flags(0x5E));
		assertEquals(0, flags(0x7D));
	}

	@Test
	public void theGunStopsAtTheFirstAndLastLanes() throws Exception
	{
		startRange();
		// Three presses to the left and four to the right are more than the lanes allow, so the
		// gun stays at lane 0, then at lane 2.
		key(LEFT, LEFT, LEFT);
		assertEquals(0, value("lane"));
		key(RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(2, value("lane"));
	}
}
