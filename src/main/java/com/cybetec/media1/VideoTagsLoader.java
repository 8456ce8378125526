/*
 * Requests a video ad from a tag URL through the IMA SDK and passes each ad's lifecycle on to an
 * AdCallbacks listener. The loader answers asynchronously: onAdsManagerLoaded stores and
 * initialises the AdsManager, whose events then pause or resume content, start the ad and report
 * taps. The class also acts as the SDK's VideoAdPlayer and progress provider, but playback itself
 * is left to the listener, which gets an AdInfo from loadAd and supplies progress on demand. Calls
 * go init, then load, then destroy; the mDestroyed flag catches answers that arrive after destroy.
 */
package com.cybetec.media1;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.cybetec.media1.model.AdInfo;
import com.cybetec.util.LogSystem;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.lang.reflect.Field;

class VideoTagsLoader implements
        AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener,
        VideoAdPlayer,
        ContentProgressProvider {
    /**
     * Ad tag URL passed to every AdsRequest built by load.
     */
    private String mAdId;
    private ImaSdkFactory mImaSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;

    /**
     * Ad built by the latest loadAd call; TAPPED reads its click URL, and completion or destroy
     * clears it.
     */
    private AdInfo loadedAd;

    /**
     * Set by destroy and cleared by load, so a manager that arrives late for a destroyed loader is
     * thrown away.
     */
    private boolean mDestroyed;

    interface AdCallbacks {
        void onAdLoaded(AdInfo ad);

        void pauseContentForAdPlayback();

        void resumeContentForAdPlayback();

        void onAdError();

        VideoProgressUpdate getAdProgress();

        VideoProgressUpdate getContentProgress();

        void onAdTapped(String clickThroughUrl);
    }

    /**
     * Receiver of all ad events; null before init and after destroy, so every use checks it first.
     */
    private AdCallbacks mListener;

    VideoAdPlayer.VideoAdPlayerCallback videoAdCallback;

    /**
     * Registers this object for both load errors and load results, so a later load only has to
     * build and send a request.
     */
    VideoTagsLoader(Context context, String id) {
        mAdId = id;
        mImaSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings settings = mImaSdkFactory.createImaSdkSettings();
        mAdsLoader = mImaSdkFactory.createAdsLoader(context, settings);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    public void init(AdCallbacks listener) {
        mListener = listener;
    }

    /**
     * Drops the listener and any live manager; a request still in flight is handled by the
     * mDestroyed check when its answer arrives.
     */
    public void destroy() {
        mDestroyed = true;
        videoAdCallback = null;
        mListener = null;
        loadedAd = null;
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    /**
     * Uses this object as both the ad player and the content progress source, so the SDK's
     * progress polls reach the listener.
     */
    public void load(ViewGroup container) {
        AdDisplayContainer adDisplayContainer = mImaSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(container);
        adDisplayContainer.setPlayer(this);

        AdsRequest request = mImaSdkFactory.createAdsRequest();
        request.setAdTagUrl(mAdId);
        request.setAdDisplayContainer(adDisplayContainer);
        request.setContentProgressProvider(this);

        // Cleared before the request so that reusing a destroyed loader accepts the next manager.
        mDestroyed = false;
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        logEvent("onAdsManagerLoaded");
        // The answer came after destroy, so the manager is released right away and never stored.
        if (mDestroyed) {
            adsManagerLoadedEvent.getAdsManager().destroy();
            return;
        }
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        // Initialising the manager leads to the LOADED event, which starts playback in onAdEvent.
        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Both load errors and playback errors from the manager arrive here, and the listener
        // cannot tell them apart.
        logEvent("onAdError " + adErrorEvent.getError().getMessage());
        if (mListener != null) mListener.onAdError();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        logEvent("onAdEvent " + adEvent.getType());
        switch (adEvent.getType()) {
            case ALL_ADS_COMPLETED:
                // After the last ad the manager is released so no more events arrive, and the tap
                // target is cleared.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                loadedAd = null;
                break;

            case CONTENT_PAUSE_REQUESTED:
                // AdsManager wants us to pause the content.
                logEvent("CONTENT_PAUSE_REQUESTED");
                if (mListener != null) mListener.pauseContentForAdPlayback();
                break;

            case CONTENT_RESUME_REQUESTED:
                // AdsManager wants us to resume the content.
                logEvent("CONTENT_RESUME_REQUESTED");
                if (mListener != null) mListener.resumeContentForAdPlayback();
                break;

            // Reached only after init in onAdsManagerLoaded has stored the manager.
            case LOADED:
                 // The ad is loaded, so start it now.
                 mAdsManager.start();
                break;

            case TAPPED:
                // Taps are reported only when loadAd has built an ad, using the click URL read by
                // reflection there, which may still be null.
                if (mListener != null && loadedAd != null) mListener.onAdTapped(loadedAd.clickUrl);
                break;

            default:

                break;
        }
    }

    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        // Only one SDK callback is kept; a second call replaces the first.
        videoAdCallback = videoAdPlayerCallback;
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        // Progress is delegated to the listener; without one the SDK receives null.
        if (mListener != null) return mListener.getAdProgress();
        return null;
    }

    @Override
    public VideoProgressUpdate getContentProgress() {
        if (mListener != null) return mListener.getContentProgress();
        return null;
    }

    @Override
    public void loadAd(String url) {
        // Ignored unless a manager is live, which means after onAdsManagerLoaded and before
        // completion or destroy.
        if (mAdsManager == null) return;

        logEvent("loadAd " + url);
        loadedAd = new AdInfo();
        loadedAd.uri = Uri.parse(url);
        loadedAd.currentPosition = 0;

        loadedAd.ad = mAdsManager.getCurrentAd();
        // Any failure in the lookup below, such as a missing field or a null current ad, is
        // printed and leaves clickUrl unset, and the ad is still reported.
        try {
            // Read the non-public click-through URL of the ad by reflection
            Field f = loadedAd.ad.getClass().getDeclaredField("clickThroughUrl");
            f.setAccessible(true);
            Object value = f.get(loadedAd.ad);
            if (value != null) loadedAd.clickUrl = (String) value;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The listener plays the media at the parsed URI itself; the play, pause, resume and stop
        // calls below only log.
        if (mListener != null) mListener.onAdLoaded(loadedAd);
    }

    @Override
    public void pauseAd() {
        logEvent("pauseAd");
    }

    @Override
    public void playAd() {
        logEvent("playAd");
    }

    @Override
    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        // Clears the stored callback whichever callback is passed in.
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

    private void logEvent(String msg) {
        LogSystem.d(msg);
    }
}
