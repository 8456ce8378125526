package com.cybetec.services.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.cybetec.util.LogSystem;

/**
 * Watches whether the GPS provider is switched on and tells its listener when that changes, while
 * started.
 */
public class GpsManager {

    public interface GpsChangeListener {
        void onGpsChanged(boolean on);
    }

    private final Context mContext;
    private GpsChangeListener mListener;
    private boolean mIsStarted;
    private boolean mIsOn;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean on = isGpsOn();
            // The broadcast comes for every provider; only a change of the GPS one is reported.
            if (on != mIsOn) {
                mIsOn = on;
                LogSystem.d("GpsManager: gps " + (on ? "on" : "off"));
                if (mListener != null) {
                    mListener.onGpsChanged(on);
                }
            }
        }
    };

    public GpsManager(Context context) {
        mContext = context;
    }

    public void setListener(GpsChangeListener listener) {
        mListener = listener;
    }

    public boolean isGpsOn() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void start() {
        if (!mIsStarted) {
            mIsStarted = true;
            mIsOn = isGpsOn();
            mContext.registerReceiver(mReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    public void stop() {
        if (mIsStarted) {
            mIsStarted = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }
}
