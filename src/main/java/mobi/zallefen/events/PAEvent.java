package mobi.zallefen.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: a category, an action and a JSON value of details.
 */
public class PAEvent {

    private String mCategory;
    private String mAction;
    private final JSONObject mValue = new JSONObject();

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setAction(String action) {
        mAction = action;
    }

    /** Adds a detail; a null value leaves the key out. */
    public void addObjectKeyValueToJsonValue(String key, Object value) {
        try {
            mValue.put(key, value);
        } catch (JSONException e) {
            // only a null key or a non-finite number fails
        }
    }

    public void addLongKeyValueToJsonValue(String key, long value) {
        try {
            mValue.put(key, value);
        } catch (JSONException e) {
            // a null key only
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("category", mCategory);
            json.put("action", mAction);
            json.put("value", mValue);
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
