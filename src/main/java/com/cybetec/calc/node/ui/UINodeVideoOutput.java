/*
 * View node adding no fields or behavior; construction only passes its arguments to the base view.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeVideoOutput extends UINodeView
{

	public UINodeVideoOutput(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
}
