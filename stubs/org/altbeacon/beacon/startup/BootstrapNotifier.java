// Stand-in for the AltBeacon library's BootstrapNotifier: told when the app enters or leaves a
// monitored region, or what state the region was found in (0 outside, 1 inside).
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

public interface BootstrapNotifier {

    Context getApplicationContext();

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
