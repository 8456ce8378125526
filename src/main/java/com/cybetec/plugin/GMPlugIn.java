package com.cybetec.plugin;

import android.content.SharedPreferences;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.ScrollPosition;

import java.util.List;

public abstract class GMPlugIn {

	protected Template mTemplate;

	// Preferences functions
	protected SharedPreferences getPrefs() {
		return Preferences.getInstance().getTemplatePrefs();
	}

	protected String formatPrefKey(String key) {
		// Prefs are shared by the whole template, so keys are prefixed with the subclass name,
		// e.g. "GMClosestArticles_last", to keep plug-ins from overwriting each other.
		return getClass().getSimpleName() + "_" + key;
	}

	// Called when the template is created or refreshed
	public void onTemplateUpdated(Template template) {
		// mTemplate stays null until the first call. Subclasses such as GMClosestArticles read it
		// inside getArticles and parseFilter.
		mTemplate = template;
	}
	
	// Application events
	public void onApplicationOpen(boolean paused, String formerTemplateId) {}

	public void onApplicationClose() {}
	
	// Portal login/logout
	public void onPortalLoginChange() {}

	// User interface
	protected NewManager getManager() {
		return NewManager.getInstance();
	}

	protected MagPageViewContainer getUI() {
		return getManager().getTemplateUIContainer();
	}

	protected MainPageStack getPageStack() {
		return Environment.getInstance().getPageStack();
	}

	// Sets the scroll
	public void saveScroll(int x, int y, String scaleDpi, int pageSource) {
		// Applies only to the page currently on top of the stack.
		getPageStack().getCurrentPage().saveScroll(x, y, scaleDpi, ScrollPosition.create(pageSource));
	}

	public boolean overrideClickFocus() {
		return false;
	}

	// Whether or not the plug-in handles page search
	public boolean isSearch() {
		return false;
	}
	
	// Called when a checkbox field changes
	public void checkBoxChanged(FieldCheckBox field_checkBox){}

	// If data plug-in, it needs to return the articles to display
	public abstract GetArticlesResult getArticles(Article sourceArticle);
	
	/**
	 * This is an inner, non-static class, so each result is tied to a plug-in instance. Its
	 * constructors are package-private, so only this package builds results.
	 */
	public class GetArticlesResult {

		public String collection;
		public List<Data> datas;
		public FetchRequest fetchRequest;
		GetArticlesResult() {}
		GetArticlesResult(List<Data> datas) {
			setData(datas);
		}
		
		void setData(List<Data> datas) {
			this.datas = datas;
		}

		/**
		 * Only a null list counts as no data; an empty list still counts as data.
		 */
		boolean hasData() {
			return datas != null;
		}
	}

	// If not a data plug-in, it will receive actions with position
	public void action(String command, String value, int channel) {}

	// Whether or not the plug-in is/or could be a data plug-in
	public boolean isDataPlugin() {
		// Defaults to true, so a subclass that only handles actions must override this.
		return true;
	}
	
	// Whether or not this plug-in handles remote videos
	public boolean isRemoteVideoPlugin() {
		return false;
	}
	
	// Product purchase
	public boolean purchaseProduct(String productId) {
		return false;
	}

	// Whether or not the plug-in handles the given URL
	public boolean parseUrl(String url) {
		return false;
	}

	// Whether or not the plugin wants to re-check for collections every time a new screen is opened
	public boolean checkCollections() {
		return false;
	}
	
	// Allows the plug-in to define a custom wait time between successive network polls
	public int getRefreshTime() {
		// 0 keeps the default poll interval.
		return 0;
	}
	
	public void setDefault(String serializedData) {}
	
	public int getSliderValuesCount(){
		return 0;
	}
	
	public int getSliderCurrentIndex(){
		return 0;
	}
	
	public void sliderChanged(int index){}
	
	public String getValue(Data data, int index){
		return null;
	}

	public boolean scrollToFocused(String focusedId, boolean selectOnly) {
		return false;
	}
	
	public boolean isButtonFocused(String prop, String value){
		return false;
	}
	
	public class RemoteVideoResult {
		public String url;
		public FetchRequest fetchRequest;
	}
	
	public RemoteVideoResult getRemoteVideoArticles(String value1, String value2){
		return null;
	}

	public void onClick(TouchNode node){}
	
	public CheckButtonResult showActionButton(String prop, String value){
		// By default every action button is shown, with no fetch needed.
		return new CheckButtonResult(true);
	}
	
	public class CheckButtonResult{
		public boolean show; 
		public FetchRequest fetchRequest;
		
		public CheckButtonResult(boolean show){
			this.show = show;
		}
		
	}
	
	protected <T extends GMPlugIn> T getPlugIn(Class<?> plugInClass) {
		// Unchecked cast: if the returned plug-in is not a T, a ClassCastException is thrown at
		// the caller's assignment.
		return ExternalManagers.getPlugIn((Class<T>) plugInClass);
	}
	
	protected <T extends GMPlugIn> T getPlugIn(Class<?> plugInClass, boolean update) {
		return ExternalManagers.getPlugIn((Class<T>) plugInClass, update);
	}
	
	protected <T extends BaseDataManager> T getExternalManager(int externalType) {
		return (T) ExternalManagers.get(externalType);
	}
	
}
