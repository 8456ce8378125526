package com.groboot.zallefen;

import android.content.Context;

import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;

/**
 * The SDK's own push provider: the app's token on the push service and the device id that it
 * reports opened messages with.
 */
public class PushManager {

    private static PushManager sInstance;
    private final Context mContext;

    private PushManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushManager(context);
        }
        return sInstance;
    }

    /** The app's token: its SDK key. */
    public String getZalleFenAppToken() {
        return PAGeneralUtils.getSdkKey(mContext);
    }

    public String getDeviceId() {
        return PADeviceUtils.getDeviceId(mContext);
    }
}
