/*
 * Container node in the UI tree that holds child UI nodes and touch nodes, an OR of the touch
 * events bound to it, and alignment, visibility and tab order settings. updateDragTouchNodes keeps
 * one drag touch node per page type at the front of the touch list and links it to the container's
 * scroll touch node. findClickNode searches the visible subtree for a click target.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Panel;

import java.util.ArrayList;
import java.util.List;

public class UINodeContainer extends UINodeView {
	public List<UINode> childs = new ArrayList<>();
	public List<TouchNode> touchChilds = new ArrayList<>();
	/**
	 * Bits are only OR-ed in by updateDragTouchNodes, so events bound earlier stay set.
	 */
	public int bindedEvents = 0;
	public boolean sticky;
	public boolean visible = true;
	public String articleId;
	public int align;
	public int alignType;
	public boolean focusable;
	public List<Integer> tabOrder;
	public boolean responsive;

	public boolean containsScrollFloatingPanels;

	public UINodeContainer(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}

	@Override
	protected void init(BasePanel panel) {
		// align and alignType are set before super.init, so the article and panel hooks it calls
		// can already read them.
		align = panel.align;
		alignType = panel.m.alignType;
		super.init(panel);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		articleId = article.id;
	}

	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		articleId = panel.b.baseArticleId;
	}

	public void updateDragTouchNodes(Page page) {
		TouchNodeScrollPage tnScrollPage = null;
		// Links only the first scroll touch node found; the link stays null when there is none.
		for (TouchNode touchChild : touchChilds) {
			if (touchChild instanceof TouchNodeScrollPage) {
				tnScrollPage = (TouchNodeScrollPage) touchChild;
				break;
			}
		}
		TouchNodeDragPage tnDragPage = null;
		for (TouchNode touchChild : touchChilds) {
			if (touchChild instanceof TouchNodeDragPage) {
				TouchNodeDragPage tmpPage = ((TouchNodeDragPage) touchChild);
				// Matched by page type, not page id, so a later page of the same type reuses the
				// existing drag node.
				if (tmpPage.pageType == page.m.type) {
					tnDragPage = tmpPage;
					break;
				}
			}
		}
		// page types 3 and 4 get drag event 128, all others 64
		int dragEvent = page.m.type != 3 && page.m.type != 4 ? 64 : 128;
		// For example, page type 3 gives event 128 and type 1 gives 64. A new node is inserted at
		// index 0 so it comes before the other touch children; an existing node takes the current
		// page id, rect and event.
		if (tnDragPage == null) {
			tnDragPage = new TouchNodeDragPage(rect, dragEvent, 0, page.m.id, page.m.type);
			touchChilds.add(0, tnDragPage);
		} else {
			tnDragPage.pageId = page.m.id;
			tnDragPage.rect = rect;
			tnDragPage.event = dragEvent;
		}
		tnDragPage.tnScrollPage = tnScrollPage;
		bindedEvents |= tnDragPage.event;
	}

	public TouchNode findClickNode() {
		TouchNode touchNode;
		if (visible) {
			for (TouchNode npn : touchChilds) {
				// The container's own touch children are checked first. Only an active node whose
				// event equals exactly 1 qualifies; a mask such as 3 that merely contains bit 1
				// does not.
				if (npn.active && npn.event == 1) {
					return npn;
				}
			}
			// Then child containers are searched depth first in list order. Non-container children
			// are skipped, and an invisible container hides its whole subtree.
			for (UINode node : childs) {
				if (node instanceof UINodeContainer) {
					touchNode = ((UINodeContainer) node).findClickNode();
					if (touchNode != null) {
						return touchNode;
					}
				}
			}
		}
		return null;
	}
}
