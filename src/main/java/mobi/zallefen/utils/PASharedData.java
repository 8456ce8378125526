package mobi.zallefen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in a shared preferences file of its own.
 */
public class PASharedData {

    private static final String PREFS_NAME = "ZalleFenPrefs";
    private static PASharedData sInstance;
    private final SharedPreferences mPrefs;

    private PASharedData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PASharedData getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PASharedData(context);
        }
        return sInstance;
    }

    public String getPrefString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public void setPrefString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setPrefBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getPrefInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setPrefInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }
}
