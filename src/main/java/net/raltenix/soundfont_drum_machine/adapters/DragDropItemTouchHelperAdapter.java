/*
 * Callbacks that a drag-and-drop touch helper calls on its list adapter when an item is moved,
 * swiped away, or picked up.
 */
package net.raltenix.soundfont_drum_machine.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface DragDropItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);

    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);
}
