/*
 * Starts from a save with level bytes -1 and Elite set, and checks that the settings are read,
 * Continue is greyed and no melody plays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SavedSettingsTest
{
	@Test
	public void savedSettingsAreReadAtStartAndSoundOffPlaysNoIntroNorContinue() throws Exception
	{
		// a setting saved before any game: frame and level are still -1
		Phone.menu(new byte[] { -1, -1, -1, -1, 1, 0, 3, 10, 1, 6, 5, 3, 8, 8, 3, 3 });
		assertEquals(-1, Phone.output().indexOf("Melody"));
		assertEquals(1, Rainbow6Game.difficulty);
		assertEquals("Mode : Elite", Rainbow6Game.menuLabels[7]);
		// Byte 5 is 0, so both toggles read 4, as SettingsTest sees after toggling each.
		assertEquals(4, Rainbow6Game.itemFlags[1]);
		assertEquals(4, Rainbow6Game.itemFlags[2]);
		assertEquals(1, Rainbow6Game.itemFlags[0]);
	}
}
