// Stand-in for the PayPal SDK's PayPalPayment: a payment to be made (amount, currency, description,
// intent), passed to PaymentActivity as an intent extra.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

    public static final String PAYMENT_INTENT_SALE = "sale";

    private final BigDecimal mAmount;
    private final String mCurrency;
    private final String mDescription;
    private final String mIntent;

    public PayPalPayment(BigDecimal amount, String currency, String description, String intent) {
        mAmount = amount;
        mCurrency = currency;
        mDescription = description;
        mIntent = intent;
    }

    @Override
    public String toString() {
        return mIntent + " " + mAmount + " " + mCurrency + " " + mDescription;
    }
}
