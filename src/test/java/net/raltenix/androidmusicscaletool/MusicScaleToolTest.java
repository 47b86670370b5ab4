/*
 * Checks scale and chord lookup from a set of active pitch classes, given as a 12-entry boolean
 * array indexed from 0. The tests cover exact matches and two kinds of partial match chosen by the
 * number passed to getMatchingScales.
 */
package net.raltenix.androidmusicscaletool;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class MusicScaleToolTest {

    /**
     * Values outside 0..11 throw ArrayIndexOutOfBoundsException, and a repeated value just sets
     * the same entry again.
     */
    private static boolean[] notes(int... values) {
        boolean[] n = new boolean[12];
        for (int v : values) n[v] = true;
        return n;
    }

    /**
     * Matches label and root together, among non-chord results only. hasChord below is the same
     * test for chords.
     */
    private static boolean has(ArrayList<MusicScaleToolTunedScale> scales, String title, int root) {
        for (MusicScaleToolTunedScale s : scales) if (!s.isChord && s.intervalsLabel.equals(title) && s.rootNote == root) return true;
        return false;
    }

    private static boolean hasChord(ArrayList<MusicScaleToolTunedScale> scales, String title, int root) {
        for (MusicScaleToolTunedScale s : scales) if (s.isChord && s.intervalsLabel.equals(title) && s.rootNote == root) return true;
        return false;
    }

    @Test
    public void exactMatchFindsEveryRootOfTheSameNotes() {
        // The C major notes are also A natural minor, so one set yields Major at 0 and Minor
        // natural at 9. Major at 7 would need F sharp instead of F.
        ArrayList<MusicScaleToolTunedScale> scales = MusicScaleTool.getScales(notes(0, 2, 4, 5, 7, 9, 11));
        assertTrue(has(scales, "Major", 0));
        assertTrue(has(scales, "Minor natural", 9));
        assertFalse(has(scales, "Major", 7));
        assertTrue(hasChord(MusicScaleTool.getScales(notes(2, 5, 8)), "Diminished", 2));
    }

    @Test
    public void containingNotesNeedsAnActiveNote() {
        // An empty set gives no result, even though every scale would trivially contain it.
        assertTrue(MusicScaleTool.getScalesContainingNotes(notes()).isEmpty());
        ArrayList<MusicScaleToolTunedScale> scales = MusicScaleTool.getMatchingScales(notes(0, 4, 7), 1);
        // Mode 1 finds scales that hold all active notes. G major (7) holds C, E and G, but C
        // natural minor has E flat, not E.
        assertTrue(has(scales, "Major", 7));
        assertFalse(has(scales, "Minor natural", 0));
    }

    @Test
    public void containedInNotesFindsScalesWithinTheActiveNotes() {
        // Mode 2 finds scales lying within the active notes. C pentatonic major (0, 2, 4, 7, 9)
        // fits, but C major also needs F (5), which is absent.
        ArrayList<MusicScaleToolTunedScale> scales = MusicScaleTool.getMatchingScales(notes(0, 2, 4, 7, 9, 11), 2);
        assertTrue(has(scales, "Pentatonic major", 0));
        assertFalse(has(scales, "Major", 0));
    }
}
