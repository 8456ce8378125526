/*
 * Panel container that flips between children. It reads the starting child and its continuous,
 * cyclic, smart and page-sliding modes from the panel.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Panel;

public class UINodeContainerFlipper extends UINodeContainerPanel {
	public int type;
	public int displayChild;
	public int playTime;
	public boolean continuous;
	public boolean cyclic;
	public boolean smart;
	public boolean pageSliding;

	public UINodeContainerFlipper(Rect rect, UINodeContainer parentNode, int deep, Panel node) {
		super(rect, parentNode, deep, node);
	}

	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		// For example, startScroll 1 gives displayChild 0 and startScroll 0 gives -1.
		displayChild = panel.b.startScroll - 1;
		continuous = panel.isContPagePanel();
		cyclic = panel.isCyclicPagePanel();
		smart = panel.isSmartPagePanel();
		// True only when the panel's scroll type is 10.
		pageSliding = panel.scrollType == 10;
	}
}
