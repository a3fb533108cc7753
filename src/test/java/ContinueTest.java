/*
 * Starts from a save naming level 3 and checks that Continue leads through help back to level 3,
 * world 1, with the save's stats.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void continueResumesTheSavedWorldWithTheSavedStats() throws Exception
	{
		Phone.menu(new byte[] { 100, 0, 0, 3, 0, 3, 3, 10, 1, 6, 5, 2, 8, 5, 3, 3 });
		// Zero here means Continue is offered.
		assertEquals(0, Rainbow6Game.itemFlags[0]);
		Phone.key(-59, 3);
		Phone.key(-4, 16);
		assertEquals(3, Rainbow6Game.levelIndex);
		assertEquals(1, Rainbow6Game.worldIndex);
		assertEquals(2, Rainbow6Game.stats[5]);
		assertEquals(5, Rainbow6Game.stats[7]);
		Phone.key('1', 5);
	}
}
