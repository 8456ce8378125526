package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;

/**
 * Base of all fields. name is the field's token in texts (e.g. "!Email"), displayName the name
 * sent to the server (e.g. "Email").
 */
public abstract class FieldBase {

	public final String name;
	public final String displayName;

	public FieldBase(String name) {
		this.name = name;
		// "!Email" is sent as "Email"
		this.displayName = name.startsWith(FieldName.KEY_PREFIX) ? name.substring(FieldName.KEY_PREFIX.length()) : name;
	}

	public FieldBase(FieldName fieldName) {
		this.name = fieldName.key;
		this.displayName = fieldName.name;
	}

	public boolean is(FieldName fieldName) {
		return is(fieldName.key);
	}

	/** Keys compare without case. */
	public boolean is(String key) {
		return name.equalsIgnoreCase(key);
	}

	public abstract void clear();

	/** Value as sent to the server; never null. */
	public abstract String getServerString();

	/** Value as shown, for the given cart product where the field depends on one. */
	public abstract String getValueString(ProductDataItem data);

	/** Tells the field listeners that a value changed. */
	protected void onChanged() {
		FieldManager.getInstance().notifyFieldChanged();
	}
}
