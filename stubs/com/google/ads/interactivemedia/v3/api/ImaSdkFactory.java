// Stand-in for the Google IMA SDK's ImaSdkFactory. No ad server is reachable, so every request of
// its AdsLoader ends, on the main thread after requestAds returns, in an AdErrorEvent (no ads)
// to the loader's error listeners; no AdsManager is ever loaded.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImaSdkFactory {

    private static ImaSdkFactory sInstance;

    private ImaSdkFactory() {
    }

    public static synchronized ImaSdkFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ImaSdkFactory();
        }
        return sInstance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        // No ad is ever shown, so the container keeps neither the view nor the player.
        return new AdDisplayContainer() {
            @Override
            public void setAdContainer(ViewGroup container) {
            }

            @Override
            public void setPlayer(VideoAdPlayer player) {
            }
        };
    }

    public AdsRequest createAdsRequest() {
        return new Request();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        return new Loader();
    }

    /**
     * Keeps only the tag URL, for the loader's log line: no ad plays, so nothing else is used.
     */
    private static class Request implements AdsRequest {
        String mAdTagUrl;

        @Override
        public void setAdTagUrl(String url) {
            mAdTagUrl = url;
        }

        @Override
        public void setAdDisplayContainer(AdDisplayContainer container) {
        }

        @Override
        public void setContentProgressProvider(ContentProgressProvider provider) {
        }
    }

    private static class Loader implements AdsLoader {
        private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            mErrorListeners.add(listener);
        }

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            // Never called: no response ever loads.
        }

        @Override
        public void requestAds(AdsRequest request) {
            final AdError error = new AdError("No ads for " + ((Request) request).mAdTagUrl);
            Log.d("IMA", error.getMessage());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AdErrorEvent event = new AdErrorEvent() {
                        @Override
                        public AdError getError() {
                            return error;
                        }
                    };
                    for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
                        listener.onAdError(event);
                    }
                }
            });
        }
    }
}
