/*
 * The phone stand-in's launcher. Siemens phones do not check PNG chunk CRCs, and they show what a
 * game draws on the screen's Graphics at any time. This turns the JDK decoder's CRC check off,
 * repaints the emulator's frames every 50 ms, then hands its arguments to MicroEmulator's window
 * (or to its headless runner when java.awt.headless is true).
 */
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.microemu.app.Headless;
import org.microemu.app.Main;

public class SiemensPhone implements Runnable
{
	public static void main(String[] args) throws Exception
	{
		// needs --add-exports java.desktop/sun.awt.image=ALL-UNNAMED on the java command line
		Class.forName("sun.awt.image.PNGImageDecoder").getMethod("setCheckCRC", new Class[] { Boolean.TYPE })
				.invoke(null, new Object[] { Boolean.FALSE });
		if (GraphicsEnvironment.isHeadless())
		{
			Headless.main(args);
			return;
		}
		Thread repainter = new Thread(new SiemensPhone());
		repainter.setDaemon(true);
		repainter.start();
		Main.main(args);
	}

	public void run()
	{
		while (true)
		{
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++)
			{
				frames[i].repaint();
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
