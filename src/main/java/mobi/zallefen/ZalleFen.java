package mobi.zallefen;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAOutbrainListener;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.gcm.PAGcmListener;
import mobi.zallefen.gcm.PAGcmManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.notifications.PANotificationBuilder;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.tags.PATag;
import mobi.zallefen.tags.PATagManager;
import mobi.zallefen.tags.PATagsListener;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PASenderRegistrationListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager class for ZalleFen SDK
 */
public class ZalleFen {

    // fields
    private static ZalleFen mManager;
    private static PASyncManager mSyncManager;
    private String mSdkKey;
    private Context mAppContext;

    private PAGcmListener gcmListener;
    private PANotificationListener notificationListener;
    private PANotificationProcessor notificationProcessor;

    private ZalleFen(Context context) {
        mAppContext = context.getApplicationContext();
        mSdkKey = PASharedData.getInstance(mAppContext).getPrefString(
            "SDK_KEY", "");
    }

    /**
     * @return the gcmListener
     */
    public static PAGcmListener getGcmListener(Context context) {
        if (mManager == null) {
            mManager = ZalleFen.getInstance(context);
        }
        return mManager.gcmListener;
    }

    /**
     * @param gcmListener the gcmListener to set
     */
    public static void setGcmListener(Context context, PAGcmListener gcmListener) {
        if (mManager == null) {
            mManager = ZalleFen.getInstance(context);
        }
        mManager.gcmListener = gcmListener;
    }

    /**
     * @return the notificationListener
     */
    public static PANotificationListener getNotificationListener(Context context) {
        if (mManager == null) {
            mManager = ZalleFen.getInstance(context);
        }
        return mManager.notificationListener;
    }

    /**
     * @return the notificationProcessor
     */
    public static PANotificationProcessor getNotificationProcessor(Context context) {
        if (mManager == null) {
            mManager = ZalleFen.getInstance(context);
        }
        return mManager.notificationProcessor;
    }

    /**
     * @param notificationListener the notificationListener to set
     */
    public static void setNotificationListener(Context context,
        PANotificationListener notificationListener) {
        if (mManager == null) {
            mManager = ZalleFen.getInstance(context);
        }
        mManager.notificationListener = notificationListener;
    }

    /**
     * @param notificationProcessor the notificationProcessor to set
     */
    public static void setNotificationProcessor(Context context,
        PANotificationProcessor notificationProcessor) {
        if (mManager == null) {
            mManager = ZalleFen.getInstance(context);
        }
        mManager.notificationProcessor = notificationProcessor;
    }

    /**
     * Registers to ZalleFen back-end and begins listening to push notifications (if push is
     * enabled)<br/>
     * <br/>
     * <b>Note: This function should be executed as early as possible when your application is
     * activated</b>
     *
     * @param context
     * Current context (e.g. activity or service)
     */
    public static void register(Context context) {

        PALogger.log("Register to ZalleFen called");
        mManager = ZalleFen.getInstance(context);

        String sdkKey = PAGeneralUtils.getSdkKey(mManager.mAppContext);
        if (sdkKey == null || sdkKey.length() == 0) {
            PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
        } else {
            mManager.internalInit(sdkKey);
            mManager.register();

            // check if user is in push disabled state
            if (ZalleFen.isPushEnabled(mManager.mAppContext)) {
                PAGcmManager.register(mManager.mAppContext);
            }

        }
    }

    /**
     * Enables or disables push notifications for the current user. When enabled, the device is
     * registered on the server and to GCM; when disabled, it is unregistered from both.<br/>
     * If you want to enable Sound or Vibrate see
     * {@code ZalleFen#enableSound(Context,boolean)} or {@code ZalleFen#enableVibrate(Context,boolean)}
     * <br/>
     * <br/>
     * <b>Note: This function should be executed as early as possible when your application is
     * activated</b>
     *
     * @param context
     * Current context (e.g. activity or service)
     * @param enable
     * Whether push notifications should be enabled
     */
    public static void enablePush(Context context, boolean enable) {

        mManager = ZalleFen.getInstance(context.getApplicationContext());

        PALogger.log("enablePush to ZalleFen called");
        PASharedData.getInstance(mManager.mAppContext).setPrefBoolean("KEY_PUSH_DISABLED",
            !enable);

        String sdkKey = PAGeneralUtils.getSdkKey(mManager.mAppContext);
        if (sdkKey == null || sdkKey.length() == 0) {
            PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
        } else {

            if (enable) {

                // register on the push server
                mManager.internalInit(sdkKey);
                mManager.register();

                // register to GCM
                PAGcmManager.register(context.getApplicationContext());

            } else {

                // unregister from push server
                mManager.unRegister();

                // unregister from GCM
                PAGcmManager.unregister(context.getApplicationContext());
            }

        }
    }

