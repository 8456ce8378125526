package com.cybetec.plugin;

import com.cybetec.AlarmReceiver;
import com.cybetec.util.NotificationUtils;

/**
 * The time of the daily end reminder ("H:MM", default 21:00), set from the plug-in's
 * default value or its slider and kept in the template preferences. While the reminder is on, a
 * daily alarm with request code AlarmReceiver.TOOTHBRUSH_END rings at that time.
 */
public class GMPlugInToothbrushEndTime extends GMPlugInToothbrushTime {

    private static final String KEY_TIME = "time";
    private static final String KEY_TEXT = "text";

    @Override
    protected Time getTime() {
        return new Time(getPrefs().getString(formatPrefKey(KEY_TIME), "21:00"));
    }

    /**
     * The template's time (the slider article's parameter), taken while none is kept, so that a
     * time chosen on the slider stays when the template is read again.
     */
    @Override
    public void setDefault(String serializedData) {
        if (serializedData != null && !getPrefs().contains(formatPrefKey(KEY_TIME))) {
            setTime(serializedData);
        }
    }

    @Override
    protected void setTime(String time) {
        getPrefs().edit().putString(formatPrefKey(KEY_TIME), time).commit();
        mTime = getTime();
        updateAlarm(null);
    }

    /**
     * Sets the daily alarm while the reminder is on, and cancels it otherwise. Its notification
     * shows the reminder's text: the one given (the button's plug-in parameter), else the last one.
     */
    public void updateAlarm(String text) {
        if (text != null) {
            getPrefs().edit().putString(formatPrefKey(KEY_TEXT), text).commit();
        }
        Time time = getTime();
        if (isTBEndEnabled()) {
            NotificationUtils.showEveryDayNotification(getManager().getContext(), AlarmReceiver.TOOTHBRUSH_END,
                    null, getPrefs().getString(formatPrefKey(KEY_TEXT), null), null, time.hours, time.minutes);
        } else {
            NotificationUtils.cancelEveryDayNotification(getManager().getContext(), AlarmReceiver.TOOTHBRUSH_END);
        }
    }
}
