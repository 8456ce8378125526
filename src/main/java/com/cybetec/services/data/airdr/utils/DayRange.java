/*
 * Keeps a list of day numbers, parsed from and written back to tokens like "1-3,5". The same list
 * can be printed with day-of-week titles. In both outputs a run of three or more consecutive days
 * collapses into a dash.
 */
package com.cybetec.services.data.airdr.utils;

import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DayRange {
	private List<Integer> list = new ArrayList<Integer>();

	public DayRange() {}

	public DayRange(DayRange other) {
		list = new ArrayList<Integer>(other.list);
	}

	/**
	 * Splits on commas; "a-b" adds every day from a to b (none if b < a), and any other part adds
	 * one day, with 0 as the parse fallback. The token's order and any duplicates are kept.
	 */
	public DayRange(String token) {
		for (String days : token.split(",")) {
			if (days.contains("-")) {
				String[] range_days = days.split("-");
				int start_day = ParseUtils.parseInteger(range_days[0], 0);
				int end_day = ParseUtils.parseInteger(range_days[1], 0);
				while (start_day <= end_day) {
					this.list.add(start_day);
					start_day++;
				}
			} else {
				this.list.add(ParseUtils.parseInteger(days, 0));
			}
		}
	}

	public boolean containsDay(Integer day) {
		return list.contains(day);
	}

	/**
	 * Day is an Integer, so list.remove removes that value rather than an index; re-sorting keeps
	 * the printer's run detection valid.
	 */
	public boolean toggleDay(Integer day) {
		boolean result;
		if (!containsDay(day)) {
			result = list.add(day);
		} else {
			result = list.remove(day);
		}

		Collections.sort(list);
		return result;
	}

	public void addDay(Integer day) {
		if (!containsDay(day)) {
			list.add(day);
			Collections.sort(list);
		}
	}

	public String toToken() {
		return new Printer() {
			@Override
			String printDay(int day) {
				return String.valueOf(day);
			}

			@Override
			String printComma() {
				return ",";
			}

			@Override
			String printDash() {
				return "-";
			}
		}.print();
	}

	@Override
	public String toString() {
		return new Printer() {
			@Override
			String printDay(int day) {
				return AirDrUtils.getDayOfWeekTitle(day);
			}
			@Override
			String printComma() {
				return ", ";
			}
			@Override
			String printDash() {
				return " - ";
			}
		}.print();
	}

	/**
	 * Walks the list tracking the previous and next day. A day one past the previous one is held
	 * back while the next day continues the run. When the run stops, that day is printed after a
	 * dash if it was held back, else after a comma. For example, 1,2,3,5 prints 1-3,5 and 1,2
	 * prints 1,2; a repeated day prints nothing.
	 */
	private abstract class Printer {
		String print() {
			int size = list.size();
			int prev = -1;
			int day, next;
			boolean dash = false;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				day = list.get(i);
				next = i < size-1 ? list.get(i+1) : -1;
				if (prev == -1) {
					sb.append(printDay(day)); // first
				} else {
					if (day - prev > 1) {
						sb.append(printComma()).append(printDay(day)); // dash ends
						dash = false;
					} else if (day - prev == 1) {
						if (next - day == 1) dash = true; // keep track of possible dash
						else {
							if (dash) sb.append(printDash()); // put dash
							else sb.append(printComma());
							sb.append(printDay(day));
						}
					}
				}
				prev = day;
			}
			return sb.toString();
		}

		abstract String printDay(int day);
		abstract String printComma();
		abstract String printDash();
	}

	public boolean intersect(DayRange other) {
		// True as soon as any day is in both lists.
		for (int day : list) {
			if (other.list.contains(day)) return true;
		}
		return false;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}
}
