/*
 * Sends a forgotten-password request through the Charlton manager for the address in the common
 * EMAIL field; it returns no articles.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

/**
 *  Password forgot plugin.<br/>
 * <ul>
 * <li>get articles: nothing</li>
 * <li>action: sends e-mail</li>
 * </ul>
 */
public class GMPlugInCharltonPassword extends GMPlugIn
{
	@Override public GetArticlesResult getArticles(Article dataArticle) { return null; }
	
	@Override public void action(String selectedId, String plugInParameter, int windowId)
	{
		String email=FieldManager.getInstance().getCommonField(FieldName.EMAIL).getString();
		
		// A null or empty email sends nothing.
		if(email!=null && email.length()>0) ((CharltonManager) getExternalManager(ExternalManagers.CHARLTON)).forgotPassword(email);
	}
	
	@Override public boolean isDataPlugin() { return false; }
}
