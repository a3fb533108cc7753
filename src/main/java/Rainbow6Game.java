/*
 * Runs a side-scrolling shooting game on a 96x64 off-screen buffer that is copied to the screen 2
 * pixels from the left edge. A worker thread calls updateFrame over and over until gameState
 * becomes 17. gameState picks what each tick does (splash screens, title, menus, gameplay,
 * results, map and message screens), and keyPressed moves between states. During play (state 5),
 * even ticks run updateGame, which handles input, the camera ease, spawning from
 * Midlet.levelScripts and sprite updates, and odd ticks run drawGame. Sprites are rows of 20
 * shorts in one static table, read with per-type data from Midlet.spriteTypes. Images are marked
 * for loading and then rebuilt as PNG streams from one packed resource, and settings and progress
 * are kept in a small save file.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rainbow6Game extends Canvas implements Runnable
{
	public static Rainbow6Game instance;
	/**
	 * Each row becomes one Melody in initialize. Its first byte, shifted left by 2, is passed to
	 * setBPM, and the remaining bytes are taken in pairs for appendNote. Rows are played by index:
	 * 0 at startup, 1 on each shot, 2 and 6 on kills and healing, 3 on damage, 4 on results and
	 * game end, and 5 on death.
	 */
	public static final byte[][] melodyNotes =
	{
		{
			0x1B, 0xA, 0x3,  0x3A, 0x4,  0xC, 0x4,  0x3A, 0x3,  0x10, 0x4,  0xC, 0x4,  0x10, 0x4,  0xE, 0x3
		},
		{
			0x7D, 0xC, 0x5,  0xB, 0x5,  0xA, 0x5,  0xC, 0x5,  0xB, 0x5,  0xA, 0x5,  0x9, 0x5,  0x8, 0x5,
			0x7, 0x5,  0x6, 0x5,  0x5, 0x5,  0x4, 0x5,  0x3, 0x5,  0x2, 0x5,  0x1, 0x5,  0x0, 0x5
		},
		{
			0x7D, 0xC, 0x5,  0xB, 0x5,  0xA, 0x5,  0xC, 0x5,  0xB, 0x5,  0xA, 0x5,  0x9, 0x5,  0x8, 0x5,
			0x7, 0x5,  0x6, 0x5,  0x5, 0x5,  0x4, 0x5,  0x3, 0x5,  0x2, 0x5,  0x1, 0x5,  0x0, 0x5,
			0x3A, 0x3,  0xC, 0x3,  0x13, 0x3,  0x18, 0x3,  0x1F, 0x3
		},
		{
			0x2D, 0x8, 0x5,  0x5, 0x5,  0x4, 0x5,  0x0, 0x5
		},
		{
			0x1B, 0x5, 0x4,  0x0, 0x4,  0x5, 0x4,  0xC, 0x3,  0x3A, 0x4,  0x7, 0x4,  0x7, 0x4,  0x7, 0x3
		},
		{
			0x19, 0x7, 0x4,  0x3A, 0x4,  0x7, 0x4,  0xC, 0x2,  0xC, 0x3,  0xC, 0x4,  0xC, 0x5,  0x3A, 0x4,  0x7, 0x4,
			0x3A, 0x4,  0xC, 0x4,  0x10, 0x2,  0x10, 0x3,  0x10, 0x4,  0x10, 0x5
		},
		{
			0x37, 0x25, 0x6,  0x27, 0x6,  0x29, 0x6,  0x2B, 0x6,  0x2D, 0x6,  0x2F, 0x6,  0x25, 0x6,  0x27, 0x6,
			0x29, 0x6,  0x2D, 0x6,  0x2F, 0x6,  0x31, 0x6,  0x25, 0x6,  0x27, 0x6,  0x29, 0x6,  0x2B, 0x6,
			0x2D, 0x6,  0x2F, 0x6,  0x31, 0x6,  0x27, 0x6,  0x35, 0x6,  0x37, 0x6,  0x39, 0x6
		}
	};
	/**
	 * Copied into stats for a new game. By use: 0 cooldown after a shot, 1 reload time, 2 recoil
	 * step, 3 player tween speed, 4 maximum health, 5 health, 6 magazine size, 7 ammo, 8 ammo
	 * level at or below which the ammo icon blinks, and 9 damage per shot. The defaults start at 3
	 * of 5 health with a full magazine of 8.
	 */
	public static final byte defaultStats[] =
	{
		3, 10, 1, 6, 5, 3, 8, 8, 3, 3
	};
	public static final String menuTitles[] =
	{
		"Main Menu", "Game Paused"
	};
	/**
	 * Row 0 is the main menu and row 1 the pause menu. Each entry indexes both menuLabels and
	 * itemFlags, and handleMenuKey returns that entry as its action code.
	 */
	public static final byte menuItems[][] =
	{
		{
			0, 5, 3, 4, 7, 1, 2
		},
		{
			6, 0, 3, 4, 1, 2
		}
	};
	/**
	 * An easing curve with 48 steps from 0 to 255. Tween counters hold a table position in 8.8
	 * fixed point, so counter >> 8 picks the entry and the product with a distance is shifted
	 * right by 8. A counter that grows by 512 per tick covers the table in 24 ticks.
	 */
	public static final short easeTable[] =
	{
		0, 1, 2, 3, 4, 6, 8, 11, 
		14, 18, 22, 27, 32, 38, 44, 51, 
		58, 66, 74, 83, 92, 102, 112, 123, 
		134, 144, 154, 163, 172, 180, 188, 195, 
		202, 208, 214, 219, 224, 229, 232, 238, 
		241, 244, 246, 248, 250, 252, 254, 255
	};
	/**
	 * Indexed [bobIndex][axis][frame & 15] to give x and y offsets for the player sprite. Row 0
	 * gives a slow vertical sway of up to 2 pixels, and row 1, used on a tick that fires, gives a
	 * larger shake.
	 */
	public static final byte bobOffsets[][][] =
	{
		{
			{
				0, 0, 0, 0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 0, 0, 0
			},
			{
				0, -1, -1, -2, -2, -2, -1, -1, 
				0, 1, 1, 2, 2, 2, 1, 1
			}
		},
		{
			{
				0, -4, 7, 9, -4, -7, 9, 4, 
				-7, 4, 0, -7, -4, -9, 7, 4
			},
			{
				0, -7, 4, -9, 7, -4, 4, 9, 
				0, -7, 9, 7, -9, 7, -4, 7
			}
		}
	};
	static Thread thread;
	static Image buffer;
	static Graphics bufferGraphics;
	static Graphics screen;
	/**
	 * Game state numbers used here: 0 idle, 1 splash, 2 title, 3 main menu, 4 pause menu, 5
	 * playing, 6 paused while loading, 7-12 and 16 picture screens, 13 and 14 results and map, 15
	 * message, 17 exit.
	 */
	static int gameState = 0;
	static int previousState = -1;
	/**
	 * Counts logic ticks in play. -1 means no game has started, and setState(3) enables Continue
	 * only while it is above 0.
	 */
	static int frame = -1;
	static int stepCounter;
	/**
	 * True while bufferGraphics has the full-buffer clip. drawClipped clears it, so that the next
	 * drawSprite restores the full clip once instead of on every call.
	 */
	static boolean clipFull = true;
	static Melody[] melodies;
	static Font plainFont;
	static Font boldFont;
	static boolean menuOpening;
	static boolean menuRedraw;
	/**
	 * Vertical shift of the menu list in pixels. handleMenuKey sets it to ±12, and drawMenu moves
	 * it 4 toward zero per frame.
	 */
	static int scrollOffset;
	/**
	 * Frames left in the menu's opening animation, which widens the clip from the centre.
	 */
	static int slideFrames;
	static int menuIndex;
	static int menuCursor;
	static String[] menuLabels =
	{
		"Continue Game        ", "Sound                ", "Vibration            ", "Help                 ", "Exit                 ", "New Game             ", "Main Menu            ", "Mode : Recruit"
	};
	/**
	 * Flags per menu label. 0x1 greys the row and blocks its selection, 0x2 and 0x4 pick one of
	 * two check icons (6 - flag swaps them), and 0x8 marks elite mode.
	 */
	static byte[] itemFlags =
	{
		0, 2, 2, 0, 0, 0, 0, 0
	};
	static byte[] offsetTable; // image offset table from the start of the resource file
	static boolean[] imageLoaded;
	/**
	 * Number of images marked for loading that do not exist yet. drawLoadingBar uses it as the
	 * total.
	 */
	static int pendingImages;
	static Image[] images;
	static byte imageBuffer[];
	static byte rawBytes[];
	static int writePos;
	static int readPos;
	static byte[] saveData;
	static File saveFile;
	/**
	 * Indexed [type][slot][field]. Types 0-6 are enemies and pickups, and type 7 is scene objects.
	 * Fields: 0 flags (0x1 can attack, 0x2 present, 0x4 dying, 0x8 passive), 1 attached scene slot
	 * (15 none), 2-3 tween start, 4-5 position, 6-7 tween target, 8 tween counter, 9 tween step,
	 * 10 frame and 11 target frame (8.8), 12 frame step, 13 lifetime, 14 attack timer, 15 attack
	 * timer step, 16 hit points, 17 first image, 18 clip rect (63 none), 19 draw layer.
	 */
	static short[][][] sprites;
	/**
	 * Four ring-buffer slots of {state, x, y}, written at particleIndex. State 1-23 is a muzzle
	 * flash, 64 and above is an incoming-hit ring, and 0 is free.
	 */
	static byte[][] particles;
	static int particleIndex;
	static int pendingCommand;
	/**
	 * Four ring-buffer slots of {timer, x, y}. The timer counts down from 4 and picks the sprite
	 * drawn.
	 */
	static byte[][] popups;
	static int popupIndex;
	static int scrollX;
	/**
	 * Camera position where 256 units are one 96-pixel screen. scrollX is derived from it as
	 * cameraX * 96 >> 8.
	 */
	static int cameraX;
	static int cameraStartX;
	static int cameraTargetX;
	/**
	 * Level to resume, read from the save. It is -1 when there is none, and startGame clears it
	 * after use.
	 */
	static int savedLevel = -1;
	int cameraTween;
	static int commandIndex;
	static int levelIndex = -1;
	static int worldIndex = -1;
	static int difficulty = 0;
	int defeatCount;
	int spawnCount;
	int hitFlashTimer;
	int blinkTimer;
	int announceTimer;
	int announceDir;
	int pendingState;
	int spawnDelay;
	/**
	 * Height in pixels of the black bars drawn at the top and bottom during level intros. Spawning
	 * waits until it is 0.
	 */
	static int letterbox = 0;
	int hitSequence;
	boolean attackHeld;
	boolean attackActive;
	boolean reloading;
	int cooldown;
	int kickFrame;
	int moveDirection;
	boolean moveHeld;
	boolean scrolling;
	boolean levelEndRequested;
	int hitX;
	int hitY;
	static boolean introPending = true;
	boolean soundOn;
	boolean vibrateOn;
	static byte[] stats;
	int shots;
	int kills;
	int hits;
	int hurts;
	int bonusCount;
	long startTime;
	static int playerX;
	static int playerY;
	/**
	 * Counter step for the player tween. stats[3] << 8 with the default 6 gives 1536, which covers
	 * the easing table in 8 ticks.
	 */
	static int moveTween;
	static int moveStep;
	static int fromX;
	static int fromY;
	static int toX;
	int toY;
	boolean scrollLocked;

	/**
	 * Builds a number from only the decimal digits of the string and skips every other character.
	 * For example, "12-34x5" gives 12345. null gives 0.
	 */
	long parseDigits(String str)
	{
		long n = 0;
		if (str == null)
		{
			return 0;
		}
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c >= 0x30 && c <= 0x39)
			{
				n = n * 10 + (c - 0x30);
			}
		}
		return n;
	}

	/**
	 * Must run after paint has supplied screen, because loadImage(0, 2) draws the loading bar
	 * there. The two mode-0 calls only mark images 0 and 1, and the mode-2 call loads them.
	 */
	public void initialize()
	{
		buffer = Image.createImage(96, 64);
		bufferGraphics = buffer.getGraphics();
		loadImage(0, 0);
		loadImage(1, 0);
		loadImage(0, 2);
		MelodyComposer composer = new MelodyComposer();
		melodies = new Melody[melodyNotes.length];
		try
		{
			for (int i = 0; i < melodyNotes.length; i++)
			{
				// If any composer call throws, the catch ends the loop, and the remaining melodies
				// entries stay null.
				composer.setBPM(melodyNotes[i][0] << 2);
				int j;
				for (j = 1; j < melodyNotes[i].length; j += 2)
				{
					composer.appendNote(melodyNotes[i][j], melodyNotes[i][j + 1]);
				}
				melodies[i] = composer.getMelody();
				composer.resetMelody();
			}
		}
		catch (Exception e)
		{
		}
		composer = null;
		// The slot count per type caps how many sprites of that type can be active at once. Type 7
		// holds the scene objects.
		sprites = new short[8][][];
		sprites[2] = new short[2][20];
		sprites[3] = new short[2][20];
		sprites[4] = new short[3][20];
		sprites[5] = new short[3][20];
		sprites[0] = new short[3][20];
		sprites[1] = new short[3][20];
		sprites[6] = new short[1][20];
		sprites[7] = new short[4][20];
		soundOn = true;
		vibrateOn = true;
		stats = new byte[defaultStats.length];
		particles = new byte[4][3];
		popups = new byte[4][3];
		// 6 header bytes plus one byte per stat. See saveGame for the layout.
		saveData = new byte[6 + stats.length];
		saveFile = new File();
		initFonts();
		// The menu is set before loadGame because loadGame calls the toggle methods, which flip
		// itemFlags to match the loaded settings.
		setMenu(0);
		loadGame();
		if (soundOn)
		{
			melodies[0].play();
		}
		setState(1);
		// copy protection: the phone's IMEI has to end in 5152
		if (parseDigits(System.getProperty("com.siemens.IMEI")) % 10000L != 5152L)
		{
			setState(15);
		}
		// The worker thread starts last, so gameState is already set when updateFrame first runs.
		thread = new Thread(this);
		thread.start();
	}

	public void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
		}
	}

	public void run()
	{
		// State 6 is the loading pause. No frame work happens then, but the loop keeps yielding.
		while (gameState != 17)
		{
			if (gameState != 6)
			{
				updateFrame();
			}
			Thread.yield();
		}
		Midlet.instance.destroyApp(true);
	}

	public void drawSprite(int imageIndex, int x, int y)
	{
		if (!clipFull)
		{
			bufferGraphics.setClip(0, 0, 96, 64);
			clipFull = true;
		}
		bufferGraphics.drawImage(images[imageIndex], x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void drawClipped(int imageIndex, int x, int y, int clipX, int clipY, int clipW, int clipH)
	{
		bufferGraphics.setClip(clipX, clipY, clipW, clipH);
		// Records the changed clip so that the next drawSprite resets it to the full buffer.
		clipFull = false;
		bufferGraphics.drawImage(images[imageIndex], x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Picks a w by h cell at (offX + w*column, offY + h*row) from a sheet and restores the
	 * caller's clip. Example: digit 3 uses offset 12.
	 */
	public void drawCell(int offX, int offY, int imageIndex, int column, int row, int x, int y, int w, int h)
	{
		int clipX = bufferGraphics.getClipX();
		int clipY = bufferGraphics.getClipY();
		int clipWidth = bufferGraphics.getClipWidth();
		int clipHeight = bufferGraphics.getClipHeight();
		bufferGraphics.clipRect(x, y, w, h);
		bufferGraphics.drawImage(images[imageIndex], x - (offX + w * column), y - (offY + h * row), Graphics.LEFT | Graphics.TOP);
		bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void drawBackground(int baseX, int baseY)
	{
		// The background image holds three 96x64 screens stacked vertically, and each is drawn
		// shifted so that its band lands at y 0, side by side horizontally. With scrollX 48,
		// screen one is drawn at x -48 and screen two at x 48, shifted up 64. The tests skip any
		// screen that is fully outside the view.
		if (scrollX < 96)
		{
			drawSprite(33 + worldIndex, -scrollX + baseX, baseY);
		}
		if (scrollX > 0 && scrollX < 192)
		{
			drawSprite(33 + worldIndex, -scrollX + baseX + 96, baseY - 64);
		}
		if (scrollX > 96)
		{
			drawSprite(33 + worldIndex, -scrollX + baseX + 192, baseY - 128);
		}
	}

	public void drawDigit(int x, int y, int digit)
	{
		drawCell(0, 0, 7, digit, 0, x, y, 4, 5);
	}

	public synchronized void updateFrame()
	{
		boolean drawBuffer = false;
		if (gameState == 0)
		{
			return;
		}
		switch (gameState)
		{
		// Splash sequence, one step per tick: steps 1-2 draw the first picture, 3 waits 2 s, 4
		// draws the second picture, 5 waits, and 6 unmarks image 1 and goes to the title.
		case 1:
			stepCounter++;
			if (stepCounter <= 2)
			{
				screen.setColor(0);
				screen.setClip(0, 0, 100, 64);
				screen.fillRect(0, 0, 100, 64);
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, 96, 64);
				drawCell(0, 0, 1, 0, 0, 0, 7, 96, 49);
				drawBuffer = true;
			}
			if (stepCounter == 3 || stepCounter == 5)
			{
				pause(2000);
			}
			if (stepCounter == 4)
			{
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, 96, 64);
				drawCell(0, 49, 1, 0, 0, 0, 4, 96, 28);
				drawCell(0, 77, 1, 0, 0, 0, 38, 96, 19);
				drawBuffer = true;
			}
			if (stepCounter == 6)
			{
				loadImage(1, 1);
				setState(2);
			}
			break;
		case 2:
			stepCounter++;
			drawSprite(0, 0, 0);
			// The prompt shows for 12 ticks out of every 16.
			if ((stepCounter & 0xF) >= 4)
			{
				drawCell(0, 141, 0, 0, 0, 67, 57, 22, 7);
			}
			// The arrow moves down 57..60 while bit 2 is clear and back 61..58 while it is set.
			// For example, stepCounter 5 gives 57 + 4 - 1 = 60.
			drawCell(54, 141, 0, 0, 0, 89, (stepCounter & 4) == 0 ? 57 + (stepCounter & 3)
				: 57 + (4 - (stepCounter & 3)), 7, 5);
			drawBuffer = true;
			break;
		case 3:
			drawMenu();
			drawBuffer = true;
			break;
		case 4:
			drawMenu();
			drawBuffer = true;
			break;
		case 5:
			// Logic runs on even counter values and drawing on odd ones, so each gameplay frame
			// takes two ticks.
			if ((stepCounter & 1) == 0)
			{
				// A state change queued by the game logic happens on the next logic tick, so the
				// tick that queued it still finishes normally.
				if (pendingState != 0)
				{
					setState(pendingState);
					pendingState = 0;
					break;
				}
				// On the first logic tick after starting, the help screen (state 16) is queued,
				// and its key handler returns to this state.
				if (introPending)
				{
					introPending = false;
					pendingState = 16;
					break;
				}
				// hitSequence counts down one step per logic tick, and the normal update is
				// skipped meanwhile. Step 6 vibrates, steps 5-2 shake the background by 2 px, and
				// step 1 costs one health point.
				if (hitSequence > 0)
				{
					switch (hitSequence)
					{
					case 1:
						drawBackground(0, 0);
						setHealth(stats[5] - 1, false);
						break;
					case 2:
						drawBackground(0, 2);
						break;
					case 3:
						drawBackground(2, 0);
						break;
					case 4:
						drawBackground(0, -2);
						break;
					case 5:
						drawBackground(-2, 0);
						break;
					case 6:
						if (vibrateOn)
						{
							Vibrator.triggerVibrator(250);
						}
						if (soundOn)
						{
							melodies[3].play();
						}
						break;
					}
					drawSprite(2, 24, 9);
					drawBuffer = true;
					hitSequence--;
					break;
				}
				if (levelEndRequested)
				{
					nextLevel(false);
					levelEndRequested = false;
					break;
				}
				// Script commands are entries whose low byte is 0xFF, and bits 8-11 pick the
				// action. 0x100 tweens scene object 0 off to x -100, 0x200 puts it at x 300 and
				// tweens it back to its scene position, and 0x300 reads a spawn delay from column
				// 1. Step 512 makes each move take 24 ticks.
				switch (pendingCommand & 0xF00)
				{
				case 256:
					setSpriteTarget(7, 0, -100, Midlet.sceneObjects[0][0][2], 512);
					pendingCommand = 0;
					break;
				case 512:
					setSpritePosition(7, 0, 300, Midlet.sceneObjects[0][0][2]);
					setSpriteTarget(7, 0, Midlet.sceneObjects[0][0][1], Midlet.sceneObjects[0][0][2], 512);
					pendingCommand = 0;
					break;
				case 768:
					// commandIndex - 1, because updateGame advanced past the command when it
					// stored it.
					spawnDelay = Midlet.levelScripts[levelIndex][commandIndex - 1][1];
					pendingCommand = 0;
					break;
				}
				updateGame();
				// frame counts logic ticks only, and drawing and timing tests read its low bits.
				frame++;
			}
			else
			{
				drawGame();
				drawBuffer = true;
			}
			stepCounter++;
			break;
		case 15:
			if (stepCounter == 0)
			{
				screen.setClip(0, 0, 101, 64);
				screen.fillRect(0, 0, 101, 64);
				screen.setColor(0);
				screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				screen.drawString("This game is not\nregistered for your\nphone. Please visit\nwww.games-shop.example\nto buy your own\ncopy.",
						0, 0, Graphics.TOP | Graphics.LEFT);
			}
			stepCounter++;
			break;
		}
		if (drawBuffer)
		{
			screen.drawImage(buffer, 2, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paint(Graphics graphics)
	{
		// Only keeps the Graphics. updateFrame and the other methods draw to the screen through
		// this reference from the worker thread.
		screen = graphics;
	}

	public void setState(int state)
	{
		// Setting the current state again does nothing, so previousState keeps the state before
		// it.
		if (gameState == state)
		{
			return;
		}
		previousState = gameState;
		gameState = state;
		switch (gameState)
		{
		case 3:
			drawSprite(0, 0, 0);
			setMenu(0);
			// Continue is enabled only after play has advanced frame past 0.
			if (frame > 0)
			{
				itemFlags[0] = 0;
				break;
			}
			itemFlags[0] = 1;
			break;
		case 4:
			setMenu(1);
			itemFlags[0] = 0;
			break;
		case 5:
			setMenu(-1);
			bufferGraphics.setColor(0);
			break;
		// States 7-9 show the three 64-row pages of image 41 in turn, because keyPressed steps
		// from 7 to 8 to 9 to play.
		case 7:
			screen.drawImage(images[41], 2, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 8:
			screen.drawImage(images[41], 2, -64, Graphics.TOP | Graphics.LEFT);
			break;
		case 9:
			screen.drawImage(images[41], 2, -128, Graphics.TOP | Graphics.LEFT);
			break;
		case 10:
			screen.drawImage(images[42], 2, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 11:
			screen.drawImage(images[30], 2, -64, Graphics.TOP | Graphics.LEFT);
			pause(2000);
			break;
		case 12:
			screen.drawImage(images[43], 2, 0, Graphics.TOP | Graphics.LEFT);
			pause(2000);
			break;
		case 16:
			screen.drawImage(images[0], 2, -64, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			 break;
		}
	}

	protected synchronized void keyPressed(int key)
	{
		// This key exits from any state.
		if (key == -12)
		{
			setState(17);
			return;
		}
		switch (gameState)
		{
		case 0:
			return;
		case 2:
			if (key == -4)
			{
				setState(3);
			}
			break;
		case 3:
		case 4:
			// The result is the chosen menuLabels index, or -1 when nothing was selected.
			switch (handleMenuKey(key))
			{
			case 0:
				// Continue resumes a saved level if one is waiting. Otherwise startGame is skipped
				// and play goes on from the current state.
				if (savedLevel >= 0)
				{
					startGame(false);
				}
				setState(5);
				break;
			case 1:
				soundOn = !soundOn;
				saveGame();
				break;
			case 2:
				vibrateOn = !vibrateOn;
				saveGame();
				break;
			case 5:
				startGame(true);
				setState(5);
				break;
			case 3:
				setState(16);
				break;
			case 4:
				setState(17);
				break;
			case 6:
				setState(2);
				break;
			case 7:
				difficulty = 1 - difficulty;
				saveGame();
				break;
			}
			break;
		case 5:
			switch (key)
			{
			// In play, keypad keys 1-4 and 6-9 pick one of eight directions, 5, 0 and -11 fire, *
			// and # reload, -4 opens the pause menu, and -1 asks for the level to end on the next
			// logic tick.
			case KEY_POUND:
				reload();
				break;
			case KEY_NUM0:
				attackHeld = true;
				break;
			case -4:
				setState(4);
				break;
			case -1:
				levelEndRequested = true;
				break;
			case KEY_STAR:
				reload();
				break;
			case KEY_NUM1:
				moveDirection = 1;
				moveHeld = true;
				break;
			case KEY_NUM2:
				moveDirection = 2;
				moveHeld = true;
				break;
			case KEY_NUM3:
				moveDirection = 3;
				moveHeld = true;
				break;
			case KEY_NUM4:
				moveDirection = 4;
				moveHeld = true;
				break;
			case KEY_NUM5:
				attackHeld = true;
				break;
			case KEY_NUM6:
				moveDirection = 6;
				moveHeld = true;
				break;
			case KEY_NUM7:
				moveDirection = 7;
				moveHeld = true;
				break;
			case KEY_NUM8:
				moveDirection = 8;
				moveHeld = true;
				break;
			case KEY_NUM9:
				moveDirection = 9;
				moveHeld = true;
				break;
			case -11:
				attackHeld = true;
				break;
			}
			break;
		case 7:
			setState(8);
			break;
		case 8:
			setState(9);
			break;
		case 9:
			setState(5);
			break;
		case 10:
			setState(5);
			break;
		case 11:
			pendingState = 0;
			setState(4);
			break;
		case 12:
			setState(3);
			break;
		case 13:
			drawWorldMap();
			setState(14);
			break;
		case 14:
			// The map screen is passed, so nextLevel(true) resets the counters and loads the first
			// level of the next world.
			nextLevel(true);
			setState(5);
			break;
		case 15:
			setState(17);
			break;
		case 16:
			// State 16 is the help page, which returns to whichever state opened it.
			setState(previousState);
			break;
		}
	}

	protected void keyReleased(int key)
	{
		// Only play reacts to releases. moveDirection itself is cleared by updateGame once
		// moveHeld is false, so a quick tap still moves one step.
		if (gameState != 5)
		{
			return;
		}
		switch (key)
		{
		case KEY_NUM0:
			attackHeld = false;
			break;
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			moveHeld = false;
			break;
		case KEY_NUM5:
			attackHeld = false;
			break;
		case -11:
			attackHeld = false;
			break;
		}
	}

	public void initFonts()
	{
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// -1 hides every menu until setMenu picks one.
		menuIndex = -1;
		menuCursor = -1;
		scrollOffset = 0;
		slideFrames = 0;
		menuOpening = false;
		menuRedraw = false;
	}

	public void setMenu(int index)
	{
		if (index >= 0 && index < menuItems.length)
		{
			menuIndex = index;
			// The cursor starts on entry 1, which is New Game in the main menu and Continue in the
			// pause menu.
			menuCursor = 1;
			scrollOffset = 0;
			slideFrames = 4;
			menuOpening = true;
			return;
		}
		menuIndex = -1;
	}

	private void drawMenuItem(int row)
	{
		// row runs from -2 to 2 around the cursor and wraps once. For example, cursor 0 and row -1
		// in the 7-entry main menu give index 6, the Vibration entry.
		int index = menuCursor + row;
		if (index < 0)
		{
			index += menuItems[menuIndex].length;
		}
		else if (index >= menuItems[menuIndex].length)
		{
			index -= menuItems[menuIndex].length;
		}
		bufferGraphics.drawString(menuLabels[menuItems[menuIndex][index]], 5, 31 + 13 * row + scrollOffset,
				Graphics.TOP | Graphics.LEFT);
		byte flags = itemFlags[menuItems[menuIndex][index]];
		// A greyed entry gets two 44-pixel overlay cells across the row.
		if ((flags & 0x1) > 0)
		{
			drawCell(0, 128, 0, 0, 0, 4, 30 + 13 * row + scrollOffset, 44, 13);
			drawCell(0, 128, 0, 0, 0, 48, 30 + 13 * row + scrollOffset, 44, 13);
		}
		if ((flags & 0x6) > 0)
		{
			if ((flags & 0x2) > 0)
			{
				drawCell(55, 128, 0, 0, 0, 75, 31 + 13 * row + scrollOffset, 12, 10);
			}
			else
			{
				drawCell(44, 128, 0, 0, 0, 75, 31 + 13 * row + scrollOffset, 11, 11);
			}
		}
	}

	public void drawMenu()
	{
		// Draws only while opening or while a scroll or toggle is pending, so an idle menu costs
		// nothing per frame.
		if (!menuOpening && !menuRedraw || menuIndex < 0)
		{
			return;
		}
		if (menuOpening)
		{
			drawCell(22, 141, 0, 0, 0, 57, 57, 32, 7);
			drawCell(54, 141, 0, 0, 0, 89, 58, 7, 5);
		}
		if (slideFrames != 0)
		{
			// The clip widens as slideFrames drops: 4 gives x 48 and width 4, 3 gives x 37 and
			// width 26, 1 gives x 15 and width 70, and 0 uses no clip.
			bufferGraphics.setClip(4 + 11 * slideFrames, 0, 92 - 22 * slideFrames, 64);
		}
		if (menuOpening)
		{
			bufferGraphics.setColor(0xFFFFFF);
			bufferGraphics.fillRect(5, 3, 88, 53);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRect(4, 2, 89, 54);
			bufferGraphics.drawRect(4, 2, 90, 55);
			bufferGraphics.setColor(0);
			bufferGraphics.drawString(menuTitles[menuIndex], 5, 4, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.setColor(0);
			bufferGraphics.drawLine(5, 16, 92, 16);
			menuRedraw = true;
		}
		if (menuRedraw)
		{
			bufferGraphics.clipRect(5, 17, 88, 39);
			if (!menuOpening)
			{
				// Clears the list area with the colour left by the previous pass, which ends with
				// white for the selected item.
				bufferGraphics.fillRect(0, 0, 96, 64);
			}
			menuOpening = false;
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(5, 30 + scrollOffset, 88, 13);
			bufferGraphics.setColor(0);
			bufferGraphics.setFont(plainFont);
			drawMenuItem(-1);
			drawMenuItem(1);
			if (scrollOffset > 0)
			{
				drawMenuItem(-2);
			}
			if (scrollOffset < 0)
			{
				drawMenuItem(2);
			}
			bufferGraphics.setFont(boldFont);
			bufferGraphics.setColor(0xFFFFFF);
			drawMenuItem(0);
			// A scroll of ±12 moves 4 pixels per frame, so it ends after three frames, and the
			// next frame with offset 0 stops redrawing.
			if (scrollOffset != 0)
			{
				if (scrollOffset > 0)
				{
					scrollOffset -= 4;
				}
				else
				{
					scrollOffset += 4;
				}
			}
			else
			{
				menuRedraw = false;
			}
		}
		if (slideFrames != 0)
		{
			menuOpening = true;
			slideFrames--;
		}
		bufferGraphics.setClip(0, 0, 96, 64);
	}

	public void toggleSoundItem()
	{
		// 6 - flag swaps between 2 and 4, so the check icon flips.
		itemFlags[1] = (byte) (6 - itemFlags[1]);
		menuRedraw = true;
	}

	public void toggleVibrationItem()
	{
		itemFlags[2] = (byte) (6 - itemFlags[2]);
		menuRedraw = true;
	}

	public void toggleModeItem()
	{
		if ((itemFlags[7] & 0x8) == 0)
		{
			menuLabels[7] = "Mode : Elite";
			itemFlags[7] = 8;
		}
		else
		{
			menuLabels[7] = "Mode : Recruit";
			itemFlags[7] = 0;
		}
		menuRedraw = true;
	}

	protected int handleMenuKey(int key)
	{
		// Returns -1 when no menu is shown, for cursor moves, and for greyed entries. Otherwise it
		// returns the entry's menuLabels index.
		if (menuIndex < 0)
		{
			return -1;
		}
		switch (key)
		{
		case -60:
			menuCursor++;
			if (menuCursor >= menuItems[menuIndex].length)
			{
				menuCursor = 0;
			}
			menuRedraw = true;
			scrollOffset = 12;
			break;
		case -4:
			byte item = menuItems[menuIndex][menuCursor];
			if ((itemFlags[item] & 1) > 0)
			{
				return -1;
			}
			switch (item)
			{
			case 1:
				toggleSoundItem();
				break;
			case 2:
				toggleVibrationItem();
				break;
			case 7:
				toggleModeItem();
				break;
			}
			// The toggles above change only the menu's look. keyPressed changes soundOn, vibrateOn
			// and difficulty for the same codes.
			return item;
		case -59:
			menuCursor--;
			if (menuCursor < 0)
			{
				menuCursor = menuItems[menuIndex].length - 1;
			}
			menuRedraw = true;
			scrollOffset = -12;
			break;
		default:
			break;
		}
		return -1;
	}

	public void startGame(boolean restart)
	{
		// Images 2-32 are only marked here. The mode-2 call at the end of loadWorld loads them and
		// frees the title melody's slot.
		if (images[2] == null)
		{
			for (int i = 2; i < 33; i++)
			{
				loadImage(i, 0);
			}
			melodies[0] = null;
		}
		// A saved resume keeps the stats from loadGame and restarts the level with the saved
		// health.
		if (savedLevel >= 0 && !restart)
		{
			resetLevel(false);
			loadLevel(savedLevel);
		}
		else if (frame < 0 || restart)
		{
			// New game: default stats, full reset and zeroed counters. If a game is running and
			// this is not a restart, neither branch runs and the game continues.
			System.arraycopy(defaultStats, 0, stats, 0, defaultStats.length);
			resetLevel(true);
			frame = 0;
			scrollX = 0;
			cameraX = 0;
			cameraStartX = 0;
			cameraTargetX = 0;
			shots = 0;
			kills = 0;
			hits = 0;
			hurts = 0;
			bonusCount = 0;
			startTime = System.currentTimeMillis();
			loadLevel(0);
		}
		savedLevel = -1;
	}

	public void resetLevel(boolean fullReset)
	{
		hitSequence = 0;
		cooldown = 0;
		kickFrame = 0;
		attackHeld = false;
		attackActive = false;
		reloading = false;
		// A full reset restores default health and a full magazine. Otherwise the current health
		// is set again, which only restarts the blink.
		if (fullReset)
		{
			setHealth(defaultStats[5], false);
			stats[7] = defaultStats[7];
		}
		else
		{
			setHealth(stats[5], false);
		}
		playerX = 36;
		playerY = 85;
		scrollLocked = true;
		// scrollLocked is set first so that endPlayerMove starts a tween from (36, 85) to (36, 39)
		// and unlocks the player. loadLevel then locks again with startPlayerMove.
		endPlayerMove();
	}

	public void loadWorld(int world)
	{
		// Levels in the same world keep their images and sprite slots, so the work below runs only
		// when the world changes.
		if (worldIndex == world)
		{
			return;
		}
		cameraTween = 0;
		scrollX = 0;
		cameraX = 0;
		cameraStartX = 0;
		cameraTargetX = 0;
		worldIndex = world;
		// Bars of 32 cover the whole 64-pixel screen. updateGame shrinks them after that.
		letterbox = 32;
		// Unmarks every world-specific image before re-marking only what this world needs. Images
		// that stay unmarked are freed by the mode-2 call at the end.
		for (int i = 33; i < 70; i++)
		{
			loadImage(i, 1);
		}
		for (int type = 0; type < Midlet.spriteTypes.length; type++)
		{
			int found = 0;
			// Scans the scripts of levelIndex and the following levels while they belong to this
			// world, and stops at the first one that uses the type. levelIndex must already point
			// into the new world, and loadLevel sets it before calling.
			for (int slot = levelIndex; slot < Midlet.levelFlags.length && (Midlet.levelFlags[slot] & 0x7) == worldIndex
				&& found == 0; slot++)
			{
				for (int idx = 0; idx < Midlet.levelScripts[slot].length; idx++)
				{
					if ((Midlet.levelScripts[slot][idx][0] & 0x1F) == type)
					{
						found = 1;
					}
				}
			}
			if (found != 0)
			{
				for (int idx = 0; idx < Midlet.spriteTypes[type][4]; idx++)
				{
					loadImage(Midlet.spriteTypes[type][0] + idx, 0);
				}
				for (int idx = 0; idx < sprites[type].length; idx++)
				{
					initSprite(type, idx);
				}
			}
			else
			{
				// Types the world never uses get their flags cleared, so update and draw skip
				// them.
				for (int idx = 0; idx < sprites[type].length; idx++)
				{
					sprites[type][idx][0] = 0;
				}
			}
		}
		for (int idx = 0; idx < sprites[7].length; idx++)
		{
			sprites[7][idx][0] = 0;
		}
		for (int idx = 0; idx < Midlet.sceneObjects[worldIndex].length; idx++)
		{
			initSceneObject(idx);
		}
		// Image 41 goes with world 0, 42 with world 4 and 43 with world 7. They are shown by
		// states 7-9, 10 and 12.
		loadImage(33 + worldIndex, 0);
		switch (world)
		{
		case 0:
			loadImage(41, 0);
			break;
		case 4:
			loadImage(42, 0);
			break;
		case 7:
			loadImage(43, 0);
			break;
		}
		loadImage(0, 2);
	}

	void loadLevel(int level)
	{
		int prevWorld = worldIndex;
		int prevLevel = levelIndex;
		levelIndex = level;
		loadWorld(Midlet.levelFlags[levelIndex] & 0x7);
		// The letterbox grows only on a real level change, not when the same level reloads after a
		// death.
		if (levelIndex != prevLevel)
		{
			scrolling = true;
		}
		commandIndex = 0;
		cameraStartX = cameraX;
		// Bits 3-4 of the level flags pick the camera screen. For example, flags 0x10 give 2 << 8
		// = 512, which is scrollX 192.
		cameraTargetX = (Midlet.levelFlags[levelIndex] & 0x18) >> 3 << 8;
		attackHeld = false;
		moveHeld = false;
		moveDirection = 0;
		startPlayerMove();
		cameraTween = 1;
		defeatCount = 0;
		spawnCount = 0;
		spawnDelay = 5;
		// Clears every enemy slot but leaves the scene objects in type 7.
		for (int type = 0; type < sprites.length - 1; type++)
		{
			for (int index = 0; index < sprites[type].length; index++)
			{
				releaseSprite(type, index, true);
			}
		}
		for (int slot = 0; slot < particles.length; slot++)
		{
			particles[slot][0] = 0;
		}
		for (int slot = 0; slot < popups.length; slot++)
		{
			popups[slot][0] = 0;
		}
		// Saves on every level load, and the save stores the start of the current world.
		saveGame();
		// Level 0 queues the three intro pages and level 12 the state-10 picture. Both show on the
		// next logic tick.
		switch (levelIndex)
		{
		case 0:
			pendingState = 7;
			break;
		case 12:
			pendingState = 10;
			break;
		}
	}

	public void drawTile(int slot, int x, int y)
	{
		// Draws one 8-pixel cell from row 190 of image 30. Cell 7 is cut to 2 pixels wide.
		screen.setClip(x, y, slot != 7 ? 7 : 2, 13);
		screen.drawImage(images[30], x - slot * 8, y - 190, Graphics.TOP | Graphics.LEFT);
	}

	public void wipeTransition()
	{
		int drawn = 0;
		// Copies the buffer one row per step in four interleaved passes: rows 0,4,...,60, then
		// 2,6,..., then 1,5,..., then 3,7,...,63, with a 1 ms pause per step. Step 47 draws rows
		// 61 and 3.
		for (int row = 0; row <= 62; row++)
		{
			if (row <= 15)
			{
				screen.setClip(2, row << 2, 96, 1);
				screen.drawImage(buffer, 2, 0, Graphics.TOP | Graphics.LEFT);
				drawn = 1;
			}
			if (row >= 16 && row <= 31)
			{
				screen.setClip(2, (row - 16 << 2) + 2, 96, 1);
				screen.drawImage(buffer, 2, 0, Graphics.TOP | Graphics.LEFT);
				drawn = 1;
			}
			if (row >= 32 && row <= 47)
			{
				screen.setClip(2, (row - 32 << 2) + 1, 96, 1);
				screen.drawImage(buffer, 2, 0, Graphics.TOP | Graphics.LEFT);
				drawn = 1;
			}
			if (row >= 47)
			{
				screen.setClip(2, (row - 47 << 2) + 3, 96, 1);
				screen.drawImage(buffer, 2, 0, Graphics.TOP | Graphics.LEFT);
				drawn = 1;
			}
			pause(drawn);
		}
		bufferGraphics.setClip(0, 0, 96, 64);
		screen.setClip(2, 0, 96, 64);
	}

	public void showResults()
	{
		int delay = 0;
		// The worker thread is inside updateFrame here. State 6 keeps it from running another
		// frame after this returns, until setState(13) below.
		pauseGame();
		drawSprite(30, 0, 0);
		// Accuracy in percent, capped at 100 when kills reach shots, which also covers zero shots.
		// For example, 40 shots and 30 kills give 75.
		int score = shots <= kills ? 100 : shots > 0 ? kills * 100 / shots : 0;
		long elapsed = System.currentTimeMillis() - startTime;
		// Time as minutes and seconds, wrapping after an hour. For example, 754000 ms gives 1, 2,
		// 3, 4, shown as 12:34.
		drawDigit(64, 29, (int) (elapsed / 600000L) % 6);
		drawDigit(69, 29, (int) (elapsed / 60000L) % 10);
		drawDigit(76, 29, (int) (elapsed / 10000L) % 6);
		drawDigit(81, 29, (int) (elapsed / 1000L) % 10);
		drawDigit(64, 35, shots / 100 % 10);
		drawDigit(69, 35, shots / 10 % 10);
		drawDigit(74, 35, shots % 10);
		drawDigit(64, 41, kills / 10);
		drawDigit(69, 41, kills % 10);
		drawDigit(64, 47, score / 100);
		drawDigit(69, 47, score / 10 % 10);
		drawDigit(74, 47, score % 10);
		drawDigit(64, 53, bonusCount - hurts);
		drawDigit(75, 53, bonusCount);
		drawDigit(64, 59, hits / 10);
		drawDigit(69, 59, hits % 10);
		if (soundOn)
		{
			melodies[4].play();
		}
		screen.setColor(0);
		// The numbers are only in the buffer at this point. The screen shows bars closing in
		// (steps 0-16, 2 pixels each from top and bottom), then image 30's page sliding up
		// (17-48), then twelve tiles at 100 ms with a 1 s hold on the last. The wipe then reveals
		// the buffer.
		for (int step = 0; step <= 60; step++)
		{
			if (step <= 16)
			{
				screen.fillRect(2, 0, 96, step << 1);
				screen.fillRect(2, 64 - (step << 1), 96, step << 1);
				delay = 15;
			}
			if (step >= 17 && step <= 48)
			{
				screen.setClip(3, 64 - (step - 17 << 1), 96, 62);
				screen.drawImage(images[30], 1, 64 - (step - 17 << 1) - 128, Graphics.TOP | Graphics.LEFT);
				delay = 15;
			}
			if (step >= 49)
			{
				delay = 100;
				switch (step - 49)
				{
				case 0:
					drawTile(0, 63, 31);
					break;
				case 1:
					drawTile(1, 71, 31);
					break;
				case 2:
					drawTile(2, 79, 31);
					break;
				case 3:
					drawTile(0, 87, 31);
					break;
				case 4:
					drawTile(3, 35, 50);
					break;
				case 5:
					drawTile(2, 43, 50);
					break;
				case 6:
					drawTile(4, 51, 50);
					break;
				case 7:
					drawTile(5, 59, 50);
					break;
				case 8:
					drawTile(1, 67, 50);
					break;
				case 9:
					drawTile(2, 75, 50);
					break;
				case 10:
					drawTile(6, 83, 50);
					break;
				case 11:
					drawTile(7, 92, 50);
					delay = 1000;
					break;
				}
			}
			pause(delay);
		}
		wipeTransition();
		setState(13);
	}

	public void drawMapMark(int offset, int y)
	{
		bufferGraphics.setClip(0, y, 96, 5);
		bufferGraphics.drawImage(images[7], 0, y - offset, Graphics.TOP | Graphics.LEFT);
	}

	public void drawWorldMap()
	{
		bufferGraphics.fillRect(0, 0, 96, 64);
		// Only the top 28 rows come from image 30. Below them, each world draws its own list of
		// 5-row strips from image 7.
		bufferGraphics.setClip(0, 0, 96, 28);
		bufferGraphics.drawImage(images[30], 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (worldIndex)
		{
		case 0:
			drawMapMark(6, 31);
			drawMapMark(11, 38);
			drawMapMark(16, 48);
			drawMapMark(21, 55);
			break;
		case 1:
			drawMapMark(27, 31);
			drawMapMark(32, 38);
			drawMapMark(37, 48);
			drawMapMark(42, 55);
			break;
		case 2:
			drawMapMark(48, 34);
			drawMapMark(53, 42);
			drawMapMark(58, 53);
			break;
		case 3:
			drawMapMark(64, 31);
			drawMapMark(69, 40);
			drawMapMark(74, 47);
			drawMapMark(79, 54);
			break;
		case 4:
			drawMapMark(85, 31);
			drawMapMark(90, 38);
			drawMapMark(95, 48);
			drawMapMark(100, 55);
			break;
		case 5:
			drawMapMark(106, 36);
			drawMapMark(111, 48);
			break;
		case 6:
			drawMapMark(117, 29);
			drawMapMark(122, 35);
			drawMapMark(127, 41);
			drawMapMark(132, 47);
			drawMapMark(137, 53);
			drawMapMark(142, 59);
			break;
		case 7:
			drawMapMark(148, 30);
			drawMapMark(153, 38);
			drawMapMark(158, 44);
			drawMapMark(163, 52);
			drawMapMark(168, 58);
			break;
		}
		wipeTransition();
	}

	public void nextLevel(boolean resultsShown)
	{
		// On the last level of a world, a normal finish shows the results first. The map screen
		// then calls back with resultsShown true, which resets the counters for the next world.
		if (levelIndex == Midlet.levelFlags.length - 1 || (Midlet.levelFlags[levelIndex + 1] & 0x7) != worldIndex)
		{
			if (!resultsShown)
			{
				showResults();
				return;
			}
			shots = 0;
			kills = 0;
			hits = 0;
			hurts = 0;
			bonusCount = 0;
			startTime = System.currentTimeMillis();
		}
		// After the last level, frame is set to 0 so that the main menu shown after state 12 greys
		// Continue.
		if (levelIndex == Midlet.levelFlags.length - 1)
		{
			if (soundOn)
			{
				melodies[4].play();
			}
			frame = 0;
			pendingState = 12;
		}
		else
		{
			loadLevel(levelIndex + 1);
		}
	}

	public void spawnEntity(int slot)
	{
		// Script row: [0] packs type (bits 0-4), clip (bits 5-10) and attached scene slot (bits
		// 11-14), [1]-[2] start position and [3]-[4] target position.
		short entry = Midlet.levelScripts[levelIndex][commandIndex][0];
		int type = entry & 0x1F;
		// Passive types get flag 0x8, so they never run an attack timer and any outer-box hit on
		// them counts as result 2.
		if (Midlet.spriteTypes[type][16] != 0)
		{
			sprites[type][slot][0] |= 0x8;
		}
		sprites[type][slot][16] = (short) Midlet.spriteTypes[type][17];
		// Attack rate grows with the level up to level 3 and is higher in elite mode. Recruit
		// gives 550 + 125 * level, up to 925, and elite gives 700 + 175 * level, up to 1225. At
		// level 2 recruit the rate is 800.
		initEnemySprite(type, slot, Midlet.levelScripts[levelIndex][commandIndex][1], Midlet.levelScripts[levelIndex][commandIndex][2],
				difficulty == 0 ? levelIndex <= 3 ? 550 + levelIndex * 125 : 925 : levelIndex <= 3 ? 700 + levelIndex * 175
						: 1225, (entry & 0x7800) >> 11, (entry & 0x7E0) >> 5);
		// Step 1024 makes the entry tween last 12 ticks.
		setSpriteTarget(type, slot, Midlet.levelScripts[levelIndex][commandIndex][3], Midlet.levelScripts[levelIndex][commandIndex][4], 1024);
		// Only normal enemies count toward spawnCount, which the level end compares with
		// defeatCount. Type 6 is left out of bonusCount.
		if (Midlet.spriteTypes[type][16] == 0)
		{
			spawnCount++;
		}
		else if (type != 6)
		{
			bonusCount++;
		}
	}

	public void handleHits(int x, int y)
	{
		for (int type = 0; type < sprites.length - 1; type++)
		{
			for (int index = 0; index < sprites[type].length; index++)
			{
				// hitSprite returns nonzero only when this shot brought the sprite's hit points to
				// zero or below.
				int hit = hitSprite(type, index, x, y, stats[9]);
				if (hit != 0)
				{
					if (Midlet.spriteTypes[type][16] == 0)
					{
						kills++;
						if (soundOn)
						{
							if (hit == 1)
							{
								melodies[6].play();
							}
							else
							{
								melodies[2].play();
							}
						}
					}
					// spriteTypes column 20 picks the reward: 0 heals one point if below the
					// maximum, and 1 costs one point and counts as hurt.
					switch (Midlet.spriteTypes[type][20])
					{
					case 0:
						if (stats[5] < stats[4])
						{
							setHealth(stats[5] + 1, true);
							if (soundOn)
							{
								melodies[6].play();
							}
						}
						break;
					case 1:
						setHealth(stats[5] - 1, true);
						hurts++;
						if (soundOn)
						{
							melodies[3].play();
						}
						break;
					}
				}
			}
		}
	}

	public void setHealth(int value, boolean showFlash)
	{
		byte oldHealth = stats[5];
		stats[5] = (byte) value;
		// Makes the health icon blink for 24 ticks. showFlash also shows the up or down sprite for
		// 36 ticks.
		blinkTimer = 24;
		if (showFlash)
		{
			announceTimer = 36;
			announceDir = value > oldHealth ? 0 : 1;
		}
	}

	public void reload()
	{
		// The magazine refills at once, but firing stays blocked until the reload cooldown reaches
		// 0, and updateGame then vibrates.
		reloading = true;
		stats[7] = stats[6];
		cooldown = stats[1];
	}

	public void updateGame()
	{
		// While unlocked and a direction is held, the player moves 6 pixels per logic tick.
		// moveTween is set to 0 so that manual moves cancel any snap tween.
		if (moveDirection != 0 && !scrollLocked)
		{
			moveTween = 0;
			switch (moveDirection)
			{
			case 1:
				movePlayer(-1, -1);
				break;
			case 2:
				movePlayer(0, -1);
				break;
			case 3:
				movePlayer(1, -1);
				break;
			case 4:
				movePlayer(-1, 0);
				break;
			case 6:
				movePlayer(1, 0);
				break;
			case 7:
				movePlayer(-1, 1);
				break;
			case 8:
				movePlayer(0, 1);
				break;
			case 9:
				movePlayer(1, 1);
				break;
			}
		}
		if (!moveHeld)
		{
			moveDirection = 0;
		}
		// Camera tween with step 512, so it takes 24 ticks. If start and target are equal, it ends
		// on its first tick. The end unlocks the player through endPlayerMove and clears
		// scrolling.
		if (cameraTween > 0)
		{
			cameraX = cameraStartX + ((cameraTargetX - cameraStartX) * easeTable[cameraTween >> 8] >> 8);
			scrollX = cameraX * 96 >> 8;
			cameraTween += 512;
			if (cameraTween >> 8 >= easeTable.length || cameraTargetX == cameraStartX)
			{
				cameraX = cameraTargetX;
				scrollX = cameraX * 96 >> 8;
				cameraTween = 0;
				endPlayerMove();
				scrolling = false;
			}
		}
		attackActive = false;
		if (cooldown <= 0)
		{
			// Firing needs the cooldown done, ammo left, the crosshair above y 52 and the player
			// unlocked. Holding fire repeats every stats[0] ticks.
			if (attackHeld && stats[7] > 0 && playerY < 52 && !scrollLocked)
			{
				if (soundOn)
				{
					melodies[1].play();
				}
				attackActive = true;
				cooldown = stats[0];
				kickFrame = 1;
				shots++;
				stats[7]--;
				// Recruit mode reloads by itself when the magazine empties. Elite mode needs the
				// reload key.
				if (stats[7] <= 0 && difficulty == 0)
				{
					reload();
				}
				if (vibrateOn)
				{
					Vibrator.triggerVibrator(50);
				}
			}
		}
		else
		{
			cooldown--;
			if (reloading && cooldown == 0)
			{
				reloading = false;
				if (vibrateOn)
				{
					Vibrator.triggerVibrator(100);
				}
			}
		}
		// The script is read only when no state change is queued.
		if (commandIndex < Midlet.levelScripts[levelIndex].length && pendingState == 0)
		{
			short entry = Midlet.levelScripts[levelIndex][commandIndex][0];
			// A command row is taken only when no earlier command is still waiting, so commands
			// run one at a time.
			if ((entry & 0xFF) == 0xFF)
			{
				if (pendingCommand == 0)
				{
					pendingCommand = entry;
					commandIndex++;
				}
			}
			else
			{
				int type = entry & 0x1F;
				// Spawning waits for the bars to clear and for fewer live enemies than the level's
				// limit in flag bits 5-6.
				if (letterbox == 0 && spawnCount - defeatCount < (Midlet.levelFlags[levelIndex] & 0x60) >> 5)
				{
					if (spawnDelay <= 0)
					{
						int best = 127;
						// Types with column 20 not equal to -1 spawn the next row without delay.
						// Others wait limit * 4 ticks, so a limit of 2 gives 8 ticks.
						if (Midlet.spriteTypes[type][20] != -1)
						{
							spawnDelay = 0;
						}
						else
						{
							spawnDelay = (Midlet.levelFlags[levelIndex] & 0x60) >> 5 << 2;
						}
						// Picks the last free slot. If a present sprite already has this row's
						// target, best becomes 100 and the loop ends, so the row waits until that
						// spot is free.
						for (int slot = 0; slot < sprites[type].length; slot++)
						{
							if ((sprites[type][slot][0] & 0x2) == 0)
							{
								best = slot;
							}
							else if (Midlet.levelScripts[levelIndex][commandIndex][3] == sprites[type][slot][4]
								&& Midlet.levelScripts[levelIndex][commandIndex][4] == sprites[type][slot][5])
							{
								best = 100;
								slot = 100;
							}
						}
						if (best < sprites[type].length)
						{
							// Type 6 is spawned only when health is below the maximum, but its row
							// is used up either way.
							if (type != 6 || stats[5] < stats[4])
							{
								spawnEntity(best);
							}
							commandIndex++;
						}
					}
					else
					{
						spawnDelay--;
					}
				}
			}
		}
		for (int type = 0; type < sprites.length; type++)
		{
			for (int index = 0; index < sprites[type].length; index++)
			{
				updateSprite(type, index);
			}
		}
		if (hitFlashTimer > 0)
		{
			hitFlashTimer--;
		}
		if (announceTimer > 0)
		{
			announceTimer--;
		}
		// Every fourth logic tick, movePlayer(0, 0) snaps the crosshair onto a nearby target when
		// no direction is held.
		if ((frame & 0x3) == 0)
		{
			movePlayer(0, 0);
		}
		updatePlayerMove();
		// While scrolling, the bars grow to 9. Without scrolling they shrink by 1 per tick. Above
		// 9, as after loadWorld's 32, they also drop by 3 per tick: 32, 29, ..., 11, 8.
		if (scrolling && letterbox < 9)
		{
			letterbox++;
		}
		if (letterbox > 0)
		{
			if (!scrolling)
			{
				letterbox--;
			}
			if (letterbox > 9)
			{
				letterbox -= 3;
			}
		}
		// Recoil runs while kickFrame is 1 to 5, moving by stats[2] per tick.
		if (kickFrame > 0)
		{
			kickFrame += stats[2];
			if (kickFrame > 5)
			{
				kickFrame = 0;
			}
		}
		if (blinkTimer > 0)
		{
			blinkTimer--;
		}
		for (int slot = 0; slot < particles.length; slot++)
		{
			// Values of 64 and above are a growing ring. After 5 more updates it sets hitSequence
			// to 6, which runs the hit sequence in updateFrame and removes one health point when
			// it reaches 1. Values 1-23 are a short flash animation.
			if (particles[slot][0] >= 64)
			{
				if (particles[slot][0] - 64 > 4)
				{
					hitSequence = 6;
					particles[slot][0] = 0;
				}
				else
				{
					particles[slot][0]++;
				}
			}
			else if (particles[slot][0] > 0)
			{
				particles[slot][0]++;
				if (particles[slot][0] >= 24)
				{
					particles[slot][0] = 0;
				}
			}
		}
		for (int slot = 0; slot < popups.length; slot++)
		{
			if (popups[slot][0] > 0)
			{
				popups[slot][0]--;
			}
		}
		// Death restarts the first level of the current world with default health and a full
		// magazine, and then shows state 11.
		if (stats[5] <= 0)
		{
			if (soundOn)
			{
				melodies[5].play();
			}
			resetLevel(true);
			int first;
			// Walks back while the previous level is in the same world. For example, from level 5,
			// with levels 3-5 in one world, it stops at 3.
			for (first = levelIndex; first > 0 && (Midlet.levelFlags[first - 1] & 0x7) == worldIndex; first--)
			{
			}
			loadLevel(first);
			scrolling = true;
			announceTimer = 0;
			shots = 0;
			kills = 0;
			hits = 0;
			hurts = 0;
			bonusCount = 0;
			pendingState = 11;
		}
		// The level ends once every spawned normal enemy is defeated, the script is used up and no
		// health message is showing.
		if (defeatCount >= spawnCount && commandIndex >= Midlet.levelScripts[levelIndex].length && announceTimer <= 0)
		{
			levelEndRequested = true;
		}
	}

	public void drawGame()
	{
		int slot;
		// Draw order: background (raised 1 pixel on a firing tick), scene layer 1, enemies and
		// pickups on layer 0, scene layer 2, and then the overlays.
		drawBackground(0, attackActive ? -1 : 0);
		for (slot = 0; slot < sprites[7].length; slot++)
		{
			drawSpriteLayer(7, slot, 1);
		}
		for (int type = 0; type < 7; type++)
		{
			for (int index = 0; index < sprites[type].length; index++)
			{
				drawSpriteLayer(type, index, 0);
			}
		}
		for (slot = 0; slot < sprites[7].length; slot++)
		{
			drawSpriteLayer(7, slot, 2);
		}
		if (hitFlashTimer > 0 && (hitFlashTimer & 0x4) != 0)
		{
			drawSprite(15, hitX, hitY);
		}
		if (announceTimer > 0)
		{
			// A gain moves up from y 54 as the timer falls (36 gives 54, 9 gives 0). A loss moves
			// down from y -8 toward 62.
			drawSprite(31 + announceDir, 34, announceDir == 0 ? announceTimer - 9 << 1 : 32 - announceTimer << 1);
		}
		if (letterbox > 0)
		{
			if (!clipFull)
			{
				bufferGraphics.setClip(0, 0, 96, 64);
				clipFull = true;
			}
			bufferGraphics.setColor(0);
			bufferGraphics.fillRoundRect(28, 29, 39, 11, 2, 2);
			bufferGraphics.setColor(0xFFFFFF);
			bufferGraphics.drawRoundRect(28, 29, 39, 11, 2, 2);
			drawCell(44, 0, 7, 0, 0, 31, 32, 28, 5);
			// The level label shows worldIndex + 1 and levelIndex % 3 + 1.
			drawDigit(53, 32, worldIndex + 1);
			drawDigit(60, 32, levelIndex % 3 + 1);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 96, letterbox);
			bufferGraphics.fillRect(0, 64 - letterbox, 96, letterbox);
		}
		if (stats[7] > 0)
		{
			if (stats[7] > stats[8] || (frame & 0x2) == 0)
			{
				// One sprite per ammo count, slid right by the cooldown, four times as far while
				// reloading. At or below stats[8] it blinks with frame bit 1.
				drawSprite(16 + stats[7] - 1, 18 + (reloading ? cooldown << 2 : cooldown), 55);
			}
		}
		else if ((frame & 0x2) == 0)
		{
			drawSprite(29, 18, 55);
		}
		if (kickFrame > 0)
		{
			drawSprite(16, 18 - (kickFrame >> 1), 55 - (kickFrame << 1));
		}
		// Health sprite 24 + health - 1 blinks while blinkTimer runs.
		if (blinkTimer == 0 || (frame & 0x2) == 0)
		{
			drawSprite(24 + stats[5] - 1, 0, 55);
		}
		if (playerY < 64)
		{
			int bobIndex = attackActive ? 1 : 0;
			int poseIndex = slot;
			// Pose cycles 3, 4, 5, 6, 6, 5, 4, 3 over eight logic ticks.
			switch (frame & 0x7)
			{
			case 0:
				poseIndex = 3;
				break;
			case 1:
				poseIndex = 4;
				break;
			case 2:
				poseIndex = 5;
				break;
			case 3:
				poseIndex = 6;
				break;
			case 4:
				poseIndex = 6;
				break;
			case 5:
				poseIndex = 5;
				break;
			case 6:
				poseIndex = 4;
				break;
			case 7:
				poseIndex = 3;
				break;
			}
			drawSprite(poseIndex, playerX + bobOffsets[bobIndex][0][frame & 0xF],
					playerY + bobOffsets[bobIndex][1][frame & 0xF]);
		}
		for (int index = 0; index < 4; index++)
		{
			if (particles[index][0] > 0)
			{
				if (particles[index][0] >= 64)
				{
					// Ring of radius r is drawn as a circle 16r across, centred on the particle's
					// x and y.
					int radius = particles[index][0] - 64;
					bufferGraphics.drawArc(particles[index][1] - (radius << 3), particles[index][2] - (radius << 3), radius << 4,
							radius << 4, 0, 360);
				}
				else
				{
					// Flash values 1-23 give sprites 11-14, since value / 6 is 0 to 3.
					drawSprite(11 + particles[index][0] / 6, particles[index][1], particles[index][2]);
				}
			}
		}
		for (int index = 0; index < 4; index++)
		{
			if (popups[index][0] > 0)
			{
				// Popup timer 4 down to 1 gives sprites 11 down to 8.
				drawSprite(7 + popups[index][0], popups[index][1], popups[index][2]);
			}
		}
	}

	public void initSceneObject(int slot)
	{
		// Scene objects are passive (0x8), have no attachment, and use no clip. Their
		// Midlet.sceneObjects row gives image, x, y and layer.
		sprites[7][slot][0] = 8;
		sprites[7][slot][17] = Midlet.sceneObjects[worldIndex][slot][0];
		sprites[7][slot][18] = 63;
		sprites[7][slot][19] = Midlet.sceneObjects[worldIndex][slot][3];
		loadImage(sprites[7][slot][17], 0);
		placeSceneObject(slot, Midlet.sceneObjects[worldIndex][slot][1], Midlet.sceneObjects[worldIndex][slot][2]);
		sprites[7][slot][8] = 0;
		sprites[7][slot][14] = 0;
		sprites[7][slot][1] = 15;
	}

	public void initSprite(int type, int index)
	{
		// initEnemySprite below adds 0x2, so the slot is present at (0, 0) until loadLevel, right
		// after loadWorld returns, clears 0x2 and 0x4 on every enemy slot.
		sprites[type][index][0] = 1;
		sprites[type][index][17] = (short) Midlet.spriteTypes[type][0];
		sprites[type][index][19] = 0;
		initEnemySprite(type, index, 0, 0, 1, 15, 63);
		setSpriteTarget(type, index, 0, 0, 32767);
		setSpriteFrame(type, index, 0);
		setSpriteAnimation(type, index, 0, 32767);
		sprites[type][index][8] = 0;
		sprites[type][index][14] = 0;
		sprites[type][index][1] = 15;
	}

	public void placeSceneObject(int slot, int x, int y)
	{
		sprites[7][slot][0] |= 2;
		sprites[7][slot][0] &= ~0x4;
		setSpritePosition(7, slot, x, y);
		setSpriteTarget(7, slot, x, y, 32767);
		setSpriteFrame(7, slot, 0);
		setSpriteAnimation(7, slot, 0, 32767);
	}

	public void initEnemySprite(int type, int index, int x, int y, int rate, int attachedSlot, int clip)
	{
		// Marks the slot present and not dying, and jumps it to the start position.
		sprites[type][index][0] |= 2;
		sprites[type][index][0] &= ~0x4;
		setSpritePosition(type, index, x, y);
		setSpriteFrame(type, index, 0);
		sprites[type][index][1] = (short) attachedSlot;
		sprites[type][index][13] = (short) Midlet.spriteTypes[type][18];
		sprites[type][index][18] = (short) clip;
		// Only non-passive sprites get an attack timer. It starts at 1, and its step is rate *
		// spriteTypes column 19 >> 10. For example, 800 * 64 >> 10 = 50.
		if ((sprites[type][index][0] & 0x8) == 0)
		{
			sprites[type][index][14] = 1;
			sprites[type][index][15] = (short) (rate * Midlet.spriteTypes[type][19] >> 10);
		}
		setSpriteAnimation(type, index, Midlet.spriteTypes[type][3], Midlet.spriteTypes[type][5]);
	}

	/**
	 * Frames are 8.8 fixed point, so a frameStep of 256 moves one frame per tick.
	 */
	public static void setSpriteAnimation(int type, int index, int targetFrame, int frameStep)
	{
		sprites[type][index][11] = (short) (targetFrame << 8);
		sprites[type][index][12] = (short) frameStep;
	}

	public static void setSpriteTarget(int type, int index, int targetX, int targetY, int duration)
	{
		// Only the current position is compared. A sprite in mid-tween is retargeted from wherever
		// it now is.
		if (sprites[type][index][4] == targetX && sprites[type][index][5] == targetY)
		{
			return;
		}
		// duration is the counter step, so the tween lasts 48 * 256 / duration ticks. 1024 gives
		// 12, 512 gives 24, and 32767 finishes in one tick.
		sprites[type][index][8] = 1;
		sprites[type][index][2] = sprites[type][index][4];
		sprites[type][index][3] = sprites[type][index][5];
		sprites[type][index][6] = (short) targetX;
		sprites[type][index][7] = (short) targetY;
		sprites[type][index][9] = (short) duration;
	}

	public void setSpritePosition(int type, int index, int x, int y)
	{
		sprites[type][index][8] = 0;
		sprites[type][index][4] = (short) x;
		sprites[type][index][5] = (short) y;
	}

	public static void setSpriteFrame(int type, int index, int frame)
	{
		sprites[type][index][10] = (short) (frame << 8);
	}

	/**
	 * true clears both bit 1 (present) and bit 2, which frees the slot now. false only sets bit 2,
	 * and updateSprite frees the slot once the sprite's animation has ended.
	 */
	public void releaseSprite(int type, int index, boolean immediately)
	{
		if (immediately)
		{
			sprites[type][index][0] &= ~0x6;
		}
		else
		{
			sprites[type][index][0] |= 0x4;
		}
	}

	public int hitSprite(int type, int index, int x, int y, int damage)
	{
		int hitAny = 0;
		int result = 0;
		// Only present sprites that are not dying can be hit.
		if ((sprites[type][index][0] & 0x2) != 0 && (sprites[type][index][0] & 0x4) <= 0)
		{
			// Outer box from spriteTypes columns 6-9 relative to the on-screen position. A hit
			// costs 100 hit points, and on a non-passive sprite it also heals the player when
			// below maximum.
			if (x >= sprites[type][index][4] - scrollX + Midlet.spriteTypes[type][6]
				&& y >= sprites[type][index][5] + Midlet.spriteTypes[type][7]
				&& x <= sprites[type][index][4] - scrollX + Midlet.spriteTypes[type][8]
				&& y <= sprites[type][index][5] + Midlet.spriteTypes[type][9])
			{
				if ((sprites[type][index][0] & 0x8) == 0)
				{
					hitX = x - 12;
					hitY = y - 7;
					if (hitX < 0)
					{
						hitX = 0;
					}
					if (hitY < 0)
					{
						hitY = 0;
					}
					if (stats[5] < stats[4])
					{
						hitFlashTimer = 28;
						hits++;
						setHealth(stats[5] + 1, true);
						result = 1;
					}
					else
					{
						result = 2;
					}
				}
				else
				{
					result = 2;
				}
				hitAny = 1;
				sprites[type][index][16] -= 100;
			}
			// Inner box from columns 10-13 costs the shot's damage and always sets result 2, even
			// after an outer hit.
			if (x >= sprites[type][index][4] - scrollX + Midlet.spriteTypes[type][10]
				&& y >= sprites[type][index][5] + Midlet.spriteTypes[type][11]
				&& x <= sprites[type][index][4] - scrollX + Midlet.spriteTypes[type][12]
				&& y <= sprites[type][index][5] + Midlet.spriteTypes[type][13])
			{
				hitAny = 1;
				result = 2;
				sprites[type][index][16] -= damage;
			}
			if (hitAny != 0)
			{
				sprites[type][index][14] = 1;
				// A kill jumps to the frame after the rest frame, animates to the last frame and
				// marks the sprite dying, so updateSprite frees it when the animation ends.
				if (sprites[type][index][16] <= 0)
				{
					if (Midlet.spriteTypes[type][3] < Midlet.spriteTypes[type][4] - 1)
					{
						setSpriteFrame(type, index, Midlet.spriteTypes[type][3] + 1);
					}
					setSpriteAnimation(type, index, Midlet.spriteTypes[type][4] - 1, Midlet.spriteTypes[type][5]);
					releaseSprite(type, index, false);
					if (Midlet.spriteTypes[type][16] == 0)
					{
						defeatCount++;
					}
					return result;
				}
				// A hit that does not kill shows frame rest + 2 and animates back to the rest
				// frame.
				if (Midlet.spriteTypes[type][3] < Midlet.spriteTypes[type][4] - 2)
				{
					setSpriteFrame(type, index, Midlet.spriteTypes[type][3] + 2);
				}
				setSpriteAnimation(type, index, Midlet.spriteTypes[type][3], Midlet.spriteTypes[type][5]);
			}
			// Surviving or missed sprites return 0, so callers see only kills.
			return 0;
		}
		return 0;
	}

	public void updateSprite(int type, int index)
	{
		if ((sprites[type][index][0] & 0x2) == 0)
		{
			return;
		}
		// Eases position from the tween start to the target. Once the counter passes the table
		// end, it snaps to the target and clears the counter.
		if (sprites[type][index][8] > 0)
		{
			sprites[type][index][4] = (short) (sprites[type][index][2] + ((sprites[type][index][6] - sprites[type][index][2])
				* easeTable[sprites[type][index][8] >> 8] >> 8));
			sprites[type][index][5] = (short) (sprites[type][index][3] + ((sprites[type][index][7] - sprites[type][index][3])
				* easeTable[sprites[type][index][8] >> 8] >> 8));
			sprites[type][index][8] += sprites[type][index][9];
			if (sprites[type][index][8] >> 8 >= easeTable.length)
			{
				sprites[type][index][4] = sprites[type][index][6];
				sprites[type][index][5] = sprites[type][index][7];
				sprites[type][index][8] = 0;
			}
		}
		if ((sprites[type][index][0] & 0x1) > 0 && (sprites[type][index][0] & 0x8) == 0
			&& (sprites[type][index][0] & 0x4) == 0 && sprites[type][index][14] > 0)
		{
			// Timer positions are [14] >> 4, wrapping back to 1 at 256. With step 50, about 3
			// positions pass per tick, so position 250 comes after about 80 ticks.
			int oldStep = sprites[type][index][14] >> 4;
			sprites[type][index][14] += sprites[type][index][15];
			int newStep = sprites[type][index][14] >> 4;
			if (newStep >= 256)
			{
				sprites[type][index][14] = 1;
			}
			// Types with column 19 equal to 64 flash at position 160, and others at 80. The flash
			// goes near the sprite, or at the top edge when the sprite is within 11 pixels of the
			// top.
			if (Midlet.spriteTypes[type][19] == 64 ? oldStep < 160 && newStep >= 160 : oldStep < 80 && newStep >= 80)
			{
				particles[particleIndex][0] = 1;
				if (sprites[type][index][5] > 11)
				{
					particles[particleIndex][1] = (byte) (sprites[type][index][4] + (Midlet.spriteTypes[type][1] - 12 >> 1) - scrollX);
					particles[particleIndex][2] = (byte) (sprites[type][index][5] - 16 + 2);
				}
				else
				{
					particles[particleIndex][1] = (byte) (sprites[type][index][4] + Midlet.spriteTypes[type][1] - 10 - scrollX);
					particles[particleIndex][2] = 0;
				}
				particleIndex = particleIndex + 1 & 0x3;
			}
			else if (oldStep < 250 && newStep >= 250)
			{
				// At position 250 a ring starts at the type's hot spot (columns 14-15). updateGame
				// turns it into a hit sequence.
				particles[particleIndex][0] = 64;
				particles[particleIndex][1] = (byte) (sprites[type][index][4] + Midlet.spriteTypes[type][14] - scrollX);
				particles[particleIndex][2] = (byte) (sprites[type][index][5] + Midlet.spriteTypes[type][15]);
				particleIndex = particleIndex + 1 & 0x3;
			}
		}
		// Moves the frame toward the target frame by the step. Once they match, a dying sprite is
		// freed.
		if (sprites[type][index][10] >> 8 != sprites[type][index][11] >> 8)
		{
			if (sprites[type][index][10] <= sprites[type][index][11])
			{
				sprites[type][index][10] += sprites[type][index][12];
			}
			else
			{
				sprites[type][index][10] -= sprites[type][index][12];
			}
		}
		else if ((sprites[type][index][0] & 0x4) > 0)
		{
			releaseSprite(type, index, true);
		}
		// A positive lifetime counts down and frees the slot at 0, and 0 means no limit.
		if (sprites[type][index][13] > 0)
		{
			sprites[type][index][13]--;
			if (sprites[type][index][13] == 0)
			{
				releaseSprite(type, index, true);
			}
		}
		// Adding type and index spreads the every-8-ticks popups over different ticks for
		// different sprites. A popup needs an idle, non-passive attacker of a column-19-64 type
		// standing on its rest frame.
		int phase = frame + type + index;
		if ((sprites[type][index][0] & 0x9) == 1 && (phase & 0x7) == 0 && sprites[type][index][8] == 0
			&& Midlet.spriteTypes[type][19] == 64 && sprites[type][index][10] >> 8 == Midlet.spriteTypes[type][3])
		{
			popups[popupIndex][0] = 4;
			popups[popupIndex][1] = (byte) (sprites[type][index][4] + Midlet.spriteTypes[type][14] - 6 - scrollX);
			popups[popupIndex][2] = (byte) (sprites[type][index][5] + Midlet.spriteTypes[type][15] - 6);
			popupIndex = popupIndex + 1 & 0x3;
		}
	}

	public void drawSpriteLayer(int type, int index, int layer)
	{
		if (sprites[type][index][19] != layer)
		{
			return;
		}
		if ((sprites[type][index][0] & 0x2) == 0)
		{
			return;
		}
		// Type 6 blinks, drawn 4 ticks out of every 8.
		if (type == 6 && (frame & 0x4) == 0)
		{
			return;
		}
		// An attached scene-object slot is drawn on layer 3 beneath the sprite and on layer 4 above it.
		if (sprites[type][index][1] != 15)
		{
			drawSpriteLayer(7, sprites[type][index][1], 3);
		}
		// Clip rects from Midlet.clipRects are in world x, so they shift with scrollX like the
		// sprite.
		short clip = sprites[type][index][18];
		if (clip != 63)
		{
			drawClipped(sprites[type][index][17] + (sprites[type][index][10] >> 8), sprites[type][index][4] - scrollX,
					sprites[type][index][5], Midlet.clipRects[clip][0] - scrollX, Midlet.clipRects[clip][1], Midlet.clipRects[clip][2],
					Midlet.clipRects[clip][3]);
		}
		else
		{
			drawSprite(sprites[type][index][17] + (sprites[type][index][10] >> 8), sprites[type][index][4] - scrollX,
					sprites[type][index][5]);
		}
		if (sprites[type][index][1] != 15)
		{
			drawSpriteLayer(7, sprites[type][index][1], 4);
		}
	}

	public void startPlayerMove()
	{
		// Sends the player down to (36, 73), mostly off the bottom, while the camera scrolls, and
		// locks movement and firing.
		if (!scrollLocked)
		{
			moveTween = 1;
			// With the default speed 6, each tween lasts 8 ticks.
			moveStep = stats[3] << 8;
			fromX = playerX;
			fromY = playerY;
			toX = 36;
			toY = 73;
			scrollLocked = true;
		}
	}

	public void endPlayerMove()
	{
		if (scrollLocked)
		{
			moveTween = 1;
			moveStep = stats[3] << 8;
			fromX = playerX;
			fromY = playerY;
			toX = 36;
			toY = 39;
			scrollLocked = false;
		}
	}

	/**
	 * Position is the sprite's top-left corner, and the crosshair is at +12 on each axis. The
	 * clamps keep the top-left within -6..78 and -6..46.
	 */
	public void movePlayer(int dx, int dy)
	{
		if (!scrollLocked)
		{
			playerX += dx * 6;
			playerY += dy * 6;
			if (playerX < -6)
			{
				playerX = -6;
			}
			if (playerX >= 78)
			{
				playerX = 78;
			}
			if (playerY < -6)
			{
				playerY = -6;
			}
			if (playerY >= 46)
			{
				playerY = 46;
			}
		}
		// With no direction held, snaps to the first present sprite whose hot spot is within 8
		// pixels of the crosshair, at twice the normal tween speed. Types with column 20 equal to
		// 1 are never snapped to.
		if (!moveHeld)
		{
			for (int type = 0; type < sprites.length - 1; type++)
			{
				for (int index = 0; index < sprites[type].length; index++)
				{
					if ((sprites[type][index][0] & 0x2) > 0 && Midlet.spriteTypes[type][20] != 1)
					{
						int dxToSprite = Midlet.spriteTypes[type][14] + sprites[type][index][4] - scrollX - (playerX + 12);
						int dyToSprite = Midlet.spriteTypes[type][15] + sprites[type][index][5] - (playerY + 12);
						if (Math.abs(dxToSprite) <= 8 && Math.abs(dyToSprite) <= 8)
						{
							moveTween = 1;
							fromX = playerX;
							fromY = playerY;
							toX = sprites[type][index][4] + Midlet.spriteTypes[type][14] - 12 - scrollX;
							toY = sprites[type][index][5] + Midlet.spriteTypes[type][15] - 12;
							moveStep = stats[3] << 9;
							return;
						}
					}
				}
			}
			return;
		}
	}

	public void updatePlayerMove()
	{
		if (moveTween > 0)
		{
			playerX = fromX + ((toX - fromX) * easeTable[moveTween >> 8] >> 8);
			playerY = fromY + ((toY - fromY) * easeTable[moveTween >> 8] >> 8);
			moveTween += moveStep;
			if (moveTween >> 8 >= easeTable.length)
			{
				playerX = toX;
				playerY = toY;
				moveTween = 0;
			}
		}
		// A shot fired this tick is tested against every sprite at the crosshair, after the move
		// so that it uses the new position.
		if (attackActive)
		{
			handleHits(playerX + 12, playerY + 12);
		}
	}

	/**
	 * State 6 stops the worker loop from calling updateFrame until resumeGame.
	 */
	public void pauseGame()
	{
		previousState = gameState;
		setState(6);
	}

	public void resumeGame()
	{
		setState(previousState);
	}

	public void drawLoadingBar(int done, int total)
	{
		// Width of the filled part. For example, 3 of 4 gives 60.
		int barW = 80 * done / total;
		if (done == 0 && images[0] != null)
		{
			screen.setClip(2, 0, 96, 64);
			screen.drawImage(images[0], 2, 0, Graphics.TOP | Graphics.LEFT);
		}
		screen.setColor(0);
		screen.fillRoundRect(10, 20, 84, 24, 6, 5);
		screen.setColor(0xFFFFFF);
		// The unfilled part is white with black text and the filled part is black with white text,
		// so the label changes colour where the bar has reached.
		screen.setClip(11 + barW, 21, 80 - barW, 20);
		screen.fillRoundRect(11, 21, 80, 20, 4, 3);
		screen.setColor(0);
		screen.drawString("Loading...", 28, 26, Graphics.TOP | Graphics.LEFT);
		screen.setColor(0);
		screen.setClip(11, 21, barW, 20);
		screen.fillRoundRect(11, 21, 80, 20, 4, 3);
		screen.setColor(0xFFFFFF);
		screen.drawRoundRect(11, 21, 80, 20, 6, 5);
		screen.setColor(0xFFFFFF);
		screen.drawString("Loading...", 28, 26, Graphics.TOP | Graphics.LEFT);
		screen.setClip(2, 0, 96, 64);
		Thread.yield();
	}

	/**
	 * Appends a big-endian int to imageBuffer at writePos.
	 */
	public static void writeInt(int value)
	{
		imageBuffer[writePos++] = (byte) (value >> 24);
		imageBuffer[writePos++] = (byte) (value >> 16);
		imageBuffer[writePos++] = (byte) (value >> 8);
		imageBuffer[writePos++] = (byte) value;
	}

	/**
	 * Reads a big-endian int from rawBytes at readPos.
	 */
	public static int readInt()
	{
		return (rawBytes[readPos++] & 0xFF) << 24 | (rawBytes[readPos++] & 0xFF) << 16 | (rawBytes[readPos++] & 0xFF) << 8
			| rawBytes[readPos++] & 0xFF;
	}

	public void loadImage(int index, int mode)
	{
		int read = 0;
		int loaded = 0;
		// Mode 0 marks an image as needed, mode 1 unmarks it, and mode 2 frees unmarked images and
		// loads marked missing ones. pendingImages changes only for images not yet created. For
		// example, marking then unmarking an unloaded image returns it to 0.
		if (images == null)
		{
			images = new Image[70];
			imageLoaded = new boolean[70];
		}
		switch (mode)
		{
		case 0:
			if (!imageLoaded[index])
			{
				imageLoaded[index] = true;
				if (images[index] == null)
				{
					pendingImages++;
				}
			}
			break;
		case 1:
			if (imageLoaded[index])
			{
				imageLoaded[index] = false;
				if (images[index] == null)
				{
					pendingImages--;
				}
			}
			break;
		case 2:
			pauseGame();
			for (int idx = 0; idx < 70; idx++)
			{
				if (!imageLoaded[idx] && images[idx] != null)
				{
					images[idx] = null;
				}
			}
			// Nothing to load: returns at once and restores the state saved by pauseGame.
			if (pendingImages <= 0)
			{
				resumeGame();
				break;
			}
			drawLoadingBar(0, 1);
			try
			{
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("Resource.A5U95.bin"));
				// The table is read only on the first load. Offsets count from the start of the
				// file, so each new stream starts with read at 0.
				if (offsetTable == null)
				{
					offsetTable = new byte[210];
					stream.readFully(offsetTable);
					read = 210;
				}
				rawBytes = new byte[1661];
				imageBuffer = new byte[1714];
				for (int idx = 0; idx < 70; idx++)
				{
					if (imageLoaded[idx] && images[idx] == null)
					{
						System.gc();
						// offsetTable holds 70 three-byte little-endian offsets, 210 bytes in
						// all. An entry's size is the next entry's offset minus its own. The last
						// entry runs to the fixed end offset 25173.
						int pos = idx * 3;
						int start = (offsetTable[pos++] & 0xFF) + ((offsetTable[pos++] & 0xFF) << 8)
							+ ((offsetTable[pos++] & 0xFF) << 16);
						int size;
						if (idx < 69)
						{
							size = (offsetTable[pos++] & 0xFF) + ((offsetTable[pos++] & 0xFF) << 8)
								+ ((offsetTable[pos++] & 0xFF) << 16) - start;
						}
						else
						{
							size = 25173 - start;
						}
						// Entries are loaded in index order, so the stream only moves forward. The
						// loop repeats because skip may return less than asked.
						while (start > read)
						{
							read += stream.skip(start - read);
						}
						stream.readFully(rawBytes, 0, size);
						writePos = 0;
						readPos = 0;
						// rebuild a PNG stream (signature, IHDR, optional PLTE/tRNS, IDAT, IEND) from the packed entry
						writeInt(0x89504E47);
						writeInt(0x0D0A1A0A);
						writeInt(13);
						writeInt(0x49484452);
						// Packed header: bits 0-9 width, 10-19 height, 20-21 the log2 of bit
						// depth, 22-23 kind (0 greyscale, others indexed), and bit 24 a
						// transparency chunk.
						int word = readInt();
						writeInt(word & 0x3FF);
						writeInt(word >> 10 & 0x3FF);
						imageBuffer[writePos++] = (byte) (1 << (word >> 20 & 3));
						int kind = word >> 22 & 3;
						imageBuffer[writePos++] = (byte) (kind == 0 ? 0 : 3);
						imageBuffer[writePos++] = 0;
						imageBuffer[writePos++] = 0;
						imageBuffer[writePos++] = 0;
						// Compression, filter and interlace bytes are 0, and the CRC fields in
						// this stream are written as 0.
						writeInt(0);
						if (kind == 1)
						{
							writeInt(9);
							writeInt(0x504C5445);
							writeInt(0);
							writeInt(0xFFFF);
							imageBuffer[writePos++] = -1;
							writeInt(0);
						}
						// A one-byte tRNS chunk with value 0.
						if ((word & 0x1000000) > 0)
						{
							writeInt(1);
							writeInt(0x74524E53);
							imageBuffer[writePos++] = 0;
							writeInt(0);
						}
						// Everything after the 4-byte header word is the compressed image data.
						int len = size - readPos;
						writeInt(len);
						writeInt(0x49444154);
						System.arraycopy(rawBytes, readPos, imageBuffer, writePos, len);
						writePos += len;
						writeInt(0);
						writeInt(0);
						writeInt(0x49454E44);
						writeInt(0);
						images[idx] = Image.createImage(imageBuffer, 0, writePos);
						read += size;
						loaded++;
						drawLoadingBar(loaded, pendingImages);
					}
				}
				stream.close();
			}
			catch (Exception e)
			{
			}
			rawBytes = null;
			imageBuffer = null;
			// Set to 0 even when an exception ended the loop early, and the earlier state is
			// resumed.
			pendingImages = 0;
			resumeGame();
			break;
		}
	}

	public void loadGame()
	{
		int pos = 6;
		try
		{
			int fd = saveFile.open("Rainbow6UC.sav");
			if (fd >= 0)
			{
				// Applied only when the full record is read. A short or missing file leaves the
				// defaults.
				if (saveFile.read(fd, saveData, 0, saveData.length) == saveData.length)
				{
					for (int idx = 0; idx < stats.length; idx++)
					{
						stats[idx] = saveData[pos];
						pos++;
					}
					int oldDifficulty = difficulty;
					boolean oldSound = soundOn;
					boolean oldVibrate = vibrateOn;
					savedLevel = saveData[3];
					difficulty = saveData[4];
					soundOn = (saveData[5] & 0x1) > 0;
					vibrateOn = (saveData[5] & 0x2) > 0;
					// Bytes 0-1 are unsigned and byte 2 keeps its sign, so -1 comes back: 255 +
					// 65280 - 65536 = -1.
					frame = (saveData[0] & 0xFF) + ((saveData[1] & 0xFF) << 8) + (saveData[2] << 16);
					// The menu flags start at their defaults, so one toggle per changed setting
					// makes the menu match.
					if (oldDifficulty != difficulty)
					{
						toggleModeItem();
					}
					if (oldSound != soundOn)
					{
						toggleSoundItem();
					}
					if (oldVibrate != vibrateOn)
					{
						toggleVibrationItem();
					}
				}
				saveFile.close(fd);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void saveGame()
	{
		int pos = 6;
		// Save layout: bytes 0-2 are frame (24-bit signed little endian), 3 the level to resume, 4
		// difficulty, 5 sound (bit 0) and vibration (bit 1), and 6 onward the stats.
		saveData[0] = (byte) (frame & 0xFF);
		saveData[1] = (byte) (frame >> 8 & 0xFF);
		saveData[2] = (byte) (frame >> 16 & 0xFF);
		// In a world this stores the world's first level as worldIndex * 3. Before any world is
		// loaded it keeps the loaded savedLevel.
		saveData[3] = worldIndex >= 0 ? (byte) (worldIndex * 3) : (byte) savedLevel;
		saveData[4] = (byte) difficulty;
		saveData[5] = (byte) ((soundOn ? 0x1 : 0) | (vibrateOn ? 0x2 : 0));
		for (int idx = 0; idx < stats.length; idx++)
		{
			saveData[pos] = stats[idx];
			pos++;
		}
		try
		{
			int fd = saveFile.open("Rainbow6UC.sav");
			if (fd >= 0)
			{
				saveFile.write(fd, saveData, 0, saveData.length);
				saveFile.close(fd);
			}
		}
		catch (Exception e)
		{
		}
	}
}
