/*
 * Touch area bound to a plugin, with the plugin parameter, an article id and a link value.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.plugin.GMPlugIn;

public class TouchNodePlugin extends TouchNode {

	/**
	 * Hides TouchNode.articleId, so a TouchNode reference reads the inherited field instead of
	 * this one.
	 */
	public String articleId;
	public GMPlugIn plugin;
	public String pluginParameter;
	public int link;

	public TouchNodePlugin(Rect rect, int event, int deep, GMPlugIn plugin, String articleId, String pluginParameter, int link) {
		super(rect, event, deep);
		this.plugin = plugin;
		this.articleId = articleId;
		this.pluginParameter = pluginParameter;
		this.link = link;
	}

	public boolean isSearch() {
		// Delegates to the plugin, so plugin must be non-null when this is called.
		return plugin.isSearch();
	}
}
