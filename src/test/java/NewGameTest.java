/*
 * Starts a new game through the briefing to help, checks world 0, stats 3, 5 and 8 and image 30,
 * then plays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void newGameShowsTheBriefingAndHelpThenPlaysWorldZero() throws Exception
	{
		Phone.newGame();
		assertNotNull(Rainbow6Game.images[30]);
		assertEquals(0, Rainbow6Game.worldIndex);
		assertEquals(3, Rainbow6Game.stats[5]);
		assertEquals(5, Rainbow6Game.stats[4]);
		assertEquals(8, Rainbow6Game.stats[7]);
		Phone.key('1', 5);
	}
}
