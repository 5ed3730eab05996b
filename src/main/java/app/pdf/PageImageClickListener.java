package app.pdf;

import android.view.View;

/**
 * Tapping a page thumbnail passes its holder to actions.startDrag, the same as touching the
 * title.
 */
public class PageImageClickListener implements View.OnClickListener {

    public final PageAdapter adapter;
    public final PageAdapter.PageViewHolder holder;

    public PageImageClickListener(final PageAdapter adapter, final PageAdapter.PageViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(final View v)
    {
        adapter.actions.startDrag(holder);
    }
}
