/*
 * Lets the user set the start or end time of the availability item found for the container id.
 * Parameter 1 picks the start time, and any other value picks the end time. The plug-in is itself
 * the picker's listener, and the field time carries the Time being edited from action to
 * onTimeSet. onTimeSet writes the chosen hour and minute into that object with set and refreshes
 * the opened page.
 */
package com.cybetec.plugin;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.availability.AvailabilitySingleItem;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.parser.ParseUtils;

/**
 * Choosing time for availability - plug-in.
 */
public class GMPlugInAirDoctorAvailabilityTime extends GMPlugIn implements TimePickerDialog.OnTimeSetListener {
	/**
	 * Null until the first action. Each later action replaces it, so only the most recent picker's
	 * target is updated.
	 */
	Time time;

	@Override
	public void action(String containerId, String plugInParameter, int pageId) {
		final int index = ParseUtils.parseInteger(plugInParameter, 0);
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		final AvailabilitySingleItem item = am.getAvailabilityItem(containerId);
		if (item != null) {
			// The picker opens at the chosen time's current hour and minute, using the device's
			// 24-hour setting.
			time = index == 1 ? item.getStartTime() : item.getEndTime();
			(new TimePickerDialog(getManager().getContext(), this, time.getHours(), time.getMinutes(), DateUtils.sIs24HourFormat)).show();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// The guard covers a time set before any action has chosen a target.
		if (time != null) {
			time.set(hour, minute);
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
