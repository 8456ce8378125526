// Stand-in for the AltBeacon library's BeaconParser: the byte layout of the beacons to look for.
package org.altbeacon.beacon;

public class BeaconParser {

    private String mLayout;

    public BeaconParser setBeaconLayout(String layout) {
        mLayout = layout;
        return this;
    }

    @Override
    public String toString() {
        return "BeaconParser " + mLayout;
    }
}
