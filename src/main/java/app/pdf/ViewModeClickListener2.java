package app.pdf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

/**
 * Each tap alternates the manager between S1(2) and S1(1), depending on whether H is 1.
 */
public final class ViewModeClickListener2 implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView label;

    @Override
    public final void onClick(View v) {
        GridLayoutManager gm = activity.gridManager;
        int resid;
        if (gm.H == 1) {
            // The icon shows the other option. The list icon appears after S1(2), and the grid
            // icon after S1(1).
            resid = R.drawable.ic_baseline_view_list_24;
            gm.S1(2);
        } else {
            resid = R.drawable.ic_baseline_grid_on_24;
            gm.S1(1);
        }
        Drawable dr = b.b.d.a.a_2.b(activity, resid);
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null);
        // Called after every toggle, whichever branch ran.
        activity.fileAdapter.a_5.b();


    }

    public ViewModeClickListener2(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }
}
