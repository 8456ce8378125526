// Stand-in for the PayPal SDK's PaymentActivity: there is no PayPal server here, so no payment is
// made: the activity finishes at once with RESULT_CANCELED and no confirmation.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("PayPal", "payment not made: PayPal not available");
        setResult(RESULT_CANCELED);
        finish();
    }
}
