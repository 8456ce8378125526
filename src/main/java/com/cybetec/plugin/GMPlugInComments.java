/*
 * Lists and creates comments through the comments manager. getArticles looks up comments by the
 * article's id, its base id and an optional load id formatted from the plugin parameter. action
 * posts the parameter as a comment, redirecting it to the article linked by tag 19 when one
 * exists.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

/**
 * <ul>
 * <li>Plugin parameter may contain loadId between  data.id and data.baseId </li>
 * </ul>
 */
public class GMPlugInComments extends GMPlugIn
{	
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		GetArticlesResult res=new GetArticlesResult();
		
		Data dt=mTemplate.getData(dataArticle.id);
		
		if (dt!=null)
		{
			String loadId=null;
			
			// The load id is the plugin parameter after formatStringWithFields fills in values for
			// this article; without a parameter it stays null.
			if (dataArticle.m.plugInParameter!=null)
			{
				loadId=mTemplate.formatStringWithFields(dataArticle.m.plugInParameter, dataArticle.id, null, false);
			}
			
			res.datas=((CommentsManager) getExternalManager(ExternalManagers.COMMENTS)).getComments(dataArticle.id, dt.baseId, loadId);
			
			if (res.datas==null)
			{
				// The fetch request carries only the article id, not the base id or the load id.
				res.fetchRequest=new FetchRequest(ExternalManagers.COMMENTS, CommentsManager.FETCH_COMMENTS, TaskRunMode.BG, dataArticle.id);
			}
		}
		
		return res;
	}
	
	@Override public void action(String selectedId, final String plugInParameter, int windowId)
	{
		Data dt=mTemplate.getData(selectedId);
		
		if (dt!=null)
		{
			String newId=selectedId;
			String newBaseId=null;
			
			// Tag 19 links the selected data to another article; when it is present, that article
			// receives the comment.
			String loadId=dt.getTagValue(19);
			
			if (loadId!=null)
			{
				Data dataLoadId=mTemplate.getData(loadId);
				
				if (dataLoadId!=null)
				{
					newBaseId=dataLoadId.baseId;
				}
				
				//comment goes to the linked article, the selected one is passed as load id
				newId=loadId;
				loadId=selectedId;
			}
			else
			{
				newBaseId=dt.baseId;
			}
			
			// When the linked article is not in the template, newBaseId stays null and no comment
			// is created.
			if (newBaseId!=null)
			{
				((CommentsManager) getExternalManager(ExternalManagers.COMMENTS)).createComment(newId, newBaseId, loadId, plugInParameter);
			}
		}
	}
}
