package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Opens the image viewer on the article's pictures, starting from the picture tapped.
 */
public class TouchNodeImage extends TouchNode {
	public String hash;
	public String id;

	public TouchNodeImage(Rect rect, int event, int deep, String hash, String id) {
		super(rect, event, deep);
		this.hash = hash;
		this.id = id;
	}
}
