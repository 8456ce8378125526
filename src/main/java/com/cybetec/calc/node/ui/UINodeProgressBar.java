package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

/**
 * Holds no state of its own; the bounds, parent, index and panel pass straight to the view base.
 */
public class UINodeProgressBar extends UINodeView
{

	/**
	 * Creates new node.
	 * @param bounds layout bounds
	 * @param parent parent node
	 * @param index node index
	 * @param panel owner panel
	 */
	public UINodeProgressBar(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
}
