import static org.junit.Assert.*;

import java.io.RandomAccessFile;

import org.junit.Test;

public class SettingsTest
{
	static byte[] save() throws Exception
	{
		byte[] data = new byte[16];
		RandomAccessFile file = new RandomAccessFile("Rainbow6UC.sav", "r");
		file.readFully(data);
		file.close();
		return data;
	}

	@Test
	public void settingsToggleAndAreSaved() throws Exception
	{
		Phone.menu(null);
		Phone.key(-60, 3);
		Phone.key(-60, 3);
		Phone.key(-60, 3);
		Phone.key(-4, 3);
		assertEquals("Mode : Elite", Rainbow6Game.menuLabels[7]);
		assertEquals(1, save()[4]);
		Phone.key(-60, 3);
		Phone.key(-4, 3);
		assertEquals(4, Rainbow6Game.itemFlags[1]);
		assertEquals(2, save()[5]);
		Phone.key(-60, 3);
		Phone.key(-4, 3);
		assertEquals(4, Rainbow6Game.itemFlags[2]);
		assertEquals(0, save()[5]);
		Phone.key(-4, 3);
		assertEquals(2, Rainbow6Game.itemFlags[2]);
		assertEquals(2, save()[5]);
	}
}
