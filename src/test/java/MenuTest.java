/*
 * Checks that the main menu's cursor moves and wraps, that greyed Continue does nothing, that help
 * returns to the menu and that the exit item ends the app.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	static void cursor(int key, int expected) throws Exception
	{
		Phone.key(key, 3);
		assertEquals(expected, Rainbow6Game.menuCursor);
	}

	@Test
	public void cursorWrapsContinueIsGreyedHelpAndExitWork() throws Exception
	{
		Phone.menu(null);
		assertEquals(1, Rainbow6Game.menuCursor);
		cursor(-59, 0);
		// -59 steps down and wraps from 0 to 6; -60 goes back.
		cursor(-59, 6);
		cursor(-60, 0);
		assertEquals(1, Rainbow6Game.itemFlags[0]);
		Phone.key(-4, 3);
		Thread.sleep(200);
		assertEquals(3, Rainbow6Game.gameState);
		cursor(-60, 1);
		cursor(-60, 2);
		Phone.key(-4, 16);
		Phone.key('1', 3);
		// Back from help the cursor is at 1 again.
		cursor(-60, 2);
		cursor(-60, 3);
		Phone.key(-4, 17);
	}
}
