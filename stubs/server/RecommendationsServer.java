/*
 * Stand-in for the recommendations service (api.taboola.com, .../recommendations.get) that
 * com.cybetec.services.data.taboola.TaboolaManager calls. Each call counts a view of its "source.id"
 * and answers {"session", "list"}: up to "rec.count" items of recommendations/items.json other than
 * the source, the most viewed first, each with its "views". A device keeps its session; one that
 * sends none, or an unknown one, gets a new session. Views and sessions are kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RecommendationsServer extends Service {

    private final JsonArray mItems;
    private final Map<String, Integer> mViews = new HashMap<>();
    private final Set<String> mSessions = new HashSet<>();

    public RecommendationsServer() throws java.io.IOException {
        JsonArray items = readData("recommendations/items.json").getAsJsonArray("items");
        mItems = items != null ? items : new JsonArray();
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String source = call.get("source.id");
        if (source == null) {
            call.json(400, PortalServer.error("source.id needed"));
            return;
        }
        mViews.put(source, views(source) + 1);
        String session = call.get("user.session");
        if (session == null || !mSessions.contains(session)) {
            session = UUID.randomUUID().toString();
            mSessions.add(session);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : mItems) {
            if (!source.equals(str(item.getAsJsonObject(), "id"))) {
                JsonObject copy = item.getAsJsonObject().deepCopy();
                copy.addProperty("views", views(str(copy, "id")));
                items.add(copy);
            }
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("views").getAsInt() - a.get("views").getAsInt();
            }
        });
        int count = call.get("rec.count") != null ? Integer.parseInt(call.get("rec.count")) : items.size();
        JsonObject answer = new JsonObject();
        answer.addProperty("session", session);
        answer.add("list", GSON.toJsonTree(items.subList(0, Math.min(count, items.size()))));
        call.json(200, answer);
    }

    private int views(String id) {
        Integer views = mViews.get(id);
        return views != null ? views : 0;
    }
}
