/*
 * Runs one appointment action, chosen by a number in the plug-in parameter, for the appointment
 * whose id is the article id. The actions are status changes, accept, visit confirmation, edit,
 * review, picker dialogs for doctor, day and time, portal login, register and account update,
 * extras editing, refresh and moving the booking wizard forward. Status changes all go through
 * updateStatus, which shows a dim waiting dialog around the manager's asynchronous status call and
 * refreshes the opened page on success. The pickers write the choice straight into the Appointment
 * and then refresh the opened page. Extras actions are passed to the appointments-list plug-in,
 * which holds the appointment last shown.
 */
package com.cybetec.plugin;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cybetec.field.FieldManager;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.data.airdr.extras.ValidationItem;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.dialog.ComboBoxDialog;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Perform various AirDr actions relative to appointments
 */
public class GMPlugInAirDoctorAppointmentAction extends GMPlugIn {

	@Override
	public void action(final String articleId, String plugInParameter, final int pageId) {
		// The parser is given 0 as its fallback, and 0 matches no case below, so a parameter that
		// yields 0 does nothing.
		final int action = ParseUtils.parseInteger(plugInParameter, 0);
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// This may be null. Each appointment case checks for null, while the portal, extras,
		// refresh and wizard cases do not use it.
		final Appointment appointment = am.getAppointment(articleId);

		switch (action) {
		case 1: // reject / cancel
			if (appointment != null) {
				// Reject/cancel picks the new status from the current one and the user type. With
				// user type 0, 1 becomes 4, 5 becomes 6 and 9 becomes 12 (only if cancellation is
				// still available). With any other type, 1 becomes 2, 5 becomes 8 and 9 becomes
				// 11. Any other status is left unchanged and nothing is shown.
				if (am.getUserType() == 0) {
					if (appointment.status == 1) {
						updateStatus(appointment, 4);
					} else if (appointment.status == 5) {
						updateStatus(appointment, 6);
					} else if (appointment.status == 9) {
						if (appointment.isVisitCancellationAvailable()) {
							updateStatus(appointment, 12);
						} else {
							// Open dialogs are closed first, as updateStatus does, so the message
							// box is the only dialog shown.
							getUI().closeDialogs(false);
							getUI().openMessageBox(AirDrConstants.AIRDR_APPOINTMENT_TOO_SOON, null);
						}
					}
				} else {
					if (appointment.status == 1) {
						updateStatus(appointment, 2);
					} else if (appointment.status == 5) {
						updateStatus(appointment, 8);
					} else if (appointment.status == 9) {
						updateStatus(appointment, 11);
					}
				}
			}
			break;
		case 3: // accept
			if (appointment != null) {
				accept(appointment);
			}
			break;
		case 6: // confirm
			if (appointment != null && appointment.status == 5) {
				updateStatus(appointment, 9);
			}
			break;
		case 2: // confirm visit
			if (appointment != null && appointment.status == 9) {
				// A visit can be confirmed only from status 9, and only when the appointment
				// allows it. The local extras are then checked before the status moves to 13.
				if (appointment.availableConfirmVisit()) {
					final ValidationItem item = appointment.getLocalExtras().validate();
					if (item.isValid()) {
						updateStatus(appointment, 13);
					} else {
						// This builds a comma-separated list of the missing parts. For example,
						// notes false and amount false gives the notes title, a comma and the
						// amount title, while notes true and amount false gives only the amount
						// title. If both flags are true, the list stays null.
						String visitDetails = item.getNotes() ? null : addTextToExtra(null, AirDrConstants.TITLE_EXTRA_NOTES);
						visitDetails = item.getAmount() ? visitDetails : addTextToExtra(visitDetails, AirDrConstants.TITLE_EXTRA_AMOUNT);
						getUI().openMessageBox(AppMessage.CART_FILL, visitDetails);
					}
				} else {
					getUI().openMessageBox(AirDrConstants.AIRDR_CONFIRM_VISIT, null);
				}
			}
			break;
		case 7: // edit
			if (appointment != null) {
				// The waiting dialog is closed in the listener whatever the result. Only a
				// successful edit closes the clicked page and refreshes everything.
				getManager().showWaitingDialog(TaskRunMode.DIM);
				am.editAppointment(appointment, new UpdateListener() {
					@Override
					public void onFinished(boolean result) {
						getManager().closeWaitingDialog();
						if (result) {
							getUI().closeClickedPage();
							getUI().refreshAll();
						}
					}
				});
			}
			break;
		case 8: // review
			if (appointment != null) {
				// The shared review field and the rating-stars plug-in get the appointment's
				// stored review and rating before the page opens, so it shows those values.
				FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_REVIEW).setValue(appointment.review);
				((GMPlugInAirDoctorRatingStars) getPlugIn(GMPlugInAirDoctorRatingStars.class)).setRating(appointment.rating);
				getUI().openPage(pageId, articleId);
			}
			break;
		case 16: // select doctor
			if (appointment != null) {
				selectDoctor(appointment);
			}
			break;
		case 4: // select day
			if (appointment != null) {
				selectDay(appointment);
			}
			break;
		case 5: // select time
			if (appointment != null) {
				selectTime(appointment);
			}
			break;
		case 9: // login
			getUI().portalLogin(3, new Portal.ActionListener() {
				@Override
				public void onFinished(boolean result) {
					if (result) {
						onLoginRegisterSuccess(articleId);
						// Terms of use open after onLoginRegisterSuccess, which may already have
						// popped the account page or started a new appointment, once the user's
						// appointments (which tell whether the terms are accepted) have come.
						am.refreshAppointments(false, new UpdateListener() {
							@Override
							public void onFinished(boolean result) {
								if (am.needTermsOfUse()) {
									getUI().openPage(AirDrConstants.PAGE_TERMS_OF_USE, articleId);
								}
							}
						});
					}
				}
			});
			break;
		case 10: // register
			getUI().portalRegister(3, 0, new Portal.ActionListener() {
				@Override
				public void onFinished(boolean result) {
					if (result) {
						onLoginRegisterSuccess(articleId);
					}
				}
			});
			break;
		case 11: // update account
			getUI().portalUpdate(3, new Portal.ActionListener() {
				@Override
				public void onFinished(boolean result) {
					if (result) {
						getUI().openMessageBox(AirDrConstants.AIRDR_PORTAL_UPDATED, null);
						// After a successful account update, the account page's saved scroll is
						// reset to its start.
						scrollAccountPageToStart(articleId);
					}
				}
			});
			break;
		// Both extras cases use the appointment the list plug-in last served in getArticles. For
		// delete, the article id is the extra's id.
		case 12: // add extra
			((GMPlugInAirDoctorAppointmentsList) getPlugIn(GMPlugInAirDoctorAppointmentsList.class)).addExtra();
			break;
		case 13: // delete extra
			((GMPlugInAirDoctorAppointmentsList) getPlugIn(GMPlugInAirDoctorAppointmentsList.class)).removeExtra(articleId);
			break;
		case 14: // refresh appointments
			// This refresh passes no listener, so nothing here waits for it to finish.
			am.refreshAppointments(true);
			break;
		case 15: // next wizard screen
			final FlipperContainerView flipper = ContainerUtils.findFlipper(getUI(), pageId);
			// The wizard moves forward only when the page has a flipper and the current step's
			// fields pass validation.
			if (flipper != null && validateWizardField()) {
				flipper.fling(FlipperContainerView.FLIP_LEFT);
			}
			break;
		}
	}

	/**
	 * The selected hours are checked first, through the booking plug-in. Then the page's fields
	 * are checked on page 6 when the card-number field is visible, otherwise on page 2.
	 */
	private boolean validateWizardField() {
		final GMPlugInAirDoctorBookAppointment plugin = (GMPlugInAirDoctorBookAppointment) getPlugIn(GMPlugInAirDoctorBookAppointment.class);
		if (!plugin.checkSelectedHours()) {
			return false;
		}
		int pageId;
		if (getUI().isFieldVisible(AirDrConstants.FIELD_CARD_NUMBER)) {
			pageId = 6;
		} else {
			pageId = 2;
		}
		return getUI().checkFields(0, pageId);
	}

	private void scrollAccountPageToStart(String articleId) {
		// This stores a fixed scroll state for the account page and article, which other
		// account-related flows here reuse.
		saveScroll(AirDrConstants.PAGE_ACCOUNT, 1897540, articleId, 1);
	}

	/**
	 * Open dialogs are closed and a dim waiting dialog is shown before the asynchronous status
	 * call. The listener closes the waiting dialog and refreshes the opened page only on success.
	 */
	private void updateStatus(Appointment appointment, int status) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		getUI().closeDialogs(false);
		getManager().showWaitingDialog(TaskRunMode.DIM);
		am.setAppointmentStatusSafely(appointment, status, new UpdateListener() {
			@Override
			public void onFinished(boolean result) {
				getManager().closeWaitingDialog();
				if (result) {
					getUI().refreshOpenedPage();
				}
			}
		});
	}

	private void selectTime(final Appointment appointment) {
		// The picker opens at the appointment's selected time, or at 0:00 when none is selected.
		// Its 24-hour mode follows DateUtils.sIs24HourFormat.
		final Time time = appointment.getSelectedTime();
		TimePickerDialog timePicker = null;
		timePicker = new TimePickerDialog(getManager().getContext(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						appointment.selectTime(new Time(hour, minute));
						getUI().refreshOpenedPage();
					}
				}, time != null ? time.getHours() : 0, time != null ? time.getMinutes() : 0, DateUtils.sIs24HourFormat);
		getUI().showAppDialog(timePicker);
	}

	private void selectDay(final Appointment appointment) {
		// Three options are offered, with values 0, 1 and 2 and titles from
		// AirDrUtils.getDayTitle. The chosen Integer is passed to selectDay.
		final List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();
		items.add(new ComboBoxDialog.ComboItem(AirDrUtils.getDayTitle(0, false), 0));
		items.add(new ComboBoxDialog.ComboItem(AirDrUtils.getDayTitle(1, false), 1));
		items.add(new ComboBoxDialog.ComboItem(AirDrUtils.getDayTitle(2, false), 2));
		final ComboBoxDialog dlg = new ComboBoxDialog(getManager().getContext(), items, new ComboBoxDialog.OnValueSelectListener() {
			@Override
			public void onSelect(Object val) {
				final int selectedDay = (Integer) val;
				appointment.selectDay(selectedDay);
				getUI().refreshOpenedPage();
			}
		});
		getUI().showAppDialog(dlg);
	}

	/**
	 * A doctor paired with the first clinic found for it, plus the two names used to build the
	 * combo caption.
	 */
	class SelectDoctorItem {
		Data doctor;
		Data clinic;
		String doctorName;
		String clinicName;
	}

	/**
	 * Each doctor id is resolved through the template, and the first child article in the
	 * appointment's clinic collections becomes its clinic. Ids with no data or no clinic are
	 * skipped. When the ids are null, the dialog still opens with an empty list.
	 */
	private void selectDoctor(final Appointment appointment) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		String[] ids = am.getDoctorIds();
		final List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();
		if (ids != null) {
			final List<SelectDoctorItem> clinics = new ArrayList<SelectDoctorItem>();
			// number of entries per doctor name; duplicates are shown by clinic name
			final Map<String, Integer> doctorNameCounts = new HashMap<String, Integer>();
			for (int i = 0; i < ids.length; i++) {
				Data data = mTemplate.getDataByBaseId(ids[i]);
				if (data != null) {
					final SelectDoctorItem item = new SelectDoctorItem();
					item.doctor = data;
					final List<Data> collection = mTemplate.getChildArticles(appointment.getClinicData().collections, data.id);
					item.clinic = collection.size() > 0 ? collection.get(0) : null;
					if (item.clinic != null) {
						item.doctorName = item.doctor.getTagValue(4);
						item.clinicName = item.clinic.getTagValue(3);
						clinics.add(item);

						if (doctorNameCounts.containsKey(item.doctorName)) {
							final int val = doctorNameCounts.get(item.doctorName);
							doctorNameCounts.put(item.doctorName, val + 1);
						} else {
							doctorNameCounts.put(item.doctorName, 1);
						}
					}
				}
			}

			for (SelectDoctorItem clinic : clinics) {
				// When a doctor name occurs more than once, the clinic name is shown instead, to
				// tell the entries apart. For example, A with clinic X, A with clinic Y and B with
				// clinic Z give counts A=2 and B=1, so the captions are X, Y and B.
				final String caption = doctorNameCounts.get(clinic.doctorName) > 1 ? clinic.clinicName : clinic.doctorName;
				items.add(new ComboBoxDialog.ComboItem(caption, clinic));
			}
		}
		final ComboBoxDialog dlg = new ComboBoxDialog(getManager().getContext(), items, new ComboBoxDialog.OnValueSelectListener() {
			@Override
			public void onSelect(Object val) {
				final SelectDoctorItem selected = (SelectDoctorItem) val;
				appointment.selectDoctor(selected.doctor, selected.clinic);
				getUI().refreshOpenedPage();
			}
		});
		getUI().showAppDialog(dlg);
	}

	/**
	 * Accept works only from status 1 with a date and time selected; otherwise it does nothing.
	 * The doctor check comes before the date/time check, so a wrong visit type is reported even
	 * for a past slot.
	 */
	private void accept(final Appointment appointment) {
		if (appointment.status == 1) {
			if (appointment.isDateTimeSelected()) {
				if (!appointment.checkSelectedDoctor()) {
					getUI().openMessageBox(AirDrConstants.AIRDR_VISIT_TYPE_ERROR, null);
				} else if (appointment.isSelectedDateTimeValid()) {
					final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
					final boolean inTime = am.matchSelectedInTime(appointment);
					final boolean userChangedSelection = appointment.isDoctorChanged();
					// Both flags are captured once, so the confirmation text and the status set in
					// run() always agree. In-time with an unchanged doctor gives the in-time
					// message and status 9; anything else gives the out-of-time message and status
					// 5.
					final AppMessage confirmAction = inTime && !userChangedSelection ? AirDrConstants.AIRDR_DOCTOR_IN_TIME : AirDrConstants.AIRDR_DOCTOR_OUT_OF_TIME;
					getUI().openConfirmMessageBox(confirmAction, null, new Runnable() {
						@Override
						public void run() {
							updateStatus(appointment, inTime && !userChangedSelection ? 9 : 5);
						}
					});
				} else {
					getUI().openMessageBox(AirDrConstants.AIRDR_APPOINTMENT_IN_THE_PAST, null);
				}
			}
		}
	}

	/**
	 * For a null list this returns the text alone; otherwise it appends the text after a comma.
	 */
	private String addTextToExtra(String addTo, String text) {
		return addTo != null ? addTo + "," + text : text;
	}

	private void onLoginRegisterSuccess(String articleId) {
		final AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// When login or registration finishes on the doctor page, the account page is popped. For
		// a user who is not a doctor, a new appointment is then started for this article. On any
		// other page, only the account scroll is reset.
		if (getPageStack().getCurrentPageId() == AirDrConstants.PAGE_DOCTOR) {
			getUI().closePopPage(AirDrConstants.PAGE_ACCOUNT);
			if (!am.isDoctor()) {
				final GMPlugInAirDoctorBookAppointment plugin = (GMPlugInAirDoctorBookAppointment) getPlugIn(GMPlugInAirDoctorBookAppointment.class);
				plugin.newAppointment(articleId);
			}
		} else {
			scrollAccountPageToStart(articleId);
		}
	}

	/**
	 * This plug-in supplies no articles and reports itself as a non-data plug-in.
	 */
	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
}
