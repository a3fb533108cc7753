/*
 * Plays single levels with the loop parked, stepping updates directly and placing hits through
 * handleHits, to check aiming, firing, damage, hostages, enemy attacks, spawn limits and level
 * end.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, with the loop parked and the updates stepped by the test.
 */
public class RulesTest
{
	static Rainbow6Game game;

	/**
	 * Runs once for all tests, so state carries over; tests that set hitSequence or
	 * levelEndRequested clear them afterwards.
	 */
	@BeforeClass
	public static void park() throws Exception
	{
		Phone.park();
		game = Phone.game;
	}

	/**
	 * Steps until a sprite of the type is present and standing still, and returns it.
	 */
	static short[] standing(int type)
	{
		for (int i = 0; i < 2000; i++)
		{
			for (int slot = 0; slot < Rainbow6Game.sprites[type].length; slot++)
			{
				short[] sprite = Rainbow6Game.sprites[type][slot];
				if ((sprite[0] & 0x6) == 0x2 && sprite[8] == 0)
				{
					return sprite;
				}
			}
			Phone.step(1);
		}
		throw new AssertionError("no sprite of type " + type);
	}

	static void hit(short[] sprite, int type, int column, int dy)
	{
		// Screen x is the sprite's world x less scrollX plus the type's column, as an x offset; dy
		// counts down from its top.
		game.handleHits(sprite[4] - Rainbow6Game.scrollX + Midlet.spriteTypes[type][column], sprite[5] + dy);
	}

	@Test
	public void aimMovesSixPixelsWithinBoundsAndSnapsOntoASprite()
	{
		Phone.level(6);
		assertEquals(36, Rainbow6Game.playerX);
		game.moveHeld = true;
		game.moveDirection = 6;
		Phone.step(1);
		assertEquals(42, Rainbow6Game.playerX);
		Phone.step(20);
		// Six pixels per update: 36 to 42, and twenty more would reach 162 but x stops at 78.
		assertEquals(78, Rainbow6Game.playerX);
		game.moveDirection = 2;
		Phone.step(20);
		assertEquals(-6, Rainbow6Game.playerY);
		game.moveHeld = false;
		Phone.step(1);
		short[] enemy = standing(1);
		// Starts 5 off in each axis from the aim point (8, 12) less 12; twenty updates pull it to
		// enemy x - 4 and enemy y.
		Rainbow6Game.playerX = enemy[4] + 8 - 12 + 5;
		Rainbow6Game.playerY = enemy[5] + 12 - 12 - 5;
		Phone.step(20);
		assertEquals(enemy[4] - 4, Rainbow6Game.playerX);
		assertEquals(enemy[5], Rainbow6Game.playerY);
	}

	@Test
	public void fireUsesARoundWaitsItsCooldownAndReloadsByMode()
	{
		Phone.level(6);
		int shots = game.shots;
		game.attackHeld = true;
		Phone.step(4);
		assertEquals(shots + 1, game.shots);
		assertEquals(7, Rainbow6Game.stats[7]);
		Phone.step(1);
		assertEquals(shots + 2, game.shots);
		Phone.step(24);
		assertEquals(shots + 8, game.shots);
		assertEquals(8, Rainbow6Game.stats[7]);
		// Eight shots empty the magazine; the rounds read 8 again with reloading set.
		assertTrue(game.reloading);
		Phone.step(10);
		assertTrue(Phone.output().indexOf("Vibrator: 100 ms") >= 0);
		Rainbow6Game.difficulty = 1;
		// In mode 1 (Elite) eight more shots leave the rounds at 0.
		Phone.step(60);
		Rainbow6Game.difficulty = 0;
		assertEquals(shots + 16, game.shots);
		assertEquals(0, Rainbow6Game.stats[7]);
		game.soundOn = false;
		game.vibrateOn = false;
		int printed = Phone.output().length();
		game.reload();
		Phone.step(20);
		game.attackHeld = false;
		assertEquals(printed, Phone.output().length());
		assertEquals(shots + 19, game.shots);
		game.soundOn = true;
		game.vibrateOn = true;
	}

