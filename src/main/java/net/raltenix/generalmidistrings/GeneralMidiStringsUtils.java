/*
 * Reads Android string-array resources and turns them into lists of program and drum-note objects.
 * Program lookups cut a flat array into 16 groups of 8 entries each. Drum groups are stored as
 * comma-separated note numbers, and each number indexes the parallel drum name and initials
 * arrays. getDrumNotesValuesSorted walks every drum group through getDrumGroupNotes. getArray
 * overlays one string array on another.
 */
package net.raltenix.generalmidistrings;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;

public class GeneralMidiStringsUtils {
    /**
     * Returns a string array, with its entries overridden by the non-empty entries of a replacement array
     *
     * @param resources: Resources object
     * @param arrayid:   Main array id
     * @param replacementArrayId:        Replacement array id, can be 0 or negative to return the main array unchanged
     * @return String array
     *
     */
    public static String[] getArray(Resources resources, int arrayid, int replacementArrayId) {
        // The array returned here is changed in place by the overlay below and is the value
        // returned.
        String[] array = resources.getStringArray(arrayid);

        // A zero or negative replacement id skips the overlay, so the main array comes back as
        // read.
        if (replacementArrayId > 0) {
            String[] arrayReplacement = resources.getStringArray(replacementArrayId);
            String str;
            for (int i = 0; i < arrayReplacement.length; i++) {
                str = arrayReplacement[i];
                // Only positions that exist in the main array and hold a non-empty replacement are
                // overwritten. For example, main {"A","B","C"} with replacement {"","X"} gives
                // {"A","X","C"}. Replacement entries past the main array's length are ignored.
                if (i < array.length && str!=null && str.length()>0)
                    array[i] = arrayReplacement[i];
            }
        }
        return array;
    }

    /**
     * Get a list of GeneralMidiProgram objects from a GeneralMidi Program Group
     */
    public static ArrayList<GeneralMidiProgram> getProgramGroupPrograms(Resources resources,int groupNumber){
        ArrayList<GeneralMidiProgram> groupPrograms = new ArrayList<GeneralMidiProgram>();
        // Groups 0 to 15 each cover 8 consecutive programs, so 16 × 8 gives 128 entries. For
        // example, group 2 reads indices 16 to 23. Any other group number yields an empty list.
        if (groupNumber >= 0 &&  groupNumber < 16) {
            String[] allPrograms = resources.getStringArray(R.array.gm_program_array);
            int offset = groupNumber * 8;
            for (int i = offset; i < offset + 8; i++) {
                // The program number is the zero-based index into the resource array.
                groupPrograms.add(new GeneralMidiProgram(i, allPrograms[i]));
            }
        }
        return groupPrograms;
    }
    /**
     * Get a list of GeneralMidiProgram objects from a GeneralMidi Percussions Programs Group
     */
    public static ArrayList<GeneralMidiProgram> getPercussionsProgramsGroupPrograms(Resources resources, int groupNumber){
        ArrayList<GeneralMidiProgram> percussionsProgramsGroupPrograms =  new ArrayList<GeneralMidiProgram>();
        if (groupNumber >= 0 &&  groupNumber < 16) {
            // This uses the same 8-per-group slicing as program groups, so the drum programs array
            // needs at least offset + 8 entries, or indexing throws
            // ArrayIndexOutOfBoundsException.
            String[] allPercussionsPrograms = resources.getStringArray(R.array.gm_drum_programs_array);
            int offset = groupNumber * 8;
            for (int i = offset; i < offset + 8; i++) {
                percussionsProgramsGroupPrograms.add(new GeneralMidiProgram(i,allPercussionsPrograms[i]));
            }
        }
        return percussionsProgramsGroupPrograms;
    }
    /**
     * Get a list of all GeneralMidiDrumNote values, sorted
     */
    public static ArrayList<Integer> getDrumNotesValuesSorted(Resources resources){
        ArrayList<Integer> drumGroupNotesValuesSorted = new ArrayList<Integer>();
        int index = 0;
        // The group names are used only to count the groups; index supplies the group number for
        // each call.
        for(String dummy : resources.getStringArray(R.array.gm_drum_group_array)){
            // Each call reads the three note arrays again.
            for(GeneralMidiDrumNote dNote:getDrumGroupNotes(resources, index))
                drumGroupNotesValuesSorted.add(dNote.noteValue);
            index ++;
        }
        // Values come out in group order, then in each group's listed order. No sorting step is
        // applied here.
        return  drumGroupNotesValuesSorted;
    }
    /**
     * Get a list of GeneralMidiDrumNote objects from a GeneralMidi Drum Group
     */
    public static ArrayList<GeneralMidiDrumNote> getDrumGroupNotes(Resources resources,int groupNumber){
        ArrayList<GeneralMidiDrumNote> groupDrumNotes = new ArrayList<GeneralMidiDrumNote>();
        String[] drumNotes = resources.getStringArray(R.array.gm_drum_note_array);
        String[] drumNotesInitials = resources.getStringArray(R.array.gm_drum_note_initials_array);
        String[] drumGroupNoteValues = resources.getStringArray(R.array.gm_drum_group_note_values_array);
        // The group number is checked against the note-values array, not the group names array. An
        // out-of-range number yields an empty list.
        if(groupNumber>=0 && groupNumber<drumGroupNoteValues.length){
            int noteValue;
            // An entry that is blank after trimming gives an empty group.
            String groupNoteValue = drumGroupNoteValues[groupNumber].trim();
            if(groupNoteValue.length()>0) {
                // For example, "35,36" yields notes 35 and 36. Only the whole entry is trimmed, so
                // "35, 36" passes " 36" to parseInt, which throws NumberFormatException.
                String[] gnv = groupNoteValue.split(",");
                for (String val : gnv) {
                    noteValue = Integer.parseInt(val);
                    // Each note value is used directly as an index into both the name array and
                    // the initials array, so both must have an entry at every listed value.
                    groupDrumNotes.add(new GeneralMidiDrumNote(noteValue,drumNotes[noteValue],drumNotesInitials[noteValue]));
                }
            }
        }
        return groupDrumNotes;
    }
    /**
     * Puts each char on its own line, so "BD" becomes "B\nD". An empty input gives an empty
     * string.
     */
    public static String getVerticalText(String horizontalText) {
        char[] letters = horizontalText.toCharArray();
        String[] preloadCharacters = new String[letters.length];
        int preloadIndex = 0;
        for(char c: letters){
            preloadCharacters[preloadIndex] = c+"";
            preloadIndex++;
        }
        return TextUtils.join("\n",preloadCharacters);
    }
}
