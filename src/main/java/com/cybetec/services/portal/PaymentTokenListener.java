package com.cybetec.services.portal;

/**
 * Told once when a card has been turned into a token, or when that failed.
 */
public interface PaymentTokenListener {
    void onTokenSuccess(PaymentToken token);
    void onTokenError(String error);
}
