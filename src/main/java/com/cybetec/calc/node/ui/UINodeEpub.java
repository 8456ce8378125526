/*
 * View node for an e-book area that is identified by an article id.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeEpub extends UINodeView {
	public String pageId;

	public UINodeEpub(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Takes the article id string as pageId; the field stays null for panel-backed nodes.
		pageId = article.id;
	}
}
