package mobi.zallefen.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign's notification template: its layout, its features and their texts.
 */
public class PATemplate {

    private final JSONObject mJson;
    private final ArrayList<PAFeature> mFeatures = new ArrayList<PAFeature>();
    private final PATemplateSettings mSettings;

    public PATemplate(JSONObject json) {
        mJson = json;
        JSONArray features = json.optJSONArray("features");
        if (features != null) {
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.optJSONObject(i);
                if (feature != null) {
                    mFeatures.add(new PAFeature(feature));
                }
            }
        }
        JSONObject settings = json.optJSONObject("settings");
        mSettings = new PATemplateSettings(settings != null ? settings : new JSONObject());
    }

    public String getTemplateId() {
        return mJson.optString("template_id", null);
    }

    public String getLayoutId() {
        return mJson.optString("layout_id", "");
    }

    public ArrayList<PAFeature> getFeatures() {
        return mFeatures;
    }

    /**
     * The feature at that position. Feed slots carry their 1-based slot number, so when no
     * feature has the position the template's feed feature is returned (null without one).
     */
    public PAFeature getFeatureByPosition(int position) {
        PAFeature feed = null;
        for (PAFeature feature : mFeatures) {
            if (feature.getPosition() == position) {
                return feature;
            }
            String type = feature.getType();
            if (feed == null && (type.equals("content_feed") || type.equals("external_content")
                || type.equals("custom_feed"))) {
                feed = feature;
            }
        }
        return feed;
    }

    /** The template's text for the key, or null when it has none. */
    public String getTranslation(String key) {
        JSONObject translations = mJson.optJSONObject("translations");
        if (translations == null || translations.isNull(key)) {
            return null;
        }
        return translations.optString(key, null);
    }

    public PATemplateSettings getSettings() {
        return mSettings;
    }

    public JSONObject toJSON() {
        return mJson;
    }

    /**
     * What the template shows; the small view is on unless turned off, the rest off unless on.
     */
    public static class PATemplateSettings {

        private final JSONObject mJson;

        PATemplateSettings(JSONObject json) {
            mJson = json;
        }

        public boolean isShowSmallView() {
            return mJson.optBoolean("show_small_view", true);
        }

        public boolean isShowDragToExpand() {
            return mJson.optBoolean("show_drag_to_expand", false);
        }

        public boolean isShowSmallShareButton() {
            return mJson.optBoolean("show_small_share", false);
        }

        public boolean isShowBigShareButton() {
            return mJson.optBoolean("show_big_share", false);
        }

        public boolean isBuildWithoutMainImage() {
            return mJson.optBoolean("build_without_main_image", false);
        }

        /** "dark" or "light". */
        public String getTheme() {
            return mJson.optString("theme", "light");
        }
    }
}
