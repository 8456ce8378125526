/*
 * View node that, when initialized from an article, takes two screen pictures from its build data
 * as the main and right-hand documents and derives width fitting from the model's picture mode.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleBuild;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.BasePanel;

public class UINodePdf extends UINodeView
{
	public boolean fitWidth;

	public ScreenPicture pdf;
	public ScreenPicture rightPdf;

	public UINodePdf(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}

	/**
	 * Init from article model and build data
	 */
	@Override
	protected void initFromArticle(Article article)
	{
		super.initFromArticle(article);
		ArticleBuild build = article.build;
		ArticleModel model = article.model;

		pdf = build.screenPicture;
		// The build's focused screen picture slot supplies the right-hand document here.
		rightPdf = build.focusedScreenPicture;

		// Picture modes 0 and 14 fit the pdf to width
		fitWidth = model.pictureMode == 0 || model.pictureMode == 14;
	}
}
