package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCommon;

/**
 * Picks a value for a field: type 0 photo, 1 video, 3 place, 4 date or expiration.
 */
public class TouchNodePick extends TouchNode {
	public FieldCommon field;
	public int type;

	public TouchNodePick(Rect rect, int event, int deep, FieldCommon field, int type) {
		super(rect, event, deep);
		this.field = field;
		this.type = type;
	}
}
