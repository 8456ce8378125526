package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Shows the page of the given number (1-based) in a flipper panel.
 */
public class TouchNodeScrollPanelNumber extends TouchNode {
	public int panelId;
	public String panelArticle;
	public int number;
	/** The panel is on another page, so the dialogs over it are closed. */
	public boolean linkToAnotherPage;

	public TouchNodeScrollPanelNumber(Rect rect, int event, int deep, int panelId, String panelArticle, int number) {
		super(rect, event, deep);
		this.panelId = panelId;
		this.panelArticle = panelArticle;
		this.number = number;
	}
}
