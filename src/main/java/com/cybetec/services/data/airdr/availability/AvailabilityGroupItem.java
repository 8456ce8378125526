package com.cybetec.services.data.airdr.availability;

import com.cybetec.services.data.airdr.utils.DayRange;
import com.cybetec.services.data.airdr.utils.TimeRanges;

/**
 * One availability row "days=times", for example "1-5=8:00-12:00,14:00-18:00": Monday to Friday,
 * two ranges a day. Tag 3 shows the days, tag 12 the ranges.
 */
public class AvailabilityGroupItem extends AvailabilityItem {
	public final DayRange dayRange;
	public final TimeRanges timeRanges;

	/**
	 * A row without '=' throws, and Availability skips it.
	 */
	AvailabilityGroupItem(Availability availability, String token) {
		super(availability);
		int sign = token.indexOf('=');
		if (sign < 0) {
			destroy();
			throw new IllegalArgumentException("availability row without '=': " + token);
		}
		dayRange = new DayRange(token.substring(0, sign).trim());
		timeRanges = new TimeRanges(token.substring(sign + 1));
	}

	@Override
	protected String getTagValue(int tag) {
		switch (tag) {
			case 3: return dayRange.toString();
			case 12: return timeRanges.toToken().replace(",", ", ");
		}
		return null;
	}
}
