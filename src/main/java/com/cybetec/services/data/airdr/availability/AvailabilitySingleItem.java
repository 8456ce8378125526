package com.cybetec.services.data.airdr.availability;

import com.cybetec.services.data.airdr.utils.DayRange;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.data.airdr.utils.TimeRange;

/**
 * One editable range with the days it applies to. It holds copies, so editing it leaves the group
 * it came from unchanged. Tag 3 shows the days, 4 the start, 8 the end.
 */
public class AvailabilitySingleItem extends AvailabilityItem {
	private final DayRange mDayRange;
	public final TimeRange timeRange;

	AvailabilitySingleItem(Availability availability, DayRange dayRange, TimeRange range) {
		super(availability);
		mDayRange = new DayRange(dayRange);
		timeRange = new TimeRange(range);
	}

	/**
	 * A new item has no days and the range 8:00-17:00.
	 */
	AvailabilitySingleItem(Availability availability) {
		this(availability, new DayRange(), new TimeRange(new Time(8, 0), new Time(17, 0)));
	}

	public boolean containsDay(int day) {
		return mDayRange.containsDay(day);
	}

	public boolean toggleDay(int day) {
		return mDayRange.toggleDay(day);
	}

	public Time getStartTime() {
		return timeRange.from;
	}

	public Time getEndTime() {
		return timeRange.to;
	}

	/**
	 * Valid with at least one day and an end after the start.
	 */
	public boolean isValid() {
		return !mDayRange.isEmpty() && timeRange.isValid();
	}

	/**
	 * True when both items share a day and their ranges overlap.
	 */
	public boolean intersect(AvailabilitySingleItem other) {
		return mDayRange.intersect(other.mDayRange) && timeRange.intersect(other.timeRange);
	}

	@Override
	protected String getTagValue(int tag) {
		switch (tag) {
			case 3: return mDayRange.toString();
			case 4: return timeRange.from.toString();
			case 8: return timeRange.to.toString();
		}
		return null;
	}
}
