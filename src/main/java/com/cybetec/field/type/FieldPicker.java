package com.cybetec.field.type;

import com.cybetec.field.FieldName;
import com.cybetec.field.FieldPickerType;
import com.cybetec.util.parser.ParseUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * A field picked in a dialog. A DATE holds millis as a string; an EXPIRATION holds "MM/YYYY".
 */
public class FieldPicker extends FieldCommon {

	public final FieldPickerType pickerType;

	public FieldPicker(FieldName fieldName, FieldPickerType pickerType) {
		super(fieldName);
		this.pickerType = pickerType;
	}

	/** The picked date, or today when none is. */
	public Calendar getDate() {
		Calendar calendar = Calendar.getInstance();
		String value = getString();
		if (value != null) {
			try {
				calendar.setTimeInMillis(Long.parseLong(value));
			} catch (NumberFormatException e) {
				// not a date: today
			}
		}
		return calendar;
	}

	/** The picked expiration (month and year set), or the current month when none is. */
	public Calendar getExpiration() {
		Calendar calendar = Calendar.getInstance();
		String value = getString();
		if (value != null) {
			String[] parts = value.split("/");
			if (parts.length == 2) {
				int month = ParseUtils.parseInteger(parts[0], -1);
				int year = ParseUtils.parseInteger(parts[1], -1);
				if (month >= 1 && month <= 12 && year > 0) {
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month - 1);
				}
			}
		}
		return calendar;
	}

	/** month is 1 to 12. */
	public void setExpiration(int month, int year) {
		setValue(String.format(Locale.US, "%02d/%d", month, year));
	}
}
