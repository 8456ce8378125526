package com.cybetec.services.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetec.start.AppHost;
import com.pushwoosh.PushHandlerActivity;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.PAActivity;
import mobi.zallefen.PAPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages as the push service delivers them to the started app, and their notifications
 * tapped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessagesTest {

    private AppHost mHost;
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

    /** The message's extras delivered to the app as the push service delivers them; the notifications then shown. */
    private List<Notification> push(String... extras) throws InterruptedException {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.cybetec");
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        for (int i = 0; i < 50 && shadowOf(mNotifications).getAllNotifications().isEmpty(); i++) {
            mHost.settle();
            Thread.sleep(100);
        }
        return shadowOf(mNotifications).getAllNotifications();
    }

    /** The activity that the notification's tap starts, made; it hands on what it starts. */
    private static Intent tap(Notification notification, Class<? extends Activity> activity) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        return shadowOf(Robolectric.buildActivity(activity, tap).create().get()).getNextStartedActivity();
    }

    @Test
    public void aLinkedMessagesNotificationOpensItsPageAndTheOpeningIsReported() throws Exception {
        List<Notification> shown = push("pa", "{\"d\":{\"title\":\"Page two\",\"text\":\"See the second page\",\"url\":\"cmd://2\"}}");
        assertEquals(1, shown.size());
        assertEquals("Page two", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent handler = tap(shown.get(0), PAActivity.class);
        Intent launch = shadowOf(Robolectric.buildActivity(PushHandlerActivity.class, handler).create().get())
            .getNextStartedActivity();
        ReflectionHelpers.callInstanceMethod(mHost.activity(), "onNewIntent",
            ReflectionHelpers.ClassParameter.from(Intent.class, launch));
        mHost.settle();
        assertTrue(texts().toString(), texts().contains("Second page"));
        Thread.sleep(500);
        assertTrue(logs().toString(), logs().contains("click reported"));
    }

    @Test
    public void aPlainMessageBecomesANotification() throws Exception {
        List<Notification> shown = push("title", "Sale today", "header", "Shop", "l", "cmd://2");
        assertEquals(1, shown.size());
        assertEquals("Shop", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sale today", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPollMessageShowsThePollWhoseTapOpensThePopup() throws Exception {
        List<Notification> shown = push("pa", "{\"d\":{\"text\":\"Vote for the next issue\",\"c_id\":\"poll\"}}");
        assertEquals(1, shown.size());
        assertEquals("Which issue next?", shown.get(0).tickerText.toString());

        Intent popup = tap(shown.get(0), PAActivity.class);
        assertEquals(PAPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("http://push.example/poll/p1", popup.getStringExtra("PAPopup_Url"));
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZalleFen")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(mHost.activity().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
