package com.cybetec.cart;

/**
 * Result of a payment: success with its confirmation (may be null), or error with a message.
 */
public interface PaymentListener {
    void success(String confirmation);

    void error(String message);
}
