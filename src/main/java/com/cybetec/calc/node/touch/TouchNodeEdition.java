package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.TemplateUrl;

/**
 * Acts on another edition (template): action 0 opens, 1 archives, 2 downloads it.
 */
public class TouchNodeEdition extends TouchNode {
	public int action;
	public TemplateUrl url;

	public TouchNodeEdition(Rect rect, int event, int deep, int action, TemplateUrl url) {
		super(rect, event, deep);
		this.action = action;
		this.url = url;
	}
}
