/*
 * Touch area data: panelId and panelArticle pick the linked panel, and article is the one shown
 * there instead.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Shows another article in a linked panel.
 */
public class TouchNodeReplaceArticle extends TouchNode {
	public int panelId;
	public String panelArticle;
	public String article;

	public TouchNodeReplaceArticle(Rect rect, int event, int deep, int panelId, String panelArticle, String article) {
		super(rect, event, deep);
		this.panelId = panelId;
		this.panelArticle = panelArticle;
		this.article = article;
	}
}
