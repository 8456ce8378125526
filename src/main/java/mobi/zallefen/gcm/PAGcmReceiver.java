package mobi.zallefen.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.zallefen.PANotificationListener;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.utils.PALogger;

/**
 * Receives the push service's messages (com.google.android.c2dm.intent.RECEIVE) and hands their
 * extras to the app's notification listener while pushes are enabled (ZalleFen.enablePush).
 */
public class PAGcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PANotificationListener listener = ZalleFen.getNotificationListener(context);
        if (listener == null || intent.getExtras() == null) {
            PALogger.logError("Push message not handled: no notification listener or no message");
            return;
        }
        if (!ZalleFen.isPushEnabled(context)) {
            PALogger.log("Push message not shown: pushes are disabled");
            return;
        }
        listener.onMessageReceived(context, intent.getExtras());
    }
}
