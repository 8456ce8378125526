package com.cybetec.services.portal;

/**
 * A card token from the payments service, used in place of the card number.
 */
public class PaymentToken {
    public final String token;

    public PaymentToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return token;
    }
}
