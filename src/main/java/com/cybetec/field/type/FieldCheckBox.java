/*
 * Keeps a check box as a text value, "1" when checked and none when not, so unchecking clears the
 * value and a saved field drops its stored entry.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldName;

/**
 * A field that is checked ("1") or not (no value).
 */
public class FieldCheckBox extends FieldCommon {

	private static final String CHECKED = "1";

	public FieldCheckBox(FieldName fieldName) {
		super(fieldName);
	}

	public FieldCheckBox(String name, boolean save) {
		// Passes edit as false, since the user toggles the box rather than typing.
		super(name, save, FieldDataType.STRING, false);
	}

	public boolean isChecked() {
		// Any other value, such as "true", reads as unchecked.
		return CHECKED.equals(getString());
	}

	public void setChecked(boolean checked) {
		setValue(checked ? CHECKED : null);
	}
}
