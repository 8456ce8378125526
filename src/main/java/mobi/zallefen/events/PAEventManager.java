/*
 * Builds analytics events about notifications and polls and queues them as a JSON array string in
 * shared settings under STORED_EVENTS. The report methods build an event and append it to that
 * queue at once; the create methods only build one and return it to the caller. A scheduled task
 * started by startEventsAlarm sends the whole queue at each interval. After a successful reply it
 * removes only the events that were sent, keeping those added meanwhile. Every read and write of
 * the queue holds sLock, while starting and stopping the alarm holds the class lock.
 */
package mobi.zallefen.events;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PAPoll;
import mobi.zallefen.models.PAPollAnswer;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes the SDK's analytics events. Events that are not sent at once are kept in the settings
 * and sent together by the events alarm.
 */
public class PAEventManager {

    /**
     * Settings key of the queued events.
     */
    private static final String EVENTS_KEY = "STORED_EVENTS";
    /**
     * Guards each read, change and write of the stored array. Without it, two saves at once could
     * read the same array, and one of the two events would be lost.
     */
    private static final Object sLock = new Object();
    /**
     * Created once and reused across alarm restarts; a fixed-rate task on it never runs two sends
     * at once.
     */
    private static ScheduledExecutorService sScheduler;
    /**
     * The running alarm, or null when none is running.
     */
    private static ScheduledFuture<?> sEventsAlarm;

    /**
     * Appends under the lock. If the stored string cannot be parsed, it is replaced by an array
     * holding only this event.
     */
    public static void saveAnalyticsEvent(Context context, PAEvent event) {
        synchronized (sLock) {
            JSONArray events = readStoredEvents(context);
            events.put(event.toJSON());
            PASharedData.getInstance(context).setPrefString(EVENTS_KEY, events.toString());
        }
    }

    /**
     * Sends the stored events every PA_EVENTS_INTERVAL, starting now; a running alarm is kept.
     */
    public static synchronized void startEventsAlarm(final Context context) {
        // An alarm that is already running keeps its schedule, and this call does nothing.
        if (sEventsAlarm != null) {
            return;
        }
        if (sScheduler == null) {
            sScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The task keeps the application context, so it does not hold the context that was passed
        // in.
        final Context appContext = context.getApplicationContext();
        // An initial delay of 0 sends at once, then again every PA_EVENTS_INTERVAL milliseconds.
        sEventsAlarm = sScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendStoredEvents(appContext);
            }
        }, 0, PAConfig.PA_EVENTS_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public static synchronized void clearEventsAlarm(Context context) {
        if (sEventsAlarm != null) {
            // false lets a send already in progress finish. Clearing the field lets
            // startEventsAlarm schedule a new alarm on the same scheduler.
            sEventsAlarm.cancel(false);
            sEventsAlarm = null;
        }
    }

    /**
     * Sends the stored events; those sent are removed once the service confirms them.
     */
    public static void sendStoredEvents(final Context context) {
        String sdkKey = PAGeneralUtils.getSdkKey(context);
        final JSONArray events;
        // Takes a snapshot under the lock and sends outside it, so saves are not blocked while the
        // request is out.
        synchronized (sLock) {
            events = readStoredEvents(context);
        }
        // With no events or no SDK key nothing is sent, and the queue is left as it is.
        if (events.length() == 0 || PAStringUtils.isEmptyString(sdkKey)) {
            return;
        }
        // The whole snapshot goes in one call; the queue changes only in the reply's callback.
        PAServerManager.reportClicks(sdkKey, context, events, new PASenderListener() {
            @Override
            public void response(int responseCode, String message, JSONObject jsonBody) {
                // A null body, or one without "success": true, keeps every event for the next run.
                if (jsonBody == null || !jsonBody.optBoolean("success", false)) {
                    PALogger.logError("Events were not sent: " + message);
                    return;
                }
                synchronized (sLock) {
                    // events stored while sending stay for the next time
                    JSONArray stored = readStoredEvents(context);
                    // Events are matched by their JSON text.
                    ArrayList<String> sent = new ArrayList<String>();
                    for (int i = 0; i < events.length(); i++) {
                        sent.add(String.valueOf(events.opt(i)));
                    }
                    JSONArray left = new JSONArray();
                    for (int i = 0; i < stored.length(); i++) {
                        // remove takes out one match at a time. If A was sent once and the queue
                        // now holds A twice, one A is dropped and one stays for the next send.
                        if (!sent.remove(String.valueOf(stored.opt(i)))) {
                            left.put(stored.opt(i));
                        }
                    }
                    // Stores what was not sent, including events saved during the request.
                    PASharedData.getInstance(context).setPrefString(EVENTS_KEY, left.toString());
                }
            }
        });
    }

    /**
     * The create methods return an event without saving it; the caller decides whether to save or
     * send it.
     */
    public static PAEvent createClickOtherEvent(PANotification notification, PACampaign campaign,
        String eventInfo, long timestamp) {
        PAEvent event = createNotificationEvent("click", "other", notification, campaign, timestamp);
        event.addObjectKeyValueToJsonValue("view", eventInfo);
        return event;
    }

    public static PAEvent createClickShareEvent(PANotification notification, PACampaign campaign,
        String eventInfo, long timestamp) {
        PAEvent event = createNotificationEvent("click", "share", notification, campaign, timestamp);
        event.addObjectKeyValueToJsonValue("view", eventInfo);
        return event;
    }

