package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the panel's settings. They are kept per configuration set (the index), each set in
 * preferences of its own; a setting that is not there gives the default.
 */
public class ConfigReader
{
    private static final String PREFS_PREFIX = "dorlebex_config_";

    public static String getString(Context context, String key, String defaultValue, int index)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX + index, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }
}
