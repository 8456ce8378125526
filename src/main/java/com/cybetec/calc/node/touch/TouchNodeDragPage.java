package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Drag area of a floating pop page. When the pop page does not take the drag, it falls through to
 * tnScrollPage, the page's own scroll node.
 */
public class TouchNodeDragPage extends TouchNode {
	public int pageId;
	public int pageType;
	public TouchNodeScrollPage tnScrollPage;

	public TouchNodeDragPage(Rect rect, int event, int deep, int pageId, int pageType) {
		super(rect, event, deep);
		this.pageId = pageId;
		this.pageType = pageType;
	}
}
