import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable
{
	public static Midlet instance;
	/**
	 * clipRects[i] = {x, y, w, h}: the world-coordinate window a sprite is seen through.
	 */
	public static final short[][] clipRects =
	{
		{
			120, 8, 24, 20
		},
		{
			196, 0, 48, 40
		}
	};
	/**
	 * spriteTypes[type]: 0 first image, 1 width, 2 height, 3 standing frame, 4 frame count, 5 frame
	 * step, 6-9 head box, 10-13 body box, 14-15 aim point, 16 not an enemy, 17 health, 18
	 * lifetime, 19 fire factor, 20 on being shot down (-1 nothing, 0 health gained, 1 health lost).
	 */
	public static final int[][] spriteTypes =
	{
		{
			44, 16, 24, 0, 3, 64, 5, 0, 10, 6, 2, 7, 13, 23, 8, 12, 0, 6, 0, 64, -1
		},
		{
			47, 16, 24, 0, 3, 64, 5, 0, 10, 6, 2, 7, 13, 23, 8, 12, 0, 9, 0, 128, -1
		},
		{
			50, 16, 24, 0, 3, 64, 5, 0, 10, 6, 2, 7, 13, 23, 8, 12, 0, 6, 0, 96, -1
		},
		{
			53, 16, 24, 0, 3, 64, 5, 0, 10, 6, 2, 7, 13, 23, 8, 12, 0, 6, 0, 64, -1
		},
		{
			56, 16, 24, 0, 3, 64, 5, 0, 10, 6, 2, 7, 13, 23, 8, 12, 1, 1, 0, 0, 1
		},
		{
			59, 8, 12, 0, 3, 64, 2, 0, 5, 3, 1, 4, 6, 11, 4, 6, 0, 3, 0, 64, -1
		},
		{
			62, 12, 8, 0, 1, 64, 0, 0, 11, 7, 0, 0, 11, 7, 6, 4, 1, 1, 200, 0, 0
		}
	};
	/**
	 * Bits 0-2 the world, 3-4 the screen, 5-6 how many enemies may be alive at once.
	 */
	public static final byte[] levelFlags =
	{
		32, 72, 112, 33, 73, 113, 34, 74, 114, 35, 75, 115, 36, 76, 116, 37, 77, 117, 38, 78, 118, 39, 79, 119
	};
	/**
	 * levelScripts[level][i] = {entry, x, y, targetX, targetY}. A spawn entry has bits 0-4 the
	 * type, 5-10 the clip rect (63 none) and 11-14 the attached scene-object slot (15 none).
	 * 0x1FF sends scene object 0 off to the left, 0x2FF brings it back, 0x3FF sets the spawn
	 * delay to x.
	 */
	public static final short[][][] levelScripts =
	{
		{
			{ 0x1FF, 0, 0, 0, 0 }, { 0x7FE0, 8, 64, 8, 24 }, { 0x7FE0, 72, 64, 72, 20 }, { 0x3FF, 40, 0, 0, 0 },
			{ 0x7FE4, -16, 30, 40, 30 }, { 0x7FE1, 100, 24, 56, 24 }, { 0x2FF, 0, 0, 0, 0 }
		},
		{
			{ 0x1002, 124, 36, 124, 8 }, { 0x7FE0, 100, 64, 100, 26 }, { 0x7FE5, 180, 4, 160, 4 },
			{ 0x7FE6, 140, 46, 140, 46 }, { 0x7FE3, 200, 28, 164, 28 }
		},
		{
			{ 0x7822, 210, 56, 210, 18 }, { 0x7FE0, 196, 64, 196, 24 }, { 0x7FE1, 288, 20, 250, 20 },
			{ 0x7FE4, 240, 64, 236, 28 }, { 0x7FE3, 264, 64, 264, 22 }, { 0x7FE5, 230, 2, 224, 2 }
		},
		{
			{ 0x7FE6, 70, 46, 70, 46 }, { 0x7FE4, -16, 30, 30, 30 }, { 0x7FE0, 8, 64, 8, 24 },
			{ 0x7FE1, 96, 20, 60, 20 }
		},
		{
			{ 0x7FE3, 100, 64, 104, 26 }, { 0x7FE5, 180, 2, 170, 2 }, { 0x7FE6, 130, 46, 130, 46 },
			{ 0x7FE0, 192, 24, 150, 24 }
		},
		{
			{ 0x17E0, 202, 64, 202, 22 }, { 0x7FE1, 288, 26, 250, 26 }, { 0x7FE4, 230, 64, 228, 30 },
			{ 0x7FE3, 270, 64, 268, 24 }, { 0x3FF, 30, 0, 0, 0 }, { 0x7FE5, 192, 4, 214, 4 }
		},
		{
			{ 0x7FE1, -16, 24, 20, 24 }, { 0x7FE0, 70, 64, 70, 22 }, { 0x7FE6, 50, 46, 50, 46 },
			{ 0x7FE5, 80, 2, 60, 2 }
		},
		{
			{ 0x7FE0, 96, 64, 100, 24 }, { 0x7FE4, 192, 30, 140, 30 }, { 0x7FE3, 170, 64, 168, 20 },
			{ 0x7FE1, 80, 28, 120, 28 }
		},
		{
			{ 0x7FE0, 200, 64, 200, 24 }, { 0x7FE1, 288, 20, 240, 20 }, { 0x7FE3, 262, 64, 262, 26 },
			{ 0x7FE5, 220, 2, 230, 2 }, { 0x7FE4, 180, 30, 216, 30 }
		},
		{
			{ 0x7FE3, 40, 64, 40, 22 }, { 0x7FE5, 10, 2, 20, 2 }, { 0x7FE0, 96, 26, 64, 26 }
		},
		{
			{ 0x7FE1, 96, 24, 110, 24 }, { 0x7FE0, 180, 64, 176, 22 }, { 0x7FE4, 150, 64, 146, 28 },
			{ 0x7FE6, 120, 46, 120, 46 }, { 0x7FE3, 140, 64, 140, 20 }
		},
		{
			{ 0x7822, 220, 56, 220, 18 }, { 0x7FE0, 196, 64, 196, 26 }, { 0x7FE1, 288, 22, 256, 22 },
			{ 0x7FE5, 270, 2, 250, 2 }, { 0x7FE3, 200, 64, 204, 24 }
		},
		{
			{ 0x7FE0, 20, 64, 20, 24 }, { 0x7FE1, -16, 26, 44, 26 }, { 0x7FE4, 96, 30, 70, 30 }
		},
		{
			{ 0x7FE3, 110, 64, 110, 22 }, { 0x7FE0, 160, 64, 160, 26 }, { 0x7FE6, 136, 46, 136, 46 },
			{ 0x7FE5, 120, 2, 140, 2 }
		},
		{
			{ 0x7FE1, 192, 24, 210, 24 }, { 0x7FE0, 250, 64, 250, 22 }, { 0x7FE3, 230, 64, 230, 26 },
			{ 0x7FE4, 288, 30, 266, 30 }, { 0x7FE5, 200, 2, 214, 2 }
		},
		{
			{ 0x7FE5, 30, 2, 40, 2 }, { 0x7FE0, 60, 64, 60, 24 }, { 0x7FE1, 96, 28, 70, 28 }
		},
		{
			{ 0x7FE0, 100, 64, 100, 22 }, { 0x7FE3, 170, 64, 170, 24 }, { 0x7FE4, 96, 64, 130, 28 },
			{ 0x7FE1, 192, 20, 150, 20 }
		},
		{
			{ 0x7FE1, 288, 24, 260, 24 }, { 0x7FE0, 200, 64, 200, 24 }, { 0x7FE6, 230, 46, 230, 46 },
			{ 0x7FE3, 236, 64, 236, 20 }, { 0x7FE5, 250, 2, 240, 2 }
		},
		{
			{ 0x7FE0, 10, 64, 10, 24 }, { 0x7FE3, 76, 64, 76, 22 }, { 0x7FE4, 40, 64, 40, 30 }
		},
		{
			{ 0x7FE1, 96, 22, 116, 22 }, { 0x7FE5, 160, 2, 150, 2 }, { 0x7FE0, 170, 64, 170, 26 },
			{ 0x7FE3, 130, 64, 134, 20 }
		},
		{
			{ 0x7822, 212, 56, 212, 18 }, { 0x7FE1, 288, 26, 260, 26 }, { 0x7FE0, 240, 64, 240, 24 },
			{ 0x7FE4, 192, 30, 200, 30 }, { 0x7FE3, 266, 64, 266, 22 }
		},
		{
			{ 0x7FE1, -16, 24, 30, 24 }, { 0x7FE0, 60, 64, 60, 22 }, { 0x7FE5, 80, 2, 70, 2 }
		},
		{
			{ 0x7FE0, 110, 64, 110, 24 }, { 0x7FE3, 150, 64, 150, 22 }, { 0x7FE6, 120, 46, 120, 46 },
			{ 0x7FE1, 192, 26, 166, 26 }, { 0x7FE4, 96, 30, 130, 30 }
		},
		{
			{ 0x7FE0, 200, 64, 200, 24 }, { 0x7FE1, 288, 22, 254, 22 }, { 0x7FE3, 230, 64, 230, 20 },
			{ 0x7FE5, 260, 2, 246, 2 }, { 0x3FF, 20, 0, 0, 0 }, { 0x7FE0, 264, 64, 264, 26 }
		}
	};
	/**
	 * sceneObjects[world][slot] = {image, x, y, layer}: layer 1 behind the sprites, 2 in front of
	 * them, 3 and 4 only beneath and above the sprite whose entry names the slot.
	 */
	public static final short[][][] sceneObjects =
	{
		{
			{ 63, 20, 32, 2 }, { 64, 150, 40, 1 }, { 65, 118, 26, 4 }
		},
		{
			{ 66, 96, 46, 2 }, { 67, 30, 36, 1 }, { 68, 200, 20, 3 }
		},
		{
			{ 64, 40, 40, 1 }, { 69, 110, 4, 1 }
		},
		{
			{ 66, 192, 46, 2 }, { 67, 130, 36, 1 }
		},
		{
			{ 68, 20, 20, 1 }, { 64, 230, 40, 2 }
		},
		{
			{ 69, 10, 6, 1 }, { 66, 0, 48, 2 }
		},
		{
			{ 67, 60, 38, 1 }, { 63, 210, 34, 2 }
		},
		{
			{ 68, 150, 24, 1 }, { 69, 250, 2, 1 }, { 64, 100, 42, 2 }
		}
	};

	public Midlet()
	{
		instance = this;
	}

	public void startApp()
	{
		if (Rainbow6Game.instance != null)
		{
			Rainbow6Game.instance.resumeGame();
			return;
		}
		Rainbow6Game.instance = new Rainbow6Game();
		Display.getDisplay(this).setCurrent(Rainbow6Game.instance);
		new Thread(this).start();
	}

	/**
	 * initialize() draws on the screen that the first paint() hands over, so it waits for it.
	 */
	public void run()
	{
		while (Rainbow6Game.screen == null)
		{
			Rainbow6Game.instance.pause(10);
		}
		Rainbow6Game.instance.initialize();
	}

	public void pauseApp()
	{
		Rainbow6Game.instance.pauseGame();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
