package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Article;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

public class GMPlugInCharltonLink extends GMPlugIn
{
	/**
	 * Static, so the value is shared across instances. It keeps its previous value when action
	 * gets a null link.
	 */
	public static String lastArticleId;//for new comments
	
	@Override public GetArticlesResult getArticles(Article selectedArticle) 
	{
		return null;
	}
	
	@Override public void action(String selectedId, String plugInParameter, int windowID) 
	{
		String newPageLink=plugInParameter;
		
		//check if we have a link to open- save the article for comments
		if (newPageLink!=null)
		{
			lastArticleId=getSport1Article(newPageLink);
		}
		
		MainPageStackItem currentPage=Environment.getInstance().getPageStack().getCurrentPage();
		// Reuses the open link page instead of stacking a new one. An equal link, including both
		// being null, changes nothing.
		if (currentPage!=null && currentPage.pageId==10001)//if in link page, refresh the data with new link
		{
			if (!TextUtils.equals(newPageLink, currentPage.internetLink))//if not the same link
			{
				currentPage.internetLink=newPageLink;
				
				//if a web view is shown load the url in it, else refresh the view
				ViewWeb webView=ContainerUtils.findWebView(getUI());
				if (webView!=null)webView.getWeb().loadHttpUrl(newPageLink);
				else getUI().refreshNormalMainPage();
			}
		}
		else//new link- load the page
		{
			getUI().openPage(OpenPageBody.newBuilder(10001).setHtmlLink(newPageLink).build());
		}
	}
	
	/**
	 * Takes the article id from a link: ".../news/123#top" gives "123" and ".../article-456?x=1"
	 * gives "456". Returns null when neither pattern matches, and a '#' or "article-" at index 0
	 * is not counted.
	 */
	private String getSport1Article(String link)
	{
		String res=null;
		int pos=link.indexOf('#');//check if it has # in it
		if (pos>0)
		{
			res=link.substring(0, pos);
			return res.substring(res.lastIndexOf('/')+1);
		}
		String articleSuffix="article-";
		pos=link.toLowerCase().indexOf(articleSuffix);//check if the title is like article-number
		if (pos>0)
		{
			res=link.substring(pos+articleSuffix.length());
			pos=res.indexOf("?");
			if (pos>0)
			{
				res=res.substring(0, pos);
			}
			return res;
		}
		return res;
	}
	
	@Override public boolean isDataPlugin() { return false; }

}
