/*
 * Application subclass that enables multidex, keeps itself as a static singleton, and creates and
 * attaches the AppModule at startup. module() hands that AppModule to the rest of the app and
 * works only after onCreate has run.
 */
package com.cybetec.module.application;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;

public class GaiaApp extends MultiDexApplication {

    private static GaiaApp sInstance;
    private AppModule mModule;

    public static GaiaApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the AppModule is built, so getInstance() returns this app for the rest
        // of startup.
        sInstance = this;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        LogSystem.e(DeviceUtils.printHashKey(this));
        mModule = new AppModule();
        mModule.attach(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    public static AppModule module() {
        return sInstance.mModule;
    }
}
