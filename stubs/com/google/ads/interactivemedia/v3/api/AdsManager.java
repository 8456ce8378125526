// Stand-in for the Google IMA SDK's AdsManager: plays the ads of one response. The stand-in
// loader never gets a response, so none is made.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void removeAdEventListener(AdEvent.AdEventListener listener);

    void init();

    void start();

    void destroy();

    Ad getCurrentAd();
}
