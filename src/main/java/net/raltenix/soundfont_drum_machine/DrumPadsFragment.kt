package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.MidiBufferUtils

/**
 * The pads screen: the project's drum pads map, padsWidth by padsHeight pads. Pressing a pad sends
 * the note-ons of its notes through the view model (so they sound, reach the MIDI outputs and are
 * recorded like any input); releasing it sends their note-offs. A long press edits the pad.
 */
class DrumPadsFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var padsLayout: LinearLayout? = null
    /**
     * Note names indexed by MIDI note value. The array stays empty until onCreate fills it.
     */
    private var drumNotesStrings: Array<String> = arrayOf()

    companion object {
        const val TAG = "drum_pads_fragment"

        fun newInstance(): DrumPadsFragment {
            return DrumPadsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when there is no host activity. Every later use goes through a safe call, so the
        // work is skipped when it is null.
        mActivity = activity as MainActivity?
        drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_drum_pads, container, false)
        padsLayout = rootView?.findViewById(R.id.padsLayout)
        rootView?.findViewById<ImageButton>(R.id.drumPadsSettingsImageButton)?.setOnClickListener {
            FragmentsUtils.showDrumPadsDialogFragment(mActivity)
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Pads play into the pattern being edited, as the grid does.
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT, mActivity?.midiProject?.editSequenceIndex ?: -1)
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, getString(R.string.drum_pads))
        MainActivityToolbarUtils.setSequenceModePadsButtonSelected(mActivity?.toolbar, true)
        // Remembered so that showLastPatternModeFragment reopens the pads.
        mActivity?.let {
            PreferenceManager.getDefaultSharedPreferences(it).edit()
                .putString(getString(R.string.prefs_last_pattern_mode_fragment_tag), TAG).apply()
        }
        initPadsLayout()
    }

    override fun onPause() {
        super.onPause()
        MainActivityToolbarUtils.setSequenceModePadsButtonSelected(mActivity?.toolbar, false)
    }

    /**
     * Rebuilds the pads from the project's map; called again when a pad or the grid size changes.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initPadsLayout() {
        // Nothing is built before onCreateView has found the layout.
        val layout = padsLayout ?: return
        // The old rows are removed first so that rebuilding does not stack a second grid under the
        // first.
        layout.removeAllViews()
        val drumPadsMap = mActivity?.midiProject?.drumPadsMap ?: return
        // The drum track is track 0 (channel 9 by default), as in the drawer's program entry.
        val channel = mActivity?.midiProject?.getTrack(0)?.channelNumber ?: 9

        for (row in 0 until drumPadsMap.padsHeight) {
            val rowLayout = LinearLayout(layout.context)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            // A height of 0 with weight 1 makes every row take an equal share. With four rows,
            // each gets a quarter of the layout.
            layout.addView(rowLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

            for (column in 0 until drumPadsMap.padsWidth) {
                val entry = drumPadsMap.getEntry(row, column)
                val pad = Button(rowLayout.context)
                pad.isAllCaps = false
                // A note value outside the names array, including a negative one, is shown as its
                // number.
                pad.text = entry.notes.joinToString("\n") { drumNotesStrings.getOrNull(it.noteValue) ?: it.noteValue.toString() }
                pad.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            v.isPressed = true
                            // Every note of the pad is sent, so one press can play several notes
                            // at once.
                            entry.notes.forEach { sendToViewModel(MidiBufferUtils.getNoteOnBuffer(it.noteValue, channel, it.velocity)) }
                        }
                        // CANCEL is handled too, so that a gesture taken over by a parent view
                        // still sends the note-offs.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            v.isPressed = false
                            // A note-off carries no velocity: only the note value and channel are
                            // passed.
                            entry.notes.forEach { sendToViewModel(MidiBufferUtils.getNoteOffBuffer(it.noteValue, channel)) }
                        }
                    }
                    // Not consumed, so the long press below still reaches the pad.
                    false
                }
                pad.setOnLongClickListener {
                    // row and column are captured per pad, so the dialog edits this pad's entry.
                    FragmentsUtils.showDrumPadDialogFragment(mActivity, row, column)
                    true
                }
                rowLayout.addView(pad, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
        }
    }

    private fun sendToViewModel(buffer: ByteArray) {
        // Always sends the whole buffer with timestamp 0.
        mActivity?.viewModel?.receiveFromUiInputs(buffer, 0, buffer.size, 0L)
    }
}
