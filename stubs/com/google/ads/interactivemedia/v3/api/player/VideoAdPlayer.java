// Stand-in for the Google IMA SDK's VideoAdPlayer: the app's player as the SDK drives it, and the
// callback through which the player reports playback back to the SDK.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onError();

        void onEnded();
    }
}
