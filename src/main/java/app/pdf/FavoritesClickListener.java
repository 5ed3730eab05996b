/*
 * Switches the main list to favorites on click. It sets MainActivity.defaultMode to 2, points
 * allFiles at the database's favorite files, refills shownFiles from them and refreshes the
 * adapter. It then swaps the icons so that only the favorite button shows its selected drawable.
 */
package app.pdf;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.garsano.pdfview.MainActivity;
import com.garsano.pdfview.R;

import java.text.ParseException;

public final class FavoritesClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View v) {

        try {
            MainActivity.defaultMode = 2;
            // shownFiles is cleared before the query, so a ParseException from getFavoriteFiles
            // leaves the list empty, the adapter not notified and the icons unchanged.
            activity.shownFiles.clear();
            activity.allFiles = activity.dbHelper.getFavoriteFiles();
            activity.shownFiles.addAll(activity.allFiles);
            activity.fileAdapter.notifyDataSetChanged();
            Drawable dr = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_favorite_sel24);
            activity.favoriteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null);
            dr = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_access_time_24);
            activity.recentButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null);
            dr = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_baseline_home_24);
            activity.homeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    public FavoritesClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
