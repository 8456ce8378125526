// Stand-in for the AltBeacon library's LogManager: the logger that the library's debug messages
// go to, only while verbose logging is on.
package org.altbeacon.beacon.logging;

public final class LogManager {

    private static Logger sLogger;
    private static boolean sVerbose;

    private LogManager() {
    }

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void setVerboseLoggingEnabled(boolean enabled) {
        sVerbose = enabled;
    }

    public static void d(String tag, String message) {
        if (sVerbose && sLogger != null) {
            sLogger.d(tag, message);
        }
    }
}
