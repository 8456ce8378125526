/*
 * Indicator node that, on article initialization, takes the default and focused screen pictures
 * from the article's build data, for drawing ordinary and selected positions.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleBuild;
import com.cybetec.model.data.BasePanel;

public class UINodeIndicatorPictures extends UINodeIndicator
{
	// Default picture
	public ScreenPicture picture;
	// Picture for selected index
	public ScreenPicture focusedPicture;

	public UINodeIndicatorPictures(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}

	/**
	 * Initializes from article build data.
	 */
	@Override
	protected void initFromArticle(Article article)
	{
		// Base indicator setup from the article runs before the two pictures are assigned.
		super.initFromArticle(article);
		ArticleBuild build = article.build;
		picture = build.screenPicture;
		focusedPicture = build.focusedScreenPicture;
	}
}
