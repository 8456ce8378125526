/*
 * Base type for touch areas: each holds a screen rectangle, an event bit mask and a depth. It can
 * also hold sound, analytics and page data, and it collects UI nodes to act on when the area is
 * clicked.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Page;

import java.util.ArrayList;
import java.util.List;

public abstract class TouchNode extends ExternalVisibility {
	public boolean active = true;
	public Rect rect;
	public int event;
	public int deep;
	public boolean flash;
	public List<UINode> clickNodes;
	public String soundTap;
	public AnalyticsEventInfo analyticsClick;
	public Page fromPage;

	public String articleId;

	/**
	 * Package-private, so only subclasses in this package construct it. For example, event 1 gives
	 * flash true and event 64 gives flash false.
	 */
	TouchNode(Rect rect, int event, int deep) {
		this.rect = rect;
		this.event = event;
		this.deep = deep;
		// the three lowest event bits are the click-like events that flash
		flash = (event & 7) > 0;
	}

	public boolean hasClickNodes() {
		return clickNodes != null;
	}

	public void addClickNode(UINode node) {
		// The list is created on the first add, so hasClickNodes stays false until a node has been
		// added here or the public field has been assigned.
		if (clickNodes == null) {
			clickNodes = new ArrayList<>();
		}
		clickNodes.add(node);
	}

	public void initFromArticle(Article article) {

	}

	public boolean overrideAnalyticsClick() {
		return false;
	}
}
