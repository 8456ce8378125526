package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.BasePanel;

public class UINodeWeb extends UINodeView
{
	/**
	 * Values for videoMode; they are not checked when videoMode is set.
	 */
	public static final int VIDEO_INSIDE = 0;
	public static final int VIDEO_INSIDE_AUTOPLAY = 1;
	public static final int VIDEO_OPEN_INTERNAL = 2;
	public static final int VIDEO_OPEN_EXTERNAL = 3;
	public static final int VIDEO_OPEN_FS = 4;

	// Url
	public String url;
	// Background color
	public int color;
	// Call external browser mode
	public int externalBrowser;
	// Resize based on content
	public boolean resizeByData;
	// Text zoom factor
	public float textZoom = 1.0f;
	public boolean sport1Page;
	public boolean isVideo;
	// Video playing mode (see VIDEO_xxx constants)
	public int videoMode;

	/**
	 * Creates new UI web node.
	 * @param bounds layout boundaries
	 * @param parent parent node
	 * @param index index
	 * @param panel owner panel
	 */
	public UINodeWeb(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}

	/**
	 * Init from article model
	 * @param article article object
	 */
	@Override
	protected void initFromArticle(Article article)
	{
		super.initFromArticle(article);
		ArticleModel model = article.model;
		// url, textZoom, isVideo and videoMode are not set from the article here.
		color = model.backgroundColor;
		externalBrowser = model.externalBrowser;
		// Only resize type 1 turns resizeByData on; every other value leaves it off.
		resizeByData = (model.resizeType == 1);
	}
}
