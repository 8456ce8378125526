package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Switches the template to another page group.
 */
public class TouchNodePageGroup extends TouchNode {
	public int group;

	public TouchNodePageGroup(Rect rect, int event, int deep, int group) {
		super(rect, event, deep);
		this.group = group;
	}
}
