/*
 * Indicator drawn as colored dots, with the dot color passed to the constructor.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeIndicatorColor extends UINodeIndicator {

	public int color;

	public UINodeIndicatorColor(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel, int dotColor) {
		super(rect, parentNode, deep, panel);
		// Assigned after super(), so the init hooks see color as 0.
		this.color = dotColor;
	}
}
