/*
 * Shows a form that creates, edits or duplicates a sequence of the project held by MainActivity,
 * with the mode and target index taken from the arguments that newInstance builds. onCreate works
 * out the mode and looks up the project and sequence. onCreateView inflates the layout and caches
 * its widgets, onStart fills and wires them once per view, and onResume sets the toolbar title and
 * the custom tempo controls. In update mode the spinners, the outro switch and the name field
 * write into the project as the user changes them; in create and duplicate mode nothing is written
 * until addSequence, the add button or duplicateSequence runs and pops the fragment off the back
 * stack. The custom tempo switch and buttons write to the sequence at sequenceIndex in every mode,
 * and onChangeSequenceCustomBpm and onChangeSequenceBpm refresh those controls for a matching
 * index.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import java.util.Arrays

import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectSequence
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.ViewTouchLoop

class SequenceSettingsFragment : Fragment() {

    companion object {
        const val TAG = "sequence_settings_fragment"
        /**
         * Mode values stored under ARG_ACTION. Any mode other than ACTION_CREATE expects
         * sequenceIndex to name an existing sequence in the project.
         */
        const val ACTION_CREATE = 0
        const val ACTION_UPDATE = 1
        const val ACTION_DUPLICATE = 2

        const val ARG_ACTION = "action"
        const val ARG_SEQUENCE_INDEX = "sequenceIndex"

        /**
         * Puts the mode and index into the arguments bundle, where onCreate reads them back. A
         * negative index makes onCreate switch to create mode whatever action is passed.
         */
        fun newInstance(action: Int, sequenceIndex: Int): SequenceSettingsFragment {
            val fragment = SequenceSettingsFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }

    private var action: Int = ACTION_CREATE
    /**
     * -1 means there is no target sequence. onCreate forces create mode whenever this is negative.
     */
    private var sequenceIndex: Int = -1

    private var mainActivity: MainActivity? = null
    private var midiProject: MidiProject? = null
    /**
     * Looked up once in onCreate. The tempo and outro code does not use this field; it fetches the
     * sequence again through the project each time.
     */
    private var sequence: MidiProjectSequence? = null

    private var rootView: View? = null
    private var menu: Menu? = null

    private var sequenceNameEditText: EditText? = null
    private var timeSignatureNumeratorSpinner: Spinner? = null
    private var timeSignatureDenominatorSpinner: Spinner? = null
    private var numberOfBarSpinner: Spinner? = null
    private var divisionSpinner: Spinner? = null

    private var customBpmSwitch: SwitchCompat? = null
    private var customBpmDecreaseButton: ImageButton? = null
    private var customBpmIncreaseButton: ImageButton? = null
    private var customBpmTextView: TextView? = null
    private var customBpmButtonsLayout: View? = null

    private var isOutroSwitch: SwitchCompat? = null

    /**
     * Index-aligned with the denominator spinner: a spinner position selects both the label shown
     * and the value written or added. It is loaded in onCreate, so it is ready before
     * initDenominatorSpinner builds the labels from it.
     */
    private var timeSignatureDenominatorIntegerArray: IntArray = IntArray(0)
    /**
     * Index-aligned with the division spinner in the same way. It stays empty until
     * initDivisionViews loads it, which onStart does before the add button can be pressed.
     */
    private var divisionIntegerArray: IntArray = IntArray(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        timeSignatureDenominatorIntegerArray = resources.getIntArray(R.array.denominators_array)

        // Missing arguments fall back to create mode with no target index.
        this.action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
        this.sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        // A negative index cannot address a sequence, so the requested action is overridden and
        // the form runs as a plain create.
        if (sequenceIndex < 0) action = ACTION_CREATE

        Log.d("Volcano", "Volcano SequenceSettingsFragment::onCreate() action: $action, sequenceIndex: $sequenceIndex")

        // Yields null if the fragment is not attached. The project and sequence lookups then also
        // stay null, and every later use goes through safe calls.
        this.mainActivity = activity as MainActivity?
        this.midiProject = mainActivity?.getMidiProject()
        this.sequence = midiProject?.getSequence(sequenceIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_sequence_settings, container, false)

        // These cached references point to the same views that onStart and the init methods
        // sometimes look up again on rootView by id.
        this.sequenceNameEditText = rootView?.findViewById(R.id.sequenceNameEditText)
        timeSignatureNumeratorSpinner = rootView?.findViewById(R.id.timeSignatureNumeratorSpinner)
        timeSignatureDenominatorSpinner = rootView?.findViewById(R.id.timeSignatureDenominatorSpinner)
        numberOfBarSpinner = rootView?.findViewById(R.id.numberOfBarSpinner)
        divisionSpinner = rootView?.findViewById(R.id.divisionSpinner)
        customBpmSwitch = rootView?.findViewById(R.id.customBpmSwitch)
        customBpmDecreaseButton = rootView?.findViewById(R.id.customBpmDecreaseButton)
        customBpmIncreaseButton = rootView?.findViewById(R.id.customBpmIncreaseButton)
        customBpmTextView = rootView?.findViewById(R.id.customBpmTextView)
        customBpmButtonsLayout = rootView?.findViewById(R.id.customBpmButtonsLayout)
        isOutroSwitch = rootView?.findViewById(R.id.isOutroSwitch)

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The name is prefilled from the existing label when editing and when duplicating. In
        // duplicate mode the edited text only reaches the project through duplicateSequence,
        // because the watcher below is attached in update mode alone.
        if (action == ACTION_UPDATE || action == ACTION_DUPLICATE) {
            val nameEdit: EditText? = rootView?.findViewById(R.id.sequenceNameEditText)
            nameEdit?.setText(sequence?.getLabel())
        }

        if (action == ACTION_UPDATE) {
            // In update mode each edit is written to the label straight away, so the name needs no
            // separate save step.
            sequenceNameEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // Do nothing
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Do nothing
                }

                override fun afterTextChanged(s: Editable) {
                    if (sequence != null) {
                        sequence?.setLabel(s.toString())
                    }
                }
            })
        }

        // onStart runs again each time the fragment becomes visible. A freshly inflated view has
        // spinners with no adapter, so this guard initializes each view once and keeps later
        // restarts from resetting the user's selections or stacking listeners.
        if (timeSignatureNumeratorSpinner?.adapter == null) {
            initNumeratorSpinner()
            initDenominatorSpinner()
            initNumberOfBarSpinner()
            initDivisionViews()
            initIsOutroSwitch()
        }

        val addButton: Button? = rootView?.findViewById(R.id.addButton)

        // The bottom add button is only offered when creating; update and duplicate mode use the
        // menu or live edits instead.
        if (action != ACTION_CREATE && addButton != null) {
            addButton.visibility = View.GONE
        }

        addButton?.setOnClickListener {
            // Numerators come from the list position, not from the label text. For example,
            // position 3, the create-mode default, gives numerator 4.
            val numerator: Int = (timeSignatureNumeratorSpinner?.selectedItemPosition ?: 0) + 1
            // The spinner position indexes the same array its labels were built from, so the label
            // shown and the value added agree.
            val denominator: Int = timeSignatureDenominatorIntegerArray[timeSignatureDenominatorSpinner?.selectedItemPosition ?: 0]
            val bars: Int = (numberOfBarSpinner?.selectedItemPosition ?: 0) + 1
            val division: Int = divisionIntegerArray[divisionSpinner?.selectedItemPosition ?: 0]
            var name: EditText? = rootView?.findViewById<EditText>(R.id.sequenceNameEditText)

            // Builds the same arguments as addSequence, with the project's resolution and tempo
            // falling back to 96 and 120 when they are unavailable.
            midiProject?.addSequence(
                name?.text.toString(),
                midiProject?.getResolution() ?: 96,
                midiProject?.getBpm() ?: 120.0f,
                numerator,
                denominator,
                bars,
                division,
                1,
            )

            mainActivity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()

        // Create mode keeps the add-sequence title; the other two modes replace it.
        var title = getString(R.string.add_sequence)

        if (action == ACTION_UPDATE) {
            title = getString(R.string.sequence_settings)
        } else if (action == ACTION_DUPLICATE) {
            title = getString(R.string.duplicate_sequence)
        }

        MainActivityToolbarUtils.setTitle(mainActivity?.getToolbar(), title, null)
        // Runs on every resume, so the switch state, the visible buttons and the tempo label are
        // read from the project again after returning to this screen.
        initCustomBpm()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequence_settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is stored before refreshMenu is called, because refreshMenu returns at once
        // while it is null.
        this.menu = menu

        // Action items use a custom action layout, so clicks are wired to its button
        val duplicateMenuItem: MenuItem? = menu.findItem(R.id.fragmentSequenceSettingsActionDuplicate)
        val duplicateButton: Button? = duplicateMenuItem?.actionView?.findViewById(R.id.action_item_button)

        duplicateButton?.setOnClickListener(View.OnClickListener {
            duplicateSequence()
        })

        val addSequenceMenuItem: MenuItem? = this.menu?.findItem(R.id.fragmentSequenceSettingsActionAddSequence)
        val addSequenceButton: Button? = addSequenceMenuItem?.actionView?.findViewById(R.id.action_item_button)

        addSequenceButton?.setOnClickListener(View.OnClickListener {
            addSequence()
        })

        refreshMenu()
    }

    /**
     * Handles selections that come through the standard menu callback rather than through the
     * custom action buttons wired above; both routes end in the same methods.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.fragmentSequenceSettingsActionAddSequence -> {
                addSequence()
                true
            }

            R.id.fragmentSequenceSettingsActionDuplicate -> {
                duplicateSequence()
                true
            }

            else -> false
        }
    }

    /**
     * Shows only the item that matches the mode: duplicate in duplicate mode, add in create mode
     * and neither in update mode. The custom action layout does not draw the item's own title and
     * icon, so they are copied onto its button.
     */
    private fun refreshMenu() {
        if (menu == null) return

        val duplicateMenuItem: MenuItem? = menu?.findItem(R.id.fragmentSequenceSettingsActionDuplicate)
        duplicateMenuItem?.setVisible(action == ACTION_DUPLICATE)
        val duplicateButton: Button? = duplicateMenuItem?.actionView?.findViewById(R.id.action_item_button)
        duplicateButton?.setText(getString(R.string.duplicate))
        duplicateButton?.setCompoundDrawablesWithIntrinsicBounds(duplicateMenuItem?.icon, null, null, null)

        val addSequenceMenuItem: MenuItem? = menu?.findItem(R.id.fragmentSequenceSettingsActionAddSequence)
        addSequenceMenuItem?.setVisible(action == ACTION_CREATE)
        val addSequenceButton: Button? = addSequenceMenuItem?.actionView?.findViewById(R.id.action_item_button)
        addSequenceButton?.setText(addSequenceMenuItem?.title)
        addSequenceButton?.setCompoundDrawablesWithIntrinsicBounds(addSequenceMenuItem?.icon, null, null, null)
    }

    /**
     * Shows the numerator labels and, for an existing sequence, selects its current value. In
     * create mode it starts at position 3.
     */
    private fun initNumeratorSpinner() {
        val spinner: Spinner? = rootView?.findViewById(R.id.timeSignatureNumeratorSpinner)
        val data = resources.getStringArray(R.array.numerators_array)
        val dataAdapter: ArrayAdapter<String> = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, data)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = dataAdapter

        if (action != SequenceSettingsFragment.ACTION_CREATE) {
            if (sequence != null) {
                // The position is the numerator minus one; a 3/4 sequence selects position 2.
                spinner?.let { sequence?.getNumerator()?.minus(1)?.let { it1 -> it.setSelection(it1) } }
            }

            // Selection listeners are attached only in update mode, because only then is there an
            // existing sequence to write into.
            if (action == ACTION_UPDATE) spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Android spinners also report their current selection once after layout, so this
                // writes the restored value back once before any user change.
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    midiProject?.setSequenceNumerator(sequenceIndex, position + 1)
                    refreshSequenceInfo()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                    // Do nothing
                }
            }
        } else {
            spinner?.setSelection(3)
        }
    }

    /**
     * Builds the labels from the denominator array, selects the sequence's denominator when there
     * is one, and writes changes in update mode.
     */
    private fun initDenominatorSpinner() {
        val spinner: Spinner? = rootView?.findViewById(R.id.timeSignatureDenominatorSpinner)
        // Turns the int array into label strings through its printed form. For example, "[2, 4,
        // 8]" splits on the brackets into "" and "2, 4, 8", the second part is taken, and
        // splitting on ", " gives "2", "4" and "8".
        val data = Arrays.toString(timeSignatureDenominatorIntegerArray).split("[\\[\\]]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val dataAdapter: ArrayAdapter<String> = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, data)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = dataAdapter

        if (action != ACTION_CREATE) {
            if (sequence != null) {
                // Finds the position of the stored value by a linear search. See getIndexOf for
                // what happens when the value is not in the array.
                val index = getIndexOf(timeSignatureDenominatorIntegerArray, (sequence?.getDenominator() ?: 4))
                spinner?.setSelection(index)
            }

            if (action == ACTION_UPDATE) spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val selectedDenominator = timeSignatureDenominatorIntegerArray[position]
                    midiProject?.setSequenceDenominator(sequenceIndex, selectedDenominator)
                    refreshSequenceInfo()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                    // Do nothing
                }
            }
        } else {
            spinner?.setSelection(3)
        }
    }

    /**
     * Offers bar counts from 1 up to the configured maximum, where position p means p + 1 bars.
     */
    private fun initNumberOfBarSpinner() {
        val data: MutableList<String> = ArrayList()
        val len = resources.getInteger(R.integer.sequence_max_number_of_bar)

        for (i in 0 until len) {
            // With a maximum of 4 this builds the labels "1", "2", "3" and "4".
            data.add("${i + 1}")
        }

        val dataAdapter: ArrayAdapter<String> = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, data)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        numberOfBarSpinner?.adapter = dataAdapter

        if (action != ACTION_CREATE) {
            Log.d("Volcano", "Volcano SequenceSettingsFragment::initNumberOfBarSpinner sequence.numberOfBars: ${sequence?.getNumberOfBars()}")

            if (sequence != null) {
                numberOfBarSpinner?.setSelection((sequence?.getNumberOfBars() ?: 2) - 1)
                Log.d("Volcano", "Volcano SequenceSettingsFragment::initNumberOfBarSpinner sequence.numberOfBars: ${sequence?.getNumberOfBars()}")
            }
        } else {
            // Position 1 makes two bars the default for a new sequence.
            numberOfBarSpinner?.setSelection(1)
        }

        // Unlike the other spinners, this listener is attached outside the mode branch, but only
        // for update mode, so the other modes never write bar changes.
        if (action == ACTION_UPDATE) {
            numberOfBarSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    midiProject?.setSequenceNumberOfBars(sequenceIndex, position + 1)
                    refreshSequenceInfo()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                    // Do nothing
                }
            }
        }
    }

    private fun initDivisionViews() {
        // The division values are loaded here rather than in onCreate. Both add paths index this
        // array, so they depend on onStart having called this method first.
        divisionIntegerArray = resources.getIntArray(R.array.divisions_array)
        val data = Arrays.toString(divisionIntegerArray).split("[\\[\\]]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val dataAdapter: ArrayAdapter<String> = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, data)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        divisionSpinner?.adapter = dataAdapter

        if (action != ACTION_CREATE) {
            if (sequence != null) {
                val index = getIndexOf(divisionIntegerArray, (sequence?.getDivision() ?: 16))
                divisionSpinner?.setSelection(index)
            }

            if (action == ACTION_UPDATE) divisionSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The position is mapped back to the actual division value before it is
                    // stored, as with the denominator.
                    val selectedDivision = divisionIntegerArray[position]
                    midiProject?.setSequenceDivision(sequenceIndex, selectedDivision)
                    refreshSequenceInfo()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                    // Do nothing
                }
            }
        } else {
            divisionSpinner?.setSelection(2)
        }
    }

    /**
     * Sets up the per-sequence tempo controls. All three controls write to the project whatever
     * the mode, addressing the sequence by sequenceIndex.
     */
    private fun initCustomBpm() {
        customBpmSwitch?.let { customBpmSwitch ->
            val customBpm = mainActivity?.getMidiProject()?.getSequence(sequenceIndex)?.customBpm() ?: false
            // The stored state is applied before this call attaches its listener, so on the first
            // setup this does not write the value back.
            customBpmSwitch.setChecked(customBpm)
        }

        // Only writes the flag. The buttons' visibility is refreshed when
        // onChangeSequenceCustomBpm is called with this index.
        customBpmSwitch?.setOnCheckedChangeListener { compoundButton, b ->
            mainActivity?.getMidiProject()?.setSequenceCustomBpm(sequenceIndex, b)
        }

        // Each onLoop call reads the sequence's current tempo from the project and stores one
        // less, for example 120 becomes 119. The label is only updated through
        // onChangeSequenceBpm.
        ViewTouchLoop(customBpmDecreaseButton, object: ViewTouchLoop.Listener {
            override fun onLoop() {
                mainActivity?.let { mainActivity ->
                    mainActivity.getMidiProject()?.let { midiProject ->
                        midiProject.setSequenceBpm(
                            sequenceIndex,
                            (mainActivity.getMidiProject()?.getSequence(sequenceIndex)?.getBpm() ?: 0f) - 1
                        )
                    }
                }
            }
        })

        // Works like the decrease loop but adds one on each call, for example 120 becomes 121.
        ViewTouchLoop(customBpmIncreaseButton, object: ViewTouchLoop.Listener {
            override fun onLoop() {
                mainActivity?.let { mainActivity ->
                    mainActivity.getMidiProject()?.let { midiProject ->
                        midiProject.setSequenceBpm(
                            sequenceIndex,
                            (mainActivity.getMidiProject()?.getSequence(sequenceIndex)?.getBpm() ?: 0f) + 1
                        )
                    }
                }
            }
        })

        refreshCustomBpmButtonsVisibility()
        refreshCustomBpmButtonValue()
    }

    /**
     * The tempo is shown truncated to a whole number, so 119.7 is displayed as "119"; a missing
     * sequence shows "0".
     */
    private fun refreshCustomBpmButtonValue() {
        customBpmTextView?.let { customBpmTextView ->
            val bpm = midiProject?.getSequence(sequenceIndex)?.getBpm() ?: 0f
            customBpmTextView.setText(bpm.toInt().toString())
        }
    }

    /**
     * The increase and decrease buttons appear only while the sequence has a custom tempo;
     * otherwise the layout is removed from the flow with GONE.
     */
    private fun refreshCustomBpmButtonsVisibility() {
        customBpmButtonsLayout?.let { customBpmButtonsLayout ->
            val customBpm = midiProject?.getSequence(sequenceIndex)?.customBpm() ?: false
            customBpmButtonsLayout.setVisibility(if (customBpm) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Restores the outro flag for existing sequences. Only update mode attaches a listener that
     * writes it back, and each change looks the sequence up again by index.
     */
    private fun initIsOutroSwitch() {
        if (action != ACTION_CREATE) {
            val sequence = midiProject?.getSequence(sequenceIndex)
            isOutroSwitch?.setChecked(sequence?.isOutro() ?: false)
        }

        if (action == ACTION_UPDATE) {
            isOutroSwitch?.setOnCheckedChangeListener { compoundButton, b ->
                val sequence = midiProject?.getSequence(sequenceIndex)
                sequence?.setIsOutro(b)
            }
        }
    }

    /**
     * Public hook for outside code. Calls for other indices are ignored, so one broadcast can
     * reach every open settings screen.
     */
    fun onChangeSequenceCustomBpm(sequenceIndex: Int) {
        if (sequenceIndex == this@SequenceSettingsFragment.sequenceIndex) {
            refreshCustomBpmButtonsVisibility()
        }
    }

    /**
     * Same index filter as onChangeSequenceCustomBpm, but refreshes only the displayed tempo
     * value.
     */
    fun onChangeSequenceBpm(sequenceIndex: Int) {
        if (sequenceIndex == this@SequenceSettingsFragment.sequenceIndex) {
            refreshCustomBpmButtonValue()
        }
    }

    /**
     * Returns the first position holding value, or -1 when the array does not contain it.
     */
    private fun getIndexOf(arr: IntArray, value: Int): Int {
        for ((index, item) in arr.withIndex()) {
            if (item == value) return index
        }
        return -1
    }

    /**
     * Reads the four spinner positions, converts them as described at the add button handler and
     * appends a new sequence with the typed name.
     */
    private fun addSequence() {
        val numerator: Int = (timeSignatureNumeratorSpinner?.selectedItemPosition ?: 0) + 1
        val denominator: Int = timeSignatureDenominatorIntegerArray[timeSignatureDenominatorSpinner?.selectedItemPosition ?: 0]
        val bars: Int = (numberOfBarSpinner?.selectedItemPosition ?: 0) + 1
        val division: Int = divisionIntegerArray[divisionSpinner?.selectedItemPosition ?: 0]
        var name: EditText? = rootView?.findViewById<EditText>(R.id.sequenceNameEditText)

        midiProject?.addSequence(
            name?.text.toString(),
            midiProject?.getResolution() ?: 96,
            midiProject?.getBpm() ?: 120.0f,
            numerator,
            denominator,
            bars,
            division,
            1,
        )

        // Leaves the form and returns to the previous screen once the project has been changed.
        mainActivity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Copies the sequence at sequenceIndex under the name typed in the field, passing the current
     * sequence count (0 without a project) as the second argument, and then closes the form.
     */
    private fun duplicateSequence() {
        midiProject?.duplicateSequence(
            sequenceIndex,
            midiProject?.getSequenceCount() ?: 0,
            sequenceNameEditText?.text.toString(),
            null,
            2,
        )

        mainActivity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Called by each update-mode spinner listener right after it writes a change.
     */
    fun refreshSequenceInfo() {

    }
}
