package mobi.zallefen.gcm;

/**
 * Told of the device's push token once GCM gives it.
 */
public interface PAGcmListener {

    void onTokenReceived(String token);
}
