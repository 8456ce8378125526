// Stand-in for the Google IMA SDK's AdEvent: a step in an ad's playback, and its listener. The
// stand-in loader never loads an ad, so none is sent.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    AdEventType getType();

    enum AdEventType {
        ALL_ADS_COMPLETED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, LOADED, TAPPED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
