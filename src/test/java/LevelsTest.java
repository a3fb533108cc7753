/*
 * Walks levels 1 to 23 by pressing -1 in play, checking the world at each, then completes the game
 * and checks that Continue is greyed again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTest
{
	@Test
	public void levelsWorldsResultsMapAndGameComplete() throws Exception
	{
		Phone.newGame();
		Phone.key('1', 5);
		Phone.until(() -> Rainbow6Game.frame > 0);
		Phone.game.keyPressed(-1);
		Phone.until(() -> Rainbow6Game.levelIndex == 1);
		Phone.until(() -> Rainbow6Game.scrollX == 96);
		byte[] save = Phone.save();
		// At level 1 the save's level byte holds 0, the world's first level.
		assertEquals(0, save[3]);
		assertTrue(save[0] != 0 || save[1] != 0);
		for (int next = 2; next <= 23; next++)
		{
			Phone.game.keyPressed(-1);
			// Every third level opens a new world, reached through states 13 and 14; world 4 also
			// passes state 10.
			if (next % 3 == 0)
			{
				Phone.waitFor(13);
				Phone.key('1', 14);
				Phone.key('1', next == 12 ? 10 : 5);
				if (next == 12)
				{
					Phone.key('1', 5);
				}
			}
			final int level = next;
			Phone.until(() -> Rainbow6Game.levelIndex == level);
			// Three levels a world: level 7 is world 7 / 3 = 2.
			assertEquals(next / 3, Rainbow6Game.worldIndex);
		}
		Phone.game.keyPressed(-1);
		Phone.waitFor(13);
		Phone.key('1', 14);
		Phone.key('1', 12);
		Phone.key('1', 3);
		assertEquals(1, Rainbow6Game.itemFlags[0]);
	}
}
