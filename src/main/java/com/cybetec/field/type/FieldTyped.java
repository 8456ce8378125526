package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldName;

/**
 * A field with a data type whose value an edit box can set, for a cart product where it depends
 * on one.
 */
public abstract class FieldTyped extends FieldBase {

	public FieldDataType type;

	public FieldTyped(String name, FieldDataType type) {
		super(name);
		this.type = type;
	}

	public FieldTyped(FieldName fieldName) {
		super(fieldName);
		this.type = fieldName.type;
	}

	public abstract void setValue(Object value, ProductDataItem product);
}
