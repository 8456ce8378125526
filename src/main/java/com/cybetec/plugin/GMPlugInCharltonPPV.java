package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

public class GMPlugInCharltonPPV extends GMPlugIn
{
	//the caught value is like stationName;channelId
	
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		GetArticlesResult res=new GetArticlesResult();
		
		//in case no ppv object was purchased, get the default ppv data from site
		String ppvId=((ArticleModel)dataArticle.m).plugInParameter;
		
		res.datas=((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).getPPV(dataArticle.id);
		
		// Fetches only when nothing is cached, the article has no id and a parameter exists. The
		// parameter must have the form "station name;channel id" with both parts present.
		if (res.datas==null && dataArticle.id==null && ppvId !=null)
		{
			String[] params=ppvId.split(";");//StationName; Channel id
			res.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_PPV, TaskRunMode.DIM, 
					params[0],/*station name*/
					params[1]/*channel id*/);
		}
		
		return res;
	}
	
	@Override public void action(String selectedId, String plugInParameter, int windowId) 
	{
		getUI().openPage(windowId, null);
	}
	
	/**
	 * The button shows only for a non-empty purchase list. A null list starts a fetch in BG mode
	 * rather than the DIM mode used by getArticles.
	 */
	@Override public CheckButtonResult showActionButton(String selectedId, String plugInParameter)
	{
		List<Data> ppv=((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).getPPV(null);
		boolean result=ppv!=null && ppv.size()>0;//show button only if the purchase is valid
		CheckButtonResult out=new CheckButtonResult(result);
		
		if (ppv==null&&plugInParameter!=null)
		{
			String[] params=plugInParameter.split(";");//StationName; Channel id
			out.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_PPV, TaskRunMode.BG, 
					params[0],/*station name*/
					params[1]/*channel id*/);
		}
		
		return out;
	}
	
	/**
	 * Refresh interval of 45000 ms, i.e. 45 seconds.
	 */
	@Override public int getRefreshTime() { return 45000; };
}
