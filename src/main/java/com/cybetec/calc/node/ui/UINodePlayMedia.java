/*
 * Draw-object node that carries a media-play touch node supplied at construction; article
 * initialization adds nothing beyond the inherited setup.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodePlayMedia extends UINodeDrawObject
{
	// Touch node for play media object
	public TouchNodeMediaPlay touchNode;

	public UINodePlayMedia(Rect bounds, UINodeContainer parent, int index, BasePanel panel, TouchNodeMediaPlay touchNode)
	{
		super(bounds, parent, index, panel);
		// Stored by reference; no other state is added here.
		this.touchNode = touchNode;
	}

	/**
	 * Initialize from article data.
	 */
	@Override
	protected void initFromArticle(Article article)
	{
		super.initFromArticle(article);
	}
}
