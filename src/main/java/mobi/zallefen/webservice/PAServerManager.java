/*
 * Sends the SDK's device and campaign requests to the web service as JSON posts, and reports each
 * answer back through a listener. Every call starts from baseBody, adds its own fields, and hands
 * the body to post. post runs the HTTP exchange and always ends by calling the listener with a
 * status, a message and the parsed answer. The two registration calls reduce that answer to a yes
 * or no through isSuccess. The two calls that start their own thread build the body on the
 * caller's thread, so the Context is used only there.
 */
package mobi.zallefen.webservice;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.zallefen.ZalleFen;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the SDK's web service. Each one posts a JSON body naming the SDK key and the device,
 * and hands the JSON answer to its listener. The calls block the calling thread, except
 * getEnrichmentForCampaign and sendTestNotification, which run on a thread of their own since
 * they are called from the message's receiver and from PAActivity.
 */
public class PAServerManager {

    public static void register(String sdkKey, Context context, final PASenderRegistrationListener listener) {
        JSONObject body = baseBody(sdkKey, context);
        try {
            // The stored token is read with a null default, so a device that has no token yet is
            // still registered, without one.
            body.put("push_token", PASharedData.getInstance(context).getPrefString("GCM_TOKEN", null));
            body.put("push_provider", PAGeneralUtils.getCurrentPushProvider());
            body.put("ad_id", PADeviceUtils.getAdvertisingId(context));
            body.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            body.put("sdk_version", ZalleFen.getSdkVersion());
        } catch (Exception e) {
            PALogger.logError("Could not build the registration");
        }
        post("User/Register", body, new PASenderListener() {
            @Override
            public void response(int responseCode, String message, JSONObject jsonBody) {
                // The registration listener is told false when the service can't be reached, since
                // post then passes a null body.
                listener.response(isSuccess(jsonBody));
            }
        });
    }

    public static void unRegister(String sdkKey, Context context, final PASenderRegistrationListener listener) {
        post("User/Unregister", baseBody(sdkKey, context), new PASenderListener() {
            @Override
            public void response(int responseCode, String message, JSONObject jsonBody) {
                listener.response(isSuccess(jsonBody));
            }
        });
    }

    /**
     * Asks for the campaign that enriches a message; the answer's body is the campaign.
     */
    public static void getEnrichmentForCampaign(Context context, String sdkKey, String campaignId,
        String text, String notificationId, String url, String videoUrl, final PASenderListener listener) {
        // The body is final so that the Runnable below can capture it, and it is complete before
        // the thread starts.
        final JSONObject body = baseBody(sdkKey, context);
        try {
            body.put("campaign_id", campaignId);
            body.put("text", text);
            body.put("notification_id", notificationId);
            body.put("url", url);
            body.put("video_url", videoUrl);
        } catch (Exception e) {
            PALogger.logError("Could not build the enrichment request");
        }
        // post, and so the listener's callback, runs on this new thread and not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("Campaign/Enrichment", body, listener);
            }
        }).start();
    }

    /**
     * Asks for a campaign's recent feed content ("internal_content" with its "articles").
     */
    public static void getEnrichmentFeaturesForCampaign(Context context, String sdkKey, String campaignId,
        PASenderListener listener) {
        JSONObject body = baseBody(sdkKey, context);
        // A key that can't be added is logged by putQuietly and left out, and the call still goes
        // ahead.
        putQuietly(body, "campaign_id", campaignId);
        post("Campaign/Features", body, listener);
    }

    public static void reportClicks(String sdkKey, Context context, JSONArray events, PASenderListener listener) {
        JSONObject body = baseBody(sdkKey, context);
        putQuietly(body, "events", events);
        post("Events/Report", body, listener);
    }

    public static void sendTestNotification(Context context, String sdkKey, String notificationId,
        final PASenderListener listener) {
        final JSONObject body = baseBody(sdkKey, context);
        putQuietly(body, "notification_id", notificationId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("Notification/Test", body, listener);
            }
        }).start();
    }

    public static void addTags(Context context, String sdkKey, JSONArray tags, PASenderListener listener) {
        JSONObject body = baseBody(sdkKey, context);
        putQuietly(body, "tags", tags);
        post("User/Tags/Add", body, listener);
    }

    public static void removeTags(Context context, String sdkKey, JSONArray tagKeys, PASenderListener listener) {
        JSONObject body = baseBody(sdkKey, context);
        putQuietly(body, "tags", tagKeys);
        post("User/Tags/Remove", body, listener);
    }

    /** The answer holds the device's tags as "tags", an array of key and value objects. */
    public static void getTags(Context context, String sdkKey, PASenderListener listener) {
        post("User/Tags", baseBody(sdkKey, context), listener);
    }

    /** The answer holds the SDK's "configuration" and the recent "internal_content". */
    public static void sync(Context context, String sdkKey, PASenderListener listener) {
        post("Sdk/Sync", baseBody(sdkKey, context), listener);
    }

    private static boolean isSuccess(JSONObject jsonBody) {
        // A null body, or one without a boolean "success", counts as failure. For example,
        // {"success":true} gives true, and {} gives false.
        return jsonBody != null && jsonBody.optBoolean("success", false);
    }

    /**
     * Each request body starts with these three fields; callers add their own keys after them.
     */
    private static JSONObject baseBody(String sdkKey, Context context) {
        JSONObject body = new JSONObject();
        putQuietly(body, "sdk_key", sdkKey);
        putQuietly(body, "device_id", PADeviceUtils.getDeviceId(context));
        putQuietly(body, "os", "android");
        return body;
    }

    private static void putQuietly(JSONObject body, String key, Object value) {
        try {
            body.put(key, value);
        } catch (Exception e) {
            PALogger.logError("Could not add " + key + " to the request");
        }
    }

    /**
     * Posts the body to the service's path and gives the listener the status, message and JSON
     * answer; -1 and a null body when the service can't be reached or answers no JSON.
     */
    private static void post(String path, JSONObject body, PASenderListener listener) {
        String urlAPI = PAConfig.PA_SERVER_URL + path;
        // -1 stays the status when the connection fails before the service answers, which lets
        // listeners tell that case from an HTTP status.
        int code = -1;
        String message;
        JSONObject answer = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlAPI).openConnection();
            connection.setConnectTimeout(PAConfig.PA_SERVER_TIMEOUT);
            connection.setReadTimeout(PAConfig.PA_SERVER_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is written as UTF-8 to match the charset named in the Content-Type header.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // The response code is read after the output stream is closed, so the whole request
            // has been sent first.
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            // A status of 400 or more is read from the error stream, because HttpURLConnection's
            // getInputStream throws for those codes. The error stream can be null, for example
            // when the answer has no body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                // The answer is collected as bytes and decoded once, so a multi-byte UTF-8
                // character split across two 4096-byte reads still decodes correctly.
                String text = bytes.toString("UTF-8");
                // Only an answer that starts with "{" is parsed, so a JSON array, an HTML page or
                // an empty answer all leave the answer null.
                if (text.trim().startsWith("{")) {
                    answer = new JSONObject(text);
                }
            }
        } catch (Exception e) {
            // If the failure comes after the status was read, for example a JSON parse error, the
            // real status is kept. In that case only the message is replaced by the exception's
            // message.
            message = e.getMessage();
            PALogger.logError("Call to " + urlAPI + " failed: " + message);
        } finally {
            if (connection != null) {
                // The connection is released before the listener runs, whether or not the call
                // failed.
                connection.disconnect();
            }
        }
        // Callers may pass a null listener when they don't need the answer.
        if (listener != null) {
            listener.response(code, message, answer);
        }
    }
}
