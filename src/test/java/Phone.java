import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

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
		Rainbow6Game.stepCounter = 0;
		game.setState(2);
		key(-4, 3);
	}

	static void waitFor(int state) throws Exception
	{
		for (int ms = 0; Rainbow6Game.gameState != state; ms++)
		{
			if (ms > 30000)
			{
				fail("state " + Rainbow6Game.gameState + ", not " + state);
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
	}

	static String output()
	{
		return out.toString();
	}
}
