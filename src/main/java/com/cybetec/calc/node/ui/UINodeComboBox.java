/*
 * Text node for a combo box that holds its combo source and a product id.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.combo.ICombo;
import com.cybetec.model.data.BasePanel;

public class UINodeComboBox extends UINodeTextBase {
	public ICombo combo;
	public String productId;

	public UINodeComboBox(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel, ICombo combo) {
		super(rect, parentNode, deep, panel);
		// Assigned after super(), so the init hooks see combo as null.
		this.combo = combo;
	}
}
