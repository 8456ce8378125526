/*
 * Lists the current page's collection, narrowed by one chosen child article and sorted by a tag
 * that GMPlugInSteimatzkySort selects. The chosen filter is kept across calls and checked again
 * only when the collection or the sort tag changes. Filter buttons set the choice, and a button
 * shows only when its filter would match some articles.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.ui.Environment;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GMPlugInSteimatzky extends GMPlugIn {
	
	String filterArticle; 
	String collection;
	int sortTag;
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		String collection = Environment.getInstance().getPageStack().getCurrentPage().collection;
		if (collection == null) return result;
		
		int ft = getSortTag(); 
		if (!TextUtils.equals(this.collection, collection) || this.sortTag != ft) {
			this.collection = collection;
			this.sortTag = ft;
			// A filter that still matches under the new collection and sort tag is kept. Otherwise
			// the first child of the parameter's article that matches is taken, and filterArticle
			// stays null when none does, which gives an empty result.
			if (filterArticle == null || !checkFilter(collection, ft, filterArticle)) {
				filterArticle = null;
				for (Data data : mTemplate.getChildArticles(mTemplate.getArticleIdByBaseId(
						article.m.plugInParameter))) {
					if (mTemplate.getFilteredArticles(collection, getSortTag(), data.id, true).size() > 0) {
						filterArticle = data.id;
						break;
					}
				}
			} 
		} 
		if (filterArticle != null) {
			List<Data> cached = mTemplate.getFilteredArticles(collection, ft, filterArticle, false);
			if (cached != null && ft > 0) {
				Collections.sort(cached, new Comparator<Data>() {
					@Override
					public int compare(Data data1, Data data2) {
						String a = data1.getTagValue(sortTag);
						String b = data2.getTagValue(sortTag);
						
						// The reference test also covers both values being null. Nulls sort ahead
						// of any text, and other values compare as plain strings, so "10" comes
						// before "9".
						if (a == b) return 0;
						if (a == null) return -1;
						if (b == null) return 1;
						return a.compareTo(b);
					}	
				});
			}
			result.setData(cached);
		} 
		return result;
	}

	private String getSortArticle() {
		return ((GMPlugInSteimatzkySort)getPlugIn(GMPlugInSteimatzkySort.class, true)).sortArticle;
	}
	
	private int getSortTag() {
		Data data = mTemplate.getData(getSortArticle());
		// The sort tag number is read from tag 9 of the article chosen in the sort plug-in; no
		// choice or an unparsable value gives 0, which skips sorting.
		return (data != null) ? ParseUtils.parseInteger(data.getTagValue(9), 0) : 0;
	}

	private boolean checkFilter(String collection, int sortTag, String filterArticle) {
		return mTemplate.getFilteredArticles(collection, sortTag, filterArticle, true).size() > 0;
	}

	@Override
	public void action(String articleId, String articleText, int userData) {
		if (!TextUtils.equals(articleId, filterArticle)) {
			filterArticle = articleId;
			Environment.getInstance().getPageStack().clearScroll();
			getUI().refreshNormalPage(TaskRunMode.HOUR_GLASS);
		}
	}

	@Override
	public boolean isButtonFocused(String articleId, String articleText) {
		return articleId != null && articleId.equals(filterArticle);
	}
	
	@Override
	public CheckButtonResult showActionButton(String articleId, String parameter) {
		boolean show = checkFilter(Environment.getInstance().getPageStack().getCurrentPage().collection, 
				getSortTag(), articleId);
		return new CheckButtonResult(show);
	}
	
	@Override
	public boolean checkCollections() {
		return true;
	}
	
}
