package mobi.zallefen.tags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server-side tag of the device (a key and its value), used to target push messages.
 */
public class PATag {

    private final String mKey;
    private final Object mValue;

    public PATag(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", mKey);
            json.put("value", mValue);
        } catch (JSONException e) {
            // the key is never null
        }
        return json;
    }
}
