/*
 * Opens the pause menu from play with the cursor on item 0, resumes, reopens it and moves on to
 * leave for the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest
{
	@Test
	public void pauseMenuContinuesPlayOrGoesToTheTitle() throws Exception
	{
		Phone.newGame();
		Phone.key('1', 5);
		Phone.key(-4, 4);
		assertEquals(0, Rainbow6Game.menuItems[1][Rainbow6Game.menuCursor]);
		Phone.key(-4, 5);
		Phone.key(-4, 4);
		Phone.key(-59, 4);
		Phone.key(-4, 2);
	}
}
