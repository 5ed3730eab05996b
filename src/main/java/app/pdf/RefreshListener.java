package app.pdf;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garsano.pdfview.MainActivity;

/**
 * Stores only the activity it was built with.
 */
public final class RefreshListener implements SwipeRefreshLayout.h {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }
}
