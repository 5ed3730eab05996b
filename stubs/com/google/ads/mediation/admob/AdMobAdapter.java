package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter (the SDK is not served from Maven
 * Central): the app only names its class, as the key of the extras bundle (e.g. "npa") in
 * AdRequest.Builder.addNetworkExtrasBundle.
 */
public final class AdMobAdapter implements MediationExtrasReceiver {
}
