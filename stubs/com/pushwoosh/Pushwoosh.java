// Stand-in for the Pushwoosh SDK's Pushwoosh: there is no Pushwoosh server here, so registering
// for pushes hands back a random token, made once for the life of the process (the app keeps the
// token it is given). The result arrives on the main thread.
package com.pushwoosh;

import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

import java.util.UUID;

public class Pushwoosh {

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
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
