package com.cybetec.plugin;

import com.cybetec.model.data.Article;

/**
 * Sequence  plugin.<br/>
 * <ul>
 * <li>action: send the the value to handle command</li>
 * </ul>
 */
public class GMPlugInCommandsSequence extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article selectedArticle) { return null; }
	
	/**
	 * The parameter is the command sequence, handled by the UI together with the selected id.
	 * Nothing else happens here.
	 */
	@Override public void action(String selectedId, String plugInParameter, int windowId) { getUI().handleCommandsSequence(plugInParameter, selectedId);}
	
	@Override public boolean isDataPlugin() { return false; }
}
