package com.cybetec;

/**
 * Run-time settings: the services host and the debug switches.
 */
public class Config {

    /** Draws a border around every panel while set. */
    public static boolean DEBUG_BORDERS = false;

    private static String sServicesHost = BuildConfig.SERVER;

    /** The root of every server path: http://host/services. */
    public static String getServicesURL() {
        return "http://" + sServicesHost + "/services";
    }

    /** Replaces the host of the services URL (from settings.json or a template on another host). */
    public static void setServicesHost(String host) {
        if (host != null && host.length() > 0) {
            sServicesHost = host;
        }
    }
}
