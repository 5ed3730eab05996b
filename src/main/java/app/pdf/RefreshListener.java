package app.pdf;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garsano.pdfview.MainActivity;

/**
 * Pull to refresh: reloads the list of the tab that is shown, then stops the spinner.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        if (MainActivity.defaultMode == 1) {
            new RecentClickListener(activity).onClick(activity.recentButton);
            activity.refreshLayout.setRefreshing(false);
        } else if (MainActivity.defaultMode == 2) {
            new FavoritesClickListener(activity).onClick(activity.favoriteButton);
            activity.refreshLayout.setRefreshing(false);
        } else {
            // The home list loads off the UI thread; the spinner stops after its posted update.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A saved folder is read again, so PDFs added to or removed from it show.
                    activity.rescanNeeded = activity.lastUri != null;
                    new HomeRefreshTask(activity).run();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }).start();
        }
    }
}
