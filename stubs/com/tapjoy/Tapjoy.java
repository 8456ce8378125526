// Stand-in for the Tapjoy SDK's Tapjoy: there is no Tapjoy server here, so connect() answers that
// it did not connect, and activity starts and stops are only logged.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Tapjoy {

    private static final String TAG = "Tapjoy";
    private static boolean sDebug;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey) {
        Log.w(TAG, "connect " + sdkKey + ": service not available");
        return false;
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebug = enabled;
    }

    public static void onActivityStart(Activity activity) {
        if (sDebug) {
            Log.d(TAG, "start " + activity.getClass().getSimpleName());
        }
    }

    public static void onActivityStop(Activity activity) {
        if (sDebug) {
            Log.d(TAG, "stop " + activity.getClass().getSimpleName());
        }
    }
}
