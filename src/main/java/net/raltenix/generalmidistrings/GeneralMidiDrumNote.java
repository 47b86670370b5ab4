package net.raltenix.generalmidistrings;

/**
 * Class for the GeneralMidi Drum notes.
 */

public class GeneralMidiDrumNote {

    public int noteValue;
    public String noteName;
    public String noteNameInitials;

    public GeneralMidiDrumNote(int noteValue, String noteName, String noteNameInitials) {
        // The note value is used as the index into the drum note name and initials arrays.
        this.noteValue = noteValue;
        this.noteName = noteName;
        this.noteNameInitials = noteNameInitials;
    }

    /*
    Returns the initials with one character per line, for vertical display
     */
    public String getNameInitialsVertical() {
        return GeneralMidiStringsUtils.getVerticalText(noteNameInitials);
    }
}
