/*
 * Holds one scale or chord fixed to a root pitch class. A static search finds every catalogue
 * entry whose notes, at some root, equal a given set of pitch classes.
 */
package net.raltenix.androidmusicscaletool;

import java.util.ArrayList;

public class MusicScaleToolTunedScale {

    /**
     * Index into MusicScaleToolEnumNote, from 0 to 11 as set by the search loops.
     */
    public Integer rootNote;
    public int[] intervals;
    public boolean isChord;
    public String intervalsLabel;
    public String templateLabelShort;

    @Deprecated
    private MusicScaleToolEnumScale enumScale;

    public MusicScaleToolTunedScale(Integer rootNote, int[] intervals, boolean isChord, String intervalsLabel, String templateLabelShort) {
        this.rootNote=rootNote;
        this.intervals = intervals;
        this.isChord = isChord;
        this.intervalsLabel = intervalsLabel;
        this.templateLabelShort = templateLabelShort;
    }

    /**
     * An entry must pass the scale or chord filter and have as many notes as the list has
     * intervals; every transposed note must then be in the list. For example offset 4 on root 11
     * gives (4 + 11 + 120) % 12 = 3. includeScales and includeChords are unboxed, so they must not
     * be null.
     */
    public static ArrayList<MusicScaleToolTunedScale> getMatchPerfect(ArrayList<Integer> intervals, Boolean includeScales, Boolean includeChords) {
        ArrayList<MusicScaleToolTunedScale> scales = new ArrayList<>();

        if(intervals != null) {
            for (MusicScaleToolEnumScale scale : MusicScaleToolEnumScale.values()) {
                if((!scale.isChord && includeScales || scale.isChord && includeChords) && scale.intervals.length == intervals.size()) {
                    for(int currentRootNote = 0; currentRootNote < MusicScaleToolEnumNote.values().length; currentRootNote++) {
                        boolean isMatchFound = true;
                        for(int scaleInterval : scale.intervals) {
                            if (!intervals.contains((scaleInterval + currentRootNote + (MusicScaleToolEnumNote.values().length * 10)) % MusicScaleToolEnumNote.values().length)) {
                                isMatchFound = false;
                            }
                        }
                        if(isMatchFound) {
                            scales.add(new MusicScaleToolTunedScale(currentRootNote, scale.intervals, scale.isChord, scale.title, scale.templateString));
                        }
                    }
                }
            }
        }
        return scales;

    }
}
