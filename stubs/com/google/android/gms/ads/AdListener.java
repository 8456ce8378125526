// Stand-in for Google Mobile Ads' AdListener: the callbacks an ad view or interstitial reports
// its load result through. Each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
