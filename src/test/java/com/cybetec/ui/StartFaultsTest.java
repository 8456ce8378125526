/*
 * Starts the app through AppHost on a temporary copy of the start content that carries TEMPLATE,
 * then drives it by what the screen shows. tap finds a shown label, command and link feed in a
 * command or a launch link, and result answers an activity started for a result. Each test checks
 * the outcome through the shown texts and Robolectric's shadows of the activity, the notification
 * manager or the latest dialog. A new host is started before each test and stopped after it.
 */
package com.cybetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.cybetec.start.AppHost;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Jobs tried from the app's start on a template of the test's own: a page locked to landscape,
 * a launch link, a PayPal payment, the toothbrush reminder, a birthday picked in its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFaultsTest {

    /**
     * MessageOKPage='90' names page 90, which holds the message article and the !LastError field.
     * The cancel test expects it to show the !M1033 text, Not paid. Page 5 is locked with a panel
     * 480 wide and 320 high.
     */
    private static final String TEMPLATE = "<Template ID='t' Name='T' Date='2024-01-01' Width='320' Height='480'"
            + " SplashOnLoad='0' StatusBar='1' MessageOKPage='90' PayPalAndroidID='app' PayPalRecipient='shop@example.com'>"
            + "<Tag TagID='3' Name='Title' Type='0'/><Tag TagID='12' Name='Message' Type='0'/>"
            + "<_home T3='Home'/><_two T3='Page two'/><_five T3='Landscape'/><_pay T3='Pay'/><_brush T3='Reminder'/>"
            + "<_M1033 _A='!M1033' T12='Not paid'/>"
            + "<Pages><Page ID='1' Number='1' Type='0'><Panel ID='100' Width='320' Height='480'>"
            + "<Article ArticleID='home' TagID='3' Align='0' Width='300' Height='40'/>"
            + "<Article ArticleID='pay' TagID='3' Align='0' Width='300' Height='40' ArticleType='2' Command='pay_via_paypal' Link='2'/>"
            + "<Article ArticleID='brush' TagID='3' Align='0' Width='300' Height='40' ArticleType='2' Command='plugin'"
            + " PlugIn='GMPlugInToothbrushStartEnabled' PlugInParameter='Brush now'/>"
            + "<Article ArticleID='home' TagID='4' PlugIn='GMPlugInToothbrushStartTime' Align='0' Width='20' Height='20'/>"
            + "<Article UserField='!Birthday' UserFields='!Birthday' UserFieldHint='Birthday' Align='0' Width='300' Height='40'/></Panel></Page>"
            + "<Page ID='90' Number='90' Type='1'><Panel ID='900' Width='320' Height='480'>"
            + "<Article TagID='12' Align='0' Width='300' Height='40'/>"
            + "<Article UserField='!LastError' UserFields='!LastError' Align='0' Width='300' Height='40'/></Panel></Page>"
            + "<Page ID='2' Number='2' Type='1'><Panel ID='200' Width='320' Height='480'>"
            + "<Article ArticleID='two' TagID='3' Align='0' Width='300' Height='40'/></Panel></Page>"
            + "<Page ID='5' Number='5' Type='1' LockDisplay='2'><Panel ID='500' Width='480' Height='320'>"
            + "<Article ArticleID='five' TagID='3' Align='0' Width='300' Height='40'/></Panel></Page>"
            + "</Pages></Template>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;

    /** The start content with this test's template in place of its own. */
    @Before
    public void setUp() throws Exception {
        mHost = new AppHost(AppHost.content(mFolder.newFolder("content"), TEMPLATE, null));
        mHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void pageLockedToLandscapeOpensTurnedFromItsCommandAlone() {
        // No qualifiers are changed here, so the turn must come from the command itself. texts
        // then lists only page 5's single label.
        mHost.command("cmd://openpage:5");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, mHost.activity().getResources().getConfiguration().orientation);
        assertEquals("[Landscape]", mHost.texts().toString());
    }

    @Test
    public void launchLinkOpensItsPageOnceTheTemplateIsLoaded() {
        // link returns false when no activity of the app takes the link. Page 2's only text is
        // Page two.
        assertTrue(mHost.link("magazine://2"));
        assertEquals("[Page two]", mHost.texts().toString());
    }

    @Test
    public void payPalCheckoutReachesThePaymentAndShowsItsCancelAsNotPaid() {
        mHost.tap("Pay");
        // peek, rather than a get, leaves the started request queued for result to answer below.
        Intent payment = shadowOf(mHost.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());

        // A cancel with no data must lead to page 90 showing the message followed by the stored
        // error text.
        assertTrue(mHost.result(Activity.RESULT_CANCELED, null));
        assertEquals("[Not paid, The user canceled.]", mHost.texts().toString());
    }

    @Test
    public void toothbrushReminderNotifiesWithItsButtonsText() {
        mHost.tap("Reminder");
        // After the tap, alarms() must report one alarm. The notification manager must then hold a
        // notification whose text is the button's PlugInParameter.
        assertEquals(1, mHost.alarms());
        NotificationManager manager = (NotificationManager) mHost.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Brush now", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void birthdayTakesTheDatePickedInItsDialog() {
        // Tapping the field's hint text opens a DatePickerDialog. The date is set on its picker
        // and confirmed with the positive button.
        mHost.tap("Birthday");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(2000, Calendar.JANUARY, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.settle();
        Calendar picked = new GregorianCalendar(2000, Calendar.JANUARY, 2);
        // The expected text is formatted by DateFormat.getDateInstance in the default locale, so
        // the check follows whatever locale the test runs in.
        assertTrue(mHost.texts().toString(), mHost.texts().contains(DateFormat.getDateInstance().format(picked.getTime())));
    }
}
