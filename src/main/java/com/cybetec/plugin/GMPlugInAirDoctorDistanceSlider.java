/*
 * Backs a distance slider whose nine fixed steps give the largest distance a doctor may have and
 * still pass the filter. The chosen step is saved in preferences under this plug-in's "value" key,
 * and a stored 0 is read as unset. Moving the slider re-filters the Doctors plug-in's list and
 * refreshes the UI. The template reads the current value through one lazily created external
 * record.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;

import java.util.ArrayList;

public class GMPlugInAirDoctorDistanceSlider extends GMPlugIn {
	
	private int[] mValues = { 1, 2, 4, 7, 10, 20, 40, 70, 100 };
	/**
	 * This field is set before the constructor body runs, so the constructor can swap the unset
	 * value 0 for the default.
	 */
	private int mSliderValue = getPrefs().getInt(formatPrefKey("value"), 0);
	private ExternalData data;
	
	public GMPlugInAirDoctorDistanceSlider() {
		if (mSliderValue == 0) {
			setSliderValue(getDefaultValue());
		}
	}
	
	/**
	 * The default is the largest step, 100, which is also the value at which isEnabled reports the
	 * filter as off.
	 */
	private int getDefaultValue() {
		return mValues[mValues.length - 1];
	}
	
	@Override
	public GetArticlesResult getArticles(final Article article) {
		final GetArticlesResult res = new GetArticlesResult();
		res.datas = new ArrayList<Data>();
		if (data == null) {
			// One record is created and registered on the first call and reused afterwards. Its
			// tag 3 reads mSliderValue on each access, so the value shown follows the slider.
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tagId) {
					if (tagId == 3) {
						return String.valueOf(mSliderValue);
					}
					return null;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		res.datas.add(data);
		return res;
	}
	
	@Override
	public int getSliderValuesCount() {
		return mValues.length;
	}

	@Override
	public void sliderChanged(final int index) {
		// Out-of-range indexes and the value already set are ignored, so the list is not
		// re-filtered for no change.
		if (index >= 0 && index < mValues.length) {
			final int newValue = mValues[index];
			if (mSliderValue != newValue) {
				setSliderValue(newValue);
				((GMPlugInAirDoctorDoctors)getPlugIn(GMPlugInAirDoctorDoctors.class)).filterDoctors();
				getUI().refreshAll();
			}
		}
	}

	@Override
	public int getSliderCurrentIndex() {
		// A saved value that is not one of the steps shows the slider at index 0.
		for (int i = 0; i < mValues.length; i++) {
			if (mValues[i] == mSliderValue) {
				return i;
			}
		}
		// does not exist - set first index
		return 0;
	}

	private void setSliderValue(final int value) {
		mSliderValue = value;
		getPrefs().edit().putInt(formatPrefKey("value"), value).commit();
	}
	
	public boolean pass(final float distance) {
		// A negative distance fails, and the bound is inclusive: with the slider at 10, a distance
		// of 10 passes.
		return distance >= 0 && distance <= mSliderValue;
	}
	
	public void reset() {
		setSliderValue(getDefaultValue());
	}
	
	public boolean isEnabled() {
		return mSliderValue != getDefaultValue();
	}
}
