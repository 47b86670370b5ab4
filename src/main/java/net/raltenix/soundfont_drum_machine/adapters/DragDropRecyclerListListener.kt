/*
 * Callbacks a drag-and-drop list raises: handle touch start, stop and cancel, selection changes,
 * and each move or dismissal, called before the adapter changes its list.
 */
package net.raltenix.soundfont_drum_machine.adapters

import androidx.recyclerview.widget.RecyclerView

interface DragDropRecyclerListListener {
	fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int)
	fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
	fun onStopDrag(viewHolder: RecyclerView.ViewHolder?)
	fun onCancelDrag(viewHolder: RecyclerView.ViewHolder?)
	fun onItemMove(fromPosition: Int, toPosition: Int)
	fun onItemDismiss(position: Int)
}
