/*
 * Returns the channel list held by the Charlton manager. While that list is null, it attaches a
 * request to fetch the channels in DIM mode.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

public class GMPlugInCharltonChannels extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		GetArticlesResult res=new GetArticlesResult();
		//fetch channels from site
		res.datas=((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).getChannels();
		
		// A null list means not loaded yet; an empty list is returned as is, with no fetch.
		if (res.datas==null)
		{
			res.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_CHANNELS, TaskRunMode.DIM);
		}
		
		return res;
	}

}
