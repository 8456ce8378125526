/*
 * Drives the PayPal SDK service and payment screen for one Activity. The service starts only once
 * both the app id and the email are known. doPayment opens PaymentActivity with the same
 * parameters, and the Activity must forward its onActivityResult here so the outcome reaches the
 * PaymentListener. mIsServiceRunned records whether the service was started here and gates both
 * payments and result handling. The constructor stores itself in the static sInstanse, so the most
 * recently constructed manager is the one reachable through that field.
 */
package com.cybetec.cart;

import android.app.Activity;
import android.content.Intent;

import com.cybetec.util.LogSystem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONException;

public class PayPalManager
{
    private static final String ENV = "mock";
    /**
     * Checked in onActivityResult to tell the payment result apart from other results the Activity
     * receives.
     */
    private static final int REQUEST_CODE = 10009;

    public static PayPalManager sInstanse;

    private boolean mIsServiceRunned;
    private Activity mContext;
    private PaymentListener mListener;

    private String mAppId;
    private String mEmail;

    public PayPalManager(Activity context)
    {
        mContext = context;
        sInstanse = this;
    }

    /**
     * Starts the service only if updateClientParams has already supplied both values; otherwise
     * nothing happens until they arrive.
     */
    public void create()
    {
        if (mAppId != null && mEmail != null)
        {
            startService();
        }
    }

    public void destroy()
    {
        if (mIsServiceRunned == true)
        {
            mContext.stopService(new Intent(mContext, PayPalService.class));
            mIsServiceRunned = false;
        }
    }

    private void startService()
    {
        if(mIsServiceRunned != true)
        {
            Intent intent = new Intent(mContext, PayPalService.class);

            intent.putExtra("com.paypal.android.sdk.environment", ENV);
            intent.putExtra("com.paypal.android.sdk.clientId", mAppId);
            intent.putExtra("com.paypal.android.sdk.receiverEmail", mEmail);

            mContext.startService(intent);
            mIsServiceRunned = true;
        }
    }

    private void stopService()
    {
        if(mIsServiceRunned == true)
        {
            mContext.stopService(new Intent(mContext, PayPalService.class));
            mIsServiceRunned = false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are dropped when the service is not running or no doPayment call has stored a
        // listener, so the listener is never called in those cases.
        if(mIsServiceRunned != true || mListener == null) return;

        // This default message stays in place for a different request code, an unlisted result
        // code, a missing confirmation or a JSON failure. Only a confirmation that logs
        // successfully clears it and leads to success(null).
        String msg = "An internal error was occured.";
        if(requestCode == REQUEST_CODE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null)
                {
                    try
                    {
                        LogSystem.d("PayPal: " + confirm.toJSONObject().toString(4));
                        msg = null;
                    }
                    catch (JSONException json) {}
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED)
            {
                msg = "The user canceled.";
            }
            else if(resultCode == 2)
            {
                msg = "An invalid payment was submitted.";
            }
        }

        if(msg == null)
        {
            mListener.success(null);
        }
        else
        {
            mListener.error(msg);
        }
    }

    public void updateClientParams(String appId, String email)
    {
        // When a pair is already stored and the new one equals it, the method returns early and
        // the running service is left alone.
        if(mAppId != null && mEmail != null)
        {
            if(mAppId.equals(appId) && mEmail.equals(email) ) return;
        }

        mAppId = appId;
        mEmail = email;

        // Any change stops the current service before restarting it with the new values. If either
        // new value is null, the service stays stopped.
        stopService();

        if(mAppId != null && mEmail != null)
        {
            startService();
        }
    }

    public void doPayment(PayPalPayment payment, PaymentListener listener)
    {
        // Without a running service the call does nothing, and the listener is not stored either.
        if(mIsServiceRunned != true) return;
        mListener = listener;

        Intent intent = new Intent(mContext, PaymentActivity.class);

        intent.putExtra("com.paypal.android.sdk.environment", ENV);
        intent.putExtra("com.paypal.android.sdk.clientId", mAppId);
        intent.putExtra("com.paypal.android.sdk.receiverEmail", mEmail);

        intent.putExtra("com.paypal.android.sdk.payment", payment);
        intent.putExtra("com.paypal.android.sdk.skipCreditCard", true);

        mContext.startActivityForResult(intent, REQUEST_CODE);
    }
}
