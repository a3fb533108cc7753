import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void keysAimFireAndReloadWhileEnemiesShootBack() throws Exception
	{
		Phone.newGame();
		Phone.key('1', 5);
		final Rainbow6Game game = Phone.game;
		// two keys at once, so that the enemies have no time to end the game before the checks
		game.keyPressed('6');
		game.keyPressed('5');
		Phone.until(() -> Rainbow6Game.playerX == 78 && game.shots > 0);
		game.keyReleased('6');
		game.keyReleased('5');
		game.keyPressed('*');
		assertEquals(8, Rainbow6Game.stats[7]);
		assertTrue(game.reloading);
		// the script's first command sends the scene's object 0 off to the left
		Phone.until(() -> Rainbow6Game.sprites[7][0][4] == -100);
		Phone.until(() -> Rainbow6Game.stats[5] < 3 || Rainbow6Game.gameState == 11);
		String output = Phone.output();
		assertTrue(output.indexOf("Vibrator: 50 ms") >= 0);
		assertTrue(output.indexOf("Melody: 500 bpm, 16 notes") >= 0);
		assertTrue(output.indexOf("Vibrator: 250 ms") >= 0);
		assertTrue(output.indexOf("Melody: 180 bpm, 4 notes") >= 0);
	}
}
