package mobi.zallefen;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.groboot.zallefen.PushManager;
import com.localytics.android.Localytics;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAParseManager;
import mobi.zallefen.external.PAPushBotsManager;
import mobi.zallefen.external.PAPushWooshManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PAPushProviderTask;
import mobi.zallefen.webservice.PASenderListener;

import org.json.JSONObject;

/**
 * This activity starts when a notification or a supported URL scheme has been opened.
 * In any way even in case an exception has occured, we must start the parent activity to complete the workflow.
 */
public class PAActivity extends Activity {

    /** Use this Activity to store these members for later statistics use. */
    private PANotification mNotification;
    private PAArticle mArticle;
    private PAFeature mFeature;
    private PACampaign mCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* URL Schemes */
        if (getIntent().getData() != null) {

            Uri data = getIntent().getData();
            if (data != null) {
                handleUrlScheme(data);
            }

        }
        else
        /* Normal notifications (not URL schemes) */
        {
            /* When the user touches a notification, Android will send the registered activity a PendingIntent that we created with
            an associated Bundle object. We can then parse that bundle object. */

            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                handleMessage(bundle);
            } else {
                handleMessage(new Bundle());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

            /* URL Schemes */
        if (getIntent().getData() != null) {

            Uri data = getIntent().getData();
            if (data != null) {
                handleUrlScheme(data);
            }

        }
        else
        /* Normal notifications (not URL schemes) */
        {
            /* When the user touches a notification, Android will send the registered activity a PendingIntent that we created with
            an associated Bundle object. We can then parse that bundle object. */

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                handleMessage(bundle);
            }
        }

    }

    /* URL Schemes */
    private void handleUrlScheme(Uri data) {

        // Supported forms:
        //      {scheme}://notifications/test?notification_id={push_id}
        //      {scheme}://sdk_key/set/{sdk_key}?sender_id={sender_id}

        String host = data.getHost(); // "notifications"
        if (host != null) {

            if (host.equals("notifications")) {
                List<String> segments = data.getPathSegments();
                if (segments != null) {
                    if (segments.size() > 0) {
                        String command = segments.get(0); // "test"
                        if (command.equals("test")) {
                            String notificationId = data.getQueryParameter("notification_id");
                            if (notificationId != null) {

                                startActivity(getDefaultIntentForMainActivity(getIntent().getExtras()));

                                Toast toast = Toast.makeText(PAActivity.this, "Test notification will be sent to your device shortly.", Toast.LENGTH_LONG);
                                toast.show();

                                // Sending the test:
                                ZalleFen.sendTestNotification(getApplicationContext(), notificationId, new PASenderListener() {
                                    @Override
                                    public void response(int statusCode, String urlAPI, JSONObject packet) {

                                        PALogger.log("Finished sending test notification");

                                        PAActivity.this.finish();

                                    }
                                });

                            }
                        }
                    }
                }
            }
            else if (host.equals("sdk_key")) {
                List<String> segments = data.getPathSegments();
                if (segments != null) {
                    if (segments.size() > 0) {
                        String command = segments.get(0); // "set"
                        if (command.equals("set")) {
                            String sdkKey = segments.size() > 1 ? segments.get(1) : null;

                            if (sdkKey != null) {

                                String senderId = data.getQueryParameter("sender_id");
                                if (senderId != null) {
                                    if (!senderId.equals("")) {
                                        // Set custom sender ID:
                                        ZalleFen.setCustomSenderId(getApplicationContext(), senderId);
                                    }
                                }

                                ZalleFen.setCustomSdkKey(getApplicationContext(), sdkKey);

                                // Register with SDK Key and custom sender ID:
                                ZalleFen.register(getApplicationContext());

                                if (senderId != null) {
                                    if (!senderId.equals("")) {
                                        // Toast:
                                        Toast toast = Toast.makeText(PAActivity.this, "Setting your sdk key and sender id...", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                    else {
                                        // Toast:
                                        Toast toast = Toast.makeText(PAActivity.this, "Setting your sdk key...", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                                else {
                                    // Toast:
                                    Toast toast = Toast.makeText(PAActivity.this, "Setting your sdk key...", Toast.LENGTH_LONG);
                                    toast.show();
                                }

                                // Refreshing the activity
                                startActivity(getDefaultIntentForMainActivity(getIntent().getExtras()));

                            }

                        }
                    }
                }
            }
        }
    }

    /* Normal notifications (not URL schemes) */
    private void handleMessage(Bundle bundle) {

        try {

            // Start measuring time from now:
            final long timestampOfClick = System.currentTimeMillis();

            /* Deciphering the notification: */

            // Extract notification and campaign info:
            mNotification = new PANotification(new JSONObject(bundle.getString("PANotification")));
            if (bundle.containsKey("PACampaign")) {
                mCampaign = new PACampaign(new JSONObject(bundle.getString("PACampaign")));
            }

            /* Now we need to act per the type of notification click */

            /* Start notification pending intent and set target activity at the main application */
            Intent mainIntent = getIntent();
            String pendingIntentId = mainIntent.getAction();

            /* Poll view clicks handling */
            if (pendingIntentId.startsWith("Poll")) {

                //Get PAPoll object
                PAPoll poll = new PAPoll(new JSONObject(bundle.getString("PAPoll")));

                // Get answer position (-1 if not last poll view type)
                int answerPosition = -1;
                if (bundle.containsKey("PAPosition")) {
                    answerPosition = bundle.getInt("PAPosition");
                }

                //Insert all current extras to poll
                Bundle extras = new Bundle(getIntent().getExtras());

                //Cancel Notification
                cancelCurrentNotification();

                //Report user action
                reportPollClickEvent(poll, pendingIntentId, answerPosition, timestampOfClick);

                //Start intent for Poll activity dialog.
                Intent pollsIntent = new Intent(getApplicationContext(), PAPopup.class);

                //Set poll url and notification ID to bundle
                extras.putString("PAPopup_Url", poll.getUrl());
                if (bundle != null && bundle.containsKey("PAIntent")) {
                    extras.putString("PAIntent", bundle.getString("PAIntent"));
                }
                extras.putString("PAPopup_NotificationId", mNotification.getNotificationId());
                extras.putString("PAPopup_ShowResults", answerPosition == -1 ? "false" : "true");
                extras.putString(PAPopup.PAPollArticleUrl, poll.getArticleUrl());

                //Add extras (includes poll url and notification ID)
                pollsIntent.putExtras(extras);

                //Start intent
                startActivity(pollsIntent);
                finish();

                //Return
                return;
            }

            // Bundle for the main activity; stays null when the click type gives nothing to pass on
            Bundle mainActivityBundle = null;

            // Check type of notification handling and its differences:

            if (pendingIntentId.startsWith(PANotificationClickType.PANotificationClickTypeVideo)) {

                String videoUrl = mNotification.getVideoUrl();
                mainActivityBundle = getBundleForMainActivity(mNotification.getUrl(), videoUrl, PANotificationClickType.PANotificationClickTypeVideo, null, null);

                cancelCurrentNotification();
                reportOtherClickEvent("video", timestampOfClick);

            } else if (pendingIntentId.startsWith("Default")) {

                // Handle a default notification click, which opens the Main Activity

                mainActivityBundle = getBundleForMainActivity(mNotification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);

                cancelCurrentNotification();
                reportOtherClickEvent("default", timestampOfClick);

            } else if (pendingIntentId.startsWith(PANotificationClickType.PANotificationClickTypeMain)) {

                mainActivityBundle = getBundleForMainActivity(mNotification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);

                cancelCurrentNotification();
                reportOtherClickEvent("main", timestampOfClick);

            } else if (pendingIntentId.startsWith("SmallView")) {

                // Handle the Small-View notification click

                mainActivityBundle = getBundleForMainActivity(mNotification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);

                cancelCurrentNotification();
                reportOtherClickEvent("small", timestampOfClick);

            } else if (pendingIntentId.startsWith(PANotificationClickType.PANotificationClickTypeEnrichment)) {

                // Inspect the feature's type and act accordingly in case the position of the feature exist:
                if (bundle.containsKey("PAPosition")) {

                    int positionOfFeature = bundle.getInt("PAPosition");
                    mFeature = mCampaign.getSelectedTemplate().getFeatureByPosition(positionOfFeature);

                    if (mFeature.getType().equals("content_feed") || mFeature.getType().equals("external_content") || mFeature.getType().equals("custom_feed")) {

                        // Feed is the only feature that is capable of creating an object out of its data
                        mArticle = new PAArticle(new JSONObject(bundle.getString("PAArticle")));

                        // Track the article's click

                        reportContentClickEvent(timestampOfClick);
                        if (mArticle.isExternal() && mFeature.getData() != null && mFeature.getData().has("view_ext_on_browser") && mFeature.getData().getBoolean("view_ext_on_browser") && mArticle.getUrl() != null && mArticle.getUrl().length() > 0) {

                            // Open article in external browser (not inside webview)

                            openLinkInExternalBrowser(mArticle.getUrl());
                            cancelCurrentNotification();
                            finish();
                            return;

                        } else if (mArticle.isShouldOpenInBrowser() && mArticle.getUrl() != null && mArticle.getUrl().length() > 0) {

                            // Open article url in external browser

                            openLinkInExternalBrowser(mArticle.getUrl());
                            cancelCurrentNotification();
                            finish();
                            return;

                        } else {

                            // Let the main activity open the article
                            mainActivityBundle = getBundleForMainActivity(mArticle.getUrl(), PANotificationClickType.PANotificationClickTypeEnrichment, mArticle.getMediaType(), null);

                        }

                    } else if (mFeature.getType().equals("action_button")) {

                        reportActionButtonClickEvent(timestampOfClick);

                        JSONObject data = mFeature.getData();

                        // Query the data to see if known type of button was clicked
                        if (data.has("type")) {
                            String type = data.getString("type");
                            if (type.equals("share")) {
                                shareMainContent();
                                finish();
                                return;
                            } else if (type.equals("fb")) {
                                String url = "https://www.facebook.com/sharer/sharer.php?u=" + mNotification.getUrl();
                                openLinkInExternalBrowser(url);
                                cancelCurrentNotification();
                                finish();
                                return;
                            } else if (type.equals("wa")) {
                                // Check if Whatsapp exist and set type to whatsapp url
                                if (PAGeneralUtils.isUrlSchemeAvailable(getApplicationContext(), "com.whatsapp")) {
                                    String text = getShareMainContentText();
                                    Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    whatsappIntent.setType("text/plain");
                                    whatsappIntent.setPackage("com.whatsapp");

                                    whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                    startActivity(whatsappIntent);
                                } else {
                                    shareMainContent();
                                }

                                cancelCurrentNotification();
                                finish();
                                return;

                            } else if (type.equals("sms")) {
                                String text = getShareMainContentText();
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setData(Uri.parse("sms:"));
                                smsIntent.putExtra("sms_body", text);

                                if (PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(), smsIntent)) {
                                    startActivity(smsIntent);
                                } else {
                                    shareMainContent();
                                }

                                cancelCurrentNotification();
                                finish();
                                return;

                            } else if (type.equals("email")) {
                                String subject = getShareMainContentTitle();
                                String text = getShareMainContentText();
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, text);

                                if (PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(), emailIntent)) {
                                    startActivity(emailIntent);
                                } else {
                                    shareMainContent();
                                }

                                cancelCurrentNotification();
                                finish();
                                return;

                            } else if (type.equals("cal")) {

                                // Adding a calendar event requires the calendar permission
                                if (PAGeneralUtils.isPermissionAvailable(getApplicationContext(), Manifest.permission.WRITE_CALENDAR)) {

                                    long startDateInMilliseconds = data.getLong("start_date");
                                    long endDateInMilliseconds = data.getLong("end_date");
                                    String title = data.getString("description");
                                    String address = data.getString("address");

                                    Intent intent = new Intent(Intent.ACTION_EDIT);
                                    intent.setType("vnd.android.cursor.item/event");
                                    intent.putExtra("beginTime", startDateInMilliseconds);
                                    intent.putExtra("endTime", endDateInMilliseconds);
                                    intent.putExtra("title", title);
                                    intent.putExtra("eventLocation", address);

                                    if (PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(), intent)) {
                                        startActivity(intent);
                                    }

                                }

                                cancelCurrentNotification();
                                finish();
                                return;

                            } else if (type.equals("video")) {

                                String url = data.getString("url");
                                openLinkInExternalBrowser(url);
                                cancelCurrentNotification();
                                finish();
                                return;

                            } else if (type.equals("url")) {

                                String url = data.getString("url");
                                openLinkInExternalBrowser(url);
                                cancelCurrentNotification();
                                finish();
                                return;

                            } else if (type.equals("nav")) {

                                double latitude = data.getDouble("lat");
                                double longitude = data.getDouble("lng");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude));
                                startActivity(intent);
                                cancelCurrentNotification();
                                finish();
                                return;

                            } else {

                                // "custom" and any other type: proceed to the general notification handling
                                JSONObject customData = null;
                                if (data.has("data")) {
                                    customData = data.getJSONObject("data");
                                    PALogger.log("Custom data for button: " + customData.toString());
                                }
                                mainActivityBundle = getBundleForMainActivity(null, PANotificationClickType.PANotificationClickTypeEnrichment, null, customData);

                            }
                        }
                    }
                }

                // Track the notification's click

                cancelCurrentNotification();
            } else if (pendingIntentId.startsWith("SmallShare")) {

                reportShareClickEvent("small", timestampOfClick);
                shareMainContent();
                finish();
                return;

            } else if (pendingIntentId.startsWith("BigShare")) {

                reportShareClickEvent("main", timestampOfClick);
                shareMainContent();
                finish();
                return;

            } else if (pendingIntentId.startsWith("OutbrainLink")) {

                openLinkInExternalBrowser("http://www.outbrain.com/what-is/default/en-mobile");
                finish();
                return;

            }

            // Start the new Activity out of the info that we have prepared:
            startActivityAccordingToPushProvider(mainActivityBundle);

            // Finish current activity completely:
            finish();

        } catch (Exception exc) {
            PALogger.log("ZalleFen activity general exception: " + exc.getMessage());
            startActivityAccordingToPushProvider(new Bundle());
            cancelCurrentNotification();
            finish();
        }
    }

    private void updatePushProviderStatistics() {
        // Report the click back to Push Provider so its stats are updated:
        try {
            PALogger.log("Going to update PushProvider statistics");

            int pushProvider = PAGeneralUtils.getCurrentPushProvider();
            Bundle b = getIntent().getExtras();

            switch (pushProvider) {

                case 2: // ZalleFen
                    {
                        String notificationId = b.getString("Id");
                        if (notificationId == null)
                        {
                            notificationId = "";
                        }

                        JSONObject paUserBasicData = new JSONObject();
                        paUserBasicData.put("NotificationId", notificationId);
                        paUserBasicData.put("AppToken", PushManager.getInstance(getApplicationContext()).getZalleFenAppToken());
                        paUserBasicData.put("DeviceId", PushManager.getInstance(getApplicationContext()).getDeviceId());
                        paUserBasicData.put("OSVersion", "" + Build.VERSION.SDK_INT);
                        paUserBasicData.put("Layout", "" /* There is no layout */);

                        String urlAPI = "https://ws.zallefen.mobi/User/NotificationOpened";

                        PAPushProviderTask task = new PAPushProviderTask(urlAPI, paUserBasicData.toString());
                        PAPushProviderTask.executeTask(task);
                    }

                    break;
                case 5: // Localytics
                    Localytics.handlePushNotificationOpened(getIntent());
                    break;
                case 4: // Parse
                    PAParseManager.reportPushOpened(getIntent());
                    break;
                case 9: // PushBots
                    PAPushBotsManager.reportPushOpen(this, b);
                    break;
                case 8: // OneSignal
                    OneSignal.handleNotificationOpen(this, PAGeneralUtils.bundleAsJsonArray(b), false);
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            PALogger.logError("Could not report statistics to push provider: " + ex.getLocalizedMessage());
        }
    }

    private void startActivityAccordingToPushProvider(Bundle mainActivityBundle) {
        // Starting the relevant activity:

        int pushProvider = PAGeneralUtils.getCurrentPushProvider();

        // Start based on push provider:
        try {

            if (pushProvider == 3) {
                // GCM plugin
                Intent intent = new Intent(this, Class.forName("com.plugin.gcm.PushHandlerActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mainActivityBundle != null) {
                    intent.putExtra("pushBundle", mainActivityBundle);
                }
                startActivity(intent);
            } else if (pushProvider == 1) {
                // Pushwoosh
                final Intent intent = new Intent(getApplicationContext(), Class.forName("com.pushwoosh.PushHandlerActivity"));
                intent.setAction(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
                if (mainActivityBundle == null) {
                    mainActivityBundle = new Bundle();
                }
                intent.putExtra("PUSH_RECEIVE_EVENT", PAPushWooshManager.bundleToJSON(mainActivityBundle).toString());
                intent.putExtras(mainActivityBundle);
                intent.putExtra("pushBundle", mainActivityBundle);
                startActivity(intent);
            } else if (pushProvider == 7) {
                // PhoneGap push plugin
                Intent intent = new Intent(this, Class.forName("com.adobe.phonegap.push.PushHandlerActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (mainActivityBundle != null) {
                    intent.putExtra("pushBundle", mainActivityBundle);
                }
                startActivity(intent);
            } else {
                startActivity(getDefaultIntentForMainActivity(mainActivityBundle));
            }

        } catch (Exception ex) {
            PALogger.log("Cannot start main application activity" + ex.getMessage());
        }
    }

    /**
     * This method will create the default activity that we should start
     * as soon as the user clicks a notification. <br>
     * If the bundle names an exported activity of this app under "PAIntent", that class is started instead.
     *
     * @param mainActivityBundle {Bundle} The bundle containing information regarding members that may be
     *                           used later or is important when creating the Intent and when the MainActivity
     *                           will start.
     * @return {Intent} An intent that uses this app's MainActivity as it's baseActivity.
     */
    private Intent getDefaultIntentForMainActivity(final Bundle mainActivityBundle) {

        if (mainActivityBundle != null) {
            if (mainActivityBundle.containsKey("PAIntent") && PAGeneralUtils.isExportedActivity(this, mainActivityBundle.getString("PAIntent"))) {

                try {
                    final Intent intent = new Intent();
                    intent.putExtras(mainActivityBundle);
                    intent.setClass(getApplicationContext(), Class.forName(mainActivityBundle.getString("PAIntent")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    return intent;

                } catch (Exception ex) {

                    PALogger.logError(ex.getMessage());

                }

            }
        }

        // We get the Launch Intent for this package, this means we get the default Activity to be started (declared in the manifest).
        String packageName = getPackageName();
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (mainActivityBundle != null) {
            intent.putExtras(mainActivityBundle);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;

    }

    public static class PANotificationKeys {
        public final static String ArticleUrl = "PAArticleUrl";
        public final static String VideoUrl = "PAVideoUrl";
        public final static String MediaType = "PAMediaType";
        public final static String ClickType = "PANotificationClickType";
        public final static String CustomData = "PACustomData";
    }

    public static class PANotificationClickType {
        // The possible click types passed to the main activity:
        // - Main, or:
        // - Enrichment (or sub-View), or;
        // - Video

        public final static String PANotificationClickTypeEnrichment = "Enrichment";
        public final static String PANotificationClickTypeMain = "Main";
        public final static String PANotificationClickTypeVideo = "Video";
    }

    private Bundle getBundleForMainActivity(String articleUrl, String videoUrl, String notificationClickType, String notificationMediaType, JSONObject customData) {
        // Extracting anything that we already got from notification
        // and anything that was sent by the user inside the notification
        Bundle bundleToSend = new Bundle(getIntent().getExtras());

        // Inserting new members which need to be sent to the user's Activity:
        // (null values, except the click type, will not be added to the bundle packet)

        if (articleUrl != null) {
            bundleToSend.putString(PANotificationKeys.ArticleUrl, articleUrl);
        }
        bundleToSend.putString(PANotificationKeys.ClickType, notificationClickType);

        if (notificationMediaType != null) {
            bundleToSend.putString(PANotificationKeys.MediaType, notificationMediaType);
        }

        if (videoUrl != null) {
            bundleToSend.putString(PANotificationKeys.VideoUrl, videoUrl);
        }

        if (customData != null) {
            bundleToSend.putString(PANotificationKeys.CustomData, customData.toString());
        }

        // Clearing any mess that we don't need to send to the user's Activity:
        bundleToSend.remove("PACampaign");
        bundleToSend.remove("PANotification");
        bundleToSend.remove("PAClickType");
        bundleToSend.remove("PAPosition");

        return bundleToSend;
    }

    /**
     * A version of the method above with no video url.
     *
     * @param articleUrl
     * @param notificationClickType
     * @param notificationMediaType
     * @param customData
     * @return
     */
    private Bundle getBundleForMainActivity(String articleUrl, String notificationClickType, String notificationMediaType, JSONObject customData) {
        return getBundleForMainActivity(articleUrl, null, notificationClickType, notificationMediaType, customData);
    }

    /* Shared Logic */

    private void openLinkInExternalBrowser(String recommendArticleUrl) {
        final Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(recommendArticleUrl));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
    }

    private void shareMainContent() {
        // Getting the title and content needed to be shared,
        // according to template that came with the campaign.

        String title = getShareMainContentTitle();
        String text = getShareMainContentText();

        // Creating the intent:
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(intent, mNotification.getTitle()));
    }

    private String getShareMainContentTitle() {
        String title = "";
        try {
            String titleFromServer = mCampaign.getSelectedTemplate().getTranslation("share_subject");

            // Choose between title which came from server or our own notification title:
            title = (titleFromServer != null) ? titleFromServer : mNotification.getTitle();
        } catch (Exception ex) {
            title = mNotification.getTitle();
            PALogger.log("Error on extracting share prefix: " + ex.getLocalizedMessage());
        }

        return title;
    }

    private String getShareMainContentText() {
        String text;

        try {
            String prefixFromServer = mCampaign.getSelectedTemplate().getTranslation("share_prefix");

            // Update the prefix which came from server or our own prefix:
            String prefix = "";
            prefix = (prefixFromServer != null) ? prefixFromServer : prefix;

            text = prefix + " " + mNotification.getText() + "\n\n" + mNotification.getUrl();
        } catch (Exception ex) {
            text = mNotification.getText() + "\n\n" + mNotification.getUrl();
            PALogger.log("Error on extracting share prefix: " + ex.getLocalizedMessage());
        }

        return text;
    }

    /**
     * This method should be called to cancel currently active notification.
     */
    private void cancelCurrentNotification() {

        updatePushProviderStatistics();

        // No notification could be parsed, so there is nothing to clear
        if (mNotification == null) {
            return;
        }

        PALogger.log("Going to clear notification with id: " + mNotification.getInternalNotificationId());
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            manager.cancel(mNotification.getInternalNotificationId());
            PALogger.log("Notification was removed");
        } catch (Exception ex) {
            PALogger.logError("Could not remove notification: " + ex.getLocalizedMessage());
        }
    }

    /**
     * An internal event sent to ZalleFen statistics.
     */
    private void reportOtherClickEvent(final String eventInfo, final long timestamp) {
        try {
            // Report as event:
            Runnable eventRunnable = new Runnable() {

                @Override
                public void run() {

                    // Create event objects
                    PAEvent event = PAEventManager.createClickOtherEvent(mNotification, mCampaign, eventInfo, timestamp);

                    ArrayList<PAEvent> eventlist = new ArrayList<PAEvent>();
                    eventlist.add(event);

                    // Report the event to the service:

                    ZalleFen.reportClicks(getApplicationContext(), eventlist, new PASenderListener() {
                        @Override
                        public void response(int statusCode, String urlAPI, JSONObject packet) {
                            PALogger.log("click reported");
                        }
                    });

                }
            };
            Thread eventThread = new Thread(eventRunnable);
            eventThread.start();
        } catch (Exception ex) {
            PALogger.log("General error in reportOtherClickEvent: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Internal Event of sharing
     */
    private void reportShareClickEvent(final String eventInfo, final long timestamp) {
        try {
            // Report as event:
            Runnable eventRunnable = new Runnable() {

                @Override
                public void run() {

                    // Create event objects
                    PAEvent event = PAEventManager.createClickShareEvent(mNotification, mCampaign, eventInfo, timestamp);

                    ArrayList<PAEvent> eventlist = new ArrayList<PAEvent>();
                    eventlist.add(event);

                    // Report the event to the service:

                    ZalleFen.reportClicks(getApplicationContext(), eventlist, new PASenderListener() {
                        @Override
                        public void response(int statusCode, String urlAPI, JSONObject packet) {
                        }
                    });

                }
            };
            Thread eventThread = new Thread(eventRunnable);
            eventThread.start();
        } catch (Exception ex) {
            PALogger.log("General error in reportShareClickEvent: " + ex.getLocalizedMessage());
        }
    }

    /**
     * An internal event sent to ZalleFen statistics.
     * The timestamp of the click is taken before the Runnable runs.
     */
    private void reportContentClickEvent(final long timestamp) {
        try {

            // Report as event:
            Runnable eventRunnable = new Runnable() {

                @Override
                public void run() {

                    // Create event objects
                    PAEvent event = PAEventManager.createClickContentEvent(getApplicationContext(), mNotification, mCampaign, mFeature, mArticle, timestamp);

                    ArrayList<PAEvent> eventlist = new ArrayList<PAEvent>();
                    eventlist.add(event);

                    // Report the event to the service:

                    ZalleFen.reportClicks(getApplicationContext(), eventlist, new PASenderListener() {
                        @Override
                        public void response(int statusCode, String urlAPI, JSONObject packet) {
                        }
                    });

                }
            };
            Thread eventThread = new Thread(eventRunnable);
            eventThread.start();
        } catch (Exception ex) {
            PALogger.log("General error in createClickContentEvent: " + ex.getLocalizedMessage());
        }

    }

    /**
     * An internal event sent to ZalleFen statistics.
     * Uses the members set while handling the main flow of click handling.
     */
    private void reportActionButtonClickEvent(final long timestamp) {
        try {

            // Report as event:
            Runnable eventRunnable = new Runnable() {

                @Override
                public void run() {

                    // Create event objects
                    PAEvent event = PAEventManager.createClickActionButtonEvent(getApplicationContext(), mNotification, mCampaign, mFeature, timestamp);

                    ArrayList<PAEvent> eventlist = new ArrayList<PAEvent>();
                    eventlist.add(event);

                    // Report the event to the service:

                    ZalleFen.reportClicks(getApplicationContext(), eventlist, new PASenderListener() {
                        @Override
                        public void response(int statusCode, String urlAPI, JSONObject packet) {
                        }
                    });

                }
            };
            Thread eventThread = new Thread(eventRunnable);
            eventThread.start();
        } catch (Exception ex) {
            PALogger.log("General error in reportActionButtonClickEvent: " + ex.getLocalizedMessage());
        }
    }

    private void reportPollClickEvent(final PAPoll poll, final String actionViewType, final int answerPosition, final long timestamp) {

        try {
            // Report as event:
            final Runnable eventRunnable = new Runnable() {

                @Override
                public void run() {

                    //Extract view type from action type
                    String viewType = "default";
                    if (actionViewType.startsWith("Poll_SmallView")) {
                        viewType = "small";
                    } else if (actionViewType.startsWith("Poll_Question")) {
                        viewType = "question";
                    } else if (actionViewType.startsWith("Poll_Answer")) {
                        viewType = "answer";
                    }

                    //---------------------------------------------------------------------------//
                    // Start sending poll events

                    ArrayList<PAEvent> eventlist = new ArrayList<PAEvent>();
                    //Create link click poll event and add to list.
                    eventlist.add(PAEventManager.createClickPollEvent(getApplicationContext(), mNotification, poll, viewType, answerPosition, timestamp));

                    //If answer was voted
                    if (answerPosition != -1) {
                        //Create poll vote event and add to list.
                        eventlist.add(PAEventManager.createPollVoteEvent(getApplicationContext(), mNotification, poll, viewType, answerPosition, timestamp));
                    }

                    //Sending poll events.
                    ZalleFen.reportClicks(getApplicationContext(), eventlist, new PASenderListener() {
                        public void response(int statusCode, String urlAPI, JSONObject packet) {
                        }
                    });
                }
            };

            //Start report thread.
            Thread eventThread = new Thread(eventRunnable);
            eventThread.start();
        } catch (Exception ex) {
            PALogger.log("General error in reportPollClickEvent: " + ex.getLocalizedMessage());
        }
    }
}
