package mobi.zallefen.sync;

import android.app.Notification;
import android.content.Context;

import mobi.zallefen.utils.PASharedData;

import org.json.JSONObject;

/**
 * The SDK configuration that the service sends on sync, kept in the settings.
 */
public class PASyncConfigurationModel {

    private final PASharedData mData;

    public PASyncConfigurationModel(Context context) {
        mData = PASharedData.getInstance(context);
    }

    /** Whether the service lets the app use the SDK; on until the service says otherwise. */
    public boolean isEnabled() {
        return mData.getPrefBoolean("SYNC_ENABLED", true);
    }

    /** The priority of the notifications (Notification.PRIORITY_*). */
    public int getPriority() {
        return mData.getPrefInt("SYNC_PRIORITY", Notification.PRIORITY_DEFAULT);
    }

    /** Keeps the values of a "configuration" object from the service. */
    public void update(JSONObject configuration) {
        if (configuration.has("enabled")) {
            mData.setPrefBoolean("SYNC_ENABLED", configuration.optBoolean("enabled", true));
        }
        if (configuration.has("priority")) {
            mData.setPrefInt("SYNC_PRIORITY", configuration.optInt("priority", Notification.PRIORITY_DEFAULT));
        }
    }
}