    /**
     * Enables or disables sound in the notifications (global sound settings)<br/>
     * <b>Note:</b> This is enabled by default
     */
    public static void enableSound(Context context, boolean enable) {
        mManager = ZalleFen.getInstance(context.getApplicationContext());

        PALogger.log("enableSound in ZalleFen called");
        PASharedData.getInstance(mManager.mAppContext).setPrefBoolean(
            "KEY_SOUND_DISABLED", !enable);
    }

    /**
     * Enables or disables vibrate in the notifications (global vibrate settings)<br/>
     * <b>Note:</b> This is enabled by default
     */
    public static void enableVibrate(Context context, boolean enable) {
        mManager = ZalleFen.getInstance(context.getApplicationContext());

        PALogger.log("enableVibrate in ZalleFen called");
        PASharedData.getInstance(mManager.mAppContext).setPrefBoolean(
            "KEY_VIBRATE_DISABLED", !enable);
    }

    /**
     * @param context The application context
     * @return The ZalleFen SDK manager
     */
    public static ZalleFen getInstance(Context context) {
        if (mManager == null) {
            mManager = new ZalleFen(context);
        }
        return mManager;
    }

    /**
     * Checks if push notifications are enabled for this device
     *
     * @param context The application context
     */
    public static boolean isPushEnabled(Context context) {
        return !PASharedData.getInstance(context.getApplicationContext()).getPrefBoolean(
            "KEY_PUSH_DISABLED", false);
    }

    /**
     * Checks if global sound in notifications is enabled for this device
     *
     * @param context The application context
     */
    public static boolean isSoundEnabled(Context context) {
        return !PASharedData.getInstance(context.getApplicationContext()).getPrefBoolean(
            "KEY_SOUND_DISABLED", false);
    }

    /**
     * Checks if global vibrate in notifications is enabled for this device
     *
     * @param context The application context
     */
    public static boolean isVibrateEnabled(Context context) {
        return !PASharedData.getInstance(context.getApplicationContext()).getPrefBoolean(
            "KEY_VIBRATE_DISABLED", false);
    }

