package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleBuild;
import com.cybetec.model.data.BasePanel;

public class UINodeTextIndicator extends UINodeTextBase
{
	// Show x of n text
	public boolean withTotal;
	// Number of items (x of n)
	public int count;
	// Current position (x of n)
	public int current;

	/**
	 * Creates new text indicator node.
	 * @param bounds layout bounds
	 * @param parent parent node
	 * @param index index in panel
	 * @param panel owner panel
	 */
	public UINodeTextIndicator(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
	
	/**
	 * With withTotal, current 3 and count 10 give "3 / 10"; without it, just "3". Nothing checks
	 * that current lies within count.
	 */
	public String buildText(){
		return withTotal ? (current + " / " + count) : String.valueOf(current);
	}
	
	/**
	 * Init from article build data
	 */
	@Override
	protected void initFromArticle(Article article)
	{
		super.initFromArticle(article);
		ArticleBuild build = article.build;
		count = build.indicatorCount;
		// Both values are copied from the build as given.
		current = build.indicatorPosition;
	}
}
