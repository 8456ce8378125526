// Stand-in for the OneSignal SDK's OneSignal: there is no OneSignal server here, so a report that
// a push was opened is only logged with android.util.Log. The app opens itself for the push.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

public final class OneSignal {

    private OneSignal() {
    }

    public static void handleNotificationOpen(Context context, JSONArray data, boolean fromAlert) {
        Log.i("OneSignal", "push opened" + (fromAlert ? " from an alert: " : ": ") + data);
    }
}
