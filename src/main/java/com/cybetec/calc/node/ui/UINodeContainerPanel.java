/*
 * Container built from a panel or an article. It records the page id, margins and the background
 * color behind it, plus the panel id and scroll analytics when built from a panel.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Offsets;
import com.cybetec.model.data.Panel;

public class UINodeContainerPanel extends UINodeContainer {
	public Offsets margins;
	public int parentBGColor;
	public int panelId;
	public int pageId;
	public AnalyticsEventInfo analyticsScroll;
	public AnalyticsEventInfo analyticsToEnd;
	public boolean inverse;

	public UINodeContainerPanel(Rect rect, UINodeContainer parentNode, int deep, BasePanel node) {
		super(rect, parentNode, deep, node);
	}

	@Override
	protected void init(BasePanel node) {
		// super.init runs the article or panel hook first, so pageId, margins and parentBGColor
		// are not yet set inside those hooks.
		super.init(node);
		pageId = node.page.m.id;
		margins = node.m.margin;
		// A top-level node with no parent takes the page background instead of the parent's
		// background color.
		parentBGColor = node.parent != null ? node.parent.m.backgroundColor : node.page.m.background;
	}

	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		panelId = panel.m.id;
		analyticsScroll = panel.m.analyticsScroll;
		analyticsToEnd = panel.m.analyticsToEnd;
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// -1 marks a container built from an article rather than a panel.
		panelId = -1;
	}
}
