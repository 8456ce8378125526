/*
 * Stand-in for the portal's comments (the comment actions of <services>/gaia-portal/endpoint/portal/
 * index.php) that com.cybetec.services.data.comment.CommentsManager calls: insert_comment,
 * get_comments_by_article_id ([{"name", "comment", "date"}], newest first) and
 * get_total_comments_by_article_id ({"count"}). Comments are kept in memory by app and article id;
 * the commenter's name is the portal user's.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommentsServer extends Service {

    private final PortalServer mPortal;
    private final Map<String, List<JsonObject>> mComments = new HashMap<>();

    CommentsServer(PortalServer portal) {
        mPortal = portal;
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String action = call.get("action");
        String article = call.get("article_id");
        if (article == null) {
            call.json(400, PortalServer.error("article_id needed"));
            return;
        }
        List<JsonObject> comments = mComments.get(call.get("app") + "/" + article);
        if (comments == null) {
            comments = new ArrayList<>();
            mComments.put(call.get("app") + "/" + article, comments);
        }
        if ("insert_comment".equals(action)) {
            String text = call.get("comment");
            if (text == null || text.trim().isEmpty()) {
                call.json(400, PortalServer.error("empty comment"));
                return;
            }
            PortalServer.User user = mPortal.findUser(call.get("subscriber_id"));
            JsonObject comment = new JsonObject();
            if (user != null) {
                String first = user.fields.get("FirstName");
                String last = user.fields.get("LastName");
                comment.addProperty("name", first != null || last != null
                        ? ((first != null ? first : "") + " " + (last != null ? last : "")).trim() : user.name);
            }
            comment.addProperty("comment", text);
            comment.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            comment.addProperty("thread", call.get("thread"));
            comment.addProperty("load_id", call.get("load_id"));
            comments.add(0, comment);
            call.json(200, PortalServer.success());
        } else if ("get_comments_by_article_id".equals(action)) {
            JsonArray array = new JsonArray();
            for (JsonObject comment : comments) {
                array.add(comment);
            }
            call.json(200, array);
        } else if ("get_total_comments_by_article_id".equals(action)) {
            JsonObject json = new JsonObject();
            json.addProperty("count", comments.size());
            call.json(200, json);
        } else {
            call.json(400, PortalServer.error("unknown action " + action));
        }
    }
}
