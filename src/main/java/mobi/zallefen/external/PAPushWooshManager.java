package mobi.zallefen.external;

import android.os.Bundle;

import mobi.zallefen.utils.PALogger;

import org.json.JSONObject;

/**
 * Helpers for apps whose push messages come through Pushwoosh.
 */
public class PAPushWooshManager {

    /**
     * The bundle's values as a JSON object, the form Pushwoosh gives its PUSH_RECEIVE_EVENT;
     * bundles inside become objects. A null bundle gives an empty object.
     */
    public static JSONObject bundleToJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value instanceof Bundle) {
                    json.put(key, bundleToJSON((Bundle) value));
                } else if (value != null) {
                    json.put(key, JSONObject.wrap(value));
                }
            } catch (Exception e) {
                PALogger.logError("Could not add " + key + " to JSON");
            }
        }
        return json;
    }
}
