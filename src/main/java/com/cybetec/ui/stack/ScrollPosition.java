package com.cybetec.ui.stack;

/**
 * A saved scroll position: the scroll offset and, optionally, the article it was on.
 */
public class ScrollPosition {

	/** No position saved: scroll -1 lets the container choose its start. */
	public static final ScrollPosition DEFAULT = new ScrollPosition(-1, null);

	public final int scroll;
	public final String article;

	private ScrollPosition(int scroll, String article) {
		this.scroll = scroll;
		this.article = article;
	}

	public static ScrollPosition create(int scroll) {
		return new ScrollPosition(scroll, null);
	}

	public static ScrollPosition create(int scroll, String article) {
		return new ScrollPosition(scroll, article);
	}
}
