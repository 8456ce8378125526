package com.cybetec.services.data.airdr.filter;

import android.text.TextUtils;

import com.cybetec.services.data.airdr.AirDrConstants;

/**
 * The visit time chosen from the visit time list: the base id of the chosen entry, whose tag 4
 * holds its range (0 any time, 1 to 12 a day and time range, 13 urgent). The urgent entry is
 * AirDrConstants.VISIT_TIME_URGENT.
 */
public class VisitTimeFilter extends BaseFilter {

	/**
	 * The chosen entry's base id, or null.
	 */
	public String getValue() {
		return field(AirDrConstants.FIELD_VISIT_TIME).getString();
	}

	@Override
	public boolean isEnabled() {
		return getValue() != null;
	}

	public boolean isUrgent() {
		return TextUtils.equals(getValue(), AirDrConstants.VISIT_TIME_URGENT);
	}

	public void setUrgent() {
		field(AirDrConstants.FIELD_VISIT_TIME).setValue(AirDrConstants.VISIT_TIME_URGENT);
	}

	@Override
	public void reset() {
		field(AirDrConstants.FIELD_VISIT_TIME).clear();
	}

	@Override
	public int getTitleIndex() {
		return 5;
	}
}
