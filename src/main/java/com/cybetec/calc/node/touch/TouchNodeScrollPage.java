package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Touch area of a whole page that pages to its siblings, by drag (event 64) or by fling (8).
 */
public class TouchNodeScrollPage extends TouchNode {

	public TouchNodeScrollPage(Rect rect, int event, int deep) {
		super(rect, event, deep);
	}
}
