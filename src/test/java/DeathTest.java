/*
 * Reaches level 2 without firing, lets the enemies end play, and checks the restart at level 0
 * with health and rounds back at 3 and 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest
{
	@Test
	public void deathRestartsTheWorldsFirstLevelAndAKeyOpensThePauseMenu() throws Exception
	{
		Phone.newGame();
		Phone.key('1', 5);
		Phone.game.keyPressed(-1);
		Phone.until(() -> Rainbow6Game.levelIndex == 1);
		Phone.game.keyPressed(-1);
		Phone.until(() -> Rainbow6Game.levelIndex == 2);
		// State 11 follows the death, and a key from it opens the pause menu.
		Phone.waitFor(11);
		assertEquals(0, Rainbow6Game.levelIndex);
		assertEquals(3, Rainbow6Game.stats[5]);
		assertEquals(8, Rainbow6Game.stats[7]);
		assertEquals(0, Phone.game.shots);
		Phone.key('1', 4);
	}
}
