// Stand-in for the Localytics SDK's Localytics: logs the push opens it is given with
// android.util.Log instead of reporting them.
package com.localytics.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class Localytics {

    private Localytics() {
    }

    public static void handlePushNotificationOpened(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Log.i("Localytics", "push opened " + (extras != null ? extras.keySet() : "[]"));
    }
}
