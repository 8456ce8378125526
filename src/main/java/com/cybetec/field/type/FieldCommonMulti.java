package com.cybetec.field.type;

import com.cybetec.field.FieldDataType;

/**
 * One of a numbered set of fields sharing a base key: "!AddressMulti" number 2 is "!AddressMulti2".
 * It answers is() for its own key and for the base key.
 */
public class FieldCommonMulti extends FieldCommon {

	private final String mBaseName;
	private final int mNumber;

	public FieldCommonMulti(String baseName, int number, boolean save) {
		super(baseName + number, save, FieldDataType.STRING, true);
		mBaseName = baseName;
		mNumber = number;
	}

	public int getNumber() {
		return mNumber;
	}

	@Override
	public boolean is(String key) {
		return super.is(key) || mBaseName.equalsIgnoreCase(key);
	}
}
