/*
 * A dialog for clearing a track's pattern in the project's current edit sequence, either all at
 * once or one drum note at a time. newInstance puts the track index in the arguments, onCreate
 * reads it and loads the per-note colors and images, and onCreateDialog inflates the layout. Each
 * onResume then sets the subtitle, wires the buttons and rebuilds the note and CC views. The note
 * counts and the index passed to clearPattern come from looking up the edit sequence and the
 * track. The CC list and single-note clearing work on the project's editPattern instead.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectPattern

class ClearPatternDialogFragment : AppCompatDialogFragment() {
    private var rootView: View? = null
    private var mainActivity: MainActivity? = null
    /**
     * Stays -1 when the fragment has no arguments, so the subtitle then shows track number 0.
     */
    private var trackIndex = -1
    /**
     * Set by initPatternInfo on every resume, and -1 when there is no activity or project. The
     * clear listeners read it at click time, not when they are attached.
     */
    private var patternIndex = -1
    private var pattern: MidiProjectPattern? = null
    /**
     * Distinct CC types in the order they first appear in the pattern; rebuilt from scratch on
     * each createCcViews call.
     */
    private var patternUsedCcTypes: MutableList<Int> = ArrayList()
    /**
     * Indexed directly by drum note value, like imageResourcesIds below.
     */
    private var gmDrumNoteColorArray: Array<String> = arrayOf()
    private var imageResourcesIds: ArrayList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A nullable cast: a missing activity gives null, but an activity that is not a
        // MainActivity throws ClassCastException.
        mainActivity = activity as MainActivity?
        trackIndex = if (arguments != null) arguments!!.getInt(ARG_TRACK_INDEX) else -1
        gmDrumNoteColorArray = resources.getStringArray(R.array.gm_drum_note_color_array)
        imageResourcesIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent; every later findViewById in this class searches this view.
        rootView = View.inflate(activity, R.layout.dialog_fragment_clear_pattern, null)
        return AlertDialog.Builder(activity)
            .setView(rootView)
            .create()
    }

    override fun onResume() {
        super.onResume()

        Log.d("Volcano", "Volcano ClearPatternDialogFragment.onCreate() trackIndex: $trackIndex")

        // The subtitle is only filled in when the project has an edit sequence.
        mainActivity?.midiProject?.editSequence?.also { sequence ->
            val subtitle: TextView? = rootView?.findViewById(R.id.subTitleTextView)

            // Get sequence label or default to sequence number
            var sequenceLabel = getString(
                R.string.sequence_with_number,
                (mainActivity?.midiProject?.editSequenceIndex ?: -1)
                    + 1
            )
            // A non-empty label replaces the default. For example, editSequenceIndex 2 with an
            // empty label shows sequence number 3, and a missing project gives number 0.
            if (sequence.label?.isNotEmpty() == true) {
                sequenceLabel = sequence.label.toString()
            }

            // Get track label or default to track number
            var trackLabel: String? = getString(R.string.track_with_value, trackIndex + 1)
            if (mainActivity?.midiProject?.getTrack(trackIndex)?.label?.isNotEmpty() == true) {
                trackLabel =
                    mainActivity?.midiProject?.getTrack(trackIndex)?.label.toString()
            }

            subtitle?.text = getString(
                R.string.separator_string_dash_string, sequenceLabel, trackLabel
            )
        }

        // These run on every resume. The view builders remove their old children first, so
        // repeated resumes don't add duplicate rows.
        initCloseButton()
        initClearButton()
        initPatternInfo()
    }

    private fun initCloseButton() {
        rootView?.findViewById<Button>(R.id.closeButton)?.setOnClickListener { v ->
            dismiss()
        }
    }

    private fun initClearButton() {
        // Clears the whole pattern using the project's current fill mode, or FILL_MODE_NONE when
        // it can't be read, then closes the dialog.
        rootView?.findViewById<Button>(R.id.clearPatternButton)?.setOnClickListener { v ->
            mainActivity?.midiProject?.clearPattern(
                patternIndex,
                mainActivity?.midiProject?.editPatternFillMode
                    ?: MidiProject.FILL_MODE_NONE
            )
            dismiss()
        }
    }

    private fun initPatternInfo() {
        // Uses edit sequence 0 when the index can't be read.
        patternIndex = if (mainActivity != null && mainActivity?.midiProject != null)
            mainActivity?.midiProject!!.getPatternIndex(
                mainActivity?.midiProject?.editSequenceIndex ?: 0,
                trackIndex
            )
        else
            -1;
        // Fetched with the same fill mode the clear buttons use; createNotesView takes its counts
        // from it.
        pattern = if (mainActivity != null && mainActivity?.midiProject != null)
            mainActivity?.midiProject?.getPattern(
                mainActivity?.midiProject?.editSequenceIndex ?: 0,
                trackIndex,
                mainActivity?.midiProject?.editPatternFillMode
                    ?: MidiProject.FILL_MODE_NONE
            )
        else
            null

        // Notes
        createNotesView()
        // Ccs
        createCcViews()
    }

    private fun createNotesView() {
        val drumNotesLayout: ViewGroup? = rootView?.findViewById(R.id.drumNotesView)
        // Emptied first, because this is called again after each single-note clear.
        drumNotesLayout?.removeAllViews()
        val inflater =
            mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val track = mainActivity?.midiProject?.getTrack(trackIndex)
        // A missing track is looked up as channel -1. If no channel is found, the method returns
        // before either note section is set up.
        val channel = mainActivity?.midiProject?.getChannel(track?.channelNumber ?: -1)
            ?: return

        val notesOnCount = pattern?.notesOnCount ?: 0
        // Per-note counts indexed by note value; an empty array when there is no pattern.
        val notesOnCounts: IntArray? = pattern?.notesOnCounts ?: IntArray(0)

        val drumNotesMainView: ViewGroup? = rootView?.findViewById(R.id.drumNotesMainView)
        val melodicNotesButton: Button? = rootView?.findViewById(R.id.melodicNotesButton)

        // Drum notes (channel type 1 is the drum channel)
        if (channel.type == 1) {
            // Channel type 1 shows the drum chips and hides the melodic button. The chip area is
            // hidden entirely when the pattern has no notes on.
            drumNotesMainView?.visibility = if (notesOnCount > 0) View.VISIBLE else View.GONE
            melodicNotesButton?.visibility = View.GONE

            val gmDrumNoteInitialsArray = resources.getStringArray(R.array.gm_drum_note_initials_array)
            val gmDrumNotesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
            for (noteValue in gmDrumNotesSorted) {
                // Each sorted note value is used directly as an index into the initials, color and
                // image arrays.
                val noteInitials = gmDrumNoteInitialsArray[noteValue]
                // A chip appears only for notes with a positive count. For example,
                // notesOnCounts[36] = 4 gives a chip for note 36 labeled with its initials and 4.
                if (noteValue >= 0 && noteValue < notesOnCounts!!.size && notesOnCounts[noteValue] > 0) {
                    val noteView =
                        inflater.inflate(
                            R.layout.dialog_fragment_clear_pattern_note,
                            drumNotesLayout,
                            false
                        ) as ViewGroup?
                    noteView?.findViewById<TextView?>(R.id.textView)?.text = getString(
                        R.string.drum_note_short_with_amount,
                        noteInitials,
                        notesOnCounts[noteValue]
                    )

                    noteView?.findViewById<ImageView?>(R.id.imageView)
                        ?.setImageResource(imageResourcesIds[noteValue])

                    val backColor = gmDrumNoteColorArray[noteValue]
                    // SRC mode replaces the chip background's color with the note's color.
                    noteView?.background?.setColorFilter(
                        Color.parseColor(backColor),
                        PorterDuff.Mode.SRC
                    )

                    drumNotesLayout?.addView(noteView)

                    // Clears just this note and hides the tapped chip. clearPatternNote then
                    // rebuilds the chip list from the fetched counts.
                    noteView?.setOnClickListener { button: View ->
                        clearPatternNote(noteValue)
                        button.visibility = View.GONE
                    }
                }
            }
        } else {  // Melodic Notes
            drumNotesMainView?.visibility = View.GONE
            melodicNotesButton?.visibility = View.VISIBLE
            // Shows the total notes-on count, since melodic notes are not listed one by one.
            melodicNotesButton?.text = getString(
                R.string.separator_string_colon_string,
                getString(R.string.notes),
                notesOnCount.toString()
            )
            // Melodic notes can only be cleared as a whole pattern, the same way as the main clear
            // button.
            melodicNotesButton?.setOnClickListener { button: View ->
                mainActivity?.midiProject?.clearPattern(
                    patternIndex,
                    mainActivity?.midiProject?.editPatternFillMode
                        ?: MidiProject.FILL_MODE_NONE
                )
                dismiss()
            }
        }
    }

    /**
     * Scans every CC of every tick in editPattern. The contains check keeps each type only once.
     */
    private fun initUsedCcTypes() {
        // Get CC types used in pattern
        patternUsedCcTypes = ArrayList()
        val pattern = mainActivity?.midiProject?.editPattern
        // A missing pattern gives zero ticks and so an empty list.
        val tickCount = pattern?.tickCount ?: 0
        for (tickIndex in 0 until tickCount) {
            val tick = pattern?.getTick(tickIndex)
                ?: continue
            val ccCount = tick.ccCount
            for (ccIndex in 0 until ccCount) {
                val ccType = tick.getCc(ccIndex).type
                if (!patternUsedCcTypes.contains(ccType)) {
                    patternUsedCcTypes.add(ccType)
                }
            }
        }
    }

    private fun createCcViews() {
        initUsedCcTypes()
        // The CC section is hidden when the pattern uses no CC types.
        rootView?.findViewById<ViewGroup>(R.id.ccMainView)?.visibility =
            if (patternUsedCcTypes.size > 0) View.VISIBLE else View.GONE

        val ccTypesLayout: ViewGroup? = rootView?.findViewById(R.id.ccTypesLayout)
        ccTypesLayout?.removeAllViews()
        val inflater =
            mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val ccTypesArray = resources.getStringArray(R.array.gm_controller_array)
        for (ccType in patternUsedCcTypes) {
            val ccTypeButton = inflater.inflate(
                R.layout.dialog_fragment_clear_pattern_cc_type,
                ccTypesLayout,
                false
            ) as Button
            ccTypeButton.setOnClickListener { v: View? -> createCcViews() }
            // Negative types are labeled "All CC". Types inside the controller array take that
            // array's name, and any other type falls back to its number. For example, type 7 shows
            // "7 - " plus array entry 7.
            val ccType_ = if (ccType >= 0) ccType else "All CC"
            var ccTypeName = "$ccType_"
            if (ccType >= 0 && ccType < ccTypesArray.size) {
                ccTypeName = ccTypesArray[ccType]
            }
            ccTypeButton.text = getString(R.string.separator_string_dash_string, ccType.toString(), ccTypeName)
            ccTypesLayout?.addView(ccTypeButton)
        }
    }

    private fun clearPatternNote(noteValue: Int) {
        // Works on editPattern rather than the pattern field. Nothing happens when it is null.
        mainActivity?.midiProject?.editPattern?.also { pattern ->
            // Clear note from midi project pattern
            pattern.clearNote(noteValue)

            // Refresh note row in pattern fragment
            (mainActivity?.supportFragmentManager?.findFragmentByTag(
                "pattern_fragment"
            ) as PatternFragment?)?.refreshRowNotes(noteValue)
            // Refresh note row in grid fragment
            (mainActivity?.supportFragmentManager?.findFragmentByTag(
                "grid_fragment"
            ) as PatternFragment?)?.refreshRowNotes(noteValue)

            // Centered on screen so the confirmation is visible over the dialog.
            val toast = Toast.makeText(
                activity, getString(R.string.note_removed_from_pattern),
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()

            // Refresh notes view
            createNotesView()
        }
    }

    companion object {
        private const val ARG_TRACK_INDEX = "trackIndex"

        /**
         * Tag under which callers can show and find this dialog.
         */
        const val TAG: String = "clear_pattern_dialog_fragment"

        /**
         * Stores the track index in the arguments Bundle, which the framework keeps when it
         * recreates the fragment.
         */
        fun newInstance(trackIndex: Int): ClearPatternDialogFragment {
            val fragment = ClearPatternDialogFragment()
            val args = Bundle()
            args.putInt(ARG_TRACK_INDEX, trackIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
