/*
 * Text node adding no state or behavior; all display settings come from the inherited text base.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeNowPlayingIndicator extends UINodeTextBase
{

	public UINodeNowPlayingIndicator(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
}
