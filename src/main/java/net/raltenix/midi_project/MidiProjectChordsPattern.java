/*
 * Holds a chord track as a list with one slot per tick, where a null slot means no chord at that
 * tick. A non-fill pattern owns two fill patterns, index 0 for break and 1 for end, and resizing
 * it resizes them too. A fill pattern gets fill patterns of its own only if they are requested.
 * The slot list only ever grows: setting a shorter length keeps the extra slots, so getChordsCount
 * can be larger than getLengthInTick.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectChordsPattern implements Serializable {
    private boolean isFillPattern;
    private int lengthInTick;
    private int SequenceId;
    private List<MidiProjectChordsPattern> fillChordsPatterns;
    private List<MidiProjectChord> Chords;

    public MidiProjectChordsPattern(int sequenceId, int lengthInTick, boolean isFillPattern) {
        this.lengthInTick = 96;
        this.SequenceId = sequenceId;
        this.isFillPattern = isFillPattern;
        this.Chords = new ArrayList<>();

        // The slots must be padded before the fill patterns are built, because
        // initFillChordsPattern sizes them from Chords.size(). For example, a length of 16 gives
        // 16 null slots, then two fill patterns of 16 slots each.
        this.setLengthInTick(lengthInTick);

        if(!isFillPattern) {
            this.initFillChordsPattern();
        }
    }

    /**
     * Replaces any existing fill patterns with two empty ones sized to the current slot count, so
     * chords already placed in the old fills are discarded.
     */
    public void initFillChordsPattern(){
        this.fillChordsPatterns = new ArrayList<>();
        // One fill pattern for break, one for end
        for(int i = 0; i < 2; i++) {
            MidiProjectChordsPattern pattern =
                    new MidiProjectChordsPattern(this.SequenceId, this.Chords.size(), true);
            this.fillChordsPatterns.add(pattern);
        }
    }

    /**
     * Pads with null slots up to the new length and never removes any. After a length of 16,
     * setting 8 leaves 16 slots with lengthInTick 8. The new length is passed on to every fill
     * pattern so they stay the same size.
     */
    void setLengthInTick(int lengthInTick) {
        this.lengthInTick = lengthInTick;
        while(this.Chords.size() < this.lengthInTick) {
            this.Chords.add(null);
        }

        if(this.fillChordsPatterns != null) {
            for (MidiProjectChordsPattern pattern : this.fillChordsPatterns) {
                pattern.setLengthInTick(this.lengthInTick);
            }
        }
    }

    public int getLengthInTick(){
        return this.lengthInTick;
    }

    public int getSequenceId() {
        return SequenceId;
    }

    public void setSequenceId(int sequenceId) {
        SequenceId = sequenceId;
    }

    public boolean isFillPattern() {
        return isFillPattern;
    }

    public List<MidiProjectChordsPattern> getFillChordsPatterns() {
        if(this.fillChordsPatterns == null || this.fillChordsPatterns.size() == 0) {
            this.initFillChordsPattern();
        }
        return fillChordsPatterns;
    }

    /**
     * The fill list is built on demand. A mode other than FILL_MODE_BREAK or FILL_MODE_END returns
     * null.
     */
    public MidiProjectChordsPattern getFillChordPattern(int fillPatternMode) {
        MidiProjectChordsPattern pattern = null;

        if(this.fillChordsPatterns == null || this.fillChordsPatterns.size() == 0) {
            this.initFillChordsPattern();
        }

        if(fillPatternMode == MidiProject.FILL_MODE_BREAK) {
            pattern = this.fillChordsPatterns.get(0);
        } else if(fillPatternMode == MidiProject.FILL_MODE_END) {
            pattern = this.fillChordsPatterns.get(1);
        }

        return pattern;
    }

    public int getChordsCount() {
        return Chords.size();
    }

    public List<MidiProjectChord> getChords() {
        return Chords;
    }

    public MidiProjectChord getChord(int position) {
        if(position < 0 || position >= this.Chords.size()) {
            return null;
        }
        return this.Chords.get(position);
    }
    /**
     * Succeeds only on an empty slot and returns false when a chord is already there, leaving that
     * chord in place. A position outside the slots reaches set and throws
     * IndexOutOfBoundsException.
     */
    public boolean addChord(int position, int root, List<Integer> intervals){
        MidiProjectChord chord = null;

        if(position >= 0 && position < this.Chords.size()) {
            chord = this.Chords.get(position);
        }

        if(chord == null) {
            this.Chords.set(position, new MidiProjectChord(root, intervals));
            return true;
        } else {
            return false;
        }
    }

    public void removeChord(int position){
        if(position >= 0 && position < this.Chords.size()) {
            this.Chords.set(position, null);
        }
    }

    /**
     * Returns the zero-based rank of the chord at currentStep among all non-null slots, or -1 when
     * currentStep holds no chord. With slots [C, null, D, E] and step 2, position goes from -1 to
     * 0 at C and to 1 at D, so the result is 1. Step 1 gives -1.
     */
    public int getChordPosition(int currentStep, int chordRootNum){
        int position = -1;
        boolean chordStepEnabled = false;
        for(int i = 0; i < this.Chords.size(); i++) {
            MidiProjectChord chord = this.Chords.get(i);
            if(chord != null && i <= currentStep) {
                position++;
            }
            if(chord != null && i == currentStep) {
                chordStepEnabled = true;
            }
        }

        if(!chordStepEnabled) {
            position = -1;
        }

        return position;
    }
}
