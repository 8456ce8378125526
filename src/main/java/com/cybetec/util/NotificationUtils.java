/*
 * Builds, posts and schedules local notifications. Every builder comes from createBuilder, which
 * on Android O and later first makes sure the "general" channel exists and binds the builder to
 * it. Immediate notifications go straight to NotificationManager, while delayed and daily ones are
 * scheduled as AlarmManager broadcasts whose intent comes from AlarmReceiver.createIntent. A daily
 * alarm is identified by its request code id, so showEveryDayNotification and
 * cancelEveryDayNotification must be given the same id.
 */
package com.cybetec.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.cybetec.AlarmReceiver;
import com.cybetec.MagazineActivity;
import com.cybetec.R;

import java.util.Calendar;

public class NotificationUtils {
    /**
     * The one channel that every builder created on Android O and later posts to.
     */
    private static final String CHANNEL_ID = "general";

    /**
     * Posts a fixed sample notification under notification id 0, so each call replaces the
     * previous one. A tap and both action buttons all fire the same PendingIntent.
     */
    public static void sendTestNotification(Context context) {
        Intent intent = new Intent(context, MagazineActivity.class);
        // CLEAR_TOP reuses an existing MagazineActivity in the task and finishes the activities
        // above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, matching PendingIntents share one slot and
        // take the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action1 = new NotificationCompat.Action(R.drawable.icon, "Button 1", contentIntent);
        NotificationCompat.Action action2 = new NotificationCompat.Action(0, "Button 2", contentIntent);

        Notification notification = createBuilder(context)
                .setSmallIcon(R.drawable.pw_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setContentTitle("test")
                .setContentText("test")

                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .addAction(action1)
                .addAction(action2)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    /**
     * Schedules a one-shot broadcast delaySeconds from now; for example, 90 gives now + 90000 ms.
     * RTC does not wake a sleeping device, so delivery waits until the device is next awake.
     */
    public static void showNotification(Context context, String title, String content, int delaySeconds) {
        LogSystem.d("showNotification " + title);

        long when = System.currentTimeMillis() + ( delaySeconds * 1000 );

        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                AlarmReceiver.createIntent(context, title, content, null), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, when, sender);
    }

    /**
     * Schedules a repeating daily wake-up alarm at hours:minutes in the device's local time; a
     * null title falls back to the app name.
     */
    public static void showEveryDayNotification(Context context, int id, String title, String content, String deepLink, int hours, int minutes) {
        if (title == null) {
            title = context.getString(R.string.app_name);
        }

        LogSystem.d("showNotificationEveryDay " + id + ", " + hours + ":" + minutes);

        PendingIntent sender = PendingIntent.getBroadcast(context, id,
                AlarmReceiver.createIntent(context, title, content, deepLink), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Removes any alarm already set for this PendingIntent before the new schedule is set.
        alarmManager.cancel(sender);

        // Starts from today at hours:minutes:00 in the default time zone.
        Calendar calendar = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);

        // If that time has passed, the first alarm moves to tomorrow: at 14:30, a request for 9:00
        // gives today at 09:00, which is earlier, so the first alarm fires tomorrow at 09:00.
        if (calendar.getTimeInMillis() < currentTime) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The alarm repeats every INTERVAL_DAY after the first trigger, and RTC_WAKEUP wakes the
        // device for each one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }
    /**
     * Cancels by rebuilding a PendingIntent with the same request code and AlarmReceiver as
     * target. AlarmManager.cancel matches on request code and intent filter fields, not on extras.
     */
    public static void cancelEveryDayNotification(Context context, int id) {
        LogSystem.d("cancelEveryDayNotification " + id);

        PendingIntent sender = PendingIntent.getBroadcast(context, id,
                new Intent(context, AlarmReceiver.class), 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Returns a notification with the given text and tap intent, accented with a fixed colour
     * parsed from a hex code; the caller must post it.
     */
    public static Notification buildNotification(Context context, String title, String desc, PendingIntent intent) {
        int color = 0;
        String colorCode = "#ff1130";
        if (colorCode != null) {
            color = Color.parseColor(colorCode);
        }

        Notification ntf = createBuilder(context)
                .setSmallIcon(R.drawable.pw_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(intent)

                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(color)
                .build();

        ntf.flags |= Notification.FLAG_AUTO_CANCEL;

        return ntf;
    }

    /**
     * On Android O and later, notifications need a channel, so the builder there is created with
     * CHANNEL_ID; older versions use the channel-less constructor.
     */
    public static NotificationCompat.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createBuilderWithChannel(context);
        } else {
            return new NotificationCompat.Builder(context);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationCompat.Builder createBuilderWithChannel(Context context) {
        createChannel(context);

        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates the channel only on first use. After that the system keeps the existing
        // channel's settings, so the values below take effect only when the channel is first
        // created.
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setShowBadge(false);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }
}
