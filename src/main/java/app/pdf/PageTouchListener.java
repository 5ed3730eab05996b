/*
 * Bridges touches on a page title to the adapter's drag callback without consuming them.
 */
package app.pdf;

import android.view.MotionEvent;
import android.view.View;

/**
 * On finger-down on the page title, hands the holder to actions.startDrag.
 */
public class PageTouchListener implements View.OnTouchListener {

    public final PageAdapter adapter;
    public final PageAdapter.PageViewHolder holder;

    public PageTouchListener(final PageAdapter adapter, final PageAdapter.PageViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            adapter.actions.startDrag(holder);
        }
        // Returning false leaves the event unconsumed, so the title button still gets its normal
        // touch and click handling.
        return false;
    }
}
