/*
 * Settings screen that only inflates its preference hierarchy from the fragment_preference XML
 * resource.
 */
package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.R;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.fragment_preference, rootKey);
    }
}
