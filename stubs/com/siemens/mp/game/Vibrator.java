/*
 * Stand-in for the Siemens phone's vibra: the device is not rebuilt, so triggerVibrator writes
 * one line with the vibra's time to standard output.
 */
package com.siemens.mp.game;

public class Vibrator
{
	public static void triggerVibrator(int duration)
	{
		System.out.println("Vibrator: " + duration + " ms");
	}
}
