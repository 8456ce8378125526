/*
 * Drawn node for an animated picture that reuses UINodeImage's gravity and scale constants. By
 * default it is centered on both axes with scale type NONE.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.BasePanel;

public class UINodeGif extends UINodeDrawObject {
	public int vertGravity = UINodeImage.CENTER;
	public int horGravity = UINodeImage.CENTER;
	public int scaleType = UINodeImage.NONE;
	public ScreenPicture picture;

	public UINodeGif(Rect rect, UINodeContainer parentNode, int deep, BasePanel node) {
		super(rect, parentNode, deep, node);
	}
}
