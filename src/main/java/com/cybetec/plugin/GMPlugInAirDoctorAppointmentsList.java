/*
 * Serves either the appointment lists or one appointment's extras as page data, resolves chosen
 * tag values from the matching appointment, and reports whether a list has appointments to set
 * button state. It also forwards app open, app close and portal-login changes to the manager.
 * getArticles records the served appointment in mLastAppointment, and addExtra and removeExtra
 * edit that appointment's local extras. Those two therefore need an appointment's extras to have
 * been served first.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.ArticleModel;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.util.parser.ParseUtils;

/**
 * Appointments data plug-in
 */
public class GMPlugInAirDoctorAppointmentsList extends GMPlugIn {
	/**
	 * Null until getArticles finds an appointment, and replaced each time it finds a new one.
	 * addExtra and removeExtra dereference it without a null check.
	 */
	private Appointment mLastAppointment;

	@Override
	public GetArticlesResult getArticles(Article articleTemplate) {
		final GetArticlesResult result = new GetArticlesResult();
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// The template id is tried as an appointment id. A match means the extras page is showing.
		// Otherwise the list comes from the collection id parsed from the model's plug-in
		// parameter, with fallback 0.
		final Appointment appointment = am.getAppointment(articleTemplate.id);
		if (appointment != null) {
			mLastAppointment = appointment;
			//An appointment has been selected - the user is editing extras
			result.datas = mLastAppointment.getExtrasList();
		} else {
			final ArticleModel am1 = articleTemplate.m;
			int collectionId = ParseUtils.parseInteger(am1.plugInParameter, 0);
			result.datas = am.getAppointmentList(collectionId);
		}
		return result;
	}

	@Override
	public String getValue(Data data, int tagId) {
		String result = null;
		// Tag 26 falls back to "14" when there is no appointment or it has no value. The other
		// listed tags may return null, and any unlisted tag always returns null.
		if (tagId == 26) {
			result = getAppointmentDataTagValue(data.id, tagId);
			result = result == null ? "14" : result;
		} else if (tagId == 1009 || tagId == 1003 ||
				tagId == 1015 || tagId == 17 || 
				tagId == 33 || tagId == 1027) {
			result = getAppointmentDataTagValue(data.id, tagId);
		}
		return result;
	}

	private String getAppointmentDataTagValue(String id, int tagId) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		final Appointment appointment = am.getAppointment(id);
		return appointment != null ? appointment.getDataTagValue(tagId) : null;
	}

	@Override
	public boolean isButtonFocused(String articleId, String plugInParameter) {
		// Both the focus state and the button visibility are true exactly when the manager has
		// appointments for the parsed parameter.
		final int parameter = ParseUtils.parseInteger(plugInParameter, 0);
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		return am.hasAppointments(parameter);
	}

	@Override
	public CheckButtonResult showActionButton(String articleId, String plugInParameter) {
		final int parameter = ParseUtils.parseInteger(plugInParameter, 0);
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		return new CheckButtonResult(am.hasAppointments(parameter));
	}

	@Override
	public void onApplicationOpen(boolean restore, String defaultArgs) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// The manager gets true only when the app opened with no default arguments.
		am.onApplicationOpen(defaultArgs == null);
	}
	
	@Override
	public void onApplicationClose() {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		am.onApplicationClose();
	}
	
	@Override
	public void onPortalLoginChange() {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		am.onPortalLoginChange();
	}

	/**
	 * The page is refreshed so the list shows the changed extras.
	 */
	void addExtra() {
		mLastAppointment.getLocalExtras().add();
		getUI().refreshOpenedPage();
	}

	void removeExtra(String extraId) {
		mLastAppointment.getLocalExtras().remove(extraId);
		getUI().refreshOpenedPage();
	}
}
