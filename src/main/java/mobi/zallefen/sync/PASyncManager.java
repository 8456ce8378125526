package mobi.zallefen.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mobi.zallefen.models.PAArticle;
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
 * Keeps the SDK configuration and the app's recent articles (the feed of content notifications)
 * in step with the service.
 */
public class PASyncManager {

    private static final String CONTENT_KEY = "INTERNAL_CONTENT";
    private static final String SHOWN_KEY = "SHOWN_ARTICLES_";
    private static ScheduledExecutorService sScheduler;
    private static ScheduledFuture<?> sSyncAlarm;

    private final Context mContext;

    public PASyncManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Syncs now and every PA_SYNC_INTERVAL; a running schedule is kept.
     */
    public void startSyncScheduler() {
        synchronized (PASyncManager.class) {
            if (sSyncAlarm != null) {
                return;
            }
            if (sScheduler == null) {
                sScheduler = Executors.newSingleThreadScheduledExecutor();
            }
            sSyncAlarm = sScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            }, 0, PAConfig.PA_SYNC_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    public void clearAlarms() {
        synchronized (PASyncManager.class) {
            if (sSyncAlarm != null) {
                sSyncAlarm.cancel(false);
                sSyncAlarm = null;
            }
        }
    }

    /**
     * Asks the service for the configuration and the recent articles, and keeps them.
     */
    public void sync() {
        String sdkKey = PAGeneralUtils.getSdkKey(mContext);
        if (PAStringUtils.isEmptyString(sdkKey)) {
            return;
        }
        PAServerManager.sync(mContext, sdkKey, new PASenderListener() {
            @Override
            public void response(int responseCode, String message, JSONObject jsonBody) {
                if (jsonBody == null || !jsonBody.optBoolean("success", false)) {
                    PALogger.logError("Sync failed: " + message);
                    return;
                }
                JSONObject configuration = jsonBody.optJSONObject("configuration");
                if (configuration != null) {
                    new PASyncConfigurationModel(mContext).update(configuration);
                }
                JSONObject content = jsonBody.optJSONObject("internal_content");
                if (content != null && content.optJSONArray("articles") != null) {
                    updateInternalContentData(content.optJSONArray("articles"));
                }
            }
        });
    }

    /** Replaces the kept articles with these. */
    public void updateInternalContentData(JSONArray articles) {
        PASharedData.getInstance(mContext).setPrefString(CONTENT_KEY, articles.toString());
    }

    /**
     * Up to count kept articles to recommend with a message: not the message's own article (same
     * url or title) and none that this campaign has shown already. With markAsShown the articles
     * returned count as shown from now on.
     */
    public ArrayList<PAArticle> fetchLocalRecommendations(String campaignId, String templateId, int count,
        String text, String url, String imageUrl, boolean markAsShown) {
        ArrayList<PAArticle> result = new ArrayList<PAArticle>();
        PASharedData data = PASharedData.getInstance(mContext);
        try {
            JSONArray articles = new JSONArray(data.getPrefString(CONTENT_KEY, "[]"));
            JSONArray shown = new JSONArray(data.getPrefString(SHOWN_KEY + campaignId, "[]"));
            ArrayList<String> shownUrls = new ArrayList<String>();
            for (int i = 0; i < shown.length(); i++) {
                shownUrls.add(shown.getString(i));
            }
            for (int i = 0; i < articles.length() && result.size() < count; i++) {
                PAArticle article = new PAArticle(articles.getJSONObject(i));
                String articleUrl = article.getUrl();
                if (articleUrl == null || articleUrl.equals(url) || article.getTitle().equals(text)
                    || shownUrls.contains(articleUrl)) {
                    continue;
                }
                result.add(article);
            }
            if (markAsShown) {
                for (PAArticle article : result) {
                    shown.put(article.getUrl());
                }
                data.setPrefString(SHOWN_KEY + campaignId, shown.toString());
            }
        } catch (Exception e) {
            PALogger.logError("Could not read the kept articles: " + e.getMessage());
        }
        return result;
    }
}
