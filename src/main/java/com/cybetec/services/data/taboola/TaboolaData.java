/*
 * Wraps one item JSON object and its key, and answers numeric tag lookups by reading named fields
 * from that object through ParseUtils.optString, with a few tags derived from field values rather
 * than copied.
 */
package com.cybetec.services.data.taboola;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.util.parser.ParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A collection of metadata from a Taboola item JSON object
 */

public class TaboolaData extends ExternalData {

    /**
     * Used only for tag -65, which prefixes it with "A-".
     */
    private String key;
    private JSONObject obj;

    public TaboolaData(String sectionName, String key, JSONObject obj) {
        super(sectionName);
        this.key = key;
        this.obj = obj;
    }

    @Override
    public String getExternalTagData(int tagKey) {
        switch (tagKey) {
            case 9:
                return ParseUtils.optString(obj, "branding");
            case 3:
                return ParseUtils.optString(obj, "name");
            case 13:
                String origin = ParseUtils.optString(obj, "origin");
                // Any letter case of "sponsored" gives "1"; every other origin, or no origin,
                // gives null.
                return "sponsored".equalsIgnoreCase(origin) ? "1" : null;
            case 8:
                return ParseUtils.optString(obj, "created");
            case -65:
                // A key of "42" gives "A-42".
                return String.format("A-%s", key);
            case 5:
                // Uses the url of the first thumbnail entry as a picture token; with no array, an
                // empty array, no url or an exception, it falls through to the branding value.
                try {
                    JSONArray array = obj.optJSONArray("thumbnail");
                    if ((array != null) && (array.length() > 0)) {
                        String url = ParseUtils.optString(array.optJSONObject(0), "url");
                        if (url != null) {
                            return Picture.createToken(url);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ParseUtils.optString(obj, "branding");
            case 11:
                return ParseUtils.optString(obj, "url");
            case 27:
                return ParseUtils.optString(obj, "views");
            case 12:
                return ParseUtils.optString(obj, "description");
            default:
                return null;
        }
    }
}
