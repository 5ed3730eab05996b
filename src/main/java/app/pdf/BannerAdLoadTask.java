/*
 * Starts the Mobile Ads SDK and then loads a banner into the activity's shared adView. The
 * initialize call runs on whatever thread runs this task. The request is built and loaded inside
 * runOnUiThread, because views may only be touched on the UI thread. The request carries a network
 * extras bundle for the AdMob adapter.
 */
package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.ImageToPDFActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Initializes MobileAds on the calling thread, then builds the ad request on the UI thread.
 */
public class BannerAdLoadTask implements Runnable {

    public final ImageToPDFActivity activity;

    public BannerAdLoadTask(ImageToPDFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // Called before the UI post, so initialization has already been started when loadAd runs.
        com.google.android.gms.ads.MobileAds.initialize(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // adView is static and may be null; in that case no request is made.
                if (ImageToPDFActivity.adView != null) {

                    Bundle extras = new Bundle();
                    // The AdMob "npa" extra set to "1" asks for non-personalized ads.
                    extras.putString("npa", "1");

                    com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
                    // The bundle is keyed to the AdMob adapter class, so the extra goes with that
                    // network's request.
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    com.google.android.gms.ads.AdRequest adRequest = builder.build();
                    ImageToPDFActivity.adView.loadAd(adRequest);
                }
            }
        });
    }
}
