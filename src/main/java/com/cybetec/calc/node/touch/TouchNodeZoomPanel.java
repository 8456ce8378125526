package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.calc.node.ui.UINodeContainerZoom;

/**
 * Drag area of a zoomable panel; uiNode is the panel it moves.
 */
public class TouchNodeZoomPanel extends TouchNode {
	public UINodeContainerZoom uiNode;

	public TouchNodeZoomPanel(Rect rect, int event, int deep) {
		super(rect, event, deep);
	}
}
