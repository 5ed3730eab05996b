package com.google.android.gms.ads.mediation;

/**
 * Stand-in for the Google Mobile Ads SDK's MediationExtrasReceiver (the SDK is not served from
 * Maven Central): marks an adapter class that takes extras through
 * AdRequest.Builder.addNetworkExtrasBundle.
 */
public interface MediationExtrasReceiver {
}
