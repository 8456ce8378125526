/*
 * Drives push handling on a started app host: messages are handed in as a push service would
 * deliver them, the notifications that are posted are read from the shadow notification manager,
 * and taps and links go through the host. The push SDK works on threads of its own, so push(),
 * testNotificationAccepted() and the log checks poll in 100 ms steps for up to 50 tries before
 * asserting. Messages logged under the SDK's tag show what it reported, and tests that change SDK
 * settings switch them back in a finally block.
 */
package com.cybetec.services.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cybetec.MagazineActivity;
import com.cybetec.start.AppHost;

import mobi.zallefen.PAActivity;
import mobi.zallefen.PAPopup;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Push messages as the push service delivers them to the started app, and their notifications
 * tapped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessagesTest {

    /**
     * Started before every test and stopped after it; the helpers below go through it.
     */
    private AppHost mHost;
    /**
     * The app's notification service, whose shadow lists every notification posted.
     */
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost();
        mHost.start();
        mNotifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The message delivered as the push service delivers it; the notifications then shown. */
    private List<Notification> push(String... extras) throws InterruptedException {
        // Extras alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. LinkedHashMap keeps the pairs in the order given.
        Map<String, String> message = new LinkedHashMap<>();
        for (int i = 0; i < extras.length; i += 2) {
            message.put(extras[i], extras[i + 1]);
        }
        mHost.push(message);
        // the SDK builds the notification on a thread of its own
        for (int i = 0; i < 50 && shadowOf(mNotifications).getAllNotifications().isEmpty(); i++) {
            // Sleeps and settles the host up to 50 times, about 5 seconds; a test expecting no
            // notification waits the full time and gets an empty list.
            Thread.sleep(100);
            mHost.settle();
        }
        return shadowOf(mNotifications).getAllNotifications();
    }

    @Test
    public void aLinkedMessagesNotificationOpensItsPageAndTheOpeningIsReported() throws Exception {
        List<Notification> shown = push("pa", "{\"d\":{\"title\":\"Page two\",\"text\":\"See the second page\",\"url\":\"cmd://2\"}}");
        assertEquals(1, shown.size());
        assertEquals("Page two", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Tapping opens the second page, whose text the host then shows; the tap is reported in
        // the logs a little later.
        assertTrue(mHost.notification());
        assertTrue(mHost.texts().toString(), mHost.texts().contains("Second page"));
        Thread.sleep(500);
        assertTrue(logs().toString(), logs().contains("click reported"));
    }

    @Test
    public void aPlainMessageBecomesANotification() throws Exception {
        // Without pa, header becomes the notification's title and title its text.
        List<Notification> shown = push("title", "Sale today", "header", "Shop", "l", "cmd://2");
        assertEquals(1, shown.size());
        assertEquals("Shop", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sale today", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPollMessageShowsThePollWhoseTapOpensThePopup() throws Exception {
        // The ticker text is not in the message; it comes from the poll that the c_id names.
        List<Notification> shown = push("pa", "{\"d\":{\"text\":\"Vote for the next issue\",\"c_id\":\"poll\"}}");
        assertEquals(1, shown.size());
        assertEquals("Which issue next?", shown.get(0).tickerText.toString());

        assertTrue(mHost.notification());
        boolean popup = false;
        // Searches the host's report for a start of the popup activity that carries the poll's
        // popup URL.
        List<String> report = mHost.report();
        for (String line : report) {
            popup |= line.contains("PAPopup_Url=http://push.example/poll/p1") && line.endsWith("mobi.zallefen.PAPopup");
        }
        assertTrue(report.toString(), popup);
    }

    @Test
    public void aCampaignWithATemplateBuildsTheCampaignsNotification() throws Exception {
        List<Notification> shown = push("pa", "{\"d\":{\"title\":\"Issue out\",\"text\":\"Read the new issue\",\"c_id\":\"weekly\"}}");
        assertEquals(1, shown.size());
        // The tap intent carries the campaign as a JSON string whose campaign_id is weekly.
        String campaign = shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("PACampaign");
        assertTrue(String.valueOf(campaign), campaign != null && campaign.contains("\"campaign_id\":\"weekly\""));
    }

    @Test
    public void pushesSwitchedOffLeaveThePushServerAndShowNoNotification() throws Exception {
        // the SDK registers the device on the push server at start
        for (int i = 0; i < 50 && !testNotificationAccepted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(testNotificationAccepted());

        // The command toggles pushes, so the second call in finally switches them back on.
        mHost.command("cmd://managepushes");
        try {
            for (int i = 0; i < 50 && testNotificationAccepted(); i++) {
                Thread.sleep(100);
            }
            assertFalse(testNotificationAccepted());
            // With the device no longer known to the server the push shows nothing, and push()
            // waits its full time.
            assertTrue(push("title", "Sale today", "l", "cmd://2").isEmpty());
        } finally {
            // the SDK's settings outlive the test: on again for the next ones
            mHost.command("cmd://managepushes");
        }
    }

    @Test
    public void theTestLinkReachesThePushSdkWhichAsksTheServerForATestNotification() throws Exception {
        // The push SDK handles the link, shows a toast and asks the server for a test
        // notification.
        assertTrue(mHost.link("magazinepush://notifications/test?notification_id=7"));
        assertEquals("Test notification will be sent to your device shortly.", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 50 && !logs().contains("Finished sending test notification"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logs().toString(), logs().contains("Finished sending test notification"));
        // the server's test push for notification 7 comes to the device and shows
        List<Notification> shown = shadowOf(mNotifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The test push for notification 7 carries a text that names it.
        assertEquals("Notification 7", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theSdkKeyLinkSetsTheKeyAndTheAppComesBackOverThePushSdksActivity() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The sdk_key link sets OTHER as the SDK key.
            assertTrue(mHost.link("magazinepush://sdk_key/set/OTHER?sender_id=1"));
            assertEquals("OTHER", PAGeneralUtils.getSdkKey(context));
            // the main activity is started with CLEAR_TOP: the push SDK's activity over it is gone
            assertSame(mHost.activity().getWindow().getDecorView(), mHost.topWindow());
        } finally {
            // Sets the custom key back to null so that it does not carry into later tests.
            ZalleFen.setCustomSdkKey(context, null);
        }
    }

    @Test
    public void anotherAppsLinkCannotNameAnActivityThatTheAppKeepsToItself() {
        // A view intent aimed straight at the SDK's activity, with an extra naming the popup class
        // as the activity to open.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("magazinepush://notifications/test?notification_id=7"))
            .setClass(RuntimeEnvironment.getApplication(), PAActivity.class)
            .putExtra("PAIntent", PAPopup.class.getName());
        Robolectric.buildActivity(PAActivity.class, link).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // What gets started is the app's main activity, not the popup named in the extra.
        assertEquals(MagazineActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Whether the push server takes a test notification for this device (knows it). */
    private static boolean testNotificationAccepted() throws InterruptedException {
        // A one-slot array lets the listener, which runs on another thread, hand back its answer;
        // null means no answer yet.
        final Boolean[] accepted = new Boolean[1];
        Context context = RuntimeEnvironment.getApplication();
        PAServerManager.sendTestNotification(context, PAGeneralUtils.getSdkKey(context), "7", new PASenderListener() {
            @Override
            public void response(int responseCode, String message, JSONObject jsonBody) {
                // Counts as accepted only when a JSON body is present and its success field is
                // true.
                accepted[0] = jsonBody != null && jsonBody.optBoolean("success");
            }
        });
        // the request runs on a thread of its own
        for (int i = 0; i < 50 && accepted[0] == null; i++) {
            Thread.sleep(100);
        }
        // No answer within about 5 seconds counts as not accepted.
        return Boolean.TRUE.equals(accepted[0]);
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        // Collects the messages logged under the push SDK's tag, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZalleFen")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
