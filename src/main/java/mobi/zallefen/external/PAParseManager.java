package mobi.zallefen.external;

import android.content.Intent;

import mobi.zallefen.utils.PALogger;

/**
 * Reports to Parse, when it is in the app, that its push message was opened.
 */
public class PAParseManager {

    public static void reportPushOpened(Intent intent) {
        try {
            Class.forName("com.parse.ParseAnalytics").getMethod("trackAppOpenedInBackground", Intent.class)
                .invoke(null, intent);
        } catch (Throwable e) {
            PALogger.logError("Could not report the open to Parse: " + e);
        }
    }
}
