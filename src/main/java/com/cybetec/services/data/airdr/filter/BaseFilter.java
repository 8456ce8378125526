package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldRadioButton;

/**
 * One filter of the doctor search. Filters keep no state of their own: they read and write the
 * fields (or plug-ins) the filter pages set, so a filter made anew sees the current choice.
 * getTitleIndex picks the filter's title among AirDrUtils' filter titles (0 is the heading).
 */
public abstract class BaseFilter {

	public abstract boolean isEnabled();

	public abstract void reset();

	public abstract int getTitleIndex();

	protected static FieldRadioButton radio(String key) {
		return (FieldRadioButton) FieldManager.getInstance().getField(key);
	}

	protected static FieldCheckBox checkBox(String key) {
		return (FieldCheckBox) FieldManager.getInstance().getField(key);
	}

	protected static FieldCommon field(String key) {
		return FieldManager.getInstance().getCommonField(key);
	}
}
