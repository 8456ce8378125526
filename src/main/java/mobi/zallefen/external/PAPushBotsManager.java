package mobi.zallefen.external;

import android.content.Context;
import android.os.Bundle;

import mobi.zallefen.utils.PALogger;

/**
 * Reports to PushBots, when it is in the app, that its push message was opened.
 */
public class PAPushBotsManager {

    public static void reportPushOpen(Context context, Bundle bundle) {
        try {
            Class<?> pushbots = Class.forName("com.pushbots.push.Pushbots");
            Object instance = pushbots.getMethod("sharedInstance").invoke(null);
            pushbots.getMethod("reportPushOpened", Context.class, Bundle.class).invoke(instance, context, bundle);
        } catch (Throwable e) {
            PALogger.logError("Could not report the open to PushBots: " + e);
        }
    }
}
