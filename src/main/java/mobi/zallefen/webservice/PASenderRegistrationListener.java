package mobi.zallefen.webservice;

/**
 * Told whether a device registration (or unregistration) call succeeded.
 */
public interface PASenderRegistrationListener {

    void response(boolean success);
}
