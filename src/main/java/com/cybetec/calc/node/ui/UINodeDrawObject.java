/*
 * Base for UI nodes that are drawn directly; it adds only an overlap flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeDrawObject extends UINode {
	public boolean overlap;

	public UINodeDrawObject(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}
}
