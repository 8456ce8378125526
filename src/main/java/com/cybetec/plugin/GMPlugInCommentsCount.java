/*
 * Returns the comments count for the article, keyed by its id and its data's base id. While that
 * count is null, it attaches a background fetch request.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

/**
 *  Comments count and name<br/>
 */
public class GMPlugInCommentsCount extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		GetArticlesResult res=new GetArticlesResult();
		
		Data dt=mTemplate.getData(dataArticle.id);
		
		// Without template data for the id, the result is empty and no fetch is requested.
		if (dt!=null)
		{
			res.datas=((CommentsManager) getExternalManager(ExternalManagers.COMMENTS)).getCommentsCount(dataArticle.id, dt.baseId);
			
			if (res.datas==null)
			{
				res.fetchRequest=new FetchRequest(ExternalManagers.COMMENTS, CommentsManager.FETCH_COMMENTS_COUNT, TaskRunMode.BG, dataArticle.id);
			}
		}
		
		return res;
	}
}
