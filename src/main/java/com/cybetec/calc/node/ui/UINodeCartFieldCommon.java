/*
 * Text node for a cart field that holds the field list, original text, product and price. It also
 * holds the article id and hint, which are copied only when the node is built from an article.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

import java.util.List;

public class UINodeCartFieldCommon extends UINodeTextBase {
	public List<FieldBase> fields;
	public String articleId;
	public ProductDataItem product;
	public CharSequence originalText;
	public float price;
	public String hint;

	public UINodeCartFieldCommon(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel,
								 List<FieldBase> fields, CharSequence originalText,
								 ProductDataItem product) {
		super(rect, parentNode, deep, panel);
		// Assigned after super(), so initFromArticle, which runs inside it, cannot use fields,
		// originalText or product.
		this.fields = fields;
		this.originalText = originalText;
		this.product = product;
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Set only for article-backed nodes; when built from a panel, articleId and hint stay
		// null.
		articleId = article.id;
		hint = article.m.userFieldHint;
	}
}
