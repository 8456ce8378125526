package com.cybetec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.Utils;

/**
 * Shows a notification for each alarm intent built by createIntent, unless alarms are currently
 * being ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final int TOOTHBRUSH_START = 1;
    public static final int TOOTHBRUSH_END = 2;
    public static final int BEACON = 3;
    public static final int DEFAULT = 0;

    public static long sIgnoreTime = 0;

    public static Intent createIntent(Context context, String title, String content, String command) {
        Intent intent = new Intent(context, AlarmReceiver.class);;
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("command", command);
        return intent;
    }

    public static final void ignoreFor(int sec) {
        sIgnoreTime = System.currentTimeMillis() + sec * 1000L;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // sIgnoreTime is wall-clock milliseconds; alarms arriving before it are dropped without
        // any notification, and 0 ignores none.
        if (System.currentTimeMillis() < sIgnoreTime) {
            // alarms are currently being ignored
            return;
        }

        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String command = intent.getStringExtra("command");

        LogSystem.d("on alarm receive: " + title + ", " + content + ", " + command);

        Intent activityIntent = Utils.createLauncherIntent(context);
        // The command is attached only when present, so the activity can tell a plain launch from
        // one carrying a command.
        if (command != null) {
            activityIntent.putExtra(MagazineActivity.EXTRA_COMMAND, command);
        }

        PendingIntent pendingIntent = Utils.createLauncherPendingIntent(context, activityIntent);

        Notification notification = NotificationUtils.buildNotification(context, title, content, pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2001 makes each alarm replace the previous notification instead of
        // stacking.
        manager.notify(2001, notification);

        LogSystem.d("create notification " + content);
    }
}
