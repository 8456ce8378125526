// Stand-in for Google Mobile Ads' InterstitialAd: no ad network is reachable, so every load ends,
// on the main thread after loadAd returns, in onAdFailedToLoad(ERROR_CODE_NO_FILL); it is never
// loaded, and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private String mAdUnitId;
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "interstitial " + mAdUnitId + " is not loaded");
    }

    public void loadAd(AdRequest request) {
        Log.d("Ads", "interstitial " + mAdUnitId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
