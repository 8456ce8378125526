package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Data;

/**
 * Adds the product of the data item to the cart, after opening pageId.
 */
public class TouchNodeAddToCart extends TouchNode {
	public Data data;
	public int pageId;

	public TouchNodeAddToCart(Rect rect, int event, int deep, Data data, int pageId) {
		super(rect, event, deep);
		this.data = data;
		this.pageId = pageId;
	}
}
