package mobi.zallefen.models;

import org.json.JSONObject;

/**
 * One answer of a poll: a text, an image or both.
 */
public class PAPollAnswer {

    private final JSONObject mJson;

    public PAPollAnswer(JSONObject json) {
        mJson = json;
    }

    public String getAnswerId() {
        return mJson.optString("answer_id", null);
    }

    public String getText() {
        return mJson.optString("text", null);
    }

    public String getImageUrl() {
        return mJson.optString("image_url", null);
    }

    public JSONObject toJSON() {
        return mJson;
    }
}
