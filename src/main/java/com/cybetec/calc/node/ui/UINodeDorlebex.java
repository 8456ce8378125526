package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeDorlebex extends UINodeView
{
	/**
	 * Values for type; the constructor stores any int without checking it against these three.
	 */
	public static final int FEED_BUTTON = 0;
	public static final int PANEL_VIEW = 1;
	public static final int BANNER = 2;
	// Type of object
	public int type;

	/**
	 * Creates new node object.
	 * @param bounds layout bounds
	 * @param parent parent node (container)
	 * @param index node index
	 * @param panel owner panel
	 * @param type type of object
	 */
	public UINodeDorlebex(Rect bounds, UINodeContainer parent, int index, BasePanel panel, int type)
	{
		super(bounds, parent, index, panel);
		this.type = type;
	}
}
