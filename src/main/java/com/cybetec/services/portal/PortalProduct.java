/*
 * Holds a product id, lowercased on construction, and a numeric type: 2 marks a subscription, and
 * 3, 4 or 7 a consumable.
 */
package com.cybetec.services.portal;

public class PortalProduct {

    public final String googleId;
    private final int type;

    public PortalProduct(String googleId, int type) {
        // A null id throws NullPointerException here.
        this.googleId = googleId.toLowerCase();
        this.type = type;
    }

    public boolean isSubscription() {
        return type == 2;
    }

    public boolean isConsumable() {
        return (type == 3 || type == 4 || type == 7);
    }
}
