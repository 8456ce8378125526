/*
 * Panel container for a zoomable area; its start scroll offsets begin at 0 and are not set by this
 * class.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Panel;

public class UINodeContainerZoom extends UINodeContainerPanel {
	public int startScrollX;
	public int startScrollY;

	public UINodeContainerZoom(Rect rect, UINodeContainer parentNode, int deep, Panel node) {
		super(rect, parentNode, deep, node);
	}
}
