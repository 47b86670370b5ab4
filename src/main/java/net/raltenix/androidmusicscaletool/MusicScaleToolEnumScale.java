/*
 * Catalogue of scales and chords, each given as semitone offsets from its root within one octave,
 * with a chord flag, a display title and two format templates in which %s takes the root. Entries
 * before Chord5 are scales (isChord false) and the rest are chords. The matchers in MusicScaleTool
 * and MusicScaleToolTunedScale walk values() in this order, so it sets the order of their results.
 */
package net.raltenix.androidmusicscaletool;

public enum MusicScaleToolEnumScale {

    /**
     * Holds all 12 offsets, so an exact match needs every note selected and then succeeds at each
     * of the 12 roots.
     */
    Chromatic(
            new int[]{0,1,2,3,4,5,6,7,8,9,10,11},
            false, "Chromatic",
            "",
            ""
    ),

    Major(
            new int[]{0,2,4,5,7,9,11},
            false, "Major",
            "%s",
            ""
    ),

    /**
     * Same pitch set as Major three semitones up: root 9 gives 9, 11, 0, 2, 4, 5, 7, the notes of
     * Major on root 0, so both appear in the same exact match.
     */
    MinorNatural(
            new int[]{0,2,3,5,7,8,10},
            false, "Minor natural",
            "%sm",
            ""
    ),

    MinorMelodic(
            new int[]{0,2,3,5,7,9,11},
            false, "Minor melodic",
            "",
            ""
    ),

    MinorHarmonic(
            new int[]{0,2,3,5,7,8,11},
            false, "Minor harmonic",
            "",
            ""
    ),

    PentatonicMinor(
            new int[]{0,3,5,7,10},
            false, "Pentatonic minor",
            "",
            ""
    ),

    PentatonicMajor(
            new int[]{0,2,4,7,9},
            false, "Pentatonic major",
            "",
            ""
    ),

    /**
     * The same six notes recur at every even root, so an exact match repeats at 6 roots.
     */
    WholeTone(
            new int[]{0,2,4,6,8,10},
            false, "Whole tone",
            "",
            ""
    ),

    Persian(
            new int[]{0,1,3,5,7,8,10},
            false, "Persian",
            "",
            ""
    ),

    Major7(
            new int[]{0,2,4,5,7,9,10},
            false, "Major 7th",
            "",
            ""
    ),

    Minor7(
            new int[]{0,2,3,5,7,9,10},
            false, "Minor 7th",
            "",
            ""
    ),




//--------------------- CHORDS ---------------------
    //FifthChord
    Chord5(
            new int[]{0,7},
            true, "5",
            "%s5",
            "%s 5"
    ),

    ChordMajor(
            new int[]{0,4,7},
            true, "Major",
            "%s", "%s major"
    ),

    ChordMinor(
            new int[]{0,3,7},
            true, "Minor",
            "%sm", "%s minor"
    ),

    /**
     * Offsets 4 apart repeat the set at roots r, r + 4 and r + 8, so exact matches come in threes.
     */
    ChordAug(
            new int[]{0,4,8},
            true, "Augmented",
            "%saug", "%s augmented"
    ),
    ChordDim(
            new int[]{0,3,6},
            true, "Diminished",
            "%sdim", "%s diminished"
    ),


    ChordSus4(
            new int[]{0,5,7},
            true, "Suspended 4",
            "%ssus4", "%s suspended 4"
    ),

    ChordSus2(
            new int[]{0,2,7},
            true, "Suspended 2",
            "%ssus2", "%s suspended 2"
    ),

    //Seventh Chord
    ChordMajor7(
            new int[]{0,4,7,10},
            true, "Dominant 7th",
            "%s7", "%s dominant 7th"
    ),

    ChordMinor7(
            new int[]{0,3,7,10},
            true, "Minor 7th",
            "%sm7", "%s minor 7th"
    ),

    ChordMajor7M(
            new int[]{0,4,7,11},
            true, "Major 7th",
            "%s7M", "%s major 7th"
    ),

    ChordMinor7M(
            new int[]{0,3,7,11},
            true, "m7M",
            "%sm7M", "%s m7M"
    ),


    ChordM7m5b(
            new int[]{0,4,6,10},
            true, "Dominant 7th flat 5",
            "%s7(b5)", "%s dominant 7th flat 5"
    ),

    ChordM7m5d(
            new int[]{0,4,8,10},
            true, "7m5#",
            "%sM7m5#", "%s 7m5#"
    ),

    /**
     * Offsets 3 apart, so the same four notes match at four roots.
     */
    Chordm5b7bb(
            new int[]{0,3,6,9},
            true, "Diminished 7th",
            "%sdim7", "%s diminished 7th"
    ),

    // Ninth chord
    ChordMajor9(
            new int[]{0,2,4,7,11},
            true, "Major 9th",
            "%s9", "%s major 9th"
    ),

    /**
     * Extensions are folded into the octave: the ninth appears as 2 and, in the eleventh chords,
     * the eleventh as 5.
     */
    ChordMinor9(
            new int[]{0,2,3,7,10},
            true, "Minor 9th",
            "%sm9", "%s minor 9th"
    ),

    // Eleventh chord
    ChordMajor11(
            new int[]{0,2,4,5,7,11},
            true, "Major 11th",
            "%s11", "%s major 11th"
    ),

    ChordMinor11(
            new int[]{0,2,3,5,7,10},
            true, "Minor 11th",
            "%sm11", "%s minor 11th"
    ),

    ChordMajor4(
            new int[]{0,4,5,7},
            true, "4",
            "%s4", "%s 4"
    ),

    ChordMinor4(
            new int[]{0,3,5,7},
            true, "m4",
            "%sm4", "%s m4"
    ),

    ChordMajor6M(
            new int[]{0,4,7,9},
            true, "Major 6th",
            "%s6", "%s major 6th"
    ),

    ChordMinor6M(
            new int[]{0,3,7,9},
            true, "Minor 6th",
            "%sm6", "%s minor 6th"
    )


    ;

    /**
     * Offsets are ascending, all within 0 to 11, and start with 0. MusicScaleToolTunedScale stores
     * this same array rather than a copy, so editing it changes every tuned scale built from the
     * entry.
     */
    public int[] intervals;
    public boolean isChord;
    public String title;
    /**
     * Empty for several scales; templateStringLong is empty for every scale and set for every
     * chord.
     */
    public String templateString;
    public String templateStringLong;

    MusicScaleToolEnumScale(int[] intervals, boolean isChord, String title, String templateString, String templateStringLong) {
        this.intervals = intervals;
        this.isChord = isChord;
        this.title = title;
        this.templateString = templateString;
        this.templateStringLong = templateStringLong;
    }


    private static final int NB_NOTES = 12;
}
