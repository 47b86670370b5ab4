/*
 * Holds one sequence of a MIDI project: its timing (resolution, bpm, time signature, bar count), a
 * chords pattern with two fill sub-patterns, the links that assign a pattern to each track, and
 * grid editor view settings. The length in ticks comes from resolution, time signature and bar
 * count. Each setter that changes one of those recomputes the length and pushes it into the chords
 * pattern, so the two stay equal. Chord methods take a pattern type that selects the main pattern,
 * fill pattern 0 for break, or fill pattern 1 for end, and deepClone copies the whole object graph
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

/**
 *
 * Sequence
 */
public class MidiProjectSequence implements Serializable {
    int id;
    String label;
    int resolution;             // Resolution
    boolean customBpm = false;  // Custom BPM // Default: false
    float bpm;
    int numerator;
    int denominator;
    int numberOfBars;
    private int division;
    /**
     * Starts at 96 so the chords pattern built in the constructor has a length before
     * refreshLengthInTick computes the real one.
     */
    private int lengthInTick = 96;
    MidiProjectChordsPattern chordsPattern;

    /**
     * The position in this list is what getTrackPatternLinkPositionByTrackId returns and what
     * removeTrackPatternLink removes by, so order matters.
     */
    ArrayList<MidiProjectTrackPatternLink> trackPatternLinks = new ArrayList<>();

    private boolean isOutro = false; // Mark sequence as Outro

    private int gridEditorDivision = 16; // Editor settings (Grid view zoom and move)
    private float gridEditorZoom = 1; // Editor settings (Grid view zoom and move)
    private float gridEditorPositionX = 0.0f; // Editor settings (Grid view zoom and move)

    MidiProjectSequence(int id, String label, int resolution, float bpm, int numerator, int denominator, int numberOfBars, int division) {
        this.id             = id;
        this.label          = label;
        this.resolution     = resolution;
        this.bpm            = bpm;
        this.numerator      = numerator;
        this.denominator    = denominator;
        this.numberOfBars   = numberOfBars;
        this.division       = division;

        // Must run before refreshLengthInTick, which writes the new length into chordsPattern and
        // would hit a null pattern otherwise.
        chordsPattern = new MidiProjectChordsPattern(id, lengthInTick, false); // Init chords pattern

        // Example: resolution 96, 4/4 and 2 bars give 96 * 4 * 2 / 4 = 192 ticks.
        refreshLengthInTick(); // Set default length in tick
    }

    public int getId() { return this.id; }

    MidiProjectSequence setId(int id) {
        this.id = id;
        return this;
    }

    public String getLabel() { return this.label; }

    public MidiProjectSequence setLabel(String label) {
        this.label = label;
        return this;
    }

    int getResolution() { return this.resolution; }

    // TODO: update tick position of notes
    void setResolution(int resolution) {
        if (this.bpm > 0f) {
            this.resolution = resolution;
            refreshLengthInTick();
        }
    }

    public float getBpm() { return this.bpm; }

    /**
     * Zero and negative values are ignored, keeping the previous bpm.
     */
    public void setBpm(float bpm) {
        if (bpm > 0f) {
            this.bpm = bpm;
        }
    }

    /**
     * To know if the sequence change the project bpm
     *
     * @return boolean
     */
    public boolean customBpm() { return this.customBpm; }
    public void customBpm(boolean on) { this.customBpm = on; }

    public int getNumerator() { return this.numerator; }

    // TODO: update tick position of notes
    void setNumerator(int numerator) {
        if (numerator > 0) {
            this.numerator = numerator;
            refreshLengthInTick();
        }
    }

    public int getDenominator() { return this.denominator; }

    // TODO: update tick position of notes
    void setDenominator(int denominator) {
        if (denominator > 0) {
            this.denominator = denominator;
            refreshLengthInTick();
        }
    }

    public int getNumberOfBars() {
        return this.numberOfBars;
    }

    // TODO: update tick position of notes
    void setNumberOfBars(int numberOfBars) {
        if (numberOfBars > 0) {
            this.numberOfBars = numberOfBars;
            refreshLengthInTick();
        }
    }

