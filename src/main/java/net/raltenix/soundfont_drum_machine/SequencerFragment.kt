/*
 * Shows the project's sequencer items (song mode) from the host activity's midiProject as
 * RecyclerView rows, and sends row actions, menu items and the two buttons to other screens
 * through FragmentsUtils. refreshItemList rebuilds adapterItems and a new adapter from the
 * project. refreshItemsAdapter, setPlayingSequencerItemIndex and refreshPlayingLoopInfo change
 * those same items in place and notify the adapter, so adapterItems is the shared state and its
 * indices match sequencer item positions. Views are found in onCreateView, and each onResume then
 * sets the layout manager, rebuilds the list and wires the buttons. The options menu is built
 * separately, and refreshMenu writes the project BPM into its action button once the menu exists.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.soundfont_drum_machine.adapters.SequencerItemAdapter
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils
import net.raltenix.soundfont_drum_machine.utils.NightModeUtils
import net.raltenix.soundfont_drum_machine.utils.ShowCaseUtils

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence

class SequencerFragment : Fragment() {

    /**
     * Set once in onCreate by casting the host activity: null if the fragment has no activity yet,
     * and a ClassCastException if the host is not a MainActivity.
     */
    private var mActivity: MainActivity? = null

    private var rootView: View? = null

    /**
     * Stays null until onCreateOptionsMenu runs, which is why refreshMenu checks it before
     * touching menu items.
     */
    private var menu: Menu? = null

    private var itemAdapter: SequencerItemAdapter? = null

    private var itemsRecyclerView: RecyclerView? = null

    private var sequenceDivisionProgressBar: ProgressBar? = null

    private var sequencerAddSequenceImageButton: ImageButton? = null

    private var sequencerDrumPadsImageButton: ImageButton? = null

    /**
     * Row models whose index equals the sequencer item position. refreshItemList replaces the
     * whole list, and the other refresh methods mutate its elements so the current adapter sees
     * the changes.
     */
    private var adapterItems: ArrayList<SequencerItemAdapter.SequencerItemAdapterItem> = arrayListOf()

    /**
     * Tracked per fragment instance, so the showcase is tried at most once even though onResume
     * calls initItemList on every resume.
     */
    var isShowCaseShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment gets no onCreateOptionsMenu and onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_sequencer, container, false)

        itemsRecyclerView = rootView?.findViewById(R.id.itemsRecyclerView)

        sequencerAddSequenceImageButton = rootView?.findViewById(R.id.sequencerAddSequenceImageButton)

        sequencerDrumPadsImageButton = rootView?.findViewById(R.id.sequencerDrumPadsImageButton)

        sequenceDivisionProgressBar = rootView?.findViewById(R.id.sequenceDivisionProgressBar)

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the view model is switched back to sequencer playback each time
        // this screen becomes visible.
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCER, -1)
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.setTitleWithProjectNameAsSubTitle(mActivity, getString(R.string.song_mode))

        itemsRecyclerView?.addItemDecoration(DividerItemDecoration(itemsRecyclerView?.context, DividerItemDecoration.VERTICAL))

        // Init Sequence List
        initItemList()

        // Init the buttons
        initInputs()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequencer, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu

        // The BPM entry uses a custom action view whose button has its own click listener, so taps
        // on it do not reach onOptionsItemSelected.
        val bpmItem = menu.findItem(R.id.fragmentSequencerActionBpm)
        val actionBpmButton = bpmItem?.actionView?.findViewById<Button>(R.id.action_item_button)
        actionBpmButton?.setOnClickListener {
            FragmentsUtils.showProjectBpmFragment(mActivity)
        }
        if (actionBpmButton != null) {
            TooltipCompat.setTooltipText(actionBpmButton, bpmItem?.title)
        }

        // Fills in the BPM text as soon as the menu exists, because earlier refreshMenu calls
        // skipped it while menu was null.
        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.fragmentSequencerActionOrder -> {
                FragmentsUtils.showSequencerItemsOrderFragment(mActivity)
                return true
            }

            R.id.fragmentSequencerActionMixer -> {
                FragmentsUtils.showMixerFragment(mActivity)
                return true
            }

            R.id.fragmentSequencerActionMixerPercussions -> {
                FragmentsUtils.showMixerPercussionFragment(mActivity)
                return true
            }

            R.id.fragmentSequencerActionDrumChannelProgram -> {
                // Channel 9 is the percussion channel
                FragmentsUtils.showChannelProgramFragment(mActivity, 9)
                return true
            }

            R.id.fragmentSequencerActionSequences -> {
                FragmentsUtils.showSequencesFragment(mActivity)
                return true
            }

            R.id.fragmentSequencerActionMidiConnections -> {
                FragmentsUtils.showMidiConnectionsFragment(mActivity)
                return true
            }

            R.id.fragmentSequencerActionExport -> {
                FragmentsUtils.showExportDialogFragment(mActivity)
                return true
            }

            // Unlike the other entries, this case returns super's result and not true.
            R.id.fragmentSequencerActionSwitchNightMode -> {
                NightModeUtils.switchNightTheme(mActivity)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun refreshMenu() {
        if (menu != null) {
            val bpmItem = menu?.findItem(R.id.fragmentSequencerActionBpm)
            val actionBpmButton = bpmItem?.actionView?.findViewById<Button>(R.id.action_item_button)
            // toInt truncates toward zero, so a BPM of 120.7 is shown as 120.
            actionBpmButton?.text = getString(
                R.string.bpm_with_value_cr,
                mActivity?.midiProject?.bpm?.toInt()
            )
        }
    }

    private fun initItemList() {
        val layoutManager = LinearLayoutManager(mActivity)

        itemsRecyclerView?.layoutManager = layoutManager

        // post defers the showcase until after the next layout pass, so the first row's view can
        // exist when initShowCase looks it up with findViewByPosition(0).
        itemsRecyclerView?.post {
            // Show the showcase only once.
            if (!isShowCaseShown) {
                initShowCase()
                isShowCaseShown = true
            }
        }

        refreshItemList()
    }

    fun refreshItemList() {
        val midiProjectSequencerItems = mActivity?.midiProject?.sequencer?.items

        // A new list is created, not cleared, so the previous adapter keeps its old list, and a
        // new adapter is built below for this one.
        adapterItems = arrayListOf()

        midiProjectSequencerItems?.forEachIndexed { index, item ->
            val midiProjectSequence = mActivity?.midiProject?.getSequenceById(item.sequenceId)

            // The label is numbered from 1, so the item at index 0 is labelled as item 1.
            // sequenceId falls back to 0 when the sequence is not found, and the initial playing
            // flag set here is overwritten by refreshItemsAdapter from the view model.
            adapterItems.add(
                SequencerItemAdapter.SequencerItemAdapterItem(
                    sequenceId = midiProjectSequence?.id ?: 0,
                    numberOfLoop = item.numberOfLoop,
                    numberOfLoopText = "x" + item.numberOfLoop,
                    label = getString(R.string.separator_decimal_dot_space_string, index + 1, midiProjectSequence?.label),
                    timeSignatureText = getString(R.string.separator_decimal_slash_decimal, midiProjectSequence?.numerator, midiProjectSequence?.denominator),
                    numberOfBarText = getString(R.string.bars_with_number_shortest, midiProjectSequence?.numberOfBars ?: 0),
                    playing = index == 0,
                    playingSequenceLoopText = "",
                )
            )
        }

        itemAdapter = SequencerItemAdapter(mActivity, adapterItems, object : SequencerItemAdapter.MyOnItemClickListener {
            override fun onItemClick(item: SequencerItemAdapter.MyViewHolder, position: Int, action: Int) {
                // Negative positions are rejected here, before any case indexes adapterItems.
                if (position < 0) {
                    return
                }

                when (action) {
                    // Edit the sequence of the item
                    SequencerItemAdapter.ACTION_DEFAULT -> {
                        // Reads the adapterItems field when the click happens, so it uses
                        // whichever list the latest refreshItemList built.
                        val sequenceId = adapterItems[position].sequenceId

                        // Set the index of the sequence to edit and show last pattern
                        mActivity?.midiProject?.editSequenceIndex = mActivity?.midiProject?.getSequenceIndexById(sequenceId) ?: -1
                        FragmentsUtils.showLastPatternModeFragment(mActivity)
                    }

                    // Play from the item
                    SequencerItemAdapter.ACTION_PLAY -> {
                        // Writes the index on the view model both as a property and through
                        // setStartSequencerItemIndex, in that order.
                        mActivity?.viewModel?.playingSequencerItemIndex = position
                        mActivity?.viewModel?.setStartSequencerItemIndex(position)
                    }

                    SequencerItemAdapter.ACTION_DUPLICATE -> {
                        // Duplicate and item settings open the same item settings dialog, to
                        // duplicate or to update the clicked position.
                        FragmentsUtils.showSequencerItemSettingsDialogFragment(
                            mActivity,
                            SequencerItemSettingsDialogFragment.ACTION_DUPLICATE,
                            position
                        )
                    }

                    // Delete the item
                    SequencerItemAdapter.ACTION_DELETE -> {
                        // The list is rebuilt after removal so the numbering closes up, for
                        // example deleting the 2nd of 4 items makes the former 3rd item show as 2.
                        mActivity?.midiProject?.removeSequencerItem(position)
                        refreshItemList()
                    }

                    SequencerItemAdapter.ACTION_ITEM_SETTINGS -> {
                        FragmentsUtils.showSequencerItemSettingsDialogFragment(
                            mActivity,
                            SequencerItemSettingsDialogFragment.ACTION_UPDATE,
                            position
                        )
                    }

                    SequencerItemAdapter.ACTION_SEQUENCE_DUPLICATE -> {
                        // Sequence duplicate and sequence settings open the sequence settings, to
                        // duplicate or to update the row's sequence. When that sequence is not in
                        // the project, its index is -1.
                        FragmentsUtils.showSequenceSettingsFragment(
                            mActivity,
                            SequenceSettingsFragment.ACTION_DUPLICATE,
                            mActivity?.midiProject?.getSequenceIndexById(adapterItems[position].sequenceId) ?: -1
                        )
                    }

                    SequencerItemAdapter.ACTION_SEQUENCE_SETTINGS -> {
                        FragmentsUtils.showSequenceSettingsFragment(
                            mActivity, SequenceSettingsFragment.ACTION_UPDATE,
                            mActivity?.midiProject?.getSequenceIndexById(adapterItems[position].sequenceId) ?: -1
                        )
                    }
                }
            }
        })

        refreshItemsAdapter()

        itemsRecyclerView?.adapter = itemAdapter
    }

    /**
     * Syncs each existing row with the project item at the same index and with the view model's
     * playback state, then rebinds all rows. It loops over adapterItems.size, so it expects the
     * project to hold at least as many items as the list.
     */
    fun refreshItemsAdapter() {
        val playingSequencerItemIndex = mActivity?.viewModel?.playingSequencerItemIndex ?: -1

        for (adapterItemsIndex in 0 until adapterItems.size) {
            val midiProjectSequencerItem = mActivity?.midiProject?.sequencer?.getItem(adapterItemsIndex)
            val midiProjectSequence = mActivity?.midiProject?.getSequenceById(midiProjectSequencerItem?.sequenceId ?: 0)

            adapterItems[adapterItemsIndex].sequenceId = midiProjectSequencerItem?.sequenceId ?: 0
            adapterItems[adapterItemsIndex].label = getString(R.string.separator_decimal_dot_space_string, adapterItemsIndex + 1, midiProjectSequence?.label)
            // Falls back to 1 loop when no project item exists at this index.
            adapterItems[adapterItemsIndex].numberOfLoop = midiProjectSequencerItem?.numberOfLoop ?: 1
            adapterItems[adapterItemsIndex].numberOfLoopText = "x" + midiProjectSequencerItem?.numberOfLoop
            // Only the row matching the view model's playing index is flagged. A missing index
            // (-1) clears every row.
            adapterItems[adapterItemsIndex].playing = adapterItemsIndex == playingSequencerItemIndex
            // The loop counter is zero-based, so with a counter of 0 and 4 loops the values passed
            // to the string are 1 and 4. Every row gets the same counter value, not only the
            // playing row.
            adapterItems[adapterItemsIndex].playingSequenceLoopText = getString(
                R.string.separator_decimal_slash_decimal,
                (mActivity?.viewModel?.playingSequenceLoopCpt ?: 0) + 1,
                adapterItems[adapterItemsIndex].numberOfLoop
            )
        }

        // notifyDataSetChanged rebinds all rows, because any number of fields may have changed.
        itemAdapter?.notifyDataSetChanged()
    }

    private fun initInputs() {

        if (sequencerAddSequenceImageButton != null) {
            TooltipCompat.setTooltipText(sequencerAddSequenceImageButton!!, sequencerAddSequenceImageButton?.contentDescription)
        }

        sequencerAddSequenceImageButton?.setOnClickListener {
            // Index -1 opens the sequence settings to create a new sequence, not to edit an existing
            // one.
            FragmentsUtils.showSequenceSettingsFragment(
                mActivity,
                SequenceSettingsFragment.ACTION_CREATE,
                -1
            )
        }

        if (sequencerDrumPadsImageButton != null) {
            TooltipCompat.setTooltipText(sequencerDrumPadsImageButton!!, sequencerDrumPadsImageButton?.contentDescription)
        }

        sequencerDrumPadsImageButton?.setOnClickListener {
            FragmentsUtils.showDrumPadsFragment(
                mActivity
            )
        }
    }

    /**
     * Marks only the row whose index equals the argument as playing, and refreshes every row's
     * loop text from the view model counter. An index outside the list, such as -1, leaves no row
     * flagged.
     */
    fun setPlayingSequencerItemIndex(playingSequencerItemIndex: Int) {
        for (index in adapterItems.indices) {
            adapterItems[index].playing = index == playingSequencerItemIndex
            adapterItems[index].playingSequenceLoopText = getString(
                R.string.separator_decimal_slash_decimal,
                (mActivity?.viewModel?.playingSequenceLoopCpt ?: 0) + 1,
                adapterItems[index].numberOfLoop
            )
        }

        itemAdapter?.notifyDataSetChanged()
    }

    /**
     * Refreshes only the loop text of every row from the view model counter and leaves the playing
     * flags as they are. The loop reads adapterItems, not the argument.
     */
    fun refreshPlayingLoopInfo(playingSequencerItemIndex: Int) {
        for (index in adapterItems.indices) {
            adapterItems[index].playingSequenceLoopText = getString(
                R.string.separator_decimal_slash_decimal,
                (mActivity?.viewModel?.playingSequenceLoopCpt ?: 0) + 1,
                adapterItems[index].numberOfLoop
            )
        }

        itemAdapter?.notifyDataSetChanged()
    }

    /**
     * Converts the division position into a 0–100 percentage with integer division. For example,
     * 16 divisions at index 3 gives 4*100/16 = 25, and the last index (15) gives 100. With zero
     * divisions the bar is set to 1 to avoid dividing by zero.
     */
    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
        sequenceDivisionProgressBar?.progress = if (sequenceNumberOfDivisions > 0) (sequenceDivisionIndex + 1) * 100 / sequenceNumberOfDivisions
        else 1
    }

    // Initialise the showcase for the sequence items.
    private fun initShowCase() {
        // If there are sequence items (it may not be the case).
        if ((itemsRecyclerView?.layoutManager?.itemCount ?: 0) > 0) {
            // Get the text view for the name of the sequence.
            val sequenceLabelTextView: TextView? =
                itemsRecyclerView?.layoutManager?.findViewByPosition(0)?.findViewById(R.id.sequencerItemLabelTextView)

            // Init the showcase sequence.
            val showcaseSequence: MaterialShowcaseSequence =
                ShowCaseUtils.getSequence(
                    mActivity,
                    "showcase_sequencer_fragment_first_sequence_text"
                )

            // Add the name of the sequence to the sequence of show cases.
            ShowCaseUtils.initShowCaseItem(
                mActivity,
                showcaseSequence,
                sequenceLabelTextView,
                R.string.sequence_item_showcase_description
            )

            // Show the sequence of show cases.
            showcaseSequence.start()
        }
    }

    companion object {
        var TAG: String = "sequencer_fragment"

        /**
         * Attaches an empty Bundle, so arguments is non-null on the new fragment.
         */
        fun newInstance(): SequencerFragment {
            val fragment = SequencerFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
