/*
 * Checks that the host's pauseApp parks the loop in state 6 with stepCounter frozen, that startApp
 * resumes updates in state 2, and that -12 exits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HostPauseTest
{
	@Test
	public void pauseStopsUpdatesAndStartResumesThenRedKeyExits() throws Exception
	{
		Phone.start(null);
		Phone.game.setState(2);
		Midlet.instance.pauseApp();
		Phone.waitFor(6);
		Thread.sleep(100);
		int step = Rainbow6Game.stepCounter;
		Thread.sleep(200);
		assertEquals(step, Rainbow6Game.stepCounter);
		Midlet.instance.startApp();
		Phone.waitFor(2);
		Thread.sleep(100);
		assertTrue(Rainbow6Game.stepCounter > step);
		Phone.key(-12, 17);
	}
}
