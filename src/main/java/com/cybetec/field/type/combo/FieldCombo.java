package com.cybetec.field.type.combo;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;

import java.util.Set;

/**
 * Selection among getValuesSet(). When saving is on, the choice is persisted as its index in that
 * set's iteration order.
 */
public abstract class FieldCombo extends FieldBase implements ICombo {
	
	private FieldComboItem mValue;
	
	private String mHint;
	
	private final boolean mSave;
	
	/** If value code was set before values set appear */
	private String mInitValueCode;
	
	public FieldCombo(FieldName fieldName) {
		super(fieldName);
		
		mSave = fieldName.save;
	}
	
	@Override
	public FieldComboItem getValue() {
		Set<FieldComboItem> values = getValuesSet();
		if (values == null) {
			return null;
		}
		
		/* If single value, return it no matter there is mValue or not */
		int count = values.size();
		// A single option is chosen automatically and mValue is dropped. A later multi-option set
		// then starts with nothing selected.
		if (count == 1)  {
			mValue = null;
			return values.toArray(new FieldComboItem[count])[0];
		}
		
		/* If there is mValue and it is in values, return it */
		if (mValue==null || !values.contains(mValue)) {
			return null;
		}

		return mValue;
	}
	
	@Override
	public void setValue(FieldComboItem value) {
		mValue = value;
		
		saveValue();
	}
	
	private void saveValue() {
		if (mSave) {
			SharedPreferences.Editor edit = FieldManager.getInstance().getPrefs().edit();
			if (mValue!=null) {
				Set<FieldComboItem> values = getValuesSet();
				int i = -1;
				int index = 0;
				/* Find index of current value */
				for (FieldComboItem item : values) {
					// Matches by identity, so an equal but different instance is treated as not
					// found and the saved index is removed.
					if (item == mValue) {
						i = index;
						break;
					}
					index++;
				}
				if (i != -1) {
					/* Write matched index to prefs */
					edit.putInt(name, i);
				} else {
					edit.remove(name);
				}
			} else {
				edit.remove(name);
			}
			edit.commit();
		}
	}
	
	/**
	 * Runs once values exist. The saved index is applied first, then a pending code, so the code
	 * wins.
	 */
	public void onValuesSetAppears() {
		if (mSave) {
			int idx = FieldManager.getInstance().getPrefs().getInt(name, -1);
			setDefaultValue(idx);
		}
		
		// Only the last code passed before values appeared is kept.
		if (mInitValueCode != null) {
			setValueByCode(mInitValueCode);
			mInitValueCode = null;
		}
	}

	/* Sets some of existing values as default and saves it to prefs */
	private void setDefaultValue(int idx) {
		/* If current value exists or we are not saving values to prefs - do nothing */
		if (!mSave || mValue != null)
			return;
		
		/* Get current set of values */
		Set<FieldComboItem> values = getValuesSet();
		/* If we have no current set of values or it contains single value - do nothing (value is already selected) */
		if (values == null)
			return;
		
		int count = values.size();
		if (count == 1)
			return;
		
		/* If matched index is acceptable, set value of that index */
		if (idx >= 0 && idx < count) {
			FieldComboItem[] vals = values.toArray(new FieldComboItem[count]);
			// Goes through setValue(), so the same index is written back to prefs.
			setValue(vals[idx]);
		}
	}
	
	@Override
	public String getHint() {
		return mHint;
	}

	public void setHint(String hint) {
		mHint = hint;
	}

	@Override
	public String getServerString() {
		FieldComboItem value = getValue();
		return value != null ? value.code : "";
	}

	@Override
	public void clear() {
		setValue(null);
	}
	
	public boolean setValueByCode(String code) {
		Set<FieldComboItem> values = getValuesSet();
		
		/* If current values not available - postpone this action */
		if (values == null) {
			mInitValueCode = code;
			return false;
		}

		for (FieldComboItem item : values)
			if (item.code.equals(code)) {
				// Returns true only when the selection changed. It returns false for the same item
				// or for an unknown code.
				if (mValue != item) {
					setValue(item);
					return true;
				} else {
					return false;
				}
			}
		
		return false;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getValueString(ProductDataItem data) {
		FieldComboItem value = getValue();
		if (value != null) {
			return value.name;
		} else {
			Context context = NewManager.getInstance().getContext();
			Set<FieldComboItem> values = getValuesSet();
			// An empty or missing set shows the empty hint. Otherwise the custom hint is shown, or
			// the default hint when none is set.
			if (values==null || values.size() <= 0)
				return context.getString(R.string.cart_hint_empty);
			else
				return mHint != null ? mHint : context.getString(R.string.cart_hint_def);
		}
	}
	
}
