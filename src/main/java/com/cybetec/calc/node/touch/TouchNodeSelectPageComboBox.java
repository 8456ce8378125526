/*
 * Touch area for a page-selection combo box; the constructor copies the page id, level, filter
 * type and article id from the given article, so the article and its page must be non-null.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Article;

public class TouchNodeSelectPageComboBox extends TouchNode {
	public final int pageId;
	public int level;
	/**
	 * Hides TouchNode.articleId.
	 */
	public String articleId;
	public int filterType;

	public TouchNodeSelectPageComboBox(Rect rect, int event, int deep, Article article) {
		super(rect, event, deep);
		this.pageId = article.page.b.comboboxPageId;
		this.level = article.page.b.comboboxLevel;
		this.articleId = article.id;
		this.filterType = article.page.b.comboboxFilter;
	}
}
