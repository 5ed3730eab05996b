/*
 * Drag-only ItemTouchHelper callback that reorders the adapter's imageUris list as a held row
 * moves across positions, and tints the dragged row grey until the gesture ends. Long-press
 * dragging and swiping are both off, so a drag begins only when the ItemTouchHelper is told to
 * start one.
 */
package app.pdf;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.Collections;

/**
 * Drag-to-reorder callback. The host must be a ThumbnailAdapter, since onMove casts it to one.
 */
public class DragSwipeCallback extends ItemTouchHelper.Callback {
    public final DragAdapterHost host;
    public DragSwipeCallback(DragAdapterHost host){this.host=host;}
    public interface DragAdapterHost {
    }


    @Override
    public boolean isLongPressDragEnabled()
    {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }

    // fixed movement flags
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed in all four directions, so items can move across both rows and
        // columns; the zero swipe flags match isItemViewSwipeEnabled returning false.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        ThumbnailAdapter adapter = (ThumbnailAdapter) host;
        // move the item step by step to its new position
        if (from < to) {
            // Adjacent swaps shift every item in between by one instead of exchanging just two
            // items: moving from 1 to 4 swaps 1-2, 2-3 and 3-4, so the dragged item lands at 4 and
            // the old 2, 3, 4 become 1, 2, 3.
            for (int i = from; i < to; i++) {
                Collections.swap(adapter.imageUris, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(adapter.imageUris, i, i - 1);
            }
        }
        // notifyItemMoved lets the list animate the move; notifyDataSetChanged then rebinds every
        // row.
        adapter.notifyItemMoved(from, to);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {


    }
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
            if (viewHolder instanceof ThumbnailAdapter.ThumbnailViewHolder) {
                viewHolder.itemView.setBackgroundColor(Color.GRAY);

            }
    }
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ThumbnailAdapter.ThumbnailViewHolder) {
            // Back to white once the interaction ends, undoing the grey set in onSelectedChanged.
            viewHolder.itemView.setBackgroundColor(Color.WHITE);

        }
    }
}
