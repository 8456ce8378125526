/*
 * Abstract drawn indicator that shows a number of positions and the current one. Both values are
 * read from the article when the node is built from one.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public abstract class UINodeIndicator extends UINodeDrawObject {

	public int count;
	public int current;

	public UINodeIndicator(Rect rect, UINodeContainer parentNode, int deep, BasePanel node) {
		super(rect, parentNode, deep, node);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		count = article.b.indicatorCount;
		current = article.b.indicatorPosition;
	}
}
