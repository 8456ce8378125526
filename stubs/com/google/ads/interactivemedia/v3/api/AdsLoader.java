// Stand-in for the Google IMA SDK's AdsLoader: sends ad requests and reports a loaded AdsManager
// or an error to its listeners.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdsLoadedListener(AdsLoadedListener listener);

    void requestAds(AdsRequest request);

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
