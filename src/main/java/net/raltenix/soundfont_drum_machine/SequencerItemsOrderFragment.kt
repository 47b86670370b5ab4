/*
 * Shows the sequencer's items as a drag-and-drop list for reordering. onViewCreated creates one
 * adapter row per sequencer item, labelled with the label of the sequence that item refers to. It
 * also attaches an ItemTouchHelper driven by DragDropItemTouchHelperCallback. The fragment is the
 * adapter's listener: onStartDrag hands a row to the touch helper, and every onItemMove call is
 * applied straight to the sequencer through moveSequence.
 */
package net.raltenix.soundfont_drum_machine

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.raltenix.soundfont_drum_machine.adapters.DragDropItemTouchHelperCallback
import net.raltenix.soundfont_drum_machine.adapters.DragDropRecyclerListItemAdapter
import net.raltenix.soundfont_drum_machine.adapters.DragDropRecyclerListListener
import net.raltenix.soundfont_drum_machine.utils.MainActivityToolbarUtils

class SequencerItemsOrderFragment : Fragment(), DragDropRecyclerListListener {
    companion object {
        const val TAG = "sequencer_items_order_fragment"
        fun newInstance() = SequencerItemsOrderFragment().apply {
            arguments = Bundle()
        }
    }

    private var mItemTouchHelper: ItemTouchHelper? = null
    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var sequencesRecyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The plain as cast throws if the host activity is not a MainActivity.
        mActivity = (activity as MainActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs each time the view is created, so returning to this screen restores its title.
        MainActivityToolbarUtils.setTitle(
            mActivity?.toolbar,
            getString(R.string.song_mode_reorder_items),
            null
        )
        rootView = inflater.inflate(R.layout.fragment_sequencer_items_order, container, false)

        sequencesRecyclerView = rootView?.findViewById(R.id.sequencesRecyclerView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val items = ArrayList<DragDropRecyclerListItemAdapter.SequencerItemAdapterItem>()

        // The count falls back to 0 without a project, which leaves the list empty. Each item's
        // sequenceId, or 0 if missing, is looked up, and the label is null when no sequence has
        // that id.
        for (i in 0 until (mActivity?.midiProject?.sequencer?.itemsCount ?: 0)) {
            items.add(
                DragDropRecyclerListItemAdapter
                    .SequencerItemAdapterItem(
                        mActivity?.midiProject?.getSequenceById(
                            mActivity?.midiProject?.sequencer?.getItem(i)?.sequenceId
                                ?: 0
                        )?.label
                    )
            )
        }

        // Passing this fragment as listener routes drag and move events back to the methods below.
        val adapter = DragDropRecyclerListItemAdapter(
            mActivity,
            items,
            this
        )

        sequencesRecyclerView?.addItemDecoration(
            DividerItemDecoration(
                mActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        sequencesRecyclerView?.setHasFixedSize(true)
        sequencesRecyclerView?.adapter = adapter

        sequencesRecyclerView?.layoutManager = LinearLayoutManager(activity)

        // The callback is built from the adapter the list displays, and the helper must be
        // attached to the RecyclerView before any drag can start.
        val callback: ItemTouchHelper.Callback = DragDropItemTouchHelperCallback(adapter)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(sequencesRecyclerView)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // Null holders are ignored because startDrag needs a real row.
        if (viewHolder != null) {
            mItemTouchHelper?.startDrag(viewHolder)
        }
    }

    override fun onCancelDrag(viewHolder: RecyclerView.ViewHolder?) {
    }

    override fun onStopDrag(viewHolder: RecyclerView.ViewHolder?) {
    }

    /**
     * Rows were built in item index order, so list positions equal sequencer indices. Applying
     * each move at once keeps the two orders in step for the next move.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        Log.d("Volcano", "Volcano SequencesOrderFragment::onItemMove fromPosition: $fromPosition, toPosition: $toPosition")
        mActivity?.midiProject?.sequencer?.moveSequence(fromPosition, toPosition)
    }

    override fun onItemDismiss(position: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
    }
}