    /**
     * Enriches the given notification from the server and shows it. If anything fails, the
     * listener (when set) receives the original message.
     */
    public static void buildNotification(final Context context, final Bundle bundle,
        final PANotification notificationBuilderObject, final PANotificationListener listener) {
        try {
            // set manager instance if missing
            if (ZalleFen.mManager == null) {
                mManager = new ZalleFen(context.getApplicationContext());
            }

            // check to make sure we have a notification_text
            if (PAStringUtils.isEmptyString(notificationBuilderObject.getText())) {
                PALogger.logError("Notification text is mandatory (and currently missing)");
                return;
            }

            // check the status of the sdk
            PASyncConfigurationModel config =
                new PASyncConfigurationModel(context);
            // check that the sdk state is active.
            if (!config.isEnabled()) {
                PALogger.logError("Application is currently disabled");
                if (listener != null) {
                    listener.onMessageReceived(context, bundle);
                }
                return;
            }

            // check for capabilities
            if (!PAConfig.PADeviceCapabilities.PA_AVAILABLE) {
                PALogger.logError("ZalleFen supports Android 4.1 and up");
                if (listener != null) {
                    listener.onMessageReceived(context, bundle);
                }
                return;
            }

            /*
             * use the default campaign when none is defined
             */
            if (PAStringUtils.isEmptyString(notificationBuilderObject.getCampaignId())) {
                notificationBuilderObject.setCampaignId("default");
            }

            /*
             * if title is empty, we replace it with the application name
             */
            if (PAStringUtils.isEmptyString(notificationBuilderObject.getTitle())) {
                notificationBuilderObject.setTitle(PAGeneralUtils.getApplicationName(context));
            }

            /*
             * first, we contact the server to enrich the notification by adding more content
             */
            PAServerManager.getEnrichmentForCampaign(context.getApplicationContext(),
                mManager.mSdkKey,
                notificationBuilderObject.getCampaignId(), notificationBuilderObject.getText(),
                notificationBuilderObject.getNotificationId(), notificationBuilderObject.getUrl(),
                notificationBuilderObject.getVideoUrl(), new PASenderListener() {

                    @Override
                    public void response(int responseCode, String message, JSONObject jsonBody) {

                        try {
                            PACampaign campaign = new PACampaign(jsonBody);
                            if (campaign.isInitialized()) {

                                if (!PAStringUtils.isEmptyString(campaign.getImageUrl())
                                    && PAStringUtils.isEmptyString(notificationBuilderObject
                                        .getImageUrl())) {
                                    notificationBuilderObject.setImageUrl(campaign.getImageUrl());
                                }

                                if (!PAStringUtils.isEmptyString(campaign.getVideoUrl())) {
                                    notificationBuilderObject.setVideoUrl(campaign.getVideoUrl());
                                }

                                /*
                                 * Check for templates
                                 */
                                boolean usesOutbrain = false;
                                PAFeature feature = null;
                                PATemplate selectedTemplate = campaign.getSelectedTemplate();
                                if (selectedTemplate != null) {
                                    // outbrain check
                                    feature =
                                        selectedTemplate.getFeatures().get(0);
                                    if (feature != null
                                        && feature.getType().equals("external_content")
                                        && feature.getData() != null
                                        && feature.getData().has("type")
                                        && feature
                                            .getData()
                                            .getString("type")
                                            .equals("ob_sdk")) {
                                        usesOutbrain = true;
                                    }
                                }

                                if (usesOutbrain) {
                                    if (PAGeneralUtils.isOutbrainSDKInstalled()) {
                                        // outbrain data
                                        String outbrainWidgetId =
                                            feature.getData().getString(
                                                "ob_widget_id");
                                        String outbrainClientUrl =
                                            notificationBuilderObject.getUrl();
                                        if (feature.getData()
                                            .has("ob_client_url")) {
                                            outbrainClientUrl =
                                                feature.getData().getString(
                                                    "ob_client_url");
                                        }

                                        PAOutbrainListener obListener = new PAOutbrainListener() {

                                            @Override
                                            public void onZalleFenOutbrainFinished(boolean success,
                                                String errorMessage) {
                                                if (success) {
                                                    buildAndShowNotification(context.getApplicationContext(), bundle,
                                                        notificationBuilderObject, campaign, listener);
                                                } else {
                                                    PALogger.logError(errorMessage);
                                                    if (listener != null) {
                                                        listener.onMessageReceived(context, bundle);
                                                    }
                                                }

                                            }

                                        };

                                        PAOutbrainManager.fetchOutbrainRecommendations(context,
                                            notificationBuilderObject.getText(), outbrainClientUrl,
                                            outbrainWidgetId, obListener);
                                    } else {
                                        // can't do anything...
                                        PALogger.logError("Outbrain SDK in needed but not installed");
                                        if (listener != null) {
                                            listener.onMessageReceived(context, bundle);
                                        }
                                    }

                                } else {
                                    boolean shouldFetchRecentContentFromServer = false;

                                    if (feature != null) {
                                        // check for content...
                                        if (feature.getType().equals(
                                            "content_feed")) {
                                            // check that the content is available

                                            int desiredArticles = 2; // default
                                            String activeTemplateId =
                                                selectedTemplate.getLayoutId();
                                            if (activeTemplateId
                                                .equals("content_with_three")
                                                || activeTemplateId
                                                    .equals("content_wide_image_with_three")) {
                                                desiredArticles = 3;
                                            }

                                            PASyncManager helperSync =
                                                new PASyncManager(context);
                                            ArrayList<PAArticle> possibleRecommendations =
                                                helperSync.fetchLocalRecommendations(
                                                    campaign.getCampaignId(),
                                                    selectedTemplate.getTemplateId(),
                                                    desiredArticles,
                                                    notificationBuilderObject.getText(),
                                                    notificationBuilderObject.getUrl(),
                                                    notificationBuilderObject.getImageUrl(),
                                                    false);

                                            // if not enough items are available, up the flag to
                                            // fetch the content from the server
                                            shouldFetchRecentContentFromServer =
                                                ((possibleRecommendations == null || possibleRecommendations
                                                    .size() < desiredArticles) ? true : false);

                                        }
                                    }

                                    // content feed without enough local articles
                                    if (shouldFetchRecentContentFromServer) {
                                        // get recently synced data...
                                        Runnable getDataRunnable = new Runnable() {

                                            @Override
                                            public void run() {
                                                PAServerManager.getEnrichmentFeaturesForCampaign(
                                                    context,
                                                    ZalleFen.mManager.mSdkKey,
                                                    notificationBuilderObject.getCampaignId(),
                                                    new PASenderListener() {

                                                        @Override
                                                        public void response(int responseCode,
                                                            String message, JSONObject jsonBody) {
                                                            try {
                                                                if (jsonBody != null
                                                                    && jsonBody
                                                                        .has("success")
                                                                    && jsonBody
                                                                        .getBoolean("success")) {
                                                                    // pull local content
                                                                    if (jsonBody
                                                                        .has("internal_content")) {

                                                                        JSONObject contentObject =
                                                                            jsonBody.getJSONObject("internal_content");
                                                                        JSONArray articlesArray =
                                                                            contentObject
                                                                                .getJSONArray("articles");
                                                                        PASyncManager syncManager =
                                                                            new PASyncManager(
                                                                                ZalleFen.mManager.mAppContext);
                                                                        syncManager
                                                                            .updateInternalContentData(articlesArray);
                                                                    }

                                                                    // then show the notification
                                                                    buildAndShowNotification(context.getApplicationContext(),
                                                                        bundle,
                                                                        notificationBuilderObject,
                                                                        campaign,
                                                                        listener);
                                                                } else {
                                                                    PALogger.logError("Could not get recent enrichment content");
                                                                    if (listener != null) {
                                                                        listener.onMessageReceived(
                                                                            context, bundle);
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                PALogger.log("Error parsing server response on getEnrichmentFeatures with campaign id");
                                                                if (listener != null) {
                                                                    listener.onMessageReceived(
                                                                        context, bundle);
                                                                }
                                                            }

                                                        }
                                                    });

                                            }
                                        };

                                        Thread getDataThread = new Thread(getDataRunnable);
                                        getDataThread.start();

                                    } else {
                                        // just build the notification (likely a text only
                                        // notification)
                                        buildAndShowNotification(
                                            context.getApplicationContext(),
                                            bundle,
                                            notificationBuilderObject,
                                            campaign,
                                            listener);
                                    }
                                }

                            } else {
                                PALogger.logError("Could not find the selected campaign");
                                if (listener != null) {
                                    listener.onMessageReceived(context, bundle);
                                }
                            }

                        } catch (Exception e) {
                            PALogger.logError("Could not find the selected campaign");
                            if (listener != null) {
                                listener.onMessageReceived(context, bundle);
                            }
                        }
                    }
                });

        } catch (Exception e) {
            PALogger.logError("Error building notification. Please check your input");
            if (listener != null) {
                listener.onMessageReceived(context, bundle);
            }
        }

    }

    private static void buildAndShowNotification(final Context context, final Bundle bundle,
        final PANotification notificationBuilderObject, final PACampaign campaign,
        final PANotificationListener listener) {
        try {
            Runnable notificationBuilderRunnable = new Runnable() {

                @Override
                public void run() {
                    PANotificationBuilder builder =
                        new PANotificationBuilder(context.getApplicationContext(),
                            bundle, campaign, notificationBuilderObject);
                    if (!builder.buildAndShow()) {
                        PALogger.logError("One or more of the enrichment components were missing");
                        if (listener != null) {
                            listener.onMessageReceived(context, bundle);
                        }
                    }
                }
            };

            Thread notificationThread = new Thread(notificationBuilderRunnable);
            notificationThread.start();
        } catch (Exception e) {
            PALogger.log("General error in buildAndShowNotification: " + e.getLocalizedMessage());
        }
    }

    /**
     * ONLY INTERNALLY!!!<br/>
     * The method to report click events back to the ZalleFen servers
     *
     * @param startedEvents the events to report
     * @param listener Class that implements {@link PASenderListener}
     */
    protected static void reportClicks(Context context, List<PAEvent> startedEvents,
        PASenderListener listener) {
        String sdkKeyToUse = PAGeneralUtils.getSdkKey(context);
        if (sdkKeyToUse == null || sdkKeyToUse.length() == 0) {
            PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
        } else {
            // make JSON out of all the events...
            JSONArray localAnalyticsArray = new JSONArray();
            for (int a = 0; a < startedEvents.size(); a++) {
                PAEvent paEventObject = startedEvents.get(a);
                JSONObject eventJsonObject = paEventObject.toJSON();
                localAnalyticsArray.put(eventJsonObject);
            }
            // send to the server
            PAServerManager.reportClicks(sdkKeyToUse, context, localAnalyticsArray, listener);

        }
    }

    /**
     * ONLY INTERNALLY!!!<br/>
     * Sends a test notification to the given device
     */
    protected static void sendTestNotification(Context context, String testDeviceId,
        PASenderListener listener) {
        String sdkKeyToUse = PAGeneralUtils.getSdkKey(context);
        if (sdkKeyToUse == null || sdkKeyToUse.length() == 0) {
            PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
        } else {
            PAServerManager.sendTestNotification(context, sdkKeyToUse, testDeviceId, listener);
        }
    }

    /**
     * Manually track a internal content event
     *
     * @param context
     * @param urlToOpen
     */
    public static void trackUrlView(Context context, String urlToOpen) {
        PAEvent event = new PAEvent();
        event.setCategory("article");
        event.setAction("article_view");
        event.addObjectKeyValueToJsonValue("url", urlToOpen);
        event.addLongKeyValueToJsonValue("timestamp",
            System.currentTimeMillis());
        PAEventManager.saveAnalyticsEvent(context.getApplicationContext(), event);
    }

    /**
     * INTERNAL<br/>
     * Saves a custom SDK key in the shared preferences
     */
    public static void setCustomSdkKey(Context context, String appKey) {
        PASharedData.getInstance(context).setPrefString(
            "CUSTOM_SDK_KEY", appKey);
    }

    /**
     * INTERNAL<br/>
     * Saves a custom sender id in the shared preferences
     */
    public static void setCustomSenderId(Context context, String senderId) {
        PASharedData.getInstance(context).setPrefString(
            "CUSTOM_SENDER_ID", senderId);
    }

    /**
     * @param context The application context
     * @return The unique device id used to identify the current device
     */
    public static String getDeviceId(Context context) {
        return PADeviceUtils.getDeviceId(context);
    }

    /**
     * This should be called first in order to initialize the library (it is called internally)
     *
     * @param sdkKey The unique SDK app id used to identify the current app at the server side
     */
    private void internalInit(String sdkKey) {
        // update the instance, local and shared preferences
        setSdkKey(sdkKey);
        PASharedData.getInstance(mAppContext).setPrefString("SDK_KEY",
            sdkKey);
    }

    /**
     * Asynchronously register the device on the server
     */
    private void register() {

        Runnable registerRunnable = new Runnable() {
            @Override
            public void run() {
                PAServerManager.register(ZalleFen.mManager.mSdkKey, ZalleFen.mManager.mAppContext,
                    new PASenderRegistrationListener() {

                        @Override
                        public void response(boolean success) {
                            mSyncManager = new PASyncManager(ZalleFen.mManager.mAppContext);
                            if (PAConfig.PADeviceCapabilities.PA_AVAILABLE) {
                                mSyncManager.startSyncScheduler();
                                PAEventManager.startEventsAlarm(ZalleFen.mManager.mAppContext);
                            } else {
                                mSyncManager.clearAlarms();
                                PAEventManager.clearEventsAlarm(ZalleFen.mManager.mAppContext);
                            }
                        }
                    });
            }
        };

        Thread registerThread = new Thread(registerRunnable);
        registerThread.start();
    }

    /**
     * Asynchronously unregisters the device on the server
     */
    private void unRegister() {

        Runnable unregisterRunnable = new Runnable() {
            @Override
            public void run() {
                PAServerManager.unRegister(ZalleFen.mManager.mSdkKey, ZalleFen.mManager.mAppContext,
                    new PASenderRegistrationListener() {

                        @Override
                        public void response(boolean success) {
                            // do nothing...
                        }
                    });
            }
        };

        Thread unregisterThread = new Thread(unregisterRunnable);
        unregisterThread.start();
    }

    /**
     * @param sdkKey the sdkKey to set
     */
    private void setSdkKey(String sdkKey) {
        mSdkKey = sdkKey;
    }

    /**
     * Set the drawable resource used for drag to expand
     *
     * @param context
     * @param resource
     */
    public static void setDragToExpandDrawable(Context context, int resource) {
        if (resource != 0) {
            PASharedData.getInstance(context).setPrefInt(
                "DRAG_TO_EXPAND_RESOURCE", resource);
        }
    }

    /**
     * build a default notification
     */
    public static void buildDefaultNotification(Context context,
        PANotification notificationBuilderObject, Bundle pushBundle) {
        PANotificationBuilder builder = new PANotificationBuilder(context, pushBundle,
            null, notificationBuilderObject);
        builder.buildDefaultNotification();
    }

    /**
     * <b>Adds a {@link PATag} to the current device.</b><br/>
     * Tags are server-side tags that can be used for targeting push notifications to given devices
     *
     * @param context The context
     * @param tag The tag to add
     */
    public static void addTag(Context context, PATag tag) {
        if (tag == null) {
            PALogger.logError("Tag cannot be null. Aborting...");
            return;
        }

        List<PATag> list = new ArrayList<PATag>();
        list.add(tag);

        addTags(context, list);
    }

    public static void addTags(Context context, List<PATag> tags) {
        if (tags == null) {
            PALogger.logError("Tags cannot be null. Aborting...");
            return;
        }

        PATagManager.addTags(context, tags);
    }

    /**
     * <b>Remove a tag currently registered on the device</b>
     *
     * @param context The context
     * @param tag The tag key to remove
     */
    public static void removeTag(Context context, String tag) {
        if (tag == null) {
            PALogger.logError("Tag cannot be null. Aborting...");
            return;
        }

        removeTags(context, new String[] { tag });
    }

    public static void removeTags(Context context, String[] tags) {
        if (tags == null) {
            PALogger.logError("Tags cannot be null. Aborting...");
            return;
        }

        PATagManager.removeTags(context, tags);
    }

    /**
     * <b>Retrieves all current tags for the device</b>
     *
     * @param context The context
     * @param listener Receives the tags
     */
    public static void getTags(Context context, PATagsListener listener) {
        PATagManager.getTags(context, listener);
    }

    /**
     * Background color of the circular notification icon
     * @param context the context
     * @param color the background color to use. In case of {@code 0} nothing is saved
     */
    public static void setNotificationIconBackgroundColor(Context context, int color) {
        if (color != 0) {
            PASharedData.getInstance(context).setPrefInt("NOTIFICATION_ICON_BACKGROUND_COLOR", color);
        }
    }

    /**
     * Background color of the small view notification
     * @param context the context
     * @param color the background color to use. In case of {@code 0} nothing is saved
     */
    public static void setNotificationSmallViewBackgroundColor(Context context, int color) {
        if (color != 0) {
            PASharedData.getInstance(context).setPrefInt("SMALL_VIEW_BACKGROUND_COLOR", color);
        }
    }

    /**
     * Set if the small view notification background image should be the notification icon
     * @param context the context
     * @param enable whether the icon should be the background
     */
    public static void setIconAsDefaultImageForSmallView(Context context, boolean enable) {
        PASharedData.getInstance(context).setPrefBoolean("ICON_AS_DEFAULT_IMAGE_IN_SMALL_VIEW", enable);
    }

    /**
     * @return String representing the ZalleFen SDK Version
     */
    public static String getSdkVersion() {
      return "1.6.9";
    }
}
