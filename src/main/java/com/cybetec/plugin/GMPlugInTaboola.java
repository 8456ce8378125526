/*
 * Gets recommendations for an article from the Taboola manager, keyed by a session id built from
 * the plug-in parameter with the article's field values filled in. When none are held yet, the
 * result carries a background fetch request instead of data.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.taboola.TaboolaManager;
import com.cybetec.util.TaskRunMode;

public class GMPlugInTaboola extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {
		
		GetArticlesResult result = new GetArticlesResult();
		// Without an article id or a parameter there is nothing to key the request on, so an empty
		// result is returned.
		if (article.id == null || article.m.plugInParameter ==	 null) return result;
		
		FieldCommon sessionField = FieldManager.getInstance().getCommonField(
				FieldName.SESSION_ID); 
		if (sessionField.getValue() == null) sessionField.setValue("init");
		
		String sessionId = mTemplate.formatStringWithFields(article.m.plugInParameter, 
				article.id, null, false);
        
		result.setData(((TaboolaManager)getExternalManager(ExternalManagers.TABOOLA))
				.getRecommendations(article.id, sessionId));
		if (!result.hasData()) {
			result.fetchRequest = new FetchRequest(ExternalManagers.TABOOLA, 
					TaboolaManager.FETCH_RECOMMENDATIONS, TaskRunMode.BG, article.id);
		}
		return result;
	}

	/**
	 * Clearing the article's held recommendations means the next getArticles call finds none and
	 * asks for a fresh fetch.
	 */
	@Override
	public void action(String articleId, String articleText, int userData) {
		((TaboolaManager)getExternalManager(ExternalManagers.TABOOLA)).clearRecommendations(articleId);
		getUI().refreshNormalPage();
	}

}
