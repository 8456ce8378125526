package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Touch area with no command of its own: it only catches the events given, so they do not reach
 * the nodes below it.
 */
public class TouchNodeEmpty extends TouchNode {

	public TouchNodeEmpty(Rect rect, int event, int deep) {
		super(rect, event, deep);
	}
}
