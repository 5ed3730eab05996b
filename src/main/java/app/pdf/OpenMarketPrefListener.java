/*
 * Preference click handler that opens the store's publisher search through a market: URI. When no
 * app can handle that scheme, it falls back to the web store page.
 */
package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

public final class OpenMarketPrefListener implements Preference.OnPreferenceClickListener {
    
    public OpenMarketPrefListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent;
        try {
            intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:ExamplePublisher"));
            owner.startActivity(intent);
        }
        catch(ActivityNotFoundException e){
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/developer?id=ExamplePublisher"));
            owner.startActivity(intent);
        }
        // Returning false leaves the click unconsumed, so the preference's default handling still
        // runs.
        return false;
    }

   
    public final MainPreferenceFragment owner;
}
