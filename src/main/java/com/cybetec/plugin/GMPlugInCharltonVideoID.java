/*
 * Creates a new external article whose tag 19 is the plugin parameter, adds it to the template and
 * opens page 10007 on it. GMPlugInCharltonLive reads tag 19 as its live id.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.ui.stack.OpenPageBody;

public class GMPlugInCharltonVideoID extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article selectedArticle) { return null; }
	
	@Override public void action(String selectedId, final String plugInParameter, int windowId)
	{
		// A null parameter does nothing and opens no page.
		if (plugInParameter!=null)
		{
			// A fresh id is taken on each action, so each call adds another article to the
			// template.
			final String newId=ExternalManagers.getNextArticleId();
			
			ExternalData ed=new ExternalData(newId)
			{
				@Override public String getExternalTagData(int tagCode)
				{
					switch(tagCode)
					{
						case 19: return plugInParameter;
					}
					return null;
				}	
			};
			
			mTemplate.addExternalData(ed);
			
			// This is called just before the page opens, so the web view skips its next JavaScript
			// call.
			Sport1WebView.getSport1WebView().ignoreNextJSCall();
			getUI().openPage(OpenPageBody.newBuilder(10007).updateArticle(newId).build());
		}
	}
	
	@Override public boolean isDataPlugin() { return false; }
}
