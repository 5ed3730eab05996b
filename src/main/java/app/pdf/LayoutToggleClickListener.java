/*
 * Toggles the main file list between a one-column list and a two-column grid on the activity's
 * shared GridLayoutManager, and updates the label's top icon to match.
 */
package app.pdf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

/**
 * Each tap alternates the manager between setSpanCount(2) and setSpanCount(1), depending on whether the span count is 1.
 */
public final class LayoutToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView label;

    @Override
    public final void onClick(View v) {
        GridLayoutManager gm = activity.gridManager;
        int resid;
        // Any span count other than 1 is treated as the grid and goes back to 1.
        if (gm.getSpanCount() == 1) {
            // The icon shows the other option. The list icon appears after setSpanCount(2), and the grid
            // icon after setSpanCount(1).
            resid = R.drawable.ic_baseline_view_list_24;
            // The file adapter picks a row or a card from the span count, so this change decides
            // the item layout on the next bind.
            gm.setSpanCount(2);
        } else {
            resid = R.drawable.ic_baseline_grid_on_24;
            gm.setSpanCount(1);
        }
        // AppCompatResources loads the vector drawable on every supported API level.
        Drawable dr = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, resid);
        // Sets only the top drawable; start, end and bottom are cleared.
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null);
        // Called after every toggle, whichever branch ran.
        activity.fileAdapter.notifyDataSetChanged();


    }

    public LayoutToggleClickListener(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }
}
