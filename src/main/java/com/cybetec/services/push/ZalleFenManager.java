/*
 * Registers with the ZalleFen SDK and serves as its notification listener. Each incoming bundle
 * becomes a PANotification, built either from the JSON "pa" payload or from plain bundle keys, and
 * is handed to ZalleFen.buildNotification with a callback that draws the default notification.
 * checkMessage reads the click extras of a launching Intent and returns the URL to open.
 */
package com.cybetec.services.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cybetec.util.LogSystem;

import mobi.zallefen.PANotificationListener;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.utils.PADeviceUtils;

import org.json.JSONObject;

public class ZalleFenManager implements PANotificationListener {

    /**
     * Registration failures are only printed.
     */
    public ZalleFenManager(Context context) {
        try {
            ZalleFen.register(context);
            ZalleFen.setNotificationListener(context, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(final Context context, final Bundle bundle) {

        LogSystem.d("ZalleFen: onMessageReceived " + bundle);

        if (PANotification.bundleContainsPANotification(bundle)) {
            // The ZalleFen payload is JSON under "pa" with fields in object "d". Missing fields
            // become empty strings, and any parse error drops the notification.
            try {
                String paData = bundle.getString("pa");
                JSONObject obj = new JSONObject(paData);
                JSONObject dObj = obj.getJSONObject("d");

                String text = dObj.has("text") ? dObj.getString("text") : "";
                String title = dObj.has("title") ? dObj.getString("title") : "";
                String imageUrl = dObj.has("image_url") ? dObj.getString("image_url") : "";
                String deepLinkUrl = dObj.has("url") ? dObj.getString("url") : "";
                String campaignID = dObj.has("c_id") ? dObj.getString("c_id") : "";

                final PANotification notification = new PANotification.Builder()
                        .text(text)
                        .campaignId(campaignID)
                        .title(title)
                        .url(deepLinkUrl)
                        .imageUrl(imageUrl)
                        .build();

                // The callback captures the final notification built above and draws it with the
                // SDK's default layout.
                ZalleFen.buildNotification(context, bundle, notification, new PANotificationListener() {
                    @Override
                    public void onMessageReceived(Context paContext, Bundle paBundle) {
                        ZalleFen.buildDefaultNotification(paContext, notification, paBundle);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Handles bundles without a ZalleFen payload.
            String deepLinkUrl = null;
            String buttonLabel = null;
            if (bundle != null) {
                // The link moves from "l" to "ll" before the bundle is passed on to
                // buildNotification.
                deepLinkUrl = bundle.getString("l");
                if (deepLinkUrl != null) {
                    bundle.remove("l");
                    bundle.putString("ll", deepLinkUrl);
                }
                // The button label "b" is passed through the imageUrl slot.
                buttonLabel = bundle.containsKey("b") ? bundle.getString("b") : null;
            }
            // Body text comes from "title" and the heading from "header", falling back to the
            // application name.
            String text = bundle.getString("title");
            String title = (bundle.getString("header") != null) ? bundle.getString("header") : PADeviceUtils.getApplicationName(context);
            String sound = bundle.getString("s");
            final PANotification notification = new PANotification.Builder()
                    .campaignId(null)
                    .text(text)
                    .sound(sound)
                    .title(title)
                    .url(deepLinkUrl)
                    .imageUrl(buttonLabel)
                    .build();

            ZalleFen.buildNotification(context, bundle, notification, new PANotificationListener() {
                @Override
                public void onMessageReceived(Context paContext, Bundle paBundle) {
                    ZalleFen.buildDefaultNotification(paContext, notification, paBundle);
                }
            });
        }
    }

    /**
     * Only intents carrying both PUSH_RECEIVE_EVENT and PANotificationClickType reach the click
     * handler; anything else yields null.
     */
    public String checkMessage(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                if (intent.getExtras().containsKey("PANotificationClickType")) {
                    return checkForPushNotificationClicks(intent);
                }
            }
        }
        return null;
    }

    public String checkForPushNotificationClicks(Intent intent) {

        String uri;
        // Intent.getExtras returns a copy, so the click type is still readable below after being
        // removed from the intent; a second check on the same intent then finds no click type.
        Bundle extras = intent.getExtras();
        String paBundleKey = "PANotificationClickType";
        intent.removeExtra(paBundleKey);

        if (extras != null) {
            String clickType = extras.getString(paBundleKey);
            if (clickType != null) {
                // Default, SmallView, Main and Enrichment clicks return PAArticleUrl; an unknown
                // type gives null.
                if (clickType.equals("Default") || clickType.equals("SmallView") || clickType.equals("Main")) {
                    uri = extras.getString("PAArticleUrl");
                    return uri;
                } else if (clickType.equals("Video")) {
                    uri = extras.getString("PAVideoUrl");
                } else if (clickType.equals("Enrichment")) {
                    uri = extras.getString("PAArticleUrl");
                    return uri;
                }
            }
        }
        return null;
    }
}
