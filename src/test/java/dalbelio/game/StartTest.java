package dalbelio.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadsAndShowsTitleThenMenu() throws Exception
	{
		Phone.toMenu();
		Phone.set("nextState", 1);
		Phone.waitFor("state", 1);
		Phone.key(Phone.FIRE);
		Phone.waitFor("state", 2);
		assertEquals(0, Phone.num("menuIndex"));
	}
}
