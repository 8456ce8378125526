package com.cybetec.model.data;

import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.field.type.combo.ICombo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The choices of a list tag of one record, in template order, with the chosen one and a hint.
 */
public class ListData implements ICombo {

    private final Set<FieldComboItem> mValues = new LinkedHashSet<FieldComboItem>();
    private FieldComboItem mValue;
    private String mHint;

    public void addValue(FieldComboItem item) {
        mValues.add(item);
    }

    @Override
    public Set<FieldComboItem> getValuesSet() {
        return mValues;
    }

    @Override
    public FieldComboItem getValue() {
        return mValue;
    }

    @Override
    public void setValue(FieldComboItem value) {
        mValue = value;
    }

    @Override
    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    @Override
    public String getTitle() {
        return mHint;
    }
}
