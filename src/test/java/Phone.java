import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/**
 * Starts the game the way the README does, through the phone stand-in, headless (each test class
 * runs in a JVM of its own), and presses keys as the emulator's thread would.
 */
public class Phone
{
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	static Rainbow6Game game;

	/**
	 * Starts with the given save file (null: none) and waits for the not-registered screen.
	 */
	static void start(byte[] save) throws Exception
	{
		new java.io.File("Rainbow6UC.sav").delete();
		if (save != null)
		{
			FileOutputStream file = new FileOutputStream("Rainbow6UC.sav");
			file.write(save);
			file.close();
		}
		System.setOut(new PrintStream(out, true));
		SiemensPhone.main(new String[] { "--appclassloader", "system", "Midlet" });
		waitFor(15);
		game = Rainbow6Game.instance;
	}

	/**
	 * Starts behind the licence check and opens the main menu, as the title's key does.
	 */
	static void menu(byte[] save) throws Exception
	{
		start(save);
		game.setState(2);
		key(-4, 3);
	}

	static void waitFor(final int state) throws Exception
	{
		until(() -> Rainbow6Game.gameState == state);
	}

	static void until(BooleanSupplier condition) throws Exception
	{
		for (int ms = 0; !condition.getAsBoolean(); ms++)
		{
			if (ms > 60000)
			{
				fail("not reached; state " + Rainbow6Game.gameState);
			}
			Thread.sleep(1);
		}
	}

	/**
	 * Presses and releases a key, then waits for the state it leads to.
	 */
	static void key(int key, int state) throws Exception
	{
		game.keyPressed(key);
		game.keyReleased(key);
		waitFor(state);
		if (state == 3 || state == 4)
		{
			// the next key may only come once the menu has been drawn, or it races the game thread
			until(() -> !Rainbow6Game.menuOpening && !Rainbow6Game.menuRedraw);
		}
	}

	static String output()
	{
		return out.toString();
	}

	/**
	 * Starts a new game from the main menu; returns on the help page that comes before play.
	 */
	static void newGame() throws Exception
	{
		menu(null);
		key(-4, 7);
		key('1', 8);
		key('1', 9);
		key('1', 16);
	}

	/**
	 * Parks the loop in state 6 during play (run() then only yields): the test steps the updates.
	 */
	static void park() throws Exception
	{
		newGame();
		key('1', 5);
		Midlet.instance.pauseApp();
		Thread.sleep(100);
	}

	/**
	 * Loads a level with fresh health and ammo, behind its briefing, and lets the camera settle.
	 */
	static void level(int level)
	{
		game.resetLevel(true);
		game.loadLevel(level);
		game.pendingState = 0;
		step(60);
	}

	static void step(int updates)
	{
		for (int i = 0; i < updates; i++)
		{
			game.updateGame();
			Rainbow6Game.frame++;
		}
	}

	/**
	 * The save file's 16 bytes.
	 */
	static byte[] save() throws Exception
	{
		byte[] data = new byte[16];
		RandomAccessFile file = new RandomAccessFile("Rainbow6UC.sav", "r");
		file.readFully(data);
		file.close();
		return data;
	}
}
