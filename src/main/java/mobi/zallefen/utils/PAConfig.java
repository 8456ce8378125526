package mobi.zallefen.utils;

import android.os.Build;

/**
 * Fixed settings of the SDK and what the running platform supports.
 */
public class PAConfig {

    /** Base address of the SDK's web service. */
    public static final String PA_SERVER_URL = "https://ws.zallefen.mobi/";

    /** Connect and read time-out of web service calls, in milliseconds. */
    public static final int PA_SERVER_TIMEOUT = 15000;

    /** Minimum time between two configuration syncs, in milliseconds. */
    public static final long PA_SYNC_INTERVAL = 6 * 60 * 60 * 1000L;

    /** Time between two sends of the stored events, in milliseconds. */
    public static final long PA_EVENTS_INTERVAL = 15 * 60 * 1000L;

    public static class PADeviceCapabilities {
        /** The SDK runs on Android 4.1 (API 16) and up. */
        public static final boolean PA_AVAILABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        public static final boolean PA_NOTIFICATION_PRIORITY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        public static final boolean PA_SUPPORT_BIG_TEXT_STYLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        public static final boolean PA_SUPPORT_BIG_CONTENT_VIEW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        /** Notification.Builder.setColor exists from Android 5.0 (API 21). */
        public static final boolean PA_NOTIFICATION_ICON_BACKGROUND_COLOR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
