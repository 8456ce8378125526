/*
 * Toggles whether the toothbrush end reminder is on. Its button shows as focused while enabled,
 * and a click flips the flag, redraws in the background and has GMPlugInToothbrushEndTime set or
 * cancel its alarm using the clicked article's text. It provides no articles.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.util.TaskRunMode;

public class GMPlugInToothbrushEndEnabled extends GMPlugInToothbrush {

	@Override
	public boolean isButtonFocused(String articleId, String articleText) {
		return isTBEndEnabled();
	}
	
    @Override
    public void action(String articleId, String articleText, int userData) {
        setTBEndEnabled(!isTBEndEnabled());
        getUI().refreshNormalPage(TaskRunMode.BG);
        
        // need to check if alarm should be set
        ((GMPlugInToothbrushEndTime)getPlugIn(GMPlugInToothbrushEndTime.class)).updateAlarm(articleText);
    }

    @Override
    public GetArticlesResult getArticles(Article article) {
        return null;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }
}
