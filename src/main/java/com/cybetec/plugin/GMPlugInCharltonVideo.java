package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

/**
 * Resolves a video URL for a remote video field. The field content is treated as a live id and
 * looked up in the Charlton manager.
 */
public class GMPlugInCharltonVideo extends GMPlugIn
{
	/**
	 * No articles are listed; this plugin only supplies video URLs.
	 */
	@Override public GetArticlesResult getArticles(Article selectedArticle) { return null; }
	
	//resolves a charlton video by its linked ID (and not baseID)
	@Override public RemoteVideoResult getRemoteVideoArticles(String selectedID, String fieldContent)
	{
		RemoteVideoResult result=new RemoteVideoResult();
		
		List<Data> vids=((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).getLiveVideo(fieldContent);
		
		// A null list asks for a live fetch of the same id. An empty list returns a result with no
		// URL and no fetch.
		if (vids==null)
		{
			result.fetchRequest=new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_LIVE, TaskRunMode.DIM, fieldContent);
		}else if (vids.size()>0)
		{
			//just takes the first video
			String url=vids.get(0).getTagValue(1000);
			// Tag 1000 of the first entry is taken as the URL, and any further entries are
			// ignored.
			result.url=url;
		}
		
		return result;
	}
	
	@Override public boolean isDataPlugin() { return false; }
}
