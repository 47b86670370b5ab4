/*
 * Shows a dialog for adding, duplicating or editing one entry of the project's sequencer: the
 * sequence it plays, how many times it loops, and which loop passes are marked in the fill-break
 * and fill-end grids. newInstance stores the action and item position as arguments; onCreate reads
 * them, looks up the live item and deep-clones it, and onStart wires every input. In update mode
 * each change goes straight to the project through MainActivity's midiProject. In create and
 * duplicate mode the changes stay on the clone until the add or duplicate button inserts it. Every
 * loop-count change rebuilds both fill grids so they show one toggle button per loop.
 */
package net.raltenix.soundfont_drum_machine

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

import net.raltenix.midi_project.MidiProjectSequencerItem

class SequencerItemSettingsDialogFragment : DialogFragment() {
    /**
     * Index of the sequencer item being edited or copied; stays -1 when no arguments were given.
     */
    private var itemPosition = -1
    /**
     * One of the ACTION_ constants; the default 0 equals ACTION_CREATE.
     */
    private var action = 0

    /**
     * Insert index for addItem; set to one past itemPosition, so the new item lands directly after
     * the source item.
     */
    private var newItemPosition = 0

    /**
     * The next two flags are set by a long press on a loop button and cleared on release.
     * RptUpdater keeps repeating while one of them is true.
     */
    private var mAutoIncrement = false
    private var mAutoDecrement = false

    /**
     * item is the live sequencer entry. newSequencerItem is the working copy that create and
     * duplicate edit and later insert.
     */
    private var item: MidiProjectSequencerItem? = null
    private var newSequencerItem: MidiProjectSequencerItem? = null

    private var fillEndNumbers: MutableList<Int>? = null
    private var fillBreakNumbers: MutableList<Int>? = null

    private var fillBreakSequencesLayout: ViewGroup? = null
    private var fillEndSequencesLayout: ViewGroup? = null

    private var mRootView: View? = null
    private var mActivity: MainActivity? = null

    // Repeats loop changes while a loop button is held
    private val repeatUpdateHandler = Handler()

    /**
     * Must run before onStart, because initInputs relies on action, item and newSequencerItem
     * being resolved here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        if (arguments != null) {
            action = requireArguments().getInt(ARG_ACTION)
            itemPosition = requireArguments().getInt(ARGS_ITEM_POSITION)

            item = mActivity?.midiProject?.sequencer?.getItem(itemPosition)
            // A deep clone lets create and duplicate change loop and fill settings without
            // touching the stored entry.
            newSequencerItem = item?.deepClone()
            // Example: itemPosition 3 gives newItemPosition 4. A negative position leaves it at 0,
            // so a plain create inserts at the front.
            if (itemPosition >= 0) newItemPosition = itemPosition + 1
        }
        // Falls back to a fresh item when there was no source item, so the create path always has
        // an object to fill in.
        if (newSequencerItem == null) newSequencerItem = MidiProjectSequencerItem(-1, 1, null, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_sequencer_item_settings, null)
        builder.setView(mRootView)
        fillBreakSequencesLayout = mRootView?.findViewById(R.id.fillBreakSequencesLayout)
        fillEndSequencesLayout = mRootView?.findViewById(R.id.fillEndSequencesLayout)

        // Create the AlertDialog object and return it
        val dialog = builder.create()

        // Any action value other than duplicate or update gets the add-item title.
        val title = when (action) {
            ACTION_DUPLICATE -> {
                getString(R.string.duplicate_item)
            }
            ACTION_UPDATE -> {
                getString(R.string.item_settings)
            }
            else -> {
                getString(R.string.add_item)
            }
        }
        dialog.setTitle(title)

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start of the dialog, so listeners are rebound and both grids are rebuilt
        // from the current item each time.
        initInputs()
    }

    private fun initInputs() {
        // Buttons layout
        val buttonsLayout = mRootView?.findViewById<View>(R.id.newItemButtonsLayout)
        if (buttonsLayout != null) {
            // The add/duplicate row only makes sense before insertion. In update mode every change
            // is already applied, so the row is hidden.
            buttonsLayout.visibility =
                if (action == ACTION_CREATE || action == ACTION_DUPLICATE) View.VISIBLE else View.GONE
        }

        // Add button
        val addButton = mRootView?.findViewById<View>(R.id.addButton)
        if (addButton != null) {
            addButton.setOnClickListener { addItem() }
        }
        if (addButton != null) {
            addButton.visibility =
                if (action == ACTION_CREATE) View.VISIBLE else View.GONE
        }

        // Duplicate button
        val duplicationButton = mRootView?.findViewById<View>(R.id.duplicateButton)
        if (duplicationButton != null) {
            duplicationButton.setOnClickListener { addItem() }
        }
        if (duplicationButton != null) {
            duplicationButton.visibility =
                if (action == ACTION_DUPLICATE) View.VISIBLE else View.GONE
        }

        // The spinner is set up first and the fill grids last, because the grids read
        // numberOfLoop, which the loop inputs show.
        initSequenceSpinner()

        initLoopInputs()

        initFillBreakSequencesLayout()
        initFillEndSequencesLayout()
    }

    /**
     * Spinner positions match the order of getSequences(), so a selected position maps straight to
     * a sequence id.
     */
    private fun initSequenceSpinner() {
        val sequenceSpinner = mRootView?.findViewById<Spinner>(R.id.sequenceSpinner)

        val sequenceLabels: MutableList<String> = ArrayList()
        val fSequences = mActivity?.midiProject?.getSequences() ?: ArrayList()
        for (sequence in fSequences) {
            var label = sequence.label
            // A null label is shown as an empty row so positions stay in line with fSequences.
            if (label == null) label = ""
            sequenceLabels.add(label)
        }

        val sequenceAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, sequenceLabels)
        sequenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sequenceSpinner?.adapter = sequenceAdapter

