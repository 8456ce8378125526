/*
 * View node whose type chooses between a login button (0) and a user icon (1), with a cropped
 * flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeFacebook extends UINodeView {

	public static final int LOGIN_BUTTON = 0;
	public static final int USER_ICON = 1;

	public int type;
	public boolean cropped;

	public UINodeFacebook(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel, int type) {
		super(rect, parentNode, deep, panel);
		// Assigned after super(), so the init hooks see type as 0.
		this.type = type;
	}
}
