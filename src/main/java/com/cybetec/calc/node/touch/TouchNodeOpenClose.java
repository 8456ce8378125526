package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Opens, closes or toggles a page (what 0) or a hidden panel (what 1). action is 0 open or show,
 * 1 close or hide, 2 toggle; id is the page or panel id, -1 for none.
 */
public class TouchNodeOpenClose extends TouchNode {
	public int what;
	public int action;
	public int id;
	/** Type of the page to close when id is -1; 0 for none. */
	public int pageType;
	/** Fling side that closes the page; -1 for none. */
	public int fling = -1;
	public int animationSpeed = -1;

	/** Base values handed to the opened page. */
	public boolean updateBaseValues;
	public String newId;
	public String newCollection;
	public boolean forgetCollection;

	/** Article and collection of the panel to show or hide. */
	public String article;
	public String collection;
	public boolean hideAutomatically;

	public TouchNodeOpenClose(Rect rect, int event, int deep, int what, int action, int id) {
		super(rect, event, deep);
		this.what = what;
		this.action = action;
		this.id = id;
	}

	public static TouchNodeOpenClose createOpenPage(Rect rect, int event, int deep, int pageId, boolean forgetCollection) {
		TouchNodeOpenClose node = new TouchNodeOpenClose(rect, event, deep, 0, 0, pageId);
		node.forgetCollection = forgetCollection;
		return node;
	}

	public static TouchNodeOpenClose createClosePage(Rect rect, int event, int deep, int pageId, int pageType) {
		TouchNodeOpenClose node = new TouchNodeOpenClose(rect, event, deep, 0, 1, pageId);
		node.pageType = pageType;
		return node;
	}
}
