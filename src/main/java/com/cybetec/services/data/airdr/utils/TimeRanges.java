package com.cybetec.services.data.airdr.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The ranges of one day, kept sorted by start. Ranges that overlap or touch are merged into one, so
 * "8:00-12:00" and "11:00-14:00" become "8:00-14:00".
 */
public class TimeRanges {
	private final List<TimeRange> mList = new ArrayList<TimeRange>();

	public TimeRanges() {}

	/**
	 * Splits a token such as "8:00-12:00,14:00-18:00" into its ranges; blank parts are skipped.
	 */
	public TimeRanges(String token) {
		for (String part : token.split(",")) {
			if (part.trim().length() > 0) {
				addTimeRange(new TimeRange(part.trim()));
			}
		}
	}

	/**
	 * Adds a copy of the range. A valid range is merged with every range it overlaps or touches;
	 * a range crossing midnight is kept as it is.
	 */
	public void addTimeRange(TimeRange range) {
		TimeRange added = new TimeRange(range);
		if (added.isValid()) {
			for (int i = mList.size() - 1; i >= 0; i--) {
				TimeRange item = mList.get(i);
				if (item.isValid() && !item.to.before(added.from) && !added.to.before(item.from)) {
					if (item.from.before(added.from)) {
						added.from = item.from;
					}
					if (added.to.before(item.to)) {
						added.to = item.to;
					}
					mList.remove(i);
				}
			}
		}
		int index = 0;
		while (index < mList.size() && !added.from.before(mList.get(index).from)) {
			index++;
		}
		mList.add(index, added);
	}

	public List<TimeRange> getList() {
		return mList;
	}

	public String toToken() {
		StringBuilder sb = new StringBuilder();
		for (TimeRange range : mList) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(range.toToken());
		}
		return sb.toString();
	}
}
