/*
 * Stand-in for the push service (ws.zallefen.mobi) that mobi.zallefen registers with
 * (webservice/PAServerManager: User/Register, User/Unregister, User/Tags[/Add|/Remove], Events/Report,
 * Notification/Test, Campaign/Enrichment, Campaign/Features, Sdk/Sync) and reports openings to
 * (User/NotificationOpened, from PAActivity). Devices, their push tokens and tags, reported events
 * and openings are kept in memory by SDK key and device id; the app's SDK key, the SDK
 * configuration, campaigns and feed articles come from push/push.json (a call with another key is
 * refused). Answers carry "success". A test request for a registered device sends it a test push
 * (the SDK's "pa" message naming the notification), kept by device id until the host takes it
 * (takePushes) and delivers it as the push service does.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer extends Service {

    private final JsonObject mData;
    private final Map<String, JsonObject> mDevices = new HashMap<>();
    private final Map<String, Map<String, JsonElement>> mTags = new HashMap<>();
    private final List<JsonElement> mEvents = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> mPushes = new HashMap<>();
    private final Map<String, Integer> mOpenings = new HashMap<>();

    public PushServer() throws java.io.IOException {
        mData = readData("push/push.json");
    }

    /** The pushes sent to the device since the last call, each its message's extras. */
    public synchronized List<Map<String, String>> takePushes(String deviceId) {
        List<Map<String, String>> pushes = mPushes.remove(deviceId);
        return pushes != null ? pushes : new ArrayList<Map<String, String>>();
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String method = call.path.substring(1);
        JsonObject body = call.json();
        String key = str(body, method.equals("User/NotificationOpened") ? "AppToken" : "sdk_key");
        if (!str(mData, "sdk_key").equals(key)) {
            call.json(403, PortalServer.error("unknown sdk_key"));
            return;
        }
        String device = str(body, "sdk_key") + "/" + str(body, "device_id");
        JsonObject answer = new JsonObject();
        boolean success = true;
        switch (method) {
            case "User/Register":
                // a device whose messages come through another provider has no token of this service
                success = str(body, "device_id") != null;
                if (success) {
                    mDevices.put(device, body);
                }
                break;
            case "User/Unregister":
                success = mDevices.remove(device) != null;
                break;
            case "User/Tags/Add":
            case "User/Tags/Remove":
            case "User/Tags":
                if (!mTags.containsKey(device)) {
                    mTags.put(device, new LinkedHashMap<String, JsonElement>());
                }
                Map<String, JsonElement> tags = mTags.get(device);
                for (JsonElement tag : body.has("tags") ? body.getAsJsonArray("tags") : new JsonArray()) {
                    if (method.endsWith("Add")) {
                        tags.put(str(tag.getAsJsonObject(), "key"), tag.getAsJsonObject().get("value"));
                    } else {
                        tags.remove(tag.getAsString());
                    }
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> tag : tags.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("key", tag.getKey());
                    item.add("value", tag.getValue());
                    list.add(item);
                }
                answer.add("tags", list);
                break;
            case "Events/Report":
                success = body.has("events");
                if (success) {
                    mEvents.addAll(body.getAsJsonArray("events").asList());
                }
                break;
            case "Notification/Test":
                success = mDevices.containsKey(device);
                if (success) {
                    JsonObject test = new JsonObject();
                    test.addProperty("title", "Test notification");
                    test.addProperty("text", "Notification " + str(body, "notification_id"));
                    JsonObject message = new JsonObject();
                    message.add("d", test);
                    if (!mPushes.containsKey(str(body, "device_id"))) {
                        mPushes.put(str(body, "device_id"), new ArrayList<Map<String, String>>());
                    }
                    mPushes.get(str(body, "device_id")).add(Map.of("pa", message.toString()));
                }
                break;
            case "Campaign/Enrichment":
                JsonObject campaigns = mData.getAsJsonObject("campaigns");
                JsonObject campaign = campaigns != null ? campaigns.getAsJsonObject(str(body, "campaign_id")) : null;
                success = campaign != null;
                if (success) {
                    answer = campaign.deepCopy();
                    answer.addProperty("campaign_id", str(body, "campaign_id"));
                }
                break;
            case "Sdk/Sync":
                answer.add("configuration", mData.get("configuration"));
                // fall through: the feed goes with it
            case "Campaign/Features":
                JsonObject content = new JsonObject();
                content.add("articles", mData.has("articles") ? mData.get("articles") : new JsonArray());
                answer.add("internal_content", content);
                break;
            case "User/NotificationOpened":
                String id = str(body, "NotificationId");
                success = id != null && !id.isEmpty();
                if (success) {
                    mOpenings.put(id, mOpenings.containsKey(id) ? mOpenings.get(id) + 1 : 1);
                }
                break;
            default:
                call.json(404, PortalServer.error("no such method " + method));
                return;
        }
        answer.addProperty("success", success);
        call.json(200, answer);
    }
}
