/*
 * Shows one mixer strip per drum note and lets the user set each note's volume and mute state. A
 * note gets a strip if it is in the project's drumNotesToDisplay list or is returned by
 * getUsedNotes(0). onResume calls loadFaders, which rebuilds every strip in the order of
 * drumNotesValuesSorted and stores that note order in displayedNotesValues. Because strips are
 * added in the same order, a note's position in that list is also its child index in fadersLayout.
 * setNoteMute and highlightNote rely on this to find a strip, and onSendMidiEvent uses
 * highlightNote to show or hide a strip's note-on indicator as MIDI events arrive.
 */
package net.raltenix.soundfont_drum_machine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.leff.midi.event.NoteOff
import com.leff.midi.event.NoteOn

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.LeffMidiTools
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.NightModeUtils

class MixerPercussionFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    private var menu: Menu? = null
    private var fadersLayout: LinearLayout? = null

    /**
     * Note numbers of the strips now shown, in the same order as fadersLayout's children; replaced
     * on every loadFaders call.
     */
    private var displayedNotesValues : ArrayList<Int> = ArrayList()
    /**
     * Loaded once in onCreate; sets the order of the strips, and a note missing from it never gets
     * a strip.
     */
    private var drumNotesValuesSorted : ArrayList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null if the fragment is not attached; later uses go through safe calls or casts of this
        // field.
        mainActivity = activity as MainActivity?

        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        val rootView = inflater.inflate(R.layout.fragment_mixer_percussions, container, false)

        fadersLayout = rootView.findViewById<LinearLayout>(R.id.fadersLayout)

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_mixer_percussions, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragmentMixerPercussionsActionProgram -> {
                FragmentsUtils.showChannelProgramFragment(mainActivity as FragmentActivity?, 9)
            }
            R.id.fragmentMixerPercussionsActionSwitchNightMode -> {
                NightModeUtils.switchNightTheme(mainActivity as Context?)
            }
        }
        // The superclass result is returned even after one of the items above was handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitle(mainActivity?.getToolbar(),
                getString(R.string.mixer), null)

        // Rebuilt on every resume so the strips follow notes and volumes that changed while the
        // fragment was hidden.
        loadFaders()
    }

    private fun loadFaders() {

        if (fadersLayout == null) {
            return
        }

        // Clears the old strips first; otherwise each resume would add a second set.
        fadersLayout?.removeAllViews()

        // Indexed by MIDI note number 0..127.
        val usedNotesLocal = BooleanArray(128)

        val drumNotes = resources.getStringArray(R.array.gm_drum_note_array)
        val drumNoteAlternative = resources.getStringArray(R.array.gm_drum_note_initials_array)
        val drumPictogramResources = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)

        for (i in 0 until (mainActivity?.midiProject?.drumNotesToDisplay?.size ?: 0)) {
            val drumIndex = mainActivity?.midiProject?.drumNotesToDisplay?.get(i)
            // Marks each note listed for display; the values are used as indexes into a 128-slot
            // array, so they must lie in 0..127.
            usedNotesLocal[drumIndex ?: -1] = true
        }

        // Adds the notes returned by getUsedNotes(0), so the marked set joins both sources.
        for (i in mainActivity?.midiProject?.getUsedNotes(0) ?: ArrayList<Int>()) {
            usedNotesLocal[i] = true
        }

        // Filtering the sorted list, not the marked array, fixes the order. For example, if notes
        // 38 and 36 are marked and 36 comes first in drumNotesValuesSorted, the strips are 36 then
        // 38.
        displayedNotesValues = ArrayList()
        for (i in drumNotesValuesSorted) {
            if (usedNotesLocal[i]) {
                displayedNotesValues.add(i)
            }
        }


        val li = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        for (i in displayedNotesValues) {

            // Inflated with attachToRoot false and added at the end of the loop, so each child
            // index equals the note's position in displayedNotesValues.
            val rootView = li?.inflate(
                    R.layout.fragment_mixer_percussions_percussion, fadersLayout, false)
                    as LinearLayout

            val noteTitleTextView = rootView.findViewById<TextView>(R.id.noteTitleTextView)
            // The name and initials arrays and the pictogram list are all indexed by MIDI note
            // number.
            noteTitleTextView?.text = drumNoteAlternative[i]

            val iconImageView = rootView.findViewById<ImageView>(R.id.iconImageView)
            val drumNoteName = "${drumNotes[i]} ($i)"
            iconImageView?.contentDescription = getString(R.string.separator_string_dash_string,
                getString(R.string.pictogram), drumNoteName)

            val icon = ContextCompat.getDrawable(mainActivity as Context, drumPictogramResources[i])
            if (icon != null && iconImageView != null) {
                iconImageView.setImageDrawable(icon)
            }

            if (iconImageView != null) {
                TooltipCompat.setTooltipText(iconImageView, drumNoteName)
            }

            // May be null; the fader then starts at 100 and its listener and mute button change
            // nothing.
            val drum = mainActivity?.midiProject?.getDrum(i)

            val seekbar = rootView?.findViewById<com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar>(
                R.id.expressionSeekbar)
            seekbar?.contentDescription = getString(R.string.separator_string_dash_string,
                getString(R.string.volume), drumNoteName)
            // volumePercent is a fraction mapped to 0..100, truncated; for example 0.755 becomes
            // 75.
            seekbar?.progress = ((drum?.volumePercent ?: 1f) * 100f).toInt()
            seekbar?.setOnSeekBarChangeListener(
                object : android.widget.SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: android.widget.SeekBar,
                                               progress: Int, fromUser: Boolean) {

                    // Runs for user and programmatic changes alike, because fromUser is ignored.
                    // It is registered after the initial progress is set, so that first assignment
                    // does not trigger it.
                    drum?.setVolumePercent(progress.toFloat() / 100f)
                }
                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
            })

            val muteButton = rootView.findViewById<Button>(R.id.muteButton)
            muteButton?.contentDescription =
                getString(R.string.separator_string_dash_string, getString(R.string.mute), drumNoteName)
            // Mute toggles on ACTION_DOWN. Every event is consumed, so a normal click never fires
            // and ACTION_UP does not toggle a second time.
            muteButton!!.setOnTouchListener(View.OnTouchListener { _, motionEvent ->
                if (motionEvent.action == android.view.MotionEvent.ACTION_DOWN) {
                    if (drum != null) {
                        val mute = !drum.mute
                        drum.mute = mute

                        setNoteMute(i, mute)
                    }

                    return@OnTouchListener true
                } else if (motionEvent.action == android.view.MotionEvent.ACTION_UP) {

                    return@OnTouchListener true
                }
                return@OnTouchListener true
            })

            fadersLayout?.addView(rootView)

            // Runs after addView so setNoteMute can find this strip by its index.
            if (drum != null) {
                setNoteMute(i, drum.mute)
            }
        }
    }

    /**
     * Marks the mute button of a note's strip as selected. It returns silently if the note has no
     * strip or the strip has not been added yet.
     */
    private fun setNoteMute(noteValue : Int, mute : Boolean) {
        val index = displayedNotesValues.indexOf(noteValue)

        if (index < 0) {
            return
        }

        if (fadersLayout == null) {
            return
        }

        if (index >= fadersLayout?.childCount ?: 0) {
            return
        }

        val rootView = fadersLayout?.getChildAt(index)

        rootView?.findViewById<View>(R.id.muteButton)?.isSelected = mute
    }

    /**
     * data must not be null. A NoteOn with velocity 0 is treated as a note-off, following the MIDI
     * convention.
     */
    fun onSendMidiEvent(data : ByteArray?, offset : Int, count : Int, timestamp : Long) {
        val event = LeffMidiTools.getMidiEvent(data!!, offset, count, timestamp)

        if (event != null) {
            if (event is NoteOn) {
                highlightNote(event.noteValue, event.velocity > 0)
            } else if (event is NoteOff) {
                highlightNote(event.noteValue, false)
            }
        }
    }

    /**
     * For a note with no strip, indexOf returns -1; ViewGroup.getChildAt returns null for that, so
     * nothing changes.
     */
    private fun highlightNote(noteValue: Int, enabled: Boolean) {
        val noteIndex = displayedNotesValues.indexOf(noteValue)

        val rootView = fadersLayout?.getChildAt(noteIndex)

        rootView?.findViewById<ImageView>(R.id.noteOnImageView)?.visibility = if (enabled)
            View.VISIBLE else View.INVISIBLE
    }

    companion object {

        const val TAG = "mixer_percussion_fragment"

        /**
         * Creates a new instance of [MixerPercussionFragment].
         */
        fun newInstance(): MixerPercussionFragment {
            // Attaches an empty arguments bundle.
            val fragment = MixerPercussionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