    public int getDivision() {
        return this.division;
    }

    /**
     * Non-positive values are ignored, and unlike the timing setters this does not change the
     * length in ticks.
     */
    void setDivision(int division) {
        if (division > 0) {
            this.division = division;
        }
    }

    public boolean isOutro() {
        return this.isOutro;
    }
    public void setIsOutro(boolean isOutro) { this.isOutro = isOutro; }

    public int getGridEditorDivision() {
        return this.gridEditorDivision;
    }
    public void setGridEditorDivision(int gridEditorDivision) {
        this.gridEditorDivision = gridEditorDivision;
    }

    public float getGridEditorZoom() {
        return this.gridEditorZoom;
    }
    public void setGridEditorZoom(float gridEditorZoom) {
        if (gridEditorZoom > 0.0f) {
            this.gridEditorZoom = gridEditorZoom;
        }
    }

    public float getGridEditorPositionX() {
        return this.gridEditorPositionX;
    }
    /**
     * Clamps to the range 0 to 1, so 1.5 is stored as 1.0 and -0.2 as 0.0.
     */
    public void setGridEditorPositionX(float gridEditorPositionX) {
        if (gridEditorPositionX < 0.0f) {
            this.gridEditorPositionX = 0.0f;
        } else if (gridEditorPositionX > 1.0f) {
            this.gridEditorPositionX = 1.0f;
        } else {
            this.gridEditorPositionX = gridEditorPositionX;
        }
    }

    public int getLengthInTick() {
        return this.lengthInTick;
    }
    /**
     * Rescales the current length to another resolution, multiplying before dividing so the
     * integer result keeps precision; for example 384 ticks at resolution 96 become 384 * 480 / 96
     * = 1920 at resolution 480.
     */
    public int getLengthInTick(int newResolution) {
        return this.lengthInTick * newResolution / this.resolution;
    }
    /**
     * Integer division truncates, so resolution 96 in 3/8 for one bar gives 96 * 3 * 1 / 8 = 36;
     * setDenominator only accepts positive values.
     */
    void refreshLengthInTick() {
        this.lengthInTick = this.resolution * this.numerator * this.numberOfBars / this.denominator;
        chordsPattern.setLengthInTick(this.lengthInTick);
    }

    public ArrayList<MidiProjectTrackPatternLink> getTrackPatternLinks() { return this.trackPatternLinks; }

