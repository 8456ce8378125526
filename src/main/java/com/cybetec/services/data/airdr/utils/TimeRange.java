package com.cybetec.services.data.airdr.utils;

/**
 * A range of the day written "from-to", for example "7:00-12:00". A range whose end is not after
 * its start ("22:00-7:00") is not valid: callers treat it as crossing midnight.
 */
public class TimeRange {
	public Time from;
	public Time to;

	public TimeRange(Time from, Time to) {
		this.from = from;
		this.to = to;
	}

	public TimeRange(TimeRange other) {
		from = new Time(other.from);
		to = new Time(other.to);
	}

	/**
	 * A token without '-' gives a range that starts and ends at the same time.
	 */
	public TimeRange(String token) {
		int dash = token.indexOf('-');
		if (dash < 0) {
			from = new Time(token);
			to = new Time(token);
		} else {
			from = new Time(token.substring(0, dash));
			to = new Time(token.substring(dash + 1));
		}
	}

	public boolean isValid() {
		return from.before(to);
	}

	/**
	 * Both ends are inside the range.
	 */
	public boolean contains(Time time) {
		return !time.before(from) && !to.before(time);
	}

	/**
	 * True when the ranges share more than a single instant: 8:00-12:00 and 12:00-14:00 do not
	 * intersect, 8:00-12:00 and 11:00-14:00 do.
	 */
	public boolean intersect(TimeRange other) {
		return from.before(other.to) && other.from.before(to);
	}

	public String toToken() {
		return from + "-" + to;
	}

	@Override
	public String toString() {
		return toToken();
	}
}
