/*
 * Helpers for appointment availability held as twelve boolean slots, where slot index = day + 3 ×
 * time band for three relative days (0 is today) and four time-of-day bands, the last running
 * overnight. Slots convert to and from twelve-character '0'/'1' tokens and into readable titles.
 * Those titles come from static tables that updateTitlesArrays must fill first. Comparators sort
 * Data records by rating, price or distance and break ties in favour of clinics. checkVisitTime
 * maps a visit-time choice onto a slot query to the manager registered as AIR_DOCTOR.
 */
package com.cybetec.services.data.airdr.utils;

import com.cybetec.model.data.Data;
import com.cybetec.plugin.GMPlugInAirDoctorPushHandler;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class AirDrUtils {
	public static int getDayByRange(int range) {
		// The day part of a slot is index mod 3; a negative index gives a negative remainder and
		// so falls to the default, 2.
		switch (range%3) {
		case 0: return 0;
		case 1: return 1;
		default: return 2;
		}
	}

	/**
	 * Compares day first, then time band, and equal slots give false; for example slot 4 (day 1,
	 * band 1) is before slot 2 (day 2, band 0) because its day is earlier.
	 */
	public static boolean isDayTimeRangeBefore(int range1, int range2) {
		int day1 = getDayByRange(range1);
		int day2 = getDayByRange(range2);
		if (day1 < day2) {
			return true;
		}
		if (day1 == day2) {
			int time1 = getTimeByRange(range1);
			int time2 = getTimeByRange(range2);
			if (time1 < time2) {
				return true;
			}
		}
		return false;
	}

	public static TimeRange getTimeRangeByConst(int time) {
		String times;
		switch (time) {
		case 0: times = "7:00-12:00"; break;
		case 1: times = "12:00-19:00"; break;
		case 2: times = "19:00-22:00"; break;
		// Band 3 covers any other constant, including negatives, and spans midnight.
		default: times = "22:00-7:00"; break;
		}

		return new TimeRange(times);
	}

	public static int getTimeConstByTime(Time time) {
		// Bands are tried in order, and a time outside the first three is treated as band 3.
		if (getTimeRangeByConst(0).contains(time)) return 0;
		if (getTimeRangeByConst(1).contains(time)) return 1;
		if (getTimeRangeByConst(2).contains(time)) return 2;
		return 3;
	}

	/**
	 * Builds one line per relative day that has a chosen slot, joined by newlines, and returns
	 * null when nothing is chosen. With offset 0 each line is headed by the day title, otherwise
	 * by the date day + offset days from today. For example, slots 0 and 3 set give one line for
	 * day 0 listing band titles 0 or 1.
	 */
	public static String formatAppointmentTime(boolean[] ranges, int offset) {
		String title = null;
		StringBuilder sb = null;
		for (int day : new int[] {0, 1, 2}) {
			String dayTimeString = getAppointmentDayTimeString(ranges, day);
			if (dayTimeString != null) {
				String day_title = (offset == 0) ? getDayTitle(day, false)
						: getDayDateString(day + offset);
				if (!dayTimeString.isEmpty()) {
					day_title = String.format("%s: %s", day_title, dayTimeString);
				}
				if (sb == null) {
					sb = new StringBuilder(day_title);
				} else {
					sb.append('\n');
					sb.append(day_title);
				}
			}
		}

		if (sb != null) {
			title = sb.toString();
		}

		return title;
	}

	/**
	 * Returns null when the day has no chosen slot and an empty string when all four bands are
	 * chosen, which the caller shows as the bare day title; ranges needs at least 12 entries.
	 */
	private static String getAppointmentDayTimeString(boolean[] ranges, int day) {
		int count = 0;
		String title = null;
		for (int i = 0; i < 12; i++) {
			if (getDayByRange(i) == day && ranges[i]) {
				count++;
				String timeTitle = getTimeOfDayTitle(getTimeByRange(i));
				if (title == null) title = timeTitle;
				else title = String.format("%s or %s", title, timeTitle);
			}
		}
		if (count == 4) title = "";
		return title;
	}

	/**
	 * Joins the titles of selected indexes with " | " in index order, or returns null when none is
	 * selected.
	 */
	public static String formatClinicsTitle(boolean[] selected) {
		String title = null;
		StringBuilder sb = null;
		for (int i = 0, length = selected.length; i < length; i++) {
			if (selected[i]) {
				String clinicTitle = getClinicsTitle(i);
				if (sb == null) {
					sb = new StringBuilder(clinicTitle);
				} else {
					sb.append(" | ").append(clinicTitle);
				}
			}
		}

		if (sb != null) {
			title = sb.toString();
		}
		return title;
	}

	/**
	 * A day outside 0 to 2 yields -1.
	 */
	public static int getRangeIndexByTime(int day, Time time) {
		int timeConst = getTimeConstByTime(time);
		return getRangeIndexByConst(day, timeConst);
	}

	/**
	 * Title tables set by updateTitlesArrays; until then every title lookup returns null.
	 */
	private static String[] sDayOfWeekTitles;
	private static String[] sStatusTitles;
	private static String[] sTimeOfDayTitles;
	private static String[] sDayTitles;
	private static String[] sClinicTitles;
	private static String[] sFilterTitles;

	public static void updateTitlesArrays(
			String[] dayOfWeekTitles, String[] statusTitles, String[] timeOfDayTitles,
			String[] dayTitles, String[] clinicTitles, String[] filterTitles) {

		sDayOfWeekTitles = dayOfWeekTitles;
		sStatusTitles = statusTitles;
		sTimeOfDayTitles = timeOfDayTitles;
		sDayTitles = dayTitles;
		sClinicTitles = clinicTitles;
		sFilterTitles = filterTitles;
	}

	private static String getArrayValue(String[] array, int index) {
		// An unset table or an out-of-range index gives null instead of throwing.
		if (array == null || index < 0 || index >= array.length) {
			return null;
		}
		return array[index];
	}

	public static String getDayOfWeekTitle(int dayOfWeek) {
		// Day of week is 1-based, so 1 reads element 0; status numbers below are 1-based the same
		// way.
		return getArrayValue(sDayOfWeekTitles, dayOfWeek - 1);
	}

	public static String getClinicsTitle(int clinic) {
		return getArrayValue(sClinicTitles, clinic);
	}

	public static String getFilterTitle(int filter) {
		return getArrayValue(sFilterTitles, filter);
	}

	public static String getTimeOfDayTitle(int timeOfDay) {
		return getArrayValue(sTimeOfDayTitles, timeOfDay);
	}

	public static String getStatusTitle(int status) {
		return getArrayValue(sStatusTitles, status - 1);
	}

	/**
	 * Falls back to the formatted date when the table has no title for the offset, e.g. offset 5
	 * with a three-entry table.
	 */
	public static String getDayTitle(int relativeDay, boolean includeDate) {
		String day = getArrayValue(sDayTitles, relativeDay);
		if (day != null) {
			if (!includeDate) {
				return day;
			}
			return String.format("%s, %s", day, getDayDateString(relativeDay));
		}
		return getDayDateString(relativeDay);
	}

	private static String getDayDateString(int relativeDay) {
		return DeviceUtils.sDateFormat.format(getDateByOffset(relativeDay));
	}

	public static Date getDateByOffset(int relativeDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, relativeDay);
		return calendar.getTime();
	}

	public static Date getDateByDateTime(int relativeDay, Time time) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, relativeDay);
		// Keeps the date shifted by relativeDay, then applies the given time of day to the same
		// calendar.
		time.setToCalendar(calendar);
		return calendar.getTime();
	}

	public static int getTimeByRange(int index) {
		// Slots 0-2, 3-5 and 6-8 are bands 0, 1 and 2; 9 and above, and negatives, are band 3.
		switch (index) {
		case 0: case 1: case 2: return 0;
		case 3: case 4: case 5: return 1;
		case 6: case 7: case 8: return 2;
		default: return 3;
		}
	}

	/**
	 * Inverse of getDayByRange and getTimeByRange: day 2 with band 1 gives 2 + 1*3 = slot 5.
	 */
	private static int getRangeIndexByConst(int day, int time) {
		if (day >= 0 && day < 3) {
			return day + time*3;
		}
		return -1;
	}

	public static boolean isRangeIndexOutOfHours(int dayTimeRangeIndex) {
		// Slots 9 to 11 are the band-3 slots.
		return dayTimeRangeIndex >= 9;
	}

	public static boolean[] parseRanges(String token) {
		boolean[] ranges = new boolean[12];
		// Only a token of exactly 12 characters is read, with only '1' counting as set; null or
		// any other length leaves every slot false.
		if (token != null && token.length() == ranges.length) {
			for (int i = 0; i < ranges.length; i++) {
				ranges[i] = token.charAt(i) == '1';
			}
		}
		return ranges;
	}

	/**
	 * Writes one character per entry for any length, so only a 12-entry array round-trips through
	 * parseRanges.
	 */
	public static String convertRangesToToken(boolean[] ranges) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, length = ranges.length; i < length; i++) {
			sb.append(ranges[i] ? '1' : '0');
		}
		return sb.toString();
	}

	/**
	 * Shifts a Calendar day of week down by one and wraps it, so Sunday (1) becomes 0 and then 7,
	 * and Monday (2) becomes 1.
	 */
	public static int convertCalendarDayOfWeek(int calendarDayOfWeek) {
		return checkDayOfWeek(calendarDayOfWeek-1);
	}

	public static String createPushCommandUrl(int id, int messageId) {
		String command = GMPlugInAirDoctorPushHandler.class.getSimpleName();
		// Produces "<handler class simple name>/<id>;<messageId>" as the cmd value.
		command += "/" + id + ";" + messageId;
		return Utils.buildUrl("cmd", command);
	}

	/**
	 * Returns the day of the first set slot in index order, or 0 when none is set; with slots 2
	 * and 3 set it gives 2, though slot 3 belongs to day 0.
	 */
	public static int getDayOffsetFromRanges(boolean[] ranges) {
		int day = 0;
		for (int i = 0, length = ranges.length; i < length; i++) {
			if (ranges[i]) {
				switch (AirDrUtils.getDayByRange(i)) {
				case 1: day = 1; break;
				case 2: day = 2; break;
				}
				break;
			}
		}
		return day;
	}

	/**
	 * Any value below 1 gives 7 and values above 7 drop by 7 once, so 0 gives 7 and 8 gives 1.
	 */
	public static int checkDayOfWeek(int dayOfWeek) {
		if (dayOfWeek < 1) return 7;
		if (dayOfWeek > 7) return dayOfWeek - 7;
		return dayOfWeek;
	}

	/**
	 * Higher tag-8 rating first; a rating that falls back to -1 sorts after any non-negative
	 * rating.
	 */
	public static final Comparator<Data> RATING_COMPARATOR = new ClinicComparator() {
		@Override
		protected int compareData(Data d1, Data d2) {
			int value1 = getValue(d1);
			int value2 = getValue(d2);
			return value2 - value1;
		}
		private int getValue(Data data) {
			String token = data.getTagValue(8);
			return ParseUtils.parseInteger(token, -1);
		}
	};

	/**
	 * Lower tag-10001 price first, with 0 as the fallback value.
	 */
	public static final Comparator<Data> PRICE_COMPARATOR = new ClinicComparator() {
		@Override
		protected int compareData(Data d1, Data d2) {
			float value1 = getValue(d1);
			float value2 = getValue(d2);
			return value1 > value2 ? 1 : (value1 == value2 ? 0 : -1);
		}
		private float getValue(Data data) {
			String token = data.getTagValue(10001);
			return ParseUtils.parseFloat(token, 0);
		}
	};

	/**
	 * Lower tag-10002 distance first, with 0 as the fallback value.
	 */
	public static final Comparator<Data> DISTANCE_COMPARATOR = new ClinicComparator() {
		@Override
		protected int compareData(Data d1, Data d2) {
			float value1 = getValue(d1);
			float value2 = getValue(d2);
			return value1 > value2 ? 1 : (value1 == value2 ? 0 : -1);
		}
		private float getValue(Data data) {
			String token = data.getTagValue(10002);
			return ParseUtils.parseFloat(token, 0);
		}
	};

	/**
	 * Wraps a value comparison so records with equal values place those whose collections contain
	 * "c" first.
	 */
	private abstract static class ClinicComparator implements Comparator<Data> {
		protected abstract int compareData(Data d1, Data d2);

		@Override
		public int compare(Data d1, Data d2) {
			int result = compareData(d1, d2);
			if (result == 0) {
				// same values, prefer to show clinic
				boolean isClinic1 = d1.collections.contains("c");
				boolean isClinic2 = d2.collections.contains("c");
				if (isClinic1 && !isClinic2) result = -1;
				else if (isClinic2 && !isClinic1) result = 1;
			}
			return result;
		}
	}

	public static boolean isClinic(Data data) {
		return data.collections.contains("c");
	}

	public static boolean isHomeVisit(Data data) {
		return data.collections.contains("h");
	}

	public static boolean isEmergency(Data data) {
		return data.getTagValue(20) != null;
	}

	public static boolean checkVisitTime(Data data, int visitTime) {
		AirDoctorManager adManager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
		// visitTime 0 means any time and 13 means emergency; 1 to 12 pick slot visitTime - 1, so 5
		// picks slot 4, day 1, band 1.
		if (visitTime == 0) {
			return adManager.checkAppointmentTime(data.id, AirDrConstants.PARAM_ANYTIME);
		}
		if (visitTime == 13) {
			return isEmergency(data);
		}
		int day = getDayByRange(visitTime - 1);
		int time = getTimeByRange(visitTime - 1);
		return adManager.checkAppointmentTime(data.id, day, time);
	}

	public static float getDistance(String latitude1, String longitude1) {
		// Returns -1 without a latitude; with only a latitude the one-argument overload is used.
		if (latitude1 == null) {
			return -1;
		}
		if (longitude1 != null) {
			return LocationUtils.distanceToObject(longitude1, latitude1, false);
		} else {
			return LocationUtils.distanceToObject(latitude1, false);
		}
	}
}
