/*
 * Lists messages for a page and opens the matching appointment when a message is tapped. When the
 * manager has no messages loaded yet, it returns a fetch request that runs with an hourglass
 * instead of any data. When the parent article is an appointment, only that appointment's messages
 * are listed; otherwise all messages are. Tapping a message opens its appointment page, refreshing
 * the appointment list first if that appointment is not yet known.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.data.airdr.message.MessageData;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.ArrayList;
import java.util.List;

public class GMPlugInAirDoctorMessages extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article aParent) {
        GetArticlesResult res = new GetArticlesResult();

        final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        List<Data> messages = am.getMessages();
        // Null means nothing has been loaded yet, which differs from an empty list. In that case
        // datas stays unset and the request triggers the load.
        if (messages == null) {
            FetchRequest req = new FetchRequest(ExternalManagers.AIR_DOCTOR, AirDoctorManager.FETCH_MESSAGES, TaskRunMode.HOUR_GLASS);
            res.fetchRequest = req;
        } else {
            Appointment appointment = am.getAppointment(aParent.id);
            res.datas = new ArrayList<Data>();
            for (int i = 0; i < messages.size(); i++) {
                Data data = messages.get(i);

                MessageData message = (MessageData) data;
                // When the parent is not an appointment, no filter applies and every message is
                // kept.
                if (appointment == null || appointment.appointmentId == message.appointmentId) {
                    res.datas.add(data);
                }
            }
        }

        return res;
    }

    @Override
    public void action(String theArticleId, String theTagData, final int theLinkId) {
        final Data data = mTemplate.getData(theArticleId);
        if (data != null && data instanceof MessageData) {
            MessageData md = (MessageData) data;
            // Turns the message's appointment number into the article id that pages are opened
            // with.
            final String id = Appointment.getArticleId(md.appointmentId);

            final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
            if (am.isAppointmentExists(id)) {
                getUI().openPage(theLinkId, id);
            } else {
                // Refreshes the appointment list and checks again afterwards; if the appointment
                // is still missing, nothing opens.
                am.refreshAppointments(false, new UpdateListener() {
                    @Override
                    public void onFinished(boolean theResult) {
                        if (am.isAppointmentExists(id)) {
                            getUI().openPage(theLinkId, id);
                        }
                    }
                });
            }
        }
    }
}
