package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Flips or scrolls a panel one step: direction 0 right, 1 left, 2 down, 3 up.
 */
public class TouchNodeScrollPanelDirection extends TouchNode {
	public int panelId;
	public String panelArticle;
	public int direction;
	public TouchNodeScrollPage tnScrollPage;

	public TouchNodeScrollPanelDirection(Rect rect, int event, int deep, int panelId, String panelArticle, int direction) {
		super(rect, event, deep);
		this.panelId = panelId;
		this.panelArticle = panelArticle;
		this.direction = direction;
	}
}
