package com.cybetec.model.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An analytics screen given in the template as "screen;afName;afParams", where afParams is a
 * list of "key=value" pairs joined by ','. Empty parts are null.
 */
public class AnalyticsScreenInfo {
    public String screen;
    public String afName;
    public Map<String, String> afParams;

    private AnalyticsScreenInfo() {
    }

    /**
     * Returns null for a null or empty token.
     */
    public static AnalyticsScreenInfo create(String token) {
        if (token == null || token.trim().length() == 0) {
            return null;
        }
        String[] parts = token.split(";", -1);
        AnalyticsScreenInfo info = new AnalyticsScreenInfo();
        info.screen = part(parts, 0);
        info.afName = part(parts, 1);
        info.afParams = parseParams(part(parts, 2));
        return info;
    }

    static String part(String[] parts, int i) {
        return (i < parts.length && parts[i].length() > 0) ? parts[i] : null;
    }

    /** "a=1,b=2" gives {a=1, b=2}; null for null, and pairs without '=' are skipped. */
    static Map<String, String> parseParams(String params) {
        if (params == null) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String pair : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
            }
        }
        return result;
    }
}
