/*
 * A star-rating control in which each button's tag data is its star number. Tapping a star sets
 * the current rating and refreshes the UI, and every star numbered at or below the rating is drawn
 * as focused. setRating and getRating let other code preset the value and read it back.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorRatingStars extends GMPlugIn {

    /**
     * Starts at 0, so no star is lit until a tap or a call to setRating.
     */
    int currentValue;

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public GetArticlesResult getArticles(Article aParent) {
        return null;
    }


    @Override
    public boolean overrideClickFocus() {
        return true;
    }

    @Override
    public void action(String theArticleId, String theTagData, int theLinkId) {
        // Tag data that cannot be parsed counts as star 1. The UI is refreshed only when the value
        // actually changes.
        int value = ParseUtils.parseInteger(theTagData, 1);
        if (value != currentValue) {
            currentValue = value;
            getUI().refreshAll();
        }
    }

    @Override
    public boolean isButtonFocused(String theArticleId, String theTagData) {
        int value = ParseUtils.parseInteger(theTagData, 1);
        // For example, with a rating of 3, stars 1 to 3 are focused and stars 4 and 5 are not.
        return value <= currentValue;
    }

    public void setRating(int theRating) {
        currentValue = theRating;
    }

    public int getRating() {
        return currentValue;
    }
}
