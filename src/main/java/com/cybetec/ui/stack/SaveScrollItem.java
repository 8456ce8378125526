package com.cybetec.ui.stack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to save scroll position for an article back level.
 * 
 * 
 */
public class SaveScrollItem {
	
	private Map<String, ScrollPosition> mArticleScrolls;
	private ScrollPosition mScroll = ScrollPosition.DEFAULT;

	public SaveScrollItem() {
	}

	/**
	 * Retrieve a saved scroll position for a given article.
	 */
	public ScrollPosition getScroll(String article) {
		// A null article selects the level-wide position, which is kept apart from the per-article
		// entries.
		if (article == null)
			return mScroll;

		if (mArticleScrolls != null && mArticleScrolls.get(article) != null)
			return mArticleScrolls.get(article);

		return ScrollPosition.DEFAULT;
	}

	/**
	 * Updated a saved scroll position for a given article.
	 */
	public void saveScroll(String article, ScrollPosition position) {
		if (article == null) 
			mScroll = position;
		else {
			// Initialize the map if needed
			if (mArticleScrolls == null)
				mArticleScrolls = new HashMap<String, ScrollPosition>();
			
			mArticleScrolls.put(article, position);
		}
	}

	/**
	 * Overwrites every stored article's position. Only when no article was ever saved does it set
	 * the level-wide position; otherwise that one is left as it was.
	 */
	public void saveScroll(ScrollPosition position) {
		if (mArticleScrolls != null) {
			Iterator<String> its = mArticleScrolls.keySet().iterator();
			while(its.hasNext())
				mArticleScrolls.put(its.next(), position);
		} else
			mScroll = position;
	}

}
