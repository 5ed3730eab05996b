/*
 * Preference click handler that builds an ACTION_SEND text intent and starts it from the owning
 * fragment.
 */
package app.pdf;

import android.content.Intent;

import androidx.preference.Preference;

/**
 * Shares the app's store link as plain text through the system chooser.
 */
public final class ShareAppPrefListener implements Preference.OnPreferenceClickListener {

    public ShareAppPrefListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The text/plain type lets any app that accepts shared text offer itself as a target.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.garsano.pdfview");
        // createChooser shows the picker every time, even when a default share target is set.
        owner.startActivity(Intent.createChooser(shareIntent, "Share app via"));
        // Returning false leaves the click unmarked as handled.
        return false;
    }

    public final MainPreferenceFragment owner;
}
