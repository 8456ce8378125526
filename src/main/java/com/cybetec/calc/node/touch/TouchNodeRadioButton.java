package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.field.type.FieldRadioButton;

/**
 * Selects the button of the given number in a radio button field.
 */
public class TouchNodeRadioButton extends TouchNode {
	public FieldRadioButton field;
	public int group;

	public TouchNodeRadioButton(Rect rect, int event, int deep, FieldRadioButton field, int group) {
		super(rect, event, deep);
		this.field = field;
		this.group = group;
	}
}
