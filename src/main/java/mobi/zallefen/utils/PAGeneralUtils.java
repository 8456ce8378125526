package mobi.zallefen.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAGeneralUtils {

    /**
     * Push providers, with the class whose presence tells each one. The first one found wins;
     * without any of them the SDK's own push (2) is used.
     */
    private static final Object[][] PUSH_PROVIDERS = {
        {1, "com.pushwoosh.Pushwoosh"},
        {3, "com.plugin.gcm.PushHandlerActivity"},
        {7, "com.adobe.phonegap.push.PushHandlerActivity"},
        {4, "com.parse.Parse"},
        {5, "com.localytics.android.Localytics"},
        {8, "com.onesignal.OneSignal"},
        {9, "com.pushbots.push.Pushbots"},
    };
    private static int sPushProvider = -1;

    /**
     * The SDK key: a custom key set through ZalleFen.setCustomSdkKey, else the manifest's
     * ZalleFen_SdkKey meta-data.
     */
    public static String getSdkKey(Context context) {
        String key = PASharedData.getInstance(context).getPrefString("CUSTOM_SDK_KEY", null);
        if (PAStringUtils.isEmptyString(key)) {
            key = getStringFromMetaDataByKey("ZalleFen_SdkKey", context);
        }
        return key;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : "";
    }

    public static boolean isOutbrainSDKInstalled() {
        return isClassAvailable("com.outbrain.OBSDK.Outbrain");
    }

    /**
     * Whether the app of the given package is installed.
     */
    public static boolean isUrlSchemeAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the class is an activity of this app that other apps may start too. A class named
     * in the extras that PAActivity gets may come from any app, as PAActivity is exported.
     */
    public static boolean isExportedActivity(Context context, String className) {
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).exported;
        } catch (Exception e) {
            // no such activity, or no name
            return false;
        }
    }

    public static boolean isActivityAvailableForIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isPermissionAvailable(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The push provider that delivers the messages: 1 Pushwoosh, 2 ZalleFen, 3 GCM plugin,
     * 4 Parse, 5 Localytics, 7 PhoneGap push plugin, 8 OneSignal, 9 PushBots.
     */
    public static synchronized int getCurrentPushProvider() {
        if (sPushProvider == -1) {
            sPushProvider = 2;
            for (Object[] provider : PUSH_PROVIDERS) {
                if (isClassAvailable((String) provider[1])) {
                    sPushProvider = (Integer) provider[0];
                    break;
                }
            }
        }
        return sPushProvider;
    }

    /**
     * The bundle as a JSON array holding one object with its string values.
     */
    public static JSONArray bundleAsJsonArray(Bundle bundle) {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    object.put(key, String.valueOf(bundle.get(key)));
                } catch (Exception e) {
                    PALogger.logError("Could not add " + key + " to JSON");
                }
            }
        }
        array.put(object);
        return array;
    }

    public static String getStringFromMetaDataByKey(String key, Context context) {
        Bundle metaData = getMetaData(context);
        if (metaData == null || metaData.get(key) == null) {
            return null;
        }
        return String.valueOf(metaData.get(key));
    }

    /**
     * A resource id given in the manifest's meta-data (android:resource), or 0.
     */
    public static int getResourceFromMetaDataByKey(String key, Context context) {
        Bundle metaData = getMetaData(context);
        return metaData != null ? metaData.getInt(key, 0) : 0;
    }

    /**
     * The id of the app's drawable of that name, or 0.
     */
    public static int getDrawableByName(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            PALogger.logError("Could not read the manifest meta-data: " + e.getMessage());
            return null;
        }
    }

    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
