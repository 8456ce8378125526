package com.cybetec.field;

/**
 * What a picker field picks: a date (kept as millis) or a card expiration (month and year).
 */
public enum FieldPickerType {
	DATE,
	EXPIRATION
}
