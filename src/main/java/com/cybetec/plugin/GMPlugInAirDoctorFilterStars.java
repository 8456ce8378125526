/*
 * Keeps a minimum-star rating filter that is saved in preferences and driven by numbered star
 * buttons. Each button id is a star count. Pressing a button stores that count and refreshes the
 * UI, and every button up to the chosen count shows as focused. Filtering code asks pass whether a
 * rating meets the minimum.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorFilterStars extends GMPlugIn {

	private static final int DEFAULT = 1;
	
	private int currentValue = getPrefs().getInt(formatPrefKey("value"), DEFAULT);
	
	@Override
	public void action(final String panel, final String id, final int fromPageId) {
		// An id that is not a number is read as the default of 1 star.
		final int value = ParseUtils.parseInteger(id, DEFAULT);
		if (value != currentValue) {
			setValue(value);
			getUI().refreshAll();
		}
	}
	
	@Override
	public boolean isButtonFocused(final String panel, final String id) {
		boolean focus = false;
		final int value = ParseUtils.parseInteger(id, DEFAULT);
		// With 3 stars chosen, buttons 1, 2 and 3 are focused and buttons 4 and 5 are not.
		focus = value <= currentValue;
		return focus;
	}
	
	@Override
	public GetArticlesResult getArticles(final Article article) {
		return null;
	}
	
	@Override
	public boolean isDataPlugin() {
		return false;
	}
	
	@Override
	public boolean overrideClickFocus() {
		return true;
	}
	
	public boolean pass(final float rating) {
		// A rating of -1, which calcRating returns for a doctor with no reviews, fails at every
		// setting, including the default.
		return rating >= currentValue;
	}
	
	private void setValue(final int value) {
		currentValue = value;
		getPrefs().edit().putInt(formatPrefKey("value"), value).commit();
	}
	
	public void reset() {
		setValue(DEFAULT);
	}
	
	public boolean isEnabled() {
		return currentValue != DEFAULT;
	}
}
