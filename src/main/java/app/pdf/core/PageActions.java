package app.pdf.core;

import android.view.View;
import android.widget.ImageView;

import app.pdf.ViewHolderCallback;

/**
 * Callbacks from a page or image grid to its screen. The page organizer only starts drags; the
 * image screen also handles the row menu and the thumbnail tap.
 */
public interface PageActions extends ViewHolderCallback {

    /**
     * Opens the menu of the item at position, anchored to v.
     */
    default void openPageActions(View v, int position) {
    }

    /**
     * Called when the thumbnail of the item at position is tapped.
     */
    default void openImage(int position, ImageView imageView) {
    }
}
