/*
 * Opens a popup menu for one page card and, when its delete item is chosen, removes that page from
 * the organizer activity and refreshes the list.
 */
package app.pdf;

import android.view.MenuItem;
import android.view.View;

import com.garsano.pdfview.PageOrganizerActivity;
import com.garsano.pdfview.R;

public class PageMenuClickListener implements View.OnClickListener {

    public final PageAdapter adapter;
    /**
     * The position is fixed when the row was bound; it stays correct only while rows are rebound
     * after every list change.
     */
    public final int position;

    public PageMenuClickListener(PageAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        final androidx.appcompat.widget.PopupMenu pm = new androidx.appcompat.widget.PopupMenu(adapter.context, v);
        pm.inflate(R.menu.poporganizer);
        final androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener pmListener = new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(final MenuItem item)
            {
                // Only the delete item acts; the page is removed from the activity's list before
                // notifyDataSetChanged() is called on its adapter.
                if (item.getItemId() == R.id.delete)
                {
                    // The adapter's context must be a PageOrganizerActivity, or this cast throws
                    // ClassCastException.
                    final PageOrganizerActivity activity = (PageOrganizerActivity) adapter.context;
                    activity.pages.remove(position);
                    activity.pageAdapter.notifyDataSetChanged();
                }
                // Returning false reports the item as unhandled to the popup menu.
                return false;
            }
        };
        pm.setOnMenuItemClickListener(pmListener);
        pm.show();
    }
}
