/*
 * Lists availability entries for the requested article, taken directly from AirDoctorManager with
 * no filtering here.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;

public class GMPlugInAirDoctorHours extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(final Article article) {
		final GetArticlesResult res = new GetArticlesResult();
		final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		res.datas = externalManager.getAvailabilityList(article.id, true);
		return res;
	}
}
