package mobi.zallefen;

/**
 * A processor of incoming messages that the app hands to the SDK through
 * ZalleFen.setNotificationProcessor; the SDK keeps it for the app to read back.
 */
public interface PANotificationProcessor {
}
