package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * One part of a template: a content feed, an external feed, an action button or no enrichment.
 */
public class PAFeature {

    private final JSONObject mJson;

    public PAFeature(JSONObject json) {
        mJson = json;
    }

    public String getType() {
        return mJson.optString("type", "");
    }

    /** The feature's own settings, or null. */
    public JSONObject getData() {
        return mJson.optJSONObject("data");
    }

    /** The slot (1 to 3) that the feature fills. */
    public int getPosition() {
        return mJson.optInt("position", 0);
    }

    public JSONObject toJSON() {
        return mJson;
    }
}
