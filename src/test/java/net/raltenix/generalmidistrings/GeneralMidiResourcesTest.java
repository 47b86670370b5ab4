/*
 * Checks, under Robolectric, that the General MIDI string arrays, strings and drum images resolve
 * through their generated ids. It also checks that the utility methods group programs and drum
 * notes as expected. Every test reads from the one Resources instance below.
 */
package net.raltenix.generalmidistrings;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.util.ArrayList;

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralMidiResourcesTest {

    /**
     * Taken from the Robolectric application, so ids from this module and from the drum images
     * module both resolve without a device.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void handWrittenIdsFindTheTables() {
        assertEquals(128, res.getStringArray(R.array.gm_controller_array).length);
        assertEquals("Channel Volume", res.getStringArray(R.array.gm_controller_array)[7]);
        assertEquals("Acoustic Snare", res.getStringArray(R.array.gm_drum_note_array)[38]);
        assertEquals("Control Change", res.getString(R.string.gm_control_change));
        ArrayList<Integer> images = GeneralMidiImagesDrumUtils.getImageResourcesIds(res);
        // The image list is indexed by drum note number, so index 36 holds the icon of note 36.
        assertEquals(net.raltenix.general_midi_images_drum.R.drawable.gm_icon_percussion_36, (int) images.get(36));
        // A note without an icon holds 0 rather than being skipped, which keeps each index equal
        // to its note number.
        assertEquals(0, (int) images.get(20));
        // Note 87, the highest drum note, must load a real drawable, not merely have a nonzero id.
        assertNotNull(res.getDrawable(images.get(87), null));
    }

    @Test
    public void programGroupsHoldEightProgramsEach() {
        // Group 4 starts at program 32 because 4 × 8 = 32, so group g covers programs 8g to 8g+7.
        ArrayList<GeneralMidiProgram> bass = GeneralMidiStringsUtils.getProgramGroupPrograms(res, 4);
        assertEquals(8, bass.size());
        assertEquals(32, bass.get(0).number);
        assertEquals("Acoustic Bass", bass.get(0).label);
        // Group 16 would start at program 128, past the 0–127 range, and gives an empty list
        // rather than an exception.
        assertTrue(GeneralMidiStringsUtils.getProgramGroupPrograms(res, 16).isEmpty());
        assertEquals("Standard", GeneralMidiStringsUtils.getPercussionsProgramsGroupPrograms(res, 0).get(0).label);
    }

    @Test
    public void drumGroupsCoverTheDrumNotesInOrder() {
        ArrayList<Integer> notes = GeneralMidiStringsUtils.getDrumNotesValuesSorted(res);
        assertEquals(61, notes.size());
        // 61 consecutive values from 27 give 27 to 87, ascending with no gap or duplicate.
        for (int i = 0; i < notes.size(); i++) assertEquals(27 + i, (int) notes.get(i));
        GeneralMidiDrumNote kick = GeneralMidiStringsUtils.getDrumGroupNotes(res, 1).get(1);
        assertEquals("Bass Drum 1", kick.noteName);
        // Takes the first character of each word, one per line: "Bass Drum 1" gives B, D, 1.
        assertEquals("B\nD\n1", kick.getNameInitialsVertical());
    }
}