	@Test
	public void headHitDownsAnEnemyAndBodyHitsTakeTheDamage()
	{
		Phone.level(6);
		short[] enemy = standing(1);
		int kills = game.kills;
		hit(enemy, 1, 14, 15);
		// dy 15 lies in the body box and takes 3 off type 1's health of 9; dy 3 lies in the head
		// box and downs it.
		assertEquals(9 - 3, enemy[16]);
		assertEquals(kills, game.kills);
		hit(enemy, 1, 14, 3);
		assertEquals(kills + 1, game.kills);
		assertEquals(1, game.defeatCount);
		assertEquals(4, Rainbow6Game.stats[5]);
	}

	@Test
	public void hostageCostsHealthAndMedkitGivesOneButOnlyHostagesCount()
	{
		int bonus = game.bonusCount;
		int hurts = game.hurts;
		Phone.level(3);
		short[] medkit = standing(6);
		short[] hostage = standing(4);
		// Both a medkit and a hostage appeared, yet bonusCount rose by one.
		assertEquals(bonus + 1, game.bonusCount);
		hit(medkit, 6, 14, 4);
		// Type 6's shot-down value 0 gains health, to 4; type 4's value 1 loses it again, back to
		// 3.
		assertEquals(4, Rainbow6Game.stats[5]);
		hit(hostage, 4, 14, 15);
		assertEquals(3, Rainbow6Game.stats[5]);
		assertEquals(hurts + 1, game.hurts);
	}

	@Test
	public void enemyWarnsFlashesThenItsRingHits()
	{
		Phone.level(9);
		standing(3);
		int seen = 0;
		for (int i = 0; i < 1000 && game.hitSequence != 6; i++)
		{
			Phone.step(1);
			for (int slot = 0; slot < 4; slot++)
			{
				// Bits 1, 2 and 4 mark a popup, a particle value from 1 to 23 and one of 64 or
				// more.
				seen |= Rainbow6Game.popups[slot][0] > 0 ? 1 : 0;
				seen |= Rainbow6Game.particles[slot][0] > 0 && Rainbow6Game.particles[slot][0] < 24 ? 2 : 0;
				seen |= Rainbow6Game.particles[slot][0] >= 64 ? 4 : 0;
			}
		}
		assertEquals(7, seen);
		assertEquals(6, game.hitSequence);
		game.hitSequence = 0;
	}

	@Test
	public void spawnsKeepToTheLevelsLimitAndTheLevelEndsWhenAllAreDown()
	{
		Phone.level(6);
		// levelFlags[6] is 38, and 38 >> 5 = 1; levelFlags[2] is 112, and 112 >> 5 = 3.
		assertEquals(1, mostAlive(300));
		Phone.level(2);
		assertEquals(3, mostAlive(300));
		for (int i = 0; i < 3000 && !game.levelEndRequested; i++)
		{
			for (int type = 0; type < 7; type++)
			{
				// Types with column 16 set get no pass, so hostages and medkits are never hit.
				for (int slot = 0; slot < Rainbow6Game.sprites[type].length && Midlet.spriteTypes[type][16] == 0; slot++)
				{
					hit(Rainbow6Game.sprites[type][slot], type, 6, Midlet.spriteTypes[type][7]);
				}
			}
			Phone.step(1);
		}
		assertTrue(game.levelEndRequested);
		// Level 2 spawns types 2, 0, 1, 4, 3 and 5; without hostage type 4 that is five.
		assertEquals(5, game.defeatCount);
		game.levelEndRequested = false;
	}

	static int mostAlive(int updates)
	{
		int most = 0;
		for (int i = 0; i < updates; i++)
		{
			Phone.step(1);
			most = Math.max(most, game.spawnCount - game.defeatCount);
		}
		return most;
	}
}
