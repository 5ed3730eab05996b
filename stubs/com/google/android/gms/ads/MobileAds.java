package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds (the SDK is not served from Maven Central).
 * The stand-in ads (see AdView) need no SDK set-up and use no network, so initialize has nothing
 * to do.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
