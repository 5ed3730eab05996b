package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.R;

/**
 * Preference screen built from the fragment_preference XML resource.
 */
public class SettingsFragment extends b.r.f {

    @Override
    public void B0(Bundle b, String rootKey) {
        D0(R.xml.fragment_preference, rootKey);
    }
}
