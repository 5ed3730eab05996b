/*
 * Switches the main screen to its recent list. It sets the static defaultMode, replaces allFiles
 * with the database's recent records and copies them into shownFiles. It then notifies the adapter
 * and sets the three tab icons.
 */
package app.pdf;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

import java.text.ParseException;

/**
 * Switches to mode 1 and shows the database's recent files. It marks recent with the _sel24
 * drawable and the others as plain.
 */
public final class RecentClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        try {
            // Set before loading, so the mode is already 1 even if loading fails.
            MainActivity.defaultMode = 1;
            // shownFiles is cleared first. If getRecentFiles throws, the list stays empty and the
            // icons are left unchanged.
            activity.shownFiles.clear();
            // allFiles is replaced by the returned list, while shownFiles is kept and refilled in
            // place.
            activity.allFiles = activity.dbHelper.getRecentFiles();
            activity.shownFiles.addAll(activity.allFiles);
            // Notified only after the refill, so the adapter redraws from the new contents.
            activity.fileAdapter.notifyDataSetChanged();
            Drawable recentDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_access_time_sel24);
            activity.recentButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, recentDrawable, null, null);

            // Home and favorite get their plain icons, so only recent is shown as selected.
            Drawable homeDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_home_24);
            activity.homeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, homeDrawable, null, null);

            Drawable favoriteDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_favorite_24);
            activity.favoriteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, favoriteDrawable, null, null);
        } catch (ParseException e) {
            // A ParseException from getRecentFiles is only logged.
            e.printStackTrace();
        }
    }

    public RecentClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
