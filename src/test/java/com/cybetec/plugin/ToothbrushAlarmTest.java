/*
 * Drives the toothbrush start and end reminder plug-ins against Robolectric's alarm and
 * notification shadows. Setting a time on the enabled reminder schedules one daily repeating
 * alarm, and firing that alarm's intent through AlarmReceiver posts one notification. Disabling
 * the reminder and then calling updateAlarm leaves no alarm.
 */
package com.cybetec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.cybetec.AlarmReceiver;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.services.data.ExternalManagers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ToothbrushAlarmTest {

    @Test
    public void reminderTimeSetsADailyAlarmThatNotifiesAndTurningItOffClearsIt() {
        MagazineActivity activity = Robolectric.buildActivity(MagazineActivity.class).get();
        NewManager.getInstance().init(activity, new FrameLayout(activity));
        // createPlugIn hands back the instance already made for a name, so the registry is reset
        // before the two plug-ins are made.
        ExternalManagers.reset();
        GMPlugInToothbrushStartTime start = (GMPlugInToothbrushStartTime) ExternalManagers.createPlugIn("GMPlugInToothbrushStartTime");
        GMPlugInToothbrushEndTime end = (GMPlugInToothbrushEndTime) ExternalManagers.createPlugIn("GMPlugInToothbrushEndTime");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // The start reminder's button is on; the end reminder's is off.
        start.setTBStartEnabled(true);
        start.setDefault("6:45");
        end.setDefault("22:15");
        // Only the enabled start reminder schedules an alarm: 6:45 gives one, and 22:15 on the
        // disabled end reminder adds none.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The trigger is the next 6:45 after now, so a run after 6:45 expects it tomorrow rather
        // than earlier today.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // When it rings, AlarmReceiver shows the reminder.
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());
        new AlarmReceiver().onReceive(activity, ring);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Disabling alone is not checked; updateAlarm is called after it, and only then must the
        // shadow hold no alarm.
        start.setTBStartEnabled(false);
        start.updateAlarm(null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
