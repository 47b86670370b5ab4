/*
 * Models one pattern as a list of ticks, each holding note-on and note-off events, with the meter
 * (resolution, numerator, denominator, bars) setting how many ticks exist. Changing the
 * resolution, numerator, denominator or bar count recomputes the length, and the list of ticks
 * only grows. A non-fill pattern owns two fill patterns, and changes to numerator, denominator or
 * bar count are passed down to them. Notes are added as on/off pairs or generated from a drum or
 * chord pattern after clearing. Whole patterns can be merged in with wrap-around, or copied
 * through Java serialization.
 */
package net.raltenix.midi_project;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectPattern implements Serializable {
	private int id;
	private boolean isFillPattern;
	int resolution;
	float bpm;
	int numerator;
	int denominator;
	private int numberOfBars;
	/**
	 * Placeholder length only; the constructor replaces it through refreshLengthInTick before the
	 * pattern is used.
	 */
	private int lengthInTick = 96;
	/**
	 * Can hold more entries than lengthInTick after the meter shrinks, because refreshLengthInTick
	 * appends but never removes.
	 */
	ArrayList<MidiProjectTick> ticks = new ArrayList<>();
	/**
	 * Stays null for a fill pattern; a normal pattern gets two entries at construction.
	 */
	private List<MidiProjectFillPattern> fillPatterns;

	/**
	 * Locates one note-off event: the tick index plus its index in that tick's note-off list, as
	 * found by findNoteOffTick and removed by deleteNoteOn.
	 */
	public class NotePosition
	{
		public int Tick;
		public int EventIndex;

		NotePosition( int tick, int eventIndex )
		{
			this.Tick = tick;
			this.EventIndex = eventIndex;
		}
	}

	void initDefault()
	{
	}

	/**
	 * The length is refreshed before the fills are built, so ticks exist from the start; fill
	 * patterns pass true, which stops the nesting at one level.
	 */
	MidiProjectPattern(int id, int resolution, float bpm, int numerator, int denominator, int numberOfBars, boolean isFillPattern )
	{
		this.id = id;
		this.isFillPattern = isFillPattern;
		this.resolution = resolution;
		this.bpm = bpm;
		this.numerator = numerator;
		this.denominator = denominator;
		this.numberOfBars = numberOfBars;

		refreshLengthInTick();

		if ( !isFillPattern )
			initFillPatterns();
	}

	void initFillPatterns()
	{
		fillPatterns = new ArrayList<>();

		// Each fill gets id -1 and this pattern's meter at creation time.
		for (int i = 0; i < 2; i++)
		{
			MidiProjectPattern pattern = new MidiProjectPattern( -1, resolution, bpm, numerator, denominator, numberOfBars, true );
			MidiProjectFillPattern fillPattern = new MidiProjectFillPattern( pattern );
			fillPatterns.add( fillPattern );
		}
	}

	public int getId()
	{
		return id;
	}

	MidiProjectPattern setId( int id )
	{
		this.id = id;
		return this;
	}

	public boolean isFillPattern()
	{
		return isFillPattern;
	}

	int getResolution()
	{
		return resolution;
	}

	/**
	 * The new resolution is ignored while bpm is zero or negative; otherwise the tick length is
	 * recomputed.
	 */
	void setResolution( int resolution )
	{
		if ( bpm <= 0 )
			return;

		this.resolution = resolution;

		refreshLengthInTick();
	}

	float getBpm()
	{
		return bpm;
	}

	/**
	 * Tempo does not enter the tick length, so no refresh is needed here.
	 */
	void setBpm( float bpm )
	{
		if ( bpm <= 0 )
			return;

		this.bpm = bpm;
	}

	public int getNumerator()
	{
		return numerator;
	}

	void setNumerator( int numerator )
	{
		if ( numerator <= 0 )
			return;

		this.numerator = numerator;

		refreshLengthInTick();

		// Keeps the two fill patterns on the same meter as their parent pattern.
		if ( !isFillPattern && fillPatterns != null )
		{
			for ( MidiProjectFillPattern fillPattern : fillPatterns )
				fillPattern.getPattern().setNumerator( this.numerator );
		}
	}

	public int getDenominator()
	{
		return denominator;
	}

	void setDenominator( int denominator )
	{
		if ( denominator <= 0 )
			return;

		this.denominator = denominator;

		refreshLengthInTick();

		if ( !isFillPattern && fillPatterns != null )
		{
			for ( MidiProjectFillPattern fillPattern : fillPatterns )
				fillPattern.getPattern().setDenominator( this.denominator );
		}
	}

	public int getNumberOfBars()
	{
		return numberOfBars;
	}

	void setNumberOfBars( int numberOfBars )
	{
		if ( numberOfBars <= 0 )
			return;

		this.numberOfBars = numberOfBars;

		refreshLengthInTick();

		if ( !isFillPattern && fillPatterns != null )
		{
			for ( MidiProjectFillPattern fillPattern : fillPatterns )
				fillPattern.getPattern().setNumberOfBars( this.numberOfBars );
		}
	}

	public ArrayList<MidiProjectTick> getTicks()
	{
		return ticks;
	}

	public int getTickCount()
	{
		return ticks.size();
	}

	public MidiProjectTick getTick( int i )
	{
		if ( i < 0 || i >= ticks.size() )
			return null;

		return ticks.get(i);
	}

	public void addTick()
	{
		ticks.add( new MidiProjectTick() );
	}

	/**
	 * Integer division, e.g. resolution 96 in 4/4 over 2 bars gives length 192 and 96 ticks per
	 * bar.
	 */
	public int getBarTickCount()
	{
		return (lengthInTick / numberOfBars);
	}

	/**
	 * The note-on tick must fall inside the list. A tickOff at or before tick moves to tick+1 and
	 * is clamped to the last tick. For example, with 96 ticks, tick 95 and tickOff 10 become 96
	 * and then 95, so the on and off share a tick.
	 */
	public void addNote( int tick, int midiValue, int velocity, int tickOff )
	{
		if ( tick < 0 || tick >= ticks.size() )
			return;

		if ( tickOff < 0 )
			return;

		if ( tickOff <= tick )
			tickOff = tick + 1;

		if ( tickOff >= ticks.size() )
			tickOff = ticks.size() - 1;

		ticks.get( tick ).addNoteOn( midiValue, velocity );
		ticks.get( tickOff ).addNoteOff( midiValue );
	}

	private void clearNotes()
	{
		for ( int tick = 0; tick < ticks.size(); tick++ )
			ticks.get(tick).clearNotes();
	}

	public void clearNote( int midiValue )
	{
		for ( int tick = 0; tick < ticks.size(); tick++ )
			ticks.get(tick).clearNote( midiValue );
	}

	/**
	 * Returns each MIDI value once, in the order it is first met; fill patterns are asked with
	 * false so they add only their own notes.
	 */
	public ArrayList<Integer> getUsedNotes( boolean withFillNotes )
	{
		ArrayList<Integer> usedNotes = new ArrayList<>();

		for ( MidiProjectTick tick : ticks )
		{
			for ( MidiProjectNoteOn noteOn : tick.getNotesOn() )
			{
				if ( !usedNotes.contains( noteOn.getValue() ) )
					usedNotes.add( noteOn.getValue() );
			}
		}

		if ( withFillNotes && !isFillPattern && fillPatterns != null )
		{
			for ( MidiProjectFillPattern fillPattern : fillPatterns )
			{
				MidiProjectPattern pattern = fillPattern.getPattern();

				if ( pattern != null )
				{
					ArrayList<Integer> fillNotes = pattern.getUsedNotes( false );
					for ( Integer fillNote : fillNotes )
					{
						if ( !usedNotes.contains( fillNote ) )
							usedNotes.add( fillNote );
					}
				}
			}
		}


		return usedNotes;
	}

	public int getNotesOnCount()
	{
		int count = 0;

		for ( int tick = 0; tick < ticks.size(); tick++ )
			count += ticks.get(tick).getNotesOnCount();

		return count;
	}

	/**
	 * Counts note-ons per MIDI value in a 128-slot array indexed by value; values of 128 or more
	 * are not counted.
	 */
	public int[] getNotesOnCounts()
	{
		int[] count = new int[128];

		for ( int tick = 0; tick < ticks.size(); tick++ )
		{
			MidiProjectTick projectTick = ticks.get(tick);

			for ( int i = 0; i < projectTick.getNotesOnCount(); i++ )
			{
				MidiProjectNoteOn noteOn = projectTick.getNoteOn(i);
				if ( noteOn.getValue() < 128 )
					count[ noteOn.getValue() ]++;
			}
		}

		return count;
	}

	/**
	 * Index of the first note-on with this value in the given tick, or -1 if the tick is past the
	 * list or holds none.
	 */
	private int getNoteOnPosition( int midiValue, int tick )
	{
		if ( tick < ticks.size() )
		{
			MidiProjectTick projectTick = ticks.get(tick);

			for ( int i = 0; i < projectTick.getNotesOn().size(); i++ )
				if ( projectTick.getNotesOn().get(i).getValue() == midiValue )
					return i;
		}

		return -1;
	}

	/**
	 * The note-off search starts at tick+1 because addNote normally puts the off after the on. It
	 * falls back to the same tick for notes whose off was clamped onto it. The off is removed
	 * before the on.
	 */
	void deleteNoteOn( int tick, int midiValue )
	{
		NotePosition notePosition = findNoteOffTick( midiValue, tick + 1 );
		if ( notePosition == null )
			notePosition = findNoteOffTick( midiValue, tick );

		if ( notePosition != null )
			ticks.get(notePosition.Tick).getNotesOff().remove( notePosition.EventIndex );

		int position = getNoteOnPosition( midiValue, tick );

		if ( position >= 0 )
			ticks.get(tick).getNotesOn().remove( position );
	}

	/**
	 * Scans forward from tick to the end of the list and returns the first matching note-off, or
	 * null if there is none.
	 */
	public NotePosition findNoteOffTick( int midiValue, int tick )
	{
		for ( int i = tick; i < ticks.size(); i++ )
		{
			MidiProjectTick projectTick = ticks.get(i);

			for ( int j = 0; j < projectTick.getNotesOff().size(); j++ )
			{
				if ( projectTick.getNotesOff().get(j).getValue() == midiValue )
					return new NotePosition( i, j );
			}
		}

		return null;
	}

	/**
	 * Multiplication happens before division, e.g. 96 × 3 × 4 / 4 = 288 ticks for four bars of
	 * 3/4; missing ticks are appended and extra ones are kept.
	 */
	void refreshLengthInTick()
	{
		this.lengthInTick = resolution * numerator * numberOfBars / denominator;

		while ( ticks.size() < this.lengthInTick )
			ticks.add(new MidiProjectTick());
	}

	public int getLengthInTick()
	{
		return lengthInTick;
	}

	public List<MidiProjectFillPattern> getFillPatterns()
	{
		return fillPatterns;
	}

	/**
	 * patternId is an index into the fill list, not a pattern id; out-of-range values or a missing
	 * list give null.
	 */
	public MidiProjectFillPattern getFillPattern( int patternId )
	{
		if ( patternId < 0 )
			return null;

		if ( fillPatterns == null || patternId >= fillPatterns.size() )
			return null;

		return fillPatterns.get( patternId );
	}

	/**
	 * Writes one note per drum tick that has an accepted note, ending the previous note on that
	 * tick. The root follows the latest chord, is raised by 7 when every accepted drum note is
	 * also excluded, and is shifted by octaves into minNote..maxNote. For example, root 40 with
	 * range 48–60 plays 52, or 59 with the fifth.
	 */
	public void fillFromDrum( int rootNote, MidiProjectPattern drum, MidiProjectChordsPattern chords, int minNote, int maxNote, int velocity, List<Integer> includeNotes, List<Integer> excludeNotes )
	{
		// 7 = 5th of chord

		clearNotes();

		int lastNote = -1;

		// Bounded by both the drum length and this pattern's tick count.
		for ( int tick = 0; tick < drum.getLengthInTick() && tick < ticks.size(); tick++ )
		{
			// the root of the last chord is kept until the next chord
			if ( chords != null )
			{
				MidiProjectChord chord = chords.getChord( tick );
				if ( chord != null )
					rootNote = chord.getRoot();
			}

			int drumNote = rootNote;

			MidiProjectTick tickClass = drum.getTick( tick );

			if ( tickClass != null )
			{
				List<MidiProjectNoteOn> notesOn = tickClass.getNotesOn();

				if ( notesOn != null && notesOn.size() > 0 )
				{
					List<Integer> realDrumNotesOn = new ArrayList<>();

					// the 5th is played only when every included note is also an excluded one
					boolean has5th = true;

					for (int i = 0; i < tickClass.getNotesOnCount(); i++)
					{
						int drumTickNote = notesOn.get( i ).getValue();

						// A null or empty include list accepts every drum note, and a null or
						// empty exclude list makes every accepted note cancel the fifth.
						if ( includeNotes == null || includeNotes.size() == 0 || includeNotes.contains( drumTickNote ) )
						{
							realDrumNotesOn.add( drumTickNote );

							if ( excludeNotes == null || excludeNotes.size() == 0 || !excludeNotes.contains( drumTickNote ) )
								has5th = false;
						}
					}

					// Drum ticks whose notes were all filtered out leave the current note
					// sounding.
					if ( realDrumNotesOn.size() > 0 )
					{
						if ( lastNote > 0 )
							ticks.get(tick).addNoteOff( lastNote );

						if (has5th)
							drumNote += 7;

						while ( drumNote < minNote )
							drumNote += 12;

						while ( drumNote > maxNote )
							drumNote -= 12;

						ticks.get(tick).addNoteOn( drumNote, velocity );
						lastNote = drumNote;
					}
				}
			}
		}

		// The last note is closed on the final entry of the tick list.
		if ( lastNote > 0 )
			ticks.get( ticks.size() - 1 ).addNoteOff( lastNote );
	}

	/**
	 * One note per drum tick with any note-on. The pitch changes only on ticks where a chord
	 * starts; otherwise the previous pitch repeats. It is folded into minNote..maxNote by octaves,
	 * and lastNote 0 means no note has sounded yet.
	 */
	public void fillFromDrum( int rootNote, MidiProjectPattern drum, MidiProjectChordsPattern chords, int minNote, int maxNote, int velocity )
	{
		Log.d("Volcano", "Volcano ProjectPattern::fillFromDrum");

		clearNotes();

		int lastNote = 0;

		List<Integer> intervals = new ArrayList<>();

		for ( int tick = 0; tick < drum.getLengthInTick() && tick < ticks.size(); tick++ )
		{
			boolean chordSet = false;

			if (chords != null)
			{
				MidiProjectChord chord = chords.getChord(tick);
				if (chord != null)
				{
					rootNote = chord.getRoot();
					intervals = chord.getIntervals();
					chordSet = true;
				}
			}

			MidiProjectTick tickClass = drum.getTick( tick );

			if ( tickClass != null )
			{
				List<MidiProjectNoteOn> notesOn = tickClass.getNotesOn();

				if ( tickClass.getNotesOnCount() > 0 )
				{
					if ( lastNote > 0 )
						ticks.get(tick).addNoteOff( lastNote );

					// without a chord on this tick the previous note is repeated
					if ( chordSet || lastNote == 0 )
						lastNote = rootNote;

					while ( lastNote < minNote )
						lastNote += 12;

					while ( lastNote > maxNote )
						lastNote -= 12;

					ticks.get( tick ).addNoteOn( lastNote, velocity );
				}
			}
		}

		if ( lastNote > 0 )
			ticks.get( ticks.size() - 1 ).addNoteOff( lastNote );
	}

	/**
	 * Requires a non-null chord pattern. At each chord start, the previous chord's notes are ended
	 * on the preceding tick, and every interval above the root is started. For example, root 48
	 * with intervals 0, 4, 7 in range 55–70 gives 60, 64 and 55. The final chord ends on the last
	 * tick of the length.
	 */
	public void fillFromChords( MidiProjectChordsPattern chords, int velocity, int minNote, int maxNote )
	{
		clearNotes();

		List<Integer> noteOnNotes = new ArrayList<>();
		int lastOnIndex = -1;

		for ( int tickCounter = 0; tickCounter < getLengthInTick(); tickCounter++ )
		{
			MidiProjectChord chord = chords.getChord( tickCounter );

			if ( chord != null )
			{
				// A chord at tick 0 has no earlier tick to close notes on.
				if ( tickCounter > 0 )
				{
					MidiProjectTick prevTick = ticks.get( tickCounter - 1 );
					if (prevTick != null)
					{
						for (int i = 0; i < noteOnNotes.size(); i++)
							prevTick.addNoteOff( noteOnNotes.get( i ) );

						noteOnNotes = new ArrayList<>();
					}
				}

				MidiProjectTick tick = ticks.get( tickCounter );

				if ( tick != null )
				{
					List<Integer> intervals = chord.getIntervals();

					for ( int i = 0; i < intervals.size(); i++ )
					{
						int noteValue = chord.getRoot() + intervals.get( i );

						while ( noteValue < minNote )
							noteValue += 12;

						while ( noteValue > maxNote )
							noteValue -= 12;

						tick.addNoteOn( noteValue, velocity );
						noteOnNotes.add( noteValue );
					}

					lastOnIndex = tickCounter;
				}

			}
		}

		if ( lastOnIndex >= 0 )
		{
			MidiProjectTick lastTick = ticks.get( getLengthInTick() - 1 );

			if ( lastTick != null )
			{
				for (int i = 0; i < noteOnNotes.size(); i++)
					lastTick.addNoteOff( noteOnNotes.get( i ) );
			}
		}
	}

	public void clear()
	{
		clear( 0 );
	}

	/**
	 * Clears every tick from startTick to the end of the list.
	 */
	private void clear( int startTick )
	{
		for ( int i = 0; i < ticks.size(); i++ )
			if ( i >= startTick )
				ticks.get(i).clear();
	}

	/**
	 * Copies the source's events onto each tick, reading the source modulo its length. For
	 * example, with 192 ticks here and 96 in the source, tick 100 takes source tick 4.
	 */
	public void importPattern( MidiProjectPattern srcPattern, boolean erasePrevious )
	{
		if ( srcPattern == null )
		{
			Log.e("Volcano", "Volcano MidiProjectPattern::importPattern() srcPattern IS NULL");
			return;
		}

		// Without erasing, the copied events are added to the ones already present.
		if ( erasePrevious )
			clear();

		for ( int i = 0; i < getLengthInTick(); i++ )
		{
			MidiProjectTick myTick = getTick( i );
			if ( myTick == null )
				continue;

			MidiProjectTick srcTick = srcPattern.getTick( i % srcPattern.getLengthInTick() );
			if ( srcTick == null )
				continue;

			ArrayList<MidiProjectNoteOn> notesOn = srcTick.getNotesOn();
			if ( notesOn != null )
			{
				for ( MidiProjectNoteOn noteOn : notesOn )
					myTick.addNoteOn( noteOn.getValue(), noteOn.getVelocity() );
			}

			ArrayList<MidiProjectNoteOff> notesOff = srcTick.getNotesOff();
			if ( notesOff != null )
			{
				for ( MidiProjectNoteOff noteOff : notesOff )
					myTick.addNoteOff( noteOff.getValue() );
			}
		}
	}

	/**
	 * Serializes and reads back the whole object graph, so ticks and fill patterns are copied as
	 * well; any failure prints the trace and returns null.
	 */
	public MidiProjectPattern deepClone()
	{
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bin);
			return (MidiProjectPattern) ois.readObject();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
