/*
 * Registers the device with Pushwoosh at construction, starting from the token cached in
 * Preferences; any different token the registration callback delivers is persisted and reported to
 * the listener. checkMessage turns a push-launch Intent into an in-app "cmd" URL. Static helpers
 * read and write the push settings kept in Preferences.
 */
package com.cybetec.services.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.EditText;

import com.cybetec.BuildFlavor;
import com.cybetec.module.application.Preferences;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.notification.PushwooshNotificationSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class PushWooshManager {

    /**
     * May be null; setPushToken checks before notifying.
     */
    private PushTokenListener mListener;
    private String mPushToken;

    public PushWooshManager(Context context, PushTokenListener listener) {
        mListener = listener;

        // The cached token stays in use until the callback replaces it.
        mPushToken = Preferences.getInstance().getPushToken();
        LogSystem.d("PushWooshManager onStartup " + mPushToken);

        try {
            final Pushwoosh pushwoosh = Pushwoosh.getInstance();
            pushwoosh.registerForPushNotifications(new Callback<String, RegisterForPushNotificationsException>() {
                @Override
                public void process(@NonNull Result<String, RegisterForPushNotificationsException> result) {
                    if (result.isSuccess()) {
                        // Logs the previous token, since setPushToken runs after the log line.
                        LogSystem.d("PushWooshManager register success " + mPushToken);
                        setPushToken(result.getData());
                    } else {
                        LogSystem.d("PushWooshManager register failed");
                    }
                }
            });

            if ("#ff1130" != null) {
                // Color.parseColor throws IllegalArgumentException on a malformed colour; the
                // catch below absorbs it.
                PushwooshNotificationSettings.setNotificationIconBackgroundColor(Color.parseColor("#ff1130"));
            }

        } catch (Exception e) {
            // Setup failures are only printed, so the manager still exists with the cached token.
            e.printStackTrace();
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String checkMessage(Intent intent) {
        if (intent != null) {
            // Prefers the "ll" field of the PUSH_RECEIVE_EVENT JSON. If that extra is absent, or
            // getString throws because "ll" is missing, it falls back to the "l" extra; with
            // neither, the result is null.
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                String json = intent.getStringExtra("PUSH_RECEIVE_EVENT");
                try {
                    JSONObject obj = new JSONObject(json);
                    String url = obj.getString("ll");
                    if (url != null) {
                        return handlePushUrl(url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            if (intent.hasExtra("l")) {
                return handlePushUrl(intent.getStringExtra("l"));
            }
        }
        return null;
    }

    private String handlePushUrl(String url) {
        if (BuildFlavor.SPORT_1.isCurrent() && url.startsWith("http")) {
            return Utils.buildUrl("cmd", "gmplugincharltonlink/" + url.substring(url.lastIndexOf("http")));
        } else {
            // Any other URL keeps its path, with its scheme replaced by "cmd".
            return Utils.replaceScheme(url, "cmd");
        }
    }

    public void alertToken(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The token is shown in an EditText so it can be selected.
        EditText editText = new EditText(context);
        editText.setText(mPushToken);
        builder.setTitle("Your push token")
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }

    private void setPushToken(String token) {
        // An unchanged token is neither persisted nor reported.
        if (!TextUtils.equals(mPushToken, token)) {
            mPushToken = token;
            LogSystem.d("PushWooshManager token " + mPushToken);
            Preferences.getInstance().setPushToken(mPushToken);
            if (mListener != null) {
                mListener.onPushTokenChanged(mPushToken);
            }
        }
    }

    /**
     * Writes the preference and the Pushwoosh setting together so the two agree.
     */
    public static void enablePushes(boolean enable) {
        // preference
        Preferences.getInstance().enablePushes(enable);

        // pushwoosh
        PushwooshNotificationSettings.enableNotifications(enable);
    }

    public static boolean arePushesEnabled() {
        return Preferences.getInstance().arePushesEnabled();
    }

    public static String getPushToken() {
        return Preferences.getInstance().getPushToken();
    }
}
