// Stand-in for the AppsFlyer SDK's AppsFlyerLib: there is no attribution server here, so events
// and launches are only logged with android.util.Log, and starting tracking reports to the
// conversion listener that no install data could be loaded. A deep link in the activity's intent
// is passed on to the listener as {"link": uri}.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib sInstance;

    private AppsFlyerConversionListener mListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (sInstance == null) {
            sInstance = new AppsFlyerLib();
        }
        return sInstance;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        mListener = listener;
    }

    public void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent() != null ? activity.getIntent().getData() : null;
        if (link != null && mListener != null) {
            mListener.onAppOpenAttribution(Collections.singletonMap("link", link.toString()));
        }
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking " + devKey);
        final AppsFlyerConversionListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInstallConversionFailure("attribution server not available");
                }
            });
        }
    }

    public void trackAppLaunch(Context context, String devKey) {
        Log.i(TAG, "app launch " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }
}
