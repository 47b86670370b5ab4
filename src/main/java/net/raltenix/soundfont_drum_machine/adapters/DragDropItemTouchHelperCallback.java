/*
 * Keeps no state beyond the adapter it was built with and passes ItemTouchHelper's events straight
 * through to it. The helper asks getMovementFlags which directions a row may take, calls onMove
 * each time the dragged row passes another, and reports selection changes so the adapter can react
 * when a drag starts and ends.
 */
package net.raltenix.soundfont_drum_machine.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag-reorder for an ItemTouchHelper, forwarded to the adapter. Dragging starts only
 * from ItemTouchHelper.startDrag (the row's handle), never from a long press; rows cannot be
 * swiped away.
 */
public class DragDropItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final DragDropItemTouchHelperAdapter mAdapter;

    public DragDropItemTouchHelperCallback(DragDropItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter's return value decides whether ItemTouchHelper treats this move as done.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The base call runs first so the helper's own handling is done before the adapter sees
        // the change. viewHolder is null when a drag ends and the state returns to idle.
        super.onSelectedChanged(viewHolder, actionState);
        mAdapter.onSelectedChanged(viewHolder, actionState);
    }
}
