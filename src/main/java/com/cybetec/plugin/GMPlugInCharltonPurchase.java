/*
 * Returns the Charlton manager's purchases only when at least one channel allows purchase. While
 * the purchases are null, it attaches a DIM fetch request.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.Iterator;
import java.util.List;

public class GMPlugInCharltonPurchase extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		GetArticlesResult result=new GetArticlesResult();
		
		CharltonManager charltonMan=(CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
		List<Data> stations=charltonMan.getChannels();
		boolean allowed=false;
		// Channels that are not loaded yet give an empty result, and no fetch is requested for
		// them here.
		if (stations==null)
		{
			return result;
		}
		else
		{
			Iterator<Data> it=stations.iterator();
			String purchaseType=null;
			// The loop stops at the first station whose tag 26 equals "1". If none does, allowed
			// stays false and the result is empty.
			while (it.hasNext() && !allowed)
			{
				Data station=it.next();
				// The secured-tag variant is used here, so the flag is read even when the tag is
				// secured.
				purchaseType=station.getTagValueEvenIfSecured(26);
				if (purchaseType.equals("1"))
				{
					allowed=true;
				}
			}
		}
		//load using fetchRequest if needed, and no data was loaded
		if(allowed)
		{
			result.datas=charltonMan.getPurchases();
			//if no data was received, fetch it
			if (result.datas==null)
			{
				result.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_PURCHASES, TaskRunMode.DIM);
			}
		}
		
		return result;
	}

}
