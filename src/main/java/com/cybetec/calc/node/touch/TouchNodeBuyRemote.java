package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.plugin.GMPlugIn;

/**
 * Buys a store item by its sku, through the plug-in when it takes the purchase, else the portal;
 * link is the page opened after a purchase.
 */
public class TouchNodeBuyRemote extends TouchNode {
	public String sku;
	public int link = -1;
	public GMPlugIn plugin;

	public TouchNodeBuyRemote(Rect rect, int event, int deep, String sku) {
		super(rect, event, deep);
		this.sku = sku;
	}
}
