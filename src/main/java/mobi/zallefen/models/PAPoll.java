package mobi.zallefen.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A poll notification: a question with up to three answers, and the page of its results.
 */
public class PAPoll {

    private final JSONObject mJson;
    private final List<PAPollAnswer> mAnswers = new ArrayList<PAPollAnswer>();

    public PAPoll(JSONObject json) {
        mJson = json;
        JSONArray answers = json.optJSONArray("answers");
        if (answers != null) {
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.optJSONObject(i);
                if (answer != null) {
                    mAnswers.add(new PAPollAnswer(answer));
                }
            }
        }
    }

    public String getPollId() {
        return mJson.optString("poll_id", null);
    }

    public String getText() {
        return mJson.optString("text", "");
    }

    /** The page that shows the poll and its results. */
    public String getUrl() {
        return mJson.optString("url", null);
    }

    public String getArticleUrl() {
        return mJson.optString("article_url", null);
    }

    /** "poll_images", "poll_text" or "poll_text_wide_image". */
    public String getLayoutId() {
        return mJson.optString("layout_id", "");
    }

    public String getTheme() {
        return mJson.optString("theme", "light");
    }

    public String getImageUrl() {
        return mJson.optString("image_url", null);
    }

    public List<PAPollAnswer> getAnswers() {
        return mAnswers;
    }

    public JSONObject toJSON() {
        return mJson;
    }
}
