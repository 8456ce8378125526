package com.cybetec.model.data;

import java.util.Map;

/**
 * An analytics event given in the template as "category;action;label;value;afName;afParams"
 * (see AnalyticsScreenInfo for the AppsFlyer part). Empty parts are null.
 */
public class AnalyticsEventInfo {
    public String category;
    public String action;
    public String label;
    public Long gaValue;
    public String afName;
    public Map<String, String> afParams;

    private AnalyticsEventInfo() {
    }

    /**
     * Returns null for a null or empty token.
     */
    public static AnalyticsEventInfo create(String token) {
        if (token == null || token.trim().length() == 0) {
            return null;
        }
        String[] parts = token.split(";", -1);
        AnalyticsEventInfo info = new AnalyticsEventInfo();
        info.category = AnalyticsScreenInfo.part(parts, 0);
        info.action = AnalyticsScreenInfo.part(parts, 1);
        info.label = AnalyticsScreenInfo.part(parts, 2);
        String value = AnalyticsScreenInfo.part(parts, 3);
        if (value != null) {
            try {
                info.gaValue = Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                info.gaValue = null;
            }
        }
        info.afName = AnalyticsScreenInfo.part(parts, 4);
        info.afParams = AnalyticsScreenInfo.parseParams(AnalyticsScreenInfo.part(parts, 5));
        return info;
    }
}
