/*
 * Scrolling panel container whose scroll type separates the carousel kinds from plain vertical and
 * horizontal scrolling. It also holds scrollbar, pull gesture, start and ticker settings. Only the
 * scrollbar mode and ticker are read from the panel here; the other public fields are not set by
 * this class.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.TickerScroll;

public class UINodeContainerScroll extends UINodeContainerPanel {
	/**
	 * Types 0 to 3 are carousel kinds and 4 and 5 are plain scrolling; isCarousel relies on this
	 * order.
	 */
	public static final int SCROLL_TYPE_CAROUSEL = 0;
	public static final int SCROLL_TYPE_CYCLIC_CAROUSEL = 1;
	public static final int SCROLL_TYPE_CENTER_FOCUS = 2;
	public static final int SCROLL_TYPE_DISCO = 3;
	public static final int SCROLL_TYPE_VER = 4;
	public static final int SCROLL_TYPE_HOR = 5;

	public int scrollType;
	public int scrollbar;
	public boolean pullToRefresh;
	public boolean pullToClose;
	public int start;
	public boolean containsDynamicWebView;
	public int startScroll;
	public boolean flip;
	public Rect scrollRect;
	public String externalCollection;
	public TickerScroll tickerScroll;



	public UINodeContainerScroll(Rect rect, UINodeContainer parentNode, int deep, BasePanel node) {
		super(rect, parentNode, deep, node);
	}

	public boolean isCarousel() {
		// Any value up to 3, including negative ones, counts as a carousel. For example,
		// SCROLL_TYPE_DISCO (3) is a carousel and SCROLL_TYPE_VER (4) is not.
		return scrollType <= SCROLL_TYPE_DISCO;
	}

	public boolean childrenInSeparateContainer() {
		// Children are also placed in a separate container when a dynamic web view is inside, even
		// for non-carousel types.
		return isCarousel() || containsDynamicWebView;
	}

	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		scrollbar = panel.m.scrollbarMode;
		tickerScroll = panel.m.tickerScroll;
	}
}
