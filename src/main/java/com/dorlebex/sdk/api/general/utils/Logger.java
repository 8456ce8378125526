/*
 * Sends debug and error messages to the Android log under the tag prefixed with "Dorlebex/"; a
 * null message is logged as "null".
 */
package com.dorlebex.sdk.api.general.utils;

import android.util.Log;

/**
 * The panel SDK's logger.
 */
public class Logger
{
    private static final String PREFIX = "Dorlebex/";

    public static void debug(String tag, String message)
    {
        Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void error(String tag, String message)
    {
        Log.e(PREFIX + tag, String.valueOf(message));
    }
}