    public static PAEvent createClickContentEvent(Context context, PANotification notification,
        PACampaign campaign, PAFeature feature, PAArticle article, long timestamp) {
        // Article fields are added only when an article is given.
        PAEvent event = createNotificationEvent("click", "content", notification, campaign, timestamp);
        addFeature(event, feature);
        if (article != null) {
            event.addObjectKeyValueToJsonValue("article_id", article.getArticleId());
            event.addObjectKeyValueToJsonValue("article_url", article.getUrl());
            event.addObjectKeyValueToJsonValue("source", article.getSystemSource());
        }
        return event;
    }

    public static PAEvent createClickActionButtonEvent(Context context, PANotification notification,
        PACampaign campaign, PAFeature feature, long timestamp) {
        PAEvent event = createNotificationEvent("click", "action_button", notification, campaign, timestamp);
        addFeature(event, feature);
        // Takes "type" from the feature's data, and only when both the feature and its data exist.
        if (feature != null && feature.getData() != null) {
            event.addObjectKeyValueToJsonValue("button_type", feature.getData().optString("type", null));
        }
        return event;
    }

    public static PAEvent createClickPollEvent(Context context, PANotification notification, PAPoll poll,
        String viewType, int answerPosition, long timestamp) {
        PAEvent event = createPollEvent("click", notification, poll, timestamp);
        event.addObjectKeyValueToJsonValue("view", viewType);
        // -1 means no answer was tapped, so no answer_position is added.
        if (answerPosition != -1) {
            event.addLongKeyValueToJsonValue("answer_position", answerPosition);
        }
        return event;
    }

    /** The vote for the answer at answerPosition (0-based). */
    public static PAEvent createPollVoteEvent(Context context, PANotification notification, PAPoll poll,
        String viewType, int answerPosition, long timestamp) {
        PAEvent event = createPollEvent("vote", notification, poll, timestamp);
        event.addObjectKeyValueToJsonValue("view", viewType);
        // The position is always written. answer_id is added only for an index inside the list:
        // with 3 answers, position 3 gets a position and no answer_id.
        event.addLongKeyValueToJsonValue("answer_position", answerPosition);
        if (answerPosition >= 0 && answerPosition < poll.getAnswers().size()) {
            PAPollAnswer answer = poll.getAnswers().get(answerPosition);
            event.addObjectKeyValueToJsonValue("answer_id", answer.getAnswerId());
        }
        return event;
    }

    public static void reportPushReceivedEvent(Context context, PANotification notification,
        PACampaign campaign, long timestamp) {
        // Queued for the alarm, not sent at once.
        saveAnalyticsEvent(context, createNotificationEvent("push", "received", notification, campaign, timestamp));
    }

    /** The enriched view was shown, with the articles of its feed (null when it has none). */
    public static void reportPushFeaturesViewEvent(Context context, PANotification notification,
        PACampaign campaign, ArrayList<PAArticle> articles, long timestamp) {
        PAEvent event = createNotificationEvent("push", "features_view", notification, campaign, timestamp);
        // A null list adds no key; an empty list adds an empty array.
        if (articles != null) {
            JSONArray urls = new JSONArray();
            for (PAArticle article : articles) {
                urls.put(article.getUrl());
            }
            event.addObjectKeyValueToJsonValue("articles", urls);
        }
        saveAnalyticsEvent(context, event);
    }

    public static void reportPollView(Context context, PANotification notification, PAPoll poll, long timestamp) {
        saveAnalyticsEvent(context, createPollEvent("view", notification, poll, timestamp));
    }

    /**
     * The common base of all events. It gives JSON such as
     * {"category":"push","action":"received","value":{"notification_id":…,"campaign_id":…,"template_id":…,"timestamp":…}},
     * where each id is left out when its source is null.
     */
    private static PAEvent createNotificationEvent(String category, String action,
        PANotification notification, PACampaign campaign, long timestamp) {
        PAEvent event = new PAEvent();
        event.setCategory(category);
        event.setAction(action);
        if (notification != null) {
            event.addObjectKeyValueToJsonValue("notification_id", notification.getNotificationId());
            event.addObjectKeyValueToJsonValue("campaign_id", notification.getCampaignId());
        }
        if (campaign != null && campaign.getSelectedTemplate() != null) {
            event.addObjectKeyValueToJsonValue("template_id", campaign.getSelectedTemplate().getTemplateId());
        }
        event.addLongKeyValueToJsonValue("timestamp", timestamp);
        return event;
    }

    private static PAEvent createPollEvent(String action, PANotification notification, PAPoll poll, long timestamp) {
        // Poll events have category "poll" and no campaign, so they never carry template_id.
        PAEvent event = createNotificationEvent("poll", action, notification, null, timestamp);
        // poll must not be null here.
        event.addObjectKeyValueToJsonValue("poll_id", poll.getPollId());
        return event;
    }

    private static void addFeature(PAEvent event, PAFeature feature) {
        if (feature != null) {
            event.addObjectKeyValueToJsonValue("feature_type", feature.getType());
            // Stored as a long number.
            event.addLongKeyValueToJsonValue("feature_position", feature.getPosition());
        }
    }

    private static JSONArray readStoredEvents(Context context) {
        try {
            // "[]" is used when nothing is stored. Any parse error gives an empty array, so the
            // next save replaces the bad value.
            return new JSONArray(PASharedData.getInstance(context).getPrefString(EVENTS_KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
