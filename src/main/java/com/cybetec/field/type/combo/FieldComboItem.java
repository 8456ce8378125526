package com.cybetec.field.type.combo;

/**
 * An item of a combo: code is what is sent and stored, name what is shown.
 */
public class FieldComboItem {
	public final String code;
	public final String name;

	public FieldComboItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/** An item whose code and name are the same text. */
	public FieldComboItem(String value) {
		this(value, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
