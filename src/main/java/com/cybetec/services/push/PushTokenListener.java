package com.cybetec.services.push;

/**
 * Told when the push provider hands out a new registration token.
 */
public interface PushTokenListener {
    void onPushTokenChanged(String token);
}
