/*
 * Returns the FAQ entries the Charlton manager holds for the parent article. While they are null,
 * it attaches a request to fetch the FAQ in DIM mode.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

public class GMPlugInCharltonFAQ extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article parent)
	{
		GetArticlesResult res=new GetArticlesResult();
		// The parent article's id is the key the manager is asked with.
		String baseId=parent.id;
		//fetch FAQ from site
		res.datas=((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).getFAQ(baseId);
		
		if (res.datas==null)
		{
			res.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_FAQ, TaskRunMode.DIM);
		}
		
		return res;
	}

}
