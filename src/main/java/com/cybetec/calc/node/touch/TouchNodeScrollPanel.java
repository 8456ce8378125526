package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Drag area of a flipper panel. A drag the flipper cannot take goes on to tnScrollPage.
 */
public class TouchNodeScrollPanel extends TouchNode {
	public int panelId;
	public String panelArticle;
	public TouchNodeScrollPage tnScrollPage;

	public TouchNodeScrollPanel(Rect rect, int event, int deep, int panelId, String panelArticle) {
		super(rect, event, deep);
		this.panelId = panelId;
		this.panelArticle = panelArticle;
	}
}
