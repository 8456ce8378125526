package com.cybetec.field.type.combo;

import java.util.Set;

/**
 * A choice of one item from a set, shown in a combo box dialog.
 */
public interface ICombo {

	/** The items to choose from, or null when there are none yet. */
	Set<FieldComboItem> getValuesSet();

	FieldComboItem getValue();

	void setValue(FieldComboItem value);

	String getHint();

	String getTitle();
}
