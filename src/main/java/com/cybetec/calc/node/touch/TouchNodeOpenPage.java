package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Opens the magazine page of the given number.
 */
public class TouchNodeOpenPage extends TouchNode {
	public int pageNumber;

	public TouchNodeOpenPage(Rect rect, int event, int deep, int pageNumber) {
		super(rect, event, deep);
		this.pageNumber = pageNumber;
	}
}
