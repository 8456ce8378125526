/*
 * Shows the manager's single next-action appointment, or a null list when there is none, and asks
 * to be refreshed at an interval of 60 * 1000.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.util.Utils;

import java.util.List;

public class GMPlugInAirDoctorNextAction extends GMPlugIn {
    @Override
    public GetArticlesResult getArticles(Article aParent) {
        AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        Appointment appointment = am.getNextActionAppointment();

        // Null when no appointment is pending, rather than an empty list.
        List<Data> res = appointment != null ? Utils.createList(appointment.getData()) : null;
        return new GetArticlesResult(res);
    }

    @Override
    public int getRefreshTime() {
        return 60 * 1000;
    }
}
