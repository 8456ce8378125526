package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCheckBox;

/**
 * Flips a check box field; a non-zero group unchecks the other boxes of the group first.
 */
public class TouchNodeCheckBox extends TouchNode {
	public FieldCheckBox field;
	public int group;

	public TouchNodeCheckBox(Rect rect, int event, int deep, FieldCheckBox field, int group) {
		super(rect, event, deep);
		this.field = field;
		this.group = group;
	}
}
