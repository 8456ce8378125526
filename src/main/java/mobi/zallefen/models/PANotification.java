package mobi.zallefen.models;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message as the SDK shows it. The same JSON that toJSON writes is read back by the
 * constructor when the notification's click reaches PAActivity.
 */
public class PANotification {

    /** Key of the SDK's JSON payload in a push bundle. */
    public static final String BUNDLE_KEY = "pa";

    /** Internal ids start from the clock so that they differ from those of an earlier run. */
    private static final AtomicInteger sNextInternalId =
        new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000000));

    private String mNotificationId;
    private int mInternalNotificationId;
    private String mTitle;
    private String mText;
    private String mUrl;
    private String mImageUrl;
    private String mVideoUrl;
    private String mCampaignId;
    private String mSound;
    private String mLaunchIntentClassName;

    private PANotification() {
        mInternalNotificationId = sNextInternalId.incrementAndGet();
    }

    public PANotification(JSONObject json) throws JSONException {
        mNotificationId = optString(json, "notification_id");
        mInternalNotificationId = json.has("internal_id") ? json.getInt("internal_id")
            : sNextInternalId.incrementAndGet();
        mTitle = optString(json, "title");
        mText = optString(json, "text");
        mUrl = optString(json, "url");
        mImageUrl = optString(json, "image_url");
        mVideoUrl = optString(json, "video_url");
        mCampaignId = optString(json, "campaign_id");
        mSound = optString(json, "sound");
        mLaunchIntentClassName = optString(json, "launch_intent_class");
    }

    /**
     * Whether the push bundle carries the SDK's payload.
     */
    public static boolean bundleContainsPANotification(Bundle bundle) {
        return bundle != null && bundle.containsKey(BUNDLE_KEY);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("notification_id", mNotificationId);
            json.put("internal_id", mInternalNotificationId);
            json.put("title", mTitle);
            json.put("text", mText);
            json.put("url", mUrl);
            json.put("image_url", mImageUrl);
            json.put("video_url", mVideoUrl);
            json.put("campaign_id", mCampaignId);
            json.put("sound", mSound);
            json.put("launch_intent_class", mLaunchIntentClassName);
        } catch (JSONException e) {
            // put only fails on a null key
        }
        return json;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    /** The id the notification is posted under, so that its click can cancel it. */
    public int getInternalNotificationId() {
        return mInternalNotificationId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    public void setCampaignId(String campaignId) {
        mCampaignId = campaignId;
    }

    public String getSound() {
        return mSound;
    }

    public String getLaunchIntentClassName() {
        return mLaunchIntentClassName;
    }

    public static class Builder {

        private final PANotification mNotification = new PANotification();

        public Builder text(String text) {
            mNotification.mText = text;
            return this;
        }

        public Builder title(String title) {
            mNotification.mTitle = title;
            return this;
        }

        public Builder campaignId(String campaignId) {
            mNotification.mCampaignId = campaignId;
            return this;
        }

        public Builder url(String url) {
            mNotification.mUrl = url;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            mNotification.mImageUrl = imageUrl;
            return this;
        }

        public Builder sound(String sound) {
            mNotification.mSound = sound;
            return this;
        }

        public PANotification build() {
            return mNotification;
        }
    }
}
