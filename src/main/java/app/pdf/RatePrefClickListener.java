/*
 * Preference click handler that shows a RateDialog on the fragment's host activity. It returns
 * false so the click is not consumed.
 */
package app.pdf;

import android.app.Activity;

import androidx.preference.Preference;

public final class RatePrefClickListener implements Preference.OnPreferenceClickListener {
    
    public RatePrefClickListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Activity activity = owner.getActivity();
        new RateDialog(activity).show();
        return false;
    }

public final MainPreferenceFragment owner;
}
