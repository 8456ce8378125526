package com.cybetec.field;

/**
 * Kind of value a field holds.
 */
public enum FieldDataType {
	STRING,
	INTEGER,
	FLOAT
}
