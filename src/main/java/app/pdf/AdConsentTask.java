package app.pdf;

import android.os.Bundle;

import com.garsano.pdfview.MainActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * b.r.m.u runs on the calling thread. The ad request is then built and sent on the UI thread.
 */
public class AdConsentTask implements Runnable {
    public final MainActivity activity;

    public AdConsentTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        b.r.m.u(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //request non-personalized ads
                if (MainActivity.adView != null) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    c.d.b.b.a.e_2.a_2 builder = new c.d.b.b.a.e_2.a_2();
                    builder.a(AdMobAdapter.class, extras);
                    c.d.b.b.a.e_2 adRequest = new c.d.b.b.a.e_2(builder);
                    MainActivity.adView.b(adRequest);
                }
            }
        });
    }
}
