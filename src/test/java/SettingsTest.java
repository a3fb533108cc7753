/*
 * Toggles the mode and the two settings at cursor 5 and 6 from the menu, checking the labels,
 * flags and save bytes 4 and 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void settingsToggleAndAreSaved() throws Exception
	{
		Phone.menu(null);
		Phone.key(-60, 3);
		Phone.key(-60, 3);
		Phone.key(-60, 3);
		Phone.key(-4, 3);
		assertEquals("Mode : Elite", Rainbow6Game.menuLabels[7]);
		assertEquals(1, Phone.save()[4]);
		Phone.key(-60, 3);
		Phone.key(-4, 3);
		assertEquals(4, Rainbow6Game.itemFlags[1]);
		assertEquals(2, Phone.save()[5]);
		Phone.key(-60, 3);
		Phone.key(-4, 3);
		assertEquals(4, Rainbow6Game.itemFlags[2]);
		// Byte 5 went 2 then 0, and back to 2 on toggling again: the cursor-6 setting keeps bit 1.
		assertEquals(0, Phone.save()[5]);
		Phone.key(-4, 3);
		assertEquals(2, Rainbow6Game.itemFlags[2]);
		assertEquals(2, Phone.save()[5]);
	}
}
