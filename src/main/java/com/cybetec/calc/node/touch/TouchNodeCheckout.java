package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Pays for the cart: type 0 through PayPal, 1 through the server; link is the page opened after.
 */
public class TouchNodeCheckout extends TouchNode {
	public int type;
	public int link;

	public TouchNodeCheckout(Rect rect, int event, int deep, int type, int link) {
		super(rect, event, deep);
		this.type = type;
		this.link = link;
	}
}
