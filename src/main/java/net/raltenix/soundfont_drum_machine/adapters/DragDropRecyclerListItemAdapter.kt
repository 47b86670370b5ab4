/*
 * Binds a list of labelled items to rows that each have a drag handle, and reorders or removes
 * entries in that list as moves and dismissals are reported. Touching the handle reports drag
 * start, cancel or stop to the listener. onItemMove and onItemDismiss first tell the listener,
 * then change the list, then notify RecyclerView so the rows match the list again. The list is the
 * caller's own instance, so the caller sees every swap and removal.
 */
package net.raltenix.soundfont_drum_machine.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.soundfont_drum_machine.R
import java.util.Collections

class DragDropRecyclerListItemAdapter(val context: Context?, private val items: ArrayList<SequencerItemAdapterItem>?, private val listener: DragDropRecyclerListListener?) : RecyclerView.Adapter<DragDropRecyclerListItemAdapter.ViewHolder>(), DragDropItemTouchHelperAdapter {

	/**
	 * The row count is read straight from the backing list, so it drops as soon as onItemDismiss
	 * removes an entry.
	 */
	override fun getItemCount(): Int {
		return items?.size ?: -1
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		// Inflating against the parent with attachToRoot false gives the row the parent's layout
		// params while leaving attachment to RecyclerView.
		val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_sequencer_items_order_item, parent, false)
		return ViewHolder(view, viewType)
	}
	
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		
		val item = items?.get(position)
		
		// show item label
		holder.sequencerItemLabelTextView?.text = item?.label
		
		
		// handle view: touching it starts the drag
		holder.handleView?.tag = position
		holder.handleView?.let { handleView ->
			handleView.setOnTouchListener { _, event ->
				when (event.action) {
					MotionEvent.ACTION_DOWN -> {
						Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder ACTION_DOWN")
						listener?.onStartDrag(holder)
						return@setOnTouchListener true
					}
					MotionEvent.ACTION_CANCEL -> {
						Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder ACTION_CANCEL")
						listener?.onCancelDrag(holder)
						return@setOnTouchListener true
					}
					// ACTION_UP reports the stop but, unlike down and cancel, still returns false.
					MotionEvent.ACTION_UP -> {
						Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder ACTION_UP")
						listener?.onStopDrag(holder)
					}
					else -> Log.d("Volcano", "Volcano RecyclerListAdapter::onBindViewHolder event.getAction(): " + event.action)
				}
				return@setOnTouchListener false
			}
		}
	}
	
	/**
	 * Views are looked up once per holder; both are nullable because findViewById gives null when
	 * the layout lacks the id.
	 */
	class ViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
		val sequencerItemLabelTextView:TextView? = view.findViewById(R.id.sequencerItemLabelTextView)
		val handleView: ImageView? = view.findViewById(R.id.handleView)
	}
	
	/**
	 * The listener is called while the item is still at position; after removal the later rows
	 * shift up, e.g. removing index 1 of four leaves three, and old index 2 becomes 1.
	 */
	override fun onItemDismiss(position: Int) {
		listener?.onItemDismiss(position)
		
		// remove item
		items?.removeAt(position)
		
		// notify Recycler
		notifyItemRemoved(position)
	}
	
	/**
	 * A null holder is dropped here, so the listener only ever receives calls that carry a row.
	 */
	override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
		if (viewHolder != null) {
			listener?.onSelectedChanged(viewHolder, actionState)
		}
	}
	
	/**
	 * Each call swaps just the two entries, so a drag from 0 to 2 on [A,B,C] reported as 0→1 then
	 * 1→2 gives [B,A,C] and then [B,C,A]; returning true accepts every move.
	 */
	override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
		listener?.onItemMove(fromPosition, toPosition)
		
		Collections.swap(items, fromPosition, toPosition)

		notifyItemMoved(fromPosition, toPosition)
		
		return true
	}
	
	/**
	 * Holds only the mutable text shown in the row's label.
	 */
	class SequencerItemAdapterItem (var label: String?)
}
