/*
 * Serves a shuffled list of articles from a collection, from the current article's children, or
 * from the article's own first collection, with the current article itself removed. A cache per
 * collection keeps a list's order steady across calls. The whole cache resets when a different
 * parent article arrives, and clearCache(pageId) empties it only for the page that asked last.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GMPlugInRandomArticles extends GMPlugIn {

	/**
	 * Keyed by the lowercased collection name with any leading "~" dropped, so "~news" and "news"
	 * share one entry.
	 */
	private Map<String, List<Data>> cache;
	private String lastParentArticle; 
	private int lastPageId;
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		if (cache == null) {
			cache = new HashMap<String, List<Data>>();
		}
		GetArticlesResult result = new GetArticlesResult();
		
		if (!TextUtils.equals(article.id, lastParentArticle)) { 
			cache.clear();
			lastParentArticle = article.id;
		}
		lastPageId = article.page.m.id;
		if (article.m.plugInParameter == null) return result;
		
		String collection = article.m.plugInParameter.toLowerCase();
		if (collection.equals("#")) {
			Data data = mTemplate.getData(article.id);
			if (data != null) collection = data.firstCollection;
		}
		
		List<Data> all;
		if ("?".equals(collection)) {
			all = mTemplate.getChildArticles(article.id);
		} else if (collection.startsWith("~")) {
			collection = collection.substring(1);
			all = mTemplate.getArticlesByCollection(collection, false);
		} else {
			all = mTemplate.getArticlesByCollection(collection, true);
		}
		all.remove(mTemplate.getData(article.id));
		Collections.shuffle(all, new Random(System.nanoTime()));
		
		List<Data> cached = cache.get(collection);
		// The list is replaced only when its size changes, for example 12 cached and 13 found now.
		// Otherwise the earlier shuffle is returned, so the order stays put between refreshes.
		if (cached == null || cached.size() != all.size()) {
			cache.put(collection, all);
			cached = all; 
		}
		
		if (!TextUtils.isEmpty(collection)) {
			result.collection = collection; 
		}
		result.setData(cached);
		return result;
	}
	
	public void clearCache(int pageId) {
		if (lastPageId == pageId) {
			clearCache();
		}
	}
	
	public void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}
}
