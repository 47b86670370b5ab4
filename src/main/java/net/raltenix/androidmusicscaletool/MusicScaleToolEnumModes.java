/*
 * Twelve scale degrees in semitone order, each with a short label, a Roman numeral (lowercase for
 * the minor variants) and a hex colour string.
 */
package net.raltenix.androidmusicscaletool;

public enum MusicScaleToolEnumModes {

    DEGREE_1(0, "1", "I", "#000000"),
    DEGREE_2_MINOR(1, "2m", "ii", "#c52121"),
    DEGREE_2_MAJOR(2, "2M", "II", "#f32929"),
    DEGREE_3_MINOR(3, "3m", "iii", "#1a7020"),
    DEGREE_3_MAJOR(4, "3M", "III", "#21c52d"),
    DEGREE_4(5, "4", "IV", "#ced023"),
    DEGREE_5_MINOR(6, "5m", "v", "#1e39b0"),
    DEGREE_5_MAJOR(7, "5M", "V", "#2344d0"),
    DEGREE_6_MINOR(8, "6m", "vi", "#a41eb0"),
    DEGREE_6_MAJOR(9, "6M", "VI", "#df2eef"),
    DEGREE_7_MINOR(10, "7m", "vii", "#946015"),
    DEGREE_7_MAJOR(11, "7M", "VII", "#c47b13"),

    ;

    /**
     * Equals both the declaration order and the semitone distance from DEGREE_1, from 0 to 11.
     */
    public int id;
    public String title;
    public String titleRoman;
    public String color;

    MusicScaleToolEnumModes(int id, String title, String titleRoman, String color) {
        this.id = id;
        this.title = title;
        this.titleRoman = titleRoman;
        this.color = color;
    }

}
