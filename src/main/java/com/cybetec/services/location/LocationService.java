package com.cybetec.services.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.request.RequestGet;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;

/**
 * Follows the device location with the template's settings and keeps the last fix for the app.
 * When the template names an upload url, the location is sent there at most once per upload
 * period, from the devices listed (or from every device when none are listed).
 * Extras: life_mode (1 keeps running with the app in the background), accuracy (1 coarse, 2 and
 * up fine), time (seconds between updates), url, devices (';'-separated ids), frequency (seconds
 * between uploads).
 */
public class LocationService extends Service implements LocationListener {

    private static Location sCurrentLocation;

    private LocationManager mLocationManager;
    private String mUploadUrl;
    private long mUploadPeriod;
    private long mLastUpload;
    private boolean mKeepInBackground;

    /**
     * The last known location, or null before the first fix.
     */
    public static Location getCurrentLocation() {
        return sCurrentLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        mKeepInBackground = intent.getIntExtra("life_mode", 0) == 1;
        int accuracy = intent.getIntExtra("accuracy", 1);
        long time = Math.max(1, intent.getIntExtra("time", 120)) * 1000L;
        String devices = intent.getStringExtra("devices");
        mUploadUrl = isListed(devices) ? intent.getStringExtra("url") : null;
        mUploadPeriod = intent.getIntExtra("frequency", 3600) * 1000L;

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy >= 2 ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            try {
                mLocationManager.removeUpdates(this);
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                mLocationManager.requestLocationUpdates(provider, time, 0, this);
            } catch (SecurityException e) {
                LogSystem.e("LocationService: no location permission");
            }
        }
        return mKeepInBackground ? START_STICKY : START_NOT_STICKY;
    }

    private boolean isListed(String devices) {
        if (devices == null || devices.trim().isEmpty()) {
            return true;
        }
        for (String id : devices.split(";")) {
            if (id.trim().equalsIgnoreCase(DeviceUtils.sDeviceId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        sCurrentLocation = location;
        long now = System.currentTimeMillis();
        if (mUploadUrl != null && now - mLastUpload >= mUploadPeriod) {
            mLastUpload = now;
            RequestGet request = new RequestGet(mUploadUrl);
            request.addParam("device", DeviceUtils.sDeviceId);
            request.addParam("latitude", String.valueOf(location.getLatitude()));
            request.addParam("longitude", String.valueOf(location.getLongitude()));
            new HttpClientTask(request).start(null);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (!mKeepInBackground) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }
}
