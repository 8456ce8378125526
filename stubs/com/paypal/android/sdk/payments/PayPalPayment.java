// Stand-in for the PayPal SDK's PayPalPayment: a payment to be made, passed to PaymentActivity
// as an intent extra.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalPayment implements Serializable {
}
