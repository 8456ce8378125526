// Stand-in for the PayPal SDK's PaymentConfirmation: the proof of a made payment. The stand-in
// PaymentActivity never takes a payment, so none is ever returned.
package com.paypal.android.sdk.payments;

import android.os.Parcelable;

import org.json.JSONObject;

public interface PaymentConfirmation extends Parcelable {

    JSONObject toJSONObject();
}
