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

/**
 * Main menu screen: each preference key opens one tool activity or an app-level action.
 */
public class MainPreferenceFragment extends b.r.f {
    @Override
    public void B0(Bundle b, String rootkey) {
        // Loaded first, because every lookup below reads a key declared in this XML; a renamed key
        // there must be renamed here too.
        D0(R.xml.fragment_preference_main, rootkey);

        // Each handler builds an explicit intent and starts it. ActivityNotFoundException is only
        // logged, so a tap on an unavailable target does nothing visible.
        b("encryptpdf").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent open = new Intent(l(), EncryptPdfActivity.class);
                    h().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // These handlers return false; topdfconverter is the only one that returns true.
                // Keep this in mind when adding entries.
                return false;
            }
        };

        b("mergepdf").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent open = new Intent(l(), MergePdfActivity.class);
                    h().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        b("toimageconverter").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent open = new Intent(l(), PdfToImageActivity.class);
                    h().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        b("extracttext").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent open = new Intent(l(), ExtractTextActivity.class);
                    h().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };


        // The page organizer entry opens SelectFileActivity first, not the organizer itself.
        b("porganizer").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent open = new Intent(l(), SelectFileActivity.class);
                    h().startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        b("splitpdf").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent split = new Intent(l(), SplitPdfActivity.class);
                    h().startActivity(split);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        b("extractimages").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent extract = new Intent(l(), ExtractImagesActivity.class);
                    h().startActivity(extract);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        b("extractpage").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                try {
                    Intent extract = new Intent(l(), ExtractPdfPagesActivity.class);
                    h().startActivity(extract);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        b("topdfconverter").i = new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {

                try {
                    Intent to = new Intent(l(), ImageToPDFActivity.class);
                    h().startActivity(to);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
        // Rate, share and other-apps entries use separate listener classes that receive this
        // fragment.
        b("rate").i = new RatePrefClickListener(this);

        b("shareapp").i = new ShareAppPrefListener(this);
        b("myapps").i = new OpenMarketPrefListener(this);
    }
}
