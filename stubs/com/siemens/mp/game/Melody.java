/*
 * Stand-in for the Siemens phone's melody: it holds the tempo and the notes that MelodyComposer
 * was given. The phone's speaker is not rebuilt: play() writes one line to standard output.
 */
package com.siemens.mp.game;

public class Melody
{
	int bpm;
	int[] notes;

	Melody(int bpm, int[] notes)
	{
		this.bpm = bpm;
		this.notes = notes;
	}

	public void play()
	{
		System.out.println("Melody: " + bpm + " bpm, " + notes.length / 2 + " notes");
	}
}
