/*
 * Drawn node for a colored area with optional stroke width, rounded corners, shadow offsets and a
 * focus color.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeColor extends UINodeDrawObject {

	public int color;
	/**
	 * Starts at -1, while the other int fields start at 0.
	 */
	public int width = -1;
	public int roundCorners;
	public boolean isShadow;
	public int shadowOffsetX;
	public int shadowOffsetY;
	public int focusColor;

	public UINodeColor(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}
}
