/*
 * Draw-object node for a radio button: article initialization binds the model's single user field
 * as a radio-button field and takes the model's page number as its group value.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.BasePanel;

public class UINodeRadioButton extends UINodeDrawObject
{
	// Selection field
	public FieldRadioButton field;
	// Group value (article page number)
	public int group;

	public UINodeRadioButton(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}

	/**
	 * Init from article model data
	 */
	@Override
	protected void initFromArticle(Article article)
	{
		super.initFromArticle(article);
		ArticleModel model = article.model;
		// A field of any other type fails this cast with ClassCastException.
		field = (FieldRadioButton) model.singleUserField;
		group = model.pageNumber;
	}

}
