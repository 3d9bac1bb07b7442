package dalbelio.game;

import static dalbelio.game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void loadingScreenThenTitleThenOnAKeyTheMainMenu() throws Exception
	{
		start(); // waits through the loading screen (state 0) for the title (state 1)
		// The bundled data holds 342 text rows.
		assertEquals(342, ((byte[][]) statics("Assets", "glyphData")).length);
		key(FIRE);
		waitFor("state", 2);
		assertEquals(0, num("menuIndex"));
	}
}
