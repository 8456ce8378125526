package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Opens a link: in the app (externalBrowser 0) or in a browser, or in the linked page.
 */
public class TouchNodeHyperlink extends TouchNode {
	public String link;
	public int externalBrowser;
	public int linkedPage = -1;
	public boolean isWebSearch;

	public TouchNodeHyperlink(Rect rect, int event, int deep, String link) {
		super(rect, event, deep);
		this.link = link;
	}
}
