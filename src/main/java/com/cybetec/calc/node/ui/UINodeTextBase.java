package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.FontStyle;
import com.cybetec.model.data.Offsets;

/**
 * Common settings for text nodes. spacing and textZoom start at 1.0, meaning unscaled; the flags
 * start false.
 */
public abstract class UINodeTextBase extends UINodeView
{
	// Type of text content
	public boolean isHtmlText;
	// If true, node scrolls its text
	public boolean scroll;
	// If true, content will be truncated
	public boolean truncate;
	// If true, display '...' at the end of text, when truncate is set
	public boolean ellipsis;
	// Wrap to height flag
	public boolean wrapToHeight;
	// Text paddings
	public Offsets paddings;
	// Text style
	public FontStyle textStyle;
	// Text alignment
	public int alignment;
	// Text rotation
	public int rotation;
	// line space multiplier
	public float spacing = 1.0f;
	// text zoom factor
	public float textZoom = 1.0f;

	public UINodeTextBase(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
}
