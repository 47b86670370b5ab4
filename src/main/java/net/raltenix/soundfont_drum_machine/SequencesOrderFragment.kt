/*
 * Lets the user reorder the project's sequences by dragging rows. onViewCreated builds one label
 * per sequence in index order, gives the fragment to the adapter as its listener and attaches an
 * ItemTouchHelper driven by DragDropItemTouchHelperCallback. Because rows start in project order,
 * each move reported to onItemMove can be applied to the project with the same positions, which
 * keeps the list and the project aligned. Only the start-drag and move callbacks act; the others
 * return without effect.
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

class SequencesOrderFragment : Fragment(), DragDropRecyclerListListener {
    private var rootView: View? = null
    private var mActivity: MainActivity? = null
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var sequencesRecyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null cast throws if the fragment is not attached to a MainActivity.
        mActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // set title
        MainActivityToolbarUtils.setTitle(mActivity?.toolbar, getString(R.string.reorder_sequences), null)

        // view init
        rootView = inflater.inflate(R.layout.fragment_sequencer_items_order, container, false)
        sequencesRecyclerView = rootView?.findViewById(R.id.sequencesRecyclerView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // sequencer items initialisation
        val items = ArrayList<DragDropRecyclerListItemAdapter.SequencerItemAdapterItem>()
        // List index i equals sequence index i, and onItemMove relies on this. With no project the
        // loop runs zero times.
        for (i in 0 until (mActivity?.midiProject?.sequenceCount ?: 0)) {
            val sequence = mActivity?.midiProject?.getSequence(i)
            // A null sequence still adds a row, with a null label, so positions stay aligned with
            // sequence indexes.
            items.add(DragDropRecyclerListItemAdapter.SequencerItemAdapterItem(sequence?.label))
        }

        // adapter creation
        val adapter = DragDropRecyclerListItemAdapter(mActivity, items, this)

        // recycler view
        sequencesRecyclerView?.addItemDecoration(
            DividerItemDecoration(
                mActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        // Tells the RecyclerView that item moves do not change its own size.
        sequencesRecyclerView?.setHasFixedSize(true)
        sequencesRecyclerView?.adapter = adapter
        sequencesRecyclerView?.layoutManager = LinearLayoutManager(activity)

        // drag drop helper creation
        val callback: ItemTouchHelper.Callback = DragDropItemTouchHelperCallback(adapter)
        // The helper is kept in a field because onStartDrag needs it to begin manual drags.
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(sequencesRecyclerView)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        viewHolder?.let {
            // Begins a manual drag on the given row; a null holder is ignored.
            mItemTouchHelper?.startDrag(viewHolder)
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Positions are passed unchanged to moveSequence, so the project's index order must match
        // the rows built in onViewCreated.
        Log.d("Volcano", "Volcano SequencesOrderFragment::onItemMove fromPosition: $fromPosition, toPosition: $toPosition")
        // move sequence
        mActivity?.midiProject?.moveSequence(fromPosition, toPosition)
    }

    override fun onCancelDrag(viewHolder: RecyclerView.ViewHolder?) {
        // Cancel, dismiss, selection and stop events need no handling here, since moves are
        // already applied in onItemMove.
        return
    }

    override fun onItemDismiss(position: Int) {
        return
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        return
    }

    override fun onStopDrag(viewHolder: RecyclerView.ViewHolder?) {
        return
    }

    companion object {
        const val TAG = "sequences_order_fragment"

        /**
         * Returns a fragment with an empty arguments bundle.
         */
        fun newInstance(): SequencesOrderFragment {
            val fragment = SequencesOrderFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
