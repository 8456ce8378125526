/*
 * Gathers the nine filters of the doctor search as fields and lists them, in title order, through
 * getAllFilters. DayFilter, PriceFilter and PlugInFilter keep no values of their own. They read
 * and reset check boxes, the price field or a plug-in got through ExternalManagers, so two
 * AirDrFilter instances see the same state. resetFilter relies on this when it clears everything
 * through a new instance.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInAirDoctorDistanceSlider;
import com.cybetec.plugin.GMPlugInAirDoctorFilterStars;
import com.cybetec.plugin.GMPlugInAirDoctorLanguages;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDrConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Every filter of the doctor search, read from the current field values and filter plug-ins.
 */
public class AirDrFilter {

	/**
	 * A filter held by a plug-in (languages, rating stars, distance slider).
	 */
	public static class PlugInFilter<T extends GMPlugIn> extends BaseFilter {
		private final Class<T> mClass;
		private final int mTitleIndex;

		PlugInFilter(Class<T> cls, int titleIndex) {
			mClass = cls;
			mTitleIndex = titleIndex;
		}

		/**
		 * The plug-in is looked up on every call rather than kept, so the filter always works on
		 * whatever ExternalManagers returns for the class at that moment.
		 */
		public T getPlugin() {
			return ExternalManagers.getPlugIn(mClass, true);
		}

		@Override
		public boolean isEnabled() {
			// Each plug-in type is cast to reach its own isEnabled; any plug-in that is neither
			// the languages nor the stars one is cast to the distance slider.
			GMPlugIn plugIn = getPlugin();
			if (plugIn instanceof GMPlugInAirDoctorLanguages) return ((GMPlugInAirDoctorLanguages) plugIn).isEnabled();
			if (plugIn instanceof GMPlugInAirDoctorFilterStars) return ((GMPlugInAirDoctorFilterStars) plugIn).isEnabled();
			return ((GMPlugInAirDoctorDistanceSlider) plugIn).isEnabled();
		}

		@Override
		public void reset() {
			GMPlugIn plugIn = getPlugin();
			if (plugIn instanceof GMPlugInAirDoctorLanguages) ((GMPlugInAirDoctorLanguages) plugIn).reset();
			else if (plugIn instanceof GMPlugInAirDoctorFilterStars) ((GMPlugInAirDoctorFilterStars) plugIn).reset();
			else ((GMPlugInAirDoctorDistanceSlider) plugIn).reset();
		}

		@Override
		public int getTitleIndex() {
			return mTitleIndex;
		}
	}

	/**
	 * Visits on the checked days: today, tomorrow, the day after.
	 */
	public static class DayFilter extends BaseFilter {
		public boolean isToday() {
			return checkBox(AirDrConstants.CHECKBOX_TODAY).isChecked();
		}

		public boolean isTomorrow() {
			return checkBox(AirDrConstants.CHECKBOX_TOMORROW).isChecked();
		}

		public boolean isAfterTomorrow() {
			return checkBox(AirDrConstants.CHECKBOX_AFTER_TOMORROW).isChecked();
		}

		@Override
		public boolean isEnabled() {
			// Off only when all three boxes are unchecked, meaning no day limit.
			return isToday() || isTomorrow() || isAfterTomorrow();
		}

		@Override
		public void reset() {
			checkBox(AirDrConstants.CHECKBOX_TODAY).setChecked(false);
			checkBox(AirDrConstants.CHECKBOX_TOMORROW).setChecked(false);
			checkBox(AirDrConstants.CHECKBOX_AFTER_TOMORROW).setChecked(false);
		}

		@Override
		public int getTitleIndex() {
			// The title index is the filter's one-based place in getAllFilters: day is 4th, price
			// 6th, distance 7th, rating 8th and language 9th.
			return 4;
		}
	}

	/**
	 * Prices below the value of the price field, in the display currency; off at 0 or no value.
	 */
	public static class PriceFilter extends BaseFilter {
		public float getValue() {
			try {
				String value = field(AirDrConstants.FIELD_PRICE).getString();
				// For example, "150" gives 150 and turns the filter on. No value gives 0. "abc"
				// throws NumberFormatException, which is caught below and also gives 0, so the
				// filter stays off.
				return value != null ? Float.parseFloat(value) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		@Override
		public boolean isEnabled() {
			return getValue() > 0;
		}

		@Override
		public void reset() {
			// With the field cleared, getValue falls back to 0, so isEnabled turns false.
			field(AirDrConstants.FIELD_PRICE).clear();
		}

		@Override
		public int getTitleIndex() {
			return 6;
		}
	}

	public final LocationFilter location = new LocationFilter();
	public final ClinicFilter clinic = new ClinicFilter();
	public final HomeVisitFilter homeVisit = new HomeVisitFilter();
	public final DayFilter day = new DayFilter();
	public final VisitTimeFilter visitTime = new VisitTimeFilter();
	public final PriceFilter price = new PriceFilter();
	/**
	 * The second argument is the title index, matching this filter's place in getAllFilters.
	 */
	public final PlugInFilter<GMPlugInAirDoctorDistanceSlider> distance =
			new PlugInFilter<GMPlugInAirDoctorDistanceSlider>(GMPlugInAirDoctorDistanceSlider.class, 7);
	public final PlugInFilter<GMPlugInAirDoctorFilterStars> rating =
			new PlugInFilter<GMPlugInAirDoctorFilterStars>(GMPlugInAirDoctorFilterStars.class, 8);
	public final PlugInFilter<GMPlugInAirDoctorLanguages> language =
			new PlugInFilter<GMPlugInAirDoctorLanguages>(GMPlugInAirDoctorLanguages.class, 9);

	/**
	 * In the order of their titles.
	 */
	public List<BaseFilter> getAllFilters() {
		return Arrays.<BaseFilter>asList(location, clinic, homeVisit, day, visitTime, price, distance, rating, language);
	}

	/**
	 * Turns every filter off.
	 */
	public static void resetFilter() {
		// A throwaway instance is enough, because reset works on shared fields and plug-ins, not
		// on state held by the instance.
		for (BaseFilter filter : new AirDrFilter().getAllFilters()) {
			filter.reset();
		}
	}
}