    public int getTrackPatternLinkCount() {
        return this.trackPatternLinks.size();
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
     */
    public MidiProjectTrackPatternLink getTrackPatternLink(int position) {
        if (position >= 0 && position < this.trackPatternLinks.size()) {
            return this.trackPatternLinks.get(position);
        }
        return null;
    }

    // Get pattern link position linked to a track ID
    public int getTrackPatternLinkPositionByTrackId(int trackId) {
        int position = 0;
        for (MidiProjectTrackPatternLink trackPatternLink : this.trackPatternLinks) {
            if (trackPatternLink.getTrackId() == trackId) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Returns the first link for the track, or null when there is none.
     */
    public MidiProjectTrackPatternLink getTrackPatternLinkByTrackId(int trackId) {
        for (MidiProjectTrackPatternLink trackPatternLink : this.trackPatternLinks) {
            if (trackPatternLink.getTrackId() == trackId) {
                return trackPatternLink;
            }
        }
        return null;
    }

    /**
     * Add a pattern on a track
     *
     * @param trackId  Track ID
     * @param patternId  Pattern ID
     */
    public void addTrackPatternLink(int trackId, int patternId) {
        // Appends without looking for an existing link on the same track, and lookups by track ID
        // return the first one.
        this.trackPatternLinks.add(new MidiProjectTrackPatternLink(trackId, patternId));
    }

    public void removeTrackPatternLink(int trackId) {
        // Removes only the first link for the track, and a -1 position from the lookup means
        // nothing is removed.
        int position = getTrackPatternLinkPositionByTrackId(trackId);
        if (position >= 0 && position < this.trackPatternLinks.size()) {
            this.trackPatternLinks.remove(position);
        }
    }

    /**
     * Any pattern type other than break or end reads from the main pattern.
     */
    public MidiProjectChord getChord(int tick, int patternType) {
        if (patternType == MidiProject.FILL_MODE_BREAK) {
            return chordsPattern.getFillChordPattern(0).getChord(tick);
        } else if (patternType == MidiProject.FILL_MODE_END) {
            return chordsPattern.getFillChordPattern(1).getChord(tick);
        }
        return chordsPattern.getChord(tick);
    }

    public int getChordPosition(int tick, int patternType) {
        // Resolves the main or fill pattern for the type first, then returns -1 if that lookup
        // yields null.
        MidiProjectChordsPattern chordsPattern = getChordsPattern(patternType);
        if (chordsPattern != null) {
            return chordsPattern.getChordPosition(tick, patternType);
        }
        return -1;
    }

    /**
     * Add chord at tick position
     *
     * @param tick  Add chord to this tick
     * @param pitch  Chord pitch
     * @param noteNumbers  List with MIDI notes numbers
     * @param patternType  Sequence pattern type
     * @return Return true if chord is successfully add
     */
    public boolean addChord(int tick, int pitch, List<Integer> noteNumbers, int patternType) {
        // Creates a pattern sized to the current length when none is set, so the add below has a
        // target.
        if (chordsPattern == null) {
            chordsPattern = new MidiProjectChordsPattern(id, this.lengthInTick, false);
        }

        // A tick is accepted only when it is at least 0 and below the target pattern's chord
        // count; an unknown pattern type or a tick outside that range returns false without adding
        // anything.
        if (patternType == MidiProject.FILL_MODE_NONE) {
            if (tick >= 0 && tick < chordsPattern.getChordsCount()) {
                return chordsPattern.addChord(tick, pitch, noteNumbers);
            }
        } else if (patternType == MidiProject.FILL_MODE_BREAK) {
            if (tick >= 0 && tick < chordsPattern.getFillChordPattern(0).getChordsCount()) {
                return chordsPattern.getFillChordPattern(0).addChord(tick, pitch, noteNumbers);
            }
        } else if (patternType == MidiProject.FILL_MODE_END) {
            if (tick >= 0 && tick < chordsPattern.getFillChordPattern(1).getChordsCount()) {
                return chordsPattern.getFillChordPattern(1).addChord(tick, pitch, noteNumbers);
            }
        }
        return false;
    }

    /**
     * Remove chord on a tick position
     *
     * @param tick  Remove chord on this tick
     * @param patternType  Pattern value
     */
    public void removeChord(int tick, int patternType) {
        Log.d("Volcano", "Volcano MidiProjectSequence::removeChord tick: " + tick + ", fillType: " + patternType);
        // Does nothing when there is no chords pattern; pattern types other than break and end
        // remove from the main pattern.
        if (chordsPattern != null) {
            if (patternType == MidiProject.FILL_MODE_BREAK) {
                chordsPattern.getFillChordPattern(0).removeChord(tick);
            } else if (patternType == MidiProject.FILL_MODE_END) {
                chordsPattern.getFillChordPattern(1).removeChord(tick);
            } else {
                chordsPattern.removeChord(tick);
            }
        }
    }

    public MidiProjectChordsPattern getChordsPattern() { return this.chordsPattern; }
    /**
     * Fill pattern 0 serves break and fill pattern 1 serves end; any other type returns the main
     * pattern.
     */
    public MidiProjectChordsPattern getChordsPattern(int patternType) {
        if (patternType == MidiProject.FILL_MODE_BREAK) {
            return chordsPattern.getFillChordPattern(0);
        } else if (patternType == MidiProject.FILL_MODE_END) {
            return chordsPattern.getFillChordPattern(1);
        }
        return chordsPattern;
    }

    @SuppressWarnings (value="unchecked")
    public MidiProjectSequence deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream       = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);

            ByteArrayInputStream byteArrayInputStream   = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream         = new ObjectInputStream(byteArrayInputStream);
            return (MidiProjectSequence) objectInputStream.readObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
