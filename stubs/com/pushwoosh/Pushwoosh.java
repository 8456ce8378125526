// Stand-in for the Pushwoosh SDK's Pushwoosh: there is no Pushwoosh server here, so registering
// for pushes hands back a random token, made once and kept in the app's preferences (or, without
// an application, for the life of the process). The result arrives on the main thread.
package com.pushwoosh;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

import java.util.UUID;

public class Pushwoosh {

    private static final String PREFS = "pushwoosh_stand_in";
    private static final String KEY_TOKEN = "token";
    private static Pushwoosh sInstance;

    private String mToken;

    private Pushwoosh() {
    }

    public static synchronized Pushwoosh getInstance() {
        if (sInstance == null) {
            sInstance = new Pushwoosh();
        }
        return sInstance;
    }

    public void registerForPushNotifications(
            final Callback<String, RegisterForPushNotificationsException> callback) {
        final String token = getToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.process(Result.<String, RegisterForPushNotificationsException>fromData(token));
            }
        });
    }

    private synchronized String getToken() {
        if (mToken != null) {
            return mToken;
        }
        SharedPreferences prefs = null;
        Application app = currentApplication();
        if (app != null) {
            prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
            mToken = prefs.getString(KEY_TOKEN, null);
        }
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString(KEY_TOKEN, mToken).apply();
            }
        }
        return mToken;
    }

    /**
     * The running application, which the SDK is not handed; null where it can't be found.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
