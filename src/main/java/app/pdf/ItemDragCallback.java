/*
 * Drag-only reorder callback for page items. Drags work in all four directions, while swipes and
 * long-press starts are off, so a drag begins only through an explicit startDrag call. onMove
 * moves the dragged page through the PageAdapter's pages list, and a dragged page row turns gray
 * while active and back to white on release.
 */
package app.pdf;

import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class ItemDragCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {
    public final DragAdapter adapter;
    public ItemDragCallback(DragAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
        return dragFlags;
    }
    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
        int fromAdapterPosition = vh.getAdapterPosition();
        int toAdapterPosition = target.getAdapterPosition();
        // Assumes the adapter is a PageAdapter, so any other DragAdapter throws ClassCastException
        // here.
        PageAdapter pa = (PageAdapter)adapter;
        // Adjacent swaps shift the items in between by one place. Moving 1 to 4 swaps 1-2, 2-3 and
        // 3-4, so the page lands at 4 and the old pages at 2 to 4 each move up one.
        if (fromAdapterPosition < toAdapterPosition) {
            for (int i = fromAdapterPosition; i < toAdapterPosition; i++) {
                Collections.swap(pa.pages, i, i + 1);
            }
        } else {
            for (int i = fromAdapterPosition; i > toAdapterPosition; i--) {
                Collections.swap(pa.pages, i, i - 1);
            }
        }
        pa.notifyItemMoved(fromAdapterPosition, toAdapterPosition);
        pa.notifyDataSetChanged();
        return true;
    }
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder vh, int state) {
        if (state != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (vh instanceof PageAdapter.PageViewHolder) {
                vh.itemView.setBackgroundColor(Color.GRAY);
            }
        }
    }
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
    @Override
    public void onSwiped(RecyclerView.ViewHolder vh, int direction) {

    }
    @Override
    public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
        super.clearView(rv, vh);
        if (vh instanceof PageAdapter.PageViewHolder) {
            vh.itemView.setBackgroundColor(Color.WHITE);
        }
    }
    public interface DragAdapter {
    }
}
