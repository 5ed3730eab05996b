/*
 * Initializes the Mobile Ads SDK on whichever thread runs this task, then switches to the UI
 * thread to load an ad into the activity's static adView. The request carries an AdMob network
 * extras bundle with the npa key set to "1".
 */
package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.MergePdfActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

public class AdLoadTask implements Runnable {
    public AdLoadTask(MergePdfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        com.google.android.gms.ads.MobileAds.initialize(activity);
        // Ad loading touches a view, so it is posted to the UI thread. The null check skips the
        // request when no adView has been assigned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if(MergePdfActivity.adView!=null) {//load ad
                   Bundle extras = new Bundle();
                   extras.putString("npa", "1");
                 
                   com.google.android.gms.ads.AdRequest.Builder builder=new com.google.android.gms.ads.AdRequest.Builder();
                   builder.addNetworkExtrasBundle(AdMobAdapter.class,extras);
                   com.google.android.gms.ads.AdRequest request=builder.build();
                   MergePdfActivity.adView.loadAd(request);
               }
            }
        });
    }
    
    public final MergePdfActivity activity;
}
