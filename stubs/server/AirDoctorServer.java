/*
 * Stand-in for the doctor appointments API (<services>/airdr/<method>) that
 * com.cybetec.services.data.airdr.AirDoctorManager calls. Every call names the portal subscriber and
 * session (checked with PortalServer). A patient books (appointment/create, paid by a payments.php
 * token when one is given), changes (appointment/update), confirms, cancels and rates
 * (appointment/status, appointment/review); the doctor a portal user works as (airdr/airdr.json:
 * doctors, their users and their clinics' prices) accepts, rejects and closes visits and sets a
 * clinic's hours (availability). "appointments" lists the user's appointments and "messages" the
 * notes that each step leaves for the other side. All is kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AirDoctorServer extends Service {

    /** The wizard's fields that a booking or a change stores. */
    private static final String[] BOOKING = {"clinicArticleId", "doctorArticleId", "appointmentType", "ranges",
            "patientFirstName", "patientLastName", "patientPhone", "patientBirthday", "patientGender", "careOf",
            "address", "notes", "photos"};

    /** Status moves "from>to" and who may make them: P the patient, D the doctor. */
    private static final Map<String, String> MOVES = new HashMap<>();

    static {
        for (String move : new String[] {"1>4P", "5>6P", "5>9P", "9>12P", "1>2D", "1>5D", "1>9D", "5>8D", "9>11D", "9>13D"}) {
            MOVES.put(move.substring(0, move.length() - 1), move.substring(move.length() - 1));
        }
    }

    private final PortalServer mPortal;
    private final JsonObject mData;
    private final List<JsonObject> mAppointments = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> mMessages = new HashMap<>();
    private final Set<Integer> mTermsAccepted = new HashSet<>();
    private final Map<String, String> mAvailability = new HashMap<>();

    public AirDoctorServer(PortalServer portal) throws java.io.IOException {
        mPortal = portal;
        mData = readData("airdr/airdr.json");
    }

    @Override
    synchronized void serve(Call call) throws Exception {
        String method = call.path.substring(call.path.indexOf("/airdr/") + "/airdr/".length());
        JsonObject body = call.json();
        PortalServer.User user = mPortal.findSession(str(body, "subscriberId"), str(body, "sid"));
        if (user == null) {
            call.json(401, PortalServer.error("not logged in"));
            return;
        }
        List<String> doctorIds = doctorIds(user);
        JsonObject appointment = find(body, user, doctorIds);
        String error = null;
        switch (method) {
            case "appointments":
                JsonObject list = new JsonObject();
                list.addProperty("userType", doctorIds.isEmpty() ? 0 : doctorIds.size() == 1 ? 1 : 2);
                list.add("doctorIds", GSON.toJsonTree(doctorIds.isEmpty() ? null : doctorIds));
                list.addProperty("termsAccepted", mTermsAccepted.contains(user.id));
                JsonArray array = new JsonArray();
                for (JsonObject item : mAppointments) {
                    if (isPatient(item, user) || doctorIds.contains(str(item, "doctorArticleId"))) {
                        array.add(item);
                    }
                }
                list.add("appointments", array);
                call.json(200, list);
                return;
            case "messages":
                JsonObject messages = new JsonObject();
                messages.add("messages", GSON.toJsonTree(mMessages.containsKey(user.id) ? mMessages.get(user.id) : new ArrayList<>()));
                call.json(200, messages);
                return;
            case "terms":
                mTermsAccepted.add(user.id);
                break;
            case "appointment/create":
                error = book(new JsonObject(), body, user);
                break;
            case "appointment/update":
                if (appointment == null || !isPatient(appointment, user) || !Arrays.asList(1, 5, 9).contains(status(appointment))) {
                    error = "no appointment to change";
                } else {
                    // A changed request waits for the doctor again.
                    error = book(appointment, body, user);
                }
                break;
            case "appointment/status":
                error = move(appointment, body, user, doctorIds);
                break;
            case "appointment/review":
                if (appointment == null || !isPatient(appointment, user) || status(appointment) != 13) {
                    error = "no visit to rate";
                } else if (!body.has("rating") || body.get("rating").getAsInt() < 1 || body.get("rating").getAsInt() > 5) {
                    error = "rating from 1 to 5 needed";
                } else {
                    appointment.add("rating", body.get("rating"));
                    appointment.add("review", body.get("review"));
                    notify(appointment, user, "The visit was rated " + body.get("rating").getAsInt());
                }
                break;
            case "availability":
                String clinic = str(body, "clinicArticleId");
                if (!doctorIds.contains(doctorOfClinic(clinic)) || str(body, "availability") == null) {
                    error = "not a clinic of this doctor";
                } else {
                    mAvailability.put(clinic, str(body, "availability"));
                }
                break;
            default:
                call.json(404, PortalServer.error("no such method " + method));
                return;
        }
        call.json(error == null ? 200 : 409, error == null ? PortalServer.success() : PortalServer.error(error));
    }

    /** Stores the booking fields into the appointment (new when it has no id yet); null or an error. */
    private String book(JsonObject appointment, JsonObject body, PortalServer.User user) {
        String doctor = str(body, "doctorArticleId");
        JsonObject doctorData = doctor(doctor);
        if (doctorData == null || str(body, "clinicArticleId") == null) {
            return "unknown doctor or clinic";
        }
        String token = str(body, "paymentToken");
        if (token != null && mPortal.cardSuffix(token) == null) {
            return "unknown payment token";
        }
        for (String field : BOOKING) {
            appointment.add(field, body.get(field));
        }
        JsonObject clinics = doctorData.getAsJsonObject("clinics");
        JsonObject clinic = clinics != null ? clinics.getAsJsonObject(str(body, "clinicArticleId")) : null;
        if (clinic != null) {
            appointment.add("clinicAmount", clinic.get("amount"));
            appointment.add("clinicCurrency", clinic.get("currency"));
        }
        if (token != null) {
            appointment.addProperty("paymentDetailsSaved", true);
            appointment.addProperty("paymentCardSuffix", mPortal.cardSuffix(token));
        }
        appointment.addProperty("status", 1);
        // the day that the request's ranges count from
        appointment.addProperty("date", java.time.LocalDate.now().toString());
        appointment.remove("time");
        if (!appointment.has("appointmentId")) {
            appointment.addProperty("appointmentId", mAppointments.size() + 1);
            appointment.addProperty("patientSubscriberId", user.id);
            mAppointments.add(appointment);
            notify(appointment, user, "New appointment request from " + str(body, "patientFirstName") + " " + str(body, "patientLastName"));
        } else {
            notify(appointment, user, "The appointment request was changed");
        }
        return null;
    }

    private String move(JsonObject appointment, JsonObject body, PortalServer.User user, List<String> doctorIds) {
        if (appointment == null || !body.has("status")) {
            return "no such appointment";
        }
        int to = body.get("status").getAsInt();
        String who = MOVES.get(status(appointment) + ">" + to);
        if (who == null || who.equals("P") != isPatient(appointment, user)
                || who.equals("D") && !doctorIds.contains(str(appointment, "doctorArticleId"))) {
            return "the appointment can't move from status " + status(appointment) + " to " + to;
        }
        if ((to == 5 || to == 9) && body.has("date")) {
            for (String field : new String[] {"date", "time", "doctorArticleId", "clinicArticleId"}) {
                if (body.has(field) && !body.get(field).isJsonNull()) {
                    appointment.add(field, body.get(field));
                }
            }
        }
        if (to == 13) {
            appointment.add("extras", body.get("extras"));
        }
        appointment.addProperty("status", to);
        notify(appointment, user, "The appointment's status is now " + to);
        return null;
    }

    /** Leaves a message for the other side: the patient, or the users of the appointment's doctor. */
    private void notify(JsonObject appointment, PortalServer.User from, String text) {
        List<Integer> to = new ArrayList<>();
        if (!isPatient(appointment, from)) {
            to.add(appointment.get("patientSubscriberId").getAsInt());
        } else {
            JsonObject doctor = doctor(str(appointment, "doctorArticleId"));
            JsonArray users = doctor != null ? doctor.getAsJsonArray("users") : null;
            for (int i = 0; users != null && i < users.size(); i++) {
                PortalServer.User user = mPortal.findByName(users.get(i).getAsString());
                if (user != null) {
                    to.add(user.id);
                }
            }
        }
        for (int id : to) {
            JsonObject message = new JsonObject();
            message.add("appointmentId", appointment.get("appointmentId"));
            message.addProperty("timestamp", System.currentTimeMillis());
            message.addProperty("message", text);
            if (!mMessages.containsKey(id)) {
                mMessages.put(id, new ArrayList<JsonObject>());
            }
            mMessages.get(id).add(0, message);
        }
    }

    private JsonObject find(JsonObject body, PortalServer.User user, List<String> doctorIds) {
        for (JsonObject item : mAppointments) {
            if (body.has("appointmentId") && item.get("appointmentId").equals(body.get("appointmentId"))
                    && (isPatient(item, user) || doctorIds.contains(str(item, "doctorArticleId")))) {
                return item;
            }
        }
        return null;
    }

    private static boolean isPatient(JsonObject appointment, PortalServer.User user) {
        return appointment.get("patientSubscriberId").getAsInt() == user.id;
    }

    private static int status(JsonObject appointment) {
        return appointment.get("status").getAsInt();
    }

    /** The article ids of the doctors whose "users" list the portal user. */
    private List<String> doctorIds(PortalServer.User user) {
        List<String> ids = new ArrayList<>();
        JsonArray doctors = mData.getAsJsonArray("doctors");
        for (int i = 0; doctors != null && i < doctors.size(); i++) {
            JsonObject doctor = doctors.get(i).getAsJsonObject();
            for (JsonElement name : doctor.getAsJsonArray("users")) {
                if (name.getAsString().equalsIgnoreCase(user.name)) {
                    ids.add(str(doctor, "doctorArticleId"));
                }
            }
        }
        return ids;
    }

    private JsonObject doctor(String doctorArticleId) {
        JsonArray doctors = mData.getAsJsonArray("doctors");
        for (int i = 0; doctors != null && i < doctors.size(); i++) {
            if (doctors.get(i).getAsJsonObject().get("doctorArticleId").getAsString().equals(doctorArticleId)) {
                return doctors.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    private String doctorOfClinic(String clinicArticleId) {
        JsonArray doctors = mData.getAsJsonArray("doctors");
        for (int i = 0; doctors != null && i < doctors.size(); i++) {
            JsonObject clinics = doctors.get(i).getAsJsonObject().getAsJsonObject("clinics");
            if (clinics != null && clinicArticleId != null && clinics.has(clinicArticleId)) {
                return str(doctors.get(i).getAsJsonObject(), "doctorArticleId");
            }
        }
        return null;
    }
}
