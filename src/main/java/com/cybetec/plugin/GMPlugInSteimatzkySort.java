/*
 * Holds which sort button is chosen, for GMPlugInSteimatzky to read through getSortArticle; it
 * supplies no articles itself. A click on a different button stores it, resets scrolling and
 * redraws the page, and setDefault turns a base id into the initial choice.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Article;
import com.cybetec.ui.Environment;
import com.cybetec.util.TaskRunMode;

public class GMPlugInSteimatzkySort extends GMPlugIn {

	String sortArticle;
	
    @Override
    public GetArticlesResult getArticles(Article article) {
        return null;
    }
    
    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
	public void action(String articleId, String articleText, int userData) {
		if (!TextUtils.equals(articleId, sortArticle)) {
			sortArticle = articleId;
			Environment.getInstance().getPageStack().clearScroll();
			getUI().refreshNormalPage(TaskRunMode.HOUR_GLASS);
		}
	}
	
	@Override
	public boolean isButtonFocused(String articleId, String articleText) {
		return articleId != null && articleId.equals(sortArticle);
	}
	
    @Override
    public void setDefault(String baseId) {
    	sortArticle = mTemplate.getArticleIdByBaseId(baseId);
    }
}
