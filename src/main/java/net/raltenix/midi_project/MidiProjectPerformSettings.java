/*
 * Stores two playback options, an intro sequence id (default 0) and a next-sequence auto-fill mode
 * (default -1), serializable with the project; setters store values unchecked.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

class MidiProjectPerformSettings implements Serializable
{
	private int introSequenceId = 0;

	int getIntroSequenceId()
	{
		return introSequenceId;
	}

	void setIntroSequenceId( int introSequenceId )
	{
		this.introSequenceId = introSequenceId;
	}

	int getNextSequenceAutoFillMode()
	{
		return nextSequenceAutoFillMode;
	}

	void setNextSequenceAutoFillMode( int nextSequenceAutoFillMode )
	{
		this.nextSequenceAutoFillMode = nextSequenceAutoFillMode;
	}

	private int nextSequenceAutoFillMode = -1;

}
