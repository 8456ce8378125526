package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleBuild;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.BasePanel;
import com.cybetec.plugin.GMPlugIn;

/**
 * Pictures, colors, plug-in and click event all come from a single article in initFromArticle.
 */
public class UINodeSlider extends UINodeView
{
	// Color components
	public int bgColor;
	public int progressColor;
	// Plug-in to invoke
	public GMPlugIn plugIn;
	public String plugInParameter;
	// track clicks
	public AnalyticsEventInfo event;
	public String articleId;
	public int sliderType;
	// thumb and progress slider pictures
	public ScreenPicture thumbPicture;
	public ScreenPicture progressPicture;

	/**
	 * Creates new node.
	 * @param bounds layout bounds
	 * @param parent parent node
	 * @param index node index
	 * @param panel owner panel
	 */
	public UINodeSlider(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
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
		// The build's normal picture serves as the thumb, and its focused picture serves as the
		// progress track.
		thumbPicture = build.screenPicture;
		progressPicture = build.focusedScreenPicture;
		bgColor = model.focusedColor;
		progressColor = model.backgroundColor;

		// The plug-in and its parameter are taken from the same model, so they always belong
		// together.
		plugIn = model.plugIn;
		plugInParameter = model.plugInParameter;
		event = model.analyticsClick;

		sliderType = model.sliderType;
		// Kept alongside the click event.
		articleId = article.id;
	}
}
