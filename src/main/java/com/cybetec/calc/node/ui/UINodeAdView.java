/*
 * View node for an ad slot that holds the ad to load and whether the slot sits at the bottom.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.LoadAd;
import com.cybetec.model.data.BasePanel;

public class UINodeAdView extends UINodeView {
	public boolean isBottom;
	public LoadAd ad;

	public UINodeAdView(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel, LoadAd ad) {
		super(rect, parentNode, deep, panel);
		// Assigned after super(), so the init hooks still see ad as null.
		this.ad = ad;
	}
}
