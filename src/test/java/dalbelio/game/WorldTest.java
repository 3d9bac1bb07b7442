package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking, taking, the inventory, using items and the set-ids and clear-ids triggers, on stage 0. */
public class WorldTest
{
	@Test
	public void talkShowsLookTextThenTalkTextWhoseIdsEnableTheDoor() throws Exception
	{
		newGame();
		jump(LEFT); // the sergeant at 40
		key(FIRE);
		waitFor("state", 12);
		choose(0); // look
		waitFor("state", 16);
		assertEquals(0xB0, num("textId"));
		key(SOFT1);
		waitFor("state", 12);
		assertEquals(0, flags(0x11));
		choose(1); // talk
		waitFor("state", 16);
		assertEquals(0x05, num("textId"));
		assertEquals(0x10, num("iconIndex"));
		assertTrue(num("listMax") > 0);
		assertTrue((Boolean) get("backViewFlag")); // seen from behind
		assertEquals(0xC0, flags(0x11)); // the barracks door
		assertEquals(0, flags(0x04)); // the sergeant has had his say
		key(SOFT1);
		waitFor("state", 5);
	}

	@Test
	public void takeAddsTheItemAndUsesUpItsTriggerAndAnEmptyPlaceGivesNothing() throws Exception
	{
		newGame();
		go(6, 100); // the barracks, by the belt
		key(FIRE);
		waitFor("state", 12);
		choose(1); // take
		waitFor("state", 16);
		// The text for taking an item is 0x12B plus its id.
		assertEquals(0x12B + 2, num("textId"));
		assertEquals("[10, 2]", inventory().toString());
		assertEquals(0, flags(0x17));
		assertEquals(0xC1, flags(0x9F)); // item 2 enables 0x9F
		key(SOFT1);
		waitFor("state", 5);

		go(0, 222); // the bushes
		key(FIRE);
		waitFor("state", 12);
		choose(1);
		waitFor("state", 16);
		// An empty place shows one of three texts, so only the range is checked.
		assertTrue((num("textId") >= 0x128) && (num("textId") <= 0x12A));
		assertEquals("[10, 2]", inventory().toString());
		assertEquals(0xC0, flags(0x13));
	}

	@Test
	public void inventoryBrowsesStopsAtBothEndsAndShowsAnItemText() throws Exception
	{
		newGame();
		go(6, 100);
		take();
		key(SOFT2);
		waitFor("state", 8);
		assertEquals(0, num("inventoryIndex"));
		key(LEFT);
		assertEquals(0, num("inventoryIndex"));
		key(RIGHT);
		assertEquals(1, num("inventoryIndex"));
		key(RIGHT);
		assertEquals(1, num("inventoryIndex"));
		key(SOFT1);
		waitFor("state", 12);
		choose(0); // details
		waitFor("state", 16);
		// The details text of an item is 0xA3 plus its id.
		assertEquals(0xA3 + 2, num("textId"));
		key(SOFT1);
		waitFor("state", 8);
		key(SOFT2);
		waitFor("state", 5);
	}

	@Test
	public void anItemIsUsedUpOnItsTargetAndRefusedElsewhere() throws Exception
	{
		newGame();
		call("markSeen", (short) 0x24); // the key, as the old soldier's talk enables it
		go(7, 150);
		take();
		assertEquals("[10, 3]", inventory().toString());

		go(2, 60); // nothing near
		key(SOFT2);
		waitFor("state", 8);
		key(RIGHT, SOFT1);
		waitFor("state", 12);
		choose(1); // use
		waitFor("state", 16);
		// Text 1 is the refusal, and the key stays in the inventory.
		assertEquals(1, num("textId"));
		key(SOFT1);
		waitFor("state", 5);
		assertEquals("[10, 3]", inventory().toString());

		go(2, 150); // the kitchen lock
		key(FIRE);
		waitFor("state", 12);
		choose(2); // use an item, then back out and open the inventory only to browse
		waitFor("state", 8);
		key(SOFT2);
		waitFor("state", 5);
		key(SOFT2);
		waitFor("state", 8);
		// Opened only to browse, fire opens the item's menu rather than using it.
		key(RIGHT, FIRE);
		waitFor("state", 12); // the key's own menu: it is not used on the lock
		assertEquals("[10, 3]", inventory().toString());
		key(SOFT2);
		waitFor("state", 5);

		key(FIRE);
		waitFor("state", 12);
		choose(2); // use an item
		waitFor("state", 8);
		// Opened through "use an item", fire uses the item on the lock and removes it.
		key(RIGHT, FIRE);
		waitFor("state", 5);
		assertEquals("[10]", inventory().toString());
		assertEquals(0xC0, flags(0x28)); // the kitchen door
	}

	@Test
	public void setAndClearTriggersChangeTheTriggersTheyName() throws Exception
	{
		newGame();
		go(1, 20);
		// The duty officer starts at 0x02 and gains the 0xC0 bits when the trigger fires.
		assertEquals(0x02, flags(0x21));
		walk(RIGHT, 110); // past the set-ids trigger, which fires while walking
		assertEquals(0xC2, flags(0x21)); // the duty officer
		assertEquals(0x10, flags(0x1E)); // used up

		go(5, 0);
		assertEquals(0xC0, flags(0x13));
		walk(RIGHT, 40); // into the reach of the clear-ids trigger, which fires on arrival
		assertEquals(0, flags(0x13)); // the bushes on map 0
		assertEquals(0x20, flags(0x3C)); // used up
	}
}
