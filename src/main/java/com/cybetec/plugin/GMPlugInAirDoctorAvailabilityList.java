/*
 * Supplies the availability items for a container and handles the list buttons by parameter: 0
 * deletes, 1 adds, 2 resets and 3 saves. Any other value opens the page with that id. Delete, add
 * and reset refresh the page only when the manager returns true. Save shows a waiting dialog while
 * the manager saves asynchronously, then reports the result in a message box.
 */
package com.cybetec.plugin;

import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

/**
 * Availability list data plug-in.
 */
public class GMPlugInAirDoctorAvailabilityList extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article articleTemplate) {
		final GetArticlesResult ret = new GetArticlesResult();
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		ret.datas = am.getAvailabilityList(articleTemplate.id, false);
		return ret;
	}

	@Override
	public void action(String containerId, String plugInParameter, int pageId) {
		final int index = ParseUtils.parseInteger(plugInParameter, 0);
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		switch (index) {
		case 0: // delete
			if (am.removeAvailabilityItem(containerId)) {
				getUI().refreshOpenedPage();
			}
			break;
		case 1: // add
			if (am.addNewAvailabilityItem(containerId)) {
				getUI().refreshOpenedPage();
			}
			break;
		case 2: // reset
			if (am.resetChanges(containerId)) {
				getUI().refreshOpenedPage();
			}
			break;
		case 3: // save
			saveChanges(containerId);
			break;
		default:
			// The parameter is used as the page id, so for example 7 opens page 7 for this
			// container.
			getUI().openPage(index, containerId);
			break;
		}
	}

	/**
	 * The manager returns false without starting a save, and the overlap message is shown instead.
	 * When it returns true, the waiting dialog stays until the listener closes it.
	 */
	private void saveChanges(final String containerId) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		if (am.saveChanges(containerId, new UpdateListener() {
			@Override
			public void onFinished(boolean result) {
				getManager().closeWaitingDialog();
				if (result) {
					getUI().closeDialogs(false);
					getUI().openMessageBox(AirDrConstants.AIRDR_UPDATED, null);
				} else {
					// A failed save shows the download message rather than the updated message.
					getUI().openMessageBox(AppMessage.DOWNLOAD_COLLECTION, null);
				}
			}
		})) {
			getManager().showWaitingDialog(TaskRunMode.DIM);
		} else {
			getUI().openMessageBox(AirDrConstants.AIRDR_OVERLAP, null);
		}
	}
}
