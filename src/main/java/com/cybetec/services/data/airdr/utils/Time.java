package com.cybetec.services.data.airdr.utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day in hours and minutes, written as "H:MM", for example "7:00" or "19:30".
 */
public class Time {
	private int mHours;
	private int mMinutes;

	public Time() {}

	public Time(int hours, int minutes) {
		set(hours, minutes);
	}

	/**
	 * Minutes since midnight, for example 450 gives 7:30.
	 */
	public Time(int minutesOfDay) {
		set(minutesOfDay / 60, minutesOfDay % 60);
	}

	public Time(Time other) {
		set(other.mHours, other.mMinutes);
	}

	/**
	 * Parses "H:MM"; a missing or unparsable part becomes 0.
	 */
	public Time(String token) {
		String[] parts = token.trim().split(":");
		set(parse(parts[0]), parts.length > 1 ? parse(parts[1]) : 0);
	}

	private static int parse(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void set(int hours, int minutes) {
		mHours = hours;
		mMinutes = minutes;
	}

	public void toNow() {
		Calendar calendar = Calendar.getInstance();
		set(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	public int getHours() {
		return mHours;
	}

	public int getMinutes() {
		return mMinutes;
	}

	public int toMinutes() {
		return mHours * 60 + mMinutes;
	}

	public boolean before(Time other) {
		return toMinutes() < other.toMinutes();
	}

	/**
	 * Sets the hour and minute of the calendar and clears its seconds.
	 */
	public void setToCalendar(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, mHours);
		calendar.set(Calendar.MINUTE, mMinutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Time && ((Time) o).toMinutes() == toMinutes();
	}

	@Override
	public int hashCode() {
		return toMinutes();
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%d:%02d", mHours, mMinutes);
	}
}
