/*
 * Editable text node for a cart field. When built from an article, it keeps the article and copies
 * its hint, tab order, typed field and input type.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.type.FieldTyped;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeCartFieldEdited extends UINodeTextBase {
	public Article article;
	public String hint;
	public ProductDataItem product;
	public int inputType;
	public FieldTyped field;
	public int tabOrder;

	public UINodeCartFieldEdited(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		this.article = article;
		hint = article.m.userFieldHint;
		tabOrder = article.m.tabOrder;
		// The article's single user field must be a FieldTyped or null, or this cast throws
		// ClassCastException.
		field = (FieldTyped) article.m.singleUserField;
		inputType = article.getInputType();
	}
}
