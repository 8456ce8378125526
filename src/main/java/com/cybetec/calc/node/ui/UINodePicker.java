/*
 * Text node whose article initialization binds the model's single user field as a picker and
 * copies the user field hint.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldPicker;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.BasePanel;

public class UINodePicker extends UINodeTextBase
{

	public FieldPicker field;
	// User field hint
	public String hint;

	public UINodePicker(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}

	@Override
	protected void initFromArticle(Article article)
	{
		super.initFromArticle(article);
		ArticleModel model = article.model;
		// The cast throws ClassCastException if the article's user field is not a picker; a null
		// field passes through.
		field = (FieldPicker) model.singleUserField;
		hint = model.userFieldHint;
	}

}
