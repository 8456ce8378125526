package mobi.zallefen.gcm;

import android.content.Context;

import mobi.zallefen.ZalleFen;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;
import mobi.zallefen.webservice.PASenderRegistrationListener;
import mobi.zallefen.webservice.PAServerManager;

/**
 * Gets the device's push token from GCM (when Google Play services are in the app) for the
 * sender id, keeps it and registers it on the service. Another push provider hands its messages
 * to the app itself, so GCM is only used when the SDK is the provider.
 */
public class PAGcmManager {

    public static void register(final Context context) {
        if (PAGeneralUtils.getCurrentPushProvider() != 2) {
            PALogger.log("Push messages come through another provider, GCM is not used");
            return;
        }
        final String senderId = getSenderId(context);
        if (PAStringUtils.isEmptyString(senderId)) {
            PALogger.logError("Can't find the sender id. Are you sure it's in your app manifest?");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object instanceId = instanceId(context);
                    String token = (String) instanceId.getClass().getMethod("getToken", String.class, String.class)
                        .invoke(instanceId, senderId, "GCM");
                    PASharedData.getInstance(context).setPrefString("GCM_TOKEN", token);
                    PAServerManager.register(PAGeneralUtils.getSdkKey(context), context,
                        new PASenderRegistrationListener() {
                            @Override
                            public void response(boolean success) {
                                PALogger.log("Push token registered: " + success);
                            }
                        });
                    PAGcmListener listener = ZalleFen.getGcmListener(context);
                    if (listener != null) {
                        listener.onTokenReceived(token);
                    }
                } catch (Throwable e) {
                    PALogger.logError("Could not get a GCM token: " + e);
                }
            }
        }).start();
    }

    public static void unregister(final Context context) {
        PASharedData.getInstance(context).setPrefString("GCM_TOKEN", null);
        if (PAGeneralUtils.getCurrentPushProvider() != 2) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object instanceId = instanceId(context);
                    instanceId.getClass().getMethod("deleteInstanceID").invoke(instanceId);
                } catch (Throwable e) {
                    PALogger.logError("Could not remove the GCM token: " + e);
                }
            }
        }).start();
    }

    /** A custom sender id set through ZalleFen.setCustomSenderId, else the manifest's. */
    private static String getSenderId(Context context) {
        String senderId = PASharedData.getInstance(context).getPrefString("CUSTOM_SENDER_ID", null);
        if (PAStringUtils.isEmptyString(senderId)) {
            senderId = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SenderId", context);
        }
        return senderId;
    }

    private static Object instanceId(Context context) throws Exception {
        Class<?> instanceIdClass = Class.forName("com.google.android.gms.iid.InstanceID");
        return instanceIdClass.getMethod("getInstance", Context.class).invoke(null, context);
    }
}
