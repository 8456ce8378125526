/*
 * Robolectric tests of the push path: a bundle shaped like a delivered message, with its payload
 * as a JSON object under "d" in the "pa" extra, goes to ZalleFenManager.onMessageReceived, and the
 * tests read the notifications posted through the shadowed NotificationManager. setUp points HTTPS
 * traffic at a proxy port that nothing listens on, and tearDown clears those properties, so each
 * test starts with the same failing network. The tap test follows the notification's content
 * intent into PAActivity, checks what that activity starts, and checks that checkMessage reads the
 * link back from that intent.
 */
package com.cybetec.services.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.ServerSocket;
import java.util.List;

import mobi.zallefen.PAActivity;
import mobi.zallefen.exceptions.PANotificationMissingIdException;
import mobi.zallefen.notifications.PANotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZalleFenManagerTest {

    private Context mContext;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() throws Exception {
        // The SDK's web service is reached through a proxy on a closed local port, so its calls
        // fail at once and the message falls back to the plain notification.
        ServerSocket socket = new ServerSocket(0);
        // Binding port 0 gets a free port, and closing the socket at once leaves that port with no
        // listener, so a connection to it is refused.
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        mContext = RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // System properties are global to the JVM, so clearing both keeps the dead proxy out of
        // later tests in the same run.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * d must already be JSON text and is spliced in unescaped; for example, d = {"title":"x"}
     * gives pa = {"d":{"title":"x"}}.
     */
    private static Bundle pushBundle(String d) {
        Bundle bundle = new Bundle();
        bundle.putString("pa", "{\"d\":" + d + "}");
        return bundle;
    }

    private List<Notification> waitForNotifications() throws InterruptedException {
        // Polls every 100 ms while nothing is posted, at most 100 times, so work done on another
        // thread has about ten seconds; the list returned may still be empty after that.
        for (int i = 0; i < 100 && shadowOf(mNotificationManager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return shadowOf(mNotificationManager).getAllNotifications();
    }

    @Test
    public void aPushMessageBecomesANotificationWhoseTapOpensTheAppOnItsLink() throws Exception {
        ZalleFenManager manager = new ZalleFenManager(mContext);
        manager.onMessageReceived(mContext,
            pushBundle("{\"title\":\"Match day\",\"text\":\"Kick-off at eight\",\"url\":\"cybetec://page/7\",\"c_id\":\"c1\"}"));

        List<Notification> notifications = waitForNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Match day", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kick-off at eight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap goes through PAActivity, which hands the message's link on to the app (here
        // through the push provider's activity), where checkMessage finds it
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PAActivity.class.getName(), tap.getComponent().getClassName());
        // Creating the activity from the saved intent runs what a tap would, without sending the
        // pending intent itself.
        PAActivity activity = Robolectric.buildActivity(PAActivity.class, tap).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("Main", started.getStringExtra("PANotificationClickType"));
        assertEquals("cybetec://page/7", started.getStringExtra("PAArticleUrl"));
        assertEquals("cybetec://page/7", manager.checkMessage(started));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEnrichmentTapWithoutAFeaturePositionStillOpensTheApp() throws Exception {
        // The tap intent is built by hand with the Enrichment action, and its JSON carries no
        // feature position.
        Intent tap = new Intent(mContext, PAActivity.class).setAction("Enrichment")
            .putExtra("PANotification", "{\"notification_id\":\"n1\",\"text\":\"Hi\",\"url\":\"cybetec://page/7\"}");
        PAActivity activity = Robolectric.buildActivity(PAActivity.class, tap).create().get();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMessageWithoutTextIsNotShown() throws Exception {
        new ZalleFenManager(mContext).onMessageReceived(mContext, pushBundle("{\"title\":\"Only a title\"}"));

        // A fixed wait is used because there is nothing to poll for when the notification must
        // stay absent; a notification posted after the half second would go unseen.
        Thread.sleep(500);
        assertTrue(shadowOf(mNotificationManager).getAllNotifications().isEmpty());
    }

    @Test(expected = PANotificationMissingIdException.class)
    public void aLayoutThatTheAppLacksIsRefused() throws Exception {
        // No resource of the app carries this name, so the lookup has no id to return.
        PANotificationUtils.getIdentifier("no_such_layout", "layout", mContext);
    }
}
