package mobi.zallefen.exceptions;

/**
 * Thrown when a layout, view id or other resource that the SDK names is not in the app.
 */
public class PANotificationMissingIdException extends Exception {

    public PANotificationMissingIdException(String message) {
        super(message);
    }
}
