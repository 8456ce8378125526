/*
 * Runs one booking round trip against a local content server: a doctor and a clinic record go into
 * the external managers, a patient registers through the portal, and the air-doctor manager books
 * an appointment at the clinic. The steps run in that order: the server and its first template,
 * then the edition model, then registration, and only then the booking. Each callback fills an
 * AtomicReference holder that ServerTests.await waits on, and the assertions then read the stored
 * appointment back from the manager.
 */
package com.cybetec.services.data.airdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.ServerTests;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.portal.Portal;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AirDoctorManagerTest {

    /**
     * Gives the test an empty folder, which is handed to the content server so that it starts with
     * no content.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ContentServer mServer;

    /**
     * The null check covers a test that failed before the server was started.
     */
    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Builds a bare record with the given id, base id and parent id; the anonymous subclass
     * answers null for every tag, so only the three ids carry meaning here.
     */
    private static ExternalData record(String id, String baseId, String parentId) {
        ExternalData data = new ExternalData(id) {
            @Override
            protected String getExternalTagData(int tag) {
                return null;
            }
        };
        data.baseId = baseId;
        data.parentId = parentId;
        return data;
    }

    @Test
    public void bookedAppointmentIsListedForThePatient() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        // With no content the app opens its error template, which the managers take first.
        ServerTests.awaitTemplate();
        // A doctor of airdr/airdr.json and one of its clinics, as the template holds them.
        Template template = new Template();
        template.addExternalData(record("doctor", "dr1", null));
        ExternalData clinic = record("clinic", "dr1-clinic", "doctor");
        template.addExternalData(clinic);
        // The clinic's parent id points back to the doctor record, whose base id dr1 the booked
        // appointment is later expected to carry.
        ExternalManagers.updateEditionModel(template);

        // The patient is a logged-in portal user.
        FieldManager fields = FieldManager.getInstance();
        Portal.getInstance().init(fields, GaiaApp.module().getTemplatePreferences(), "app-guid");
        fields.getCommonField(FieldName.USER_NAME).setValue("patient");
        fields.getCommonField(FieldName.PASSWORD).setValue("secret");
        // Stays null until the listener fires; the await call below then yields the success flag
        // it was given.
        final AtomicReference<Boolean> registered = new AtomicReference<>();
        Portal.getInstance().register(new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                registered.set(success);
            }
        });
        assertTrue(ServerTests.await(registered));

        AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
        // Set before booking; the patientFirstName check below shows the booking picks this field
        // up.
        fields.getCommonField(AirDrConstants.FIELD_PATIENT_FIRST_NAME).setValue("Ann");
        final AtomicReference<Boolean> booked = new AtomicReference<>();
        // Books at the clinic record with null as the second argument; the outcome comes through
        // the listener, not a return value.
        manager.createAppointment(clinic, null, new UpdateListener() {
            @Override
            public void onFinished(boolean result) {
                booked.set(result);
            }
        });
        assertTrue(ServerTests.await(booked));

        Appointment appointment = manager.getFirstAppointment();
        assertEquals("dr1", appointment.doctorArticleId);
        assertEquals("dr1-clinic", appointment.clinicArticleId);
        assertEquals("Ann", appointment.patientFirstName);
        assertEquals(1, appointment.status);
        // The server answer names no time, so the appointment is not shown as late.
        assertNull(appointment.getDataTagValue(1023));
        // The patient account is not a doctor, has one entry from getAppointmentList(0), and has
        // no doctor ids.
        assertFalse(manager.isDoctor());
        assertEquals(1, manager.getAppointmentList(0).size());
        assertNull(manager.getDoctorIds());
    }
}
