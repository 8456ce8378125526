package mobi.zallefen.tags;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the device's tags to the service and reads them back, off the calling thread.
 */
public class PATagManager {

    public static void addTags(final Context context, List<PATag> tags) {
        final JSONArray array = new JSONArray();
        for (PATag tag : tags) {
            array.put(tag.toJSON());
        }
        run(new Runnable() {
            @Override
            public void run() {
                PAServerManager.addTags(context, PAGeneralUtils.getSdkKey(context), array, logListener("add tags"));
            }
        });
    }

    public static void removeTags(final Context context, String[] tagKeys) {
        final JSONArray array = new JSONArray();
        for (String key : tagKeys) {
            array.put(key);
        }
        run(new Runnable() {
            @Override
            public void run() {
                PAServerManager.removeTags(context, PAGeneralUtils.getSdkKey(context), array, logListener("remove tags"));
            }
        });
    }

    public static void getTags(final Context context, final PATagsListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                PAServerManager.getTags(context, PAGeneralUtils.getSdkKey(context), new PASenderListener() {
                    @Override
                    public void response(int responseCode, String message, JSONObject jsonBody) {
                        JSONArray array = jsonBody != null ? jsonBody.optJSONArray("tags") : null;
                        if (array == null) {
                            PALogger.logError("Could not get tags: " + message);
                            listener.onTagsReceived(null);
                            return;
                        }
                        List<PATag> tags = new ArrayList<PATag>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tag = array.optJSONObject(i);
                            if (tag != null) {
                                tags.add(new PATag(tag.optString("key"), tag.opt("value")));
                            }
                        }
                        listener.onTagsReceived(tags);
                    }
                });
            }
        });
    }

    private static PASenderListener logListener(final String what) {
        return new PASenderListener() {
            @Override
            public void response(int responseCode, String message, JSONObject jsonBody) {
                PALogger.log("Service answered " + responseCode + " to " + what);
            }
        };
    }

    private static void run(Runnable runnable) {
        new Thread(runnable).start();
    }
}
