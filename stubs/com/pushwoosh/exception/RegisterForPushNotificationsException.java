// Stand-in for the Pushwoosh SDK's RegisterForPushNotificationsException: why a registration for
// pushes failed.
package com.pushwoosh.exception;

public class RegisterForPushNotificationsException extends Exception {

    public RegisterForPushNotificationsException(String message) {
        super(message);
    }
}
