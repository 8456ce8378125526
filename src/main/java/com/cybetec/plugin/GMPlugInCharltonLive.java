/*
 * Looks up the selected article's data, reads its tag 19 as a live id, and returns the Charlton
 * manager's live video for that id. If the manager has nothing yet, it asks for a DIM fetch of
 * that id.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

public class GMPlugInCharltonLive extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article selectedArticle)
	{
		GetArticlesResult res=new GetArticlesResult();
		
		// A null id, missing data or a missing tag 19 all give an empty result with no fetch
		// request.
		if (selectedArticle.id!=null)
		{
			Data dt=mTemplate.getData(selectedArticle.id);
			
			if (dt!=null)
			{
				String liveID=dt.getTagValue(19);
				
				if (liveID!=null)
				{
					res.datas=((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).getLiveVideo(liveID);
					if (res.datas==null)
					{
						//if no data was received, fetch it
						res.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_LIVE, TaskRunMode.DIM, liveID);
					}
				}
			}
			
			
		}
		
		return res;
	}
}
