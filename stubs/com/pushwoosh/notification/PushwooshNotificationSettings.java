// Stand-in for the Pushwoosh SDK's PushwooshNotificationSettings: how pushes are shown. The
// stand-in keeps the settings; PushHandlerActivity passes pushes on only while they are enabled.
package com.pushwoosh.notification;

public final class PushwooshNotificationSettings {

    private static int sIconBackgroundColor;
    private static boolean sEnabled = true;

    private PushwooshNotificationSettings() {
    }

    public static void setNotificationIconBackgroundColor(int color) {
        sIconBackgroundColor = color;
    }

    public static void enableNotifications(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean areNotificationsEnabled() {
        return sEnabled;
    }
}
