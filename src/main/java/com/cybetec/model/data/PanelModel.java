/*
 * Reads one panel's settings from the current XML element's attributes in a single constructor
 * pass, on top of what BasePanelModel reads. Each value falls back to a default constant when its
 * attribute is absent: the zoom values default to 100 and the alignment to 4. The scrollbar mode
 * comes from its own attribute, or is derived from the scroll alignment when that attribute gives
 * 0. A second constructor builds a panel from an Article and Page without parsing.
 */
package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

public class PanelModel extends BasePanelModel {
	
	public int id;
	
	public boolean preloadPages;
	
	public int playTime;
	
	public int minZoom;
	public int maxZoom;
	public int defaultZoom;
	public int zoomedAlignment;

	
	public boolean scrollToFocused;
	public int scrollbarMode;
	
	public AnalyticsEventInfo analyticsScroll;
	public AnalyticsEventInfo analyticsToEnd;
	
	public TickerScroll tickerScroll;

	PanelModel(XmlPullParser parser, BasePanel b, Page p, float paperWidth) {
		super(parser, b, p, paperWidth);
		id = ParseUtils.parseInteger(parser, ATT_ID, -1);
		// The article id comes from the owning BasePanel's model, so a panel with no parent has
		// none.
		articleId = (b == null) ? null : b.m.articleId;

		// Preloading is on only when the attribute equals D_PRELOAD_PAGES, which is also the
		// default, so a missing attribute turns it on.
		preloadPages = ParseUtils.parseInteger(parser, ATT_PRELOAD, 0) == D_PRELOAD_PAGES;
		
		playTime = ParseUtils.parseInteger(parser, ATT_PLAY, 0);
		
		minZoom = ParseUtils.parseInteger(parser, ATT_MIN_ZOOM, DEFAULT_MIN_ZOOM);
		maxZoom = ParseUtils.parseInteger(parser, ATT_MAX_ZOOM, DEFAULT_MAX_ZOOM);
		defaultZoom = ParseUtils.parseInteger(parser, ATT_DEFAULT_ZOOM, DEFAULT_DEFAULT_ZOOM);
		zoomedAlignment = ParseUtils.parseInteger(parser, ATT_ALIGNMENT, DEFAULT_ALIGNMENT);
		
		analyticsScroll = AnalyticsEventInfo.create(ParseUtils.parseString(parser, ATT_ANALYTICS_SCROLL, null));
		analyticsToEnd = AnalyticsEventInfo.create(ParseUtils.parseString(parser, ATT_TO_END, null));
		
		// Values up to 1, including the default 0, enable scrolling to the focused item; 2 or more
		// disable it.
		scrollToFocused = ParseUtils.parseInteger(parser, ATT_SCROLL_TO_FOCUSED, 0) <= 1;
		scrollbarMode = ParseUtils.parseInteger(parser, ATT_SCROLLBAR, 0);
		if (scrollbarMode == 0) {
			// derive the scrollbar mode from the scroll alignment
			int scrollAlignment = ParseUtils.parseInteger(parser, ATT_SCROLL_ALIGNMENT, 0);
			// Example: a scroll alignment of 5 gives mode 1, while 7 or a missing value gives mode
			// 2.
			switch (scrollAlignment) {
			case 4: case 5: case 6: case 11: case 8: case 10:
				scrollbarMode = 1;
				break;
			default:
				scrollbarMode = 2;
				break;
			}
		}
		
		tickerScroll = TickerScroll.create(ParseUtils.parseIntegerArray(parser, ATT_TICKER_SCROLL, ";"));
	}

	PanelModel(Article a, Page p) {
		super(a, p);
	}

	static final String ATT_ID = "ID";
	
	private static final String ATT_PRELOAD = "TO";
	private static final int D_PRELOAD_PAGES = 0;
	
	private static final String ATT_PLAY = "TY";
	
	private static final String ATT_MIN_ZOOM = "TW";
	private static final int DEFAULT_MIN_ZOOM = 100;
	
	private static final String ATT_MAX_ZOOM = "TZ";
	private static final int DEFAULT_MAX_ZOOM = 100;
	
	private static final String ATT_DEFAULT_ZOOM = "TK";
	private static final int DEFAULT_DEFAULT_ZOOM = 100;
	
	private static final String ATT_ALIGNMENT = "TQ";
	private static final int DEFAULT_ALIGNMENT = 4;
	
	private static final String ATT_SCROLL_ALIGNMENT = "TS";
	
	private static final String ATT_SCROLLBAR = "TH";
	
	private static final String ATT_SCROLL_TO_FOCUSED = "TF";
	
	private static final String ATT_ANALYTICS_SCROLL = "AS";
	private static final String ATT_TO_END = "AE";
	
	private static final String ATT_TICKER_SCROLL = "DY";
}
