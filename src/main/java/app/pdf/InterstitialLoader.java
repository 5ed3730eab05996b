package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.ImageToPDFActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Calls b.r.m.u on the calling thread, then builds the ad request on the UI thread.
 */
public class InterstitialLoader implements Runnable {

    public final ImageToPDFActivity activity;

    public InterstitialLoader(ImageToPDFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        b.r.m.u(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // adView is static and may be null; in that case no request is made.
                if (ImageToPDFActivity.adView != null) {

                    Bundle extras = new Bundle();
                    // The AdMob "npa" extra set to "1" asks for non-personalized ads.
                    extras.putString("npa", "1");

                    c.d.b.b.a.e_2.a_2 builder = new c.d.b.b.a.e_2.a_2();
                    builder.a(AdMobAdapter.class, extras);
                    c.d.b.b.a.e_2 adRequest = new c.d.b.b.a.e_2(builder);
                    ImageToPDFActivity.adView.b(adRequest);
                }
            }
        });
    }
}
