package mobi.zallefen.utils;

import android.util.Log;

/**
 * The SDK's logger: every message goes to logcat under one tag.
 */
public class PALogger {

    private static final String TAG = "ZalleFen";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
