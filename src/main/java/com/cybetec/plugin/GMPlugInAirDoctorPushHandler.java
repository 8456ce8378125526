/*
 * A non-data plug-in that handles push tag data in the form "type;appointmentId". For type 0, it
 * refreshes the appointments and then either refreshes the appointments page or opens it, then
 * stores a scroll position. For type 1, it refreshes and opens the accept page only when the
 * appointment's status is 1. Other types are ignored.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorPushHandler extends GMPlugIn {

    @Override
    public boolean isDataPlugin() {
        return false;
    }


    @Override
    public GetArticlesResult getArticles(Article aParent) {
        return null;
    }

    @Override
    public void action(String theArticleId, String theTagData, int theLinkId) {
        // Needs at least two ';'-separated parts, or the second index throws. An unparseable type
        // becomes 0 and is treated as "open appointments".
        String[] ar = theTagData.split(";");
        final int type = ParseUtils.parseInteger(ar[0], 0);
        int id = ParseUtils.parseInteger(ar[1], 0);

        if (type == 0) { // open appointments
            openAppointments(id);
        } else if (type == 1) { // open accept page
            openAccept(id);
        }
    }

    private void openAccept(int theAppointmentId) {
        final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        final String id = Appointment.getArticleId(theAppointmentId);

        am.refreshAppointments(false, new UpdateListener() {
            @Override
            public void onFinished(boolean theResult) {
                // Runs whether or not the refresh succeeded, because theResult is never checked.
                getUI().refreshAll();

                Appointment appointment = am.getAppointment(id);
                if (appointment != null && appointment.status == 1) {
                    getUI().openPage(AirDrConstants.PAGE_ACCEPT, id);
                }
            }
        });
    }

    public void openAppointments(int theAppointmentId) {
        final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // Read before the refresh starts and captured for the callback.
        final boolean isDoctor = am.isDoctor();
        final String id = Appointment.getArticleId(theAppointmentId);

        am.refreshAppointments(false, new UpdateListener() {
            @Override
            public void onFinished(boolean theResult) {

                // Already on the appointments page only needs a refresh; from any other page, it
                // opens that page with the "!Strings-30" article.
                if (getPageStack().getCurrentPageId() == AirDrConstants.PAGE_APPOINTMENTS) {
                    getUI().refreshAll();
                } else {
                    getUI().openPage(AirDrConstants.PAGE_APPOINTMENTS, mTemplate.getArticleIdByBaseId("!Strings-30"));
                }

                Appointment appointment = am.getAppointment(id);
                boolean active = appointment != null && appointment.isActive();

                int panelId = isDoctor ? AirDrConstants.PANEL_APPOINTMENTS_DOCTOR : AirDrConstants.PANEL_APPOINTMENTS_PATIENT;
                // An active appointment selects menu index 1 and any other case selects 2, on the
                // doctor or patient panel. The scroll position is saved after the page is opened
                // or refreshed.
                int index = active ? 1 : 2;
                String articleId = mTemplate.getArticleIdByBaseId("!Menu");
                saveScroll(AirDrConstants.PAGE_APPOINTMENTS, panelId, articleId, index);
            }
        });
    }
}
