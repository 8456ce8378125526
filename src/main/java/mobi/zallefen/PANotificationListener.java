package mobi.zallefen;

import android.content.Context;
import android.os.Bundle;

/**
 * Gets a push message that the SDK did not show itself, so the app can show it its own way.
 */
public interface PANotificationListener {

    void onMessageReceived(Context context, Bundle bundle);
}
