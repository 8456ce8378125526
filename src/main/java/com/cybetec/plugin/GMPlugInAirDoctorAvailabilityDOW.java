/*
 * Shows and toggles weekdays on the availability item found for the container id, with the day
 * number taken from the plug-in parameter. Only parameter values below 8 reach the item. When no
 * item is found, the focus check returns false and the action does nothing. Each toggle then
 * refreshes the opened page, so the day buttons show the new focus state.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.availability.AvailabilitySingleItem;
import com.cybetec.util.parser.ParseUtils;

/**
 * Availability days plug-in.
 */
public class GMPlugInAirDoctorAvailabilityDOW extends GMPlugIn {
	@Override
	public boolean isButtonFocused(String containerId, String plugInParameter) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		final AvailabilitySingleItem selected = am.getAvailabilityItem(containerId);
		if (selected != null) {
			final int parameter = ParseUtils.parseInteger(plugInParameter, 0);
			// A value of 8 or more is never treated as a selected day.
			return parameter < 8 ? selected.containsDay(parameter) : false;
		}

		return false;
	}

	@Override
	public void action(String containerId, String plugInParameter, final int pageId) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		final AvailabilitySingleItem selected = am.getAvailabilityItem(containerId);
		if (selected != null) {
			final int weekDay = ParseUtils.parseInteger(plugInParameter, 0);
			if (weekDay < 8) {
				selected.toggleDay(weekDay);
			}

			// The page is refreshed whenever the item exists, even when the day value was out of
			// range and nothing changed.
			getUI().refreshOpenedPage();
		}
	}

	@Override
	public GetArticlesResult getArticles(Article articleTemplate) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
}
