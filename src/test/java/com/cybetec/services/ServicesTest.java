/*
 * Runs each service the app joins at start against an inline template written to a temporary
 * folder: a dialer command, a login button, a recommendations page, beacon regions and a reminder
 * slider. Each test starts its own AppHost, optionally granting permissions first, then drives it
 * through commands or taps at pixel positions. The checks read logs, the module's service objects,
 * the texts shown or the alarm shadow, and the host is stopped after every test.
 */
package com.cybetec.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;

import com.cybetec.module.application.GaiaApp;
import com.cybetec.start.AppHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The services that the app joins at its start (calls, Facebook, recommendations, beacons,
 * reminders), tried
 * from the start on content of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServicesTest {

    /**
     * Page 1 lists four articles, each 320 wide, with heights 40, 20, 40 and 20: a login command
     * button, the reminder slider with default 8:15, the start-enabled button, and a data article
     * showing the reminder time. Page 3 holds two recommendation articles.
     */
    private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<Template ID=\"t\" Name=\"t\" Width=\"320\" Height=\"480\" SplashOnLoad=\"0\" BeaconDelay=\"3\">\n"
        + "<Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"8\" Name=\"Hour\" Type=\"0\"/>\n"
        + "<Style StyleID=\"1\" Name=\"Body\" Size=\"12\" Color=\"#000000\"/>\n"
        + "<Beacon ArticleID=\"cafe\" UUID=\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\" Major=\"1\" Minor=\"10\" Title=\"Near the cafe\"/>\n"
        + "<_cafe TA=\"cafe\" T3=\"Cafe\"/>\n"
        + "<_story TA=\"story\" T3=\"A story\"/>\n"
        + "<_fb TA=\"fb\" T3=\"Facebook\"/>\n"
        + "<Pages><Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"10\" Width=\"320\" Height=\"480\">\n"
        + "<Article ArticleID=\"fb\" TagID=\"3\" FontStyle=\"1\" Width=\"320\" Height=\"40\" ArticleType=\"2\" Command=\"facebook_login\"/>\n"
        + "<Article ArticleID=\"fb\" ArticleType=\"9\" SliderType=\"5\" PlugIn=\"GMPlugInToothbrushStartTime\" PlugInParameter=\"8:15\" Width=\"320\" Height=\"20\"/>\n"
        + "<Article ArticleID=\"fb\" TagID=\"3\" FontStyle=\"1\" Width=\"320\" Height=\"40\" ArticleType=\"2\" Command=\"plugin\" PlugIn=\"GMPlugInToothbrushStartEnabled\"/>\n"
        + "<Article DataType=\"1\" PlugIn=\"GMPlugInToothbrushStartTime\" TagID=\"8\" FontStyle=\"1\" Width=\"320\" Height=\"20\"/>\n"
        + "</Panel></Page>\n"
        + "<Page ID=\"3\" Number=\"3\" Type=\"1\"><Panel ID=\"30\" Width=\"320\" Height=\"480\">\n"
        + "<Panel ID=\"31\" PanelType=\"2\" Direction=\"2\" Width=\"320\" Height=\"100\">\n"
        + "<Article DataType=\"1\" PlugIn=\"GMPlugInTaboola\" ArticleID=\"story\" PlugInParameter=\"{SessionID}\" TagID=\"3\" FontStyle=\"1\" Width=\"320\" Height=\"24\"/>\n"
        + "<Article DataType=\"1\" PlugIn=\"GMPlugInTaboola\" ArticleID=\"story\" PlugInParameter=\"{SessionID}\" TagID=\"3\" FontStyle=\"1\" Width=\"320\" Height=\"24\"/>\n"
        + "</Panel></Panel></Page></Pages>\n"
        + "</Template>\n";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private AppHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.stop();
        }
    }

    /** The app started on the test's template, with the permissions granted. */
    private void start(String... permissions) throws Exception {
        mHost = new AppHost(AppHost.content(mTemp.newFolder("content"), TEMPLATE, "<Control/>"));
        // Permissions are granted before start, so the app already holds them when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        mHost.start();
    }

    /**
     * Collects the messages ShadowLog recorded under one tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void aDialerCommandCallsThroughTheCallServiceAndTheCallEnds() throws Exception {
        start(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        mHost.command("cmd://GMPlugInDialer/+972501234567");

        // The call service's log must name the dialed number, and no call is left open once the
        // command returns.
        assertTrue(logs("Sinch").toString(), logs("Sinch").toString().contains("call to +972501234567"));
        assertFalse(GaiaApp.module().getVoIP().inCall());
    }

    @Test
    public void facebookLoginReachesTheLoginServiceAndStaysLoggedOut() throws Exception {
        start();
        // x=160, y=20 lies within the first article's 40 pixels, the login command button.
        mHost.tap(160, 20);

        // Exactly one message is logged under that tag, and the login attempt ends without a
        // logged-in session.
        assertEquals(1, logs("Facebook").size());
        assertFalse(GaiaApp.module().getFacebook().isLogged());
    }

    @Test
    public void anArticlesRecommendationsShowTheServicesItems() throws Exception {
        start();
        mHost.command("cmd://3");

        // Both articles show items from the recommendation service, not the template's own story
        // title.
        assertEquals("[Ten walks by the river, Cooking with what is left]", mHost.texts().toString());
    }

    @Test
    public void theTemplatesBeaconRegionsAreWatchedAndNoBeaconIsInRange() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);

        String regions = RuntimeEnvironment.getApplication().getSharedPreferences("beacon_service", Context.MODE_PRIVATE)
            .getString("regions", "");
        // The regions saved by the beacon service carry the template's beacon article id and the
        // value 10 under id3.
        assertTrue(regions, regions.contains("\"articleId\":\"cafe\"") && regions.contains("\"id3\":\"10\""));
        assertTrue(GaiaApp.module().getBeaconsManager().getCurrentBeacons().isEmpty());
    }

    @Test
    public void theReminderTimeOfItsSliderArticleSetsTheDailyAlarmAndTheSliderMovesIt() throws Exception {
        start();
        // the hour's units digit of the slider article's time
        assertTrue(mHost.texts().toString(), mHost.texts().contains("8"));
        // Past the first two articles' 40 + 20 pixels, y=80 lands on the start-enabled button;
        // pressing it makes the reminder schedule its alarm at the slider's 8:15.
        mHost.tap(160, 80);
        assertEquals("8:15", alarmTime());

        // a quarter of an hour a step: four fifths of the way is 20:00
        mHost.tap(250, 50);
        assertEquals("20:0", alarmTime());
        assertTrue(mHost.texts().toString(), mHost.texts().contains("0"));
    }

    /**
     * Reads the next scheduled alarm and prints its hour and minute as plain ints, so 8:15 reads
     * "8:15" and 20:00 reads "20:0".
     */
    private static String alarmTime() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }
}
