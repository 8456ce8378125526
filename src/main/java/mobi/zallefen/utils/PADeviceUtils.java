package mobi.zallefen.utils;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.UUID;

public class PADeviceUtils {

    /**
     * The device's ANDROID_ID, or an id made once and kept in the settings when there is none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (PAStringUtils.isEmptyString(id)) {
            PASharedData data = PASharedData.getInstance(context);
            id = data.getPrefString("DEVICE_ID", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                data.setPrefString("DEVICE_ID", id);
            }
        }
        return id;
    }

    /**
     * The advertising id from Google Play services when they are in the app (off the main thread
     * only), else null.
     */
    public static String getAdvertisingId(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            return (String) getId.invoke(info);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getApplicationName(Context context) {
        return PAGeneralUtils.getApplicationName(context);
    }
}
