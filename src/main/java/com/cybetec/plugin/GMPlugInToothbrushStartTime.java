package com.cybetec.plugin;

import com.cybetec.AlarmReceiver;
import com.cybetec.util.NotificationUtils;

/**
 * The time of the daily start reminder ("H:MM", default 7:30), set from the plug-in's
 * default value or its slider and kept in the template preferences. While the reminder is on, a
 * daily alarm with request code AlarmReceiver.TOOTHBRUSH_START rings at that time.
 */
public class GMPlugInToothbrushStartTime extends GMPlugInToothbrushTime {

    private static final String KEY_TEXT = "text";

    @Override
    protected Time getTime() {
        return new Time(getPrefs().getString(formatPrefKey(KEY_TIME), "7:30"));
    }

    /**
     * Sets the daily alarm while the reminder is on, and cancels it otherwise. Its notification
     * shows the reminder's text: the one given (the button's plug-in parameter), else the last one.
     */
    @Override
    public void updateAlarm(String text) {
        if (text != null) {
            getPrefs().edit().putString(formatPrefKey(KEY_TEXT), text).commit();
        }
        Time time = getTime();
        if (isTBStartEnabled()) {
            NotificationUtils.showEveryDayNotification(getManager().getContext(), AlarmReceiver.TOOTHBRUSH_START,
                    null, getPrefs().getString(formatPrefKey(KEY_TEXT), null), null, time.hours, time.minutes);
        } else {
            NotificationUtils.cancelEveryDayNotification(getManager().getContext(), AlarmReceiver.TOOTHBRUSH_START);
        }
    }
}
