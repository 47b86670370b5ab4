/*
 * Pairs a General MIDI program number with its display label taken from resource strings.
 */
package net.raltenix.generalmidistrings;

/**
 * Class for the GeneralMidi Programs.
 */

public class GeneralMidiProgram {

    public int number;
    public String label;

    public GeneralMidiProgram(int number, String label) {
        this.number = number;
        this.label = label;
    }
}
