/*
 * Lets the user copy a source pattern into a destination fill pattern of the host's MidiProject;
 * the source is chosen by sequence and fill mode on the same track. newInstance packs the
 * destination's sequence, track, pattern and fill-mode indices into arguments, and onCreate
 * unpacks them into fields. onCreateDialog inflates rootView, and onStart then fills the sequence
 * spinner and wires the buttons to that view, so the dialog must exist before onStart runs. import
 * reads the spinners and the clear switch, rejects a source equal to the destination, and hands
 * both patterns to importPattern.
 */
package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.midi_project.MidiProject

class ImportPatternDialogFragment : AppCompatDialogFragment() {

    private var sequenceIndex: Int = -1
    private var trackIndex: Int = -1
    private var patternIndex: Int = -1
    private var fillMode: Int = -1

    private var rootView: View? = null
    private var mainActivity: MainActivity? = null
    private var divisionStrings: ArrayList<String> = ArrayList<String>()

    companion object {
        const val TAG = "import_pattern_dialog_fragment"
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private const val ARG_TRACK_INDEX = "trackIndex"
        private const val ARG_PATTERN_INDEX = "patternIndex"
        private const val ARG_FILL_MODE = "fillMode"
        // A null argument leaves its key out of the bundle rather than storing a marker value.
        fun newInstance(sequenceIndex: Int?, trackIndex: Int?, patternIndex: Int?, fillMode: Int?): ImportPatternDialogFragment {
            val fragment = ImportPatternDialogFragment()
            val args = Bundle()
            if (sequenceIndex != null) {
                args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            }
            if (trackIndex != null) {
                args.putInt(ARG_TRACK_INDEX, trackIndex)
            }
            if (patternIndex != null) {
                args.putInt(ARG_PATTERN_INDEX, patternIndex)
            }
            if (fillMode != null) {
                args.putInt(ARG_FILL_MODE, fillMode)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getInt returns 0 for an absent key, so the -1 fallback applies only when there
        // are no arguments at all.
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        trackIndex = arguments?.getInt(ARG_TRACK_INDEX) ?: -1
        patternIndex = arguments?.getInt(ARG_PATTERN_INDEX) ?: -1
        fillMode = arguments?.getInt(ARG_FILL_MODE) ?: -1
        // The cast throws if the host is some other activity type, and yields null when the
        // fragment is not attached.
        mainActivity = activity as MainActivity?

        divisionStrings = ArrayList<String>()
        // Each integer of the resource array becomes its decimal text, for example 8 becomes "8".
        val divisionArray = resources.getIntArray(R.array.divisions_array)
        divisionArray.forEach {
            divisionStrings.add("" + it)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_import_pattern, null)
        builder.setView(rootView)
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        setupSequencesSpinner()

        val closeButton = rootView?.findViewById<Button>(R.id.closeButton)
        closeButton?.setOnClickListener { dismiss() }
        val importButton = rootView?.findViewById<Button>(R.id.importButton)
        importButton?.setOnClickListener { import() }
    }

    private fun setupSequencesSpinner() {
        val sequencesSpinner = rootView?.findViewById<Spinner>(R.id.srcSequenceSpinner)

        val spinnerArray = ArrayList<String>()
        // Without a project the spinner is empty. A sequence with no label still gets an empty
        // entry, so spinner positions stay equal to sequence indices.
        val sequences = mainActivity?.midiProject?.sequences ?: ArrayList()

        sequences.forEach {
            spinnerArray.add(it.label ?: "")
        }
        val adapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_item, spinnerArray
        ).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        sequencesSpinner?.adapter = adapter
        // The destination's own sequence is preselected only when its index is valid and the fill
        // mode is not FILL_MODE_NONE; otherwise the spinner keeps its first entry.
        if ((sequenceIndex >= 0) and (fillMode != MidiProject.FILL_MODE_NONE)) {
            sequencesSpinner?.setSelection(sequenceIndex)
        }
    }

    private fun import() {
        val sequencesSpinner = rootView?.findViewById<Spinner>(R.id.srcSequenceSpinner)
        val fillModeSpinner = rootView?.findViewById<Spinner>(R.id.srcFillModeSpinner)
        val clearPatternSwitch = rootView?.findViewById<Switch>(R.id.clearPatternBeforeImportSwitch)

        val selectedSequenceIndex = sequencesSpinner?.selectedItemPosition ?: 0
        // Fill-mode spinner positions are shifted down by one: position 0 gives -1, position 1
        // gives 0, and position 2 gives 1.
        val selectedFillMode = (fillModeSpinner?.selectedItemPosition ?: 0) - 1
        val clearPattern = clearPatternSwitch?.isChecked ?: false

        val srcPattern = mainActivity?.midiProject?.getPattern(selectedSequenceIndex, trackIndex, selectedFillMode)
        // Source and destination share trackIndex, so an equal sequence and fill mode mean the
        // same pattern; that case only shows a toast and nothing is imported.
        if ((selectedSequenceIndex == sequenceIndex) && (selectedFillMode == fillMode)) {
            Toast.makeText(context, "Don't use same pattern", Toast.LENGTH_SHORT).show()
        } else {
            val destPattern = mainActivity?.midiProject?.getFillPatternPattern(patternIndex, fillMode)
            // The dialog stays open after importing; only the close button dismisses it.
            mainActivity?.midiProject?.importPattern(srcPattern, destPattern, clearPattern)
        }
    }
}
