/*
 * Initializes the Mobile Ads SDK on whichever thread runs this task. It then posts a banner load
 * to the UI thread that asks for non-personalized ads through the AdMob adapter's network extras.
 * The load is skipped while MainActivity's static adView is null, so the task can run before any
 * banner exists.
 */
package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.MainActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * MobileAds.initialize runs on the calling thread. The ad request is then built and sent on the UI thread.
 */
public class AdConsentTask implements Runnable {
    /**
     * Used both as the Context for initialize and to reach the UI thread.
     */
    public final MainActivity activity;

    public AdConsentTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        com.google.android.gms.ads.MobileAds.initialize(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //request non-personalized ads
                if (MainActivity.adView != null) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    com.google.android.gms.ads.AdRequest adRequest = builder.build();
                    MainActivity.adView.loadAd(adRequest);
                }
            }
        });
    }
}
