/*
 * Drawn checkbox node tied to the article's single user field and a group value.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeCheckbox extends UINodeDrawObject {
	public FieldCheckBox field;
	public int group;

	public UINodeCheckbox(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// The single user field must be a FieldCheckBox or null for this cast to succeed.
		field = (FieldCheckBox) article.m.singleUserField;
		// Checkboxes whose articles share a page number get the same group value.
		group = article.m.pageNumber;
	}
}
