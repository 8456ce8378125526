// Stand-in for the AltBeacon library's BeaconManager. There is no Bluetooth scanner here, so no
// beacon is ever in range: bind() reports the service connected, and each ranging that is
// started reports one pass that saw no beacon. Reports arrive on the main thread after the call.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.altbeacon.beacon.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {

    private static final String TAG = "BeaconManager";
    private static BeaconManager sInstance;

    private final List<BeaconParser> mParsers = new ArrayList<>();
    private final List<RangeNotifier> mRangeNotifiers = new CopyOnWriteArrayList<>();
    private boolean mBackgroundMode;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconManager();
        }
        return sInstance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return mParsers;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        mBackgroundMode = backgroundMode;
    }

    public void bind(final BeaconConsumer consumer) {
        LogManager.d(TAG, "bind, background mode " + mBackgroundMode + ", parsers " + mParsers);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        mRangeNotifiers.add(notifier);
    }

    public void startRangingBeaconsInRegion(final Region region) throws RemoteException {
        LogManager.d(TAG, "ranging " + region + ": no beacon in range");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (RangeNotifier notifier : mRangeNotifiers) {
                    notifier.didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), region);
                }
            }
        });
    }
}
