/*
 * The twelve pitch classes from C, where id equals both the ordinal and the number of semitones
 * above C; the static helpers step through them with wrap-around.
 */
package net.raltenix.androidmusicscaletool;

public enum MusicScaleToolEnumNote {

    c(0, "C"),
    cd(1, "C#"),
    d(2, "D"),
    eb(3, "Eb"),
    e(4, "E"),
    f(5, "F"),
    fd(6, "F#"),
    G(7, "G"),
    Ab (8, "Ab"),
    a(9, "A"),
    bb (10, "Bb"),
    b(11, "B")

    ;

    public int id;
    public String title;

    MusicScaleToolEnumNote(int id, String title) {
        this.id = id;
        this.title = title;
    }


    /**
     * direction multiplies noteValue, so 1 steps up and -1 steps down; 12 is added until the index
     * is non-negative and the result is reduced mod 12. For example (2, 5, -1) gives -3, then 9,
     * which is a.
     */
    public static int getEnumNoteIndexByInterval(int noteIndex, int noteValue, int direction) {

        int newIndex = noteIndex + noteValue * direction;
        while(newIndex<0) {
            newIndex+=MusicScaleToolEnumNote.values().length;
        }

        newIndex = newIndex % MusicScaleToolEnumNote.values().length;

        return newIndex;
    }

    public static MusicScaleToolEnumNote getEnumNoteByInterval(int noteIndex, int noteValue, int direction) {

        int newIndex = getEnumNoteIndexByInterval(noteIndex, noteValue, direction);

        return MusicScaleToolEnumNote.values()[newIndex];
    }


}
