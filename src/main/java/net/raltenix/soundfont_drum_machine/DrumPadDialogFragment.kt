/*
 * Edits the list of notes that one drum pad plays; the pad is chosen by the row and column passed
 * as arguments. onCreate reads those arguments and loads note names and sorted note values, and
 * onCreateDialog inflates the root view. onStart then wires the test and add buttons and builds
 * one row of controls per note. Each row writes spinner and seek bar changes straight into the
 * pad's map entry. Adding, deleting or rekeying a note calls refreshPads, which rebuilds the pads
 * screen.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialogFragment

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_project.MidiProjectDrumPadsMap
import net.raltenix.soundfont_drum_machine.utils.MidiBufferUtils

class DrumPadDialogFragment : AppCompatDialogFragment() {

    companion object {

        const val ARG_ROW = "row"
        const val ARG_COLUMN = "column"

        const val TAG = "drum_pad_dialog_fragment"

        /**
         * Row and column travel in the arguments bundle rather than in fields, so onCreate can
         * read them back after the fragment is recreated.
         */
        fun newInstance(
            row: Int,
            column: Int
        ): DrumPadDialogFragment {

            val fragment = DrumPadDialogFragment()
            val args = Bundle()

            args.putInt(ARG_ROW, row)
            args.putInt(ARG_COLUMN, column)
            fragment.arguments = args

            return fragment
        }
    }

    var row: Int = 0
    var column: Int = 0

    private var mainActivity: MainActivity? = null

    private var drumNotesStrings: Array<String> = arrayOf()
    /**
     * Spinner positions index this list, so spinner position p stands for note value
     * drumNotesValuesSorted[p].
     */
    var drumNotesValuesSorted: ArrayList<Int> = arrayListOf()

    private var rootView: ViewGroup? = null
    private var notesLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getInt returns 0 for a missing key, so the fallback of 1 applies only when the
        // whole arguments bundle is null.
        row = arguments?.getInt(ARG_ROW) ?: 1
        column = arguments?.getInt(ARG_COLUMN) ?: 1
        // The host activity must be a MainActivity; every project read and every MIDI send goes
        // through this reference.
        mainActivity = activity as MainActivity?
        drumNotesStrings = resources.getStringArray(R.array.gm_drum_note_array)
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_drum_pad, null) as ViewGroup

        dialogBuilder.setView(rootView)

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()

        // The lookup waits until onStart because rootView is only created in onCreateDialog.
        notesLayout = rootView?.findViewById(R.id.notesLayout)

        initInputs()

        initMapEntries()
    }

    private fun initMapEntries() {

        // Clearing first lets this method run again after an add or delete without duplicating
        // rows, so rows and their captured indexes always match the entry's current notes.
        notesLayout?.removeAllViews()

        val drumPadsMap =
            mainActivity?.midiProject?.drumPadsMap

        val entry =
            drumPadsMap?.getEntry(row, column)

        // Create a Bass Drum note (C2) by default
        if (entry?.notesCount == 0) {
            // Simply opening the dialog on an empty pad changes the project entry. A null entry
            // fails the check, so it gets no note and no rows.
            entry.addNote(36, 100)
        }

        val notesCount =
            entry?.notesCount ?: 0

        for (i in 0 until notesCount) {
            initMapEntry(i)
        }
    }

    private fun initMapEntry(noteIndex: Int) {

        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val drumPadsMap = mainActivity?.midiProject?.drumPadsMap
        val entry = drumPadsMap?.getEntry(row, column)
        val entryNotes = entry?.notes
        val note = entryNotes?.get(noteIndex)
        val noteValue = note?.noteValue ?: 0
        val noteVelocity = entryNotes?.get(noteIndex)?.velocity ?: 0

        // The row is inflated against notesLayout for its layout parameters, then added explicitly
        // by the next line.
        val layoutView =
            layoutInflater.inflate(R.layout.dialog_fragment_drum_pad_note, notesLayout, false) as ViewGroup

        notesLayout?.addView(layoutView)

        // Inputs:

        val keySpinner = layoutView.findViewById<Spinner>(R.id.keySpinner)

        val drumNotesSpinnerStrings = ArrayList<String>()

        for (i in drumNotesValuesSorted.indices) {

            val drumNoteValue = drumNotesValuesSorted[i]
            // The names array is indexed by MIDI note value, so value 36 reads element 36 and the
            // array must cover every value in the sorted list.
            val drumNoteString = drumNotesStrings[drumNoteValue]

            drumNotesSpinnerStrings.add(
                getString(R.string.separator_decimal_dot_space_string, drumNoteValue, drumNoteString)
            )
        }

        val arrayAdapter: ArrayAdapter<String> = ArrayAdapter(
            mainActivity!!,
            android.R.layout.simple_spinner_item,
            drumNotesSpinnerStrings
        )

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        keySpinner.adapter = arrayAdapter

        // This maps the stored note value back to its spinner position, the inverse of the lookup
        // in onItemSelected.
        val i: Int = drumNotesValuesSorted.indexOf(noteValue)
        keySpinner.setSelection(i)

        keySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, itemView: View, positionSpinner: Int, id: Long) {
                // The entry is fetched again on each selection instead of reusing the one captured
                // when the row was built.
                val entry = drumPadsMap?.getEntry(row, column)
                entry?.setNoteValue(noteIndex, drumNotesValuesSorted[positionSpinner])
                refreshPads()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        val velocitySeekBar = layoutView.findViewById<SeekBar>(R.id.velocitySeekBar)

        // Velocity 0..127 is scaled to progress 0..100 with integer division. For example, 100
        // gives 10000/127 = 78, and 78 maps back to 78*127/100 = 99.
        velocitySeekBar.progress = noteVelocity * 100 / 127
        velocitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Every progress change is saved, including ones that do not come from the user,
                // and the pads are not refreshed here.
                entry?.setNoteVelocity(noteIndex, progress * 127 / 100)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Buttons:

        val deleteButton = layoutView.findViewById<ImageButton>(R.id.deleteButton)

        deleteButton.setOnClickListener {

            // noteIndex was fixed when this row was built. Removing a note shifts the later notes
            // down, so the rows are rebuilt to match the new indexes.
            entry?.removeNote(noteIndex)

            initMapEntries()

            refreshPads()
        }
    }

    private fun initInputs() {

        val testButton = rootView?.findViewById<ImageButton>(R.id.testButton)

        // Pressing the button sends a note-on for every note of the pad, and releasing it sends
        // the matching note-offs. The edit channel is -1 when no project is loaded.
        testButton?.setOnTouchListener { view, event ->

            val drumPadsMap = mainActivity?.midiProject?.drumPadsMap
            val entry = drumPadsMap?.getEntry(row, column)
            val entryNotes = entry?.notes ?: emptyList()

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    for (note in entryNotes) {

                        val drumNoteValue = note?.noteValue ?: 0
                        val projectEditChannelNumber = mainActivity?.midiProject?.editChannelNumber ?: -1

                        // The stored velocity, from 0 to 127, is sent unscaled.
                        val noteOnBuffer = MidiBufferUtils.getNoteOnBuffer(drumNoteValue, projectEditChannelNumber, note?.velocity ?: 0)
                        mainActivity?.viewModel?.send(noteOnBuffer, 0, noteOnBuffer.size, 0)

                        view.isPressed = true
                    }

                    true
                }
                MotionEvent.ACTION_UP -> {

                    for (note in entryNotes) {

                        val drumNoteValue = note?.noteValue ?: 0
                        val projectEditChannelNumber = mainActivity?.midiProject?.editChannelNumber ?: -1

                        val noteOffBuffer = MidiBufferUtils.getNoteOffBuffer(drumNoteValue, projectEditChannelNumber)
                        mainActivity?.viewModel?.send(noteOffBuffer, 0, noteOffBuffer.size, 0)

                        view.isPressed = false
                    }

                    true
                }
                else -> {
                    // Any other action, such as ACTION_MOVE or ACTION_CANCEL, sends nothing and is
                    // not consumed.
                    false
                }
            }
        }

        val addNoteButton = rootView?.findViewById<ImageButton>(R.id.addNoteButton)
        addNoteButton?.setOnClickListener {

            val drumPadsMap = mainActivity?.midiProject?.drumPadsMap
            val entry = drumPadsMap?.getEntry(row, column)

            // A new note starts at value 36 with velocity 127, whereas the note created for an
            // empty pad uses velocity 100.
            entry?.addNote(36, 127)

            initMapEntries()

            refreshPads()
        }
    }

    /**
     * If no fragment is registered under DrumPadsFragment.TAG, nothing is redrawn.
     */
    fun refreshPads() {

        val drumPadsFragment = mainActivity?.supportFragmentManager?.findFragmentByTag(
            DrumPadsFragment.TAG) as DrumPadsFragment?

        drumPadsFragment?.initPadsLayout()
    }
}