        // Sequence spinner listener
        sequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Guards against positions outside the list captured when the adapter was built.
                if (position >= 0 && position < fSequences.size) {
                    // Replace fSequenceId in sequencer item
                    val sequenceId = fSequences[position].id
                    // In update mode the sequence id is written to the project at once; the other
                    // modes only change the working copy that addItem later passes on.
                    if (action == ACTION_UPDATE) {
                        // Don't use a clone sequencer item
                        mActivity?.midiProject?.setSequencerItemSequenceId(itemPosition, sequenceId)
                    } else {
                        // Next item to add in the sequencer
                        newSequencerItem?.sequenceId = sequenceId
                    }
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
                // Do nothing here
            }
        }

        refreshSequenceSpinner()
    }

    /**
     * Selects the spinner row of the source item's sequence. With no item it looks up id 0, and
     * nothing is selected if that id has no index.
     */
    private fun refreshSequenceSpinner() {
        // Select loaded sequence index
        val sequenceId = if (item != null) item!!.sequenceId else 0
        val sequenceIndex = mActivity?.midiProject?.getSequenceIndexById(sequenceId) ?: -1
        if (sequenceIndex >= 0) {
            val sequenceSpinner = mRootView?.findViewById<Spinner>(R.id.sequenceSpinner)
            sequenceSpinner?.setSelection(sequenceIndex)
        }
    }

    private fun initLoopInputs() {
        // Loop number button listener
        val loopMinus = mRootView?.findViewById<ImageButton>(R.id.itemLoopMinusButton)
        loopMinus?.setOnClickListener { decrementLoop() }
        // Starts auto-repeat. Returning false does not consume the long click.
        loopMinus?.setOnLongClickListener {
            mAutoDecrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        }
        // Ends auto-repeat when the finger lifts or the gesture is cancelled. Returning false
        // leaves normal button handling in place.
        loopMinus?.setOnTouchListener { view, event ->
            if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)
                && mAutoDecrement
            ) {
                mAutoDecrement = false
            }
            false
        }

        // Loop plus button listener
        val loopPlus = mRootView?.findViewById<ImageButton>(R.id.itemLoopPlusButton)
        loopPlus?.setOnClickListener { incrementLoop() }
        loopPlus?.setOnLongClickListener {
            mAutoIncrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        }
        loopPlus?.setOnTouchListener { view, event ->
            if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)
                && mAutoIncrement
            ) {
                mAutoIncrement = false
            }
            false
        }
        refreshLoopTextView()
    }

    /**
     * Create and duplicate show the working copy's count; update shows the live item's count.
     */
    private fun refreshLoopTextView() {
        // Loop number textview listener
        val loopText = mRootView?.findViewById<TextView>(R.id.itemLoopTextView)
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            loopText?.text = (newSequencerItem?.numberOfLoop).toString()
        } else {
            loopText?.text = (item?.numberOfLoop).toString()
        }
    }

    /**
     * The count is capped at 32. For example, 31 becomes 32, and the next call does nothing.
     */
    fun incrementLoop() {
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            // newSequencerItem
            if ((newSequencerItem?.numberOfLoop ?: 1) < 32) {
                setNumberOfLoop((newSequencerItem?.numberOfLoop ?: 1) + 1)
            }
        } else {
            // Sequencer item
            if ((item?.numberOfLoop ?: 0) < 32) {
                setNumberOfLoop((item?.numberOfLoop ?: 0) + 1)
            }
        }
    }

    /**
     * The count never drops below 1 through this path. For example, 2 becomes 1, and further calls
     * are ignored.
     */
    fun decrementLoop() {
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            // newSequencerItem
            if ((newSequencerItem?.numberOfLoop ?: 1) > 1) {
                setNumberOfLoop((newSequencerItem?.numberOfLoop ?: 1) - 1)
            }
        } else {
            // Sequencer item
            if ((item?.numberOfLoop ?: 0) > 1) {
                setNumberOfLoop((item?.numberOfLoop ?: 0) - 1)
            }
        }
    }

    // Set Loop Number of the newSequencerItem or the selected sequencer item
    private fun setNumberOfLoop(loop: Int) {
        if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
            // newSequencerItem
            newSequencerItem?.numberOfLoop = loop
        } else {
            // Sequencer item
            if (action == ACTION_UPDATE) {
                // Don't set loop on cloned sequencer item
                mActivity?.midiProject?.setSequencerItemNumberOfLoop(itemPosition, loop)
            }
        }
        initFillBreakSequencesLayout()
        initFillEndSequencesLayout()
        refreshLoopTextView()
    }


    /**
     * Rebuilds the fill-break toggle grid from scratch: one button per loop of the current item.
     */
    fun initFillBreakSequencesLayout() {
        val showFillControls = mActivity?.midiProject?.showFillControls() == true
        // When the project hides fill controls, both the section and its button container are
        // hidden and nothing is built.
        if (!showFillControls) {
            val layout = mRootView?.findViewById<View>(R.id.fillBreakLayout)
            layout?.visibility = View.GONE
            if (fillBreakSequencesLayout != null) {
                fillBreakSequencesLayout!!.visibility = View.GONE
            }
            return
        }

        // Create and duplicate edit the new item; update reads the live sequencer item at
        // itemPosition.
        val item =
            if (action != ACTION_UPDATE)
                newSequencerItem // duplicated item
            else
                // Sequencer item
                mActivity?.midiProject?.sequencer?.getItem(itemPosition)

        if (fillBreakSequencesLayout == null) {
            return
        }
        // All old buttons are removed first, so after this the child-count check is true for every
        // loop index.
        fillBreakSequencesLayout!!.removeAllViews()

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) {
            return
        }

        // Loop indices are 0-based while labels are 1-based. With 3 loops, indices 0, 1 and 2 get
        // buttons labelled "1", "2" and "3".
        val numberOfLoop = item?.numberOfLoop ?: 0
        for (loopIndex in 0 until numberOfLoop) {
            // Create a new Loop square if needed
            if (fillBreakSequencesLayout!!.childCount <= loopIndex) {
                val button = inflater.inflate(
                    R.layout.dialog_fragment_sequencer_item_settings_fill_break_sequence,
                    fillBreakSequencesLayout, false
                ) as AppCompatButton
                button.text = (loopIndex + 1).toString()
                // With an item, the selection state lives in the item itself; otherwise it lives
                // in the local fillBreakNumbers list.
                if (item != null) {
                    button.isSelected = item.containsFillBreakNumber(loopIndex)
                }
                else {
                    button.isSelected = fillBreakNumbers?.contains(loopIndex) ?: false
                }
                // The click handler toggles membership of this loop index and then re-reads the
                // child at that index to show the result.
                val fLoopIndex = loopIndex
                button.setOnClickListener {
                    val currentButton = fillBreakSequencesLayout?.getChildAt(fLoopIndex) as? AppCompatButton
                    if (item != null) {
                        item.toggleFillBreakNumber(fLoopIndex)
                        val isChecked = item.containsFillBreakNumber(fLoopIndex)
                        currentButton?.isSelected = isChecked
                    }
                    else {
                        if (fillBreakNumbers?.contains(fLoopIndex) == true) {
                            fillBreakNumbers?.remove(fLoopIndex)
                        } else {
                            fillBreakNumbers?.add(fLoopIndex)
                        }
                        currentButton?.isSelected = fillBreakNumbers?.contains(fLoopIndex) == true
                    }

                }
                fillBreakSequencesLayout!!.addView(button)
            }
        }
    }

    /**
     * Does the same as the fill-break grid for fill-end numbers. When fill controls are hidden,
     * only the outer fill-end section is hidden here.
     */
    fun initFillEndSequencesLayout() {
        val showFillControls = mActivity?.midiProject?.showFillControls() == true
        if (!showFillControls) {
            val layout = mRootView?.findViewById<View>(R.id.fillEndLayout)
            layout?.visibility = View.GONE
            return
        }

        // Same item choice as the fill break grid: the new item when creating or duplicating,
        // otherwise the live item at itemPosition.
        val item =
            if (action != ACTION_UPDATE)
                newSequencerItem // duplicated item
            else // Sequencer item
                mActivity?.midiProject?.sequencer?.getItem(itemPosition)

        if (fillEndSequencesLayout == null) {
            return
        }
        fillEndSequencesLayout?.removeAllViews()

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (inflater == null) {
            return
        }

        // With a null item the count is 0, so the grid stays empty.
        val numberOfLoop = item?.numberOfLoop ?: 0
        for (loopIndex in 0 until numberOfLoop) {
            // Create a new Loop square if needed
            if ((fillEndSequencesLayout?.childCount ?: 0) <= loopIndex) {
                val button = inflater.inflate(
                    R.layout.dialog_fragment_sequencer_item_settings_fill_break_sequence,
                    fillEndSequencesLayout, false
                ) as AppCompatButton
                button.text = (loopIndex + 1).toString()
                if (item != null) {
                    button.isSelected = item.containsFillEndNumber(loopIndex)
                }
                else {
                    button.isSelected = fillEndNumbers?.contains(loopIndex) ?: false
                }
                // The toggle works like the break grid's, but uses the item's fill-end numbers or
                // the local fillEndNumbers list.
                val fLoopIndex = loopIndex
                button.setOnClickListener {
                    val fSequenceIndex = fLoopIndex
                    Log.d(
                        "Volcano",
                        "Volcano SequencerSequenceDialogFragment::loadFillEndSequencesLayout onCheckedChanged fSequenceIndex: $fSequenceIndex"
                    )

                    val currentButton = fillEndSequencesLayout?.getChildAt(fLoopIndex) as? AppCompatButton
                    if (item != null) {
                        item.toggleFillEndNumber(fLoopIndex)
                        val isChecked = item.containsFillEndNumber(fLoopIndex)
                        currentButton?.isSelected = isChecked
                    }
                    else {
                        if (fillEndNumbers?.contains(fLoopIndex) == true) {
                            fillEndNumbers?.remove(fLoopIndex)
                        } else {
                            fillEndNumbers?.add(fLoopIndex)
                        }
                        currentButton?.isSelected = fillEndNumbers?.contains(fLoopIndex) == true
                    }
                }
                fillEndSequencesLayout?.addView(button)
            }
        }
    }


    /**
     * Inserts the working copy at newItemPosition, with sequence 0 and one loop as fallbacks. It
     * then refreshes the sequencer list fragment found by tag, if there is one, and closes the
     * dialog.
     */
    private fun addItem() {
        mActivity?.midiProject?.sequencer
            ?.addItemAt(newItemPosition,
                newSequencerItem?.sequenceId ?: 0,
                newSequencerItem?.numberOfLoop ?: 1,
                newSequencerItem?.fillBreakNumbers,
                newSequencerItem?.fillEndNumbers
            )

        val sequencerFragment =
            activity?.supportFragmentManager?.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
        sequencerFragment?.refreshItemList()

        dismiss()
    }

    /**
     * Each run performs one step and then posts a new instance after LOOP_BUTTON_DELAY (50 ms,
     * about 20 steps a second) while its flag is still set. Clearing the flag ends the chain on
     * the next run.
     */
    private inner class RptUpdater : Runnable {
        override fun run() {
            if (mAutoIncrement) {
                incrementLoop()
                repeatUpdateHandler.postDelayed(RptUpdater(), LOOP_BUTTON_DELAY)
            } else if (mAutoDecrement) {
                decrementLoop()
                repeatUpdateHandler.postDelayed(RptUpdater(), LOOP_BUTTON_DELAY)
            }
        }
    }

    companion object {
        var TAG = "sequencer_item_settings_fragment"
        var LOOP_BUTTON_DELAY = 50L
        const val ACTION_CREATE = 0;
        const val ACTION_UPDATE = 1;
        const val ACTION_DUPLICATE = 2;
        const val ARG_ACTION = "action"
        var ARGS_ITEM_POSITION = "itemPosition"

        /**
         * Packs action and item position into the arguments that onCreate reads. Pass a negative
         * position for a plain create.
         */
        fun newInstance(action: Int, itemPosition: Int): SequencerItemSettingsDialogFragment {
            val instance = SequencerItemSettingsDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            args.putInt(ARGS_ITEM_POSITION, itemPosition)
            instance.arguments = args
            return instance
        }
    }
}
