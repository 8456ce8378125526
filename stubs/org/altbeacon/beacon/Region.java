// Stand-in for the AltBeacon library's Region: a named set of beacons; a null id matches any.
package org.altbeacon.beacon;

public class Region {

    private final String mUniqueId;
    private final Identifier mId1;
    private final Identifier mId2;
    private final Identifier mId3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        mUniqueId = uniqueId;
        mId1 = id1;
        mId2 = id2;
        mId3 = id3;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    @Override
    public String toString() {
        return mUniqueId + " id1: " + mId1 + " id2: " + mId2 + " id3: " + mId3;
    }
}
