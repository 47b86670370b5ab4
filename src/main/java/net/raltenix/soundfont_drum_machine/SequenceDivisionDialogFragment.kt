/*
 * Shows a dialog for picking the step division of one sequence from the values in
 * R.array.divisions_array, plus a switch tied to the project's quantize flag. onCreate reads the
 * sequence index and fills the value list. onCreateDialog then inflates the layout and builds one
 * button per value. onResume wires the close button and the switch to that already inflated view.
 * Tapping a value passes it to midiProject.setSequenceDivision and dismisses the dialog, and the
 * button matching the edit sequence's current division is shown pressed.
 */
package net.raltenix.soundfont_drum_machine

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch

import androidx.appcompat.app.AppCompatDialogFragment

class SequenceDivisionDialogFragment : AppCompatDialogFragment() {
    private var rootView: View? = null
    /**
     * Stays -1 only when the fragment has no argument bundle; it is passed unchanged to
     * setSequenceDivision.
     */
    private var sequenceIndex = -1
    private var mainActivity: MainActivity? = null
    private var divisionValues: ArrayList<Int?> = ArrayList()
    private var divisionStrings: ArrayList<String> = ArrayList()
    /**
     * Holds buttons in the same order as divisionValues, so an index into one is an index into the
     * other; refreshSelectedDivision relies on this.
     */
    private var buttonsLayouts: ArrayList<Button> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getInt yields 0 if a bundle exists but lacks the key, so -1 is only the fallback for a
        // missing bundle.
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        mainActivity = (activity as MainActivity?)

        divisionValues = ArrayList()
        divisionStrings = ArrayList()

        // Resource order sets both the button order and the index mapping used when highlighting.
        val divisions = resources.getIntArray(R.array.divisions_array)
        for (element in divisions) {
            divisionValues.add(element)
            divisionStrings.add(element.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // By this point onCreateDialog has inflated rootView, so these lookups find the views;
        // each resume sets the same listeners again.
        initInputs()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder((activity as Context))
        // Inflated without a parent because the AlertDialog supplies its own container; every
        // later findViewById searches this view.
        rootView = View.inflate((activity as Context), R.layout.dialog_fragment_sequence_division, null)
        builder.setView(rootView)
        val dialog = builder.create()

        // Must follow the inflation above, since the row layouts are looked up inside rootView.
        loadDivision()

        return dialog
    }

    private fun initInputs() {
        val closeButton = rootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener { dismiss() }
        initQuantizeSwitch()
    }

    private fun initQuantizeSwitch() {
        val quantizeSwitch = rootView?.findViewById<Switch>(R.id.quantizeSwitch)
        quantizeSwitch?.apply {
            // Defaults to unchecked without a project; the state is set before the listener is
            // attached, so this assignment is not written back to the project.
            isChecked = mainActivity?.midiProject?.quantize ?: false
        }
        quantizeSwitch?.setOnCheckedChangeListener { _, isChecked ->
            mainActivity?.midiProject?.quantize = isChecked
        }
    }

    @SuppressLint("InflateParams")
    private fun loadDivision() {
        // Restarted empty so button indices begin at zero alongside divisionValues.
        buttonsLayouts = ArrayList()

        val thirdParentLayout = rootView?.findViewById<ViewGroup>(R.id.divisionsThirdLayout)
        val fourthParentLayout = rootView?.findViewById<ViewGroup>(R.id.divisionsFourthLayout)

        val inflater =
            mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        inflater?.let {
            // The non-null assertion holds because every entry comes from an int array. For
            // example, 12 goes to the third row and 16 to the fourth. Inflating with the row as
            // parent but attachToRoot false gives the button matching layout params before addView
            // attaches it.
            for (integer in divisionValues) {
                // Divisions that are multiples of 3 go in the third row, the others in the fourth
                val button = if (integer!! % 3 == 0) {
                    (it.inflate(R.layout.dialog_fragment_sequence_division_button, thirdParentLayout, false) as Button)
                        .apply {
                        thirdParentLayout?.addView(this)
                    }
                } else {
                    (it.inflate(R.layout.dialog_fragment_sequence_division_button, fourthParentLayout, false) as Button)
                        .apply {
                        fourthParentLayout?.addView(this)
                    }
                }

                buttonsLayouts.add(button)
                button.text = integer.toString()
                // Each listener captures its own division value, and the target sequence is the
                // index from the arguments.
                button.setOnClickListener {
                    mainActivity?.midiProject?.setSequenceDivision(sequenceIndex, integer)
                    dismiss()
                }
            }
        }

        refreshSelectedDivision()
    }

    private fun refreshSelectedDivision() {
        // Uses 8 when there is no edit sequence. indexOf returns -1 when the current division is
        // not in the array, and then no button is pressed.
        val selectedDivision = divisionValues.indexOf(mainActivity?.midiProject?.editSequence?.division ?: 8)

        for (i in 0 until buttonsLayouts.size) {
            buttonsLayouts[i].isPressed = false
        }

        // Guards against -1 and against a button list shorter than the value list, such as when no
        // inflater was found.
        if (selectedDivision >= 0 && selectedDivision < buttonsLayouts.size) {
            buttonsLayouts[selectedDivision].isPressed = true
        }
    }

    companion object {
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        const val TAG = "quantize_dialog_fragment"

        /**
         * Stores the sequence index in the argument bundle so onCreate can read it, including
         * after the system recreates the fragment.
         */
        fun newInstance(sequenceIndex: Int): SequenceDivisionDialogFragment {
            val fragment = SequenceDivisionDialogFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
