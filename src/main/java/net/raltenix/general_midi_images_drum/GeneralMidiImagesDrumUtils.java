/*
 * Reads General MIDI drum resources: getIntArray merges two integer arrays, and
 * getImageResourcesIds turns the drum drawable array into a list of resource ids.
 */
package net.raltenix.general_midi_images_drum;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

public class GeneralMidiImagesDrumUtils {
    /**
     * if android res default is Zero, shouldn't be overwrite too.
     */
    public static int[] getIntArray(Resources r, int res_id1, int res_id2) {

        int[] return_array = r.getIntArray(res_id1);
        // A second id of zero or less skips merging; otherwise each positive entry replaces the
        // value at the same index, so {5,7,9} with {0,3,4,8} gives {5,3,4}, keeping 5 for the zero
        // and dropping the extra 8.
        if (res_id2 > 0) {
            int[] second_array = r.getIntArray(res_id2);
            for (int i = 0; i < second_array.length; i++) {
                int value = second_array[i];

                if (i < return_array.length && value > 0) return_array[i] = value;
            }
        }
        return return_array;
    }

    //the second resource id is not used, only the first array is loaded.
    public static TypedArray getTypedArray(Resources r, int res_id1, int res_id2) {

        return r.obtainTypedArray(res_id1);
    }

    public static ArrayList<Integer> getImageResourcesIds(Resources r) {

        ArrayList<Integer> drawable_array = new ArrayList<>();
        TypedArray typedArray = getTypedArray(r, R.array.gm_drawable_drum_array, 0);
        for (int i = 0; i < typedArray.length(); i++) {
            // Entries that are not resource references yield 0.
            drawable_array.add(typedArray.getResourceId(i, 0));
        }
        return drawable_array;
    }

}
