package com.cybetec.util.device;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats and day arithmetic.
 */
public class DateUtils {

    /** The same format as DeviceUtils.sDateTimeFormat. */
    public static final DateFormat DATE_TIME_FORMAT = DeviceUtils.sDateTimeFormat;

    /** Whether time pickers show 24 hours; DeviceUtils.init reads the device setting. */
    public static boolean sIs24HourFormat = true;

    /**
     * Time in ms of the text read with the pattern, or 0 when it is null or does not match.
     */
    public static long parseDate(String pattern, String value) {
        if (value == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Calendar days from the second date to the first: 1 when the first is tomorrow of the second,
     * -1 when it was the day before.
     */
    public static int daysBetween(Date first, Date second) {
        long day1 = startOfDay(first);
        long day2 = startOfDay(second);
        return (int) Math.round((day1 - day2) / (double) (24L * 60 * 60 * 1000));
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
