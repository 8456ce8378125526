/*
 * Base node of the UI tree: each holds its rectangle, parent container, depth, focus state and
 * clear and validation settings taken from the panel it was built from. When a panel is given, the
 * constructor runs init, which copies the visibility setting and then calls initFromArticle or
 * initFromPanel. Subclasses override these hooks to read their own data.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Panel;
import com.cybetec.ui.SimplePageContainer;

public class UINode extends ExternalVisibility {

	public UINodeContainer parentNode;
	public Rect rect;
	public int deep;
	public boolean currentFocus;
	public boolean haveFocusState;
	public boolean inStaticFocus;
	public DynamicFocus dynamicFocus;
	public PanelLink link;
	public boolean clearOnUpload;
	public boolean clearOnPageOpen;
	public String validMask;

	public UINode(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		this.rect = rect;
		this.parentNode = parentNode;
		this.deep = deep;

		// init runs inside this constructor, before subclass field initializers and constructor
		// bodies. A subclass field with an initializer would overwrite anything the hooks set, and
		// fields a subclass assigns after super() are still default inside the hooks.
		if (panel != null) {
			init(panel);
		}
	}

	public void setPanelLink(PanelLink link) {
		this.link = link;
	}

	protected void init(BasePanel node) {
		regularVisibility = node.m.regularVisibility;
		// Any BasePanel that is not an Article is cast to Panel.
		if (node instanceof Article) {
			initFromArticle((Article) node);
		} else {
			initFromPanel((Panel) node);
		}
	}

	protected void initFromPanel(Panel panel) {

	}

	protected void initFromArticle(Article article) {
		this.inStaticFocus = article.b.inStaticFocus;
		this.dynamicFocus = article.b.inDynamicFocus;
		this.clearOnUpload = article.m.clearOnUpload;
		this.clearOnPageOpen = article.m.clearOnPageOpen;
		this.validMask = article.m.validMask;
	}

	public boolean inFocus(SimplePageContainer page) {
		// Static focus wins. Otherwise the dynamic focus decides for the given page, and a null
		// dynamic focus means the node is not in focus.
		return inStaticFocus || dynamicFocus != null && dynamicFocus.inFocus(page);
	}
}
