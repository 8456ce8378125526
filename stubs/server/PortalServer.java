/*
 * Stand-in for the portal (<services>/gaia-portal/endpoint/...) that com.cybetec.services.portal.Portal
 * calls: status.php (register, status and login, update, logout, purchase confirm, form upload),
 * portal/index.php (subscriber location; comments go to CommentsServer) and portal/payments.php (card
 * to payment token). Users, their devices and sessions, uploads and tokens are kept in memory; the
 * products for sale and the rights that come with an account are read from portal/portal.json.
 * Purchase receipts can't be verified here, so confirm answers 402 (unpaid) and grants no right.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalServer extends Service {

    /** The user fields the portal keeps, by the names the app sends and reads. */
    private static final String[] FIELDS = {"Email", "FirstName", "MiddleName", "LastName", "Birthday",
            "Phone", "Location", "Address", "City", "State", "Zip", "Country", "MarketingMaterial", "Gender"};

    static class User {
        int id;
        String name;
        String password;
        long created = System.currentTimeMillis();
        final Map<String, String> fields = new HashMap<>();
        /** Device id to session id. */
        final Map<String, String> sessions = new LinkedHashMap<>();
        String picture;
        String latitude;
        String longitude;
    }

    private final JsonObject mData;
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, byte[]> mPictures = new HashMap<>();
    /** Payment token to the card's last four digits and expiry. */
    private final Map<String, String[]> mTokens = new HashMap<>();
    private final List<Map<String, Object>> mUploads = new ArrayList<>();
    private final List<String> mReceipts = new ArrayList<>();
    private final CommentsServer mComments = new CommentsServer(this);

    public PortalServer() throws java.io.IOException {
        mData = readData("portal/portal.json");
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String path = call.path.substring(call.path.indexOf("/gaia-portal/") + "/gaia-portal/".length());
        if (path.startsWith("pictures/")) {
            byte[] picture = mPictures.get(path.substring("pictures/".length()));
            call.reply(picture != null ? 200 : 404, "image/jpeg", picture != null ? picture : new byte[0]);
        } else if (path.equals("endpoint/portal/index.php")) {
            index(call);
        } else if (!apiAllowed(call)) {
            call.json(401, error("unknown API user"));
        } else if (path.equals("endpoint/status.php")) {
            status(call);
        } else if (path.equals("endpoint/portal/payments.php")) {
            payment(call);
        } else {
            call.json(404, error("no such endpoint"));
        }
    }

    /** The API user and password of the Basic header must be one of portal.json's "api". */
    private boolean apiAllowed(Call call) {
        String[] auth = call.basicAuth();
        JsonObject api = mData.getAsJsonObject("api");
        return auth != null && api != null && auth[1].equals(str(api, auth[0]));
    }

    private void status(Call call) throws Exception {
        String action = call.get("action");
        String device = call.get("DeviceId") != null ? call.get("DeviceId") : "";
        String name = call.get("UserName");
        String password = call.get("Password");
        User user = name != null ? mUsers.get(name.toLowerCase()) : null;
        if ("register".equals(action)) {
            if (name == null || password == null) {
                call.json(417, error("user name and password needed"));
                return;
            }
            if (user != null) {
                call.json(412, error("user exists"));
                return;
            }
            user = new User();
            user.id = mUsers.size() + 1;
            user.name = name;
            user.password = password;
            mUsers.put(name.toLowerCase(), user);
            setFields(user, call);
        } else if (name != null || password != null) {
            if (user == null || !user.password.equals(password)) {
                call.json(401, error("wrong user name or password"));
                return;
            }
        } else if (!"status".equals(action) && !"upload".equals(action)) {
            call.json(401, error("not logged in"));
            return;
        }
        if (user != null && !user.sessions.containsKey(device)) {
            if (user.sessions.size() >= (mData.has("maxDevices") ? mData.get("maxDevices").getAsInt() : 1)) {
                call.json(409, error("too many devices"));
                return;
            }
            user.sessions.put(device, UUID.randomUUID().toString());
        }
        switch (action == null ? "" : action) {
            case "register":
            case "status":
                break;
            case "update":
                setFields(user, call);
                if (call.get("NewPassword") != null) {
                    user.password = call.get("NewPassword");
                }
                if ("1".equals(call.get("ProfilePictureDelete"))) {
                    user.picture = null;
                }
                for (Object[] file : call.files.values()) {
                    user.picture = user.id + "-" + file[0];
                    mPictures.put(user.picture, (byte[]) file[1]);
                }
                break;
            case "logout":
                user.sessions.remove(device);
                user = null;
                break;
            case "confirm":
                mReceipts.add(call.get("Receipt"));
                call.json(402, error("the purchase could not be verified"));
                return;
            case "upload":
                Map<String, Object> upload = new LinkedHashMap<>();
                upload.put("time", System.currentTimeMillis());
                upload.put("subscriber", user != null ? user.id : null);
                upload.put("params", new LinkedHashMap<>(call.params));
                upload.put("files", call.files);
                mUploads.add(upload);
                call.json(200, new JsonObject());
                return;
            default:
                call.json(400, error("unknown action " + action));
                return;
        }
        call.json(200, statusJson(user, device, call.origin()));
    }

    private static void setFields(User user, Call call) {
        for (String field : FIELDS) {
            if (call.params.containsKey(field)) {
                user.fields.put(field, call.get(field));
            }
        }
    }

    /** {"User", "Rights", "Products", "CustomData": {"SID"}}; no user, rights or session when logged out. */
    private JsonObject statusJson(User user, String device, String origin) {
        JsonObject json = new JsonObject();
        JsonArray rights = new JsonArray();
        if (user != null) {
            JsonObject fields = new JsonObject();
            for (String field : FIELDS) {
                if (user.fields.get(field) != null) {
                    fields.addProperty(field, user.fields.get(field));
                }
            }
            fields.addProperty("SubscriberID", String.valueOf(user.id));
            fields.addProperty("DeviceID", device);
            if (user.picture != null) {
                fields.addProperty("ProfilePicture", origin + "/services/gaia-portal/pictures/" + user.picture);
            }
            json.add("User", fields);
            // Rights that come with an account, valid for their number of days from its creation.
            JsonArray memberRights = mData.getAsJsonArray("memberRights");
            for (int i = 0; memberRights != null && i < memberRights.size(); i++) {
                JsonObject right = memberRights.get(i).getAsJsonObject();
                JsonObject given = new JsonObject();
                given.addProperty("ValidTo", user.created + right.get("Days").getAsLong() * 86400000L);
                given.add("Permissions", right.get("Permissions"));
                rights.add(given);
            }
            JsonObject custom = new JsonObject();
            custom.addProperty("SID", user.sessions.get(device));
            json.add("CustomData", custom);
        }
        json.add("Rights", rights);
        JsonElement products = mData.get("products");
        json.add("Products", products != null ? products : new JsonArray());
        return json;
    }

    private void index(Call call) throws Exception {
        String action = call.get("action");
        if ("update_subscriber_by_id".equals(action)) {
            User user = findUser(call.get("id"));
            if (user == null) {
                call.json(404, error("no such subscriber"));
                return;
            }
            user.latitude = call.get("latitude");
            user.longitude = call.get("longitude");
            call.json(200, success());
        } else {
            mComments.serve(call);
        }
    }

    /** ConvertToToken: a card number that passes the Luhn check and an MMYY expiry not yet past. */
    private void payment(Call call) throws Exception {
        String number = call.get("cc_number");
        String expiry = call.get("cc_exdate");
        if (!"ConvertToToken".equals(call.get("method"))) {
            call.json(400, error("unknown method"));
        } else if (number == null || !number.matches("\\d{12,19}") || !luhn(number)) {
            call.json(400, error("invalid card number"));
        } else if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d") || YearMonth.of(2000
                + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now())) {
            call.json(400, error("card expired"));
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            mTokens.put(token, new String[] {number.substring(number.length() - 4), expiry});
            JsonObject json = new JsonObject();
            json.addProperty("token", token);
            call.json(200, json);
        }
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    // ===== for the other replacements =====

    synchronized User findUser(String subscriberId) {
        for (User user : mUsers.values()) {
            if (String.valueOf(user.id).equals(subscriberId)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose session on some device is sid, or null. */
    synchronized User findSession(String subscriberId, String sid) {
        User user = findUser(subscriberId);
        return user != null && sid != null && user.sessions.containsValue(sid) ? user : null;
    }

    synchronized User findByName(String name) {
        return name != null ? mUsers.get(name.toLowerCase()) : null;
    }

    synchronized User findByEmail(String email) {
        for (User user : mUsers.values()) {
            if (email != null && email.equalsIgnoreCase(user.fields.get("Email"))) {
                return user;
            }
        }
        return null;
    }

    /** The card suffix of a payment token, or null for a token this portal didn't give. */
    synchronized String cardSuffix(String token) {
        String[] card = token != null ? mTokens.get(token) : null;
        return card != null ? card[0] : null;
    }

    static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    static JsonObject success() {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        return json;
    }
}
