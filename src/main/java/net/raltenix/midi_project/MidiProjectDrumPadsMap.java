/*
 * Holds a fixed 16 by 16 grid of drum pads, where each pad holds a list of note values, each with
 * its own velocity. The constructor fills the first four rows with preset notes at one shared
 * velocity, and every other pad starts with no notes. padsWidth and padsHeight start at 4 and 2
 * and are stored separately from the grid, which always keeps all 256 entries. The entry and note
 * types are inner classes, so each instance holds a reference to its enclosing map, and
 * serializing them also writes that map.
 */
package net.raltenix.midi_project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MidiProjectDrumPadsMap implements Serializable {
    /**
     * The outer list is the row index and the inner list the column, matching getEntry(row,
     * colum).
     */
    private List<List<ProjectDrumPadsMapEntry>> drumPadsMap;
    private int padsWidth = 4;
    private int padsHeight = 2;

    public MidiProjectDrumPadsMap(int defaultVelocity) {
        this.drumPadsMap = new ArrayList<>();
        for(int x = 0; x < 16; x++) {
            this.drumPadsMap.add(new ArrayList<MidiProjectDrumPadsMap.ProjectDrumPadsMapEntry>());
            for (int y = 0; y < 16; y++) {
                this.drumPadsMap.get(x).add(new ProjectDrumPadsMapEntry(new ArrayList<ProjectDrumPadsMapEntryNote>()));
            }
        }

        // The first index is the row: row 0 gets six preset pads and rows 1 to 3 get five each,
        // all at the same velocity.
        this.drumPadsMap.get(0).get(0).addNote(36, defaultVelocity); // Bass Drum (C)
        this.drumPadsMap.get(0).get(1).addNote(38, defaultVelocity); // Snare Drum
        this.drumPadsMap.get(0).get(2).addNote(42, defaultVelocity); // Closed Hihat
        this.drumPadsMap.get(0).get(3).addNote(46, defaultVelocity); // Opened Hihat
        this.drumPadsMap.get(0).get(4).addNote(49, defaultVelocity); // Crash Cymbal
        this.drumPadsMap.get(0).get(5).addNote(53, defaultVelocity); // Ride Bell

        this.drumPadsMap.get(1).get(0).addNote(50, defaultVelocity); // High Tom
        this.drumPadsMap.get(1).get(1).addNote(47, defaultVelocity); // Low-Mid Tom
        this.drumPadsMap.get(1).get(2).addNote(43, defaultVelocity); // High Floor Tom
        this.drumPadsMap.get(1).get(3).addNote(51, defaultVelocity); // Ride Cymbal
        this.drumPadsMap.get(1).get(4).addNote(52, defaultVelocity); // China Cymbal

        this.drumPadsMap.get(2).get(0).addNote(39, defaultVelocity); // Hand Clap
        this.drumPadsMap.get(2).get(1).addNote(54, defaultVelocity); // Tambourine
        this.drumPadsMap.get(2).get(2).addNote(69, defaultVelocity); // Cabasa
        this.drumPadsMap.get(2).get(3).addNote(55, defaultVelocity); // Splash Cymbal
        this.drumPadsMap.get(2).get(4).addNote(65, defaultVelocity); // High Timbale

        this.drumPadsMap.get(3).get(0).addNote(60, defaultVelocity); // High Bongo
        this.drumPadsMap.get(3).get(1).addNote(61, defaultVelocity); // Low Bongo
        this.drumPadsMap.get(3).get(2).addNote(63, defaultVelocity); // Open Hi Conga
        this.drumPadsMap.get(3).get(3).addNote(64, defaultVelocity); // Low Conga
        this.drumPadsMap.get(3).get(4).addNote(66, defaultVelocity); // Low Timbale
    }

    public int getPadsWidth() {
        return padsWidth;
    }

    /**
     * Stored without a check against the grid's fixed size of 16.
     */
    public void setPadsWidth(int padsWidth) {
        this.padsWidth = padsWidth;
    }

    public int getPadsHeight() {
        return padsHeight;
    }

    public void setPadsHeight(int padsHeight) {
        this.padsHeight = padsHeight;
    }

    /**
     * No range check is made: a row or column outside 0..15 throws IndexOutOfBoundsException.
     */
    public ProjectDrumPadsMapEntry getEntry(int row, int colum) {
        return this.drumPadsMap.get(row).get(colum);
    }

    public class ProjectDrumPadsMapEntry implements Serializable {
        private List<ProjectDrumPadsMapEntryNote> notes;

        ProjectDrumPadsMapEntry(List<ProjectDrumPadsMapEntryNote> notes) {
            this.notes = notes;
        }

        public int getNotesCount() {
            return this.notes.size();
        }

        public List<ProjectDrumPadsMapEntryNote> getNotes(){
            return this.notes;
        }

        public ProjectDrumPadsMapEntryNote getNote(int idx) {
            if(idx < 0 || idx >= this.notes.size()) return null;
            return this.notes.get(idx);
        }

        /**
         * Appends even when the same note value is already on the pad, so a pad can hold repeated
         * notes.
         */
        public void addNote(int noteValue, int velocity) {
            ProjectDrumPadsMapEntryNote note = null;
            if(this.notes != null) {
                note = new ProjectDrumPadsMapEntryNote(noteValue, velocity);
                this.notes.add(note);
            }
        }

        /**
         * An index outside the note list is ignored; the new value itself is not range-checked.
         */
        public void setNoteValue(int noteIdx, int noteValue) {
            if(noteIdx < 0 || noteIdx >= this.notes.size()) return;
            this.notes.get(noteIdx).noteValue = noteValue;
        }

        /**
         * An index outside the note list is ignored; the velocity is stored without a range check.
         */
        public void setNoteVelocity(int noteIdx, int velocity) {
            if(noteIdx < 0 || noteIdx >= this.notes.size()) return;
            this.notes.get(noteIdx).velocity = velocity;
        }

        /**
         * Never removes a pad's last note, so a pad that holds notes keeps at least one. An index
         * outside the list is ignored.
         */
        public void removeNote(int noteIdx) {
            if(noteIdx < 0 || noteIdx >= this.notes.size()) return;
            if(this.notes.size() > 1) {
                this.notes.remove(noteIdx);
            }
        }
    }

    public class ProjectDrumPadsMapEntryNote implements Serializable {
        /**
         * Public fields, written directly by setNoteValue and setNoteVelocity on the owning entry.
         */
        public int noteValue;
        public int velocity;

        ProjectDrumPadsMapEntryNote(int noteValue, int velocity){
            this.noteValue = noteValue;
            this.velocity = velocity;
        }
    }
}
