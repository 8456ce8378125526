/*
 * Stand-in for the video channels and device APIs that com.cybetec.services.data.CharltonManager and
 * the GMPlugInCharlton* plug-ins call on their fixed hosts: api.example's
 * DeviceService/v5/DeviceAPI.asmx (SendForgotPasswordEmail, GetPackagesForSale) and SportAPI.asmx
 * (GetChannels, GetFAQ as XML, GetPPV: the pay-per-view games, each "inMinutes" from now), and
 * api.brightcove.com's services/library (find_video_by_id). The channels, packages, FAQ, games and
 * videos come from video/video.json; a password mail goes to a portal user's email only and is kept in
 * the outbox in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VideoServer extends Service {

    private final PortalServer mPortal;
    private final JsonObject mData;
    private final List<String> mOutbox = new ArrayList<>();

    public VideoServer(PortalServer portal) throws java.io.IOException {
        mPortal = portal;
        mData = readData("video/video.json");
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String method = call.path.substring(call.path.lastIndexOf('/') + 1);
        JsonObject answer = new JsonObject();
        switch (method) {
            case "SendForgotPasswordEmail":
                PortalServer.User user = mPortal.findByEmail(str(call.json(), "userEmail"));
                if (user != null) {
                    mOutbox.add(user.fields.get("Email"));
                }
                answer.addProperty("d", user != null);
                break;
            case "GetPackagesForSale":
                answer.add("d", list("packages"));
                break;
            case "GetChannels":
                answer.add("d", list("channels"));
                break;
            case "GetPPV":
                JsonArray games = new JsonArray();
                for (JsonElement item : list("games")) {
                    JsonObject game = item.getAsJsonObject().deepCopy();
                    game.addProperty("time", System.currentTimeMillis() / 1000 + game.remove("inMinutes").getAsLong() * 60);
                    games.add(game);
                }
                call.json(200, games);
                return;
            case "GetFAQ":
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfResponseItem>");
                appendFaq(xml, list("faq"));
                xml.append("</ArrayOfResponseItem>\n");
                call.reply(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "library":
                // find_video_by_id; an unknown video is "null", as the video store answers it
                JsonElement video = null;
                for (JsonElement item : list("videos")) {
                    if (str(item.getAsJsonObject(), "id").equals(call.get("video_id"))) {
                        video = item;
                    }
                }
                // Brightcove's Media API also requires a read token and answers an error without
                // one, but this stub reads no token parameter, so it answers any request whose
                // command is find_video_by_id.
                if (!"find_video_by_id".equals(call.get("command"))) {
                    call.json(400, PortalServer.error("unknown command"));
                } else {
                    call.reply(200, "application/json", String.valueOf(video).getBytes(StandardCharsets.UTF_8));
                }
                return;
            default:
                call.json(404, PortalServer.error("no such method " + method));
                return;
        }
        call.json(200, answer);
    }

    private JsonArray list(String name) {
        JsonArray array = mData.getAsJsonArray(name);
        return array != null ? array : new JsonArray();
    }

    private static void appendFaq(StringBuilder xml, JsonArray items) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            xml.append("<ResponseItem><Name>").append(escape(str(item, "Name"))).append("</Name><Description>")
                    .append(escape(str(item, "Description"))).append("</Description><Children>");
            if (item.has("Children")) {
                appendFaq(xml, item.getAsJsonArray("Children"));
            }
            xml.append("</Children></ResponseItem>");
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
