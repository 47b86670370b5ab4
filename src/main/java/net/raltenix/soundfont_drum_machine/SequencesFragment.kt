/*
 * Shows the project's sequences as a list and sends each row action to the matching screen or
 * project change. When the fragment starts, it marks the view model as playing sequences, attaches
 * a vertical layout manager, builds the rows from the activity's project and wires the add button.
 * refreshItemList rebuilds both the row list and a new adapter, so a change to the project's
 * sequences only appears after that call. Row callbacks carry the adapter position, which matches
 * the sequence's index because rows are built in project order.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.soundfont_drum_machine.adapters.SequencesItemAdapter
import net.raltenix.soundfont_drum_machine.model.MainActivityViewModel
import net.raltenix.soundfont_drum_machine.utils.FragmentsUtils
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class SequencesFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var itemsRecyclerView: RecyclerView? = null
    private var rootView: View? = null
    private var sequencerAddSequenceImageButton: ImageButton? = null
    private var sequenceDivisionProgressBar: ProgressBar? = null
    private var itemAdapter: SequencesItemAdapter? = null
    /**
     * Rows in the same order as the project's sequences. Each refresh replaces this list rather
     * than clearing it, and the click listener reads this field at click time, so it sees the
     * latest list.
     */
    private var adapterItems = ArrayList<SequencesItemAdapter.SequencesItemAdapterItem>()
    internal var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true)
        // The nullable cast leaves mActivity null when no activity is attached, and every later
        // use goes through safe calls.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_sequences, container, false)
        itemsRecyclerView = rootView?.findViewById(R.id.itemsRecyclerView)
        sequencerAddSequenceImageButton = rootView?.findViewById(R.id.sequencerAddSequenceImageButton)
        sequenceDivisionProgressBar = rootView?.findViewById(R.id.sequenceDivisionProgressBar)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // update viewModel playing type
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_TYPE_SEQUENCES, -1)

        itemsRecyclerView?.addItemDecoration(DividerItemDecoration(itemsRecyclerView?.context, DividerItemDecoration.VERTICAL))
        initItemList()
        initInputs()
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the toolbar title is restored after returning from the
        // grid, settings or reorder screens.
        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.sequences_mode), null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequences, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is kept so refreshMenu can reach its items after inflation.
        this.menu = menu

        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_reorder -> {
                FragmentsUtils.showSequencesOrderFragment(mActivity)
                true
            }
            else -> false
        }
    }

    private fun refreshMenu() {
        // Hides the fill actions in this mode; if an item id is not in the menu, the safe call
        // skips it.
        menu?.findItem(R.id.actionFillA)?.isVisible = false
        menu?.findItem(R.id.actionFillB)?.isVisible = false
    }

    private fun initItemList() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        itemsRecyclerView?.layoutManager = linearLayoutManager

        refreshItemList()
    }

    fun refreshItemList() {
        // A 1-based row counter that is shown in each label and used to flag the first row.
        var cpt = 1

        // get sequences
        val sequences = mActivity?.midiProject?.sequences

        adapterItems = ArrayList<SequencesItemAdapter.SequencesItemAdapterItem>()

        if (null != sequences) {
            // items iteration
            for (sequence in sequences) {
                // Each row carries the sequence id, a label numbered with cpt, the time signature
                // as numerator and denominator, and the bar count. A null sequence maps to id 0
                // and 0 bars. Only the row where cpt is 1 passes true, so for three sequences the
                // counters run 1, 2, 3 and only the first row is flagged.
                adapterItems.add(SequencesItemAdapter.SequencesItemAdapterItem(
                    sequence?.id ?: 0,
                    getString(R.string.separator_decimal_dot_space_string, cpt, sequence?.label),
                    getString(R.string.separator_decimal_slash_decimal, sequence?.numerator, sequence?.denominator),
                    getString(R.string.bars_with_number_shortest, sequence?.numberOfBars ?: 0),
                    cpt == 1,
                    ""
                ))

                cpt += 1
            }
        }

        // adapter init
        itemAdapter = SequencesItemAdapter(this.mActivity, adapterItems, object : SequencesItemAdapter.MyOnItemClickListener {
            override fun onItemClick(item: SequencesItemAdapter.MyViewHolder, position: Int, action: Int) {
                // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
                if(-1 < position) {
                    when(action) {
                        // open in the grid
                        SequencesItemAdapter.ACTION_DEFAULT -> {
                            // The id is taken from the row and turned back into an index, so the
                            // grid opens on that sequence. If the lookup yields null,
                            // editSequenceIndex becomes -1.
                            val selectedSequenceId = adapterItems[position].sequenceId

                            // set current sequence
                            mActivity?.midiProject?.editSequenceIndex = mActivity?.midiProject?.getSequenceIndexById(selectedSequenceId)?: -1
                            FragmentsUtils.showGridFragment(this@SequencesFragment.mActivity)
                        }
                        // delete
                        SequencesItemAdapter.ACTION_DELETE -> {
                            // The position is used directly as the sequence index, which holds
                            // because rows follow project order. The list is then rebuilt so the
                            // remaining rows renumber: deleting row 2 of 3 turns the old third row
                            // into number 2.
                            mActivity?.midiProject?.removeSequencerItem(position)
                            refreshItemList()
                        }
                        // duplicate
                        SequencesItemAdapter.ACTION_DUPLICATE -> {
                            // The duplicate is passed the row position, while the settings action
                            // below passes an index looked up by id.
                            FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_DUPLICATE, position)
                        }
                        // settings
                        SequencesItemAdapter.ACTION_SETTINGS -> {
                            // The index stays -1 when there is no activity or project, and that -1
                            // is passed on to the settings screen.
                            var index: Int = -1
                            if(null != mActivity && null != mActivity?.midiProject) {
                                index = mActivity?.midiProject?.getSequenceIndexById(adapterItems[position].sequenceId)!!
                            }
                            FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_UPDATE, index)
                        }
                    }
                }
            }
        })

        // Each refresh replaces the old adapter with a new one instead of notifying it of changes.
        itemsRecyclerView?.adapter = itemAdapter
    }

    private fun refreshItemsAdapter(playingSequenceLoopCpt: Int) {
        // Rebinds every visible row from adapterItems without rebuilding the list.
        itemAdapter?.notifyDataSetChanged()
    }

    private fun initInputs() {
        sequencerAddSequenceImageButton?.let {
            // The button's content description doubles as its long-press tooltip.
            TooltipCompat.setTooltipText(it, it.contentDescription)
        }
        sequencerAddSequenceImageButton?.setOnClickListener {
            // add mode
            FragmentsUtils.showSequenceSettingsFragment(mActivity, SequenceSettingsFragment.ACTION_CREATE, -1)
        }
    }

    /**
     * Called with the loop counter of the playing sequence; it redraws the rows through
     * refreshItemsAdapter.
     */
    fun setCurrentSequence(playingSequenceLoopCpt: Int) {
        refreshItemsAdapter(playingSequenceLoopCpt)
    }

    fun refreshSequenceDivisionProgressBar(sequenceNumberOfDivisions: Int, sequenceDivisionIndex: Int) {
        // Computes the percentage of the sequence reached, counting the current division as done.
        // With 16 divisions and index 3, 100 * 4 / 16 = 25, and the last index gives 100.
        // Multiplying before dividing keeps integer precision: 3 divisions at index 0 give 33
        // instead of 0.
        sequenceDivisionProgressBar?.progress = 100 * (sequenceDivisionIndex + 1) / sequenceNumberOfDivisions
    }

    companion object {
        var TAG = "sequences_fragment"

        /**
         * Returns a fragment with an empty arguments bundle.
         */
        fun newInstance(): SequencesFragment {
            val fragment = SequencesFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
