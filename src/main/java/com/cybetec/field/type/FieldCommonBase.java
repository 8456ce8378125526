package com.cybetec.field.type;

import android.content.SharedPreferences;

import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;

/**
 * A typed field that may keep its value in the field preferences (mSave). edit tells if the
 * user types the value; a field that is not edited is only shown.
 */
public abstract class FieldCommonBase extends FieldTyped {

	protected final boolean mSave;
	protected final SharedPreferences mPrefs;
	public boolean edit;

	public FieldCommonBase(FieldName fieldName) {
		super(fieldName);
		mSave = fieldName.save;
		edit = true;
		mPrefs = FieldManager.getInstance().getPrefs();
	}

	public FieldCommonBase(String name, boolean save, FieldDataType type, boolean edit) {
		super(name, type);
		mSave = save;
		this.edit = edit;
		mPrefs = FieldManager.getInstance().getPrefs();
	}

	protected String getPrefsKey() {
		return "field_" + name.toLowerCase();
	}

	@Override
	public String getServerString() {
		String value = getValueString(null);
		return value != null ? value : "";
	}
}
