/*
 * Tracks a video watching allowance. The slider picks a limit in minutes from a list the template
 * supplies, and the remaining time is kept in seconds and stored in preferences. One external item
 * shows the remaining whole minutes; decreaseWatchLimit draws the time down and zeroWatchLimit
 * refills it to the full limit.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ExternalData;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.List;

public class GMPlugInVideoWatchLimit extends GMPlugIn {

	/**
	 * Chosen limit in minutes, mirrored in the common slider field; setDefault treats 0 as not
	 * chosen yet.
	 */
	private int mSliderValue;
	/**
	 * Remaining time in seconds, clamped at 0 wherever it is changed.
	 */
	private int mWatchLimit;
	private int[] mValues;

	private ExternalData data;
	
	public GMPlugInVideoWatchLimit() {
		mSliderValue = (Integer)FieldManager.getInstance().getCommonField(FieldName.SLIDER_VALUE).getValue();
		mWatchLimit = Preferences.getInstance().getWatchLimit();
	}
	
    @Override
    public GetArticlesResult getArticles(Article article) {

		GetArticlesResult result = new GetArticlesResult();
		
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {

				@Override
				protected String getExternalTagData(int tag) {
			        String value = null;
			        // Only tag 4 has a value, the remaining whole minutes: 150 seconds gives "2",
			        // and more than 1000 minutes gives null.
			        if (tag == 4) {
			            int minutes = mWatchLimit / 60;
			            if (minutes >= 0 && minutes <= 1000) {
			                value = String.valueOf(minutes);
			            }
			        }
			        return value;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		List list = Utils.createList(data, data);
		return new GetArticlesResult(list);
    }

    @Override
    public int getSliderValuesCount() {
        // setDefault must have run first, since mValues is built only there.
        return mValues.length;
    }

    @Override
    public int getSliderCurrentIndex() {

        for (int i = 0; i < mValues.length; ++i) {
            if (mValues[i] == mSliderValue) return i;
        }
        return 0;
    }

    @Override
    public void setDefault(String values) {
        
        if (mValues == null) {
            // Values arrive as a ";"-separated list such as "15;30;60". An unreadable item becomes
            // 0, and the list is parsed only once.
            String[] items = values.split(";");
            mValues = new int[items.length];
            for (int i = 0; i < items.length; ++i) {
                mValues[i] = ParseUtils.parseInteger(items[i], 0);
            }
        }
        if (mSliderValue == 0) {
            setSliderValue(mValues[mValues.length - 1]);
        }
    }

    @Override
    public void sliderChanged(int index) {
        if (index >= 0 && index < mValues.length) {
            int newValue = mValues[index];
            
            if (mSliderValue != newValue) {

                setSliderValue(newValue);
                getUI().refreshAll();
            }
        }
    }

    /**
     * For example, at a 30 minute limit with 1200 seconds left, 10 minutes are used. Moving to 60
     * then leaves (60 - 10) * 60 = 3000 seconds, while moving to 5 would go negative and is
     * clamped to 0.
     */
    private void setSliderValue(int value) {

        // minutes already watched under the previous slider value
        int usedMinutes = mSliderValue - mWatchLimit / 60;
        mSliderValue = value; 
        mWatchLimit = (mSliderValue - usedMinutes) * 60;
        if (mWatchLimit < 0) mWatchLimit = 0;
        
        FieldManager.getInstance().getCommonField(FieldName.SLIDER_VALUE).setValue(mSliderValue);
        Preferences.getInstance().setWatchLimit(mWatchLimit);
    }
    
    public void decreaseWatchLimit(int seconds) {
        mWatchLimit -= seconds;
        if (mWatchLimit < 0) mWatchLimit = 0;
        Preferences.getInstance().setWatchLimit(mWatchLimit);
    }

    public void zeroWatchLimit() {
        // Refills the remaining time to the whole limit, for example 30 minutes gives 1800
        // seconds; with no limit chosen, nothing changes.
        if (mSliderValue > 0) {
            mWatchLimit = mSliderValue * 60;
            Preferences.getInstance().setWatchLimit(mWatchLimit);
        }
    }
}
