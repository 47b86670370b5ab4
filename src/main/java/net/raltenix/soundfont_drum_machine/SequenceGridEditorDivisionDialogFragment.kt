/*
 * Shows a dialog for choosing the grid editor division of a sequence. It works like the sequence
 * division dialog but has no quantize switch. onCreate loads the division values from
 * R.array.divisions_array and the sequence index from the arguments. onCreateDialog inflates the
 * layout and creates the value buttons in two rows, and onResume hooks up the close button. A tap
 * sends the value to midiProject.setSequenceGridEditorDivision and closes the dialog, and the
 * button equal to the edit sequence's gridEditorDivision is drawn pressed.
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

import androidx.appcompat.app.AppCompatDialogFragment

class SequenceGridEditorDivisionDialogFragment : AppCompatDialogFragment() {
    private var rootView: View? = null
    /**
     * Remains -1 only if no argument bundle was set; it is forwarded as is to
     * setSequenceGridEditorDivision.
     */
    private var sequenceIndex = -1
    private var mainActivity: MainActivity? = null
    private var divisionValues: ArrayList<Int?> = ArrayList()
    private var divisionStrings: ArrayList<String> = ArrayList()
    /**
     * Kept index-aligned with divisionValues; the highlight step looks buttons up by a value's
     * position.
     */
    private var buttonsLayouts: ArrayList<Button> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A bundle without the key gives 0 rather than -1.
        sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        mainActivity = (activity as MainActivity?)

        divisionValues = ArrayList()
        divisionStrings = ArrayList()

        // The array order decides both where buttons appear and which index each value has.
        val divisions = resources.getIntArray(R.array.divisions_array)
        for (element in divisions) {
            divisionValues.add(element)
            divisionStrings.add(element.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // Called after the dialog view exists, so closeButton is found; it is repeated on every
        // resume.
        initInputs()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder((activity as Context))
        // No parent is given because the AlertDialog hosts the view; all later lookups go through
        // rootView.
        rootView = View.inflate(
            (activity as Context),
            R.layout.dialog_fragment_sequence_grid_editor_division,
            null
        )
        builder.setView(rootView)
        val dialog = builder.create()

        // Needs rootView from the line above to reach the two row containers.
        loadDivision()

        return dialog
    }

    private fun initInputs() {
        val closeButton = rootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener { dismiss() }
    }

    @SuppressLint("InflateParams")
    private fun loadDivision() {
        // Cleared so positions line up with divisionValues from index zero.
        buttonsLayouts = ArrayList()

        val thirdParentLayout = rootView?.findViewById<ViewGroup>(R.id.divisionsThirdLayout)
        val fourthParentLayout = rootView?.findViewById<ViewGroup>(R.id.divisionsFourthLayout)

        val inflater =
            mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        inflater?.let {
            // The values are never null because they come from an int array, so the assertion
            // below holds. For example, 6 lands in the third row and 8 in the fourth. Each button
            // is inflated against its row for layout params and then added explicitly.
            for (integer in divisionValues) {
                // Divisions that are multiples of 3 go in the third row, the others in the fourth
                val button = if (integer!! % 3 == 0) {
                    (it.inflate(
                        R.layout.dialog_fragment_sequence_division_button,
                        thirdParentLayout,
                        false
                    ) as Button)
                        .apply {
                            thirdParentLayout?.addView(this)
                        }
                } else {
                    (it.inflate(
                        R.layout.dialog_fragment_sequence_division_button,
                        fourthParentLayout,
                        false
                    ) as Button)
                        .apply {
                            fourthParentLayout?.addView(this)
                        }
                }

                buttonsLayouts.add(button)
                button.text = integer.toString()
                // The closure holds this button's value, so each button applies its own division.
                button.setOnClickListener {
                    mainActivity?.midiProject?.setSequenceGridEditorDivision(
                        sequenceIndex,
                        integer
                    )
                    dismiss()
                }
            }
        }

        refreshSelectedDivision()
    }

    private fun refreshSelectedDivision() {
        // Falls back to 8 without an edit sequence. A division missing from the array gives -1 and
        // leaves every button unpressed.
        val selectedDivision =
            divisionValues.indexOf(
                mainActivity?.midiProject?.editSequence?.gridEditorDivision ?: 8
            )

        for (i in 0 until buttonsLayouts.size) {
            buttonsLayouts[i].isPressed = false
        }

        // Skips both -1 and indices past the end of the button list, which is empty if no inflater
        // was obtained.
        if (selectedDivision >= 0 && selectedDivision < buttonsLayouts.size) {
            buttonsLayouts[selectedDivision].isPressed = true
        }
    }

    companion object {
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        const val TAG = "sequence_grid_editor_division_dialog_fragment"

        /**
         * Puts the sequence index into the arguments, which survive fragment recreation, for
         * onCreate to read.
         */
        fun newInstance(sequenceIndex: Int): SequenceGridEditorDivisionDialogFragment {
            val fragment = SequenceGridEditorDivisionDialogFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
