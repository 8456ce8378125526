// Stand-in for the AltBeacon library's Beacon: a beacon seen in a scan, its three ids and signal
// strength. The stand-in never sees a beacon.
package org.altbeacon.beacon;

public class Beacon {

    private final Identifier mId1;
    private final Identifier mId2;
    private final Identifier mId3;
    private final int mRssi;

    Beacon(Identifier id1, Identifier id2, Identifier id3, int rssi) {
        mId1 = id1;
        mId2 = id2;
        mId3 = id3;
        mRssi = rssi;
    }

    public Identifier getId1() {
        return mId1;
    }

    public Identifier getId2() {
        return mId2;
    }

    public Identifier getId3() {
        return mId3;
    }

    public int getRssi() {
        return mRssi;
    }
}
