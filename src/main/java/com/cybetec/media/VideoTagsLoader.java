/*
 * Loads an IMA ad from one ad tag URL and acts as the SDK's VideoAdPlayer, so the chosen ad media
 * goes to its AdCallbacks instead of being rendered here. The constructor creates the AdsLoader
 * and registers for its results, and load() sends a request whose display container uses this
 * object as player. onAdsManagerLoaded initializes the manager and the LOADED event starts it. The
 * SDK then calls loadAd with the media URL, which is stored in loadedAd, and playAd, which passes
 * it to onAdLoaded. init should be called before load: with no AdCallbacks set, errors, progress
 * queries and the loaded ad reach nobody.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.lang.reflect.Field;

public class VideoTagsLoader implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, VideoAdPlayer {

    /**
     * Replaces any earlier callbacks; destroy clears them again.
     */
    public void init(AdCallbacks listener){
        mListener = listener;
    }

    public void destroy() {
        // Drops the callbacks: later progress queries reach no listener. The ads manager is
        // destroyed here; the loader keeps its listeners, so a later load still reports.
        if (mAdsManager != null) {
            mAdsManager.removeAdErrorListener(this);
            mAdsManager.removeAdEventListener(this);
            mAdsManager.destroy();
            mAdsManager = null;
        }
        videoAdCallback = null;
        mListener = null;
    }

    /**
     * Each call builds a new request and a new FrameLayout that is never added to a view; results
     * arrive later through onAdsManagerLoaded or onAdError.
     */
    public void load() {
        AdsRequest request = mImaSdkFactory.createAdsRequest();
        AdDisplayContainer adContainer = mImaSdkFactory.createAdDisplayContainer();
        FrameLayout container = new FrameLayout(mContext);
        adContainer.setAdContainer(container);
        request.setAdTagUrl(mAdId);
        // Registering this object as player makes the SDK drive playback through loadAd, playAd
        // and the other VideoAdPlayer methods below.
        adContainer.setPlayer(this);
        request.setAdDisplayContainer(adContainer);
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        logEvent("onAdsManagerLoaded");
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        // Listeners are attached first so onAdEvent sees the LOADED event that starts the ad.
        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        logEvent("onAdError " + adErrorEvent.getError().getMessage());
        // Loader and manager errors both arrive here; without callbacks they are dropped.
        if (mListener != null) {
            mListener.onAdError();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        logEvent("onAdEvent " + adEvent.getType());
        // Only LOADED is acted on; every other event type is just logged.
        if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
            mAdsManager.start();
        }
    }

    public class AdInfo {
        public Uri uri;
        public int currentPosition;
        public int duration;
        public float currentProgress;
        public Ad ad;
        public String clickUrl;
    }

    /**
     * onAdLoaded is called from playAd, getProgress from getAdProgress and onAdError from
     * onAdError.
     */
    public interface AdCallbacks {
        void onAdLoaded(AdInfo info);
        VideoProgressUpdate getProgress();
        void onAdError();
    }

    /**
     * Set by loadAd and sent as is by playAd, so it stays null, or keeps the previous ad, when
     * loadAd returns early.
     */
    AdInfo loadedAd;

    VideoTagsLoader(Context context, String tag) {
        mContext = context;
        mAdId = tag;
        
        // Create an AdsLoader.
        mImaSdkFactory = ImaSdkFactory.getInstance();
        mImaSdkSettings = mImaSdkFactory.createImaSdkSettings();
        mAdsLoader = mImaSdkFactory.createAdsLoader(mContext, mImaSdkSettings);
        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        videoAdCallback = videoAdPlayerCallback;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        if (mListener != null) {
            return mListener.getProgress();
        }
        return null;
    }


    @Override
    public void loadAd(String s) {
        // Before onAdsManagerLoaded there is no current ad to read, so the call is ignored.
        if (mAdsManager == null)
            return;
        logEvent("loadAd " + s);
        loadedAd = new AdInfo();
        loadedAd.uri = Uri.parse(s);
        loadedAd.currentPosition = 0;
        loadedAd.ad = mAdsManager.getCurrentAd();
        try {
            // getDeclaredField looks only at the concrete Ad class; if it lacks the field or
            // access fails, the exception is caught and clickUrl stays null.
            final Field field = loadedAd.ad.getClass().getDeclaredField("clickThroughUrl");
            field.setAccessible(true);
            final Object value = field.get(loadedAd.ad);
            if (value != null)
                loadedAd.clickUrl = (String)value;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void pauseAd() {
        logEvent("pauseAd");
    }

    @Override
    public void playAd() {
        logEvent("playAd");
        if (mListener != null) {
            mListener.onAdLoaded(loadedAd);
        }
    }

    @Override
    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        // Clears the stored callback, whichever callback is passed.
        videoAdCallback = null;
    }

    @Override
    public void resumeAd() {
        logEvent("resumeAd");
    }

    @Override
    public void stopAd() {
        logEvent("stopAd");
    }

    private void logEvent(String s) {}


    private Context mContext;
    private String mAdId;
    public VideoAdPlayerCallback videoAdCallback;
    private ImaSdkFactory mImaSdkFactory;
    private ImaSdkSettings mImaSdkSettings;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private AdCallbacks mListener;
}
