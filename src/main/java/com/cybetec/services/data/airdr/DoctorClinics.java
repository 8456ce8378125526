/*
 * Builds, for a doctor's Data, a list of DoctorClinic entries from its child articles, keeping
 * only priced ones and at most one clinic and one home-visit entry, the first of each in child
 * order. Callers then read which visit types exist and which entry is cheaper.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.List;

public class DoctorClinics {
	public final Data data;
	public final List<DoctorClinic> list;
	public final DoctorClinic clinic;
	public final DoctorClinic home;

	public DoctorClinics(Data data) {
		this.data = data;
		list = new ArrayList<>();
		DoctorClinic clinic = null;
		DoctorClinic home = null;
		List<Data> children = data.model.getChildArticles(data.id);
		for (Data child:children) {
			DoctorClinic item = new DoctorClinic(child);
			if (item.isValid()) {
				// The clinic test comes first, so an entry that is both clinic and home visit
				// counts as the clinic; later entries of a type already found are dropped.
				if (item.isClinic && clinic == null) {
					clinic = item;
					list.add(item);
				} else if (!item.isClinic && item.isHomeVisit && home == null) {
					home = item;
					list.add(item);
				}
			}
		}
		this.clinic = clinic;
		this.home = home;
	}

	public boolean hasUrgent() {
		for (DoctorClinic item:list) {
			if (item.urgent) return true;
		}
		return false;
	}

	/**
	 * out needs at least three slots: clinic, home visit, urgent.
	 */
	public void getTypes(boolean[] out) {
		out[0] = clinic != null;
		out[1] = home != null;
		out[2] = hasUrgent();
	}

	public DoctorClinic getLowestClinic() {
		// Both entries are valid, so getPrice is non-null; a tie goes to home, a single entry is
		// returned as is, and with neither the result is null.
		if (clinic != null && home != null){
			double clinicPrice = clinic.getPrice().getRatedValue();
			double homePrice = home.getPrice().getRatedValue();
			return (clinicPrice < homePrice) ? clinic : home;
		} else {
			return home != null ? home : clinic;
		}
	}
}
