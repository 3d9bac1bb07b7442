package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, walking, travel and the quick jump, on stage 0 of the bundled data. */
public class PlayTest
{
	@Test
	public void newGameStartsStageZeroOnMapZeroWithItemTen() throws Exception
	{
		newGame();
		assertEquals(0, num("stageId"));
		assertEquals(0, num("mapId"));
		assertEquals(89, num("playerX"));
		assertEquals("[10]", inventory().toString());
	}

	@Test
	public void walkingMovesPlayerAndCameraAndEdgesStopHim() throws Exception
	{
		newGame();
		walk(RIGHT, 200);
		assertTrue(num("playerX") >= 200);
		assertTrue(num("cameraX") > 0);
		walk(RIGHT, 299);
		// The player stops exactly at 299 (320 - 21), and the camera stops at 144 (320 - 176).
		assertEquals(320 - 21, num("playerX"));
		assertEquals(320 - 176, num("cameraX"));
		walk(LEFT, 0);
		assertEquals(0, num("playerX"));
		assertEquals(0, num("cameraX"));
	}

	@Test
	public void edgeExitAndDoorLandWhereTheWalkthroughSays() throws Exception
	{
		newGame();
		walk(RIGHT, 299);
		key(FIRE); // exit at the right edge of map 0
		arrive(1);
		// Each edge exit lands near the opposite edge of the map it leads to.
		assertTrue(num("playerX") < 16);
		key(FIRE); // exit at the left edge of map 1: back to the right edge of map 0
		arrive(0);
		assertTrue(num("playerX") > 280);

		// The door is out of reach until it is marked.
		call("markSeen", (short) 0x11); // the barracks door, which the sergeant opens
		walk(LEFT, 190);
		jump(LEFT);
		assertEquals(trigger(0x11), num("activeTrigger"));
		key(FIRE);
		arrive(6);
		assertEquals(40, num("playerX"));
	}

	@Test
	public void quickJumpGoesToTheNearestEnabledTriggerOnEachSide() throws Exception
	{
		newGame();
		jump(RIGHT); // from x 89 past the barracks door at 160, not enabled yet, to the bushes at 232
		assertEquals(trigger(0x13), num("activeTrigger"));
		walk(LEFT, 100);
		jump(LEFT); // to the sergeant at 40
		assertEquals(trigger(0x04), num("activeTrigger"));
	}
}
