// Stand-in for the AltBeacon library's Loggers: ready-made loggers.
package org.altbeacon.beacon.logging;

import android.util.Log;

public final class Loggers {

    private Loggers() {
    }

    /**
     * A logger that writes every message to android.util.Log.
     */
    public static Logger verboseLogger() {
        return new Logger() {
            @Override
            public void d(String tag, String message) {
                Log.d(tag, message);
            }
        };
    }
}
