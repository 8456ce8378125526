/*
 * Exercises the doctors' appointment manager and its plug-ins against the content server
 * replacement, or against an app started on an inline doctors' template. Most tests start the
 * server, wait for the app's template, then feed the manager a hand-built Template of records
 * titled through tag 3. The portal helper registers or logs users in through common fields, and
 * the await helpers run the main looper until a listener answers. Covered are appointment texts,
 * clinic hours, a full visit from request to rating, payment tokens, language filters, terms of
 * use, the filtered doctors' list and keyword search.
 */
package com.cybetec.services.data.airdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.plugin.GMPlugInAirDoctorDoctors;
import com.cybetec.plugin.GMPlugInAirDoctorLanguages;
import com.cybetec.plugin.GMPlugInAirDoctorRatingStars;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.services.portal.PaymentToken;
import com.cybetec.services.portal.PaymentTokenListener;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.TaskRunMode;
import com.cybetec.services.data.airdr.search.AirDrSearch;
import com.cybetec.services.data.airdr.search.Keyword;
import com.cybetec.services.data.airdr.search.ResultKeyword;
import com.cybetec.services.data.airdr.utils.AirDrUtils;

import com.cybetec.services.ServerTests;
import com.cybetec.start.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AirDoctorJobsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ContentServer mServer;
    private AppHost mHost;

    /**
     * Stops the server before the host; either may be unset when the test did not start it.
     */
    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
        if (mHost != null) {
            mHost.stop();
        }
    }

    /**
     * Builds a record that answers tag 3 with the given title and null for any other tag, linked
     * by baseId and parentId. A null title gives a record with no title at all.
     */
    private static ExternalData record(String id, String baseId, String parentId, final String title) {
        ExternalData data = new ExternalData(id) {
            @Override
            protected String getExternalTagData(int tag) {
                return tag == 3 ? title : null;
            }
        };
        data.baseId = baseId;
        data.parentId = parentId;
        return data;
    }

    /**
     * Adds a title list the way the manager looks it up: first a parent whose id and baseId are
     * the list name, then one child per title. Each child's id is the list name plus the title,
     * and its parentId is the list name. The children keep the order given, which the title
     * lookups index by.
     */
    private static void addTitles(Template template, String baseId, String... titles) {
        template.addExternalData(record(baseId, baseId, null, null));
        for (String title : titles) {
            template.addExternalData(record(baseId + title, null, baseId, title));
        }
    }

    @Test
    public void appointmentTimeIsWrittenWithTheTemplatesTitles() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        ServerTests.awaitTemplate();
        Template template = new Template();
        template.addExternalData(record("doctor", "dr1", null, "Dr One"));
        addTitles(template, "!DayTitles", "Today", "Tomorrow", "Day after");
        addTitles(template, "!TimeOfDayTitles", "morning", "afternoon", "evening", "night");
        addTitles(template, "!StatusTitles", "Requested", "Rejected");
        // The hand-built template is handed to the managers here, after the app's own template has
        // loaded.
        ExternalManagers.updateEditionModel(template);
        AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);

        // tomorrow morning or afternoon, asked today
        JSONObject json = new JSONObject().put("appointments", new org.json.JSONArray().put(new JSONObject()
                .put("appointmentId", 1).put("doctorArticleId", "dr1").put("status", 1)
                .put("ranges", "010010000000")
                .put("date", new SimpleDateFormat(AirDrConstants.DATE_FORMAT, Locale.US).format(new Date()))));
        // setAppointments takes the server's JSON shape: an appointments array whose single entry
        // is dated today in AirDrConstants.DATE_FORMAT and carries the given ranges.
        manager.setAppointments(json);

        // Tag 1009 of the first appointment joins a day title and time-of-day titles from the
        // lists added above.
        assertEquals("Tomorrow: morning or afternoon", manager.getFirstAppointment().getDataTagValue(1009));
        // Status titles count from 1: with Requested and Rejected added, 2 gives Rejected and 3
        // has no entry.
        assertEquals("Rejected", AirDrUtils.getStatusTitle(2));
        // a title the template lacks stays null
        assertNull(AirDrUtils.getStatusTitle(3));
    }

    /**
     * A clinic is a titleless record in collection "c" whose availability tag holds day ranges and
     * hour ranges, e.g. "1-5=9:00-12:00,14:00-18:00".
     */
    private static ExternalData clinic(String id, String baseId, String parentId, final String hours) {
        ExternalData data = record(id, baseId, parentId, null);
        data.addCollection("c");
        data.putTagValue(AirDrConstants.TAG_AVAILABILITY, hours);
        return data;
    }

    /**
     * Runs one manager call and waits for its onFinished answer through ServerTests.await; if none
     * arrives in time, unboxing the null Boolean throws NullPointerException.
     */
    private static boolean await(UpdateListenerCall call) throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        call.run(new UpdateListener() {
            @Override
            public void onFinished(boolean ok) {
                result.set(ok);
            }
        });
        return ServerTests.await(result);
    }

    /**
     * Wraps a manager call that reports through an UpdateListener, so await can pass in its own
     * listener.
     */
    private interface UpdateListenerCall {
        void run(UpdateListener listener);
    }

    /** Registers (a new user) or logs in, through the portal's own fields. */
    private static boolean portal(String user, boolean register) throws Exception {
        // Both are common fields that the portal reads, and every user here gets the same
        // password.
        FieldManager fields = FieldManager.getInstance();
        fields.getCommonField(FieldName.USER_NAME).setValue(user);
        fields.getCommonField(FieldName.PASSWORD).setValue("secret");
        final AtomicReference<Boolean> done = new AtomicReference<>();
        Portal.ActionListener listener = new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                done.set(success);
            }
        };
        if (register) {
            Portal.getInstance().register(listener);
        } else {
            Portal.getInstance().login(listener);
        }
        return ServerTests.await(done);
    }

    @Test
    public void clinicHoursAreListedByRow() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        ServerTests.awaitTemplate();
        Template template = new Template();
        template.addExternalData(record("doctor", "dr2", null, "Dr Two"));
        template.addExternalData(clinic("clinic", "dr2-clinic", "doctor", "1-5=9:00-12:00,14:00-18:00"));
        addTitles(template, "!DayOfWeekTitles", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");
        ExternalManagers.updateEditionModel(template);
        AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);

        List<Data> rows = manager.getAvailabilityList("clinic", true);

        assertEquals(1, rows.size());
        // Days 1 to 5 map to the first and fifth entries of !DayOfWeekTitles, Mon and Fri, so the
        // ranges count days from 1. The two hour ranges are rejoined with ", " under tag 12.
        assertEquals("Mon - Fri", rows.get(0).getTagValue(3));
        assertEquals("9:00-12:00, 14:00-18:00", rows.get(0).getTagValue(12));
    }

    @Test
    public void doctorAcceptsAndClosesTheVisitAndThePatientRatesIt() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        ServerTests.awaitTemplate();
        // dr2 of airdr/airdr.json, whose users include doctor2, and its clinic open all day
        Template template = new Template();
        template.addExternalData(record("doctor", "dr2", null, "Dr Two"));
        // The clinic is open every day at all hours, so the request fits whatever time the test
        // runs.
        final ExternalData clinic = clinic("clinic", "dr2-clinic", "doctor", "1-7=0:00-23:59");
        template.addExternalData(clinic);
        ExternalManagers.updateEditionModel(template);
        // The portal is initialised with the field manager and the template preferences before the
        // helper registers or logs anyone in.
        Portal.getInstance().init(FieldManager.getInstance(), GaiaApp.module().getTemplatePreferences(), "app-guid");
        final AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);

        assertTrue(portal("doctor2", true));
        // Order matters here: the request below is created right after patient registers, not
        // after doctor2.
        assertTrue(portal("patient", true));
        assertTrue(await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                manager.createAppointment(clinic, null, listener);
            }
        }));

        // the doctor accepts the request at its first free hour, then closes the visit
        assertTrue(portal("doctor2", false));
        assertTrue(await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                manager.refreshAppointments(false, listener);
            }
        }));
        // After the doctor's refresh, the manager reports the doctor's side, and the request comes
        // back with status 1.
        assertTrue(manager.isDoctor());
        final Appointment request = manager.getFirstAppointment();
        assertEquals(1, request.status);
        assertTrue(manager.matchSelectedInTime(request));
        assertTrue(await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                manager.setAppointmentStatusSafely(request, 9, listener);
            }
        }));
        assertEquals(9, manager.getFirstAppointment().status);
        // a move from a status the server no longer holds fails
        assertEquals(false, await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                manager.setAppointmentStatusSafely(request, 5, listener);
            }
        }));
        assertTrue(await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                // The move to 13 succeeds with the appointment the manager now holds, unlike the
                // stale request object used just before.
                manager.setAppointmentStatusSafely(manager.getFirstAppointment(), 13, listener);
            }
        }));

        // the patient reads the doctor's messages and rates the visit
        assertTrue(portal("patient", false));
        assertTrue(await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                manager.refreshAppointments(false, listener);
            }
        }));
        final AtomicReference<FetchResult> fetched = new AtomicReference<>();
        // The fetch result is only awaited; the check reads the manager's message list instead.
        manager.fetchData(new FetchRequest(10, AirDoctorManager.FETCH_MESSAGES, TaskRunMode.HOUR_GLASS), new FetchListener() {
            @Override
            public void onFetchFinished(FetchResult result) {
                fetched.set(result);
            }
        });
        ServerTests.await(fetched);
        assertEquals(2, manager.getMessages().size());
        final Appointment visit = manager.getFirstAppointment();
        assertEquals(13, visit.status);
        // The rating plug-in and the review field are filled first, and after editAppointment the
        // rating reads back as 4.
        ExternalManagers.getPlugIn(GMPlugInAirDoctorRatingStars.class, true).setRating(4);
        FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_REVIEW).setValue("Kind");
        assertTrue(await(new UpdateListenerCall() {
            @Override
            public void run(UpdateListener listener) {
                manager.editAppointment(visit, listener);
            }
        }));
        assertEquals(4, manager.getFirstAppointment().rating);
    }

    /**
     * Folds both token outcomes into one string, "token " plus the token or "error " plus the
     * message, so a test compares a single awaited value.
     */
    private static String token(AirDoctorManager manager) throws Exception {
        final AtomicReference<String> answer = new AtomicReference<>();
        manager.getPaymentToken(new PaymentTokenListener() {
            @Override
            public void onTokenSuccess(PaymentToken token) {
                answer.set("token " + token.token);
            }

            @Override
            public void onTokenError(String error) {
                answer.set("error " + error);
            }
        });
        return ServerTests.await(answer);
    }

    @Test
    public void cardBecomesAPaymentTokenOnceAnExpiryIsPicked() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        ServerTests.awaitTemplate();
        Portal.getInstance().init(FieldManager.getInstance(), GaiaApp.module().getTemplatePreferences(), "app-guid");
        assertTrue(portal("patient", true));
        AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
        FieldManager.getInstance().getCommonField(FieldName.CARD_NUMBER).setValue("4111111111111111");

        // With a card number but no expiry, the manager answers with an error instead of a token.
        assertEquals("error missing card details", token(manager));

        ((FieldPicker) FieldManager.getInstance().getField(FieldName.EXPIRATION)).setExpiration(12, 2030);
        // Once the expiration picker holds 12/2030, the same call yields a token.
        assertTrue(token(manager).startsWith("token "));
    }

    @Test
    public void chosenLanguageFiltersTheDoctorsByTheirCodes() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        ServerTests.awaitTemplate();
        Template template = new Template();
        // The language list is a parent record !Language with children !Language-1 and
        // !Language-2, each carrying a code in tag 18: "en" and "FR".
        template.addExternalData(record("languages", "!Language", null, "Languages"));
        ExternalData english = record("english", "!Language-1", "languages", "English");
        english.putTagValue(18, "en");
        template.addExternalData(english);
        ExternalData french = record("french", "!Language-2", "languages", "French");
        french.putTagValue(18, "FR");
        template.addExternalData(french);
        ExternalManagers.updateEditionModel(template);
        GMPlugInAirDoctorLanguages languages = ExternalManagers.getPlugIn(GMPlugInAirDoctorLanguages.class, true);
        // the doctors' list (refiltered on a change) asks first, with nothing chosen
        ExternalManagers.getPlugIn(GMPlugInAirDoctorDoctors.class, true);
        languages.onTemplateUpdated(template);
        // With nothing chosen yet, pass accepts even a null code list.
        assertTrue(languages.pass(null));

        // Chooses French by its record id.
        languages.action("french", "0", 0);

        assertTrue(languages.isEnabled());
        // Codes match regardless of case: the chosen French code "FR" lets "en;fr" pass but not
        // "en" alone.
        assertTrue(languages.pass("en;fr"));
        assertEquals(false, languages.pass("en"));
        // formatCodes maps each known code to its language title, keeping the codes' order, and
        // drops the unknown de.
        assertEquals("English, French", languages.formatCodes("EN;fr;de"));
    }

    /**
     * Shared attributes of a full-width command button, titled from tag 3 and 24 pixels high.
     */
    private static final String BUTTON = " TagID=\"3\" Align=\"0\" Width=\"300\" Height=\"24\" ArticleType=\"2\" Margin=\"0;2;0;0\"";

    /**
     * The app on a doctors' template: page 1 with the portal's fields and buttons and the link to
     * the cardiology doctors, page 2 with their list (near the template's default address), page 8
     * the terms of use, page 12 the stars filter. The doctors: lowDoctors rated 1, then Dr Top
     * rated 5, each with a clinic open all day.
     */
    private AppHost startDoctors(int lowDoctors) throws Exception {
        // The loop runs lowDoctors + 1 times. Indexes below lowDoctors make "Dr Low i" rated 1,
        // and the last makes Dr Top rated 5, so 0 gives Dr Top alone. Each doctor adds three
        // records: d0 in collection cardio, its clinic d0c and its rating d0r.
        StringBuilder doctors = new StringBuilder();
        for (int i = 0; i <= lowDoctors; i++) {
            String name = i < lowDoctors ? "Dr Low " + i : "Dr Top";
            doctors.append("<_d").append(i).append(" _A=\"d").append(i).append("\" _C=\"cardio\" _3=\"").append(name)
                    .append("\" _1021=\"").append(name).append("\"/><_d").append(i).append("c _P=\"d").append(i)
                    .append("\" _C=\"c\" _21=\"100\" _33=\"USD\" _30=\"32.08,34.78\" _31=\"1-7=0:00-23:59\"/><_d").append(i)
                    .append("r _P=\"d").append(i).append("\" _C=\"r\" _8=\"").append(i < lowDoctors ? 1 : 5).append("\"/>");
        }
        // DefaultFieldsValues sets LocationMulti1 to 32.08,34.78, the same point every clinic
        // carries in _30.
        String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo-1\" Name=\"Doctors\" Date=\"2024-01-01\""
                + " Width=\"320\" Height=\"480\" SplashOnLoad=\"0\" Currency=\"USD\" DefaultFieldsValues=\"LocationMulti1~32.08,34.78\">"
                + "<Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Currency Code=\"USD\" Symbol=\"$\" Rate=\"1\"/>"
                + "<_lReg _3=\"Register\"/><_lOut _3=\"Log out\"/><_lIn _3=\"Log in\"/><_sp1 _C=\"cardio\" _3=\"Cardiology\"/>"
                + "<_lNear _3=\"Near my address\"/><_lMore _3=\"More filters\"/><_lTerms _3=\"Accept terms\"/>"
                + "<_lFour _3=\"Four stars\"/><_lApply _3=\"Apply\"/>" + doctors
                + "<Pages><Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"100\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
                + "<Article ArticleID=\"lReg\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInAirDoctorAppointmentAction\" PlugInParameter=\"10\"/>"
                + "<Article ArticleID=\"lOut\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInAirDoctorDoctors\" PlugInParameter=\"7\"/>"
                + "<Article ArticleID=\"lIn\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInAirDoctorAppointmentAction\" PlugInParameter=\"9\"/>"
                + "<Article ArticleID=\"sp1\"" + BUTTON + " Command=\"open_page\" Link=\"2\"/>"
                + "<Article PlugIn=\"GMPlugInAirDoctorCalcData\" TagID=\"-1\" Width=\"1\" Height=\"1\"/>"
                + "<Article PlugIn=\"GMPlugInRandomLocation\" TagID=\"-1\" Width=\"1\" Height=\"1\"/></Panel></Page>"
                + "<Page ID=\"2\" Number=\"2\" Type=\"1\"><Panel ID=\"200\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
                + "<Article UserField=\"!RadioLocation\" PageNumber=\"1\" Align=\"0\" Width=\"300\" Height=\"24\">"
                + "<Article ArticleID=\"lNear\" TagID=\"3\" Align=\"0\" Width=\"300\" Height=\"24\"/></Article>"
                + "<Article ArticleID=\"lMore\"" + BUTTON + " Command=\"open_page\" Link=\"12\"/>"
                + "<Panel ID=\"101\" PanelType=\"2\" PagingStyle=\"1\" DuplicateLimit=\"3\" Direction=\"2\" ScrollType=\"0\" Align=\"0\" Width=\"300\" Height=\"100\">"
                + "<Article DataType=\"1\" PlugIn=\"GMPlugInAirDoctorDoctors\" TagID=\"3\" Align=\"0\" Width=\"300\" Height=\"24\"/></Panel></Panel></Page>"
                + "<Page ID=\"8\" Number=\"8\" Type=\"1\"><Panel ID=\"800\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
                + "<Article ArticleID=\"lTerms\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInAirDoctorDoctors\" PlugInParameter=\"6\"/></Panel></Page>"
                + "<Page ID=\"12\" Number=\"12\" Type=\"1\"><Panel ID=\"1200\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
                + "<Article ArticleID=\"lFour\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInAirDoctorFilterStars\" PlugInParameter=\"4\"/>"
                + "<Article ArticleID=\"lApply\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInAirDoctorDoctors\" PlugInParameter=\"1\"/>"
                + "</Panel></Page></Pages></Template>";
        // The host is started here; the caller keeps it in mHost so that stop() ends it.
        AppHost host = new AppHost(AppHost.content(mTemp.newFolder("content"), template, "<Control/>"));
        host.start();
        return host;
    }

    @Test
    public void termsOfUseOpenAfterALogInWhoseTermsAreNotAccepted() throws Exception {
        mHost = startDoctors(0);
        FieldManager.getInstance().getCommonField(FieldName.USER_NAME).setValue("patient");
        FieldManager.getInstance().getCommonField(FieldName.PASSWORD).setValue("secret");
        // Register, then log out, so the log-in that follows is a second session for the same
        // user, whose terms were never accepted.
        mHost.tap("Register");
        mHost.tap("Log out");
        FieldManager.getInstance().getCommonField(FieldName.USER_NAME).setValue("patient");
        FieldManager.getInstance().getCommonField(FieldName.PASSWORD).setValue("secret");
        mHost.tap("Log in");
        // Only the terms page's button is on screen after the log-in, so page 8 has replaced page
        // 1.
        assertEquals("[Accept terms]", mHost.texts().toString());
    }

    @Test
    public void doctorsPageRightAfterApplyListsTheFilteredDoctors() throws Exception {
        // many doctors, so that the filter takes a while
        mHost = startDoctors(1500);
        mHost.tap("Cardiology");
        mHost.tap("Near my address");
        // Of the 1501 doctors, only Dr Low 0 to 2 are shown before filtering.
        assertEquals("[Near my address, More filters, Dr Low 0, Dr Low 1, Dr Low 2]", mHost.texts().toString());
        mHost.tap("More filters");
        mHost.tap("Four stars");
        mHost.tap("Apply");
        // Checked right after Apply: four stars leaves only Dr Top, the single doctor rated 5, and
        // the 1500 doctors rated 1 are gone.
        assertEquals("[Near my address, More filters, Dr Top]", mHost.texts().toString());
    }

    @Test
    public void searchFindsTheShippedKeywords() {
        // The search needs only the application context; no server or host is started.
        AirDrSearch search = new AirDrSearch(RuntimeEnvironment.getApplication());

        // An empty keyword list is passed, so the match comes from the search's own keywords.
        List<ResultKeyword> results = search.search("cough", Collections.<Keyword>emptyList());

        assertEquals(1, results.size());
        assertEquals("cough", results.get(0).keyword.symptom);
        assertEquals(java.util.Arrays.asList("adult", "peds"), results.get(0).keyword.categories);
    }
}
