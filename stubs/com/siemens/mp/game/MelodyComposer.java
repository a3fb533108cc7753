/*
 * Stand-in for the Siemens phone's melody composer: it collects a tempo and note and length pairs
 * and builds a Melody from them.
 */
package com.siemens.mp.game;

public class MelodyComposer
{
	int bpm;
	int[] notes = new int[0];

	public void setBPM(int bpm)
	{
		this.bpm = bpm;
	}

	public void appendNote(int note, int length)
	{
		int[] longer = new int[notes.length + 2];
		System.arraycopy(notes, 0, longer, 0, notes.length);
		longer[notes.length] = note;
		longer[notes.length + 1] = length;
		notes = longer;
	}

	public Melody getMelody()
	{
		return new Melody(bpm, notes);
	}

	public void resetMelody()
	{
		notes = new int[0];
	}
}
