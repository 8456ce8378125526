package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * A campaign as the web service sends it for a push message: its images and the template that
 * enriches the notification. toJSON gives back the same JSON, so it travels in the click bundle.
 */
public class PACampaign {

    private final JSONObject mJson;
    private PATemplate mSelectedTemplate;

    public PACampaign(JSONObject json) {
        mJson = json != null ? json : new JSONObject();
        JSONObject template = mJson.optJSONObject("template");
        if (template != null) {
            mSelectedTemplate = new PATemplate(template);
        }
    }

    /** A campaign is usable once the service has named it. */
    public boolean isInitialized() {
        return mJson.optString("campaign_id", "").length() > 0;
    }

    public String getCampaignId() {
        return mJson.optString("campaign_id", null);
    }

    public String getImageUrl() {
        return mJson.optString("image_url", null);
    }

    public String getVideoUrl() {
        return mJson.optString("video_url", null);
    }

    /** Devices of the control group get the plain small view only. */
    public boolean isPartOfControlGroup() {
        return mJson.optBoolean("control_group", false);
    }

    /** The poll that the campaign asks, or null when it asks none. */
    public PAPoll getPoll() {
        JSONObject poll = mJson.optJSONObject("poll");
        return poll != null ? new PAPoll(poll) : null;
    }

    /** The template chosen for this device, or null when the campaign has none. */
    public PATemplate getSelectedTemplate() {
        return mSelectedTemplate;
    }

    public JSONObject toJSON() {
        return mJson;
    }
}
