package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

/**
 * Base class for view nodes.
 *
 */
public abstract class UINodeView extends UINode
{

	/**
	 * Creates new UI view node.
	 * @param bounds layout boundaries
	 * @param parent parent node
	 * @param index node index
	 * @param panel owner panel
	 */
	public UINodeView(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		// Adds nothing to UINode; subclasses extend it to be grouped as view nodes.
		super(bounds, parent, index, panel);
	}
}
