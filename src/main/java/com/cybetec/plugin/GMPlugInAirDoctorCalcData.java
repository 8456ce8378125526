/*
 * Computes display values for doctor and clinic records, which the page template requests by
 * numeric tag through getValue. A record with no parentId is treated as a doctor, and most
 * calculations return null for anything else. Flag-style tags return "1" for true and null for
 * false. Ratings are averaged from child review records and mapped onto a child of "!RatingStars".
 * Clinic choice looks first at the wizard selection kept by AirDoctorManager, then at the Doctors
 * plug-in's filtered list.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.DoctorClinic;
import com.cybetec.services.data.airdr.DoctorClinics;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.List;

public class GMPlugInAirDoctorCalcData extends GMPlugIn {

	/**
	 * A null parentId marks a top-level doctor record; records that have a parent take the
	 * non-doctor branches.
	 */
	private static boolean checkDoctor(final Data data) {
		return data.parentId == null;
	}
	
	@Override
	public boolean isDataPlugin() {
		return false;
	}

	@Override
	public String getValue(final Data data, final int tag) {
		// Each tag not listed falls through to the base plug-in, so only these tags are computed
		// here.
		switch (tag) {
		case 21:
			return calcSalePrice(data);
		case 1024:
			return calcCheckEmergency() ? "1" : null;
		case 1020:
			return calcGender(data);
		case 1000:
		case 1001:
			return calcRatingData(data, tag);
		case 1002:
			return calcDistance(data);
		case 1004:
			return calcClinics(data);
		case 1013:
			return calcLanguages(data);
		case 1018:
			return calcCategory(data);
		case 1011:
			return calcCheckClinic(data);
		case 1014:
			return calcCheckDoctor();
		case 1016:
			return calcCheckAggregator();
		case 15:
			return calcReviewsCount(data);
		}
		return super.getValue(data, tag);
	}

	@Override
	public GetArticlesResult getArticles(final Article article) {
		return null;
	}

	/**
	 * For a doctor, averages tag 8 over child records in collection "r", for example 4 and 5 give
	 * 4.5, and returns -1 when there are no such children. For any other record it returns its own
	 * tag 8, or -1 when that tag does not parse.
	 */
	public float calcRating(final Data datas) {
		float rating;
		if (checkDoctor(datas)) {
			float ratSum = 0;
			int count = 0;
			for (final Data data : mTemplate.getChildArticles(datas.id)) {
				if (data.collections.contains("r")) {
					final int r = ParseUtils.parseInteger(data
							.getTagValue(8), -1);
					ratSum += r;
					count++;
				}
			}
			rating = (count > 0) ? ratSum / count : -1;
		} else {
			rating = ParseUtils.parseInteger(datas
					.getTagValue(8), -1);
		}
		return rating;
	}

	/**
	 * Looks up the star row for the rating and returns that row's value for the same tag, so tags
	 * 1000 and 1001 read different fields of one row.
	 */
	private String calcRatingData(final Data dataId, final int tag) {
		final int index = convertRatingToIndex(calcRating(dataId));
		String retData = null;
		// child articles of "!RatingStars"
		final String ratingStarsId = mTemplate.getArticleIdByBaseId("!RatingStars");
		final List<Data> datas = mTemplate.getChildArticles(ratingStarsId);
		final Data data = datas.get(index);
		if (data != null) {
			retData = data.getTagValue(tag, false);
		}
		return retData;
	}

	/**
	 * Maps a 0..5 rating to a star row from 0 to 11, with 0 meaning no rating. For example, 3.6
	 * gives x = 72, round(7.2) = 7, and 7 + 1 = 8. A rating of -1 gives 0, and 5 or more gives 11.
	 */
	private static int convertRatingToIndex(final float rating) {
		final float x = rating * 20;
		int ret = 0;
		if (x < 0) {
			ret = 0;
		} else if (x <= 100) {
			ret = Math.round(x / 10) + 1;
		} else {
			ret = 11;
		}
		return ret;
	}

	/**
	 * Returns null rather than "0" when a doctor has no reviews, so an empty count reads like a
	 * false flag.
	 */
	private String calcReviewsCount(final Data data) {
		if (checkDoctor(data)) {
			final List<Data> datas = mTemplate.getChildArticles("r", data.id);
			final int size = datas.size();
			if (size > 0) {
				return String.valueOf(size);
			}
		}
		return null;
	}
	
	private String calcLanguages(final Data data) {
		String retData = null;
		if (checkDoctor(data)) {
			final String codes = calcLanguagesCodes(data);
			// Turns the raw language codes from tag 10 into display text through the languages
			// plug-in.
			retData = ((GMPlugInAirDoctorLanguages) getPlugIn(
					GMPlugInAirDoctorLanguages.class)).formatCodes(codes);
		}
		return retData;
	}
	
	public String calcLanguagesCodes(final Data data) {
		return data.getTagValue(10);
	}

	private String calcClinics(final Data data) {
		if (checkDoctor(data)) {
			final DoctorClinics clinics = new DoctorClinics(data);
			// getTypes fills the three flags, which formatClinicsTitle turns into the clinics
			// caption.
			final boolean types[] = new boolean[3];
			clinics.getTypes(types);
			return AirDrUtils.formatClinicsTitle(types);
		}
		return null;
	}

	private String calcCategory(final Data data) {
		String retData = null;
		if (checkDoctor(data)) {
			String classic = data.getTagValue(1017);
			if (classic != null) {
				final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
				// The category is lower-cased before the manager lookup, so the value in tag 1017
				// matches in any case.
				classic = classic.toLowerCase();
				retData = externalManager.getDoctorCategory(classic);
			}
		}
		return retData;
	}

	/**
	 * Returns 0 when the user location is unknown. With no object location, it measures from the
	 * user location alone.
	 */
	float getDistance(final String userLocation, final String objectLocation) {
		return (userLocation == null) ? 0 
				: (objectLocation != null)
					? LocationUtils.distanceToObject(objectLocation, userLocation, false)
					: LocationUtils.distanceToObject(userLocation, false);
	}

	private String calcSalePrice(final Data data) {
		if (checkDoctor(data)) {
			Data clinic = null;
			boolean emergency = false;
			// if info is filled from the wizard - we need to use the selected clinic
			if (getPageStack().isPagePresented(AirDrConstants.PAGE_WIZARD)) {
				final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
				final String selected = externalManager.getSelectedClinic();
				clinic = mTemplate.getData(selected);
				emergency = externalManager.getActiveTab() == 2;
			}
			if (clinic == null) {
				// there is no selectedClinic - try to get the first clinic for current doctor
				clinic = ((GMPlugInAirDoctorDoctors)getPlugIn(GMPlugInAirDoctorDoctors.class)).getFirstClinic(data.id);
			}
			// there is no selectedClinic still - try to get the clinic with lowest price
			final DoctorClinic drClinic = (clinic != null) ? new DoctorClinic(clinic) : new DoctorClinics(data).getLowestClinic();
			if (drClinic != null) {
				return drClinic.getPriceStr(emergency);
			}
		}
		return null;
	}

	private String calcGender(final Data data) {
		String retData = null;
		final String gender = data.getTagValue(1);
		// Any value other than "F" (in any case), including a missing tag, returns the "1" flag.
		if (!"F".equalsIgnoreCase(gender)) {
			retData = "1";
		}
		return retData;
	}

	private String calcCheckDoctor() {
		String retData = null;
		final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// Any user type other than 0 returns the flag, so aggregators (type 2) pass this check as
		// well.
		if (externalManager.getUserType() != 0) {
			retData = "1";
		}
		return retData;
	}

	private String calcCheckAggregator() {
		String retData = null;
		final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		if (externalManager.getUserType() == 2) {
			retData = "1";
		}
		return retData;
	}

	/**
	 * Unlike most checks here, this one runs for any record. It tests the first clinic found in
	 * the order: wizard selection, appointment clinic, first filtered clinic. If none is found, it
	 * tests the record itself.
	 */
	private String calcCheckClinic(final Data data) {
		String retData = null;
		final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// priority - wizard selected clinic
		Data drClinic = null;
		if (getPageStack().isPagePresented(AirDrConstants.PAGE_WIZARD)) {
			final String selected = externalManager.getSelectedClinic();
			drClinic = mTemplate.getData(selected);
		}
		// if null yet - check appointment clinic
		if (drClinic == null) {
			final Appointment appointment = externalManager.getAppointment(data.id);
			if (appointment != null) {
				drClinic = appointment.getClinicData();
			}
		}
		// if null yet - get first clinic
		if (drClinic == null) {
			drClinic = ((GMPlugInAirDoctorDoctors)getPlugIn(GMPlugInAirDoctorDoctors.class)).getFirstClinic(data.id);
		}
		// check that data is clinic
		if (AirDrUtils.isClinic(drClinic != null ? drClinic : data)) {
			retData = "1";
		}
		return retData;
	}

	private boolean calcCheckEmergency() {
		final AirDoctorManager externalManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// Tab 2 is the same tab that switches calcSalePrice to the emergency price.
		return externalManager.getActiveTab() == 2;
	}

	private String calcDistance(final Data data) {
		return null;
	}
}
