/*
 * Switches the file list back to the home tab. On the calling thread it sets the mode to home and
 * reloads allFiles from lastUri. It then posts a UI step that copies them into shownFiles,
 * notifies the adapter, and shows the selected home icon beside plain recent and favourite icons.
 * Because the load finishes before the post, the UI step sees the new list.
 */
package app.pdf;

import android.graphics.drawable.Drawable;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

public class HomeRefreshTask implements Runnable {
    public final MainActivity activity;

    @Override
    public void run() {
        // 0 is the home mode; RefreshListener reads 1 as recent and 2 as favourites.
        MainActivity.defaultMode = 0;
        activity.allFiles = activity.loadFiles(activity.lastUri);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.shownFiles.clear();
                activity.shownFiles.addAll(activity.allFiles);
                activity.fileAdapter.notifyDataSetChanged();
                Drawable homeDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_home_sel24);
                activity.homeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, homeDrawable, null, null);

                Drawable recentDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_access_time_24);
                activity.recentButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, recentDrawable, null, null);

                Drawable favoriteDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_favorite_24);
                activity.favoriteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, favoriteDrawable, null, null);
            }
        });
    }

    public HomeRefreshTask(MainActivity activity) {
        this.activity = activity;
    }
}
