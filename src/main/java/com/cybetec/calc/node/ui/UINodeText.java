package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.FontStyle;

/**
 * Neither text nor focusedTextStyle is set by the constructor, so both start null.
 */
public class UINodeText extends UINodeTextBase
{
	// Text string
	public CharSequence text;
	// Focused text style
	public FontStyle focusedTextStyle;

	/**
	 * Creates new UI node.
	 * @param bounds layout bounds
	 * @param parent parent node
	 * @param index node index
	 * @param panel owner panel
	 */
	public UINodeText(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
}
