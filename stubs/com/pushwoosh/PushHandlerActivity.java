// Stand-in for the Pushwoosh SDK's PushHandlerActivity: opens the app for a push that was tapped.
// It passes the push's extras (PUSH_RECEIVE_EVENT and the rest) on to the app's launcher
// activity, unless pushes are disabled, and closes. It needs an <activity> entry in the manifest.
package com.pushwoosh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pushwoosh.notification.PushwooshNotificationSettings;

public class PushHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null && PushwooshNotificationSettings.areNotificationsEnabled()) {
            if (getIntent().getExtras() != null) {
                launch.putExtras(getIntent().getExtras());
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        } else {
            Log.w("Pushwoosh", "push not passed on: no launcher activity, or pushes disabled");
        }
        finish();
    }
}
