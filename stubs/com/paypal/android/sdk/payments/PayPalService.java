// Stand-in for the PayPal SDK's PayPalService: the background service that PaymentActivity talks
// to. There is no PayPal server here, so it holds nothing and binds to nothing.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PayPalService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("PayPal", "service started: PayPal not available, no payment can be made");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
