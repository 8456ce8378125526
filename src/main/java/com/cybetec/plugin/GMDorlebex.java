package com.cybetec.plugin;

import com.cybetec.model.data.Article;

/**
 * Marks an article as the place of the ad panel: the page builder draws the panel there (parameter
 * "1" for the clickable kind), so the plug-in itself supplies no data.
 */
public class GMDorlebex extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
}
