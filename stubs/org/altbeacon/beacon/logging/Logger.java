// Stand-in for the AltBeacon library's Logger: where the library's debug messages go.
package org.altbeacon.beacon.logging;

public interface Logger {

    void d(String tag, String message);
}
