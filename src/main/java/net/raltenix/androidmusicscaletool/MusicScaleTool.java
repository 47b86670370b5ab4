/*
 * Matches a selection of pitch classes against every scale and chord in MusicScaleToolEnumScale,
 * transposed to each of the 12 roots in MusicScaleToolEnumNote. The notes array is indexed by
 * semitones above C. For each enum entry and root a MusicScaleToolTunedScale is built and tested
 * by one of three predicates, and matches are collected in enum order, then root order. Small
 * array helpers support the tests and debug printing.
 */
package net.raltenix.androidmusicscaletool;

import java.util.ArrayList;

public class MusicScaleTool {

    /**
     * Mode 1 keeps scales that hold every selected note, mode 2 keeps scales whose notes are all
     * selected, and any other value asks for an exact match.
     */
    public static ArrayList<MusicScaleToolTunedScale> getMatchingScales(boolean[] notes, int mode) {

        if(mode == 1) {
            return getScalesContainingNotes(notes);
        } else if(mode == 2) {
            return getScalesContainedInNotes(notes);
        } else {
            return getScales(notes);
        }

    }

    public static ArrayList<MusicScaleToolTunedScale> getScales(boolean[] notes) {

        ArrayList<MusicScaleToolTunedScale> scales = new ArrayList<>();
        for(int j = 0; j < MusicScaleToolEnumScale.values().length; j++) {
            MusicScaleToolEnumScale scale = MusicScaleToolEnumScale.values()[j];
            for (int noteRoot = 0; noteRoot < MusicScaleToolEnumNote.values().length; noteRoot++) {
                MusicScaleToolTunedScale s = new MusicScaleToolTunedScale(noteRoot, scale.intervals, scale.isChord, scale.title, scale.templateString);
                boolean isEqual = checkNotesEqualsScale(notes, s);
                if (isEqual) {
                    scales.add(s);
                }
            }
        }

        return scales;

    }

    /**
     * Exact match: every selected note must be in the scale and every unselected one out of it,
     * and the loop stops at the first mismatch. Only notes.length entries are checked.
     */
    public static boolean checkNotesEqualsScale(boolean[] notes, MusicScaleToolTunedScale scale) {
        boolean isScale = true;
        for(int i = 0; i < notes.length && isScale; i++) {
            // Pitch i as an interval above the root; adding 12 keeps the sum non-negative, for
            // example i = 2 and root 9 give (2 - 9 + 12) % 12 = 5.
            int interval = (i - scale.rootNote + MusicScaleToolEnumNote.values().length) % MusicScaleToolEnumNote.values().length;
            if(notes[i] && !intContains(scale.intervals, interval)) {
                isScale = false;
            }
            else if(!notes[i] && intContains(scale.intervals, interval)) {
                isScale = false;
            }
        }
        return isScale;
    }

    public static ArrayList<MusicScaleToolTunedScale> getScalesContainingNotes(boolean[] notes) {

        ArrayList<MusicScaleToolTunedScale> scales = new ArrayList<>();

        // Check if a note is activated
        boolean isSomethingActive = false;
        // With nothing selected every scale would qualify, so an empty selection returns an empty
        // list instead.
        for (boolean aNote : notes) if(aNote) isSomethingActive = true;

        if(isSomethingActive) {

            for(int j = 0; j < MusicScaleToolEnumScale.values().length; j++) {
                MusicScaleToolEnumScale scale = MusicScaleToolEnumScale.values()[j];
                for (int noteRoot = 0; noteRoot < MusicScaleToolEnumNote.values().length; noteRoot++) {
                    MusicScaleToolTunedScale s = new MusicScaleToolTunedScale(noteRoot, scale.intervals, scale.isChord, scale.title, scale.templateString);
                    boolean isEqual = checkNotesAreContainedInScale(notes, s);
                    if (isEqual) {
                        scales.add(s);
                    }
                }
            }
        }

        return scales;
    }

    /**
     * Only selected notes are tested, so scale notes that are not selected do not matter.
     */
    public static boolean checkNotesAreContainedInScale(boolean[] notes, MusicScaleToolTunedScale scale) {

        boolean isScale = true;
        for(int i = 0; i < notes.length && isScale; i++) {
            int interval = (i - scale.rootNote + MusicScaleToolEnumNote.values().length) % MusicScaleToolEnumNote.values().length;

            if(notes[i] && !intContains(scale.intervals, interval)) {
                isScale = false;
            }
        }
        return isScale;
    }

    public static ArrayList<MusicScaleToolTunedScale> getScalesContainedInNotes(boolean[] notes) {
        ArrayList<MusicScaleToolTunedScale> scales = new ArrayList<>();

        for(int j = 0; j < MusicScaleToolEnumScale.values().length; j++) {
            MusicScaleToolEnumScale scale = MusicScaleToolEnumScale.values()[j];
            // A scale with no intervals would pass the containment test for any selection, so such
            // scales are left out.
            if(scale.intervals.length > 0) {
                for (int noteRoot = 0; noteRoot < MusicScaleToolEnumNote.values().length; noteRoot++) {
                    MusicScaleToolTunedScale s = new MusicScaleToolTunedScale(noteRoot, scale.intervals, scale.isChord, scale.title, scale.templateString);
                    boolean isEqual = checkNotesContainsScale(notes, s);
                    if (isEqual) {
                        scales.add(s);
                    }
                }
            }
        }

        return scales;
    }

    public static boolean checkNotesContainsScale(boolean[] notes, MusicScaleToolTunedScale scale) {

        boolean isScale = true;
        for(int i = 0; i < scale.intervals.length && isScale; i++) {
            // Turns the interval into a pitch index; interval 7 on root 9 gives (7 + 9 + 12) % 12
            // = 4, so notes must have all 12 entries.
            int note = (scale.intervals[i]+scale.rootNote + MusicScaleToolEnumNote.values().length) % MusicScaleToolEnumNote.values().length;
            if(!notes[note]) {
                isScale = false;
            }
        }
        return isScale;
    }

    /**
     * Scans the whole array without stopping early and returns true if any element equals search.
     */
    public static boolean intContains(int[] list, int search) {
        boolean contains = false;
        for(int i : list) {
            if(i == search) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * A separator follows every item, including the last: {1, 2} prints as "{1, 2, }", and an
     * empty array as "{}".
     */
    public static String arrayToString(int[] e) {
        StringBuilder str = new StringBuilder("{");
        for(int i : e) {
            str.append("").append(i).append(", ");
        }
        str.append("}");
        return str.toString();
    }

    public static String arrayToString(boolean[] e) {
        StringBuilder str = new StringBuilder("{");
        for(boolean i : e) {
            str.append("").append((i?"true":"false")).append(", ");
        }
        str.append("}");
        return str.toString();
    }

}
