/*
 * Forwards an activity's lifecycle events to third-party SDKs and payment helpers. onAttach stores
 * the AppModule and creates its Facebook helper, and onDetach destroys that helper and clears the
 * reference. onCreate builds the PayPal manager and sets up billing, analytics, PDF and maps SDKs
 * depending on which build constants are non-null. onStart and onStop open and close analytics and
 * Tapjoy sessions, and onDestroy releases PayPal, billing and the PDF library's temp files.
 * onActivityResult passes one result to billing, PayPal and Facebook, so onAttach must have run
 * before it.
 */
package com.cybetec.module.activity;

import static com.cybetec.util.LogSystem.Tag.MODULE;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.cybetec.BuildConfig;
import com.cybetec.billing.Billing;
import com.cybetec.cart.PayPalManager;
import com.cybetec.model.TemplateUrl;
import com.cybetec.module.application.AppModule;
import com.cybetec.module.templateui.TemplateUIModule;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;
import com.google.android.gms.maps.MapsInitializer;
import com.radaee.pdf.Global;
import com.tapjoy.Tapjoy;

public class ActivityModule implements ActivityCallbacks {

    private Activity mActivity;
    private AppModule mAppModule;

    private Billing mBilling;
    private PayPalManager mPayPalManager;
    private TemplateUIModule mTemplateUIModule;

    public ActivityModule(Activity context) {
        mActivity = context;

        LogSystem.d(MODULE, "ActivityModule: constructor");
    }

    public Activity getContext() {
        return mActivity;
    }

    public void onAttach(AppModule appModule) {
        mAppModule = appModule;
        mAppModule.getFacebook().create();
    }

    public void onDetach() {
        mAppModule.getFacebook().destroy();
        mAppModule = null;
    }

    /**
     * Builds a new TemplateUIModule for the given template; any earlier instance in the field is
     * overwritten.
     */
    public void onTemplateChanged(TemplateUrl templateUrl) {
        LogSystem.d(MODULE, "ActivityModule: onTemplateChanged");
        mTemplateUIModule = new TemplateUIModule(mActivity, templateUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogSystem.d(MODULE, "ActivityModule: onCreate");

        // Published as PayPalManager.sInstanse before the template's PayPal settings are read.
        mPayPalManager = new PayPalManager(mActivity);

        // Each SDK is set up only when its build constant is non-null, so a build without that key
        // skips that SDK.
        if (BuildConfig.BILLING_KEY != null) {
            Billing.getInstance().init(mActivity, BuildConfig.BILLING_KEY);
        }

        if (BuildConfig.FLURRY != null) {
            FlurryAgent.init(mActivity, BuildConfig.FLURRY);
        }

        // With a licence key the PDF library gets the company, mail and key; without one the plain
        // overload is used.
        if (BuildConfig.RADAEE_KEY != null) {
            Global.Init(mActivity, 2, BuildConfig.RADAEE_COMPANY, BuildConfig.RADAEE_MAIL, BuildConfig.RADAEE_KEY);
        } else {
            Global.Init(mActivity);
        }

        // Maps is initialised only when getMetadata finds a value for the Google Maps API key
        // entry.
        if (DeviceUtils.getMetadata(mActivity, "com.google.android.geo.API_KEY") != null) {
            MapsInitializer.initialize(mActivity);
        }
    }

    @Override
    public void onStart() {
        LogSystem.d(MODULE, "ActivityModule: onStart");

        if (BuildConfig.FLURRY != null) {
            FlurryAgent.onStartSession(mActivity);
        }

        Tapjoy.onActivityStart(mActivity);
    }

    @Override
    public void onResume() {
        LogSystem.d(MODULE, "ActivityModule: onResume");
    }

    @Override
    public void onPause() {
        LogSystem.d(MODULE, "ActivityModule: onPause");
    }

    @Override
    public void onStop() {
        LogSystem.d(MODULE, "ActivityModule: onStop");

        // Uses the same guard as onStart, so a Flurry session is ended only in builds that start
        // one.
        if (BuildConfig.FLURRY != null) {
            FlurryAgent.onEndSession(mActivity);
            FlurryAgent.setCaptureUncaughtExceptions(true);
        }

        Tapjoy.onActivityStop(mActivity);
    }

    @Override
    public void onDestroy() {
        LogSystem.d(MODULE, "ActivityModule: onDestroy");

        if (mPayPalManager != null) {
            mPayPalManager.destroy();
        }

        // Unlike the init call in onCreate, destroy runs whether or not BILLING_KEY was set.
        Billing.getInstance().destroy();

        Global.RemoveTmp();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogSystem.d(MODULE, "ActivityModule: onSaveInstanceState");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogSystem.d(MODULE, "ActivityModule: onActivityResult");

        // Billing's answer is the value this method returns; PayPal and Facebook also receive
        // every result, but they do not affect the return value.
        boolean result = Billing.getInstance().handleActivityResult(requestCode, resultCode, data);

        if (mPayPalManager != null) {
            mPayPalManager.onActivityResult(requestCode, resultCode, data);
        }

        // Relies on onAttach having stored mAppModule; after onDetach this field is null.
        mAppModule.getFacebook().onActivityResult(requestCode, resultCode, data);

        return result;
    }
}
