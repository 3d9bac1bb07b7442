package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage changes, endings, and save, quit and resume. */
public class StageTest
{
	@Test
	public void stageChangesZeroToOneBackToZeroAndOneToTwo() throws Exception
	{
		newGame();
		// Without this the truck cannot be reached.
		call("markSeen", (short) 0x20); // the truck, as the colonel's order enables it
		go(5, 190);
		key(FIRE);
		waitFor("stageId", 1);
		waitFor("state", 5);
		assertEquals(0, num("mapId"));
		assertEquals(30, num("playerX"));

		jump(RIGHT); // the truck back, at 100
		key(FIRE);
		waitFor("stageId", 0);
		waitFor("state", 5);
		assertEquals(5, num("mapId"));
		assertEquals(160, num("playerX"));
		// These are the flags that returning from stage 1 leaves on stage 0, with the item 10
		// kept.
		assertEquals(0xC8, flags(0x41));
		assertEquals(0xC1, flags(0x02));
		assertEquals(0x01, flags(0x20));
		assertEquals(0x00, flags(0x04));
		assertEquals("[10]", inventory().toString());

		jump(RIGHT); // the truck again, at 200
		key(FIRE);
		waitFor("stageId", 1);
		waitFor("state", 5);
		call("markSeen", (short) 0x0C); // the night truck
		go(5, 230);
		key(FIRE);
		waitFor("stageId", 2);
		waitFor("state", 5);
		assertEquals(0, num("mapId"));
		assertEquals(30, num("playerX"));
	}

	@Test
	public void endingFiveLeadsToCreditsSixToTitleAndFourBackToPlay() throws Exception
	{
		stage(2, 4, 150);
		call("markSeen", (short) 0x7C); // the alarm, which fires on arrival
		waitFor("state", 17);
		assertEquals(4, num("endingId"));
		// The text of an ending is 0x138 plus its id.
		assertEquals(0x138 + 4, num("textId"));
		key(DOWN);
		assertEquals(1, num("listIndex"));
		key(SOFT1);
		waitFor("state", 5);

		call("markSeen", (short) 0x81);
		go(5, 230);
		key(FIRE);
		waitFor("state", 17);
		assertEquals(5, num("endingId"));
		key(SOFT1);
		waitFor("state", 4);

		newGame();
		// A new game puts the player back on stage 0.
		go(5, 270); // the hole in the fence
		key(FIRE);
		waitFor("state", 17);
		assertEquals(6, num("endingId"));
		key(SOFT1);
		waitFor("state", 1);
		// A height of 220 tells the title picture apart.
		assertEquals(220, ((javax.microedition.lcdui.Image) get("backgroundImage")).getHeight()); // the title picture
	}

	@Test
	public void saveQuitAndResumeRestoreTheGame() throws Exception
	{
		newGame();
		go(6, 100);
		take(); // take the belt
		walk(RIGHT, 150);
		jump(RIGHT); // the old soldier at 200: his look text, then leave his menu without talking
		key(FIRE);
		waitFor("state", 12);
		choose(0);
		waitFor("state", 16);
		key(SOFT1);
		waitFor("state", 12);
		key(SOFT2);
		waitFor("state", 5);
		walk(LEFT, 150);
		// This x is the one saved, and resume must bring it back.
		int x = num("playerX");
		key(SOFT1); // game menu
		waitFor("state", 12);
		assertEquals(0, num("subMenu"));
		choose(0); // save
		waitFor("state", 16);
		assertEquals(0x13F, num("textId"));
		key(SOFT1);
		waitFor("state", 5); // back to play, not to the menu of the last look text

		walk(LEFT, 80);
		key(SOFT1);
		waitFor("state", 12);
		choose(1); // quit
		waitFor("state", 20);
		key(SOFT2); // no
		waitFor("state", 5);
		key(SOFT1);
		waitFor("state", 12);
		choose(1);
		waitFor("state", 20);
		key(SOFT1); // yes
		waitFor("state", 2);

		// With a save, DOWN reaches Resume at index 1, which MenuTest sees skipped.
		key(DOWN, FIRE); // resume
		waitFor("state", 3);
		waitFor("state", 5);
		assertEquals(0, num("stageId"));
		assertEquals(6, num("mapId"));
		assertEquals(x, num("playerX"));
		assertEquals("[10, 2]", inventory().toString());
		assertEquals(0, flags(0x17));
		assertEquals(0xC1, flags(0x9F));
	}
}
