package app.pdf;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class ItemDragCallback extends b.s.b.n.d_2 {
    public final DragAdapter adapter;
    public ItemDragCallback(DragAdapter a) {
        adapter = a;
    }
    @Override
    public int e(RecyclerView rv, RecyclerView.b0 b) {
        final int dragFlags = 3342387;
        return dragFlags;
    }
    @Override
    public boolean j(RecyclerView rv, RecyclerView.b0 vh, RecyclerView.b0 target) {
        // Moves the item one adjacent swap at a time, so the items in between each shift by one
        // instead of trading places with the dragged item. For example, moving from 1 to 4 turns A
        // B C D E into A C D E B.
        int fromAdapterPosition = vh.e();
        int toAdapterPosition = target.e();
        DragAdapter a = adapter;
        PageAdapter pa = (PageAdapter)a;
        if (fromAdapterPosition < toAdapterPosition) {
            for (int i = fromAdapterPosition; i < toAdapterPosition; i++) {
                Collections.swap(pa.pages, i, i + 1);
            }
        } else {
            for (int i = fromAdapterPosition; i > toAdapterPosition; i--) {
                Collections.swap(pa.pages, i, i - 1);
            }
        }
        pa.listAdapter.c(fromAdapterPosition, toAdapterPosition);
        pa.listAdapter.b();
        return true;
    }
    @Override
    public void k(RecyclerView.b0 vh, int state) {
        if (state != 0) {
            if (vh instanceof PageAdapter.PageViewHolder) {
                PageAdapter.PageViewHolder pvh = (PageAdapter.PageViewHolder)vh;
                PageAdapter pa = (PageAdapter)adapter;
                pvh.a.setBackgroundColor(Color.GRAY);
            }
        }
    }
    @Override
    public boolean h() {
        return false;
    }
    @Override
    public boolean g() {
        return false;
    }
    @Override
    public void l(RecyclerView.b0 vh, int direction) {

    }
    @Override
    public void a(RecyclerView rv, RecyclerView.b0 vh) {
        super.a(rv, vh);
        if (vh instanceof PageAdapter.PageViewHolder) {
            PageAdapter.PageViewHolder pvh = (PageAdapter.PageViewHolder) vh;
            PageAdapter pa = (PageAdapter) adapter;
            pvh.a.setBackgroundColor(Color.WHITE);
        }
    }
    public interface DragAdapter {
    }
}
