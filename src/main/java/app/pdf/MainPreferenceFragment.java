/*
 * Builds the main menu screen from a preference XML and attaches a click listener to each entry by
 * key. Nine entries each start one tool activity through an explicit intent. The rate, share-app
 * and other-apps entries delegate to separate listener classes that receive this fragment. Every
 * key used with findPreference must exist in the XML, or the call returns null and setting the
 * listener throws.
 */
package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.garsano.pdfview.EncryptPdfActivity;
import com.garsano.pdfview.ExtractImagesActivity;
import com.garsano.pdfview.ExtractPdfPagesActivity;
import com.garsano.pdfview.ExtractTextActivity;
import com.garsano.pdfview.ImageToPDFActivity;
import com.garsano.pdfview.MergePdfActivity;
import com.garsano.pdfview.PdfToImageActivity;
import com.garsano.pdfview.R;
import com.garsano.pdfview.SelectFileActivity;
import com.garsano.pdfview.SplitPdfActivity;

public class MainPreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootkey) {
        // The preferences must be loaded before any findPreference call below, since lookups
        // search this inflated hierarchy.
        setPreferencesFromResource(R.xml.fragment_preference_main, rootkey);

        Preference.OnPreferenceClickListener encryptpdfListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only ActivityNotFoundException is caught: it is logged and the click otherwise
                // does nothing.
                try {
                    // getContext() supplies the package for the explicit intent; if the target
                    // class cannot be resolved, startActivity throws ActivityNotFoundException and
                    // the catch below absorbs it.
                    Intent open = new Intent(getContext(), EncryptPdfActivity.class);
                    getActivity().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returning false reports the click as unhandled, so the preference library
                // continues with its own default click handling afterwards.
                return false;
            }
        };
        // The listener is attached by key, so renaming a key in the XML needs the same change
        // here.
        findPreference("encryptpdf").setOnPreferenceClickListener(encryptpdfListener);

        // Each remaining tool entry follows the same pattern: an anonymous listener that builds an
        // explicit intent for one activity and swallows ActivityNotFoundException.
        Preference.OnPreferenceClickListener mergepdfListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent open = new Intent(getContext(), MergePdfActivity.class);
                    getActivity().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("mergepdf").setOnPreferenceClickListener(mergepdfListener);

        Preference.OnPreferenceClickListener toimageconverterListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent open = new Intent(getContext(), PdfToImageActivity.class);
                    getActivity().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("toimageconverter").setOnPreferenceClickListener(toimageconverterListener);

        Preference.OnPreferenceClickListener extracttextListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent open = new Intent(getContext(), ExtractTextActivity.class);
                    getActivity().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("extracttext").setOnPreferenceClickListener(extracttextListener);


        Preference.OnPreferenceClickListener porganizerListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent open = new Intent(getContext(), SelectFileActivity.class);
                    getActivity().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("porganizer").setOnPreferenceClickListener(porganizerListener);

        Preference.OnPreferenceClickListener splitpdfListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent split = new Intent(getContext(), SplitPdfActivity.class);
                    getActivity().startActivity(split);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("splitpdf").setOnPreferenceClickListener(splitpdfListener);

        Preference.OnPreferenceClickListener extractimagesListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent extract = new Intent(getContext(), ExtractImagesActivity.class);
                    getActivity().startActivity(extract);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("extractimages").setOnPreferenceClickListener(extractimagesListener);

        Preference.OnPreferenceClickListener extractpageListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent extract = new Intent(getContext(), ExtractPdfPagesActivity.class);
                    getActivity().startActivity(extract);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        findPreference("extractpage").setOnPreferenceClickListener(extractpageListener);
        Preference.OnPreferenceClickListener topdfconverterListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    Intent to = new Intent(getContext(), ImageToPDFActivity.class);
                    getActivity().startActivity(to);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Unlike the other entries, this listener returns true, marking the click as
                // handled so the library's default click handling is skipped.
                return true;
            }
        };
        findPreference("topdfconverter").setOnPreferenceClickListener(topdfconverterListener);
        // These three listeners are constructed with the fragment itself rather than with an
        // activity class to launch.
        findPreference("rate").setOnPreferenceClickListener(new RatePrefClickListener(this));

        // The share and other-apps entries likewise get the fragment; what their clicks return is
        // decided inside those classes.
        findPreference("shareapp").setOnPreferenceClickListener(new ShareAppPrefListener(this));
        findPreference("myapps").setOnPreferenceClickListener(new OpenMarketPrefListener(this));
    }
}
