package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import java.util.List;

/**
 * Runs a search for the search field's text, on the server or in the template, and shows the
 * results on the link page (-1 for the page itself).
 */
public class TouchNodeSearch extends TouchNode {
	public boolean isServer;
	public boolean subString;
	public int link;
	public List<String> collections;
	public List<String> skipCollections;
	public int sourcePageId = -1;
	public String pluginParameter;

	public TouchNodeSearch(Rect rect, int event, int deep, boolean isServer, boolean subString, int link) {
		super(rect, event, deep);
		this.isServer = isServer;
		this.subString = subString;
		this.link = link;
	}
}
