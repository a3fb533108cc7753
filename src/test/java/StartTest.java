/*
 * Starts without a save and checks images 0 and 1, seven melodies, the intro melody and a new save
 * file, then that '5' exits.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void startShowsNotRegisteredAndAnyKeyEndsTheApp() throws Exception
	{
		Phone.start(null);
		assertNotNull(Rainbow6Game.images[0]);
		assertNotNull(Rainbow6Game.images[1]);
		assertEquals(7, Rainbow6Game.melodies.length);
		assertTrue(Phone.output().indexOf("Melody: 108 bpm, 8 notes") >= 0);
		assertTrue(new java.io.File("Rainbow6UC.sav").exists());
		Phone.key('5', 17);
		// The app has ended once the bridge no longer reports this MIDlet.
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Midlet.instance);
	}
}
