// Stand-in for the Google IMA SDK's AdErrorEvent: an ad request's failure, and its listener.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {

    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
