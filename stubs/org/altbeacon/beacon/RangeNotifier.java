// Stand-in for the AltBeacon library's RangeNotifier: told which beacons each ranging pass saw.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
