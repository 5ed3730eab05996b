package app.pdf;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import b.s.b.n.d_2;

import java.util.Collections;

/**
 * Drag-to-reorder callback. The host must be a ThumbnailAdapter, since j casts it to one.
 */
public class DragSwipeCallback extends d_2 {
    public final DragAdapterHost host;
    public DragSwipeCallback(DragAdapterHost host){this.host=host;}
    public interface DragAdapterHost {
    }


    @Override
    public boolean g()
    {
        return false;
    }

    @Override
    public boolean h()
    {
        return false;
    }

    // fixed movement flags
    @Override
    public int e(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // The same flags are returned for every holder, whatever its position.
        return 3342387;
    }

    @Override
    public boolean j(RecyclerView recyclerView, RecyclerView.b0 source, RecyclerView.b0 target) {
        int from = source.e();
        int to = target.e();
        ThumbnailAdapter adapter = (ThumbnailAdapter) host;
        // move the item step by step to its new position
        if (from < to) {
            // Adjacent swaps shift the items in between by one and keep their order. For example,
            // moving from 1 to 3 turns A,B,C,D into A,C,D,B.
            for (int i = from; i < to; i++) {
                Collections.swap(adapter.items, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(adapter.items, i, i - 1);
            }
        }
        // The move is reported only after the list has already changed.
        adapter.a_5.c(from, to);
        adapter.a_5.b();
        return true;
    }

    @Override
    public void l(RecyclerView.b0 viewHolder, int direction) {


    }
    @Override
    public void k(RecyclerView.b0 viewHolder, int actionState) {
        // A nonzero state means an interaction began, so the held thumbnail turns grey.
        if (actionState != 0)
            if (viewHolder instanceof ThumbnailAdapter.ThumbnailViewHolder) {
                viewHolder.a.setBackgroundColor(Color.GRAY);

            }
    }
    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        super.a(recyclerView, viewHolder);
        if (viewHolder instanceof ThumbnailAdapter.ThumbnailViewHolder) {
            // Back to white once the interaction ends, undoing the grey set in k.
            viewHolder.a.setBackgroundColor(Color.WHITE);

        }
    }
}
