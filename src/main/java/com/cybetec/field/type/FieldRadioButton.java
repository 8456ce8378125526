package com.cybetec.field.type;

import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldName;

/**
 * The choice of a radio group: each button of the group shares this field and has its own value
 * (its group number); selecting one replaces the choice, so one value is held at a time.
 */
public class FieldRadioButton extends FieldCommon {

	/** The field name must have the INTEGER type. */
	public FieldRadioButton(FieldName fieldName) {
		super(fieldName);
	}

	public FieldRadioButton(String name, boolean save) {
		super(name, save, FieldDataType.INTEGER, false);
	}

	public void select(int value) {
		setValue(Integer.valueOf(value));
	}

	/** Whether any button of the group is selected. */
	public boolean isSelected() {
		return getValue() != null;
	}

	public boolean isSelected(int value) {
		return getSelectedValue() == value;
	}

	/** The selected value, or -1 when none is. */
	public int getSelectedValue() {
		Object value = getValue();
		return value instanceof Integer ? (Integer) value : -1;
	}
}
