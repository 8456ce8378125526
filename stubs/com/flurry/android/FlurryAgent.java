// Stand-in for the Flurry Analytics SDK's FlurryAgent: logs the sessions and settings it is given
// with android.util.Log instead of sending them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "Flurry";
    private static String sApiKey;

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.i(TAG, "init " + apiKey);
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, sApiKey + " session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, sApiKey + " session end " + context.getClass().getSimpleName());
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.i(TAG, sApiKey + " capture uncaught exceptions " + capture);
    }
}
