/*
 * Runs the logos from state 1 to the title, state 2, checks that image 1 is marked unloaded, then
 * -4 opens the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LogoTest
{
	@Test
	public void logosLeadToTheTitleAndItsKeyToTheMenu() throws Exception
	{
		Phone.start(null);
		Rainbow6Game.stepCounter = 0;
		Phone.game.setState(1);
		Phone.waitFor(2);
		assertFalse(Rainbow6Game.imageLoaded[1]);
		Phone.key('5', 2);
		Phone.key(-4, 3);
	}
}
