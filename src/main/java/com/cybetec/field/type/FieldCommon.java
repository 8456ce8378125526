package com.cybetec.field.type;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;

/**
 * A field with one value. A saved field restores its value when built and stores every change.
 * Without a value, the default value (if any) is read.
 */
public class FieldCommon extends FieldCommonBase {

	private Object mValue;
	private Object mDefaultValue;

	public FieldCommon(FieldName fieldName) {
		super(fieldName);
		restore();
	}

	public FieldCommon(String name, boolean save, FieldDataType type, boolean edit) {
		super(name, save, type, edit);
		restore();
	}

	private void restore() {
		if (mSave) {
			mValue = FieldUtils.parseValue(mPrefs.getString(getPrefsKey(), null), type);
		}
	}

	public Object getValue() {
		return mValue != null ? mValue : mDefaultValue;
	}

	/**
	 * A string given to a number field is parsed; an empty string or null clears the value.
	 */
	public void setValue(Object value) {
		if (value instanceof String && type != FieldDataType.STRING) {
			value = FieldUtils.parseValue((String) value, type);
		}
		if ("".equals(value)) {
			value = null;
		}
		mValue = value;
		if (mSave) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (value != null) {
				editor.putString(getPrefsKey(), FieldUtils.formatValue(value, type));
			} else {
				editor.remove(getPrefsKey());
			}
			editor.commit();
		}
		onChanged();
	}

	public void setDefaultValue(Object value) {
		if (value instanceof String && type != FieldDataType.STRING) {
			value = FieldUtils.parseValue((String) value, type);
		}
		mDefaultValue = value;
	}

	public String getString() {
		return FieldUtils.formatValue(getValue(), type);
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(getString());
	}

	@Override
	public void clear() {
		setValue(null);
	}

	@Override
	public void setValue(Object value, ProductDataItem product) {
		setValue(value);
	}

	@Override
	public String getValueString(ProductDataItem product) {
		return FieldUtils.getValueString(getValue(), type);
	}
}
