package com.cybetec.field;

/**
 * Converts field values to and from strings by data type. formatValue and parseValue round-trip.
 */
public class FieldUtils {

	/** Value as shown to the user: floats without a trailing ".0". Null stays null. */
	public static String getValueString(Object value, FieldDataType type) {
		if (value instanceof Float && type == FieldDataType.FLOAT) {
			float f = (Float) value;
			if (f == (long) f) {
				return String.valueOf((long) f);
			}
		}
		return formatValue(value, type);
	}

	/** Value as stored. Null stays null. */
	public static String formatValue(Object value, FieldDataType type) {
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/** Stored string back to a value of the type; an empty or unreadable number gives null. */
	public static Object parseValue(String value, FieldDataType type) {
		if (value == null) {
			return null;
		}
		switch (type) {
		case INTEGER:
			try {
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		case FLOAT:
			try {
				return Float.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		default:
			return value;
		}
	}
}
