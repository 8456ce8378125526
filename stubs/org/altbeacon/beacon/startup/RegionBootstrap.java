// Stand-in for the AltBeacon library's RegionBootstrap: monitors a region for its notifier. No
// beacon is ever in range here, so the region is found outside (state 0), reported once on the
// main thread unless disabled first; it is never entered.
package org.altbeacon.beacon.startup;

import android.os.Handler;
import android.os.Looper;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;

public class RegionBootstrap {

    private static final int OUTSIDE = 0;

    private boolean mDisabled;

    public RegionBootstrap(final BootstrapNotifier notifier, final Region region) {
        LogManager.d("RegionBootstrap", "monitoring " + region);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDisabled) {
                    notifier.didDetermineStateForRegion(OUTSIDE, region);
                }
            }
        });
    }

    public void disable() {
        mDisabled = true;
    }
}
