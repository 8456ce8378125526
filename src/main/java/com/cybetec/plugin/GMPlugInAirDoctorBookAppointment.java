/*
 * Drives the appointment booking flow for a doctor page. It publishes one live ExternalData whose
 * numbered tags supply clinic hours, enabled filter names and counts of appointments, filters and
 * doctors, and it maps numeric button keys to actions. Key 1 opens the booking wizard blank, with
 * profile details filled in, and keys 2 and 3 open it loaded from an existing appointment; key 4
 * then submits it. The mEditAppointment field links those steps: editAppointment sets it,
 * newAppointment clears it, and scheduleAppointment uses it to choose between creating an
 * appointment and saving an edit. Hour selection and clinic availability come from
 * GMPlugInAirDoctorBookHours.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.filter.BaseFilter;
import com.cybetec.services.data.airdr.filter.VisitTimeFilter;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.portal.PaymentToken;
import com.cybetec.services.portal.PaymentTokenListener;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;

public class GMPlugInAirDoctorBookAppointment extends GMPlugIn {
    /** doctor article id */
    private String doctorId;

    /** Clinic hours, enabled filters and counts of active appointments, filters and doctors */
    private ExternalData data;

    /**
     * Set only by editAppointment. While it is non-null, key 4 saves changes to this appointment
     * instead of creating a new one. newAppointment resets it, and a successful (or vanished) edit
     * clears it.
     */
    private Appointment mEditAppointment;

    /**
     * Records the template id as doctorId and returns a list holding the single ExternalData. That
     * object is created and registered with ExternalManagers on the first call only, and later
     * calls reuse it. Tag values are computed inside getExternalTagData when it is called, not at
     * this point.
     */
    @Override
    public GetArticlesResult getArticles(Article template) {
        GetArticlesResult result = new GetArticlesResult();
        result.datas = new ArrayList<>();

        doctorId = template.id;

        if (data == null) {
            data = new ExternalData(ExternalManagers.getNextArticleId()) {
                @Override
                protected String getExternalTagData(int tag) {
                    switch (tag) {
                        // Null when no clinic is selected; otherwise the urgent title or the
                        // formatted selected hours, see getClinicHoursString.
                        case 1: {
                            AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
                            String clinic = manager.getSelectedClinic();
                            return clinic != null ? getClinicHoursString(clinic) : null;
                        }
                        case 2: return getEnabledFilters();
                        case 3: {
                            AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
                            int count = manager.getActiveAppointmentsCount();
                            return count > 0 ? String.valueOf(count) : null;
                        }
                        case 4: {
                            int count = getEnabledFiltersCount();
                            return count > 0 ? String.valueOf(count) : null;
                        }
                        case 9: {
                            GMPlugInAirDoctorDoctors plugIn = (GMPlugInAirDoctorDoctors) getPlugIn(GMPlugInAirDoctorDoctors.class);
                            int count = plugIn.getFilteredUrgentDoctorsCount();
                            return count > 0 ? String.valueOf(count) : null;
                        }
                        // Answers "1" only while a newly built VisitTimeFilter reports urgent,
                        // else null.
                        case 20: {
                            VisitTimeFilter filter = new VisitTimeFilter();
                            return filter.isUrgent() ? "1" : null;
                        }
                        // Refreshes the doctors list for the current page's collection before
                        // counting, so the count matches the category being viewed; tag 9 counts
                        // without this refresh.
                        case 27: {
                            updateDoctors();
                            GMPlugInAirDoctorDoctors plugIn = (GMPlugInAirDoctorDoctors) getPlugIn(GMPlugInAirDoctorDoctors.class);
                            int count = plugIn.getFilteredDoctorsCount();
                            return count > 0 ? String.valueOf(count) : null;
                        }
                    }
                    return null;
                }
            };
            ExternalManagers.addExternalData(data);
        }

        result.datas.add(data);
        return result;
    }

    /**
     * Skips the refresh when the current page has no collection, leaving the doctors plug-in with
     * its previous list.
     */
    private void updateDoctors() {
        GMPlugInAirDoctorDoctors plugIn = (GMPlugInAirDoctorDoctors) getPlugIn(GMPlugInAirDoctorDoctors.class);
        String category = getPageStack().getCurrentPage().collection;
        if (StringUtils.isNotEmpty(category)) {
            plugIn.updateDoctors(category);
        }
    }

    /**
     * Joins the titles of enabled filters with ", " and puts the title at index 0 in front. With
     * filters titled A and B enabled the result is "T, A, B", where T is title 0; with none
     * enabled it is null. A missing title becomes a single space, so its slot still appears.
     */
    private String getEnabledFilters() {
        AirDrFilter filter = new AirDrFilter();
        String text = null;
        for (BaseFilter base: filter.getAllFilters()) {
            if (base.isEnabled()) {
                String name = AirDrUtils.getFilterTitle(base.getTitleIndex());
                if (name == null) {
                    name = " ";
                }
                text = text == null ? name : String.format("%s, %s", text, name);
            }
        }
        if (text != null) {
            text = String.format("%s, %s", AirDrUtils.getFilterTitle(0), text);
        }
        return text;
    }

    /**
     * Counts the same enabled filters that getEnabledFilters names, without the index-0 prefix.
     */
    private int getEnabledFiltersCount() {
        AirDrFilter filter = new AirDrFilter();
        int count = 0;
        for (BaseFilter base: filter.getAllFilters()) {
            if (base.isEnabled()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Dispatches on the key parsed as an integer. A non-numeric key parses to 0 and matches no
     * case, as do 5 and 7. For key 6, id is an appointment id and index is the page link opened
     * for its doctor. For keys 8 to 11, id goes to the manager, and the UI refreshes only when the
     * manager reports a change.
     */
    @Override
    public void action(String id, String key, int index) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        switch (ParseUtils.parseInteger(key, 0)) {
            case 1: newAppointment(id); break;
            case 2:
            case 3: editAppointment(id, index); break;
            case 4: scheduleAppointment(id, index); break;
            case 6: {
                Appointment appointment = manager.getAppointment(id);
                if (appointment != null) {
                    // Resets the doctor's tab to 0 before opening the doctor's page.
                    manager.selectTab(appointment.getDoctorArticleId(), 0);
                    getUI().openPage(index, appointment.getDoctorArticleId());
                }
                break;
            }
            case 8: {
                if (manager.selectTab(id, 0)) {
                    getUI().refreshAll();
                }
                break;
            }
            case 9: {
                if (manager.selectTab(id, 1)) {
                    getUI().refreshAll();
                }
                break;
            }
            case 10: {
                if (manager.selectTab(id, 2)) {
                    getUI().refreshAll();
                }
                break;
            }
            case 11: {
                if (manager.setUrgentClinic(id)) {
                    getUI().refreshAll();
                }
                break;
            }
        }
    }

    /**
     * Highlights the tab button matching the manager's active tab (keys 8, 9, 10 for tabs 0, 1, 2)
     * and key 11 when id is the urgent clinic; every other key is unfocused.
     */
    @Override
    public boolean isButtonFocused(String id, String key) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        switch (ParseUtils.parseInteger(key, 0)) {
            case 8: return manager.getActiveTab() == 0;
            case 9: return manager.getActiveTab() == 1;
            case 10: return manager.getActiveTab() == 2;
            case 11: return manager.isUrgentClinic(id);
        }
        return false;
    }

    /**
     * Hides a tab button only when the manager has no value for that tab; keys other than 8 to 10
     * are always visible.
     */
    @Override
    public CheckButtonResult showActionButton(String id, String key) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        boolean visible = true;
        switch (ParseUtils.parseInteger(key, 0)) {
            case 8: visible = manager.hasTabValue(0); break;
            case 9: visible = manager.hasTabValue(1); break;
            case 10: visible = manager.hasTabValue(2); break;
        }
        return new CheckButtonResult(visible);
    }

    /**
     * Tab 2 needs no hour selection (see checkSelectedHours), so the fixed urgent title replaces
     * the hours. Otherwise the text comes from the selected ranges that are still available at
     * this clinic, as filtered by GMPlugInAirDoctorBookHours.getRanges.
     */
    private  String getClinicHoursString(String clinic) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        if (manager.getActiveTab() == 2) {
            return AirDrConstants.TITLE_URGENT;
        } else {
            GMPlugInAirDoctorBookHours plugIn = (GMPlugInAirDoctorBookHours) getPlugIn(GMPlugInAirDoctorBookHours.class);
            return AirDrUtils.formatAppointmentTime(plugIn.getRanges(clinic), 0);
        }
    }

    /**
     * An appointment id means booking again from that appointment: id becomes the appointment's
     * doctor id, its tab is selected and the wizard starts at scroll position 1 instead of 2. Any
     * other id needs hours selected first. In both cases nothing opens when no clinic is selected
     * or the appointment no longer exists.
     */
    void newAppointment(String id) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        int saved = 2;
        if (Appointment.isAppointment(id)) {
            Appointment appointment = manager.getAppointment(id);
            if (appointment == null) {
                return;
            }

            id = appointment.getDoctorData().id;
            saved = 1;
            manager.selectTab(appointment);
        } else {
            if (!checkSelectedHours()) {
                return;
            }
        }

        if (manager.getSelectedClinic() == null) {
            return;
        }

        FieldManager fieldManager = FieldManager.getInstance();
        Appointment firstAppointment = manager.getFirstAppointment();
        // A saved card is offered only when the manager's first appointment kept its payment
        // details; that card's suffix fills the saved-card panel.
        boolean isSavedCard = firstAppointment != null && firstAppointment.paymentDetailsSaved;
        if (isSavedCard) {
            FieldCommon field = fieldManager.getCommonField(AirDrConstants.FIELD_CARD_SUFFIX);
            field.setValue(firstAppointment.paymentCardSuffix);
            mTemplate.hiddenPanels.show(AirDrConstants.PANEL_SAVED_CARD, null, null);
        } else {
            mTemplate.hiddenPanels.hide(AirDrConstants.PANEL_SAVED_CARD, null, null);
        }
        mTemplate.hiddenPanels.show(AirDrConstants.PANEL_PAYMENT, null, null);

        // Profile name and gender seed the patient and contact fields only where those fields are
        // empty, so values already entered are kept.
        String firstName = ((FieldCommon)fieldManager.getField(FieldName.FIRST_NAME)).getString();
        String lastName = ((FieldCommon)fieldManager.getField(FieldName.LAST_NAME)).getString();
        int gender = ((FieldRadioButton)fieldManager.getField(FieldName.GENDER)).getSelectedValue();

        FieldCommon field = (FieldCommon)fieldManager.getField(AirDrConstants.FIELD_CONTACT_NAME);
        if (field.isEmpty()) {
            field.setValue(firstName);
        }
        field = (FieldCommon)fieldManager.getField(AirDrConstants.FIELD_PATIENT_FIRST_NAME);
        if (field.isEmpty()) {
            field.setValue(firstName);
        }
        field = (FieldCommon)fieldManager.getField(AirDrConstants.FIELD_PATIENT_LAST_NAME);
        if (field.isEmpty()) {
            field.setValue(lastName);
        }
        FieldRadioButton radioButton = (FieldRadioButton)fieldManager.getField(AirDrConstants.RADIO_GENDER);
        if (radioButton.isEmpty()) {
            radioButton.select(gender);
        }

        // The five photo slots, indices 1 to 5, are cleared so pictures loaded by editAppointment
        // do not carry over into a new booking.
        for (int i = 1; i <= 5; ++i) {
            fieldManager.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i).clear();
        }

        // The wizard opens first, then its scroll positions are stored: the wizard panel at saved
        // (1 or 2) and, with a saved card, payment types at 3. scheduleNewAppointment later reads
        // the payment-types value to decide whether to fetch a payment token.
        getUI().openPage(AirDrConstants.PAGE_WIZARD, id);
        saveScroll(AirDrConstants.PAGE_WIZARD, AirDrConstants.PANEL_WIZARD, id, saved);
        if (isSavedCard) {
            saveScroll(AirDrConstants.PAGE_WIZARD, AirDrConstants.PANEL_PAYMENT_TYPES, id, 3);
        }
        // Clearing the edit reference makes the next key 4 create a new appointment.
        mEditAppointment = null;
    }

    /**
     * Overwrites the wizard fields with an existing appointment, copies its hour ranges into
     * GMPlugInAirDoctorBookHours and opens page linkId for its doctor. The payment panel is
     * hidden, since scheduleEditAppointment saves without a payment token. Gender maps male to 0
     * and anything else to 1, and the birthday is stored as its decimal text. An unknown id does
     * nothing.
     */
    private void editAppointment(String id, int linkId) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        FieldManager fieldManager = FieldManager.getInstance();
        Appointment appointment = manager.getAppointment(id);
        if (appointment != null) {
            String doctor = appointment.getDoctorArticleId();
            manager.selectTab(appointment);
            FieldRadioButton radioButton = (FieldRadioButton)fieldManager.getField(AirDrConstants.RADIO_GENDER);
            radioButton.select(appointment.isPatientMale() ? 0 : 1);
            fieldManager.getCommonField(AirDrConstants.FIELD_PATIENT_FIRST_NAME).setValue(appointment.patientFirstName);
            fieldManager.getCommonField(AirDrConstants.FIELD_PATIENT_LAST_NAME).setValue(appointment.patientLastName);
            fieldManager.getCommonField(AirDrConstants.FIELD_PATIENT_PHONE).setValue(appointment.patientPhone);
            fieldManager.getCommonField(AirDrConstants.FIELD_CONTACT_NAME).setValue(appointment.careOf);
            fieldManager.getCommonField(AirDrConstants.FIELD_ADDRESS).setValue(appointment.address);
            fieldManager.getCommonField(AirDrConstants.FIELD_REVIEW).setValue(appointment.review);
            fieldManager.getCommonField(AirDrConstants.FIELD_PATIENT_BIRTHDAY).setValue(String.valueOf(appointment.patientBirthday));
            fieldManager.getCommonField(AirDrConstants.FIELD_NOTES).setValue(appointment.notes);
            Data clinic = appointment.getClinicData();
            GMPlugInAirDoctorBookHours plugIn = (GMPlugInAirDoctorBookHours) getPlugIn(GMPlugInAirDoctorBookHours.class);
            // The hours plug-in keeps one set of flags, so this replaces any selection made for
            // another clinic.
            plugIn.setRanges(clinic.id, appointment.ranges);

            mTemplate.hiddenPanels.hide(AirDrConstants.PANEL_PAYMENT, null, null);
            for (int i = 1; i <= 5; ++i) {
                fieldManager.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i).clear();
            }
            getUI().openPage(linkId, doctor);
            // Set only after the page opens; from here until a successful save, key 4 edits this
            // appointment. Only the first five pictures fill slots 1 to 5, and any beyond that are
            // not shown.
            mEditAppointment = appointment;
            for (int i = 0; i < appointment.getPicturesCount() && i < 5; ++i) {
                fieldManager.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i + 1).setValue(appointment.getPictureUrl(i));
            }
        }
    }

    private void scheduleAppointment(String id, int linkId) {
        // Edit mode takes precedence. The reference is cleared once the edit succeeds or the
        // appointment no longer exists.
        if (mEditAppointment == null) {
            scheduleNewAppointment(id, linkId);
        } else {
            scheduleEditAppointment(mEditAppointment);
        }
    }

    /**
     * Books at the clinic selected in the manager, looked up in the template; with no clinic,
     * nothing is sent. A payment-types scroll value of 1 requests a payment token first and
     * creates the appointment only when the token arrives; on a token error nothing is created.
     * Any other value, such as the 3 stored for a saved card, creates the appointment at once with
     * a null token.
     */
    private void scheduleNewAppointment(String id, int linkId) {
        final AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        final Data clinic = mTemplate.getData(manager.getSelectedClinic());
        if (clinic == null) {
            return;
        }

        if (getPageStack().getCurrentPage().findSavedScrollPosition(AirDrConstants.PANEL_PAYMENT_TYPES, id).scroll == 1) {
            manager.getPaymentToken(new PaymentTokenListener() {
                @Override
                public void onTokenSuccess(PaymentToken token) {
                    createAppointment(clinic, linkId, token);
                }

                @Override
                public void onTokenError(String error) {
                }
            });
        } else {
            createAppointment(clinic, linkId, null);
        }
    }

    /**
     * Shows a dimmed waiting dialog and closes it on either outcome. On success it returns to the
     * appointments page if one is in the stack, else to the category page, clearing the stack in
     * both cases. The completion listener then opens page linkId for the clinic. With neither page
     * present, it closes the clicked page, refreshes and opens linkId directly. On failure only
     * the dialog closes, and the wizard stays open.
     */
    private void createAppointment(final Data clinic, final int linkId, PaymentToken token) {
        final AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);

        getManager().showWaitingDialog(TaskRunMode.DIM);
        manager.createAppointment(clinic, token, new UpdateListener() {
            @Override
            public void onFinished(boolean result) {
                getManager().closeWaitingDialog();
                if (result) {
                    MainPageStack pageStack = getPageStack();
                    CompleteListener complete = new CompleteListener() {
                        @Override
                        public void complete() {
                            getUI().openPage(linkId, clinic.id);
                        }
                    };
                    if (pageStack.hasPageInStack(AirDrConstants.PAGE_APPOINTMENTS)) {
                        getUI().openPage(OpenPageBody.newBuilder(AirDrConstants.PAGE_APPOINTMENTS).clearStack().setListener(complete).build());
                    } else if (pageStack.hasPageInStack(AirDrConstants.PAGE_CATEGORY)) {
                        getUI().openPage(OpenPageBody.newBuilder(AirDrConstants.PAGE_CATEGORY).clearStack().setListener(complete).build());
                    } else {
                        getUI().closeClickedPage();
                        getUI().refreshAll();
                        complete.complete();
                    }
                }
            }
        });
    }

    /**
     * Re-reads the appointment by id so the manager's current copy is edited; if it is gone, the
     * edit reference is dropped and the wizard closes. The currently selected clinic is used,
     * falling back to the appointment's own clinic when none resolves. The reference is cleared
     * only on success, so after a failure the next key 4 retries the same edit.
     */
    private void scheduleEditAppointment(Appointment appointment) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        appointment = manager.getAppointment(appointment.getId());
        if (appointment == null) {
            mEditAppointment = null;
            getUI().closeClickedPage();
            return;
        }
        Data clinic = mTemplate.getData(manager.getSelectedClinic());
        if (clinic == null) {
            clinic = appointment.getClinicData();
        }

        getManager().showWaitingDialog(TaskRunMode.DIM);
        manager.editAppointment(appointment, clinic, new UpdateListener() {
            @Override
            public void onFinished(boolean result) {
                getManager().closeWaitingDialog();
                if (result) {
                    mEditAppointment = null;
                    getUI().closeClickedPage();
                    getUI().refreshAll();
                }
            }
        });
    }

    /**
     * True when between 1 and 999 of the selected ranges are available at the given clinic. With
     * twelve ranges, any selection with one or more available ranges qualifies.
     */
    private boolean areHoursSelected(String article) {
        GMPlugInAirDoctorBookHours plugIn = ExternalManagers.getPlugIn(GMPlugInAirDoctorBookHours.class);
        int count = plugIn.getSelectedRangesCount(article);
        return count >= 1 && count <= 999;
    }

    /**
     * Tab 2 needs no hour selection. On any other tab, if no selected range is available at the
     * selected clinic, a missing-slots message appears and the false result stops newAppointment.
     */
    boolean checkSelectedHours() {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        if (manager.getActiveTab() != 2 && !areHoursSelected(manager.getSelectedClinic())) {
            getUI().openMessageBox(AirDrConstants.AIRDR_MISSING_SLOTS_SELECTION, null);
            return false;
        }
        return true;
    }
}
