package com.cybetec.util;

import android.util.Log;

/**
 * Logging of the engine: messages go to the Android log under the tag of their subsystem.
 */
public class LogSystem {

    /** Default tag for messages given without one. */
    private static final String TAG = "Gaia";

    /** Turns the debug messages off; errors are always logged. */
    public static boolean sDebug = true;

    /**
     * Subsystems whose messages carry their own tag.
     */
    public enum Tag {
        MODULE,
        NETWORK,
        PAGE_BUILDER,
        ANALYTICS;

        String logTag() {
            return TAG + "." + name();
        }
    }

    public static void d(String msg) {
        if (sDebug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void d(Tag tag, String msg) {
        if (sDebug) {
            Log.d(tag.logTag(), String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Tag tag, String msg) {
        Log.e(tag.logTag(), String.valueOf(msg));
    }
}
