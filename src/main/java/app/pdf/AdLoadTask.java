package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.MergePdfActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Sends an ad request on the UI thread, and only when the shared adView exists.
 */
public class AdLoadTask implements Runnable {
    public AdLoadTask(MergePdfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        b.r.m.u(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if(MergePdfActivity.adView!=null) {//load ad
                   Bundle extras = new Bundle();
                   // "npa" set to "1" asks AdMob for non-personalized ads.
                   extras.putString("npa", "1");
                 
                   c.d.b.b.a.e_2.a_2 builder=new c.d.b.b.a.e_2.a_2();
                   builder.a(AdMobAdapter.class,extras);
                   c.d.b.b.a.e_2 request=new c.d.b.b.a.e_2(builder);
                   MergePdfActivity.adView.b(request);
               }
            }
        });
    }
    
    public final MergePdfActivity activity;
}
