package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * An article shown in a notification's feed.
 */
public class PAArticle {

    private final JSONObject mJson;

    public PAArticle(JSONObject json) {
        mJson = json;
    }

    public String getArticleId() {
        return mJson.optString("id", null);
    }

    public String getTitle() {
        return mJson.optString("title", "");
    }

    public String getUrl() {
        return mJson.optString("url", null);
    }

    public String getThumbUrl() {
        return mJson.optString("thumb_url", null);
    }

    /** "article" or "video". */
    public String getMediaType() {
        return mJson.optString("media_type", "article");
    }

    /** Where the article came from, e.g. "ob_sdk" for Outbrain recommendations. */
    public String getSystemSource() {
        return mJson.optString("system_source", "");
    }

    public String getPublisher() {
        return mJson.optString("publisher", "");
    }

    /** True for a promoted article of another site. */
    public boolean isExternal() {
        return mJson.optBoolean("is_external", false);
    }

    public boolean isShouldOpenInBrowser() {
        return mJson.optBoolean("open_in_browser", false);
    }

    public JSONObject toJSON() {
        return mJson;
    }
}
